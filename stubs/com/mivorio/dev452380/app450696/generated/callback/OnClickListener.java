package com.mivorio.dev452380.app450696.generated.callback;

import android.view.View;

/**
 * Stand-in for data binding's generated click callback (OnClickListener): it hands each click to
 * its listener.
 */
public final class OnClickListener implements View.OnClickListener {

    public interface Listener {
        /**
         * Data binding's generated callback also passes a source id here; this stub drops it.
         */
        void _internalCallbackOnClick(View view);
    }

    private final Listener listener;

    public OnClickListener(Listener listener) {
        this.listener = listener;
    }

    @Override
    public void onClick(View view) {
        listener._internalCallbackOnClick(view);
    }
}
