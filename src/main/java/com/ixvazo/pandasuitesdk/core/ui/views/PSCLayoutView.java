/*
 * Shows unit child views in a RecyclerView, either as one scrolling line or, when "wrap" is set,
 * as a wrapping flexbox. It also shares its scroll position as a 0–100 "scroll" offset.
 * initializePoolObject reads the margins and builds the RecyclerView, layout manager and adapter
 * on the main thread. addChildView and removeChildView collect units, and updateUnits filters
 * them, sorts them by z-index and diffs the result into the adapter. Each holder reparents its
 * unit into an item container and allocates it on bind, then deallocates it when recycled. Methods
 * that touch recyclerView or adapter assume initializePoolObject has already created them.
 */
package com.ixvazo.pandasuitesdk.core.ui.views;

import android.content.Context;
import android.os.Looper;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.FrameLayout;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.DiffUtil;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.ixvazo.pandasuitesdk.R;
import com.ixvazo.pandasuitesdk.core.pool.IPSCPoolObject;
import com.ixvazo.pandasuitesdk.core.ui.helpers.PSCAnimatorEntry;
import com.ixvazo.pandasuitesdk.core.ui.helpers.syncable.PSCSyncable;
import com.ixvazo.pandasuitesdk.core.ui.manager.IPSCManager;
import com.ixvazo.pandasuitesdk.core.ui.views.protocol.IPSCSyncableView;
import com.ixvazo.pandasuitesdk.core.utils.PSCDeviceUtil;
import com.ixvazo.pandasuitesdk.core.utils.PSCThreadUtil;
import com.google.android.flexbox.AlignItems;
import com.google.android.flexbox.FlexDirection;
import com.google.android.flexbox.FlexWrap;
import com.google.android.flexbox.FlexboxLayoutManager;
import com.google.android.flexbox.JustifyContent;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;

import org.jdeferred.Promise;

public class PSCLayoutView extends PSCGraphicWorldView implements IPSCSyncableView {

    public static final int DIRECTION_HORIZONTAL = 0;
    public static final int DIRECTION_VERTICAL = 1;

    /**
     * Every unit child in the order added, including ones excluded from layout; the adapter shows
     * a filtered, sorted copy.
     */
    private ArrayList<PSCUnitView> units = new ArrayList<>();

    private RecyclerView recyclerView;
    private LayoutAdapter adapter;
    private FlexboxLayoutManager flexLayoutManager;
    protected PSCSyncable internalSyncable = null;
    /**
     * Pixel margins, scaled by screen density, that are applied to each unit when it is bound.
     */
    private int marginLeft = 0;
    private int marginRight = 0;
    private int marginBottom = 0;
    private int marginTop = 0;
    /**
     * Both layout managers check this in their canScroll overrides, so false stops scrolling along
     * either axis.
     */
    private boolean userScrollEnabled = true;
    /**
     * Last known pixel scroll offsets, taken from scroll events or from setDefaultContentOffset,
     * and reapplied by restoreScrollOffset.
     */
    private int verticalOffset = 0;
    private int horizontalOffset = 0;

    /**
     * Running sums of scroll deltas, because onScrolled reports only the change since the last
     * call.
     */
    private int scrollX = 0;
    private int scrollY = 0;

    //region Override
    public PSCLayoutView(Context context)
    {
        super(context);
    }

    @Override
    public void addChildView(View childView, int childIndex) {
        // childIndex is ignored, because display order comes from the z-index sort in updateUnits.
        if (childView instanceof PSCUnitView) {
            units.add((PSCUnitView)childView);
        }
    }

    @Override
    public void removeChildView(View childView) {
        if (childView instanceof PSCUnitView) {
            units.remove((PSCUnitView)childView);
        }
    }

    @Override
    public void alloc() {
        super.alloc();

        // Re-sorts the units, then forces a full rebind on the UI thread so newly allocated units
        // are reattached.
        updateUnits();
        PSCThreadUtil.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                adapter.notifyDataSetChanged();
            }
        });
    }

    @Override
    protected void constructChildren() {
        super.constructChildren();
        // Reapplies any saved scroll offset after the children are rebuilt.
        restoreScrollOffset();
    }

    public PSCAnimatorEntry animateIsUserScroll(Boolean scrollEnabled) {
        // The flag is applied at once; null is returned, so no animation entry exists.
        setIsUserScroll(scrollEnabled);
        return null;
    }

    public void layer(String layerId, Number duration, Boolean fromView) {
        // layerId and fromView are unused; the call only re-sorts the units with transitions
        // scaled by duration.
        refresh(duration);

    }

    @Override
    public void load()
    {
        super.load();
        restoreScrollOffset();
    }

    @Override
    public PSCSyncable getSyncable()
    {
        if (internalSyncable == null)
        {
            internalSyncable = new PSCSyncable(this);
        }
        return internalSyncable;
    }

    @Override
    public Promise initializePoolObject(IPSCManager manager, String proxyId, HashMap data) {
        super.initializePoolObject(manager, proxyId, data);

        final HashMap margin = (HashMap)this.data.get("margin");

        float density = PSCDeviceUtil.getScreenDensity();
        // Values from data are in density-independent units, for example l = 10 at density 2.0
        // gives 20 px; a missing "margin" map or key throws.
        marginLeft = (int)(((Number)margin.get("l")).intValue() * density);
        marginRight = (int)(((Number)margin.get("r")).intValue() * density);
        marginBottom = (int)(((Number)margin.get("b")).intValue() * density);
        marginTop = (int)(((Number)margin.get("t")).intValue() * density);

        Runnable onMainThread = new Runnable() {
            @Override
            public void run() {
                boolean isHorizontal = isHorizontal();
                // isScrollBar selects an inflated layout per orientation; otherwise a plain
                // RecyclerView fills the parent.
                if ((Boolean) PSCLayoutView.this.data.get("isScrollBar"))
                {
                    if (isHorizontal)
                    {
                        recyclerView = (RecyclerView) LayoutInflater.from(getContext()).inflate(R.layout.horizontal_recycler_view, null);
                    } else
                    {
                        recyclerView = (RecyclerView) LayoutInflater.from(getContext()).inflate(R.layout.vertical_recycler_view, null);
                    }
                }
                else
                {
                    recyclerView = new RecyclerView(getContext());
                    recyclerView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
                }

                recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener()
                {
                    @Override
                    public void onScrollStateChanged(@NonNull RecyclerView recyclerView, int newState)
                    {
                        // When scrolling stops, the synchro flag set in synchronize is cleared, so
                        // later user scrolls are reported as this view's own.
                        if (newState == RecyclerView.SCROLL_STATE_IDLE)
                        {
                            PSCLayoutView.this.getSyncable().setFromSynchro(false);
                        }
                    }

                    @Override
                    public void onScrolled(@NonNull RecyclerView recyclerView, int dx, int dy)
                    {
                        super.onScrolled(recyclerView, dx, dy);

                        scrollX += dx;
                        scrollY += dy;

                        horizontalOffset = scrollX;
                        verticalOffset = scrollY;

                        // Each scroll step dispatches the new percentage with force set.
                        PSCLayoutView.this.sendSynchronizationStatus(true, false);
                    }
                });

                // A null "wrap" value throws when unboxed here and in isHorizontal.
                boolean isWrapped = (Boolean)PSCLayoutView.this.data.get("wrap");
                if (isWrapped) {
                    flexLayoutManager = new FlexboxLayoutManager(getContext())
                    {
                        @Override
                        public boolean canScrollHorizontally()
                        {
                            return super.canScrollHorizontally() && PSCLayoutView.this.userScrollEnabled;
                        }

                        @Override
                        public boolean canScrollVertically()
                        {
                            return super.canScrollVertically() && PSCLayoutView.this.userScrollEnabled;
                        }
                    };

                    // isHorizontal already inverts the direction when wrapping, so direction 0
                    // with wrap yields ROW: items run across and wrap into new rows.
                    if (isHorizontal) {
                        flexLayoutManager.setFlexDirection(FlexDirection.COLUMN);
                    } else {
                        flexLayoutManager.setFlexDirection(FlexDirection.ROW);
                    }
                    flexLayoutManager.setFlexWrap(FlexWrap.WRAP);
                    flexLayoutManager.setJustifyContent(JustifyContent.CENTER);
                    flexLayoutManager.setAlignItems(AlignItems.CENTER);

                    recyclerView.setLayoutManager(flexLayoutManager);
                }
                else{
                    LinearLayoutManager linearLayoutManager = new LinearLayoutManager(getContext(),
                            isHorizontal ? RecyclerView.HORIZONTAL : RecyclerView.VERTICAL,
                            false )
                    {
                        @Override
                        public boolean canScrollHorizontally()
                        {
                            return super.canScrollHorizontally() && PSCLayoutView.this.userScrollEnabled;
                        }

                        @Override
                        public boolean canScrollVertically()
                        {
                            return super.canScrollVertically() && PSCLayoutView.this.userScrollEnabled;
                        }
                    };
                    recyclerView.setLayoutManager(linearLayoutManager);
                }

                // The adapter starts on the same units list; the first update swaps in the
                // filtered copy.
                adapter = new LayoutAdapter(units);

                recyclerView.setAdapter(adapter);

                addView(recyclerView);
                addEventListener("forceGestureDetection", null);
            }
        };


        Thread currentThread = Thread.currentThread();
        // Views must be created on the main thread, so other threads post the work; null is
        // returned either way, so the RecyclerView may not exist yet when this returns.
        if (currentThread == Looper.getMainLooper().getThread()) {
            onMainThread.run();
        }
        else {
            post(onMainThread);
        }

        return null;
    }
    //endregion

    //region Class Specific
    public void refresh(Number duration)
    {
        // duration is in seconds, for example 0.6 gives 600 / 6 = 100 ms for adds and removes and
        // 200 ms for changes and moves; a null duration throws.
        long totalTransitionDuration = (long)(duration.floatValue() * 1000) / 6;
        RecyclerView.ItemAnimator itemAnimator = recyclerView.getItemAnimator();
        itemAnimator.setAddDuration(totalTransitionDuration);
        itemAnimator.setRemoveDuration(totalTransitionDuration);
        itemAnimator.setChangeDuration(totalTransitionDuration * 2);
        itemAnimator.setMoveDuration(totalTransitionDuration * 2);
        updateUnits();
    }

    public void reload()
    {
        updateUnits();
    }

    /**
     * Each item is an inflated container that hosts one unit view.
     */
    public class LayoutAdapter extends RecyclerView.Adapter<LayoutAdapter.UnitViewHolder> {

        private ArrayList<PSCUnitView> units;

        public class UnitViewHolder extends RecyclerView.ViewHolder
        {
            private PSCUnitView unit = null;

            /**
             * Binds a unit to this holder by sizing its container, moving the unit into it,
             * applying margins and gravity, and allocating it if needed.
             */
            public void load(PSCUnitView unit) {
                this.unit = unit;

                ViewGroup.LayoutParams lp = itemView.getLayoutParams();
                // With the flexbox manager, the container takes the unit's current size and is
                // kept from shrinking.
                if(lp instanceof FlexboxLayoutManager.LayoutParams) {
                    FlexboxLayoutManager.LayoutParams flexboxLp = (FlexboxLayoutManager.LayoutParams) lp;
                    flexboxLp.setFlexShrink(0.0f);
                    flexboxLp.width = unit.getCurrentWidth();
                    flexboxLp.height = unit.getCurrentHeight();
                    itemView.setLayoutParams(flexboxLp);
                }

                ViewParent parent = this.unit.getParent();
                // A view can have only one parent, so the unit is detached from any earlier
                // container before it is added here.
                if (parent != null && parent instanceof ViewGroup)
                {
                    ((ViewGroup)parent).removeView(this.unit);
                }
                ((ViewGroup)itemView).addView(this.unit);

                if (this.unit.getLayoutParams() instanceof ViewGroup.MarginLayoutParams)
                {
                    ((ViewGroup.MarginLayoutParams)this.unit.getLayoutParams()).setMargins(marginLeft, marginTop, marginRight, marginBottom);
                }

                if (this.unit.getLayoutParams() instanceof FrameLayout.LayoutParams)
                {
                    ((FrameLayout.LayoutParams)this.unit.getLayoutParams()).gravity =
                            isHorizontal() ? Gravity.CENTER_VERTICAL : Gravity.CENTER_HORIZONTAL;
                }

                // Allocates only once, and then tells the JavaScript side which unit proxy was
                // allocated for this layout.
                if (!this.unit.isAllocated()) {
                    this.unit.alloc();
                    manager.callJavascript("window.core.triggerFunction('"+ PSCLayoutView.this.proxyId + "', 'rendererAllocated', ['" + unit.proxyId + "'])");
                }
            }

            /**
             * Empties the container and deallocates the unit, then drops the reference so the
             * holder can be bound again.
             */
            public void unload()
            {
                if (itemView != null)
                {
                    ((ViewGroup)itemView).removeAllViews();
                }

                if (unit != null && unit.isAllocated()) {
                    unit.dealloc();
                }
                unit = null;
            }

            private UnitViewHolder(View view) {
                super(view);
            }
        }

        @Override
        public void onBindViewHolder(@NonNull UnitViewHolder holder, int position) {
            holder.load(units.get(position));
        }

        @NonNull
        @Override
        public UnitViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            View itemView = LayoutInflater.from(parent.getContext()).inflate(R.layout.viewholder_layout, parent, false);
            boolean isWrapped = (Boolean)PSCLayoutView.this.data.get("wrap");
            // Outside wrap mode the container fills the cross axis: full height when horizontal,
            // full width otherwise.
            if (!isWrapped) {
                ViewGroup.LayoutParams lp = itemView.getLayoutParams();
                if (isHorizontal()) {
                    lp.height = ViewGroup.LayoutParams.MATCH_PARENT;
                }
                else {
                    lp.width = ViewGroup.LayoutParams.MATCH_PARENT;
                }
                itemView.setLayoutParams(lp);
            }

            return new UnitViewHolder(itemView);
        }

        @Override
        public void onViewRecycled(@NonNull UnitViewHolder holder) {
            // Recycling releases the unit, so only units in bound holders stay allocated.
            holder.unload();
        }

        @Override
        public int getItemCount() {
            return units.size();
        }

        /**
         * Items are identified by proxyId; contents use the same test, so the diff reports only
         * inserts, removes and moves, never changes.
         */
        private class UnitDiffCallback extends DiffUtil.Callback {
            ArrayList<PSCUnitView> oldUnits;
            ArrayList<PSCUnitView> newUnits;

            UnitDiffCallback(ArrayList<PSCUnitView> oldUnits, ArrayList<PSCUnitView> newUnits)
            {
                this.oldUnits = oldUnits;
                this.newUnits = newUnits;
            }

            @Override
            public boolean areContentsTheSame(int oldPosition, int newPosition) {
                return oldUnits.get(oldPosition).getProxyId().equals(newUnits.get(newPosition).getProxyId());
            }

            @Override
            public boolean areItemsTheSame(int oldPosition, int newPosition) {
                return oldUnits.get(oldPosition).getProxyId().equals(newUnits.get(newPosition).getProxyId());
            }

            @Override
            public int getNewListSize() {
                return newUnits == null ? 0 : newUnits.size();
            }

            @Override
            public int getOldListSize() {
                return oldUnits == null ? 0 : oldUnits.size();
            }
        }

        public void update(ArrayList<PSCUnitView> newUnits)
        {
            // The diff is taken against the current list before swapping, with move detection on,
            // and the updates are then dispatched to the adapter's observers.
            final DiffUtil.DiffResult diffResult = DiffUtil.calculateDiff(new UnitDiffCallback(units, newUnits), true);
            units = newUnits;
            diffResult.dispatchUpdatesTo(this);
        }

        private LayoutAdapter(ArrayList<PSCUnitView> units) {
            this.units = units;
        }
    }

    /**
     * Returns true when the unit's parent is one of the containers the RecyclerView currently
     * holds as children.
     */
    @Override
    public boolean childWillBeAllocated(IPSCPoolObject unit)
    {
        if (unit instanceof PSCUnitView)
        {
            ViewParent parent = ((PSCUnitView)unit).getParent();
            for (int i = 0; i < recyclerView.getChildCount(); i++)
            {
                if (recyclerView.getChildAt(i) == parent)
                {
                    return true;
                }
            }
        }
        return false;
    }

    public void setIsUserScroll(Boolean isUserScroll)
    {
        userScrollEnabled = isUserScroll;
    }


    /**
     * values holds horizontal then vertical pixel offsets; -1 leaves that axis alone.
     */
    public void setDefaultContentOffset(ArrayList values)
    {
        int horizontalValue = ((Number)values.get(0)).intValue();
        int verticalValue = ((Number)values.get(1)).intValue();

        // While a synchronisation is in progress, the stored offsets are left to the scroll
        // listener.
        if (!getSyncable().isFromSynchro()) {
            horizontalOffset = horizontalValue;
            verticalOffset = verticalValue;
        }

        if (isLoaded) {
            // RecyclerView only scrolls by a distance, so each axis moves from its current offset.
            if (recyclerView != null && horizontalValue != -1) {
                recyclerView.scrollBy(horizontalValue - recyclerView.computeHorizontalScrollOffset(), 0);
            }
            if (recyclerView != null && verticalValue != -1) {
                recyclerView.scrollBy(0, verticalValue - recyclerView.computeVerticalScrollOffset());
            }
        }
    }

    @Override
    public boolean sendSynchronizationStatus(boolean force, boolean loop)
    {
        // Only reports when a "scroll" synchronisation is configured for this view.
        if (getSyncable().hasPropertySynchro("scroll"))
        {
            int horizontalScrollRange = recyclerView.computeHorizontalScrollRange();
            int verticalScrollRange   = recyclerView.computeVerticalScrollRange();

            // Both ranges are zero when nothing has been laid out, so there is nothing to report.
            if (horizontalScrollRange == 0 && verticalScrollRange == 0)
            {
                return false;
            }

            int computedWidth = getWidth();
            int computedHeight = getHeight();

            float newOffset = 0;
            if (isHorizontal())
            {
                // Offset as a percent of the scrollable distance, e.g. offset 300 with range 1300
                // and width 700 gives 50; with nothing to scroll the offset is 0.
                newOffset = horizontalScrollRange > computedWidth ? horizontalOffset * 100 / (float)(horizontalScrollRange - computedWidth) : 0;
            } else
            {
                // For example, an offset of 300 with range 1300 and height 700 gives 50.
                newOffset = verticalScrollRange > computedHeight ? verticalOffset * 100 / (float)(verticalScrollRange - computedHeight) : 0;
            }
            if (getSyncable().dispatchSynchro("scroll", newOffset, force, loop))
            {
                return true;
            }
        }
        return false;
    }

    @Override
    public void synchronize(String type, float offset, boolean animate) {

        // Stays set until the scroll goes idle, so the resulting scroll events count as
        // synchronised.
        getSyncable().setFromSynchro(true);

        float toScrollX = -1;
        float toScrollY = -1;

       if (type.equals("scroll")) {
            int horizontalScrollRange = recyclerView.computeHorizontalScrollRange();
            int verticalScrollRange   = recyclerView.computeVerticalScrollRange();

            if (!isHorizontal()) {
                // Uses mTransform when it is set, else the "constraint" map, as the visible size.
                HashMap constraints = this.mTransform != null ? this.mTransform : (HashMap)this.data.get("constraint");
                // Converts the percentage back to pixels, for example 50 with range 1300 and
                // height 700 gives 300.
                toScrollY = (offset * (verticalScrollRange - ((Number)constraints.get("height")).intValue())) / 100.0f;
            }
            else {
                HashMap constraints = this.mTransform != null ? this.mTransform : (HashMap)this.data.get("constraint");
                toScrollX = (offset * (horizontalScrollRange - ((Number)constraints.get("width")).intValue())) / 100.0f;
            }
       }

       // Here the view scrolls by the distance to the computed offset; otherwise it is stored as
       // the default offset and applied through setDefaultContentOffset.
       if (isLoaded && !animate) {
           if (recyclerView != null && toScrollX != -1) recyclerView.smoothScrollBy((int) toScrollX - recyclerView.computeHorizontalScrollOffset(), 0);
           if (recyclerView != null && toScrollY != -1) recyclerView.smoothScrollBy(0, (int) toScrollY - recyclerView.computeVerticalScrollOffset());
       } else {
           ArrayList values = new ArrayList();
           // -1 remains for the unused axis, so setDefaultContentOffset moves only the computed
           // one.
           values.add(toScrollX);
           values.add(toScrollY);
           setDefaultContentOffset(values);
       }
    }

    /**
     * Returns the scroll orientation, not the raw direction: wrap flips it with XOR, for example
     * direction 1 with wrap gives 0, which counts as horizontal.
     */
    private boolean isHorizontal()
    {
        int direction = ((Number)this.data.get("direction")).intValue();
        boolean wrap = (Boolean)this.data.get("wrap");

        if (wrap) direction = direction ^ 1;
        return direction == DIRECTION_HORIZONTAL;
    }

    /**
     * Builds the displayed list by dropping units not included in layout and sorting the rest by
     * ascending z-index. Collections.sort is stable, so units with equal z-index keep their add
     * order. The adapter diff then runs on the UI thread.
     */
    private void updateUnits()
    {
        final ArrayList sorted = new ArrayList(units);
        Iterator<PSCUnitView> iterator = sorted.iterator();
        while(iterator.hasNext()) {
            PSCUnitView unit = iterator.next();
            if (!unit.getIncludeInLayout()) {
                iterator.remove();
            }
        }

        Collections.sort(sorted, new Comparator<PSCUnitView>()
        {
            @Override
            public int compare(PSCUnitView o1, PSCUnitView o2)
            {
                return o1.getZindex() - o2.getZindex();
            }
        });
        PSCThreadUtil.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                adapter.update(sorted);
            }
        });
    }

    private void restoreScrollOffset()
    {
        // A zero offset on both axes is the starting position, so nothing is applied.
        if (verticalOffset != 0 || horizontalOffset != 0)
        {
            ArrayList offsets = new ArrayList();
            offsets.add(horizontalOffset);
            offsets.add(verticalOffset);
            setDefaultContentOffset(offsets);
        }
    }
    //endregion
}
