/*
 * Sets up a navigation bar's back and next buttons from string resource ids and gives its corner
 * image a triangle drawable. A label id of 0 removes that button entirely. The start-over label
 * also blanks the next button's arrow.
 */
package com.synonia.tab;

import android.content.Context;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.synonia.tab.drawables.TriangleDrawable;

public class NavigationBarHelper {
	
	public static void bindNavigationButtons(View navBar, int backLabelResId, int nextLabelResId) {
		LinearLayout backButton = (LinearLayout)navBar.findViewById(R.id.action_button_back);
		// A zero id removes the button with GONE, so it takes no space; any other id becomes its
		// label.
		if (backLabelResId != 0) {
			((TextView)navBar.findViewById(R.id.action_button_back_text)).setText(backLabelResId);
		} else {
			backButton.setVisibility(View.GONE);
		}
		LinearLayout nextButton = (LinearLayout)navBar.findViewById(R.id.action_button_next);
		if (nextLabelResId != 0) {
			((TextView)navBar.findViewById(R.id.action_button_next_text)).setText(nextLabelResId);
			// Only this label loses its arrow; the image is replaced with a transparent color
			// rather than hidden, so the button keeps its size.
			if(nextLabelResId == R.string.nav_totals_start_over){
				ImageView rightArrow = (ImageView)navBar.findViewById(R.id.action_button_next_arrow);
				rightArrow.setImageResource(android.R.color.transparent);
			}
		} else {
			nextButton.setVisibility(View.GONE);
		}
		ImageView cornerCutout = (ImageView)navBar.findViewById(R.id.corner_cutout);
		Context context = navBar.getContext();
		// A new drawable is built on every call, using the bar's own context.
		TriangleDrawable cutoutDrawable = new TriangleDrawable(context);
		cornerCutout.setImageDrawable(cutoutDrawable);
	}
}
