package com.ixvazo.pandasuitesdk.core.ui.helpers;

import android.animation.Animator;
import android.animation.ValueAnimator;
import android.view.View;

import com.ixvazo.pandasuitesdk.core.ui.views.PSCUnitView;
import com.ixvazo.pandasuitesdk.core.utils.PSCThreadUtil;

import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Set;

/**
 * Drives all entries from one shared ValueAnimator running 0 to 1. Entries targeting a PSCUnitView
 * are also indexed by key.
 */
public class PSCAnimatorManager {

    // INTERNAL VARIABLES

    public Boolean killed = false;

    // PRIVATE VARIABLES

    private HashSet<PSCAnimatorEntry> entries = new HashSet<>();
    /**
     * One key per target and method. Adding a second entry with the same key replaces the map
     * value, while the set keeps both.
     */
    private HashMap<String, PSCAnimatorEntry> entriesByKey = new HashMap<>();
    private HashSet<Object> hardwareAccelViews = new HashSet<>();
    private ValueAnimator animator = null;
    /**
     * Runs each frame under the manager's lock, the same lock used by addEntry, removeEntry and
     * both hook methods.
     */
    private ValueAnimator.AnimatorUpdateListener updateListener = new ValueAnimator.AnimatorUpdateListener() {
        @Override
        public void onAnimationUpdate(ValueAnimator animation) {

            // lock around animator entries (just-in-case there's a touch input and such modifying)

            synchronized (PSCAnimatorManager.this) {

                // prepare object cache

                HashSet<Object> objChangeList = new HashSet<>();

                // trigger update on each animator entry
                // track which objects have changed

                for(PSCAnimatorEntry entry: entries) {

                    // call update callbacks and invalidate if each entry has a change

                    if(entry.onUpdate(animation)) {

                        // track changes

                        objChangeList.add(entry.target);
                    }
                }

                // invalidate only the changed items if not already flagged

                for(Object obj: objChangeList) {

                    // A target changed by several entries is invalidated once per frame, and views
                    // already flagged dirty are skipped.
                    if(obj instanceof View && !((View) obj).isDirty()) {
                        ((View) obj).invalidate();
                    }
                }
            }
        }
    };

    // private methods

    private void enableHardwareAccelerationViews() {

        // A set, so a target with several entries is enabled only once.
        HashSet<Object> targets = new HashSet<>();

        // update array

        for(PSCAnimatorEntry entry: this.entries) {

            if(entry.needHardwareAcceleration) {

                targets.add(entry.target);
            }
        }

        // prep

        this.hardwareAccelViews.clear();

        // process

        for(Object subject : targets) {

            if (subject instanceof PSCUnitView) {

                PSCUnitView unit = (PSCUnitView) subject;

                boolean supported = unit.enableHardwareAcceleration();

                // Only views reporting support are recorded, so disabling later touches only
                // these.
                if(supported) {
                    this.hardwareAccelViews.add(unit);
                }
            }
        }
    }

    // public methods

    public void addEntry(PSCAnimatorEntry entry) {
        synchronized (this) {

            this.entries.add(entry);

            // copy to view managers map;

            if(entry.target instanceof PSCUnitView) {

                String key = entryKey(entry);

                this.entriesByKey.put(key, entry);
            }
        }
    }

    /**
     * The after-hooks are posted to the UI thread even when no animator was ever created.
     */
    public void cancel() {

        // null check

        if(this.animator != null) {

            // cancel

            this.animator.cancel();
        }

        // ensure this get's triggered on the UI thread

        PSCThreadUtil.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                triggerHookAfter();
            }
        });
    }

    public Set<PSCAnimatorEntry> getEntries() {
        // Read-only view backed by the live set, so later adds and removes show through it.
        return Collections.unmodifiableSet(this.entries);
    }

    public PSCAnimatorEntry getMatchingEntry(PSCAnimatorEntry entry) {

        // Returns null for targets that are not a PSCUnitView or when no entry has the same key.
        if(entry.target instanceof PSCUnitView) {

            String key = entryKey(entry);
            return entriesByKey.get(key);
        }

        return null;
    }

    /**
     * Created lazily once and reused for every start. The update listener is attached only at
     * creation.
     */
    public ValueAnimator getValueAnimator() {

        // create new animator

        if(this.animator == null) {

            // create

            this.animator = ValueAnimator.ofFloat(0, 1);

            // add update listener to animator

            this.animator.addUpdateListener(this.updateListener);
        }

        // get animator

        return this.animator;
    }

    public boolean hasEntries() {

        return this.entries.size() > 0;
    }

    public boolean hasEntry(PSCAnimatorEntry entry) {

        return this.entries.contains(entry);
    }

    public void removeEntry(PSCAnimatorEntry entry) {
        synchronized (this) {

            // remove

            this.entries.remove(entry);

            // remove from view managers map;

            if(entry.target instanceof PSCUnitView) {

                String key = entryKey(entry);

                // Only its own slot: a newer entry with the same key keeps its place.
                if (this.entriesByKey.get(key) == entry) {
                    this.entriesByKey.remove(key);
                }
            }
        }
    }

    public void start() {
        getValueAnimator().start();
    }

    /**
     * Runs all after-hooks, stops the animator and removes its Animator listeners, then disables
     * hardware acceleration. The update listener is registered separately and stays attached.
     */
    public synchronized void triggerHookAfter() {

        // synchronized

        // trigger each entry

        for(PSCAnimatorEntry entry: this.entries) {

            for(Runnable runnable: entry.hookAfter) {

                // trigger

                runnable.run();
            }
        }

        // kill animator

        if (this.animator != null) {

            // null callbacks, etc

            this.animator.cancel();
            this.animator.removeAllListeners();
        }

        // remove hardware acceleration

        disableHardwareAccelerationViews();
    }

    /**
     * Before-hooks run first, then hardware acceleration is enabled for entries that request it.
     */
    public synchronized void triggerHookBefore() {

        // synchronized

        // trigger each entry

        for(PSCAnimatorEntry entry: this.entries) {

            for(Runnable runnable: entry.hookBefore) {

                // trigger

                runnable.run();
            }
        }

        // enable hardware acceleration

        enableHardwareAccelerationViews();

    }

    private void disableHardwareAccelerationViews() {

        // process

        for(Object wrapper : this.hardwareAccelViews) {

            if (wrapper instanceof  PSCUnitView) {

                // disable

                ((PSCUnitView) wrapper).disableHardwareAcceleration();
            }
        }
    }

    /**
     * The listener stays on the shared animator until triggerHookAfter removes all listeners.
     */
    public void start(Animator.AnimatorListener listener) {

        getValueAnimator().addListener(listener);

        start();
    }

    // private methods

    private String entryKey(PSCAnimatorEntry entry) {

        if(entry.target instanceof PSCUnitView) {

            PSCUnitView wrapper = (PSCUnitView) entry.target;
            // Target proxy id followed by method name; a proxy id of 7 and method "setX" give
            // "7setX".
            return wrapper.getProxyId() + entry.methodName;

        }

        // Non-PSCUnitView targets have no key.
        return null;
    }
}
