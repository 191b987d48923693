/*
 * Lets the owner decide, through a callback, whether the wrapped content can still scroll up,
 * which is the check that keeps a downward pull from starting a refresh. When no callback is set,
 * the stock SwipeRefreshLayout check applies.
 */
package com.telnovio.android;

import android.content.Context;
import android.util.AttributeSet;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

public class CustomSwipeRefreshLayout extends SwipeRefreshLayout {
    private CanChildScrollUpCallback canChildScrollUpCallback;

    public interface CanChildScrollUpCallback {
        boolean canSwipeRefreshChildScrollUp();
    }

    public CustomSwipeRefreshLayout(Context context, AttributeSet attributeSet) {
        super(context, attributeSet);
    }

    public void setCanChildScrollUpCallback(CanChildScrollUpCallback canChildScrollUpCallback) {
        this.canChildScrollUpCallback = canChildScrollUpCallback;
    }

    @Override
    public boolean canChildScrollUp() {
        // The field is null until the setter is called, and passing null restores the parent's own
        // check of the child view.
        if (this.canChildScrollUpCallback != null) {
            return this.canChildScrollUpCallback.canSwipeRefreshChildScrollUp();
        }
        return super.canChildScrollUp();
    }
}
