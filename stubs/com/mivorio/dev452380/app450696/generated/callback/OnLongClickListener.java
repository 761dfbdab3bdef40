package com.mivorio.dev452380.app450696.generated.callback;

import android.view.View;

/**
 * Stand-in for data binding's generated long-click callback (OnLongClickListener): it hands each
 * long click to its listener and returns whether the listener consumed it.
 */
public final class OnLongClickListener implements View.OnLongClickListener {

    public interface Listener {
        /**
         * Data binding also passes a source id and the view here; this stub passes neither.
         */
        boolean _internalCallbackOnLongClick();
    }

    private final Listener listener;

    public OnLongClickListener(Listener listener) {
        this.listener = listener;
    }

    @Override
    public boolean onLongClick(View view) {
        return listener._internalCallbackOnLongClick();
    }
}
