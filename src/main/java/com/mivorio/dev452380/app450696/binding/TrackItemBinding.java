/*
 * Binding for a track row that maps a root ConstraintLayout, a tinted icon, a title TextView and a
 * guideline, and routes row clicks and long clicks through callback objects back to this binding.
 * setVariable stores the model, the count, the item and other values, registers the observable
 * ones, sets dirty bits and requests a rebind. executeBindings then reads those bits to pick which
 * views to update: bit 32 from invalidateAll attaches the listeners, bits 1 and 32 refresh the
 * title, and bits 1, 4 and 32 retint the icon. Clicks reach the listeners on whichever model is
 * current, together with the current item.
 */
package com.mivorio.dev452380.app450696.binding;

import android.content.res.ColorStateList;
import android.databinding.DataBindingComponent;
import android.databinding.ObservableInt;
import android.databinding.ViewDataBinding;
import android.support.constraint.ConstraintLayout;
import android.support.constraint.Guideline;
import android.util.SparseIntArray;
import android.view.View;
import android.widget.TextView;

import com.mivorio.dev452380.app450696.ItemData;
import com.mivorio.dev452380.app450696.ItemModel;
import com.mivorio.dev452380.app450696.R;
import com.mivorio.dev452380.app450696.TintableImageView;
import com.mivorio.dev452380.app450696.TrackInfo;
import com.mivorio.dev452380.app450696.generated.callback.OnClickListener;
import com.mivorio.dev452380.app450696.generated.callback.OnLongClickListener;

public class TrackItemBinding extends ViewDataBinding implements OnClickListener.Listener, OnLongClickListener.Listener {
    private static final ViewDataBinding.IncludedLayouts sIncludes;

    /**
     * Only the guideline is found by id, in slot 3. Slots 0 to 2 are the root, icon and title,
     * whose tags are cleared after lookup.
     */
    private static final SparseIntArray sViewsWithIds;
    public final Guideline guideline;
    public final TintableImageView icon;
    public final ConstraintLayout root;
    public final TextView title;
    /**
     * Created once in the constructor and attached to the root only on passes that carry bit 32.
     */
    private final View.OnClickListener clickListener;
    private final View.OnLongClickListener longClickListener;
    private TrackItemBinding nestedBinding;
    private TrackInfo itemModel;
    private ItemData item;
    private int position;
    private ObservableInt countValue;
    /**
     * -1 sets every bit, so a binding is pending before the first pass.
     */
    private long dirtyFlags = -1L;

    static {
        sIncludes = null;
        sViewsWithIds = new SparseIntArray();
        sViewsWithIds.put(R.id.guideline, 3);
    }

    public TrackItemBinding(DataBindingComponent bindingComponent, View view) {
        // Three observed slots. setVariable registers the model in slot 0 and countValue in slot
        // 2, which onFieldChange maps to bits 1 and 4.
        super(bindingComponent, view, 3);
        // Four slots, indexes 0 to 3, with the guideline at the top index.
        Object[] bindings = mapBindings(bindingComponent, view, 4, sIncludes, sViewsWithIds);
        this.guideline = (Guideline) bindings[3];
        this.icon = (TintableImageView) bindings[1];
        this.icon.setTag(null);
        this.root = (ConstraintLayout) bindings[0];
        this.root.setTag(null);
        this.title = (TextView) bindings[2];
        this.title.setTag(null);
        setRootTag(view);
        // Both listeners are built before invalidateAll, so they exist before the first pass
        // attaches them.
        this.longClickListener = new OnLongClickListener(this);
        this.clickListener = new OnClickListener(this);
        invalidateAll();
    }

    @Override
    public final boolean hasPendingBindings() {
        synchronized (this) {
            return this.dirtyFlags != 0;
        }
    }

    @Override
    public final void executeBindings() {
        long dirtyFlags;
        int count = 0;
        CharSequence title = null;
        synchronized (this) {
            // The flags are copied to a local and cleared in one locked step. A change that lands
            // after this sets fresh bits for the next pass instead of being wiped out.
            dirtyFlags = this.dirtyFlags;
            this.dirtyFlags = 0;
        }
        TrackInfo itemModel = this.itemModel;
        ObservableInt countValue = this.countValue;
        int color = 0;
        // 37 is 32 | 4 | 1: a full rebind, a count change or a model change. For example, after
        // setVariable(4, ...) the flags are 4: 4 & 37 = 4, so the tint is recomputed, while 4 & 33
        // = 0 leaves the title alone.
        if ((dirtyFlags & 37L) != 0) {
            if ((dirtyFlags & 33L) != 0 && itemModel != null) {
                title = itemModel.title;
            }
            // A null model gives colour 0, and count stays 0 when countValue is null, so the tint
            // call still runs with defaults.
            color = itemModel != null ? itemModel.color : 0;
            if (countValue != null) {
                count = countValue.get();
            }
        }
        if ((dirtyFlags & 37L) != 0) {
            // ColorStateList.valueOf wraps count as a list holding one colour for every state.
            TintableImageView.setTint(this.icon, color, ColorStateList.valueOf(count));
        }
        // Only bit 32 attaches the listeners; it is set by invalidateAll, including the one in the
        // constructor. Later model or count changes do not attach them again.
        if ((dirtyFlags & 32L) != 0) {
            this.root.setOnClickListener(this.clickListener);
            this.root.setOnLongClickListener(this.longClickListener);
        }
        if ((dirtyFlags & 33L) != 0) {
            TextView titleView = this.title;
            CharSequence oldText = titleView.getText();
            // Skips the update when both refer to the same object, or when the new title is null
            // and the old text is empty. For example, with a null title and old text "" nothing
            // happens. With "Abc" against a separate "Abc", the loop below finds no difference and
            // setText is not called.
            if (title != oldText && (title != null || oldText.length() != 0)) {
                // Only update the text when its contents actually changed.
                boolean changed = true;
                // If exactly one side is null, this test fails and changed stays true.
                if ((title == null) == (oldText == null)) {
                    if (title == null) {
                        changed = false;
                    } else if (title.length() == oldText.length()) {
                        changed = false;
                        for (int index = 0; index < title.length(); index++) {
                            if (title.charAt(index) != oldText.charAt(index)) {
                                changed = true;
                                break;
                            }
                        }
                    }
                }
                if (changed) {
                    titleView.setText(title);
                }
            }
        }
    }

    @Override
    public final boolean setVariable(int variableId, Object value) {
        // Ids 8, 4 and 48 each set their own bit (1, 4 or 16), notify a property change under the
        // same id and request a rebind. Ids 35 and 14 only store their value. Any other id returns
        // false.
        boolean variableSet = true;
        if (8 == variableId) {
            TrackInfo itemModel = (TrackInfo) value;
            // Replaces whatever was observed in slot 0 before the field is reassigned, so later
            // changes to the new model arrive through onFieldChange.
            updateRegistration(0, itemModel);
            this.itemModel = itemModel;
            synchronized (this) {
                this.dirtyFlags |= 1L;
            }
            notifyPropertyChanged(8);
            super.requestRebind();
        } else if (35 == variableId) {
            this.nestedBinding = (TrackItemBinding) value;
        } else if (4 == variableId) {
            updateRegistration(2, (ObservableInt) value);
            this.countValue = (ObservableInt) value;
            synchronized (this) {
                this.dirtyFlags |= 4L;
            }
            notifyPropertyChanged(4);
            super.requestRebind();
        } else if (14 == variableId) {
            // A null value here throws NullPointerException on unboxing.
            this.position = (Integer) value;
        } else if (48 == variableId) {
            // The item is read only by the click callback, at click time. Its bit 16 is not part
            // of any mask in executeBindings, but it still counts toward hasPendingBindings.
            this.item = (ItemData) value;
            synchronized (this) {
                this.dirtyFlags |= 16L;
            }
            notifyPropertyChanged(48);
            super.requestRebind();
        } else {
            variableSet = false;
        }
        return variableSet;
    }

    @Override
    public final void invalidateAll() {
        synchronized (this) {
            // 32 replaces any bits already set rather than adding to them. Because 32 is included
            // in the masks 37 and 33 and is tested on its own, every view update still runs on the
            // next pass.
            this.dirtyFlags = 32L;
        }
        requestRebind();
    }

    @Override
    public final boolean onFieldChange(int localFieldId, int fieldId) {
        // Each slot, 0, 1 or 2, sets bit 1, 2 or 4 respectively, and only when fieldId is 0,
        // meaning the whole observed object changed.
        switch (localFieldId) {
            case 0:
                return onChangeItemModel(fieldId);
            case 1:
                return onChangeCount(fieldId);
            case 2:
                return onChangeColor(fieldId);
            default:
                return false;
        }
    }

    private boolean onChangeItemModel(int fieldId) {
        if (fieldId == 0) {
            synchronized (this) {
                this.dirtyFlags |= 1L;
                return true;
            }
        }
        return false;
    }

    private boolean onChangeCount(int fieldId) {
        if (fieldId == 0) {
            synchronized (this) {
                this.dirtyFlags |= 2L;
                return true;
            }
        }
        return false;
    }

    private boolean onChangeColor(int fieldId) {
        if (fieldId == 0) {
            synchronized (this) {
                this.dirtyFlags |= 4L;
                return true;
            }
        }
        return false;
    }

    // Click callback: forwards the click to the model's item click listener.
    @Override
    public final void _internalCallbackOnClick(View view) {
        // Uses the model and item held at the moment of the click, and passes the item even if it
        // is null.
        ItemModel itemModel = this.itemModel;
        if (itemModel != null
                && itemModel.onItemClickListener != null) {
            itemModel.onItemClickListener.onItemClick(view, this.item);
        }
    }

    // Long-click callback: delegates to the model's long-click listener, if any.
    @Override
    public final boolean _internalCallbackOnLongClick() {
        // Returns false when there is no model or no long-click listener. Otherwise it returns
        // whatever the listener returns.
        ItemModel itemModel = this.itemModel;
        return itemModel != null
                && itemModel.onItemLongClickListener != null
                && itemModel.onItemLongClickListener.onItemLongClick();
    }
}
