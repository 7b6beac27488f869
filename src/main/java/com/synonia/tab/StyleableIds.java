/*
 * Holds public int arrays of attribute resource ids, each listed in ascending numeric order as
 * Android's obtainStyledAttributes expects. Values obtained with such an array are read back by
 * index, so inserting an id shifts every later index. badgeAttrs, stateAttrs and iconAttrs hold
 * the same single id, and viewAttrs and buttonAttrs share their first id.
 */
package com.synonia.tab;

// Attribute id arrays for styleables.
public final class StyleableIds {
	public static final int[] viewAttrs = new int[] { 
		16843173,
		16843551,
		2130837504,
	};
	
	public static final int[] confirmButtonAttrs = new int[] {
		2130837531,
		2130837532,
	};

	public static final int[] tabAttrs = new int[] {
		2130837522,
		2130837530,
	};

	public static final int[] dividerAttrs = new int[] {
		16842931,
		2130837523,
		2130837524,
		2130837525,
		2130837526,
		2130837527,
		2130837528,
	};

	public static final int[] chipAttrs = new int[] {
		2130837511,
		2130837512,
		2130837513,
		2130837514,
		2130837515,
		2130837516,
	};
	
	public static final int[] listAttrs = new int[] {
		16844082,
		16844083,
		16844095,
		16844143,
		16844144,
		2130837509,
		2130837517,
		2130837518,
		2130837519,
		2130837533,
	};
	
	public static final int[] textAttrs = new int[] {
		16843165,
		16843166,
		16843169,
		16843170,
		16843171,
		16843172,
		16843265,
		16843275,
		16844048,
		16844049,
		16844050,
		16844051,
	};
	
	public static final int[] buttonAttrs = new int[] {
		16843173,
		16844052,
	};

	public static final int[] sliderAttrs = new int[] {
		2130837506,
		2130837520,
		2130837521,
	};

	public static final int[] spinnerAttrs = new int[] {
		2130837505,
		2130837507,
		2130837529,
	};

	public static final int[] badgeAttrs = new int[] {
		2130837510,
	};

	public static final int[] stateAttrs = new int[] {
		2130837510,
	};

	public static final int[] iconAttrs = new int[] {
		2130837510,
	};

}
