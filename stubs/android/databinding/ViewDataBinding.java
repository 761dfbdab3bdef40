package android.databinding;

import android.os.Handler;
import android.os.Looper;
import android.util.SparseIntArray;
import android.view.View;
import android.view.ViewGroup;

/**
 * Stand-in for the data binding runtime's ViewDataBinding (com.android.databinding:library, which
 * only Google's Maven serves), with just the members the app's binding classes call. It maps a
 * view tree into slots, keeps the observed values and runs a pending rebind on the main thread.
 */
public abstract class ViewDataBinding {

    /** The type of the bindings' include tables; none of their layouts includes another. */
    protected static class IncludedLayouts {
    }

    private static final String BINDING_TAG_PREFIX = "binding_";

    private final Object[] localFieldObservers;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private boolean pendingRebind;
    private final Runnable rebindRunnable = new Runnable() {
        @Override
        public void run() {
            synchronized (ViewDataBinding.this) {
                pendingRebind = false;
            }
            executeBindingsOn(ViewDataBinding.this);
        }
    };

    /**
     * Ignores bindingComponent and root, which the library binding keeps; only the slot count is
     * used.
     */
    protected ViewDataBinding(DataBindingComponent bindingComponent, View root, int localFieldCount) {
        this.localFieldObservers = new Object[localFieldCount];
    }

    public abstract boolean hasPendingBindings();

    protected abstract void executeBindings();

    public abstract void invalidateAll();

    public abstract boolean setVariable(int variableId, Object value);

    /** Called when an observed value in a local field slot changes its property fieldId. */
    protected abstract boolean onFieldChange(int localFieldId, int fieldId);

    /**
     * Puts the root in slot 0, each view tagged "binding_N" in slot N and each view whose id
     * viewsWithIds names in that id's slot.
     */
    protected static Object[] mapBindings(DataBindingComponent bindingComponent, View root, int numBindings,
            IncludedLayouts includes, SparseIntArray viewsWithIds) {
        Object[] bindings = new Object[numBindings];
        bindings[0] = root;
        mapBindings(root, bindings, viewsWithIds);
        return bindings;
    }

    private static void mapBindings(View view, Object[] bindings, SparseIntArray viewsWithIds) {
        Object tag = view.getTag();
        if (tag instanceof String && ((String) tag).startsWith(BINDING_TAG_PREFIX)) {
            int index = Integer.parseInt(((String) tag).substring(BINDING_TAG_PREFIX.length()));
            if (bindings[index] == null) {
                bindings[index] = view;
            }
        } else if (viewsWithIds != null && view.getId() != View.NO_ID) {
            int index = viewsWithIds.get(view.getId(), -1);
            if (index >= 0 && bindings[index] == null) {
                bindings[index] = view;
            }
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                mapBindings(group.getChildAt(i), bindings, viewsWithIds);
            }
        }
    }

    protected void setRootTag(View view) {
        view.setTag(this);
    }

    /** Runs executeBindings once on the main thread, however often it is asked for before. */
    protected void requestRebind() {
        synchronized (this) {
            if (pendingRebind) {
                return;
            }
            pendingRebind = true;
        }
        handler.post(rebindRunnable);
    }

    protected static void executeBindingsOn(ViewDataBinding other) {
        if (other.hasPendingBindings()) {
            other.executeBindings();
        }
    }

    /**
     * Keeps observable in local field slot localFieldId. Returns whether the slot held another
     * value before.
     */
    protected boolean updateRegistration(int localFieldId, Object observable) {
        // Only records the value in its slot. Unlike the library, it adds no change listener, so a
        // later change to the observable never reaches onFieldChange.
        if (localFieldObservers[localFieldId] == observable) {
            return false;
        }
        localFieldObservers[localFieldId] = observable;
        return true;
    }

    /**
     * Tells the binding's property-change listeners that fieldId changed. Nothing here registers
     * a listener on a binding, so there is no one to tell.
     */
    public void notifyPropertyChanged(int fieldId) {
    }
}
