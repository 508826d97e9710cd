/*
 * Hosts a set of stack views in a pager, horizontal or vertical as chosen at construction, and
 * keeps the selected page in step with the JavaScript core and with synchronization peers. Stacks
 * named in the "stacks" parameter are created and registered with the manager, and the adapters
 * fetch them by key, attach them to the pager and load and allocate them only while the gallery
 * itself is allocated. A page change runs from a pager listener into mPageIndex, then
 * markPageSelected sends a MARKER event and a synchronization status; afterLayerChange follows
 * once scrolling settles to idle. setDefaultIndex only records the index until the view is loaded,
 * and load() or alloc() then replays it through the pager. The pager subclasses decide from each
 * touch whether the owner view may intercept, and taps and flings the gallery does not handle are
 * offered to enclosing PSCUnitView ancestors.
 */
package com.ixvazo.pandasuitesdk.core.ui.views;

import android.animation.ValueAnimator;
import android.content.Context;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;

import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.ixvazo.pandasuitesdk.core.pool.IPSCPoolObject;
import com.ixvazo.pandasuitesdk.core.ui.helpers.PSCAnimatorEntry;
import com.ixvazo.pandasuitesdk.core.ui.helpers.syncable.PSCSyncable;
import com.ixvazo.pandasuitesdk.core.ui.manager.IPSCManager;
import com.ixvazo.pandasuitesdk.core.ui.vendor.verticalviewpager.PSCPagerAdapter;
import com.ixvazo.pandasuitesdk.core.ui.vendor.verticalviewpager.PSCVerticalViewPager;
import com.ixvazo.pandasuitesdk.core.ui.views.protocol.IPSCSyncableView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;

import org.jdeferred.Promise;

public class PSCGalleryView extends PSCWorldView implements IPSCSyncableView
{
	/**
	 * Created lazily by getSyncable.
	 */
	private PSCSyncable            syncable      = null;
	/**
	 * Stack keys in page order; the adapters index it by position, and the touch handlers use its
	 * size to find the last page.
	 */
	private ArrayList<String> stackIds      = new ArrayList<>();
	private SmartHorizontalViewPager horizontalPager = null;
	private SmartVerticalViewPager   verticalPager   = null;

	protected boolean mIsUserScroll = true;
	/**
	 * Selected page once loaded; before that, the index to show when load() or alloc() runs.
	 */
	protected int     mPageIndex    = 0;

	/**
	 * Scroll state, page index and notified index are shared by the listeners of both pager kinds
	 * and reset in dealloc.
	 */
	private int lastScrollState = ViewPager.SCROLL_STATE_IDLE;
	private int currentIndex = 0;
	private int lastNotifiedIndex = 0;

	@Override
	public PSCSyncable getSyncable()
	{
		if( syncable == null )
			syncable = new PSCSyncable( this );

		return syncable;
	}

	@Override
	public boolean sendSynchronizationStatus( boolean fromSynchro, boolean force )
	{
		// Also shown by the "stacks" entry of the data, which may differ from stackIds.
		int scrollSize = ((ArrayList) data.get( "stacks" )).size();

		// The percentage uses integer division, e.g. page 1 of 4 stacks sends 33; with one stack
		// or none the short-circuit returns false before the division by zero.
		return scrollSize > 1 && getSyncable().dispatchSynchro( "states", mPageIndex * 100 / (scrollSize - 1), fromSynchro, force );
	}

	@Override
	public void synchronize( String target, float percent, boolean animated )
	{
		// Set first, because the page change that follows reaches sendSynchronizationStatus
		// through the listener and markPageSelected.
		getSyncable().setFromSynchro( true );
		int scrollSize = ((ArrayList) data.get( "stacks" )).size();
		// Maps a clamped percentage back to a page, the inverse of sendSynchronizationStatus, e.g.
		// 50% of 5 stacks gives page 2 and 33% of 4 stacks page 1; the result is clamped to
		// 0..size-1.
		int rounded = Math.round( Math.max(Math.min( percent, 100 ),0) * (scrollSize - 1) / 100 );
		// With no stacks, scrollSize - 1 is -1 and the outer max still yields page 0.
		int nearestPage = Math.max( Math.min( rounded, scrollSize - 1 ),0 );

		// Passing true makes the pager scroll smoothly once the view is loaded.
		if( mPageIndex != nearestPage )
			setDefaultIndex( nearestPage, true );
	}

	public PSCGalleryView( Context context )
	{
		this( context, 0 );
	}

	/**
	 * Orientation 1 selects the vertical pager; any other value gives the horizontal one.
	 */
	public PSCGalleryView( Context context, final int orientation )
	{
		super( context );

		// handle deferred alloc for all items in the gallery
		mHandleDeferredAlloc = true;

		// Run on the UI thread
		Runnable runnable = new Runnable()
		{
			@Override
			public void run()
			{
				if( orientation != 1 )
				{
					horizontalPager = new SmartHorizontalViewPager( PSCGalleryView.this );
					horizontalPager.setAdapter( new HorizontalStackAdapter() );
					addView( horizontalPager );
				}
				else
				{
					verticalPager = new SmartVerticalViewPager( PSCGalleryView.this );
					verticalPager.setAdapter( new VerticalStackAdapter() );
					addView( verticalPager );
				}

				addEventListener( "forceGestureDetection", null );
			}
		};

		// Off the main thread the pagers are built later by a posted runnable, so either pager can
		// still be null right after construction.
		if( Thread.currentThread() == Looper.getMainLooper().getThread() )
			runnable.run();
		else
			post( runnable );
	}

	@Override
	public Promise initializePoolObject( IPSCManager pManager, String pProxyId, HashMap pParameters )
	{
		// Initialize the container
		super.initializePoolObject( pManager, pProxyId, pParameters );

		// add stacks in the collection view
		ArrayList<String> stacks = (ArrayList) pParameters.get( "stacks" );

		// Each view is registered before its key is listed, so instantiateItem finds it through
		// manager.getView.
		for( String key : stacks )
		{
			createStackView( key );
			stackIds.add( key );
		}

		// If the pager was posted and not yet created, no adapter is notified here.
		notifyPagesChanged();

		return null;
	}

	private PSCWorldView createStackView( String key )
	{
		HashMap<String, Object> stackParameters = new HashMap<>();
		// Resolves key to an id through "stacksMapping", then that id to its child ids through
		// "stacksFlatChildIds".
		stackParameters.put( "flat_child_ids", ((LinkedHashMap) data.get( "stacksFlatChildIds" )).get( ((LinkedHashMap) data.get( "stacksMapping" )).get( key ) ) );

		PSCWorldView stack = new PSCWorldView( getContext() );
		stack.initializePoolObject( manager, key, stackParameters );
		// Registration lets the adapters look the view up by key later.
		manager.registerView( key, stack );

		return stack;
	}

	private void notifyPagesChanged()
	{
		// Only one pager exists, so only one adapter is notified.
		if( horizontalPager != null )
			horizontalPager.getAdapter().notifyDataSetChanged();
		else if( verticalPager != null )
			verticalPager.getAdapter().notifyDataSetChanged();
	}

	@Override
	public void setUserInteraction( Boolean pState )
	{
		super.setUserInteraction( pState );

		// The pagers may not be created yet
		if( horizontalPager != null )
			horizontalPager.userInteraction = pState;

		if( verticalPager != null )
			verticalPager.userInteraction = pState;
	}

	public void setIsUserScroll( Boolean pState )
	{
		// The pager scrolls only while both its userScroll and userInteraction flags are true.
		mIsUserScroll = pState;

		// The pagers may not be created yet
		if( horizontalPager != null )
			horizontalPager.userScroll = pState;

		if( verticalPager != null )
			verticalPager.userScroll = pState;
	}

	@Override
	public void load()
	{
		super.load();

		// Resetting mPageIndex to 0 lets the mPageIndex != newIndex check in setDefaultIndex pass;
		// e.g. an index of 3 stored before load moves the pager to page 3. For page 0 the pager
		// does not move, so the marker is sent directly.
		if( isAllocated() )
		{
			int lastIndex = mPageIndex;
			if( mPageIndex != 0 )
			{
				mPageIndex = 0;
				setDefaultIndex( lastIndex );
			}
			else
				markPageSelected( lastIndex );
		}
	}

	@Override
	public void alloc()
	{
		ViewGroup         container = (horizontalPager != null ? horizontalPager : verticalPager);
		List<Promise>     promises  = new ArrayList<>();
		IPSCPoolObject poolObject;
		int               oldIndex  = mPageIndex;

		// alloc all stacks
		int count = container.getChildCount();

		// Only children that implement IPSCPoolObject and are not yet allocated are allocated, and
		// their promises are collected.
		for( int i = 0; i < count; ++i )
		{
			View child = container.getChildAt( i );
			if( !(child instanceof IPSCPoolObject) )
				continue;

			poolObject = (IPSCPoolObject) child;

			if( !poolObject.isAllocated() )
				promises.add( poolObject.alloc( mPriority ) );
		}

		// finish when all stacks are allocated
		finishPromiseWith( promises );
		// Set once the promises are handed to finishPromiseWith, so adapters attaching pages from
		// now on load and allocate them.
		isAllocated = true;

		// Reattaches an adapter if the pager has none.
		if( horizontalPager != null && horizontalPager.getAdapter() == null )
			horizontalPager.setAdapter( new HorizontalStackAdapter() );
		else if( verticalPager != null && verticalPager.getAdapter() == null )
			verticalPager.setAdapter( new VerticalStackAdapter() );

		// reset old index
		if( isLoaded() )
		{
			// Same reset as in load(): zero the index so setDefaultIndex moves the pager to the
			// remembered page.
			if( mPageIndex != 0 )
			{
				mPageIndex = 0;
				setDefaultIndex( oldIndex );
			}
			else
				markPageSelected( mPageIndex );
		}
	}

	@Override
	public void dealloc()
	{
		// Touches the pager children, so it runs on the main thread or is posted there.
		Runnable runnable = new Runnable()
		{
			@Override
			public void run()
			{
				ViewGroup container = horizontalPager != null ? horizontalPager : verticalPager;

				// dealloc all stacks
				int count = container.getChildCount();
				// Only allocated PSCUnitView children are deallocated.
				for( int i = 0; i < count; ++i )
				{
					View child = container.getChildAt( i );

					if( child instanceof PSCUnitView )
					{
						PSCUnitView pscChild = (PSCUnitView) child;
						if( pscChild.isAllocated )
							pscChild.dealloc();
					}
				}

				isAllocated = false;
				lastScrollState = ViewPager.SCROLL_STATE_IDLE;
				currentIndex = 0;
				// -1 matches no page, so after reallocation the first idle scroll state sends
				// afterLayerChange even for page 0.
				lastNotifiedIndex = -1;
			}
		};

		if( Thread.currentThread() == Looper.getMainLooper().getThread() )
			runnable.run();
		else
			post( runnable );
	}

	@Override
	public boolean onSingleTapUp( final MotionEvent e )
	{
		// When the gallery does not handle the tap, each PSCUnitView ancestor is tried in turn,
		// stopping at the first that returns true; the result stays false even then.
		if( !super.onSingleTapUp( e ) )
		{
			// propagate up
			ViewParent parent = this.getParent();
			while( parent != null )
			{
				if( parent instanceof PSCUnitView && ((PSCUnitView) parent).onSingleTapUp( e ) )
					break;

				parent = parent.getParent();
			}

			return false;
		}

		return true;
	}

	@Override
	public boolean onSingleTapConfirmed( final MotionEvent e )
	{
		// Same upward walk as onSingleTapUp.
		if( !super.onSingleTapConfirmed( e ) )
		{
			// propagate up
			ViewParent parent = this.getParent();
			while( parent != null )
			{
				if( parent instanceof PSCUnitView && ((PSCUnitView) parent).onSingleTapConfirmed( e ) )
					break;

				parent = parent.getParent();
			}

			return false;
		}

		return true;
	}

	@Override
	public boolean onDoubleTap( final MotionEvent pEvent )
	{
		// Same upward walk as onSingleTapUp.
		if( !super.onDoubleTap( pEvent ) )
		{
			// propagate up
			ViewParent parent = this.getParent();
			while( parent != null )
			{
				if( parent instanceof PSCUnitView && ((PSCUnitView) parent).onDoubleTap( pEvent ) )
					break;

				parent = parent.getParent();
			}

			return false;
		}

		return true;
	}

	@Override
	public boolean onFling( final MotionEvent e1, final MotionEvent e2, final float velocityX, final float velocityY )
	{
		// Either event can be null, and a fling without both is ignored.
		if( e1 == null || e2 == null )
			return false;

		// Same upward walk as onSingleTapUp.
		if( !super.onFling( e1, e2, velocityX, velocityY ) )
		{
			// propagate up
			ViewParent parent = this.getParent();
			while( parent != null )
			{
				if( parent instanceof PSCUnitView && ((PSCUnitView) parent).onFling( e1, e2, velocityX, velocityY ) )
					break;

				parent = parent.getParent();
			}

			return false;
		}

		return true;
	}

	public PSCAnimatorEntry animateIsUserScroll( Boolean pState )
	{
		// Applied at once; returning null gives no animation entry.
		setIsUserScroll( pState );
		return null;
	}

	public PSCAnimatorEntry animateDefaultIndex( final Number pToIndex )
	{
		// The start page is read when the entry is built, not when the animation starts.
		int fromIndex = horizontalPager != null ? horizontalPager.getCurrentItem() : verticalPager.getCurrentItem();
		int toIndex   = pToIndex.intValue();

		PSCAnimatorEntry entry = new PSCAnimatorEntry( this, "animateDefaultIndex" );

		entry.updateCallbacks.add( new PSCAnimatorEntry.OnUpdateCallback()
		{
			@Override
			public boolean onUpdate( ValueAnimator animation )
			{
				float fractionComplete = animation.getAnimatedFraction();
				// Interpolates and rounds, e.g. 0 to 4 at fraction 0.6 gives round(2.4) = 2.
				int handledPos = Math.round( fromIndex + (fractionComplete * (toIndex - fromIndex)) );

				// Smooth scroll; frames that round to the current page do not move the pager.
				setDefaultIndex( handledPos, true );

				return false;
			}
		} );

		return entry;
	}

	public void setDefaultIndex( Number pNumber )
	{
		setDefaultIndex( pNumber, false );
	}

	public void setDefaultIndex( Number pNumber, boolean force )
	{
		int newIndex = pNumber.intValue();

		// Reads the isLoaded field; before load only the index is stored, and after load
		// mPageIndex is updated by the page listener, not here.
		if( !isLoaded )
			mPageIndex = newIndex;
		else if( mPageIndex != newIndex )
		{
			if( horizontalPager != null )
				horizontalPager.setCurrentItem( newIndex, force );

			if( verticalPager != null )
				verticalPager.setCurrentItem( newIndex, force );
		}
	}

	/**
	 * Serves the horizontal pager one stack view per key in stackIds.
	 */
	private class HorizontalStackAdapter extends PagerAdapter
	{
		@Override
		public int getCount()
		{
			return stackIds.size();
		}

		@Override
		public boolean isViewFromObject( View view, Object object )
		{
			return view == object;
		}

		@Override
		public Object instantiateItem( final ViewGroup container, final int position )
		{
			String key = stackIds.get( position );

			// Reuses the registered view; a missing one is recreated and the core is told to build
			// the stack for its mapped id.
			PSCWorldView proxy = (PSCWorldView) manager.getView( key );

			if( proxy == null )
			{
				proxy = createStackView( key );

				String id = (String) ((LinkedHashMap) data.get( "stacksMapping" )).get( key );
				manager.callJavascript( "window.core.triggerFunction('" + proxyId + "', 'createStack', ['" + id + "'])" );
			}

			// A view can have only one parent, so it is detached from any earlier container first.
			if( proxy.getParent() != null )
			{
				ViewGroup parent = (ViewGroup) proxy.getParent();
				parent.removeView( proxy );
			}

			container.addView( proxy );

			// While the gallery is not allocated the page is only attached; a later alloc() on the
			// gallery allocates the pager children.
			if( isAllocated )
			{
				proxy.load();
				proxy.alloc();
			}

			return proxy;
		}

		@Override
		public void destroyItem( final ViewGroup container, final int position, Object object )
		{
			// Deallocates the registered view and removes it on the main thread; the core is told
			// to clear the stack even when no view is registered.
			String key = stackIds.get( position );

			final PSCWorldView proxy = (PSCWorldView) manager.getView( key );

			if( proxy != null )
			{
				proxy.dealloc();

				// Run on the UI thread
				Runnable runnable = new Runnable()
				{
					@Override
					public void run()
					{
						container.removeView( proxy );
					}
				};

				if( Thread.currentThread() == Looper.getMainLooper().getThread() )
					runnable.run();
				else
					container.post( runnable );
			}

			String id = (String) ((LinkedHashMap) data.get( "stacksMapping" )).get( key );
			manager.callJavascript( "window.core.triggerFunction('" + proxyId + "', 'clearStack', ['" + id + "'])" );
		}
	}

	/**
	 * Same behaviour as HorizontalStackAdapter, for the vertical pager.
	 */
	private class VerticalStackAdapter extends PSCPagerAdapter
	{
		@Override
		public int getCount()
		{
			return stackIds.size();
		}

		@Override
		public boolean isViewFromObject( View view, Object o )
		{
			return view == o;
		}

		@Override
		public Object instantiateItem( final ViewGroup container, final int position )
		{
			String key = stackIds.get( position );

			PSCWorldView proxy = (PSCWorldView) manager.getView( key );

			if( proxy == null )
			{
				proxy = createStackView( key );

				String id = (String) ((LinkedHashMap) data.get( "stacksMapping" )).get( key );
				manager.callJavascript( "window.core.triggerFunction('" + proxyId + "', 'createStack', ['" + id + "'])" );
			}

			if( proxy.getParent() != null )
			{
				ViewGroup parent = (ViewGroup) proxy.getParent();
				parent.removeView( proxy );
			}

			container.addView( proxy );

			if( isAllocated )
			{
				proxy.load();
				proxy.alloc();
			}

			return proxy;
		}

		@Override
		public void destroyItem( final ViewGroup container, final int position, Object object )
		{
			String key = stackIds.get( position );

			final PSCWorldView proxy = (PSCWorldView) manager.getView( key );

			if( proxy != null )
			{
				proxy.dealloc();

				// Run on the UI thread
				Runnable runnable = new Runnable()
				{
					@Override
					public void run()
					{
						container.removeView( proxy );
					}
				};

				if( Thread.currentThread() == Looper.getMainLooper().getThread() )
					runnable.run();
				else
					container.post( runnable );
			}

			String id = (String) ((LinkedHashMap) data.get( "stacksMapping" )).get( key );
			manager.callJavascript( "window.core.triggerFunction('" + proxyId + "', 'clearStack', ['" + id + "'])" );
		}
	}

	private void markPageSelected( int index )
	{
		// The page index picks the marker detail from "stacksOrder", which must have an entry for
		// every page.
		triggerMarker( (String) ((ArrayList) data.get( "stacksOrder" )).get( index ) );

		// try synchronizing
		sendSynchronizationStatus( false, false );
	}

	private void triggerMarker( String pDetail )
	{
		// Sends a MARKER event with the detail to the core.
		manager.callJavascript( "window.core.triggerEvent('" + proxyId + "', 'MARKER', ['" + pDetail + "'])");
	}

	/**
	 * A ViewPager that forwards every touch to its owner and tells the owner not to intercept
	 * while a horizontal drag is in progress or has just ended.
	 */
	public class SmartHorizontalViewPager extends ViewPager
	{
		private PSCUnitView ownerView          = null;
		private          boolean userScroll       = true;
		private          boolean userInteraction  = true;

		private boolean dragging       = false;
		private float   startX         = 0;
		private float   startY         = 0;
		private long    lastTouchTime  = System.currentTimeMillis();
		private boolean pendingRelease = false;

		public SmartHorizontalViewPager( PSCUnitView owner )
		{
			super( owner.getContext() );

			ownerView = owner;

			setOverScrollMode( OVER_SCROLL_NEVER );

			addOnPageChangeListener(new HorizontalPageListener());
		}

		public boolean isScrollEnabled()
		{
			return userScroll && userInteraction;
		}

		@Override
		public boolean onInterceptTouchEvent( MotionEvent event )
		{
			// Disabled interaction stops interception; disabled scrolling alone does not.
			return userInteraction && super.onInterceptTouchEvent( event );
		}

		@Override
		public boolean onTouchEvent( MotionEvent event )
		{
			// Returns false without consuming the event when scrolling or interaction is off.
			if( !isScrollEnabled() )
				return false;

			// Latches once a move is more horizontal than vertical, until release or a bounds
			// reset.
			if( !dragging )
				dragging = isHorizontalSwipe( event );

			// The post-release grace lasts 500 ms but is only cleared on the next touch event.
			if( pendingRelease && (System.currentTimeMillis() - lastTouchTime) > 500 )
				pendingRelease = false;

			// Swiping past either end clears the drag, e.g. on page 0 with the finger right of its
			// start point, so the owner can take the gesture.
			if( event.getAction() != MotionEvent.ACTION_DOWN && ((getCurrentItem() == 0 && startX < event.getX()) || (getCurrentItem() == (stackIds.size() - 1) && event.getX() < startX)) )
				// reset swipe over bounds
				dragging = pendingRelease = false;

			if( event.getAction() == MotionEvent.ACTION_UP )
			{
				// keep disallowing interception for a short while after release
				pendingRelease = true;
				lastTouchTime = System.currentTimeMillis();
				dragging = false;
			}

			// disallow interception by the owner view while dragging the pager
			if( dragging || pendingRelease )
				ownerView.requestDisallowInterceptTouchEvent( true );
			else
				ownerView.requestDisallowInterceptTouchEvent( false );

			// Forward the event to the owner view
			ownerView.onTouchEvent( event );

			// finally process locally
			return super.onTouchEvent( event );
		}

		/**
		 * Records the start point on ACTION_DOWN; a move counts as horizontal when |dx| > |dy|,
		 * e.g. dx 30 and dy 10; other actions return false.
		 */
		private boolean isHorizontalSwipe( MotionEvent event )
		{
			if( event.getAction() == MotionEvent.ACTION_DOWN )
			{
				startX = event.getX();
				startY = event.getY();
				return false;
			}

			if( event.getAction() == MotionEvent.ACTION_MOVE )
			{
				float newX = event.getX();
				float newY = event.getY();

				return Math.abs( newX - startX ) > Math.abs( newY - startY );
			}

			return false;
		}

		private class HorizontalPageListener implements OnPageChangeListener {

			@Override
			public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

			}

			@Override
			public void onPageSelected(int position) {
				// Order matters: beforeLayerChange is sent with the new position before mPageIndex
				// changes and the marker is sent.
				if(PSCGalleryView.this.currentIndex!=position){
					PSCGalleryView.this.currentIndex=position;
					PSCGalleryView.this.manager.callJavascript("window.core.triggerFunction('" + PSCGalleryView.this.proxyId + "', '" + "beforeLayerChange" + "', ['" + position + "'])");
					PSCGalleryView.this.mPageIndex = PSCGalleryView.this.currentIndex;
					PSCGalleryView.this.markPageSelected(PSCGalleryView.this.mPageIndex);
				}
			}

			@Override
			public void onPageScrollStateChanged(int state) {
				// afterLayerChange is sent only on becoming idle at a page not yet notified, so
				// repeated idle states do not repeat it.
				if(PSCGalleryView.this.lastScrollState!=state){
					if ( state == SCROLL_STATE_IDLE && lastNotifiedIndex != currentIndex ){
						manager.callJavascript("window.core.triggerFunction('" + proxyId + "', '" + "afterLayerChange" + "', ['" + currentIndex + "'])");
						lastNotifiedIndex = currentIndex;
					}
					lastScrollState=state;
				}
			}
		}
	}

	/**
	 * The vertical mirror of SmartHorizontalViewPager, using the Y axis for drags and bounds.
	 */
	public class SmartVerticalViewPager extends PSCVerticalViewPager
	{
		private PSCUnitView ownerView          = null;
		private          boolean userScroll       = true;
		private          boolean userInteraction  = true;

		private boolean dragging       = false;
		private float   startX         = 0;
		private float   startY         = 0;
		private long    lastTouchTime  = System.currentTimeMillis();
		private boolean pendingRelease = false;

		public SmartVerticalViewPager( PSCUnitView owner )
		{
			super( owner.getContext() );

			ownerView = owner;

			setOverScrollMode( View.OVER_SCROLL_NEVER );

			setOnPageChangeListener(new  VerticalPageListener());
		}

		public boolean isScrollEnabled()
		{
			return userScroll && userInteraction;
		}

		@Override
		public boolean onInterceptTouchEvent( MotionEvent event )
		{
			return userInteraction && super.onInterceptTouchEvent( event );
		}

		@Override
		public boolean onTouchEvent( MotionEvent event )
		{
			if( !isScrollEnabled() ) return false;
			if( !dragging ) dragging = isVerticalSwipe( event );
			if( pendingRelease && (System.currentTimeMillis() - lastTouchTime) > 500 ) pendingRelease = false;
			// Swiping past the top of page 0 or the bottom of the last page clears the drag.
			if( event.getAction() != MotionEvent.ACTION_DOWN && ( ( getCurrentItem() == 0 && startY < event.getY()) || (getCurrentItem() == (stackIds.size() - 1) && event.getY() < startY) ) )
				dragging = pendingRelease = false;

			if( event.getAction() == MotionEvent.ACTION_UP )
			{
				// keep disallowing interception for a short while after release
				pendingRelease = true;
				lastTouchTime = System.currentTimeMillis();
				dragging = false;
			}

			// disallow interception by the owner view while dragging the pager
			if( dragging || pendingRelease )
				ownerView.requestDisallowInterceptTouchEvent( true );
			else
				ownerView.requestDisallowInterceptTouchEvent( false );

			// Forward the event to the owner view
			ownerView.onTouchEvent( event );

			// finally process locally
			return super.onTouchEvent( event );
		}

		private boolean isVerticalSwipe( MotionEvent event )
		{
			if( event.getAction() == MotionEvent.ACTION_DOWN )
			{
				startX = event.getX();
				startY = event.getY();
				return false;
			}

			if( event.getAction() == MotionEvent.ACTION_MOVE )
			{
				float newX = event.getX();
				float newY = event.getY();

				// A move counts as vertical when |dy| > |dx|.
				return Math.abs( newY - startY ) > Math.abs( newX - startX );
			}

			return false;
		}

		private class VerticalPageListener implements PSCVerticalViewPager.OnPageChangeListener {

			@Override
			public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

			}

			@Override
			public void onPageSelected(int position) {
				if(PSCGalleryView.this.currentIndex!=position){
					PSCGalleryView.this.currentIndex=position;
					PSCGalleryView.this.manager.callJavascript("window.core.triggerFunction('" + PSCGalleryView.this.proxyId + "', '" + "beforeLayerChange" + "', ['" + position + "'])");
					PSCGalleryView.this.mPageIndex = PSCGalleryView.this.currentIndex;
					PSCGalleryView.this.markPageSelected(PSCGalleryView.this.mPageIndex);
				}
			}

			@Override
			public void onPageScrollStateChanged(int state) {
				if(PSCGalleryView.this.lastScrollState!=state){
					// Same afterLayerChange rule as the horizontal listener.
					if ( state == ViewPager.SCROLL_STATE_IDLE && lastNotifiedIndex != currentIndex ){
						manager.callJavascript("window.core.triggerFunction('" + proxyId + "', '" + "afterLayerChange" + "', ['" + currentIndex + "'])");
						lastNotifiedIndex = currentIndex;
					}
					lastScrollState=state;
				}
			}
		}
	}
}
