/*
 * Drives the home screen's main menu: four buttons report to the host activity through
 * HomePrimaryListener, and the join button reveals a share-id entry section inside a ViewSwitcher.
 * joinVisible records which switcher child is showing, and showJoinSection and hideJoinSection
 * check it so showNext and showPrevious stay paired. The entry field's length cap comes from
 * PrefsStore, and the fade-out animation clears the field after each switch. When leaving the
 * screen, onPause closes the join section unless setJoinResetPending(true) was called first; in
 * that case onStop closes it and clears the flag.
 */
package com.synonia.tab;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.text.Editable;
import android.text.InputFilter;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.ViewSwitcher;

import com.synonia.tab.customfonts.FontableEditText;
import com.synonia.tab.customfonts.FontableTextView;
import com.synonia.tab.ui.AnimationEndListener;
import com.synonia.tab.ui.SimpleTextWatcher;

public class HomePrimaryFragment extends BaseFragment {
	public static String primaryTag = "home_primary_fragment";
	
	public interface HomePrimaryListener {
		public void onNewBillClicked();
		public void onSavedBillsClicked();
		public void onShareIdSubmitted(String shareId);
		public void onOptionsClicked();
		public void onPrimaryResumed();
	}
	
	private ViewSwitcher joinSwitcher;
	/**
	 * True while the switcher shows the share-id entry child, false while it shows the first
	 * child.
	 */
	private boolean joinVisible = false;
	private FontableEditText shareIdField;
	private View shareIdSubmitButton;
	/**
	 * Set only through setJoinResetPending, and cleared in onStop after the deferred hide has run.
	 */
	private boolean joinResetPending = false;
	private FontableTextView newBillButton, joinBillButton, savedBillsButton, optionsButton;
	
	private HomePrimaryListener listener;
	
	private void hideKeyboard(EditText editTextView) {
	    // Needs the fragment to be attached, since getActivity() supplies the input service, and
	    // uses the field's window token to pick the window whose keyboard is hidden.
	    InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
	    imm.hideSoftInputFromWindow(editTextView.getWindowToken(), 0);
	}
	
	private void showKeyboard(EditText editTextView) {
        // Focus is requested first because the input method is shown for the focused view;
        // SHOW_IMPLICIT marks the request as not explicitly asked for by the user.
        editTextView.requestFocus();
	    InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
	    imm.showSoftInput(editTextView, InputMethodManager.SHOW_IMPLICIT);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		return inflater.inflate(R.layout.fragment_home_primary, container, false);
	}

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        try {
        	// Throws if the host activity does not implement the interface, so listener is
        	// non-null once attached.
        	this.listener = (HomePrimaryListener) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString() + " must implement HomePrimaryFragmentListener");
        }
    }
	
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // Views are looked up here because onCreateView has already inflated the layout by this
        // point.
        newBillButton = (FontableTextView)getView().findViewById(R.id.button_new_bill);
        joinBillButton = (FontableTextView)getView().findViewById(R.id.button_join_bill);
        savedBillsButton = (FontableTextView)getView().findViewById(R.id.button_saved_bills);
        optionsButton = (FontableTextView)getView().findViewById(R.id.button_options);

        joinSwitcher = (ViewSwitcher)getView().findViewById(R.id.switcher_join);
        shareIdField = (FontableEditText)getView().findViewById(R.id.home_field_share_id);
        shareIdSubmitButton = getView().findViewById(R.id.button_share_id_submit);
        
        newBillButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				listener.onNewBillClicked();
			}
        });
        
        joinBillButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				showJoinSection();
			}
        });
        
        savedBillsButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				listener.onSavedBillsClicked();
			}
        });
        
        optionsButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				listener.onOptionsClicked();
			}
        });
        
        Context context = getActivity().getApplicationContext();
        final PrefsStore prefsStore = PrefsStore.INSTANCE;
    	// The cap is one more than the stored length: with the default of 10 from PrefsStore, the
    	// field accepts up to 11 characters.
    	int shareCodeLength = prefsStore.getShareCodeLength(context) + 1;

    	shareIdField.setFilters(new InputFilter[] { new InputFilter.LengthFilter(shareCodeLength) });
        
        Animation animFadeIn = AnimationUtils.loadAnimation(getActivity().getApplicationContext(), android.R.anim.fade_in);
        Animation animFadeOut = AnimationUtils.loadAnimation(getActivity().getApplicationContext(), android.R.anim.fade_out);
        if (animFadeOut != null) {
            animFadeOut.setAnimationListener(new AnimationEndListener() {
                @Override
                public void onAnimationEnd(Animation animation) {
                    // The out animation runs on whichever child leaves, so the field is cleared at
                    // the end of every switch, in either direction. Clearing it also fires the
                    // text watcher below, which hides the submit button.
                    shareIdField.setText("");
                }
            });
        }
        joinSwitcher.setInAnimation(animFadeIn);
        joinSwitcher.setOutAnimation(animFadeOut);
        
        shareIdField.setOnEditorActionListener(new TextView.OnEditorActionListener() {
			@Override
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
				// Only the Done action is handled; non-empty text is submitted and empty text
				// closes the section. Returning false leaves the action unconsumed.
				if (actionId == EditorInfo.IME_ACTION_DONE) {
					String shareId = shareIdField.getText().toString();
					if (!TextUtils.isEmpty(shareId)) {
						listener.onShareIdSubmitted(shareId);
					} else {
						hideJoinSection();
					}
				}
				return false;
			}
        });

        shareIdField.addTextChangedListener(new SimpleTextWatcher() {
			@Override
			public void afterTextChanged(Editable text) {
				// INVISIBLE rather than GONE keeps the button's space in the layout, so the row
				// does not shift as text is typed or cleared.
				if (text.length() > 0) {
					shareIdSubmitButton.setVisibility(View.VISIBLE);
				} else {
					shareIdSubmitButton.setVisibility(View.INVISIBLE);
				}
			}
        });
        
        shareIdSubmitButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
            	// There is no emptiness check here, unlike the Done handler; the watcher above
            	// hides this button while the field is empty.
            	String shareId = shareIdField.getText().toString();
            	listener.onShareIdSubmitted(shareId);
            	hideKeyboard(shareIdField);
            }
        });
        
        // Tapping anywhere on the Main screen will dismiss the 'enter share id field'
        View mainView = getView().findViewById(R.id.home_primary);
        mainView.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
            	hideJoinSection();
            }
        });
    }
    
    public void hideJoinSection() {
    	// The guard matters because a ViewSwitcher wraps around: calling showPrevious from the
    	// first child would bring the entry section back into view.
    	if (!joinVisible) {
    		return;
    	}
    	joinSwitcher.showPrevious();
    	joinVisible = false;
    	hideKeyboard(shareIdField);
    }
    
    /**
     * While a reset is pending, hiding is left to onStop, which also clears the flag.
     */
    @Override
    public void onPause() {
    	if (!joinResetPending) {
    		hideJoinSection();
    	}
    	super.onPause();
    }
    
    public boolean onBackPressed() {
    	// Returns true when it closed the join section, and false when there was nothing to close.
    	if (joinVisible) {
    		hideJoinSection();
    		return true;
    	}
    	return false;
    }
    
    public void setJoinResetPending(boolean val) {
    	joinResetPending = val;
    }
    
    public void showJoinSection() {
    	// Mirrors hideJoinSection; without the guard, a second showNext would wrap back to the
    	// first child while joinVisible stayed true.
    	if (joinVisible) {
    		return;
    	}
    	joinSwitcher.showNext();
		joinVisible = true;
        showKeyboard(shareIdField);
    }
    
    @Override
    public void onResume() {
        super.onResume();
        // listener stays null until onAttach has assigned it.
        if (listener != null) {
            listener.onPrimaryResumed();
        }
    }

    /**
     * Only focuses the field and raises the keyboard; it neither switches views nor changes
     * joinVisible.
     */
    public void focusShareIdField() {
        showKeyboard(shareIdField);
    }
    
    @Override
    public void onStop() {
    	// Runs the hide that onPause skipped and then resets the flag, so the next pause goes back
    	// to hiding at once.
    	if (joinResetPending) {
    		hideJoinSection();
    		joinResetPending = false;
    	}
    	super.onStop();
    }
    
}
