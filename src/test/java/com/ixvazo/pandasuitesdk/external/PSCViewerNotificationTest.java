/*
 * Shows PSCViewer notifications either in the activity's window or inside a given parent view,
 * then finds them by their text, taps one and clears them, first for one activity and then for
 * all. After each show or clear call, the main looper is idled so the work those calls posted has
 * run before the view tree is searched.
 */
package com.ixvazo.pandasuitesdk.external;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.ixvazo.pandasuitesdk.test.PSCTestHost;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class PSCViewerNotificationTest {

    /**
     * Searches depth first and returns the first TextView whose text equals the given string, or
     * null if there is none. contentEquals also matches styled CharSequence text.
     */
    private static TextView findText(View view, String text) {
        if (view instanceof TextView && text.contentEquals(((TextView) view).getText())) {
            return (TextView) view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                TextView found = findText(((ViewGroup) view).getChildAt(i), text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    @Test
    public void initializeThenShowTapAndClearNotifications() {
        AppCompatActivity activity = PSCTestHost.start();
        assertTrue(PSCViewer.isReady());
        View root = activity.getWindow().getDecorView();

        // a success notification in the activity; clearing the activity's notifications removes it
        PSCViewer.getInstance().showNotification(activity, IPSCViewer.PSCNotificationType.Success, "Saved", 0);
        // Runs the work posted by showNotification, so the view is in the tree before it is
        // searched.
        shadowOf(Looper.getMainLooper()).idle();
        assertNotNull(findText(root, "Saved"));
        PSCViewer.getInstance().clearNotifications(activity);
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(findText(root, "Saved"));

        // inside a parent view, with a tap callback that runs once the notification is hidden
        FrameLayout parent = new FrameLayout(activity);
        // The parent replaces the activity's content, so later searches can start from it.
        activity.setContentView(parent);
        final int[] taps = {0};
        PSCViewer.getInstance().showNotification(activity, IPSCViewer.PSCNotificationType.Error, "Failed", 0, parent, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                taps[0]++;
            }
        });
        shadowOf(Looper.getMainLooper()).idle();
        TextView shown = findText(parent, "Failed");
        assertNotNull(shown);
        // The click listener may sit on a container around the text, so the loop climbs to the
        // nearest ancestor that has one.
        View tappable = shown;
        while (!tappable.hasOnClickListeners()) {
            tappable = (View) tappable.getParent();
        }
        tappable.performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // Exactly one tap must reach the callback.
        assertEquals(1, taps[0]);

        // clearing all notifications removes those of every activity
        PSCViewer.getInstance().showNotification(activity, IPSCViewer.PSCNotificationType.Warning, "Careful", 0, parent);
        shadowOf(Looper.getMainLooper()).idle();
        assertNotNull(findText(parent, "Careful"));
        // Without an activity argument, notifications are cleared for every activity, including
        // the one shown in parent.
        PSCViewer.getInstance().clearNotifications();
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(findText(parent, "Careful"));
    }
}
