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
import com.ixvazo.pandasuitesdk.core.ui.activity.PSCProjectFolderActivity;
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
 *   display <n> | reload | close                    show a publication in the viewer activity
 *   tap <x> <y>                                     tap the current activity at that point (pixels)
 *   wait <ms>                                       let the app run for a while
 *   views                                           print the current activity's view tree
 *   png <file>                                      save a PNG of what the current activity shows
 * Every callback and delegate event is printed on a line of its own.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = ExampleApplication.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ExampleHost {
    private Activity current;
    private ExampleActivity main;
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
        main = Robolectric.buildActivity(ExampleActivity.class).setup().get();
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
                    final IPSCPublication toDownload = listed.get(Integer.parseInt(words.remove(0)) - 1);
                    toDownload.download();
                    runFor(60000, new Check() {
                        public boolean done() {
                            return toDownload.isDownloaded() && !toDownload.isDownloading();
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
                    showStartedViewer(10000);
                    break;
                case "reload":
                    PSCViewer.getInstance().askForReloadCurrentPublication();
                    followViewer();
                    break;
                case "close":
                    PSCViewer.getInstance().askForClosingCurrentPublication();
                    followViewer();
                    break;
                case "tap":
                    tap(Float.parseFloat(words.remove(0)), Float.parseFloat(words.remove(0)));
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
        }
    }

    private org.robolectric.android.controller.ActivityController<PSCProjectFolderActivity> viewer;

    /**
     * The viewer activity finishing (closed, or closed to reload) goes away; a reload starts the
     * activity again.
     */
    private void followViewer() throws InterruptedException {
        runFor(3000, new Check() {
            public boolean done() {
                return viewer == null || viewer.get().isFinishing();
            }
        });
        if (viewer != null && viewer.get().isFinishing()) {
            viewer.pause().stop().destroy();
            viewer = null;
            current = main;
            showStartedViewer(5000);
        }
    }

    /**
     * Builds the viewer activity the SDK asked the host to start (within ms), and makes it the
     * current one.
     */
    private void showStartedViewer(long ms) throws InterruptedException {
        final Intent[] started = {null};
        runFor(ms, new Check() {
            public boolean done() {
                started[0] = shadowOf(main).getNextStartedActivity();
                return started[0] != null;
            }
        });
        if (started[0] != null) {
            viewer = Robolectric.buildActivity(PSCProjectFolderActivity.class, started[0]).setup();
            current = viewer.get();
            runFor(3000, null);
        }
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

    private void tap(float x, float y) throws InterruptedException {
        View root = current.getWindow().getDecorView();
        long now = android.os.SystemClock.uptimeMillis();
        root.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
        root.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, x, y, 0));
        runFor(600, null);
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
