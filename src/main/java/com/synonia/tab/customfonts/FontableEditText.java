/*
 * EditText subclass that passes both constructors through, so layouts can inflate it with their
 * attributes.
 */
package com.synonia.tab.customfonts;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.EditText;

/**
 * The app's EditText, used in the dialog and home screen layouts.
 */
public class FontableEditText extends EditText {

    public FontableEditText(Context context) {
        super(context);
    }

    public FontableEditText(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
