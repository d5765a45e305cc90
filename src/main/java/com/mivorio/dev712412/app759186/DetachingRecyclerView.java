/*
 * A RecyclerView that drops its adapter when removed from the window. swapAdapter(null, true)
 * removes and recycles the existing views, so the adapter and its items are released once the view
 * is detached.
 */
package com.mivorio.dev712412.app759186;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;

public class DetachingRecyclerView extends RecyclerView
{
    public DetachingRecyclerView(Context context)
    {
        super(context);
    }

    public DetachingRecyclerView(Context context, AttributeSet attrs)
    {
        super(context, attrs);
    }

    public DetachingRecyclerView(Context context, AttributeSet attrs, int defStyle)
    {
        super(context, attrs, defStyle);
    }

    @Override
    protected void onDetachedFromWindow()
    {
        // The normal detach handling runs first, then the adapter is removed.
        super.onDetachedFromWindow();

        // Drop the adapter and recycle its views
        swapAdapter(null, true);
    }
}
