/*
 * Holds the process-wide application context and main activity in static fields, and provides
 * helpers that act on an activity's window and orientation. The setters must run before the
 * getters: until then getGlobalContext and getMainActivity throw a RuntimeException, and the other
 * utility classes reach the system through getGlobalContext. getProjectFolderActivity asks the
 * publications manager and then the projects manager for the activity owned by the currently
 * displayed project. lockOrientation either forces the project's orientation or pins the screen to
 * its current physical rotation, and unlockOrientation hands the choice back to the system.
 */
package com.ixvazo.pandasuitesdk.core.utils;

import android.content.Context;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.os.Build;
import android.view.Display;
import android.view.Surface;
import android.view.View;
import android.view.WindowManager;

import androidx.appcompat.app.AppCompatActivity;

import com.ixvazo.pandasuitesdk.core.projects.PSCProject;
import com.ixvazo.pandasuitesdk.core.projects.PSCProjectsManager;
import com.ixvazo.pandasuitesdk.core.publications.PSCPublicationsManager;

public class PSCActivityUtil {
    /**
     * Read by getGlobalContext; null until setGlobalContext is called.
     */
    private static Context applicationContext = null;
    private static AppCompatActivity mainActivity = null;

    public static Context getGlobalContext() {
        if (applicationContext != null) {
            return applicationContext;
        } else {
            throw new RuntimeException("application context not set yet!");
        }
    }

    /**
     * Throws instead of returning null, so callers never have to null-check the result.
     */
    public static AppCompatActivity getMainActivity() {
        if (mainActivity != null) {
            return mainActivity;
        } else {
            throw new RuntimeException("main activity not set yet!");
        }
    }

    /**
     * Returns null when no publication is being displayed, when there is no displaying project, or
     * when that project has no manager.
     */
    public static AppCompatActivity getProjectFolderActivity() {
        AppCompatActivity projectFolderActivity = null;

        if (PSCPublicationsManager.getInstance().currentDisplayingPublication != null) {
            PSCProject currentDisplayingProject = PSCProjectsManager.getInstance().getDisplayingProject();

            if (currentDisplayingProject != null && currentDisplayingProject.manager != null) {
                projectFolderActivity = currentDisplayingProject.manager.getProjectFolderActivity();
            }
        }

        return projectFolderActivity;
    }

    /**
     * Does nothing for a null activity or below KitKat, where immersive sticky mode does not
     * exist.
     */
    public static void hideSystemUI(AppCompatActivity activity) {
        if (activity != null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            View decorView = activity.getWindow().getDecorView();
            if (decorView != null) {
                // The LAYOUT flags make content lay out as if the bars were already hidden, so it
                // does not jump when they appear or disappear. With sticky mode a swipe shows the
                // bars only for a short time.
                decorView.setSystemUiVisibility(
                        View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                        | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                        | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                        | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY // hide nav bar & status bar
                        | View.SYSTEM_UI_FLAG_FULLSCREEN
                        | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                );
            }
        }
    }

    // LOCK ORIENTATION
    @SuppressWarnings("deprecation")
    public static void lockOrientation(AppCompatActivity activity, PSCProject project) {
        // A null activity or project leaves the orientation untouched.
        if (activity != null && project != null) {
            int currentOrientation = activity.getResources().getConfiguration().orientation;
            int reqOrientation = project.getOrientation();
            // If the device does not match the project, the project's orientation is requested.
            // Any value other than portrait, including undefined, falls to landscape.
            if (currentOrientation != reqOrientation) {
                if (reqOrientation == Configuration.ORIENTATION_PORTRAIT) {
                    activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
                } else {
                    activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
                }
            } else {
                // This rotation is only used if the window service returns no display.
                int rotation = activity.getWindowManager().getDefaultDisplay().getRotation();
                WindowManager windowManager = (WindowManager) activity.getSystemService(Context.WINDOW_SERVICE);
                Display display = windowManager.getDefaultDisplay();
                int displayRotation = display != null ? display.getRotation() : rotation;
                // Portrait at rotation 0 or 270 keeps normal portrait, and 90 or 180 becomes
                // reverse portrait, so the screen stays locked the way the user is holding it.
                if (currentOrientation == Configuration.ORIENTATION_PORTRAIT) {
                    if (displayRotation == Surface.ROTATION_0 || displayRotation == Surface.ROTATION_270) {
                        activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
                    } else {
                        activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT);
                    }
                }
                // Landscape at rotation 0 or 90 keeps normal landscape. For example, a phone
                // turned to rotation 270 is locked to reverse landscape instead of being flipped.
                if (currentOrientation == Configuration.ORIENTATION_LANDSCAPE) {
                    if (displayRotation == Surface.ROTATION_0 || displayRotation == Surface.ROTATION_90) {
                        activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
                    } else {
                        activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE);
                    }
                }
            }
        }
    }

    public static void setGlobalContext(Context context) {
        // The stored context is what getGlobalContext returns for the whole process.
        applicationContext = context;
    }

    /**
     * The activity is kept in a static field until it is replaced; passing null makes
     * getMainActivity throw again.
     */
    public static void setMainActivity(AppCompatActivity activity) {
        mainActivity = activity;
    }

    /**
     * Lets the system choose the orientation again, undoing lockOrientation.
     */
    public static void unlockOrientation(AppCompatActivity activity) {
        if (activity != null) {
            activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
        }
    }
}
