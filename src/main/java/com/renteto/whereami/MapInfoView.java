/*
 * Lets the user resize a child map frame by dragging or tapping a child info view, when the
 * collapsible attribute is set. setMapHeight clamps each height to 0..maxHeight, records it in
 * pendingHeight and writes it into the frame's layout params once the frame is found on attach.
 * GestureHandler turns drags into live height changes and taps into collapse or restore, and the
 * listener is told pendingHeight when a drag ends or a tap lands.
 */
package com.renteto.whereami;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

public class MapInfoView extends LinearLayout
{
    private ViewGroup mapFrame;
    private int maxHeight, minHeight;
    private GestureDetector gestureDetector = null;
    private boolean collapsible = false;
    private int pendingHeight = -1;
    private OnMapHeightChangedListener heightListener = null;

    private GestureHandler gestureHandler;
    private static final String TAG = "MapInfoView";

    public interface OnMapHeightChangedListener
    {
        void onHeightChanged(int newHeight);
    }

    public MapInfoView(Context context) {
        super(context);
        init();
    }

    public MapInfoView(Context context, AttributeSet attrs) {
        super(context, attrs);
        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.WhereAmI_MapInfoView);
        collapsible = a.getBoolean(R.styleable.WhereAmI_MapInfoView_collapsible, false);
        a.recycle();
        init();
    }

    private void init()
    {
        // Example: a 2000 px tall display gives maxHeight 1200 and minHeight 700.
        int height = getContext().getResources().getDisplayMetrics().heightPixels;
        maxHeight = height* 60 / 100;
        minHeight = height* 35 / 100;
        gestureHandler = new GestureHandler();
        gestureDetector = new GestureDetector(getContext(), gestureHandler);
        gestureDetector.setIsLongpressEnabled(false);
    }

    private void notifyHeightChanged() {
        // Reports the last requested, clamped height, not the frame's measured height, which may
        // not have changed yet.
        if (heightListener != null)
            heightListener.onHeightChanged(pendingHeight);
    }

    private class GestureHandler implements GestureDetector.OnGestureListener {
        private boolean scrolling = false;
        private int scrollStartHeight = 0;

        void finishScroll() {
            scrolling = false;
            notifyHeightChanged();
        }

        void finishScrollIfScrolling() {
            if (scrolling)
                finishScroll();
        }

        @Override
        public boolean onDown(MotionEvent e) {
            return false;
        }

        @Override
        public boolean onSingleTapUp(MotionEvent e) {
            scrolling = false;
            int height = getMapHeight();
            // Below 20 px the map counts as collapsed. Example: at 900 a tap stores 900 and
            // collapses to 0; the next tap restores 900. If the stored height is not above the
            // current one, minHeight is used instead.
            if (height < 20) {
                if (scrollStartHeight <= height)
                    scrollStartHeight = minHeight;
                setMapHeight(scrollStartHeight);
            }
            else {
                scrollStartHeight = height;
                setMapHeight(0);
            }
            notifyHeightChanged();
            return true;
        }

        @Override
        public void onShowPress(MotionEvent e) {
        }

        @Override
        public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
            if (!scrolling) {
                scrollStartHeight = getMapHeight();
                scrolling = true;
            }
            // e1 is the gesture's down event, so delta is the total travel; moving up gives a
            // positive delta and a taller map. Example: start 700, finger 100 px up, height 800.
            int delta = (int)(e1.getRawY() - e2.getRawY());
            setMapHeight(scrollStartHeight + delta);
            return true;
        }

        @Override
        public void onLongPress(MotionEvent e) {
        }

        @Override
        public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
            return false;
        }
    }

    /**
     * Measured height, so it is 0 before layout and lags a setMapHeight call until the next layout
     * pass.
     */
    public int getMapHeight() {
        return mapFrame == null? 0: mapFrame.getHeight();
    }

    @Override
    public void onAttachedToWindow() {
        super.onAttachedToWindow();
        mapFrame = findViewById(R.id.latlong_mapframe);
        View mapInfo = findViewById(R.id.mapinfo);

        if (collapsible && mapInfo != null) {
            mapInfo.setOnTouchListener(new View.OnTouchListener() {
                @Override public boolean onTouch(View view, MotionEvent ev) {
                    // The listener consumes every event and feeds it to the detector itself; UP
                    // and CANCEL end a drag, so the height listener fires once per drag rather
                    // than on each move.
                    gestureDetector.onTouchEvent(ev);
                    int action = ev.getActionMasked();
                    if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL)
                        gestureHandler.finishScrollIfScrolling();
                    return true;
                }
            });
        }
        // Applies a height set before attach.
        if (pendingHeight >= 0)
            setMapHeight(pendingHeight);
    }

    @Override
    public void onDetachedFromWindow() {
        super.onDetachedFromWindow();
    }

    @Override
    public void onLayout(boolean changed, int l, int t, int r, int b) {
        super.onLayout(changed, l, t, r, b);
    }

    public void setMapHeight(int height) {
        if (height < 0) height = 0;
        if (height > maxHeight) height = maxHeight;

        pendingHeight = height;
        // Before attach only pendingHeight is stored; the frame must already carry layout params.
        if (mapFrame != null) {
            mapFrame.getLayoutParams().height = height;
            mapFrame.setEnabled(height > 0);
            mapFrame.requestLayout();
        }

    }

    public void setOnMapHeightChangedListener(OnMapHeightChangedListener listener) {
        heightListener = listener;
    }
}
