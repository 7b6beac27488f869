/*
 * Switches the given views to hardware layers for the length of an animation, then restores each
 * view's previous layer type when the animation ends. The views array and the saved layer types
 * are matched by index.
 */
package com.synonia.tab.ui;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.view.View;

public class LayerTypeAnimatorListener extends AnimatorListenerAdapter {
	private View[] views;
	private int[] layerTypes;
	
	public LayerTypeAnimatorListener(View... views) {
		this.views = views;
		this.layerTypes = new int[views.length];
	}	
	
	@Override 
	public void onAnimationEnd(Animator animation) {		
		for(int i=0; i<views.length; i++) {
			views[i].setLayerType(layerTypes[i], null);
		}
	}
	
	@Override 
	public void onAnimationStart(Animator animation) {
		for(int i=0; i<views.length; i++) {
			layerTypes[i] = views[i].getLayerType();
			views[i].setLayerType(View.LAYER_TYPE_HARDWARE, null);
		}
	}
}
