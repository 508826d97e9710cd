package com.ixvazo.pandasuitesdk.test;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Looper;
import android.view.View;

import androidx.appcompat.app.AppCompatActivity;

import com.ixvazo.pandasuitesdk.external.PSCViewer;
import com.ixvazo.pandasuitesdk.stubs.AndroidKeyStoreStandIn;
import com.ixvazo.pandasuitesdk.stubs.MediaPlayerStandIn;
import com.ixvazo.pandasuitesdk.stubs.MicrophoneStandIn;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.time.Duration;
import java.util.concurrent.Callable;

/**
 * What a host app does before using the SDK (set the application, start an activity, initialize),
 * and a wait that keeps the main looper turning while background work goes on.
 */
public final class PSCTestHost {
    private PSCTestHost() {
    }

    /**
     * The three installs come before the SDK gets the application and is initialized.
     */
    public static AppCompatActivity start() {
        AndroidKeyStoreStandIn.install();
        MediaPlayerStandIn.install();
        MicrophoneStandIn.install();
        PSCViewer.setApplication(RuntimeEnvironment.getApplication());
        // setup() takes the activity through create, start and resume before it is handed to
        // initialize.
        ActivityController<AppCompatActivity> controller = Robolectric.buildActivity(AppCompatActivity.class).setup();
        final boolean[] ready = {false};
        PSCViewer.getInstance().initialize(controller.get(), new Runnable() {
            @Override
            public void run() {
                ready[0] = true;
            }
        });
        waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return ready[0];
            }
        });
        return controller.get();
    }

    /** Runs the main looper until the activity has asked to start another, and returns that intent. */
    public static Intent waitForStartedActivity(final Activity from) {
        final Intent[] started = {null};
        waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // getNextStartedActivity removes the intent it returns, so it is kept here rather
                // than looked up again.
                started[0] = shadowOf(from).getNextStartedActivity();
                return started[0] != null;
            }
        });
        return started[0];
    }

    /** Runs the main looper until the view's background is the colour (#RRGGBB). */
    public static void waitForBackground(final View view, String colour) {
        // Throws IllegalArgumentException for a bad colour string. Only a ColorDrawable background
        // can match.
        final int expected = Color.parseColor(colour);
        waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return view.getBackground() instanceof ColorDrawable && ((ColorDrawable) view.getBackground()).getColor() == expected;
            }
        });
    }

    /**
     * Runs the main looper until condition holds (at most a minute, room for a loaded machine, or timeoutMs).
     */
    public static void waitFor(Callable<Boolean> condition) {
        waitFor(condition, 60000);
    }

    public static void waitFor(Callable<Boolean> condition, long timeoutMs) {
        long end = System.currentTimeMillis() + timeoutMs;
        try {
            while (!condition.call()) {
                // The condition is checked before the deadline, so one that already holds never
                // times out, even with a timeout of 0.
                if (System.currentTimeMillis() > end) {
                    throw new AssertionError("timed out");
                }
                // the main looper's clock goes on with the real one, so delayed work (polls,
                // animations) runs as it would on a device
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
                // The real sleep lets background threads progress. With 10 ms of looper time per
                // turn, the looper clock keeps roughly to the real one.
                Thread.sleep(10);
            }
        } catch (AssertionError e) {
            // Timeouts and assertion failures from the condition pass through unchanged. Any other
            // exception is wrapped.
            throw e;
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }
}
