/*
 * Holds the two public listener slots that a row's click and long click are passed to; either one
 * is null until it is set.
 */
package com.mivorio.dev452380.app450696;

import android.view.View;

/**
 * A list row's model: the listeners its binding hands a click and a long click to.
 */
public class ItemModel {

    public interface OnItemClickListener {
        void onItemClick(View view, ItemData item);
    }

    public interface OnItemLongClickListener {
        boolean onItemLongClick();
    }

    public OnItemClickListener onItemClickListener;
    public OnItemLongClickListener onItemLongClickListener;
}
