/*
 * A RecyclerView that takes its adapter off whenever the view leaves the window.
 */
package com.mivorio.dev452380.app450696;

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

	public DetachingRecyclerView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	@Override
	public void onDetachedFromWindow() {
		super.onDetachedFromWindow();
		// Passing null with true removes and recycles the current item views. After reattaching,
		// the list stays empty until an adapter is set again.
		swapAdapter(null, true);
	}
}
