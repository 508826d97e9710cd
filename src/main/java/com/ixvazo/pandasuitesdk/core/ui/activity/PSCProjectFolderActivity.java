package com.ixvazo.pandasuitesdk.core.ui.activity;

import android.content.Intent;
import android.graphics.Color;
import android.graphics.Rect;
import android.os.Build;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.FrameLayout;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;

import com.ixvazo.pandasuitesdk.R;
import com.ixvazo.pandasuitesdk.core.PSCViewerInternal;
import com.ixvazo.pandasuitesdk.core.misc.PSCDelegate;
import com.ixvazo.pandasuitesdk.core.misc.billing.PSCBillingManager;
import com.ixvazo.pandasuitesdk.core.misc.debug.PSCDebug;
import com.ixvazo.pandasuitesdk.core.projects.PSCProject;
import com.ixvazo.pandasuitesdk.core.projects.PSCProjectsManager;
import com.ixvazo.pandasuitesdk.core.publications.PSCPublicationsManager;
import com.ixvazo.pandasuitesdk.core.ui.activity.menu.PSCProjectFolderMenuFragment;
import com.ixvazo.pandasuitesdk.core.ui.manager.IPSCManager;
import com.ixvazo.pandasuitesdk.core.ui.manager.PSCManager;
import com.ixvazo.pandasuitesdk.core.ui.viewpager.IPSCViewPager;
import com.ixvazo.pandasuitesdk.core.ui.viewpager.horizontalviewpager.PSCHorizontalViewPager;
import com.ixvazo.pandasuitesdk.core.ui.viewpager.horizontalviewpager.PSCViewFolderFragment;
import com.ixvazo.pandasuitesdk.core.ui.viewpager.recyclerviewpager.PSCRecyclerViewPager;
import com.ixvazo.pandasuitesdk.core.ui.viewpager.recyclerviewpager.PSCViewFolderHolder;
import com.ixvazo.pandasuitesdk.core.ui.views.PSCRootWorldView;
import com.ixvazo.pandasuitesdk.core.ui.views.PSCScrollableView;
import com.ixvazo.pandasuitesdk.core.ui.views.PSCUnitView;
import com.ixvazo.pandasuitesdk.core.ui.views.protocol.IPSCFullScreenView;
import com.ixvazo.pandasuitesdk.core.utils.PSCActivityUtil;
import com.ixvazo.pandasuitesdk.external.IPSCPublication;

import java.util.ArrayList;
import java.util.HashMap;

public class PSCProjectFolderActivity extends AppCompatActivity implements PSCProjectFolderMenuFragment.OnFragmentInteractionListener, IPSCOnKeyboardVisibilityListener
{
	// Intent values
	public static final String PSC_PROJECT_ID			= "com.ixvazo.pandasuitesdk.PROJECT_ID";
	public static final String PSC_PROJECT_IS_MENU		= "com.ixvazo.pandasuitesdk.PROJECT_IS_MENU";
	public static final String PSC_PROJECT_TIMESTAMP	= "com.ixvazo.pandasuitesdk.PROJECT_TIMESTAMP";
	public static final String PSC_PROJECT_IS_WATERMARK	= "com.ixvazo.pandasuitesdk.PROJECT_IS_WATERMARK";

	// UI items
	private PSCProject project = null;
	private ArrayList<IPSCFullScreenView> fullScreenViews = new ArrayList<IPSCFullScreenView>();

	// Fields
	private Boolean finishFlag = false;
	private IPSCViewPager viewPager = null;

	// Override Methods
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		// Hide the system UI (navigation and status bar)
		PSCActivityUtil.hideSystemUI(this);

		// Set the content view
		setContentView(R.layout.psc_project_folder_activity);

		// A missing project id or timestamp of 0 is passed as-is to the projects manager.
		Intent intent = this.getIntent();
		final String projectId = intent.getStringExtra(PSC_PROJECT_ID);
		final long projectTimestamp = intent.getLongExtra(PSC_PROJECT_TIMESTAMP, 0);
		final Boolean hasMenu = intent.getBooleanExtra(PSC_PROJECT_IS_MENU, false);
		final Boolean isWatermark = intent.getBooleanExtra(PSC_PROJECT_IS_WATERMARK, false);

		// Get references to various views
		final ViewGroup content = (ViewGroup)this.findViewById(R.id.psc_project_folder_content);
		final DrawerLayout drawerLayout = (DrawerLayout)this.findViewById(R.id.psc_project_folder_drawer_layout);


		// Load the project
		project = PSCProjectsManager.getInstance().getProject(projectId, projectTimestamp);

		PSCActivityUtil.lockOrientation(this, project);

		// The project is assumed to be found; a null project throws here.
		project.manager.setProjectFolderActivity(this);

		int color = Color.BLACK;

		try
		{
			// Any missing or non-integer bgColor is caught below and the color stays opaque black.
			HashMap<String, Object> projectMetrics = (HashMap<String, Object>)project.projectMetrics.get("projectMetrics");
			int bgc = (Integer)project.projectMetrics.get("bgColor");
			// Alpha from bgColor is dropped; Color.rgb always yields an opaque color.
			int R = (bgc & 0xFF0000) >> 16;
			int G = (bgc & 0xFF00) >> 8;
			int B = (bgc & 0xFF);

			color = Color.rgb(R, G, B);
		}
		catch (Throwable t) { }

		final ArrayList<String> viewFolderIds = (ArrayList<String>)project.projectMetrics.get("viewFolderIds");
		final HashMap<String, ArrayList<String>> worldIds = (HashMap<String, ArrayList<String>>)project.projectMetrics.get("worldIds");

		// Set the background color of the content frame
		if (content != null)
			content.setBackgroundColor(color);

		// Show the watermark over the worlds
		if (isWatermark)
			this.findViewById(R.id.psc_project_folder_watermark).setVisibility(View.VISIBLE);

		// Only setup the viewpager if we have worlds
		if ((viewFolderIds.size() > 0) && (worldIds.size() > 0))
		{
			// Pass the project to the menu fragment
			PSCProjectFolderMenuFragment fragment = (PSCProjectFolderMenuFragment)getSupportFragmentManager().findFragmentById(R.id.psc_project_folder_menu_fragment);

			if (fragment != null)
				fragment.loadSummary(project);

			// Notify that the first world is displayed
			triggerFirstWorldDisplayed();

			// Setup the viewpager
			setUpViewPager();
		}

		// Setup the DrawerLayout
		if (drawerLayout != null)
		{
			// Without the menu extra the drawer stays closed and cannot be swiped open.
			drawerLayout.setDrawerLockMode(hasMenu ? DrawerLayout.LOCK_MODE_UNLOCKED : DrawerLayout.LOCK_MODE_LOCKED_CLOSED);
			drawerLayout.addDrawerListener(new DrawerLayout.DrawerListener()
			{
				@Override
				public void onDrawerSlide(View drawerView, float slideOffset)
				{
		
				}

				@Override
				public void onDrawerOpened(View drawerView)
				{
					PSCProjectFolderMenuFragment fragment = (PSCProjectFolderMenuFragment)getSupportFragmentManager().findFragmentById(R.id.psc_project_folder_menu_fragment);

					// Highlights the menu entry matching the folder currently shown.
					if ((fragment != null) && (viewPager != null))
						fragment.selectItemByIndex(viewPager.getCurrentPosition());
				}

				@Override
				public void onDrawerClosed(View drawerView)
				{
					PSCProjectFolderMenuFragment fragment = (PSCProjectFolderMenuFragment)getSupportFragmentManager().findFragmentById(R.id.psc_project_folder_menu_fragment);

					if (fragment != null)
						fragment.deselectAll();
				}

				@Override
				public void onDrawerStateChanged(int newState)
				{

				}
			});
		}

		// Start watching billing
		PSCBillingManager.getInstance().start();

		// Register to receive lower and trim memory
		PSCActivityUtil.getGlobalContext().registerComponentCallbacks(this);

		// Watch the change in virtual keyboard
		watchKeyboardVisibility(this);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		super.onActivityResult(requestCode, resultCode, data);

		// Let managers respond to onActivityResult calls
		project.manager.onActivityResult(requestCode, resultCode, data);
		PSCBillingManager.getInstance().onActivityResult(requestCode, resultCode, data);
	}

	@Override
	protected void onDestroy()
	{
		// Clear all notification
		PSCViewerInternal.getInstance().clearNotifications(this);

		// Close and release stuff
		if (project != null)
			project.close(finishFlag);

		if (viewPager != null)
			viewPager.clear();

		// Nil items
		project = null;
		viewPager = null;
		fullScreenViews = null;

		// The first-time flags are static, so they are reset here so the next activity instance
		// starts as fresh.
		PSCViewFolderFragment.sFirstTime = true;
		PSCViewFolderHolder.sFirstTime = true;
		// Scroll positions are static and would otherwise survive into the next project opened in
		// a new activity; replacing the map resets them.
		PSCScrollableView.sOldScrollPosition = new HashMap<>();

		PSCBillingManager.getInstance().stop();

		PSCActivityUtil.getGlobalContext().unregisterComponentCallbacks(this);

		// Pass it on
		super.onDestroy();
	}

	@Override
	public void onLowMemory()
	{
		PSCDebug.log().w("onLowMemory");

		// Notify that we are in trouble
		if (project != null)
		{
			IPSCManager manager = project.manager;

			if (manager != null)
				manager.didReceiveMemoryWarning();
		}
	}

	@Override
	public void onTrimMemory(int level)
	{
		PSCDebug.log().w("onTrimMemory (%d)", level);

		// Notify that we are in trouble
		if (level == TRIM_MEMORY_RUNNING_CRITICAL)
		{
			if (project != null)
			{
				IPSCManager manager = project.manager;

				if (manager != null)
					manager.didReceiveMemoryWarning();
			}
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		// Returning false keeps any options menu from being shown.
		return false;
	}

	@Override
	public void onWindowFocusChanged(boolean hasFocus)
	{
		super.onWindowFocusChanged(hasFocus);

		if (hasFocus)
		{
			// Hide the system UI (navigation and status bar)
			PSCActivityUtil.hideSystemUI(this);
		}
	}

	@Override
	public void onBackPressed()
	{
		// Get references to various views
		DrawerLayout drawerLayout = (DrawerLayout)this.findViewById(R.id.psc_project_folder_drawer_layout);

		if (drawerLayout != null)
		{
			if (drawerLayout.isDrawerOpen(GravityCompat.START))
			{
				drawerLayout.closeDrawer(GravityCompat.START);
			}
			else if (fullScreenViews.size() == 0)
			{
				IPSCPublication pub = PSCPublicationsManager.getInstance().currentDisplayingPublication;

				PSCDelegate.getInstance().callPublicationDelegates(PSCDelegate.PSCDelegatePublicationType.BackPressed, pub, null);
			}
			else
			{
				// Remove the last item from the array and clear it
				fullScreenViews.remove(fullScreenViews.size() - 1).close();
			}
		}
	}

	@Override
	public void onVisibilityChanged(boolean visible)
	{
		// The system UI is hidden again when the keyboard goes away.
		if (!visible)
			PSCActivityUtil.hideSystemUI(this);
	}

	// Helper Methods
	private void triggerFirstWorldDisplayed()
	{
		ArrayList<String> viewFolderIds = (ArrayList<String>)project.projectMetrics.get("viewFolderIds");
		HashMap<String, ArrayList<String>> worldIds = (HashMap<String, ArrayList<String>>)project.projectMetrics.get("worldIds");

		// Assumes the first folder has a worldIds entry with at least one world; otherwise this
		// throws.
		ArrayList<String> frontWorldIds = worldIds.get(viewFolderIds.get(0));

		String firstWorld = frontWorldIds.get(0);

		project.manager.callJavascript("window.core.triggerEvent('" + firstWorld + "', 'WORLD_DISPLAYED')");
	}

	public void changeLanguage(String language)
	{
		// Change the language globally in the core
		project.manager.callJavascript("window.core.changeLanguage('" + language + "');");

		final ArrayList<String> viewFolderIds = (ArrayList<String>)project.projectMetrics.get("viewFolderIds");
		final HashMap<String, ArrayList<String>> worldIds = (HashMap<String, ArrayList<String>>)project.projectMetrics.get("worldIds");

		// For the viewFolders (world sets)
		for (int i = 0; i < viewFolderIds.size(); i++)
		{
			// For the worlds within the folders
			for (String worldId : worldIds.get(viewFolderIds.get(i)))
			{
				// Trigger the event on each world
				project.manager.callJavascript("window.core.triggerEvent('" + worldId + "', 'LANGUAGE_CHANGED', ['" + language + "'])");
			}
		}

		// Notify the back world
		project.manager.callJavascript("window.core.triggerEvent('" + project.projectMetrics.get("backId") + "', 'LANGUAGE_CHANGED', ['" + language + "'])");

		// Notify the front-most master world
		project.manager.callJavascript("window.core.triggerEvent('" + project.projectMetrics.get("masterId") + "', 'LANGUAGE_CHANGED', ['" + language + "'])");
	}

	public void goToView(String worldId)
	{
		final ArrayList<String> viewFolderIds = (ArrayList<String>)project.projectMetrics.get("viewFolderIds");
		final HashMap<String, ArrayList<String>> worldIds = (HashMap<String, ArrayList<String>>)project.projectMetrics.get("worldIds");

		// Scans folders in order and jumps to the first one that contains the world; an unknown id
		// does nothing.
		for (int i = 0; i < viewFolderIds.size(); i++)
		{
			// Throws if a folder id has no entry in worldIds.
			if (worldIds.get(viewFolderIds.get(i)).indexOf(worldId) != -1)
			{
				final int index = i;

				// The pager is changed on the UI thread because this can be called from other
				// threads.
				runOnUiThread(new Runnable()
				{
					@Override
					public void run()
					{
						// Runs later, so viewPager is null if the activity was destroyed in
						// between.
						if (viewPager != null)
							viewPager.setCurrentPosition(index);
					}
				});

				break;
			}
		}
	}

	private void watchKeyboardVisibility(final IPSCOnKeyboardVisibilityListener listener)
	{
		final View decorView = ((ViewGroup)findViewById(android.R.id.content)).getChildAt(0);

		decorView.getViewTreeObserver().addOnGlobalLayoutListener
		(
			new ViewTreeObserver.OnGlobalLayoutListener()
			{
				// Threshold is in dp: 100 plus 48 on API 21 and above, where the hidden height
				// also includes the navigation bar. At density 2.0 this gives 296 px.
				private final int			threshold		= 100 + (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP ? 48 : 0);
				private final Rect			visibleFrame	= new Rect();
				private boolean				lastVisible		= false;

				@Override
				public void onGlobalLayout()
				{
					DisplayMetrics metrics = decorView.getResources().getDisplayMetrics();
					int thresholdDensity = (int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, this.threshold, metrics);

					decorView.getWindowVisibleDisplayFrame(visibleFrame);

					// The keyboard is visible when the hidden part of the root view reaches the threshold
					boolean visible = (decorView.getRootView().getHeight() - (visibleFrame.bottom - visibleFrame.top)) >= thresholdDensity;

					// Only transitions are reported, since global layout fires on every layout
					// pass; the first report happens only when the keyboard first becomes visible,
					// as lastVisible starts false.
					if (visible != lastVisible)
					{
						lastVisible = visible;

						listener.onVisibilityChanged(visible);
					}
				}
			}
		);
	}

	private void setUpViewPager()
	{
		//
		// Setup the viewpager
		//

		HashMap<String, Object> projectMetrics = (HashMap<String, Object>)project.projectMetrics.get("projectMetrics");

		// Get bounds from project, left, top, width, height

		FrameLayout.LayoutParams layout = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT);
		// A missing navigation flag counts as false and selects the recycler pager.
		Boolean bNavigationFlag = project.projectMetrics.get("navigation") != null && (Boolean)project.projectMetrics.get("navigation");

		// Select the viewpager based upon the navigation flag
		if (bNavigationFlag)
			viewPager = new PSCHorizontalViewPager(this, project);
		else
			viewPager = new PSCRecyclerViewPager(this, project);

		// Pager size and position come from the project bounds, replacing the MATCH_PARENT
		// defaults.
		layout.width		= ((Number)(projectMetrics.get("width"))).intValue();
		layout.height		= ((Number)(projectMetrics.get("height"))).intValue();
		layout.leftMargin	= ((Number)(projectMetrics.get("left"))).intValue();
		layout.topMargin	= ((Number)(projectMetrics.get("top"))).intValue();

		//
		// Load the back- and master- views
		//
		loadWorldView((String)project.projectMetrics.get("backId"));

		// Add our viewpager to the view way in the back
		ViewGroup content = (ViewGroup)this.findViewById(R.id.psc_project_folder_content);
		content.addView((View)viewPager, layout);

		// Add the master and "overview" worlds above the viewpager
		loadWorldView((String)project.projectMetrics.get("masterId"));
		loadWorldView("overview");
	}
	
	private void loadWorldView(final String worldId)
	{
		HashMap<String, Object> projectMetrics = (HashMap<String, Object>)project.projectMetrics.get("projectMetrics");

		// Reuses a view already registered for this id; only a new one is created, linked and
		// registered.
		PSCUnitView worldView = (PSCUnitView)project.manager.getView(worldId);

		if (worldView == null)
		{
			worldView = new PSCRootWorldView(this);

			// Link to the manager
			worldView.initializePoolObject(project.manager, worldId, null);

			// Set the color to transparent
			worldView.setBackgroundColor(Color.TRANSPARENT);

			// Let's register this view
			project.manager.registerView(worldId, worldView);
		}

		// Make sure we alloc our view
		worldView.alloc();

		worldView.addCreationCallback(new Runnable()
		{
			@Override
			public void run()
			{
				// Creation may complete after the activity is destroyed, so project and manager
				// are checked before calling the core.
				if ((project != null) && (project.manager != null))
				{
					// Call the world directly by id
					project.manager.callJavascript
					(
						"window.core.createWorld('" + worldId + "')",

						new PSCManager.PSCManagerJavascriptCallback()
						{
							@Override
							public void onComplete(final String result)
							{
								// Due to asynchronous nature, the project could be nil by now
								if ((project != null) && (project.manager != null))
								{
									// Notify that the world has been loaded
									project.manager.callJavascript("window.core.triggerEvent('" + worldId + "', 'creationCompleted')");
								}
							}
						}
					);
				}
			}
		});

		// The WRAP_CONTENT values are replaced by the project bounds just below.
		FrameLayout.LayoutParams layout = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT);

		layout.width		= ((Number)(projectMetrics.get("width"))).intValue();
		layout.height		= ((Number)(projectMetrics.get("height"))).intValue();
		layout.leftMargin	= ((Number)(projectMetrics.get("left"))).intValue();
		layout.topMargin	= ((Number)(projectMetrics.get("top"))).intValue();

        // Add the world to the content frame
		if (worldView.getParent() != null)
		{
			((ViewGroup)worldView.getParent()).removeView(worldView);
		}

		ViewGroup content = (ViewGroup)this.findViewById(R.id.psc_project_folder_content);
		// Each world view gets the same bounds as the viewpager so they line up over it.
		content.addView(worldView, layout);
	}

	@Override
	public void onSummaryMenuItemClick(String worldId)
	{
		// Get references to various views
		DrawerLayout drawerLayout = (DrawerLayout)this.findViewById(R.id.psc_project_folder_drawer_layout);

		if (drawerLayout != null)
			drawerLayout.closeDrawer(GravityCompat.START);

		// Close fullscreen views
		closeFullScreenViews();

		// Navigate to a world
		goToView(worldId);
	}

	@Override
	public void onBackClick()
	{
		IPSCPublication pub = PSCPublicationsManager.getInstance().currentDisplayingPublication;

		// Close any full screen views
		closeFullScreenViews();

		PSCDelegate.getInstance().callPublicationDelegates(PSCDelegate.PSCDelegatePublicationType.BackPressed, pub, null);
	}

	public void close(Boolean flag)
	{
		// Stored so onDestroy can pass it to project.close once the finish transition completes.
		finishFlag = flag;

		// Perform this transition
		ActivityCompat.finishAfterTransition(this);
	}

	public PSCProject getProject()
	{
		return project;
	}

	public void registerFullScreenView(IPSCFullScreenView view)
	{
		fullScreenViews.add(view);
	}

	public void unregisterFullScreenView(IPSCFullScreenView view)
	{
		fullScreenViews.remove(view);
	}

	private void closeFullScreenViews()
	{
		// Check for full screen views
		if ((fullScreenViews != null) && (fullScreenViews.size() > 0))
		{
			// needs to work from back to front since the list is modified
			for (int i = fullScreenViews.size() - 1; i >= 0; i--)
			{
				// Guard needed because closing a view may call unregisterFullScreenView and shrink
				// the list below i, so the index is checked before each removal.
				if (i < fullScreenViews.size())
				{
					// Get the top one and remove
					IPSCFullScreenView view = fullScreenViews.remove(i);

					if (view != null)
						view.close();
				}
			}
		}
	}

	public int getCurrentWorldIndex()
	{
		// Falls back to index 0 when no pager was set up, such as for a project with no worlds.
		return (viewPager != null) ? viewPager.getCurrentPosition() : 0;
	}
}
