/*
 * Groups the per-frame update callbacks and the before and after hooks for one animated target.
 * PSCAnimatorManager calls onUpdate on every frame and invalidates the target view when it returns
 * true. It also runs the hooks around the animation and keys entries by the target's proxy id plus
 * methodName.
 */
package com.ixvazo.pandasuitesdk.core.ui.helpers;

import android.animation.ValueAnimator;

import java.util.ArrayList;

public class PSCAnimatorEntry {

    // PUBLIC VARIABLES

    public Object target = null;
    public String methodName = null;
    public boolean needHardwareAcceleration = false;

    // INTERNAL VARIABLES

    public  ArrayList<OnUpdateCallback> updateCallbacks = new ArrayList<>();
    public ArrayList<Runnable> hookBefore = new ArrayList<>();
    public ArrayList<Runnable> hookAfter = new ArrayList<>();

    // CONSTRUCTOR

    public PSCAnimatorEntry(Object target, String methodName) {
        this.target = target;
        this.methodName = methodName;
    }

    // CALL METHODS

    public boolean onUpdate(ValueAnimator animator) {

        boolean invalidate = false;

        // Each callback runs even after an earlier one returned true, so no update is skipped.
        for(OnUpdateCallback callback : this.updateCallbacks) {
            if(callback.onUpdate(animator)) {
                invalidate = true;
            }
        }

        return invalidate;
    }

    // CALLBACK CLASS

    /**
     * Called on each animator update; returns true when the target needs redrawing
     */
    public static class OnUpdateCallback {
        /**
         * The default returns false, so a callback that does not override this never asks for a
         * redraw.
         */
        public boolean onUpdate(ValueAnimator animator) { return false; }
    }

}
