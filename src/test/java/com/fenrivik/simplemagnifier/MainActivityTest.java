/*
 * Robolectric tests of MainActivity that move it as a phone would. Each test calls phone to fix
 * what the back camera reports, then launch to start the launcher activity online or offline, then
 * surface to fire the holder callbacks that make the activity open and set up its camera, always
 * in that order; preview bundles all three. The fields carry state between these helpers and the
 * assertions: params is where camera settings made by the activity are read, holder is reused by
 * surfaceDestroyed, and controller drives later lifecycle steps. The ad and analytics classes
 * record their calls in public fields that the tests inspect.
 */
package com.fenrivik.simplemagnifier;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.PixelFormat;
import android.hardware.Camera;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Looper;
import android.view.Menu;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;

import com.google.android.gms.ads.AdView;
import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.Tracker;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Locale;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowSurfaceView;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    private ActivityController<MainActivity> controller;
    private MainActivity activity;
    private Camera.Parameters params;
    private ShadowSurfaceView.FakeSurfaceHolder holder;

    /** Sets what the back camera reports; every open of camera 0 shares these parameters. */
    private void phone(String flashModes, String maxZoom, String... focusModes) {
        Camera camera = Camera.open();
        params = camera.getParameters();
        // Flash modes go in as one comma list, e.g. "off,torch"; a list without torch makes the
        // activity disable its light button.
        params.set("flash-mode-values", flashModes);
        // null leaves zoom unsupported, so the activity disables zoom and the zoom controls change
        // nothing.
        if (maxZoom != null) {
            params.set("zoom-supported", "true");
            params.set("max-zoom", maxZoom);
        }
        // These focus modes decide between macro focus, an auto-only fallback and a disabled focus
        // button.
        shadowOf(params).setSupportedFocusModes(focusModes);
        camera.release();
    }

    /** Launches online on a phone with torch, max-zoom 25 and macro focus, and shows the surface. */
    private MainActivity preview() {
        phone("off,torch", "25", "auto", "macro");
        launch(true);
        surface();
        return activity;
    }

    /** The window's surface callbacks: created, then changed. */
    private void surface() {
        // Sets holder for surfaceDestroyed, so surface must run before that helper.
        holder = shadowOf(activity.mSurfaceView).getFakeSurfaceHolder();
        for (SurfaceHolder.Callback callback : new ArrayList<>(holder.getCallbacks())) {
            callback.surfaceCreated(holder);
        }
        // Changed follows created, as a window would send them; the activity has the preview
        // running once this returns.
        holder.emitSurfaceChanged(PixelFormat.RGBA_8888, 1280, 720);
    }

    private void surfaceDestroyed() {
        for (SurfaceHolder.Callback callback : new ArrayList<>(holder.getCallbacks())) {
            callback.surfaceDestroyed(holder);
        }
    }

    private ShadowCamera camera() {
        // Reads mCamera on each call, and mCamera is null after release, so the destroy test takes
        // its ShadowCamera beforehand.
        return shadowOf(activity.mCamera);
    }

    private void click(int id) {
        view(id).performClick();
    }

    private void touch(int action) {
        // A touch at (200, 150) with the given action; in these tests only ACTION_DOWN changes
        // full screen.
        activity.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, 200, 150, 0));
    }

    private void idle(int millis) {
        // Advances the paused main looper's clock and runs the tasks due by then; used to time the
        // delayed autofocus.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    private void menu(int id) {
        // Asserted so that a menu id the activity doesn't handle fails the test here.
        assertTrue(activity.getWindow().performPanelIdentifierAction(Window.FEATURE_OPTIONS_PANEL, id, 0));
    }

    private Intent started() {
        return shadowOf(activity).getNextStartedActivity();
    }

    /** Starts the activity as the manifest's launcher intent does. */
    private MainActivity launch(boolean online) {
        Context app = RuntimeEnvironment.getApplication();
        if (!online) {
            // No active network is what the activity treats as offline.
            shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        }
        Intent intent = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        // Guards that the manifest's launcher really is MainActivity.
        assertEquals(MainActivity.class.getName(), intent.getComponent().getClassName());
        // setup() takes the activity through create, start and resume.
        controller = Robolectric.buildActivity(MainActivity.class, intent).setup();
        return activity = controller.get();
    }

    private <T extends View> T view(int id) {
        return activity.findViewById(id);
    }

    @Test
    public void launchShowsFullScreenControlsReportsAnalyticsAndLoadsAd() {
        launch(true);
        Window window = activity.getWindow();
        assertTrue((window.getAttributes().flags & WindowManager.LayoutParams.FLAG_FULLSCREEN) != 0);
        assertTrue(window.hasFeature(Window.FEATURE_NO_TITLE));
        for (int id : new int[] {R.id.btn_zoom_plus, R.id.btn_zoom_mins, R.id.btn_focus, R.id.btn_mode,
                R.id.btn_light, R.id.btn_close, R.id.btn_zoom, R.id.btn_unfull}) {
            assertTrue(view(id).hasOnClickListeners());
        }
        assertSame(view(R.id.zoom_button_view), activity.mZoomView);
        assertSame(view(R.id.fullscreen_view), activity.mFullScreen);
        assertSame(view(R.id.seekbarZoom), activity.mSeekBar);
        // Before any surface exists, the seek bar sits at step 5.
        assertEquals(5, activity.mSeekBar.getProgress());

        Tracker tracker = activity.app.getTracker(Application.TrackerName.APP_TRACKER);
        // Launch sends exactly one hit, a screen view under the app's name.
        assertEquals(1, tracker.hits.size());
        assertEquals("Simple Magnifier", tracker.hits.get(0).get("screenName"));
        GoogleAnalytics analytics = GoogleAnalytics.getInstance(activity);
        assertEquals(Arrays.asList(activity), analytics.started);
        // Stopping the activity is what reports it stopped to analytics.
        controller.pause().stop();
        assertEquals(Arrays.asList(activity), analytics.stopped);

        AdView ad = view(R.id.adView);
        assertEquals(View.VISIBLE, ad.getVisibility());
        // The ad is requested with two test devices, the emulator first, in this order.
        assertEquals(Arrays.asList(com.google.ads.AdRequest.TEST_EMULATOR, "718EDF7776E040D37CC95663A404683F"),
                ad.lastRequest.testDevices);
    }

    @Test
    public void launchOfflineHidesAdAndRequestsNone() {
        launch(false);
        AdView ad = view(R.id.adView);
        assertEquals(View.GONE, ad.getVisibility());
        assertNull(ad.lastRequest);
    }

    @Test
    public void previewSetupAppliesFullZoomAndMacroFocusThenAutofocuses() {
        preview();
        assertSame(holder, camera().getPreviewDisplay());
        // The full max-zoom is applied at setup, and the seek bar moves to its top step, 10.
        assertEquals("25", params.get("zoom"));
        assertEquals(10, activity.mSeekBar.getProgress());
        assertEquals("macro", params.get("focus-mode"));
        assertTrue(activity.btn_light.isEnabled() && activity.btn_zoom.isEnabled() && activity.btn_focus.isEnabled());
        assertTrue(camera().isPreviewing());
        // Autofocus comes exactly 200 ms after the surface is ready: it is not requested at 199 ms
        // and is requested at 200.
        idle(199);
        assertFalse(camera().hasRequestedAutoFocus());
        idle(1);
        assertTrue(camera().hasRequestedAutoFocus());
        // No toast, since torch, zoom and macro focus are all supported.
        assertEquals(0, ShadowToast.shownToastCount());
    }

    @Test
    public void cameraWithoutTorchZoomOrFocusDisablesThoseButtonsAndZoomChangesNothing() {
        // No torch in the flash modes, no zoom support and only fixed focus, so each of the three
        // buttons is disabled and toasts its message.
        phone("auto,on,off", null, "fixed");
        launch(true);
        surface();
        assertFalse(activity.btn_light.isEnabled() || activity.btn_zoom.isEnabled() || activity.btn_focus.isEnabled());
        for (int message : new int[] {R.string.message_not_torch, R.string.message_not_zoom, R.string.message_not_focus}) {
            assertTrue(ShadowToast.showedToast(activity.getString(message)));
        }
        click(R.id.btn_zoom_plus);
        click(R.id.btn_zoom_mins);
        activity.mSeekBar.setProgress(3);
        // Zoom buttons and seek bar alike leave zoom unset, and curZoom stays at the starting step
        // 5.
        assertNull(params.get("zoom"));
        assertEquals(5, activity.curZoom);
    }

    @Test
    public void cameraWithAutoFocusOnlyUsesAutoAndSaysSo() {
        // With only auto focus, the activity falls back to auto, keeps the focus button enabled
        // and toasts that macro is missing.
        phone("off,torch", "25", "auto");
        launch(true);
        surface();
        assertEquals("auto", params.get("focus-mode"));
        assertTrue(activity.btn_focus.isEnabled());
        assertEquals(activity.getString(R.string.message_not_macro_focus), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void surfaceDestroyedReleasesCameraSoLaterFocusDoesNothing() {
        preview();
        ShadowCamera camera = camera();
        surfaceDestroyed();
        assertTrue(camera.isReleased());
        assertFalse(camera.isPreviewing());
        assertNull(activity.mCamera);
        // The activity removes its own surface callback when the surface is destroyed.
        assertTrue(holder.getCallbacks().isEmpty());
        // Neither the delayed autofocus due at 200 ms nor the focus button reaches the released
        // camera.
        idle(200);
        click(R.id.btn_focus);
        assertFalse(camera.hasRequestedAutoFocus());
    }

    @Test
    public void zoomInStepsUpToMaxZoomAndStopsThere() {
        preview().mSeekBar.setProgress(8);
        click(R.id.btn_zoom_plus);
        // The zoom values seen here match step × 25 / 10 with the fraction dropped: step 9 gives
        // 22.5, sent as "22"; two more clicks stop at step 10, which gives zoom 25.
        assertEquals(9, activity.mSeekBar.getProgress());
        assertEquals("22", params.get("zoom"));
        click(R.id.btn_zoom_plus);
        click(R.id.btn_zoom_plus);
        assertEquals(10, activity.mSeekBar.getProgress());
        assertEquals("25", params.get("zoom"));
    }

    @Test
    public void zoomOutStepsDownToZeroAndStopsThere() {
        preview().mSeekBar.setProgress(2);
        click(R.id.btn_zoom_mins);
        assertEquals(1, activity.mSeekBar.getProgress());
        // Step 1 gives 2.5, sent as "2"; further clicks stop at step 0, which gives zoom 0.
        assertEquals("2", params.get("zoom"));
        click(R.id.btn_zoom_mins);
        click(R.id.btn_zoom_mins);
        assertEquals(0, activity.mSeekBar.getProgress());
        assertEquals("0", params.get("zoom"));
    }

    @Test
    public void seekBarSendsItsStepsZoom() {
        preview().mSeekBar.setProgress(7);
        // Step 7 gives 17.5, sent as "17".
        assertEquals("17", params.get("zoom"));
        // Under a Persian default locale the zoom must still be written with ASCII digits: step 3
        // gives "7".
        Locale.setDefault(new Locale("fa"));
        activity.mSeekBar.setProgress(3);
        assertEquals("7", params.get("zoom"));
        // A fresh listener built on the activity sets zoom on its own: step 4 gives "10".
        new ZoomSeekBarListener(activity).onProgressChanged(activity.mSeekBar, 4, true);
        assertEquals("10", params.get("zoom"));
    }

    @Test
    public void focusButtonAsksForAutofocus() {
        preview();
        click(R.id.btn_focus);
        assertTrue(camera().hasRequestedAutoFocus());
    }

    @Test
    public void modeButtonTogglesNegativeColoursAndRefocuses() {
        preview();
        click(R.id.btn_mode);
        assertEquals("negative", params.get("effect"));
        assertTrue(camera().hasRequestedAutoFocus());
        // Clears the shadow's request flag, so the next assertion sees a request made by the
        // second click.
        activity.mCamera.cancelAutoFocus();
        click(R.id.btn_mode);
        assertEquals("none", params.get("effect"));
        assertTrue(camera().hasRequestedAutoFocus());
    }

    @Test
    public void lightButtonTogglesTorchWithPreviewRunning() {
        preview();
        click(R.id.btn_light);
        assertEquals("torch", params.get("flash-mode"));
        assertTrue(camera().isPreviewing());
        click(R.id.btn_light);
        assertEquals("off", params.get("flash-mode"));
        assertTrue(camera().isPreviewing());
    }

    /** A camera whose setParameters throws the given number of times, counting stopPreview. */
    @Implements(Camera.class)
    public static class FailingCamera extends ShadowCamera {
        /**
         * Static, so they outlive a test; the test that uses them sets both after preview() so
         * that setup's own calls succeed.
         */
        static int failures;
        static int stops;

        @Implementation
        protected void setParameters(Camera.Parameters parameters) {
            // Post-decrement: with failures at 1, the first call throws and leaves 0; the next
            // call passes and leaves -1.
            if (failures-- > 0) {
                throw new RuntimeException("setParameters failed");
            }
            super.setParameters(parameters);
        }

        @Implementation
        protected void stopPreview() {
            stops++;
            super.stopPreview();
        }
    }

    @Test
    @Config(shadows = FailingCamera.class)
    public void failedSetParametersStopsPreviewRetriesAndRestarts() {
        preview();
        // Set after preview, so only the mode button's setParameters fails, and only once.
        FailingCamera.failures = 1;
        FailingCamera.stops = 0;
        click(R.id.btn_mode);
        // One failure means one stopPreview, then a retry that applies the effect, with the
        // preview running again.
        assertEquals(1, FailingCamera.stops);
        assertEquals("negative", params.get("effect"));
        assertTrue(camera().isPreviewing());
    }

    @Test
    public void touchAndUnfullButtonToggleFullScreenWithTheAd() {
        launch(true);
        View ad = view(R.id.adView);
        touch(MotionEvent.ACTION_DOWN);
        assertEquals(View.GONE, activity.mFullScreen.getVisibility());
        assertEquals(View.VISIBLE, activity.btn_unfull.getVisibility());
        assertEquals(View.GONE, ad.getVisibility());
        // Releasing or moving the touch leaves full screen on; only the unfull button ends it.
        touch(MotionEvent.ACTION_UP);
        touch(MotionEvent.ACTION_MOVE);
        assertEquals(View.GONE, activity.mFullScreen.getVisibility());
        click(R.id.btn_unfull);
        assertEquals(View.VISIBLE, activity.mFullScreen.getVisibility());
        assertEquals(View.GONE, activity.btn_unfull.getVisibility());
        assertEquals(View.VISIBLE, ad.getVisibility());
    }

    @Test
    public void fullScreenOfflineLeavesTheAdAsItIs() {
        launch(true);
        // Offline at the moment of the touch: the controls hide, but the ad's visibility is left
        // as it was.
        shadowOf((ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        touch(MotionEvent.ACTION_DOWN);
        assertEquals(View.GONE, activity.mFullScreen.getVisibility());
        assertEquals(View.VISIBLE, view(R.id.adView).getVisibility());
    }

    @Test
    public void zoomButtonTogglesZoomControls() {
        launch(true);
        click(R.id.btn_zoom);
        assertEquals(View.GONE, activity.mZoomView.getVisibility());
        click(R.id.btn_zoom);
        assertEquals(View.VISIBLE, activity.mZoomView.getVisibility());
    }

    @Test
    public void closeButtonFinishes() {
        launch(true);
        click(R.id.btn_close);
        assertTrue(activity.isFinishing());
    }

    @Test
    public void optionsMenuHasShareRateAndMoreApps() {
        Menu menu = new RoboMenu(launch(true));
        assertTrue(activity.onCreateOptionsMenu(menu));
        assertEquals(3, menu.size());
        assertEquals(activity.getString(R.string.menu_share), menu.findItem(R.id.menu_share1).getTitle());
        assertEquals(activity.getString(R.string.menu_rate), menu.findItem(R.id.menu_rate1).getTitle());
        assertEquals(activity.getString(R.string.menu_moreapps), menu.findItem(R.id.menu_moreapps1).getTitle());
    }

    @Test
    public void shareStartsAChooserWithTheStoreLink() {
        launch(true);
        menu(R.id.menu_share1);
        // Share starts a chooser titled menu_share around a plain-text send whose text is
        // share_title filled in with the store page.
        Intent chooser = started();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        assertEquals(activity.getText(R.string.menu_share), chooser.getCharSequenceExtra(Intent.EXTRA_TITLE));
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("text/plain", send.getType());
        assertEquals(activity.getString(R.string.share_title,
                "https://play.google.com/store/apps/details?id=com.fenrivik.simplemagnifier"), send.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void rateOpensTheMarketPage() {
        launch(true);
        menu(R.id.menu_rate1);
        assertEquals(Uri.parse("market://details?id=com.fenrivik.simplemagnifier"), started().getData());
    }

    @Test
    public void moreAppsOpensThePublishersMarketSearch() {
        launch(true);
        menu(R.id.menu_moreapps1);
        assertEquals(Uri.parse("market://search?q=pub:FENRIVIK"), started().getData());
    }

    @Test
    public void storeLinksFallBackToHttpsAndElseDoNothing() {
        launch(true);
        // checkActivities makes starting an intent that nothing resolves fail; with no market
        // handler, both items start nothing and the test goes on.
        shadowOf(activity.getApplication()).checkActivities(true);
        menu(R.id.menu_rate1);
        menu(R.id.menu_moreapps1);
        assertNull(started());
        String[] pages = {"https://play.google.com/store/apps/details?id=com.fenrivik.simplemagnifier",
                "https://play.google.com/store/apps/developer?id=FENRIVIK"};
        // A browser registered for each https page lets the fallback intents resolve, so each menu
        // item then starts its page.
        for (String page : pages) {
            ResolveInfo browser = new ResolveInfo();
            browser.activityInfo = new android.content.pm.ActivityInfo();
            browser.activityInfo.packageName = "browser";
            browser.activityInfo.name = "Browser";
            shadowOf(activity.getPackageManager()).addResolveInfoForIntent(new Intent(Intent.ACTION_VIEW, Uri.parse(page)), browser);
        }
        menu(R.id.menu_rate1);
        assertEquals(Uri.parse(pages[0]), started().getData());
        menu(R.id.menu_moreapps1);
        assertEquals(Uri.parse(pages[1]), started().getData());
    }

    @Test
    public void adViewFollowsPauseResumeAndDestroy() {
        preview();
        AdView ad = view(R.id.adView);
        com.google.android.gms.ads.AdRequest first = ad.lastRequest;
        // Pausing the activity pauses the ad.
        controller.pause();
        assertTrue(ad.paused);
        surfaceDestroyed();
        // Resuming after the surface was destroyed re-adds exactly one surface callback and loads
        // a fresh ad request.
        controller.resume();
        assertFalse(ad.paused);
        assertEquals(1, holder.getCallbacks().size());
        assertTrue(ad.lastRequest != first);
        controller.pause().stop().destroy();
        assertTrue(ad.destroyed);
    }
}
