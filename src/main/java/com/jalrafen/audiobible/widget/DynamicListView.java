/*
 * A ListView whose rows can be reordered by dragging a row's move handle. On touchdown over the
 * handle, onInterceptTouchEvent snapshots the row into a framed bitmap shadow and hides the row.
 * Each ACTION_MOVE moves the shadow, swaps entries of the list given to setItems when the shadow
 * crosses a neighbor's top, and auto-scrolls near the edges. Each swap notifies the adapter and
 * registers a PreDrawSwapAnimator, which slides the displaced row after relayout. On release,
 * settleDrop animates the shadow into the dragged row's slot, or first waits for the scroll
 * listener to report idle.
 */
package com.jalrafen.audiobible.widget;

import android.animation.ObjectAnimator;
import android.animation.TypeEvaluator;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.AbsListView;
import android.widget.Adapter;
import android.widget.BaseAdapter;
import android.widget.ListView;

import java.util.ArrayList;

import org.dortefen.lcmbible.R;

import unnamed.DragUpdateListener;

// ListView subclass that has the ability to drag
public class DynamicListView extends ListView {
    /**
     * Interpolates each edge linearly and truncates toward zero. For a top going from 100 to 300
     * at fraction 0.25, the resulting top is 150. settleDrop uses this to animate the shadow's
     * bounds.
     */
    public static final TypeEvaluator RECT_EVALUATOR = new TypeEvaluator<Rect>() {
        @Override
        public Rect evaluate(float fraction, Rect startValue, Rect endValue) {
            return new Rect(
                (int) (startValue.left   + (endValue.left   - startValue.left)   * fraction),
                (int) (startValue.top    + (endValue.top    - startValue.top)    * fraction),
                (int) (startValue.right  + (endValue.right  - startValue.right)  * fraction),
                (int) (startValue.bottom + (endValue.bottom - startValue.bottom) * fraction)
            );
        }
    };

    public int lastY = -1;           // last pointer Y during the drag
    public int downY = -1;           // reference Y: touchdown, then the Y of the last swap
    public int offsetY = 0;          // accumulated offset from swaps
    public boolean dragging = false; // currently dragging
    public int scrollStep = 0;       // auto-scroll step; set in constructor
    public boolean autoScrolling = false; // auto-scroll active

    /**
     * Adapter ids of the dragged row and its current neighbors. A value of -1 means none, so the
     * swap test skips that side.
     */
    public long aboveItemId = -1,
                 dragItemId = -1,
                 belowItemId = -1;
    /**
     * originBounds is the row's rectangle at touchdown and stays fixed during the drag. dragBounds
     * is where the shadow is drawn: it is recomputed from originBounds plus offsets on each move
     * and reused as the drop target.
     */
    public Rect dragBounds, originBounds;
    public BitmapDrawable dragShadow;

    /**
     * Id of the pointer that started the drag. A value of -1 makes ACTION_MOVE fall through to
     * normal list scrolling.
     */
    public int activePointerId = -1;

    // Set when the drop is requested while the list is still scrolling; settleDrop() then
    // runs from onScrollStateChanged once scrolling is idle.
    public boolean settlePending = false;

    /**
     * Latest value from onScrollStateChanged. settleDrop defers the drop while it is not idle.
     */
    public int scrollState = AbsListView.OnScrollListener.SCROLL_STATE_IDLE;

    /**
     * swapWithNeighbor reorders this list in place, using list positions as indices, so it must be
     * set through setItems before a drag can swap.
     */
    public ArrayList items;

    public DynamicListView(Context context) {
        super(context);
        // onScroll compares the first visible position and the end of the visible window with the
        // previous callback. A change during a drag means rows slid under the shadow, so the
        // neighbors are refreshed and a swap is tried. The -1 seeds make the first callback only a
        // baseline.
        setOnScrollListener(new AbsListView.OnScrollListener() {
            int lastFirst = -1;
            int lastCount = -1;
            int firstVisible;
            int visibleCount;

            @Override
            public void onScroll(AbsListView view, int first, int visible, int total) {
                firstVisible = first;
                visibleCount = visible;

                if (lastFirst == -1)
                    lastFirst = first;

                if (lastCount == -1)
                    lastCount = visible;

                if (first != lastFirst) {
                    if (dragging && dragItemId != -1) {
                        updateNeighborIds(dragItemId);
                        swapWithNeighbor();
                    }
                }

                // Catches a window that grows or shrinks at the bottom while the first position
                // stays the same. For example, first 3 with 8 visible ends at 11, versus 10 for 3
                // with 7. Both checks can fire in one callback.
                if ((firstVisible + visibleCount) != (lastFirst + lastCount)) {
                    if (dragging && dragItemId != -1) {
                        updateNeighborIds(dragItemId);
                        swapWithNeighbor();
                    }
                }

                lastFirst = firstVisible;
                lastCount = visibleCount;
            }

            @Override
            public void onScrollStateChanged(AbsListView absListView, int i) {
                scrollState = i;
                // Nothing runs before the first onScroll has set visibleCount. On idle, a drag
                // that just auto-scrolled scrolls again, chaining smoothScrollBy calls until the
                // shadow leaves the edge. Otherwise, a drop that settleDrop deferred is committed
                // now.
                if ((visibleCount > 0) && (i == SCROLL_STATE_IDLE)) {
                    if (dragging && autoScrolling) {
                        scrollIfNearEdge();
                    } else if (settlePending) {
                        settleDrop();
                    }
                }
            }
        });

        // Auto-scroll step: 15 divided by the screen density
        float density = context.getResources().getDisplayMetrics().density;
        // The result is truncated to whole pixels: density 2.0 gives 7, 3.0 gives 5 and 0.75 gives
        // 20, so denser screens take smaller pixel steps.
        scrollStep = (int)(15f / density);
    }

    public DynamicListView(Context context, AttributeSet attrs) {
        super(context, attrs);
        // Same scroll listener as the one-argument constructor; a change to either copy must be
        // made in both.
        setOnScrollListener(new AbsListView.OnScrollListener() {
            int lastFirst = -1;
            int lastCount = -1;
            int firstVisible;
            int visibleCount;

            @Override
            public void onScroll(AbsListView view, int first, int visible, int total) {
                firstVisible = first;
                visibleCount = visible;

                if (lastFirst == -1)
                    lastFirst = first;

                if (lastCount == -1)
                    lastCount = visible;

                if (first != lastFirst) {
                    if (dragging && dragItemId != -1) {
                        updateNeighborIds(dragItemId);
                        swapWithNeighbor();
                    }
                }

                if ((firstVisible + visibleCount) != (lastFirst + lastCount)) {
                    if (dragging && dragItemId != -1) {
                        updateNeighborIds(dragItemId);
                        swapWithNeighbor();
                    }
                }

                lastFirst = firstVisible;
                lastCount = visibleCount;
            }

            @Override
            public void onScrollStateChanged(AbsListView absListView, int i) {
                scrollState = i;
                if ((visibleCount > 0) && (i == SCROLL_STATE_IDLE)) {
                    if (dragging && autoScrolling) {
                        scrollIfNearEdge();
                    } else if (settlePending) {
                        settleDrop();
                    }
                }
            }
        });

        // Auto-scroll step: 15 divided by the screen density
        float density = context.getResources().getDisplayMetrics().density;
        scrollStep = (int)(15f / density);
    }

    /**
     * Any exception from the superclass lookup becomes -1, the same value as INVALID_POSITION.
     */
    @Override
    public final int getPositionForView(View view) {
        try {
            return super.getPositionForView(view);
        }
        catch (Exception ex) {
            // Ignore
        }
        return -1;
    }

    /*
    ** Returns the visible child whose adapter item id matches, or null.
    */
    public final View getViewForItemId(long itemId) {
        View viewObj = null;
        int offset = getFirstVisiblePosition();
        Adapter adapter = getAdapter();

        // Child index lv maps to adapter position firstVisible + lv. The scan stops at the first
        // id match and covers only attached children, so a row scrolled out of view yields null.
        for(int lv = 0; lv < getChildCount(); lv ++) {
            View tviewObj = getChildAt(lv);

            int pos = offset + lv;
            if(adapter.getItemId(pos) == itemId) {
                viewObj = tviewObj;
                break;
            }
        }

        return viewObj;
    }

    public final void swapWithNeighbor() {
        // changeY is the pointer motion since the last swap or touchdown, and newY is where the
        // shadow's top now sits. Example: originBounds.top 200, offsetY 0, downY 220 and lastY 290
        // give newY 270, which swaps down if the below row's top is less than 270.
        int changeY = lastY - downY;
        int newY = (originBounds.top + offsetY + changeY);
        View aboveView = getViewForItemId(aboveItemId), belowView = getViewForItemId(belowItemId);
        View dragView = getViewForItemId(dragItemId);

        boolean isBelow = ((belowView != null) && (newY > belowView.getTop()));
        boolean isAbove = ((aboveView != null) && (newY < aboveView.getTop()));
        // When both tests hold, the below neighbor wins. A neighbor id of -1 gives a null view, so
        // that side never swaps.
        if (isBelow || isAbove) {
            long swapId = isBelow ? belowItemId : aboveItemId;
            View swapView = isBelow ? belowView : aboveView;
            int originalPosition = -1;
            int originalSwapPosition = -1;

            // super.getPositionForView may throw; treat that as not found
            try { originalPosition = super.getPositionForView(dragView); } catch (Exception ex) {}

            // The dragged row is off screen or its position lookup threw, so no swap is made.
            if (originalPosition == -1)
                return;

            ArrayList arrayList = (items);

            try { originalSwapPosition = super.getPositionForView(swapView); } catch (Exception ex) {}
            // Adapter positions are used directly as indices into items; the two entries are
            // exchanged before the adapter is told to rebind.
            Object swapObject = arrayList.get(originalPosition);
            arrayList.set(originalPosition, arrayList.get(originalSwapPosition));
            arrayList.set(originalSwapPosition, swapObject);

            ((BaseAdapter) getAdapter()).notifyDataSetChanged();

            // Restarting the baseline zeroes changeY for the next move. PreDrawSwapAnimator later
            // adds this swap's changeY to offsetY, so the shadow top stays originBounds.top +
            // offsetY + (lastY - downY).
            downY = lastY;
            // Top of the swapped view before the relayout
            int initialY = swapView.getTop();

            // The listener fires on the next pre-draw, after notifyDataSetChanged has rebound the
            // visible rows, so it sees both rows at their new tops.
            ViewTreeObserver observer = getViewTreeObserver();
            observer.addOnPreDrawListener(new PreDrawSwapAnimator(this, observer, swapId, dragView, changeY, initialY));
        }
    }

    /**
     * Reads the row's position from its visible view. It stores the adapter id at position - 1
     * only when the position is above 1, and at position + 1 only when a row follows; otherwise it
     * stores -1. swapWithNeighbor and PreDrawSwapAnimator rely on these ids.
     */
    public final void updateNeighborIds(long itemId) {
        View itemView = getViewForItemId(itemId);
        int itemPosition = -1;

        if(itemView != null) {
            try { itemPosition = super.getPositionForView(itemView); } catch (Exception ex) {}
        }

        Adapter adapter = getAdapter();

        if (itemPosition > 1) {
            aboveItemId = adapter.getItemId(itemPosition - 1);
        } else {
            aboveItemId = -1;
        }

        if (itemPosition < adapter.getCount() - 1) {
            belowItemId = adapter.getItemId(itemPosition + 1);
        } else {
            belowItemId = -1;
        }
    }

    public void setItems(ArrayList<Object> items) {
        // Keeps the caller's list reference, so swaps reorder that same list.
        this.items = items;
    }

    /**
     * Scrolls by scrollStep when the shadow touches the top or bottom edge and more content lies
     * that way. It records in autoScrolling whether it scrolled, so onScrollStateChanged can
     * repeat the step on idle.
     */
    public final void scrollIfNearEdge() {
        Rect rc = dragBounds;
        int offset = computeVerticalScrollOffset();
        int height = getHeight();
        int extent = computeVerticalScrollExtent();
        int range = computeVerticalScrollRange();
        int hoverPoint = rc.top;
        int hoverViewHeight = rc.height();
        boolean scrolled = false;

        // Scrolling up needs the shadow top at or above 0 and a positive offset. Scrolling down
        // needs the shadow bottom at or past the height, with offset + extent below range.
        // Example: height 800, top 750 and shadow height 80 reach 830, so the list scrolls down
        // unless it is at the end.
        if (hoverPoint <= 0 && offset > 0) {
            smoothScrollBy(-scrollStep, 0);
            scrolled = true;
        } else if (hoverPoint + hoverViewHeight >= height && (offset + extent) < range) {
            smoothScrollBy(scrollStep, 0);
            scrolled = true;
        }
        autoScrolling = scrolled;
    }

    public final void cancelDrag() {
        // Looked up before dragItemId is cleared, because the lookup is by that id.
        View dragView = getViewForItemId(dragItemId);
        if (dragging) {
            aboveItemId = -1;
            dragItemId = -1;
            belowItemId = -1;
            dragView.setVisibility(View.VISIBLE);
            dragShadow = null;
            invalidate();
        }

        // These flags reset even when no drag was active, so ACTION_CANCEL always leaves the list
        // idle.
        dragging = false;
        autoScrolling = false;
        activePointerId = -1;
    }

    @Override
    public final void dispatchDraw(Canvas canvas) {
        // The shadow is drawn after the rows so it floats above them at its current bounds.
        super.dispatchDraw(canvas);

        // Draw drag shadow
        if(dragShadow != null) {
            dragShadow.draw(canvas);
        }
    }

    /*
    ** Commits the drop: animates the shadow to the dropped position, then clears the drag
    ** ids and shadow on onAnimationEnd via DragAnimationListener. Called from ACTION_UP / ACTION_POINTER_UP.
    ** While the list is scrolling (scrollState != IDLE) the commit is deferred to onScrollStateChanged.
    */
    public final void settleDrop() {
        View dragView = getViewForItemId(dragItemId);

        // A release with neither a drag nor a pending drop only resets the state.
        if (!dragging && !settlePending) {
            cancelDrag();
            return;
        }

        // The flags clear before the defer check, so during a deferral only settlePending stays
        // set and ACTION_MOVE no longer moves the shadow.
        dragging = false;
        settlePending = false;
        autoScrolling = false;
        activePointerId = -1;

        // Defer while the list is scrolling; onScrollStateChanged calls settleDrop() once it is idle.
        if (scrollState != AbsListView.OnScrollListener.SCROLL_STATE_IDLE) {
            settlePending = true;
            return;
        }

        // The target is the dragged row's current slot: its present top, at the original left
        // edge.
        dragBounds.offsetTo(originBounds.left, dragView.getTop());

        // Given a single value, the animator reads its start from the shadow's getBounds, which
        // still holds the last move position. It applies each step through setBounds.
        ObjectAnimator dragAnimator =
            ObjectAnimator.ofObject(dragShadow, "bounds", RECT_EVALUATOR, dragBounds);
        dragAnimator.addUpdateListener(new DragUpdateListener(this, (byte) 1));
        dragAnimator.addListener(new DragAnimationListener(this));
        dragAnimator.start();
    }

    @Override
    public final boolean onInterceptTouchEvent(MotionEvent e) {
        // Only ACTION_DOWN can start a drag. Returning true takes the gesture, so later events go
        // to onTouchEvent.
        switch (e.getAction() & MotionEvent.ACTION_MASK) {
            case MotionEvent.ACTION_DOWN: {
                int x = (int) e.getX();
                int y = (int) e.getY();

                int xy = pointToPosition(x, y);
                // INVALID_POSITION means the touch hit no row.
                if (xy != ListView.INVALID_POSITION) {

                    View v = getChildAt(xy - getFirstVisiblePosition());

                    View moveButton = v.findViewById(R.id.list_move_button);
                    // Rows without a list_move_button view never start a drag. Touches outside the
                    // button's left-right span leave the gesture to the list.
                    if (moveButton == null)
                        return false;

                    Rect moveRect = new Rect();
                    moveButton.getGlobalVisibleRect(moveRect);

                    if(x < moveRect.left || x > moveRect.right)
                        return false;

                    activePointerId = e.getPointerId(0);

                    // Record baseline; offsetY restarts at 0 for each new drag
                    downY = y;
                    offsetY = 0;

                    {
                        int motionPosition = pointToPosition(x, y);
                        View item = getChildAt(motionPosition - getFirstVisiblePosition());

                        // The same position is looked up again. Its adapter id identifies the
                        // dragged item across later rebinds and swaps.
                        dragItemId = getAdapter().getItemId(motionPosition);

                        int width = item.getWidth();
                        int height = item.getHeight();
                        int top = item.getTop();
                        int left = item.getLeft();

                        // The row is rendered into an ARGB_8888 bitmap of its own size at 4 bytes
                        // a pixel, so a 1080 by 150 row takes 648,000 bytes for the length of the
                        // drag.
                        Bitmap b = Bitmap.createBitmap(item.getWidth(), item.getHeight(),
                            Bitmap.Config.ARGB_8888);

                        Canvas c = new Canvas(b);
                        item.draw(c);

                        // A second canvas on the same bitmap draws the bitmap onto itself and
                        // strokes an 8-pixel black frame. The stroke is centred on the edge, so
                        // about 4 pixels of it show.
                        c = new Canvas(b);

                        Rect rect = new Rect(0, 0, b.getWidth(), b.getHeight());

                        Paint paint = new Paint();
                        paint.setStyle(Paint.Style.STROKE);
                        paint.setStrokeWidth(8);
                        paint.setColor(Color.BLACK);

                        c.drawBitmap(b, 0, 0, null);
                        c.drawRect(rect, paint);

                        // Setup the drag shadow
                        Drawable shadowd = new BitmapDrawable(getResources(), b);

                        // Bounds come from the row in list coordinates, so the shadow starts
                        // exactly over it.
                        originBounds = new Rect(left, top, left + width, top + height);
                        dragBounds = new Rect(originBounds);
                        shadowd.setBounds(dragBounds);

                        dragShadow = (BitmapDrawable) shadowd;

                        // Hiding the row leaves a gap under the shadow. DragAnimationListener,
                        // cancelDrag or PreDrawSwapAnimator makes a row visible again.
                        item.setVisibility(View.INVISIBLE);
                    }

                    dragging = true;

                    // Neighbors are known before any move, so the first ACTION_MOVE can already
                    // swap.
                    updateNeighborIds(dragItemId);

                    return true;
                }
            } break;
        }

        return false;
    }

    @Override
    public final boolean onTouchEvent(MotionEvent e) {
        switch (e.getAction() & MotionEvent.ACTION_MASK) {
            case MotionEvent.ACTION_UP: {
                // Also reached when no drag is active; settleDrop then only resets the state.
                settleDrop();
            } break;

            case MotionEvent.ACTION_CANCEL: {
                cancelDrag();
            } break;

            case MotionEvent.ACTION_POINTER_UP: {
                // Extracts which pointer went up. Only lifting the dragging pointer drops the row;
                // other fingers are ignored.
                int pointerIndex = ((e.getAction() & MotionEvent.ACTION_POINTER_INDEX_MASK)
                    >> MotionEvent.ACTION_POINTER_INDEX_SHIFT);

                int pointerId = e.getPointerId(pointerIndex);

                if (pointerId == activePointerId)
                    settleDrop();
            } break;

            case MotionEvent.ACTION_MOVE: {
                // With no drag pointer, the move goes to normal ListView scrolling.
                if (activePointerId == -1)
                    break;

                int pointerIndex = e.findPointerIndex(activePointerId);
                lastY = (int) e.getY(pointerIndex);
                int deltaY = lastY - downY;

                if (dragging) {
                    // The shadow moves only vertically. Example: originBounds.top 300, downY 320,
                    // lastY 380 and offsetY 0 put its top at 360.
                    dragBounds.offsetTo(originBounds.left, (originBounds.top + deltaY + offsetY));
                    dragShadow.setBounds(dragBounds);

                    invalidate();

                    swapWithNeighbor();

                    // Cleared first so that autoScrolling reflects only this move's edge check.
                    autoScrolling = false;
                    scrollIfNearEdge();

                    // Skipping the superclass keeps the list from scrolling under the finger while
                    // dragging.
                    return false;
                }
                break;
            }
        }

        // Up, cancel, pointer-up and non-drag moves also get normal ListView handling.
        return super.onTouchEvent(e);
    }
}
