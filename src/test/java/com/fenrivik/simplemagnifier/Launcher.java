/*
 * run first fixes what camera 0 reports, then launches the manifest's launcher activity and fires
 * the surface callbacks that let it open its camera; only then is each tap replayed through tap
 * and reported through show. show settles the main looper before reading state, and toastsSeen
 * plus the started-activity queue make each toast and intent print once.
 */
package com.fenrivik.simplemagnifier;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.PixelFormat;
import android.hardware.Camera;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.SeekBar;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowSurfaceView;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowView;

/**
 * Starts the app under Robolectric, its host here, and plays the phone: the back camera's
 * answers (Robolectric's camera stand-in), the surface callbacks and the main looper. Then it
 * takes the taps given in -Dtaps and prints what the screen and the camera show after each.
 * Run by JUnit's runner from the README's command; not a test.
 */
@RunWith(RobolectricTestRunner.class)
public class Launcher {
    private MainActivity activity;
    /**
     * show reads zoom, focus, flash and effect from this object, so settings the activity makes on
     * its open camera appear here.
     */
    private Camera.Parameters camera;
    /**
     * Toasts already printed; show prints the latest only when the count grows.
     */
    private int toastsSeen;

    @Test
    public void run() throws Exception {
        // What a phone's back camera reports; every open of camera 0 shares these parameters.
        Camera backCamera = Camera.open();
        camera = backCamera.getParameters();
        // Zoom support keeps the zoom controls enabled; without it they are disabled.
        camera.set("zoom-supported", "true");
        camera.set("max-zoom", "30");
        // torch enables the light button; macro lets the activity choose macro over auto focus.
        shadowOf(camera).setSupportedFlashModes("off", "auto", "on", "torch");
        shadowOf(camera).setSupportedFocusModes("auto", "macro", "infinity");
        backCamera.release();

        android.app.Application app = RuntimeEnvironment.getApplication();
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        Class<? extends Activity> main = Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class);
        activity = (MainActivity) Robolectric.buildActivity(main, launch).setup().get();
        ShadowSurfaceView.FakeSurfaceHolder holder =
                shadowOf((SurfaceView) activity.findViewById(R.id.surface_view)).getFakeSurfaceHolder();
        // Iterate a copy, because a callback may add or remove callbacks while it runs.
        for (SurfaceHolder.Callback callback : new ArrayList<>(holder.getCallbacks())) {
            callback.surfaceCreated(holder);
        }
        holder.emitSurfaceChanged(PixelFormat.RGBA_8888, 1280, 720);
        show("launch");

        // Split on any whitespace; an unset property gives one empty string, which is skipped
        // below. Example: -Dtaps=" btn_zoom  screen" gives btn_zoom, then screen.
        for (String tap : System.getProperty("taps", "").trim().split("\\s+")) {
            if (!tap.isEmpty()) {
                tap(tap);
                show(tap);
            }
        }
    }

    private void tap(String name) {
        // "screen" is one ACTION_DOWN at the window's centre.
        if (name.equals("screen")) {
            View screen = activity.getWindow().getDecorView();
            activity.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN,
                    screen.getWidth() / 2f, screen.getHeight() / 2f, 0));
            return;
        }
        // Other names are id resource names; 0 means no id has that name.
        int id = activity.getResources().getIdentifier(name, "id", activity.getPackageName());
        View view = id == 0 ? null : activity.findViewById(id);
        try {
            if (view != null) {
                ShadowView.clickOn(view);
            } else if (id == 0 || !activity.getWindow().performPanelIdentifierAction(Window.FEATURE_OPTIONS_PANEL, id, 0)) {
                System.out.println(name + ": no such control or menu item, skipped");
            }
        } catch (RuntimeException e) {
            System.out.println(name + ": " + e.getMessage());
        }
    }

    private void show(String step) {
        // Runs main-looper work due within a second, delayed posts included, before any state is
        // read.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        System.out.println("== after " + step);
        List<String> shown = new ArrayList<>(), hidden = new ArrayList<>();
        controls((ViewGroup) activity.findViewById(android.R.id.content), shown, hidden);
        System.out.println("shown: " + String.join(" ", shown));
        System.out.println("hidden: " + String.join(" ", hidden));
        // mCamera is null once the surface has been destroyed, and that prints as released.
        Camera open = activity.mCamera;
        System.out.println(open == null ? "camera: released" : "camera: zoom=" + camera.get("zoom")
                + " focus-mode=" + camera.get("focus-mode") + " flash-mode=" + camera.get("flash-mode")
                + " effect=" + camera.get("effect") + " preview=" + (shadowOf(open).isPreviewing() ? "running" : "stopped"));
        System.out.println("finishing: " + activity.isFinishing());
        if (ShadowToast.shownToastCount() > toastsSeen) {
            toastsSeen = ShadowToast.shownToastCount();
            System.out.println("toast: " + ShadowToast.getTextOfLatestToast());
        }
        // Drains every activity started since the last step, so each is printed once.
        for (Intent started; (started = shadowOf(activity).getNextStartedActivity()) != null; ) {
            Intent inner = started.getParcelableExtra(Intent.EXTRA_INTENT);
            System.out.println("started: " + started.getAction() + " " + started.getData()
                    + " title=" + started.getCharSequenceExtra(Intent.EXTRA_TITLE)
                    + " text=" + (inner == null ? started : inner).getStringExtra(Intent.EXTRA_TEXT));
        }
    }

    /**
     * Recursive walk that lists views with an id by resource entry name, e.g. "seekbarZoom(step
     * 5)" or "btn_light(disabled)". isShown is false when any ancestor is hidden, so the children
     * of a hidden group go to hidden.
     */
    private void controls(ViewGroup group, List<String> shown, List<String> hidden) {
        for (int i = 0; i < group.getChildCount(); i++) {
            View view = group.getChildAt(i);
            if (view.getId() != View.NO_ID) {
                String name = activity.getResources().getResourceEntryName(view.getId())
                        + (view.isEnabled() ? "" : "(disabled)")
                        + (view instanceof SeekBar ? "(step " + ((SeekBar) view).getProgress() + ")" : "");
                (view.isShown() ? shown : hidden).add(name);
            }
            if (view instanceof ViewGroup) {
                controls((ViewGroup) view, shown, hidden);
            }
        }
    }
}
