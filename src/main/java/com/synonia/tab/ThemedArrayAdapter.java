/*
 * Abstract ArrayAdapter base that looks up the app's theme colors once at construction and lets
 * subclasses recolor every text view in a row.
 */
package com.synonia.tab;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.ViewSwitcher;

public abstract class ThemedArrayAdapter<T> extends ArrayAdapter<T> {

    /**
     * Resolved from color resources in the constructor, so rows can use them without looking them
     * up each time.
     */
    protected final int whiteColor;
    protected final int inactiveColor;
    protected final int textColor;
    protected final int backgroundColor;
    protected final int errorColor;

    public ThemedArrayAdapter(Context context, int resource) {
        super(context, resource);
        backgroundColor = context.getResources().getColor(R.color.background_default);
        textColor = context.getResources().getColor(R.color.text_default);
        errorColor = context.getResources().getColor(R.color.billsplit_red);
        whiteColor = context.getResources().getColor(R.color.white);
        inactiveColor = context.getResources().getColor(R.color.item_inactive);
    }

    /**
     * rowView must be a ViewGroup. The method recurses only into RelativeLayout and ViewSwitcher
     * children, so text views inside any other container type keep their color.
     */
    protected void applyTextColor(View rowView, int color) {
        ViewGroup parent = (ViewGroup) rowView;
        for (int i = 0; i < parent.getChildCount(); i++) {
            if (parent.getChildAt(i) instanceof TextView) {
                ((TextView) parent.getChildAt(i)).setTextColor(color);
            } else if (parent.getChildAt(i) instanceof RelativeLayout || parent.getChildAt(i) instanceof ViewSwitcher) {
                applyTextColor(parent.getChildAt(i), color);
            }
        }
    }

}
