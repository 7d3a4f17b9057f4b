/*
 * Runs a full-screen camera preview as a magnifier with stepped zoom, macro focus, a negative
 * color effect and a torch. onCreate and onResume call updateUI, which binds the surface callback
 * and each button and seek bar listener. The surface callback opens the camera when the surface is
 * created, reads its parameters when the surface changes to set the starting zoom and focus and to
 * enable or disable buttons, and releases it when the surface is destroyed. Zoom state is shared
 * by the plus and minus buttons and the seek bar through curZoom, maxZoom, valZoom and strZoom. A
 * banner ad loads only while a network is connected, and analytics report screen views and
 * activity start and stop.
 */
package com.fenrivik.simplemagnifier;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.hardware.Camera;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.Toast;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;

import java.util.List;

public class MainActivity extends Activity {
	
	//Debug enable flag
	private static final boolean D = false;
	
	//Log cat tag
	private final static String TAG="SDX_LOG";
	
	SurfaceView mSurfaceView;
	RelativeLayout mFullScreen;
	LinearLayout mZoomView;
	SeekBar mSeekBar;
	/**
	 * Non-null only between surfaceCreated and surfaceDestroyed.
	 */
	Camera mCamera;
	
	private AdView adView;
	
	/**
	 * Zoom step shown on the seek bar, where 10 means full zoom; the value sent to the camera is
	 * curZoom * maxZoom / 10. It starts at 5 and is set to 10 once zoom support is confirmed.
	 */
	int curZoom = 5;
	/**
	 * Parsed from the camera's max-zoom parameter in surfaceChanged; it stays 0 when zoom is
	 * unsupported.
	 */
	int maxZoom;
	int valZoom;
	/**
	 * paraZoom holds the raw max-zoom string, or "1" when zoom is unsupported; the plus button
	 * sends it unchanged at step 10.
	 */
	String strZoom, paraZoom;
	int flagFlash = 0;
	/**
	 * mode_nega and mode_light are 1 while the negative effect or the torch is on.
	 */
	int mode_nega = 0;
	int mode_light = 0;
	/**
	 * Set to 1 when surfaceChanged finds zoom unsupported, which turns every zoom control into a
	 * no-op; nothing here sets it back to 0.
	 */
	int NotSupport = 0; 
	
	ImageButton btn_unfull, btn_focus, btn_light, btn_zoom;
	Intent shareIntent = new Intent(android.content.Intent.ACTION_SEND);
	Context pContext;

	/**
	 * Ties the camera's lifetime to the preview surface: open on create, configure and start the
	 * preview on change, stop and release on destroy.
	 */
	private SurfaceHolder.Callback mSurfaceListener = new SurfaceHolder.Callback(){
		public void surfaceCreated(SurfaceHolder holder){
			// Camera.open() with no argument opens the first back-facing camera, or returns null
			// if there is none.
			mCamera = Camera.open();
			
			try {
				// If attaching the preview fails, the exception is only printed and the camera
				// stays open.
				mCamera.setPreviewDisplay(holder);
			} catch(Exception e) {
				e.printStackTrace();
			}
		}
		
		public void surfaceDestroyed(SurfaceHolder holder){
			if(mCamera != null){
			// Unregisters this callback; updateUI registers it again on the next onResume.
			mSurfaceView.getHolder().removeCallback(mSurfaceListener);
			mCamera.stopPreview();
			mCamera.release();
			// Nulling the field lets the null checks in the focus button and the delayed autofocus
			// see that the camera is gone.
			mCamera = null;
			}
		}
		
		public void surfaceChanged(SurfaceHolder holder, int format, int width, int height){
			// Zoom and focus are edited in this one parameters copy and written back together by
			// the single setParameters call further down.
			Camera.Parameters p = mCamera.getParameters();
		    String para = p.flatten();
		    // Torch support is found by searching the whole flattened parameter string, so any key
		    // or value containing "torch" counts.
		    if ( para.indexOf("torch") == -1 ) {
		    	Log.e(TAG,"torch not support");
		    	btn_light.setEnabled(false);
		        Toast.makeText(MainActivity.this, R.string.message_not_torch, Toast.LENGTH_SHORT).show();
		    }else{
		    	Log.e(TAG,"torch SUPPORTED");
		    	btn_light.setEnabled(true);
		    }
		    
		    /* SET ZOOM */
		    String paraAuto = p.get("zoom-supported");
		    paraZoom = "1";
		    // Zoom counts as supported only when "zoom-supported" is exactly "true"; a missing key
		    // also disables the zoom button.
		    if ( paraAuto == null || paraAuto.compareTo("true") != 0) {
		             Log.e(TAG,"not zoom SUPPORTED");
                     NotSupport = 1;
                     btn_zoom.setEnabled(false);
                     Toast.makeText(MainActivity.this, R.string.message_not_zoom, Toast.LENGTH_SHORT).show();
		            }else{
		             	// Starts fully zoomed: a max-zoom of "30" gives maxZoom 30, valZoom 30,
		             	// step 10 on the bar and "30" written to the zoom key.
		             	paraZoom = p.get("max-zoom");
		             	maxZoom = Integer.parseInt(paraZoom);
		             	valZoom = maxZoom;
		             	strZoom = String.valueOf(valZoom);
		             	curZoom = 10;
		                // Moving the bar from its initial 5 to 10 fires the bar's change listener,
		                // which writes the same full zoom to the camera before p is applied.
		                setSeekBar( curZoom );
		             	Log.e(TAG,"zoom SUPPORTED");
		             	p.set("zoom", strZoom);
		             	btn_zoom.setEnabled(true);
		            }
		    /* SET MACRO FOCUS */
		    List<String> focusModes = p.getSupportedFocusModes();
		    if (focusModes != null){
			    if (focusModes.contains(Camera.Parameters.FOCUS_MODE_MACRO)){
			    	Log.d("SDX-LOG","macro focus mode true");
			   		p.set("focus-mode", Camera.Parameters.FOCUS_MODE_MACRO);
			      Log.e(TAG,"focus SUPPORTED");
			      btn_focus.setEnabled(true);
			    }
			    else if (focusModes.contains(Camera.Parameters.FOCUS_MODE_AUTO)){
			    	Log.d("SDX-LOG","auto focus mode true");
			    	p.set("focus-mode", Camera.Parameters.FOCUS_MODE_AUTO);
			    	// In this branch the toast reports that macro focus is missing, and the button
			    	// still ends up enabled a few lines down.
			    	btn_focus.setEnabled(false);
			    	Toast.makeText(MainActivity.this, R.string.message_not_macro_focus, Toast.LENGTH_SHORT).show();
			         Log.e(TAG,"focus SUPPORTED");
			         btn_focus.setEnabled(true);
			    }
			    else{
			    	Log.d("SDX-LOG","No focus mode");
			      btn_focus.setEnabled(false);
			      Toast.makeText(MainActivity.this, R.string.message_not_focus, Toast.LENGTH_SHORT).show();
			    }
		    }
            mCamera.setParameters(p);    
            // The preview must be running before autoFocus is called, so focusing is started only
            // after this.
            mCamera.startPreview();
            // The Handler posts to the thread running this callback; the 200 ms delay lets the
            // preview start, and the null check covers the surface being destroyed before the
            // runnable fires.
            Handler handler = new Handler();
            handler.postDelayed(
            		new Runnable() {
                        public void run() {
                            if(mCamera != null){
                            	mCamera.autoFocus(mAutoFocus);
                            }
                        }
                    }, 200
            );
            
                p = mCamera.getParameters();
                para = p.flatten();
		}
	}; 
	
	// we need a AutoFocusCallback to use AutoFocus
    Camera.AutoFocusCallback mAutoFocus = new Camera.AutoFocusCallback() {
    	public void onAutoFocus(boolean success, Camera camera){
    		Log.e(TAG,"****AutoFocusCallback****");
    	}
    };
    
    /*onClickListener -----From here-----*/
    private View.OnClickListener mPlusListener = new View.OnClickListener() {
		public void onClick(View v) {
			if ( NotSupport != 1) {
			    if( curZoom > 9) return;
 
			    Camera.Parameters p = mCamera.getParameters();
		        /* Zoom in -- if zoom in not reach max then set zoom param to Camera! */
			    if( curZoom < 10)	{
		           curZoom++;
			       // Moving the bar also runs its change listener, which writes the same zoom
			       // before the write below.
			       setSeekBar( curZoom );
		        }
                if( curZoom == 10 )
                  strZoom = paraZoom;
                else
                {
 		           // Multiplying before dividing keeps precision: maxZoom 15 at step 3 gives 45/10
 		           // = 4, whereas 15/10*3 would give 3.
 		           valZoom = curZoom * maxZoom/10;
		           strZoom = String.valueOf(valZoom);
		        }
		        p.set("zoom", strZoom);
 
		        try {
		        	mCamera.setParameters(p);
		        }
		        catch (final RuntimeException e) {
		        	mCamera.stopPreview();
		        	mCamera.setParameters(p);
		        	mCamera.startPreview();
 
		        }
  
			}
		}
	};
	
	/**
	 * Lowers the step by one down to 0; with maxZoom 30, step 3 becomes 2 and sends 2*30/10 = 6.
	 */
	private View.OnClickListener mMinusListener = new View.OnClickListener() {
		public void onClick(View v) {
			if ( NotSupport != 1) {
			    if( curZoom < 1 ) return;
			    Camera.Parameters p = mCamera.getParameters();
			    if( curZoom > 0 )     {
		          curZoom--;
				  setSeekBar( curZoom );
			    }
                // Step 0 sends zoom 0, the widest view.
                if( curZoom == 0 )
                  strZoom = "0";
		        else
        	   {
		          valZoom = curZoom * maxZoom/10;
		          strZoom = String.valueOf(valZoom);
		       }
		       p.set("zoom", strZoom);
                
		       try {
			       mCamera.setParameters(p);
		       }
		       catch (final RuntimeException e) {
		          mCamera.stopPreview();
		          mCamera.setParameters(p);
                  mCamera.startPreview();
		        } 
 
			} 
		}
	};

	/**
	 * Runs one autofocus pass per tap, and only while a camera is open.
	 */
	private class FocusListener implements Camera.AutoFocusCallback, View.OnClickListener{
        public void onClick(View v){
            if(mCamera != null) mCamera.autoFocus(mAutoFocus);
        }

        public void onAutoFocus(boolean success, Camera camera){
        }
    }
	
	private View.OnClickListener mFocusListener = new FocusListener();

	private View.OnClickListener mReverseListener = new View.OnClickListener() {    
	    public void onClick(View v) {
	    	Camera.Parameters params = mCamera.getParameters();
	    	// Each tap flips the camera's own effect, which a reopened camera resets to none.
	    	if (!Camera.Parameters.EFFECT_NEGATIVE.equals(params.getColorEffect())) {
		    	params.set("effect", Camera.Parameters.EFFECT_NEGATIVE);
		    	mode_nega = 1;
	    	} else {
	    		params.set("effect", Camera.Parameters.EFFECT_NONE);
	    		mode_nega = 0;
	    	}
	        
	    	try {
		       mCamera.setParameters(params);
		    }
		    catch (final RuntimeException e) {
		       mCamera.stopPreview();
		       mCamera.setParameters(params);
		       mCamera.startPreview();
		    }
	    	
	    	// Runs a focus pass with no callback after the new effect is applied.
	    	mCamera.autoFocus(null);
		}
	};
	
	/**
	 * Switches the torch on or off based on the camera's current flash mode, with the preview
	 * stopped while the parameter is written.
	 */
	private View.OnClickListener mLightListener = new View.OnClickListener() {    
	    public void onClick(View v) {
	    	mCamera.stopPreview();
	    	Camera.Parameters params = mCamera.getParameters();
	    	if (!Camera.Parameters.FLASH_MODE_TORCH.equals(params.getFlashMode())) {
		    	params.set("flash-mode", Camera.Parameters.FLASH_MODE_TORCH);
		    	mode_light = 1;
	    	} else {
	    		params.set("flash-mode", Camera.Parameters.FLASH_MODE_OFF);
	    		mode_light = 0;
	    	}
	        
	    	try {
		       mCamera.setParameters(params);
		    }
		    catch (final RuntimeException e) {
		       mCamera.setParameters(params);
		       mCamera.startPreview();
		    }
	    	mCamera.startPreview();
		}
	};

	private View.OnClickListener mCloseListener = new View.OnClickListener() {    
        public void onClick(View v) {
        	closeRequest();
        }
	};
	
	public void closeRequest(){  
	       this.finish();  
	}
	
	private View.OnClickListener mZoomListener = new View.OnClickListener(){    
        public void onClick(View v) {
        	zoomView();
        }
	};
	
	private View.OnClickListener mUnfullListener = new View.OnClickListener(){    
        public void onClick(View v) {
        	fullscreenView();
        }
	};
	/**
	 * Swaps the control overlay for a single restore button and back; the banner follows the
	 * overlay only while online, so offline it keeps whatever visibility loadAd gave it.
	 */
	public void fullscreenView(){
	       if (mFullScreen.getVisibility() == View.VISIBLE) {
	    	   mFullScreen.setVisibility(View.GONE);
	               btn_unfull.setVisibility(View.VISIBLE);
	               if (isOnline() == true && adView != null) {
	             		adView.setVisibility(View.GONE);
	               }
	          } else {
	        	  mFullScreen.setVisibility(View.VISIBLE);
	          		btn_unfull.setVisibility(View.GONE);
		              if (isOnline() == true && adView != null) {
		             		adView.setVisibility(View.VISIBLE);
		              }
	          }
	}
	
	/**
	 * Shows or hides the row of zoom controls each time the zoom button is tapped.
	 */
	public void zoomView(){
	       if (mZoomView.getVisibility() == View.VISIBLE) {
	    	   mZoomView.setVisibility(View.GONE);
	          } else {
	        	  mZoomView.setVisibility(View.VISIBLE);
	          }
	}    
	/*onClickListener -----To here-----*/

	public void onDestroy() {
		// Destroy the AdView.
		if (adView != null) {
			adView.destroy();
		}
		super.onDestroy();
	}
	
	/**
	 * Registers the emulator and one device as test devices before building the request. Offline,
	 * the banner is hidden; if building or loading throws, the exception is printed and the banner
	 * keeps its visibility.
	 */
	public void loadAd(AdView adView){
		
		try {
			// 通信が可能な場合のみ広告リクエストを実行
			if (isOnline() == true) {
				AdRequest.Builder builder = new AdRequest.Builder();
				builder.addTestDevice(com.google.ads.AdRequest.TEST_EMULATOR);
				builder.addTestDevice("71D97F5DCB5B9C500F739F16F2C42944");
				AdRequest adRequest = builder.build();
				adView.loadAd(adRequest);
				return;
			}
		} catch (Exception e) {
			e.printStackTrace();
			return;
		}
		adView.setVisibility(View.GONE);
	}
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		app = (Application)getApplication();
		
		// The window flags and the no-title feature must be set before setContentView, since
		// requestWindowFeature fails once content has been added.
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,WindowManager.LayoutParams.FLAG_FULLSCREEN);
	    requestWindowFeature(Window.FEATURE_NO_TITLE);
		pContext = MainActivity.this;
		setContentView(R.layout.activity_main);
		
		// Must run before updateUI, which passes adView to loadAd.
		initAdView();
		
		updateUI(true);
		
		// app must already be set from getApplication; one screen view is sent each time the
		// activity is created.
		Tracker t = app.getTracker(Application.TrackerName.APP_TRACKER); 
		 // Set screen name.
		String name = "Simple Magnifier";
		t.setScreenName(name);
		 // Send a screen view. 
		t.send(new HitBuilders.AppViewBuilder().build());
	}
	
	public void onResume() {
	    super.onResume();
		// Runs the full init again on every resume: views are looked up again, listeners are
		// rebound, the surface callback removed in surfaceDestroyed is added back, and a new ad
		// request is made.
		updateUI(true);
		if (adView != null) {
			adView.resume();
		}
	}


	/**
	 * Does nothing unless init is true; otherwise it binds each view to its listener, sets the bar
	 * to curZoom, installs the bar's change listener and loads the ad.
	 */
	public void updateUI(boolean init){
		if(init){
			mSurfaceView = findViewById(R.id.surface_view);
			SurfaceHolder holder = mSurfaceView.getHolder();
			holder.addCallback(mSurfaceListener);
			// Needed for camera preview on older platform versions; newer ones ignore it.
			holder.setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);
			
			ImageButton btnPlus = findViewById(R.id.btn_zoom_plus);
			btnPlus.setOnClickListener(mPlusListener);
			
			ImageButton btnMins = findViewById(R.id.btn_zoom_mins);
			btnMins.setOnClickListener(mMinusListener);
			
			btn_focus = findViewById(R.id.btn_focus);
			btn_focus.setOnClickListener(mFocusListener);
			
			ImageButton btnReverse = findViewById(R.id.btn_mode);
			btnReverse.setOnClickListener(mReverseListener);
			
			btn_light = findViewById(R.id.btn_light);
			btn_light.setOnClickListener(mLightListener);

			ImageButton btnClose = findViewById(R.id.btn_close);
			btnClose.setOnClickListener(mCloseListener);
			btn_zoom = findViewById(R.id.btn_zoom);
			btn_zoom.setOnClickListener(mZoomListener);
			
			btn_unfull = findViewById(R.id.btn_unfull);
			btn_unfull.setOnClickListener(mUnfullListener);
			
			mZoomView = findViewById(R.id.zoom_button_view);
            mFullScreen = findViewById(R.id.fullscreen_view);

            mSeekBar = findViewById(R.id.seekbarZoom);
            // The bar is set before its listener is attached, so this starting value writes no
            // zoom to the camera.
            mSeekBar.setProgress(curZoom);
            // Maps progress straight to progress * maxZoom / 10, with no special case for the
            // ends; with maxZoom 30, progress 4 sends 12. It fires for the buttons' setSeekBar
            // calls as well as for drags.
            mSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener(){
                //値が変更された時
                  @Override
                  public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                      // つまみがドラッグされると呼ばれる
                	if(NotSupport != 1) {
                		if(mCamera != null) {
					        Camera.Parameters p = mCamera.getParameters();
     					       curZoom = progress;
				           valZoom = curZoom * maxZoom/10;
  		                   strZoom = String.valueOf(valZoom);
		                   p.set("zoom", strZoom);
		                   try {
		                        mCamera.setParameters(p);
		                   }
		                   catch (final RuntimeException e) {
		                        mCamera.stopPreview();
		                        mCamera.setParameters(p);
                                       mCamera.startPreview();
		                   } 
                		}
                	} 
                  }
                  //トラッキング開始
                  @Override
                  public void onStartTrackingTouch(SeekBar seekBar) {
                      // つまみがタッチされた時に呼ばれる
                  }
                  //トラッキング終了
                  @Override
                  public void onStopTrackingTouch(SeekBar seekBar) {
                      // つまみがリリースされた時に呼ばれる
                  }
              });
            
            loadAd(adView);
			}
		}
	
	/**
	 * Shares a store link for this package as plain text through the system chooser; share_title
	 * is a format string that takes the link.
	 */
	public void goSendApp(){
		Intent intent = new Intent();  
		intent.setAction(Intent.ACTION_SEND);  
		String detail = "https://play.google.com/store/apps/details?id=com.fenrivik.simplemagnifier";
		intent.putExtra(Intent.EXTRA_TEXT, getString(R.string.share_title, detail));  
		intent.setType("text/plain");      
		startActivity(Intent.createChooser(intent, getResources().getText(R.string.menu_share)));
	}
	
	/**
	 * Each touch-down that no view consumed toggles full-screen mode; other actions fall through,
	 * and returning false consumes nothing.
	 */
	@Override
	public boolean onTouchEvent(MotionEvent e) {
		switch (e.getAction()) {
		case MotionEvent.ACTION_DOWN:
			fullscreenView();
			break;
		case MotionEvent.ACTION_MOVE:
		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_CANCEL:
		}
		return false;
	}
	
	public Application app;

	// 通信可能な状態かチェック
		public boolean isOnline() {
			// True only when an active network exists and reports itself connected; no active
			// network gives false.
			ConnectivityManager cm = (ConnectivityManager) getSystemService(CONNECTIVITY_SERVICE);
			NetworkInfo netInfo = cm.getActiveNetworkInfo();

			if (netInfo != null && netInfo.isConnected()) {
				return true;
			} else {
				return false;
			}
		}
		/**
		 * Moving the bar fires its change listener when the value changes, which writes the
		 * matching zoom to the camera.
		 */
		private void setSeekBar(int val){
           mSeekBar.setProgress(val);
		}

		@Override
	    public void onStart() {
	      super.onStart();
	      // The activity is about to become visible.
	      GoogleAnalytics.getInstance(this).reportActivityStart(this);
	    }
		
		@Override
	    public void onStop() {
	      super.onStop();
	      // Paired with reportActivityStart in onStart so analytics can track how long the
	      // activity is visible.
	      GoogleAnalytics.getInstance(this).reportActivityStop(this);
	    }
	/*Add AD banner*/
		public void initAdView() {
			// Lookup your AdView as defined in your layout.
			adView = findViewById(R.id.adView);
		}

		@Override
		public void onPause() {
			// The ad is paused before the activity's own pause, mirroring onResume, which resumes
			// it after.
			if (adView != null) {
				adView.pause();
			}
			super.onPause();
		}


	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Handled menu items return true; any other item takes its result from the base class.
		boolean result = true;
		switch (item.getItemId()) {
		  case R.id.menu_share1:
			  	goSendApp();
			  break;
		  case R.id.menu_rate1:
				  
				  goRateApp();
			  break;
		  case R.id.menu_moreapps1:
				  
				  goMoreApp();
			  break;
		default:
			result = super.onOptionsItemSelected(item);
			break;
		}
		return result;
	}
	

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
	  getMenuInflater().inflate(R.menu.menu_main, menu);	
	  return true;
	}
	
/* Start marketplace */
	public void goMoreApp(){
		// Open the publisher's page in the Android Market
		String url = "market://search?q=pub:FENRIVIK";
		
		// Tries the store app's market: scheme first and falls back to the web page; if neither
		// can be handled, the tap does nothing.
		Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
		try {  
			startActivity(intent); 
		} catch (ActivityNotFoundException e) {
			url = "https://play.google.com/store/apps/developer?id=FENRIVIK";
			intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
			try {
				startActivity(intent); 
			} catch (ActivityNotFoundException e2) {
				// Nothing to do
			}
		}
	}
/* Start Rate */
	public void goRateApp(){
		// Open this application's page in the Android Market
		String url = "market://details?id=" + getPackageName();
		
		// Same two-step fallback as goMoreApp, aimed at this package's own listing built from
		// getPackageName().
		Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
		try {  
			startActivity(intent); 
		} catch (ActivityNotFoundException e) {
			url = "https://play.google.com/store/apps/details?id=" + getPackageName();
			intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
			try {
				startActivity(intent); 
			} catch (ActivityNotFoundException e2) {
				// Nothing to do
			}
		}
	}
}
