/*
 * Dismisses tutorial text on a tap by calling the overlay's dismissTutorialText with false. The
 * conceal and fade still run, and the false flag only reaches listener.onDismissed.
 */
package com.synonia.tab.views;

import android.view.View;

class DismissOnClickListener implements View.OnClickListener {
    final TutorialAnimatorListener animatorListener;

    DismissOnClickListener(TutorialAnimatorListener animatorListener) {
        this.animatorListener = animatorListener;
    }

    @Override
    public void onClick(View v) {
        animatorListener.overlay.dismissTutorialText(animatorListener.listener, false);
    }
}
