/*
 * A RecyclerView that empties itself whenever it leaves the window, so a detached list no longer
 * holds its adapter. The three constructors pass straight through to RecyclerView, so it can be
 * built from code or from layout XML.
 */
package com.cynelia.maulidnabimp3offline;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;

public class DetachingRecyclerView extends RecyclerView {
    public DetachingRecyclerView(Context context) {
        super(context);
    }

    public DetachingRecyclerView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public DetachingRecyclerView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();

        // Drop the adapter (and its recycled views) once this view leaves the window.
        swapAdapter(null, true);
    }
}
