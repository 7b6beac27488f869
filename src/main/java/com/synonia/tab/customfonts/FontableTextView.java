/*
 * TextView subclass that passes both constructors through, so layouts can inflate it with their
 * attributes.
 */
package com.synonia.tab.customfonts;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.TextView;

/**
 * The app's TextView, used in layouts and extended by its own text views.
 */
public class FontableTextView extends TextView {

    public FontableTextView(Context context) {
        super(context);
    }

    public FontableTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
