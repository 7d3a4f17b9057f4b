/*
 * Writes the camera zoom from seek bar progress through MainActivity's shared zoom fields, using
 * the same mapping as the listener that updateUI installs. It does nothing while zoom is
 * unsupported or no camera is open, and touch start and stop are ignored.
 */
package com.fenrivik.simplemagnifier;

import android.hardware.Camera;
import android.widget.SeekBar;

class ZoomSeekBarListener implements SeekBar.OnSeekBarChangeListener {

    final MainActivity activity;
	
	ZoomSeekBarListener(MainActivity mainActivity) {
		activity = mainActivity;
	}

	public void onStopTrackingTouch(SeekBar seekBar) {
		
	}

	public void onStartTrackingTouch(SeekBar seekBar) {
		
	}

	@Override
	public void onProgressChanged(SeekBar seekBar, int progress,
			boolean fromUser) {
		// つまみがドラッグされると呼ばれる
		if(activity.NotSupport != 1) {
			if(activity.mCamera != null) {
		        Camera.Parameters p = activity.mCamera.getParameters();
			       activity.curZoom = progress;
		           // With maxZoom 30, progress 7 gives 7*30/10 = 21, sent as "21".
		           activity.valZoom = activity.curZoom * activity.maxZoom/10;
                   activity.strZoom = String.valueOf(activity.valZoom);
    		       p.set("zoom", activity.strZoom);
                   try {
                        activity.mCamera.setParameters(p);
                   }
                   catch (final RuntimeException e) {
                        // On rejection, the write is retried with the preview stopped, and the
                        // preview then restarts.
                        activity.mCamera.stopPreview();
                        activity.mCamera.setParameters(p);
                       activity.mCamera.startPreview();
                   } 
    		}
		}
	}

}
