/*
 * Builds an options screen in which each row is a layout holding a title and a subtitle text view.
 * onCreateView inflates the root, and onActivityCreated then finds each row in it, sets its title
 * and attaches a click handler, so onCreateView must run first. The tutorials row and venmoItem
 * each switch between two modes by rewriting their own title and listener. The tutorials row flips
 * on every tap, and venmoItem is rebuilt from stored login state whenever onVenmoAccountChanged is
 * called. Actions owned by the host go through the inherited listener, and the others launch
 * external activities through intents.
 */
package com.synonia.tab;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import com.synonia.tab.customfonts.FontableTextView;
import com.synonia.tab.venmo.VenmoPrefs;
import com.synonia.tab.venmo.VenmoUser;
import com.google.firebase.crashlytics.FirebaseCrashlytics;

import java.util.ArrayList;
import java.util.Random;

public class HomeOptionsFragment extends HomeSecondaryFragment {

    /**
     * Set in onCreateView and read in onActivityCreated, so it is null until the layout has been
     * inflated.
     */
    private View rootView;
    private FrameLayout closeButton;
    /**
     * These public row fields are assigned only in onActivityCreated and stay null before it runs.
     */
    public LinearLayout reshowTutorialsItem;
    public LinearLayout venmoItem;
    public LinearLayout rateReviewItem;
    public LinearLayout shareItem;
    public LinearLayout contactItem;
    public LinearLayout facebookItem;
    public LinearLayout lifeWithoutTabItem;

    /**
     * Clears the subtitle so a username written earlier by setupRemoveVenmo does not stay on the
     * row. The click only notifies the listener, and the row itself changes only when
     * onVenmoAccountChanged runs.
     */
    private void setupAddVenmo() {
        setOptionTitle(venmoItem, R.string.add_venmo);
        setOptionSubtitle(venmoItem, "");
        venmoItem.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                listener.onAddVenmoRequested();
            }
        });
    }

    /**
     * Re-reads the login state and rebuilds the title, subtitle and click handler of venmoItem to
     * match it.
     */
    @Override
    public void onVenmoAccountChanged() {
        setupVenmoOption();
    }

    /**
     * The tap sets every viewed flag to true and then switches the row back to reshow mode. Since
     * a view holds only one click listener, each tap swaps the handler, and the row alternates on
     * every press.
     */
    private void setupHideTutorials() {
        setOptionTitle(reshowTutorialsItem, R.string.hide_tutorials);
        reshowTutorialsItem.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                TutorialManager.markTutorialsViewed(getActivity());
                setupReshowTutorials();
            }
        });
    }

    /**
     * The subtitle shows the stored username, or is left empty when there is no stored user or the
     * username is empty.
     */
    private void setupRemoveVenmo() {
        setOptionTitle(venmoItem, R.string.remove_venmo);
        VenmoUser user = VenmoPrefs.getUser(getActivity().getApplicationContext());
        if (user != null && !TextUtils.isEmpty(user.getUsername())) {
            setOptionSubtitle(venmoItem, user.getUsername());
        } else {
            setOptionSubtitle(venmoItem, "");
        }

        venmoItem.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                listener.onRemoveVenmoRequested();
            }
        });
    }

    /**
     * The tap sets every viewed flag to false so the tutorials start again on their screens, then
     * turns the row into hide mode.
     */
    private void setupReshowTutorials() {
        setOptionTitle(reshowTutorialsItem, R.string.reshow_tutorials);
        reshowTutorialsItem.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                TutorialManager.resetTutorials(getActivity());
                setupHideTutorials();
            }
        });
    }

    /**
     * Every row layout must contain the subtitle view id, otherwise findViewById returns null and
     * setText fails.
     */
    private void setOptionSubtitle(LinearLayout item, String subtitle) {
        FontableTextView subtitleView = (FontableTextView) item.findViewById(R.id.home_options_item_subtitle);
        subtitleView.setText(subtitle);
    }

    /**
     * Takes a string resource id rather than text, and sets it on the row's title view.
     */
    private void setOptionTitle(LinearLayout item, int stringResource) {
        FontableTextView title = (FontableTextView) item.findViewById(R.id.home_options_item_title);
        title.setText(stringResource);
    }

    private void setupVenmoOption() {
        // venmoItem is assigned only in onActivityCreated, so a Venmo account change that arrives earlier does
        // nothing here.
        if (venmoItem != null) {
            // The stored login check alone decides between the remove mode and the add mode.
            if (VenmoPrefs.isLoggedIn(getActivity())) {
                setupRemoveVenmo();
            } else {
                setupAddVenmo();
            }
        }
    }

    @Override
    public void onActivityCreated(Bundle savedBundleState) {
        super.onActivityCreated(savedBundleState);

        // rootView is already set here because the fragment lifecycle calls onCreateView before
        // onActivityCreated.
        closeButton = (FrameLayout) rootView.findViewById(R.id.button_close_options);
        closeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                listener.onSecondaryClosed();
            }
        });

        reshowTutorialsItem = (LinearLayout) rootView.findViewById(R.id.reshow_tutorials);
        // The row always starts in reshow mode, whatever the stored viewed flags currently are.
        setupReshowTutorials();

        venmoItem = (LinearLayout) rootView.findViewById(R.id.add_venmo);
        // None of the setup methods here change its visibility, so the row stays hidden unless
        // other code shows it.
        venmoItem.setVisibility(View.GONE);
        // Only this row has its subtitle view made visible. The other rows keep whatever
        // visibility the layout gives them.
        venmoItem.findViewById(R.id.home_options_item_subtitle).setVisibility(View.VISIBLE);
        setupVenmoOption();

        rateReviewItem = (LinearLayout) rootView.findViewById(R.id.rate_review);
        setOptionTitle(rateReviewItem, R.string.rate_review);
        rateReviewItem.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // If no installed app can open the store URI, ActivityNotFoundException is
                // reported to Crashlytics and the tap does nothing else.
                try {
                    Intent intent = new Intent(Intent.ACTION_VIEW);
                    intent.setData(Uri.parse("market://details?id=com.synonia.tab"));
                    startActivity(intent);
                } catch (ActivityNotFoundException e) {
                    FirebaseCrashlytics.getInstance().recordException(e);
                }
            }
        });

        shareItem = (LinearLayout) rootView.findViewById(R.id.share_tab);
        setOptionTitle(shareItem, R.string.share_tab);
        shareItem.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                // FLAG_ACTIVITY_NEW_DOCUMENT opens the share target as its own entry on the
                // platform's recents screen.
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_DOCUMENT);
                intent.putExtra(Intent.EXTRA_TEXT, "Check out Tab, the simple way to split a bill. Get it at http://app.example/");
                startActivity(intent);
            }
        });

        contactItem = (LinearLayout) rootView.findViewById(R.id.get_in_touch);
        setOptionTitle(contactItem, R.string.get_in_touch);
        contactItem.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The app version, device model and OS release are appended below the message area
                // so each reply carries this context.
                String currentAppVersion = TabApplication.getVersionName();
                String deviceType = Build.MODEL;
                String androidVersion = Build.VERSION.RELEASE;

                String referenceId = PrefsStore.getPublicId(getActivity().getApplicationContext());
                String referenceString = "";
                // The reference line is added only for a non-empty id. For example, id "abc" adds
                // "\nReference ID: abc" to the end of the body.
                if (!referenceId.equals("")) {
                    referenceString = "\nReference ID: " + referenceId;
                }

                Intent intent = new Intent(Intent.ACTION_SEND);
                // The message/rfc822 type limits matches to email-capable apps, and createChooser
                // always shows a picker even when a default app exists.
                intent.setType("message/rfc822");
                intent.putExtra(Intent.EXTRA_EMAIL, new String[]{"info@app.example"});
                intent.putExtra(Intent.EXTRA_SUBJECT, "Tab for Android feedback");
                intent.putExtra(Intent.EXTRA_TEXT, "[Type your message here]\n\n-----\nTab version: "
                        + currentAppVersion
                        + "\nDevice: " + deviceType
                        + "\nAndroid version: " + androidVersion
                        + referenceString);
                startActivity(Intent.createChooser(intent, "Email Tab via..."));
            }
        });

        facebookItem = (LinearLayout) rootView.findViewById(R.id.facebook_us);
        setOptionTitle(facebookItem, R.string.facebook_us);
        facebookItem.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(Intent.ACTION_VIEW);
                // Tries the app-specific URI first. If startActivity throws, the same intent is
                // reused with the web address, and the exception is recorded.
                try {
                    intent.setData(Uri.parse("fb://profile/000000000000000"));
                    startActivity(intent);
                } catch (Exception e) {
                    intent.setData(Uri.parse("http://www.facebook.com/example"));
                    startActivity(intent);

                    FirebaseCrashlytics.getInstance().recordException(e);
                }
            }
        });

        lifeWithoutTabItem = (LinearLayout) rootView.findViewById(R.id.life_without_tab);
        // The list is read once when the screen is built, and the final local is captured by the
        // listener. Later changes to the preference are not seen until the fragment is rebuilt.
        final ArrayList<String> urls = PrefsStore.INSTANCE.getExtrasUrls(getActivity().getApplicationContext());
        // The row is hidden for a null or empty list. This also keeps nextInt from receiving a
        // zero bound, which would throw IllegalArgumentException.
        if ((urls != null) && (urls.size() > 0)) {
            setOptionTitle(lifeWithoutTabItem, R.string.life_without_tab);
            lifeWithoutTabItem.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent intent = new Intent(Intent.ACTION_VIEW);
                    Random random = new Random();
                    // Picks an index uniformly across the list. With 3 URLs, index is 0, 1 or 2.
                    int index = random.nextInt(urls.size());
                    intent.setData(Uri.parse(urls.get(index)));
                    startActivity(intent);
                }
            });
        } else {
            lifeWithoutTabItem.setVisibility(View.GONE);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                  Bundle savedInstanceState) {
        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        rootView = inflater.inflate(
                R.layout.fragment_home_options, container, false);
        return rootView;
    }

}
