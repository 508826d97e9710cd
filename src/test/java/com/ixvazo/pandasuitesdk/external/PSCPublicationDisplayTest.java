package com.ixvazo.pandasuitesdk.external;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.graphics.Color;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.ixvazo.pandasuitesdk.R;
import com.ixvazo.pandasuitesdk.core.publications.PSCPublicationsManager;
import com.ixvazo.pandasuitesdk.core.ui.activity.PSCProjectFolderActivity;
import com.ixvazo.pandasuitesdk.core.ui.manager.IPSCManager;
import com.ixvazo.pandasuitesdk.core.ui.viewpager.recyclerviewpager.PSCRecyclerViewPager;
import com.ixvazo.pandasuitesdk.core.ui.views.PSCImageView;
import com.ixvazo.pandasuitesdk.core.ui.views.PSCUnitEventsTest;
import com.ixvazo.pandasuitesdk.misc.controls.buttons.PSCButton;
import com.ixvazo.pandasuitesdk.test.PSCTestHost;
import com.ixvazo.pandasuitesdk.test.PSCTestServer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class PSCPublicationDisplayTest {
    private AppCompatActivity host;
    /**
     * Event names are kept in arrival order. JUnit makes a new instance per test, so each test
     * starts with an empty list.
     */
    private final List<String> events = new ArrayList<>();

    @Before
    public void setUp() {
        PSCTestServer.get();
        host = PSCTestHost.start();
        // The delegate only records event names, which the tests then wait on.
        PSCViewer.getInstance().addPublicationDelegate(new PSCPublicationDelegateAdapter() {
            @Override
            public void onPublicationDisplayed(IPSCPublication p) {
                events.add("displayed");
            }

            @Override
            public void onPublicationDisplayError(IPSCPublication p, PSCException e) {
                events.add("error " + e.getType());
            }

            @Override
            public void onPublicationReloading(IPSCPublication p) {
                events.add("reloading");
            }

            @Override
            public void onPublicationReloaded(IPSCPublication p) {
                events.add("reloaded");
            }

            @Override
            public void onPublicationClosed(IPSCPublication p) {
                events.add("closed");
            }
        });
    }

    /** Shows the publication the way a host asks for it; the started activity is what it returns. */
    public static PSCProjectFolderActivity display(final AppCompatActivity host, IPSCPublication publication) {
        // The request sends the viewer activity's intent to the host. The test picks up that
        // intent and builds the activity itself, and setup() takes it through create, start and
        // resume.
        PSCViewer.getInstance().askForDisplayingPublication(publication);
        shown = Robolectric.buildActivity(PSCProjectFolderActivity.class, PSCTestHost.waitForStartedActivity(host)).setup();
        return shown.get();
    }

    /** The viewer activity display() started last. */
    private static ActivityController<PSCProjectFolderActivity> shown;

    /** Shows the sample publication (signed in, downloaded, displayed), and returns its manager once the cover is built. */
    public static IPSCManager showSample() {
        PSCTestServer.get();
        AppCompatActivity host = PSCTestHost.start();
        IPSCPublication publication = PSCPublicationDownloadTest.signInAndSynchronize("pub-sample");
        PSCPublicationDownloadTest.download(publication);
        final IPSCManager manager = display(host, publication).getProject().manager;
        // The cover is built after the activity returns, so the test waits for "cover-next" to
        // exist.
        PSCTestHost.waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return manager.getView("cover-next") != null;
            }
        });
        return manager;
    }

    /** Shows the sample, goes to one of its worlds, and returns its manager once that world's view viewId is laid out. */
    public static IPSCManager showSampleWorld(String worldId, String viewId) {
        IPSCManager manager = showSample();
        goToWorld(manager, worldId, viewId);
        return manager;
    }

    /** Goes to one of the shown publication's worlds, and returns once that world's view viewId is laid out. */
    public static void goToWorld(final IPSCManager manager, String worldId, final String viewId) {
        manager.getProjectFolderActivity().goToView(worldId);
        PSCTestHost.waitFor(new Callable<Boolean>() {
            public Boolean call() {
                // The instanceof check also rules out null, and a positive width means the view
                // has been laid out.
                return manager.getView(viewId) instanceof View && ((View) manager.getView(viewId)).getWidth() > 0;
            }
        });
    }

    @Test
    public void displayShowsTheFirstWorldAndCloses() {
        IPSCPublication publication = PSCPublicationDownloadTest.signInAndSynchronize("pub-sample");
        // A null error means the download succeeded.
        assertEquals(null, PSCPublicationDownloadTest.download(publication).error);
        // the host's text colour, which the summary menu reads
        PSCAppearanceManager.manager().setColor(PSCAppearanceManager.PSCAppearanceColor.TEXT, Color.rgb(0x12, 0x34, 0x56));
        // Both colours are set before display(), so the menu is built with them.
        PSCAppearanceManager.manager().setColor(PSCAppearanceManager.PSCAppearanceColor.BUTTON_DEFAULT, Color.rgb(0x65, 0x43, 0x21));

        final PSCProjectFolderActivity activity = display(host, publication);
        PSCTestHost.waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return events.contains("displayed");
            }
        });
        final IPSCManager manager = activity.getProject().manager;
        PSCTestHost.waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return manager.getView("cover-bg") instanceof PSCImageView;
            }
        });
        // the image shows its stored file, and a tap on the button goes to the world its event names
        final Callable<Boolean> coverShown = new Callable<Boolean>() {
            public Boolean call() {
                PSCImageView cover = (PSCImageView) manager.getView("cover-bg");
                return cover != null && cover.getChildCount() > 0 && ((ImageView) cover.getChildAt(0)).getDrawable() != null;
            }
        };
        PSCTestHost.waitFor(coverShown);
        assertEquals(0, activity.getCurrentWorldIndex());
        PSCUnitEventsTest.gesture((View) manager.getView("cover-next"), 0);
        PSCTestHost.waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return activity.getCurrentWorldIndex() == 1;
            }
        });
        // the Free user's own publication shows the watermark
        assertTrue(activity.getIntent().getBooleanExtra("com.ixvazo.pandasuitesdk.PROJECT_IS_WATERMARK", false));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.psc_project_folder_watermark).getVisibility());
        assertEquals(publication, PSCViewer.getInstance().getCurrentDisplayingPublication());

        // the summary menu lists the worlds, and its first row goes back to the cover
        ListView menu = activity.findViewById(R.id.psc_project_folder_menu_list);
        // The menu of the sample has five rows.
        assertEquals(5, menu.getAdapter().getCount());
        assertEquals(Color.rgb(0x12, 0x34, 0x56), ((TextView) activity.findViewById(R.id.psc_project_folder_menu_title)).getCurrentTextColor());
        PSCButton open = activity.findViewById(R.id.psc_project_folder_menu_action_button);
        assertEquals(Color.rgb(0x65, 0x43, 0x21), open.getTextColor());
        assertEquals(Color.rgb(0x65, 0x43, 0x21), open.getBorderColor());
        // The colours are reset here so they do not carry into the reload or later tests.
        PSCAppearanceManager.manager().reset();
        // a jump from the second page to the fourth leaves the pager's page with the fourth world alone
        menu.getAdapter().getView(3, null, menu).performClick();
        PSCTestHost.waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return manager.getView("world-lists") instanceof View && ((View) manager.getView("world-lists")).getParent() != null;
            }
        });
        ViewGroup page = (ViewGroup) ((View) manager.getView("world-lists")).getParent();
        assertTrue(page.getParent() instanceof PSCRecyclerViewPager);
        // The pager holds one page, and that page holds one child. The jump builds neither the
        // third world nor a neighbour page.
        assertEquals(1, ((ViewGroup) page.getParent()).getChildCount());
        assertEquals(1, page.getChildCount());
        // Row 0 is the cover, world index 0.
        menu.getAdapter().getView(0, null, menu).performClick();
        PSCTestHost.waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return activity.getCurrentWorldIndex() == 0;
            }
        });
        // the cover, cleared when it was left, is built again with its picture
        PSCTestHost.waitFor(coverShown);

        // a reload closes the activity and shows the publication again
        PSCViewer.getInstance().askForReloadCurrentPublication();
        PSCTestHost.waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return events.contains("reloading") && activity.isFinishing();
            }
        });
        // The finishing activity is taken through pause, stop and destroy by hand before the
        // relaunched intent builds the new one.
        shown.pause().stop().destroy();
        final PSCProjectFolderActivity reloaded = Robolectric.buildActivity(PSCProjectFolderActivity.class, PSCTestHost.waitForStartedActivity(host)).setup().get();
        PSCTestHost.waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return events.contains("reloaded");
            }
        });

        PSCViewer.getInstance().askForClosingCurrentPublication();
        PSCTestHost.waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return reloaded.isFinishing();
            }
        });

        // a publication shared with the user, not their own, shows none
        IPSCPublication shared = PSCPublicationsManager.getInstance().getPublication("pub-shared");
        PSCPublicationDownloadTest.download(shared);
        // Only the user's own publication shows the watermark; this shared one hides it with GONE.
        assertEquals(View.GONE, display(host, shared).findViewById(R.id.psc_project_folder_watermark).getVisibility());
    }

    @Test
    public void anUndownloadedPublicationIsNotShown() {
        IPSCPublication publication = PSCPublicationDownloadTest.signInAndSynchronize("pub-sample");
        // The publication is signed in and synchronized but never downloaded, so display must
        // fail.
        PSCViewer.getInstance().askForDisplayingPublication(publication);
        PSCTestHost.waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return !events.isEmpty();
            }
        });
        // the model is valid but no project was downloaded for it
        assertEquals("error Unknown", events.get(0));
    }
}
