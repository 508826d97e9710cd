/*
 * Lets a view be dragged by touch over other views of the same class that act as drop targets.
 * Drag start, enter, exit, drop and return are reported to the JavaScript core. Touch events move
 * the view, and each move rechecks which registered targets contain the view's center. On release
 * the view either animates back to its stored transform or drops onto the best-fitting entered
 * target. Each target counts the draggables dropped on it to enforce its maximum. While dragging,
 * outside transform updates are only stored in mTransform, and snapToOrigin returns to that stored
 * transform.
 */
package com.ixvazo.pandasuitesdk.core.ui.views;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.content.Context;
import android.graphics.PointF;
import android.graphics.Rect;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;

import androidx.core.view.MotionEventCompat;

import com.ixvazo.pandasuitesdk.core.pool.IPSCPoolObject;
import com.ixvazo.pandasuitesdk.core.ui.helpers.PSCAnimatorEntry;
import com.ixvazo.pandasuitesdk.core.ui.helpers.PSCAnimatorManager;
import com.ixvazo.pandasuitesdk.core.utils.PSCRectUtil;
import com.github.underscore.Function;
import com.github.underscore.Predicate;
import com.github.underscore.U;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;

public class PSCDragNDropView extends PSCLayerStackView {
	/**
	 * Raw touch coordinates at touchdown, negated, so adding the current raw position gives the
	 * finger's displacement since touchdown.
	 */
	private float touchOffsetX = 0, touchOffsetY = 0;
	/**
	 * View position at touchdown; every move is applied relative to it.
	 */
	private float originX = 0, originY = 0;
	protected Boolean mIsDraggable;
	/**
	 * How many draggables this view accepts as a drop target; -1 means no limit.
	 */
	protected int mMaxTargets;
	
	/**
	 * True from drag start until snapToOrigin or handleDrop. It decides whether incoming
	 * transforms are applied or only stored.
	 */
	private Boolean isDragging = false;
	/**
	 * Time and action of the event last run during intercept, so the same event reaching
	 * onTouchEvent is not handled twice. -1 means none is pending.
	 */
	private long interceptedEventTime = -1;
	private int interceptedEventAction = -1;
	
	/**
	 * Targets registered for this draggable. enteredTargetIds holds those that got an enter event
	 * and no exit since.
	 */
	private ArrayList<String> dropTargetUnitIds = new ArrayList<String>();
	private ArrayList<String> enteredTargetIds = new ArrayList<String>();
	/**
	 * Target this view was last dropped on, or null.
	 */
	private String currentDropTargetId = null;
	/**
	 * Used when this view is a target: ids of draggables dropped on it. Only the keys matter.
	 */
	private HashMap<String, Boolean> droppedDraggables = new HashMap<String, Boolean>();
	
	public PSCDragNDropView(Context context) {
		super(context);
		
		mIsDraggable = false;
		mMaxTargets  = -1;
	}
	
	// Accessors
	public void setDraggable(Number draggable) {
		// Any nonzero number enables dragging.
		mIsDraggable = draggable.intValue() != 0;
	}
	
	public void setMax(Number max) {
		mMaxTargets = max.intValue();
	}
	
	@Override
	public void setTransform(LinkedHashMap transform) {
		// During a drag the transform is only remembered, so the view is not moved under the
		// finger; snapToOrigin later animates to it.
		if (!isDragging)
			super.setTransform(transform);
		else
			mTransform = transform;
	}
	
	@Override
	public PSCAnimatorEntry animateTransform(LinkedHashMap transform) {
		if (!isDragging)
			return super.animateTransform(transform);
		else {
			// Returns null during a drag, so callers get no animator entry.
			mTransform = transform;
			return null;
		}
	}
	
	
	// Public
	public void refreshDropTargetUnits(ArrayList updatedDropTargetUnitIds) {
		// Remove dropTargetUnit
		List removedDropTargetUnitIds = U.difference(dropTargetUnitIds, updatedDropTargetUnitIds);
		// Add dropTargetUnit
		List addedDropTargetUnitIds = U.difference(updatedDropTargetUnitIds, dropTargetUnitIds);
		
		// For example, current [a, b] and updated [b, c] give removed [a] and added [c], leaving
		// [b, c]. A removed target holding the current drop sends the view back, and it leaves the
		// entered list without an exit event.
		dropTargetUnitIds.addAll(addedDropTargetUnitIds);
		Iterator<String> iRemoveDropTargetUnitIds = removedDropTargetUnitIds.iterator();
		while (iRemoveDropTargetUnitIds.hasNext()) {
			String removeId = iRemoveDropTargetUnitIds.next();
			// Reset drop on the currently dropped target
			resetDrop(removeId);
			// Force exit
			int index = enteredTargetIds.indexOf(removeId);
			if (index != -1) enteredTargetIds.remove(index);
			// Remove drop target
			dropTargetUnitIds.remove(dropTargetUnitIds.indexOf(removeId));
		}
		
		// Re-evaluated so newly added targets get an enter event at once if the view already sits
		// over them.
		triggerEnterExitDelegate();
	}
	
	/**
	 * Orders entered targets best fit first: smallest gap between target area and draggable area,
	 * then larger overlap with the draggable. For example, with a 100x100 draggable (10000), a
	 * 90x90 target (gap 1900) comes before a 120x120 one (gap 4400).
	 */
	public List<PSCDragNDropView> sortDropTargetUnits() {
		// Get area of draggable
		Rect draggableBox = getBoundingBox();
		final int draggableArea = draggableBox.width() * draggableBox.height();
		
		final List<String> filteredIds = U.chain(dropTargetUnitIds).filter(new Predicate<String>() {
			@Override
			public boolean test(String o) {
				return (enteredTargetIds.indexOf(o) != -1);
			}
		}).value();
		
		List<PSCDragNDropView> sortedDropTargetUnits = U.chain(filteredIds).map(new Function<String, PSCDragNDropView>() {
			@Override
			public PSCDragNDropView apply(String o) {
				return (PSCDragNDropView)manager.getView(o);
			}
		}).value();
		Collections.sort(sortedDropTargetUnits, new Comparator<PSCDragNDropView>() {
			@Override
			public int compare(PSCDragNDropView v1, PSCDragNDropView v2) {
				Rect b1 = v1.getBoundingBox();
				Rect b2 = v2.getBoundingBox();
				
				int areaDiff1 = Math.abs(draggableArea - (b1.width() * b1.height()));
				int areaDiff2 = Math.abs(draggableArea - (b2.width() * b2.height()));
				
				// Area of the closest size in dp
				if (areaDiff1 < areaDiff2)
					return -1;
				if (areaDiff1 > areaDiff2)
					return 1;
				
				// Area of intersection
				Rect boundingBox = getBoundingBox();
				Rect intersection1 = PSCRectUtil.intersection(boundingBox, b1);
				Rect intersection2 = PSCRectUtil.intersection(boundingBox, b2);
				
				if ((intersection1.width() * intersection1.height()) > (intersection2.width() * intersection2.height()))
					return -1;
				
				return 1;
			}
		});
		
		return sortedDropTargetUnits;
	}
	
	/**
	 * A target that is full for this draggable is skipped, so no event is sent for it and its
	 * entered state is left as it was. An unloaded draggable or target counts as outside, so
	 * detaching a target produces an exit.
	 */
	public void triggerEnterExitDelegate() {
		Iterator<String> iDropTargetUnitIds = dropTargetUnitIds.iterator();
		while (iDropTargetUnitIds.hasNext()) {
			String dropTargetUnitId = iDropTargetUnitIds.next();
			PSCDragNDropView dropTargetUnit = (PSCDragNDropView)manager.getView(dropTargetUnitId);
			int index = enteredTargetIds.indexOf(dropTargetUnitId);
			
			// Validate if target accepts new targets
			if (!dropTargetUnit.isAcceptingNewTargets(proxyId))
				continue;
			
			// Target unit was not detached
			if (isLoaded && dropTargetUnit.isLoaded && hitTest(dropTargetUnit)) {
				if (index == -1) {
					// Entered target
					manager.callJavascript("window.core.triggerEvent('" + proxyId + "', 'OBJECT_DRAG_ENTER', ['" + dropTargetUnitId + "'])");
					enteredTargetIds.add(dropTargetUnitId);
				}
			} else {
				if (index != -1) {
					// Exited target
					manager.callJavascript("window.core.triggerEvent('" + proxyId + "', 'OBJECT_DRAG_EXIT', ['" + dropTargetUnitId + "'])");
					enteredTargetIds.remove(index);
				}
			}
		}
	}
	
	/**
	 * Rotates a screen-space offset back by the sum of all ancestor rotations, so it moves the
	 * view along the finger in the parent's space. For example, a total of 90 degrees turns (10,
	 * 0) into about (0, -10). Only rotation is read, not scale.
	 */
	private void unrotatePoint(PointF point) {
		double totalRotation = 0;
		ViewParent parent = getParent();
		while (parent != null) {
			if (parent instanceof View) {
				totalRotation += ((View)parent).getRotation() * Math.PI / 180;
			}
			parent = parent.getParent();
		}
		double cosAngle = Math.cos(totalRotation);
		double sinAngle = Math.sin(totalRotation);
		point.set((float)(point.x * cosAngle + point.y * sinAngle),
				(float)(-point.x * sinAngle + point.y * cosAngle));
	}
	
	public void onDrag() {
		// Trigger OBJECT_DRAG_ENTER
		triggerEnterExitDelegate();
	}
	
	public void onDragStart() {
		isDragging = true;
		manager.callJavascript("window.core.triggerEvent('" + proxyId + "', 'OBJECT_DRAG_START')");
	}
	
	public void onDragEnd() {
		// With no entered target the view returns to its stored transform; otherwise it drops on
		// the best entered target.
		if (enteredTargetIds.size() == 0) {
			snapToOrigin();
		} else {
			handleDrop();
		}
	}
	
	/**
	 * Animates back to the stored transform. If the view was dropped, it also frees its slot on
	 * that target and, with lockWhenDropped set, makes itself draggable again.
	 */
	public void snapToOrigin(){
		isDragging = false;
		snapToPoint(mTransform);
		
		if(currentDropTargetId != null){
			
			IPSCPoolObject dropTargetView = manager.getView(currentDropTargetId);
			if (dropTargetView instanceof PSCDragNDropView)
				((PSCDragNDropView)dropTargetView).removeDroppedDraggable(proxyId);
			
			currentDropTargetId = null;
			
			if ((Boolean)data.get("lockWhenDropped"))
				setDraggable(1);
		}
		
		manager.callJavascript("window.core.triggerEvent('" + proxyId + "', 'OBJECT_DRAG_RETURN')");
	}
	
	/**
	 * The limit is max, raised by one when fromId is already dropped here, so a draggable already
	 * on a full target still counts as accepted. For example, with max 2 and two dropped including
	 * fromId, the limit is 3 and 2 < 3 passes. Another draggable gets limit 2, and 2 < 2 fails.
	 */
	public boolean isAcceptingNewTargets(String fromId) {
		// Compute receivedDropLimit with max + (1 if dropped)
		int receivedDropLimit = mMaxTargets;
		if (droppedDraggables.containsKey(fromId))
			receivedDropLimit += 1;
		
		return (mMaxTargets == -1 || droppedDraggables.size() < receivedDropLimit);
	}
	
	public void addDroppedDraggable(String fromId) {
		droppedDraggables.put(fromId, true);
	}
	
	public void removeDroppedDraggable(String fromId) {
		droppedDraggables.remove(fromId);
	}
	
	public Boolean hasDroppedDraggable(String fromId) {
		return droppedDraggables.containsKey(fromId);
	}
	
	/**
	 * Uses the superclass animation directly, bypassing the isDragging check, over 200 ms.
	 * mTransform is then set back to its value from before the call, so it keeps the origin rather
	 * than the snap position.
	 */
	public void snapToPoint(LinkedHashMap transform) {
		LinkedHashMap origTransform = mTransform;
		PSCAnimatorEntry entry = super.animateTransform(transform);
		if (entry != null) {
			final PSCAnimatorManager animatorManager = new PSCAnimatorManager();
			animatorManager.addEntry(entry);
			animatorManager.getValueAnimator().setDuration(200);
			
			// Execute preparation hook
			animatorManager.triggerHookBefore();
			// Start animation
			animatorManager.start(new AnimatorListenerAdapter() {
				@Override
				public void onAnimationEnd(Animator animator) {
					// Trigger after hook
					animatorManager.triggerHookAfter();
					// Set origin transform
					mTransform = origTransform;
				}
			});
		} else {
			mTransform = origTransform;
		}
	}
	
	/**
	 * Acts only when this view's current drop is on the given target.
	 */
	public void resetDrop(String dropTargetId) {
		if (currentDropTargetId != null && currentDropTargetId.equals(dropTargetId)) {
			// Force return to origin
			snapToOrigin();
			// Force exit
			int index = enteredTargetIds.indexOf(dropTargetId);
			if (index != -1)
				enteredTargetIds.remove(index);
		}
	}
	
	/**
	 * Center-point test: true when the center of this view's box lies inside the other box. A view
	 * never hits itself. Integer division means a box at left 0 with width 101 has center x 50.
	 */
	public boolean hitTest(PSCDragNDropView toCheck) {
		if (this != toCheck) {
			Rect draggableBox = getBoundingBox();
			Rect targetBox = toCheck.getBoundingBox();
			return targetBox.contains((draggableBox.left + draggableBox.width()/2), (draggableBox.top + draggableBox.height()/2));
		}
		return false;
	}
	
	/**
	 * Reads index 0, so at least one entered target that is also registered must exist.
	 */
	public void handleDrop() {
		isDragging = false;
		List<PSCDragNDropView> sortedDropTargetUnits = sortDropTargetUnits();
		
		// Get the top (best fit) most target unit and do actual drop processing
		PSCDragNDropView bestFitDropTargetUnit = sortedDropTargetUnits.get(0);
		
		// Snap draggable to target location if draggable and target do not align
		Rect dropBox = bestFitDropTargetUnit.getBoundingBox();
		Rect draggableBox = getBoundingBox();
		Boolean animateSnapping = false;
		if (!dropBox.contains(draggableBox)) {
			LinkedHashMap transform = new LinkedHashMap();
			// Shifts by the difference of the box centers. For example, target center x 300,
			// draggable center x 260 and getX 200 give left 240.
			transform.put("left", getX() + (dropBox.centerX() - draggableBox.centerX()));
			transform.put("top", getY() + (dropBox.centerY() - draggableBox.centerY()));
			snapToPoint(transform);
			// Since animation is involved, callJavascript shall be delayed
			// to show drop after animation
			animateSnapping = true;
		}
		
		// Remove the draggable from the previous target
		if (currentDropTargetId != null && !currentDropTargetId.equals(bestFitDropTargetUnit.proxyId)) {
			IPSCPoolObject dropTargetView = manager.getView(currentDropTargetId);
			if (dropTargetView instanceof PSCDragNDropView)
				((PSCDragNDropView)dropTargetView).removeDroppedDraggable(proxyId);
		}
		// The delayed event reads this field when it runs, so a later drop within 200 ms changes
		// the id it reports.
		currentDropTargetId = bestFitDropTargetUnit.proxyId;
		
		// Trigger OBJECT_DRAG_DROP only if not dropped already
		if (!bestFitDropTargetUnit.hasDroppedDraggable(proxyId)) {
			// Add dropped draggable
			bestFitDropTargetUnit.addDroppedDraggable(proxyId);
			
			// Only a new drop sends OBJECT_DRAG_DROP; dropping again on the same target only
			// re-snaps. With lockWhenDropped set, a new drop also disables dragging.
			Runnable showDrop = new Runnable() {
				@Override
				public void run() {
					// Trigger OBJECT_DRAG_DROP
					manager.callJavascript("window.core.triggerEvent('" + proxyId + "', 'OBJECT_DRAG_DROP', ['" + currentDropTargetId + "'])");
				}
			};
			if (animateSnapping) {
				// 200 ms matches snapToPoint's animation, so the event fires once the snap has
				// finished.
				postDelayed(showDrop, 200);
			} else {
				showDrop.run();
			}
			
			
			// Lock if supported
			if ((Boolean)data.get("lockWhenDropped"))
				setDraggable(0);
		}
	}
	
	@Override
	public boolean onInterceptTouchEvent(MotionEvent event) {
		// Runs the drag handling on intercept too, but returns false so children still get the
		// events. The event is remembered, so that it is not handled twice when no child takes it
		// and it comes back to onTouchEvent.
		interceptedEventTime = -1;
		onTouchEvent(event);
		interceptedEventTime = event.getEventTime();
		interceptedEventAction = event.getAction();
		return false;
	}
	
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// With interaction disabled the event is not consumed and passes on.
		if (!getUserInteraction())
			return false;
		
		// A matching time and action is the event already handled during intercept; it is consumed
		// without moving again.
		if (event.getEventTime() == interceptedEventTime && event.getAction() == interceptedEventAction) {
			interceptedEventTime = -1;
			return true;
		}
		
		if (!mIsDraggable)
			return super.onTouchEvent(event);
		
		// Stops ancestors from intercepting, so a scrolling parent cannot take the gesture. This
		// is released on up or cancel.
		getParent().requestDisallowInterceptTouchEvent(true);
		
		switch(MotionEventCompat.getActionMasked(event)) {
		case MotionEvent.ACTION_DOWN:
			// event
			if (events.containsKey("touchdown"))
				events.get("touchdown").run();
			
			// touch offset
			touchOffsetX = -event.getRawX(); touchOffsetY = -event.getRawY();
			// Bringing the view to front needs "zIndexBoost" to be present as a Boolean.
			// requestLayout and invalidate on the parent redraw it in its new order.
			originX = getX(); originY = getY();
			
			// Bring view to front
			if ((Boolean)data.get("zIndexBoost")) {
				bringToFront();
				invalidate();
				
				ViewParent parent = getParent();
				parent.requestLayout();
				
				if (parent instanceof ViewGroup) {
					((ViewGroup)parent).invalidate();
				}
			}
			
			onDragStart();
			break;
		case MotionEvent.ACTION_MOVE:
			// The finger's screen displacement since touchdown. After unrotating, it is applied as
			// an immediate, zero-duration move from the touchdown position.
			PointF p = new PointF(event.getRawX() + touchOffsetX, event.getRawY() + touchOffsetY);
			// reverse rotate offset points
			unrotatePoint(p);
			
			// translate view
			animate().x(originX + p.x).y(originY + p.y).setDuration(0).start();
			
			onDrag();
			break;
		case MotionEvent.ACTION_CANCEL:
			// Cancel ends the drag like up, but without the touchup event.
			onDragEnd();
			
			getParent().requestDisallowInterceptTouchEvent(false);
			break;
		case MotionEvent.ACTION_UP:
			onDragEnd();
			
			// cancel settings
			getParent().requestDisallowInterceptTouchEvent(false);
			
			// event
			if (events.containsKey("touchup"))
				events.get("touchup").run();
			break;
		}
		
		// A draggable view consumes every event it reaches here.
		return true;
	}
}
