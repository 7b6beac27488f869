/*
 * Formats numeric strings as two-decimal text with US symbols, with or without a leading dollar
 * sign. All formatting goes through one helper that parses to Double and applies a DecimalFormat
 * pattern.
 */
package com.synonia.tab.ui;

import android.text.TextUtils;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.Locale;

public class CurrencyFormatter {
	private static String formatWithPattern(String strValue, String pattern, RoundingMode roundingMode) {
		String preparedValue = strValue;
		// Empty or null input and unparsable text both format as zero, so "abc" gives "0.00".
		if (TextUtils.isEmpty(preparedValue)) {
			preparedValue = "0";
		}

		Double value = 0d;
		try {
			value = Double.valueOf(preparedValue);
		} catch (NumberFormatException ignored) {}

		DecimalFormat decimalFormat = new DecimalFormat(pattern, new DecimalFormatSymbols(Locale.US));
		// With no rounding mode DecimalFormat keeps its default HALF_EVEN, so formatPlain and
		// formatRounded can differ on a halfway value.
		if (roundingMode != null) {
			decimalFormat.setRoundingMode(roundingMode);
		}

		return decimalFormat.format(value);
	}
	
	public static String formatFloatCurrency(Float flValue) {
		return formatCurrency(flValue.toString());
	}
	
	/**
	 * A tiny negative such as "-0.001" formats as "-$0.00", and stripNegativeZero then removes the
	 * sign to give "$0.00".
	 */
	public static String formatCurrency(String strValue) {
		return stripNegativeZero(
			formatWithPattern(strValue, "'$'0.00", RoundingMode.HALF_UP)
		);
	}

	public static String formatFloatPlain(Float flValue) {
		return formatPlain(flValue.toString());
	}

	public static String formatPlain(String strValue) {
		return formatWithPattern(strValue, "0.00", null);
	}

	public static String formatRounded(String strValue) {
		return formatWithPattern(strValue, "0.00", RoundingMode.HALF_UP);
	}

	/**
	 * Unlike the formatters, this parses with BigDecimal and throws on empty or non-numeric text.
	 * "0.004" rounds to 0.00 and counts as zero; "0.005" rounds to 0.01 and does not.
	 */
	public static boolean isZeroAmount(String strValue) {
		return new BigDecimal(strValue)
			.setScale(2, RoundingMode.HALF_UP)
			.compareTo(BigDecimal.ZERO) == 0;
	}
	
	private static String stripNegativeZero(String rawPrice) {
		// if first char is negative '-' and the rest is zero, eat the negative sign
		return rawPrice.replaceAll("^-(?=\\$*0(.0*)?$)", "");
	}
}
