/*
 * A RecyclerView that never scrolls vertically on its own and leaves drag moves to its children,
 * while other touch events take RecyclerView's usual interception path.
 */
package com.alrara.school.diary.ui.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.RecyclerView;

public class NonScrollingRecyclerView extends RecyclerView {

    public NonScrollingRecyclerView(@NonNull Context context) {
        super(context);
    }

    public NonScrollingRecyclerView(@NonNull Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
    }

    public NonScrollingRecyclerView(@NonNull Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent e) {
        // Not intercepting ACTION_MOVE means moves are delivered to the child under the finger
        // instead of being turned into a scroll.
        if(e.getAction() == MotionEvent.ACTION_MOVE){
            return false;
        }else{
            return super.onInterceptTouchEvent(e);
        }
    }

    @Override
    public boolean canScrollVertically(int direction) {
        return false;
    }
}
