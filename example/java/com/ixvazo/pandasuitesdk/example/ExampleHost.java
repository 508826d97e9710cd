package com.ixvazo.pandasuitesdk.example;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.content.Intent;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;

import com.ixvazo.pandasuitesdk.core.channels.PSCChannelInternal;
import com.ixvazo.pandasuitesdk.core.users.PSCUserInternal;
import com.ixvazo.pandasuitesdk.external.IPSCChannel;
import com.ixvazo.pandasuitesdk.external.IPSCPublication;
import com.ixvazo.pandasuitesdk.external.IPSCUser;
import com.ixvazo.pandasuitesdk.external.IPSCViewer;
import com.ixvazo.pandasuitesdk.external.PSCException;
import com.ixvazo.pandasuitesdk.external.PSCAppearanceManager;
import com.ixvazo.pandasuitesdk.external.PSCViewer;
import com.ixvazo.pandasuitesdk.stubs.AndroidKeyStoreStandIn;
import com.ixvazo.pandasuitesdk.stubs.MediaPlayerStandIn;
import com.ixvazo.pandasuitesdk.stubs.MicrophoneStandIn;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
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
 *   signin <email> <password> | refresh | signout   account calls (PSCUser)
 *   sync                                            synchronize the user's publications, and list them
 *   share <publicationId> <email> <token>           confirm a sharing
 *   channel <link JSON>                             the channel of link data, synchronized, and listed
 *   download <n> | cancel <n> | clean <n>           the n-th listed publication (from 1)
 *   start <n>                                       download it, waiting only until it has started
 *   display <n> | reload | close                    show a publication in the viewer activity
 *   tap <x> <y>                                     tap the current activity at that point (pixels)
 *   swipe <x1> <y1> <x2> <y2>                       drag a finger over the current activity
 *   back                                            press back on the current activity
 *   wait <ms>                                       let the app run for a while
 *   views                                           print the current activity's view tree
 *   png <file>                                      save a PNG of what the current activity shows
 * Every callback and delegate event is printed on a line of its own. An activity the app asks to
 * start is built and becomes the current one; once it finishes, the one below it is current again.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = ExampleApplication.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ExampleHost {
    private Activity current;
    private ExampleActivity main;
    /** The activities built so far, the host's own first and the current one last. */
    private final List<ActivityController<? extends Activity>> stack = new ArrayList<>();
    private List<IPSCPublication> listed = new ArrayList<>();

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
        MediaPlayerStandIn.install();
        MicrophoneStandIn.install();
        stack.add(Robolectric.buildActivity(ExampleActivity.class).setup());
        main = (ExampleActivity) stack.get(0).get();
        current = main;
        PSCViewer.getInstance().addPublicationDelegate(new ExampleDelegates());
        PSCViewer.getInstance().addChannelDelegate(new ExampleDelegates());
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
                case "signin":
                    PSCUserInternal.signIn(words.remove(0), words.remove(0), userCallback("signin"));
                    waitForAnswer();
                    break;
                case "refresh":
                    PSCUserInternal.getCurrentUser().refreshUserData(userCallback("refresh"));
                    waitForAnswer();
                    break;
                case "signout":
                    PSCUserInternal.getCurrentUser().signOut(userCallback("signout"));
                    waitForAnswer();
                    break;
                case "share":
                    PSCUserInternal.getCurrentUser().confirmSharing(new JSONObject().put("publicationId", words.remove(0)).put("email", words.remove(0)).put("token", words.remove(0)), userCallback("share"));
                    waitForAnswer();
                    break;
                case "sync":
                    final boolean[] synced = {false};
                    PSCUserInternal.getCurrentUser().synchronize(new IPSCUser.PSCUserSynchronizeCallback() {
                        @Override
                        public void onComplete() {
                            synced[0] = true;
                        }

                        @Override
                        public void onError(PSCException exception) {
                            print("sync: error " + exception.getType());
                            synced[0] = true;
                        }
                    }, true);
                    runFor(10000, new Check() {
                        public boolean done() {
                            return synced[0];
                        }
                    });
                    list(PSCUserInternal.getCurrentUser().getPublications());
                    break;
                case "channel":
                    final IPSCChannel channel = PSCChannelInternal.getChannel(new JSONObject(words.remove(0)));
                    if (channel == null) {
                        print("channel: none came back for that link");
                        break;
                    }
                    final boolean[] channelSynced = {false};
                    channel.synchronize(new IPSCChannel.PSCChannelSynchronizeCallback() {
                        @Override
                        public void onComplete() {
                            channelSynced[0] = true;
                        }

                        @Override
                        public void onError(PSCException exception) {
                            print("channel: error " + exception.getType());
                            channelSynced[0] = true;
                        }
                    }, true);
                    runFor(10000, new Check() {
                        public boolean done() {
                            return channelSynced[0];
                        }
                    });
                    print("channel: " + channel.getName() + " type=" + channel.getType() + " colors=" + channel.getColors() + " icon=" + channel.getIconUrl());
                    list(channel.getPublications());
                    break;
                case "download":
                case "start":
                    final IPSCPublication toDownload = listed.get(Integer.parseInt(words.remove(0)) - 1);
                    final boolean toEnd = word.equals("download");
                    toDownload.download();
                    runFor(60000, new Check() {
                        public boolean done() {
                            return toEnd ? toDownload.isDownloaded() && !toDownload.isDownloading() : toDownload.isDownloading();
                        }
                    });
                    break;
                case "cancel":
                    listed.get(Integer.parseInt(words.remove(0)) - 1).cancelDownload();
                    break;
                case "clean":
                    listed.get(Integer.parseInt(words.remove(0)) - 1).cleanCache();
                    break;
                case "display":
                    PSCViewer.getInstance().askForDisplayingPublication(listed.get(Integer.parseInt(words.remove(0)) - 1));
                    follow(10000);
                    break;
                case "reload":
                    PSCViewer.getInstance().askForReloadCurrentPublication();
                    follow(5000);
                    break;
                case "close":
                    PSCViewer.getInstance().askForClosingCurrentPublication();
                    follow(5000);
                    break;
                case "back":
                    current.onBackPressed();
                    follow(3000);
                    break;
                case "tap":
                    float x = Float.parseFloat(words.remove(0)), y = Float.parseFloat(words.remove(0));
                    swipe(x, y, x, y, 0);
                    break;
                case "swipe":
                    swipe(Float.parseFloat(words.remove(0)), Float.parseFloat(words.remove(0)), Float.parseFloat(words.remove(0)), Float.parseFloat(words.remove(0)), 5);
                    break;
                case "wait":
                    runFor(Long.parseLong(words.remove(0)), null);
                    break;
                case "views":
                    printViews(current.getWindow().getDecorView(), "");
                    break;
                case "png":
                    runFor(500, null);
                    savePng(words.remove(0));
                    break;
                default:
                    throw new IllegalArgumentException("unknown word: " + word);
            }
            runFor(100, null);
            follow(0);
        }
    }

    /**
     * Lets the app run for up to ms, or until the current activity finishes or asks for another.
     * A finished activity is destroyed and the one below it is current again (a reload then asks
     * for the viewer anew); an activity asked for is built over the current one and becomes current.
     */
    private void follow(long ms) throws Exception {
        runFor(ms, new Check() {
            public boolean done() {
                return current.isFinishing() || shadowOf(main).peekNextStartedActivity() != null;
            }
        });
        if (current.isFinishing() && stack.size() > 1) {
            stack.remove(stack.size() - 1).pause().stop().destroy();
            stack.get(stack.size() - 1).resume();
            current = stack.get(stack.size() - 1).get();
            print("current: " + current.getClass().getSimpleName());
            follow(ms);
            return;
        }
        Intent started = shadowOf(main).getNextStartedActivity();
        if (started == null) {
            return;
        }
        if (started.getComponent() == null) {
            print("started outside the app: " + started);
            return;
        }
        stack.get(stack.size() - 1).pause();
        stack.add(Robolectric.buildActivity(Class.forName(started.getComponent().getClassName()).asSubclass(Activity.class), started).setup());
        current = stack.get(stack.size() - 1).get();
        print("current: " + current.getClass().getSimpleName());
        runFor(3000, null);
    }

    private void list(List<IPSCPublication> publications) {
        listed = publications == null ? new ArrayList<IPSCPublication>() : new ArrayList<>(publications);
        // Numbered by name, so that the numbers of a run's words stay the same.
        java.util.Collections.sort(listed, new java.util.Comparator<IPSCPublication>() {
            public int compare(IPSCPublication a, IPSCPublication b) {
                return String.valueOf(a.getName()).compareTo(String.valueOf(b.getName()));
            }
        });
        for (int i = 0; i < listed.size(); i++) {
            IPSCPublication publication = listed.get(i);
            print(String.format("  %d. %s shared=%b downloaded=%b", i + 1, publication.getName(), publication.isShared(), publication.isDownloaded()));
        }
    }

    private boolean answered;

    private void waitForAnswer() throws InterruptedException {
        runFor(10000, new Check() {
            public boolean done() {
                return answered;
            }
        });
    }

    private IPSCUser.PSCUserCallback userCallback(final String word) {
        answered = false;
        return new IPSCUser.PSCUserCallback() {
            @Override
            public void onComplete(IPSCUser user) {
                answered = true;
                print(word + ": " + (user == null || user.getEmail() == null ? "done" : user.getEmail() + " plan=" + user.getPlanType()));
            }

            @Override
            public void onError(PSCException exception) {
                answered = true;
                print(word + ": error " + exception.getType());
            }
        };
    }

    /**
     * A finger down at (x1, y1), moved in steps to (x2, y2) and lifted there (a tap is a swipe of
     * no steps to the same point); the app then runs for a while.
     */
    private void swipe(float x1, float y1, float x2, float y2, int steps) throws InterruptedException {
        View root = current.getWindow().getDecorView();
        long down = android.os.SystemClock.uptimeMillis();
        root.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, x1, y1, 0));
        for (int i = 1; i <= steps; i++) {
            runFor(20, null);
            root.dispatchTouchEvent(MotionEvent.obtain(down, android.os.SystemClock.uptimeMillis(), MotionEvent.ACTION_MOVE, x1 + (x2 - x1) * i / steps, y1 + (y2 - y1) * i / steps, 0));
        }
        root.dispatchTouchEvent(MotionEvent.obtain(down, Math.max(down + 50, android.os.SystemClock.uptimeMillis()), MotionEvent.ACTION_UP, x2, y2, 0));
        runFor(600, null);
    }

    interface Check {
        boolean done();
    }

    /**
     * Turns the main looper (and so lets the app work) until check holds, or for ms. The current
     * activity is drawn as it changes, as a device draws its frames: views that scroll or settle
     * (a drawer, a pager) move on as they are drawn.
     */
    private void runFor(long ms, Check check) throws InterruptedException {
        long end = System.currentTimeMillis() + ms;
        while (System.currentTimeMillis() < end && (check == null || !check.done())) {
            shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(10));
            View root = current == null ? null : current.getWindow().getDecorView();
            if (root != null && root.isDirty() && root.getWidth() > 0) {
                if (frame == null || frame.getWidth() != root.getWidth() || frame.getHeight() != root.getHeight()) {
                    frame = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
                }
                root.draw(new Canvas(frame));
            }
            Thread.sleep(10);
        }
    }

    /** What runFor draws into. */
    private Bitmap frame;

    private static void printViews(View view, String indent) {
        String drawable = view instanceof android.widget.ImageView ? " image=" + (((android.widget.ImageView) view).getDrawable() != null) : "";
        String text = view instanceof android.widget.TextView ? " text=\"" + ((android.widget.TextView) view).getText() + "\"" : "";
        print(String.format("%s%s %d,%d %dx%d%s%s%s", indent, view.getClass().getSimpleName(), view.getLeft(), view.getTop(), view.getWidth(), view.getHeight(),
                view.getVisibility() == View.VISIBLE ? "" : " hidden", drawable, text));
        if (view instanceof android.view.ViewGroup) {
            for (int i = 0; i < ((android.view.ViewGroup) view).getChildCount(); i++) {
                printViews(((android.view.ViewGroup) view).getChildAt(i), indent + "  ");
            }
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
