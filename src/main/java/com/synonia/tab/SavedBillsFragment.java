/*
 * Lists the bills stored through PrefsStore.getSavedBills and routes a tap to the host activity. A
 * recent bill is opened, and an older bill is selected only if the user owns it. An empty store
 * shows a message instead of the list. The close button reports onSecondaryClosed.
 */
package com.synonia.tab;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.FrameLayout;
import android.widget.ListView;

public class SavedBillsFragment extends HomeSecondaryFragment {

	/**
	 * Kept from onCreateView so that onActivityCreated can find its child views.
	 */
	private View rootView;
	private FrameLayout closeButton;
    private ListView billsList;
    private View emptyMessage;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		rootView = inflater.inflate(R.layout.fragment_home_saved_bills, container, false);
		return rootView;
	}
	
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
    	super.onActivityCreated(savedInstanceState);
    	
    	closeButton = (FrameLayout)rootView.findViewById(R.id.button_close_saved_bills);
        billsList = (ListView)rootView.findViewById(R.id.billslist);
        emptyMessage = rootView.findViewById(R.id.empty_message);
        closeButton.setOnClickListener(new View.OnClickListener() {
        	public void onClick(View v) {
        		listener.onSecondaryClosed();
        	}
        });
        
    	Context context = getActivity().getApplicationContext();
    	// Read once here, so bills saved later are not shown until the fragment's view is created
    	// again.
    	final RecentShareList billList = PrefsStore.INSTANCE.getSavedBills(context);
        
        if (billList.size() > 0) {
        	final SavedBillsAdapter adapter = new SavedBillsAdapter(getActivity().getApplicationContext(), R.layout.saved_bill_item, billList);
        	billsList.setAdapter(adapter);
        	
        	billsList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
				@Override
				public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
					ShareRecord shareRecord = adapter.getItem(position);
					if (shareRecord != null) {
						if (shareRecord.isRecent(getActivity().getApplicationContext())) {
							String shareId = "";
							// The share id is passed only to the owner; others get an empty
							// string.
							if (shareRecord.isOwner()) {
								shareId = shareRecord.getShareId();
							}
							listener.onBillOpened(shareRecord.getBillsplitId(), shareId, shareRecord.isOwner());
						} else if (shareRecord.isOwner()){
							listener.onBillSelected(shareRecord.getBillsplitId(), shareRecord.getDateLabel());
						}
					}
				}
        	});
        } else {
        	// With no saved bills, the list is removed and the empty message is shown in its
        	// place.
        	billsList.setVisibility(View.GONE);
        	emptyMessage.setVisibility(View.VISIBLE);
        }
    }
}
