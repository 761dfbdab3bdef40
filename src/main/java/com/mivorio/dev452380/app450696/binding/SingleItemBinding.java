/*
 * Binding for a single item row whose only mapped view is the root LinearLayout. setVariable
 * stores nine kinds of value by variable id into plain fields, but it registers no observables and
 * sets no dirty bits. executeBindings writes nothing to the view and only clears the flags.
 * onFieldChange still records one change bit per observed slot (1 to 16), invalidateAll sets bit
 * 512, and hasPendingBindings reports whether any bit remains.
 */
package com.mivorio.dev452380.app450696.binding;

import android.databinding.DataBindingComponent;
import android.databinding.ObservableBoolean;
import android.databinding.ObservableInt;
import android.databinding.ViewDataBinding;
import android.util.SparseIntArray;
import android.view.View;
import android.widget.LinearLayout;

import com.mivorio.dev452380.app450696.ItemData;
import com.mivorio.dev452380.app450696.ItemModel;

public final class SingleItemBinding extends ViewDataBinding {
    /**
     * Both tables are null: there are no included layouts and no lookups by id, so the one slot
     * mapBindings fills is the root.
     */
    private static final ViewDataBinding.IncludedLayouts sIncludes;
    private static final SparseIntArray sViewsWithIds;

    public final LinearLayout root;
    private ItemModel itemModel;
    private ObservableBoolean visibleFlag;
    private ViewDataBinding nestedBinding;
    private ObservableInt countValue;
    private ObservableInt alphaValue;
    private String title;
    private int iconColor;
    private int position;
    private ItemData item;
    /**
     * -1 keeps every bit pending until the first executeBindings clears it.
     */
    private long dirtyFlags = -1L;

    static {
        sIncludes = null;
        sViewsWithIds = null;
    }

    public SingleItemBinding(DataBindingComponent bindingComponent, View view) {
        // Tracks five observed slots, matching the ids 0 to 4 that onFieldChange dispatches.
        super(bindingComponent, view, 5);
        // One slot, index 0, which holds the root view.
        this.root = (LinearLayout) mapBindings(bindingComponent, view, 1, sIncludes, sViewsWithIds)[0];
        this.root.setTag(null);
        setRootTag(view);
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
        synchronized (this) {
            // The stored variables are not applied to any view here.
            this.dirtyFlags = 0;
        }
    }

    @Override
    public final boolean setVariable(int variableId, Object value) {
        // Each matched id stores its value through a cast, so a value of the wrong type throws
        // ClassCastException. For ids 52 and 14, a null value throws NullPointerException on
        // unboxing. Unmatched ids return false and change nothing.
        if (8 == variableId) {
            this.itemModel = (ItemModel) value;
        } else if (32 == variableId) {
            this.visibleFlag = (ObservableBoolean) value;
        } else if (35 == variableId) {
            this.nestedBinding = (ViewDataBinding) value;
        } else if (38 == variableId) {
            this.countValue = (ObservableInt) value;
        } else if (4 == variableId) {
            this.alphaValue = (ObservableInt) value;
        } else if (11 == variableId) {
            this.title = (String) value;
        } else if (52 == variableId) {
            this.iconColor = (Integer) value;
        } else if (14 == variableId) {
            this.position = (Integer) value;
        } else if (48 == variableId) {
            this.item = (ItemData) value;
        } else {
            return false;
        }
        return true;
    }

    @Override
    public final void invalidateAll() {
        synchronized (this) {
            // 512 is a bit that none of the change handlers set, so it flags the whole binding
            // rather than a single field. It replaces any bits already set instead of adding to
            // them.
            this.dirtyFlags = 512L;
        }
        requestRebind();
    }

    @Override
    public final boolean onFieldChange(int localFieldId, int fieldId) {
        // localFieldId picks the observed slot. Each handler sets its own bit (1, 2, 4, 8 or 16), and
        // only when the field id is 0.
        switch (localFieldId) {
            case 0:
                return onChangeItemModel(fieldId);
            case 1:
                return onChangeVisible(fieldId);
            case 2:
                return onChangeNested(fieldId);
            case 3:
                return onChangeCount(fieldId);
            case 4:
                return onChangeTitle(fieldId);
            default:
                return false;
        }
    }

    /**
     * Field id 0 means the observed object as a whole changed. Any other field id returns false
     * and leaves the flags as they are.
     */
    private boolean onChangeItemModel(int fieldId) {
        if (fieldId == 0) {
            synchronized (this) {
                this.dirtyFlags |= 1L;
                return true;
            }
        }
        return false;
    }

    /**
     * Same rule for slot 1, recorded as bit 2.
     */
    private boolean onChangeVisible(int fieldId) {
        if (fieldId == 0) {
            synchronized (this) {
                this.dirtyFlags |= 2L;
                return true;
            }
        }
        return false;
    }

    /**
     * Slot 2 records bit 4 under the same rule.
     */
    private boolean onChangeNested(int fieldId) {
        if (fieldId == 0) {
            synchronized (this) {
                this.dirtyFlags |= 4L;
                return true;
            }
        }
        return false;
    }

    /**
     * Slot 3 records bit 8.
     */
    private boolean onChangeCount(int fieldId) {
        if (fieldId == 0) {
            synchronized (this) {
                this.dirtyFlags |= 8L;
                return true;
            }
        }
        return false;
    }

    /**
     * Slot 4 records bit 16, the highest of the per-field bits.
     */
    private boolean onChangeTitle(int fieldId) {
        if (fieldId == 0) {
            synchronized (this) {
                this.dirtyFlags |= 16L;
                return true;
            }
        }
        return false;
    }
}
