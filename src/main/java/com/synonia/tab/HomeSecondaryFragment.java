/*
 * Base class for the panels shown alongside the home menu. It casts the host activity to
 * SecondaryListener on attach, and subclasses use the protected listener to report bill opening or
 * selection, Venmo account requests and closing. onVenmoAccountChanged is a no-op hook that
 * subclasses may override.
 */
package com.synonia.tab;

import android.app.Activity;

public class HomeSecondaryFragment extends BaseFragment {
    public static String secondaryTag = "home_secondary_fragment";
	
	public interface SecondaryListener {
		public void onBillOpened(String billsplitId, String shareId, boolean isOwner);
		public void onBillSelected(String billsplitId, String billTitle);
		public void onRemoveVenmoRequested();
		public void onSecondaryClosed();
        public void onAddVenmoRequested();
	}
	
	protected SecondaryListener listener;
	
    public void onVenmoAccountChanged() {
        // Default implementation does nothing.
    }
	
    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        try {
        	// Throws when the host lacks the interface, so subclasses can call listener without a
        	// null check once attached.
        	this.listener = (SecondaryListener) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString() + " must implement HomeSecondaryFragmentListener");
        }
    }

}
