package com.ixvazo.pandasuitesdk.example;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.os.Looper;
import android.view.View;

import com.ixvazo.pandasuitesdk.external.IPSCViewer;
import com.ixvazo.pandasuitesdk.external.PSCAppearanceManager;
import com.ixvazo.pandasuitesdk.external.PSCViewer;
import com.ixvazo.pandasuitesdk.stubs.AndroidKeyStoreStandIn;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Runs the example host app under Robolectric (the Android host here) and carries out the words of
 * the system property "example.words" in order, each one public call of the SDK:
 *   notify <Success|Warning|Error|Notify> <text>   show a notification in the current activity
 *   clear                                           clear all notifications
 *   color <BUTTON_DEFAULT|...> <#RRGGBB>            set an appearance colour, and print it back
 *   wait <ms>                                       let the app run for a while
 *   png <file>                                      save a PNG of what the current activity shows
 * Every callback and delegate event is printed on a line of its own.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = ExampleApplication.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ExampleHost {
    private Activity current;

    static void print(String line) {
        System.out.println("[host] " + line);
    }

    public static void main(String[] args) {
        System.setProperty("example.words", String.join("\u0000", args));
        Result result = new JUnitCore().run(ExampleHost.class);
        for (org.junit.runner.notification.Failure failure : result.getFailures()) {
            System.err.println(failure.getTrace());
        }
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    @Test
    public void run() throws Exception {
        AndroidKeyStoreStandIn.install();
        current = Robolectric.buildActivity(ExampleActivity.class).setup().get();
        runFor(2000, new Check() {
            public boolean done() {
                return PSCViewer.isReady();
            }
        });
        List<String> words = new ArrayList<>(Arrays.asList(System.getProperty("example.words", "").split("\u0000")));
        while (!words.isEmpty()) {
            String word = words.remove(0);
            if (word.isEmpty()) {
                continue;
            }
            print("> " + word);
            switch (word) {
                case "notify":
                    PSCViewer.getInstance().showNotification(current, IPSCViewer.PSCNotificationType.valueOf(words.remove(0)), words.remove(0), 0);
                    break;
                case "clear":
                    PSCViewer.getInstance().clearNotifications();
                    break;
                case "color":
                    PSCAppearanceManager.PSCAppearanceColor key = PSCAppearanceManager.PSCAppearanceColor.valueOf(words.remove(0));
                    PSCAppearanceManager.manager().setColor(key, Color.parseColor(words.remove(0)));
                    print(String.format("color %s = #%06X", key, PSCAppearanceManager.manager().getColor(key) & 0xFFFFFF));
                    break;
                case "wait":
                    runFor(Long.parseLong(words.remove(0)), null);
                    break;
                case "png":
                    runFor(500, null);
                    savePng(words.remove(0));
                    break;
                default:
                    throw new IllegalArgumentException("unknown word: " + word);
            }
            runFor(100, null);
        }
    }

    interface Check {
        boolean done();
    }

    /**
     * Turns the main looper (and so lets the app work) until check holds, or for ms.
     */
    private void runFor(long ms, Check check) throws InterruptedException {
        long end = System.currentTimeMillis() + ms;
        while (System.currentTimeMillis() < end && (check == null || !check.done())) {
            shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(10));
            Thread.sleep(10);
        }
    }

    private void savePng(String file) throws Exception {
        View root = current.getWindow().getDecorView();
        root.measure(View.MeasureSpec.makeMeasureSpec(root.getWidth(), View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(root.getHeight(), View.MeasureSpec.EXACTLY));
        root.layout(0, 0, root.getWidth(), root.getHeight());
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        print("png " + file + " " + bitmap.getWidth() + "x" + bitmap.getHeight());
    }
}
