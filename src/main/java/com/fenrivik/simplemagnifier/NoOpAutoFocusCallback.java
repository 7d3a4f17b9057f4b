/*
 * Autofocus callback that ignores every result, holding the MainActivity passed to its
 * constructor.
 */
package com.fenrivik.simplemagnifier;

import android.hardware.Camera;

class NoOpAutoFocusCallback implements Camera.AutoFocusCallback {

    final MainActivity activity;
	
	NoOpAutoFocusCallback(MainActivity mainActivity) {
		activity = mainActivity;
	}

	public void onAutoFocus(boolean success, Camera camera) {
		
	}

}
