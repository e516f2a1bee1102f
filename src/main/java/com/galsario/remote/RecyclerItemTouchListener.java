/*
 * Turns touches on a RecyclerView into item click and long-click callbacks that carry the touched
 * child and its adapter position. A GestureDetector classifies each gesture: a tap makes its
 * onTouchEvent return true, which onInterceptTouchEvent turns into onItemClick. A long press is
 * reported from the detector's own callback.
 */
package com.galsario.remote;

import android.content.Context;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

public class RecyclerItemTouchListener extends RecyclerView.SimpleOnItemTouchListener {

    private GestureDetector gestureDetector;
    @SuppressWarnings("FieldCanBeLocal")
    private ItemClickListener listener;

    public interface ItemClickListener {
        void onItemClick(View view, int position);

        void onItemLongClick(View view, int position);
    }


    public RecyclerItemTouchListener(Context context, final RecyclerView recyclerView, ItemClickListener listener) {
        this.listener = listener;

        gestureDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
                    @Override
                    public boolean onSingleTapUp(MotionEvent e) {
                        // Returning true marks the tap as handled, so onTouchEvent returns true
                        // for its up event.
                        return true;
                    }

                    @Override
                    public void onLongPress(MotionEvent e) {
                        final View child = recyclerView.findChildViewUnder(e.getX(), e.getY());
                        if (child != null && RecyclerItemTouchListener.this.listener != null) {
                            RecyclerItemTouchListener.this.listener.onItemLongClick(child, recyclerView.getChildAdapterPosition(child));
                        }
                    }
                }
        );

    }

    @Override
    public boolean onInterceptTouchEvent(RecyclerView view, MotionEvent motionEvent) {
        View child = view.findChildViewUnder(motionEvent.getX(), motionEvent.getY());
        // The detector is fed only events that land over a child while a listener is set;
        // returning false keeps scrolling and child views working.
        if (child != null && listener != null && gestureDetector.onTouchEvent(motionEvent)) {
            listener.onItemClick(child, view.getChildAdapterPosition(child));
        }

        return false;
    }
}
