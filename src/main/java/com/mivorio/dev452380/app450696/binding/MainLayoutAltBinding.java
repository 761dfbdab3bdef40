/*
 * Binding for a main screen layout that looks up ten views by slot in one pass and exposes them as
 * fields: the drawer and coordinator roots, the background image, the banner and ad views, and two
 * ViewStubs wrapped in proxies. It declares no variables and observes nothing, so its dirty flag
 * only records whether a rebind is pending. Executing bindings clears that flag and passes
 * execution on to whichever stub layouts have already been inflated. The constructor ends with
 * invalidateAll, so a first rebind is always requested.
 */
package com.mivorio.dev452380.app450696.binding;

import android.databinding.DataBindingComponent;
import android.databinding.ViewDataBinding;
import android.databinding.ViewStubProxy;
import android.support.design.widget.CoordinatorLayout;
import android.support.v4.widget.DrawerLayout;
import android.support.v4.widget.Space;
import android.util.SparseIntArray;
import android.view.View;
import android.view.ViewStub;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.mivorio.dev452380.app450696.R;

public final class MainLayoutAltBinding extends ViewDataBinding {
    private static final ViewDataBinding.IncludedLayouts sIncludes = null;

    /**
     * Maps view ids to their slots in the array from mapBindings. Slots 0 and 1 (drawer and
     * coordinator) are not listed here, and the constructor clears their tags after lookup.
     */
    private static final SparseIntArray sViewsWithIds = new SparseIntArray();
    public final ViewStubProxy appBarStub;
    public final ImageView backgroundImage;
    public final FrameLayout contentAdLayout;
    public final View bannerDivider;
    public final View bannerScrim;
    public final Space bannerScrimStart;
    public final LinearLayout bannerAdStaticContainer;
    public final DrawerLayout drawerLayout;
    public final CoordinatorLayout coordinatorLayout;
    public final ViewStubProxy musicControlsStub;
    /**
     * -1 sets every bit, so hasPendingBindings reports true even before the constructor's
     * invalidateAll runs.
     */
    private long dirtyFlags = -1L;

    static {
        sViewsWithIds.put(R.id.background_image, 2);
        sViewsWithIds.put(R.id.app_bar, 3);
        sViewsWithIds.put(R.id.music_controls, 4);
        sViewsWithIds.put(R.id.bannerScrimStart, 5);
        sViewsWithIds.put(R.id.bannerScrim, 6);
        sViewsWithIds.put(R.id.bannerDivider, 7);
        sViewsWithIds.put(R.id.bannerAdStaticContainer, 8);
        sViewsWithIds.put(R.id.contentAdLayout, 9);
    }

    public MainLayoutAltBinding(DataBindingComponent bindingComponent, View view) {
        super(bindingComponent, view, 0);
        // 10 is the slot count, indexes 0 to 9, matching the highest slot 9 in sViewsWithIds.
        Object[] bindings = mapBindings(bindingComponent, view, 10, sIncludes, sViewsWithIds);
        // Each ViewStub is wrapped in a proxy, which is pointed back at this binding right after.
        this.appBarStub = new ViewStubProxy((ViewStub)bindings[3]);
        this.appBarStub.setContainingBinding(this);
        this.backgroundImage = (ImageView) bindings[2];
        this.contentAdLayout = (FrameLayout) bindings[9];
        this.bannerDivider = (View) bindings[7];
        this.bannerScrim = (View) bindings[6];
        this.bannerScrimStart = (Space) bindings[5];
        this.bannerAdStaticContainer = (LinearLayout) bindings[8];
        this.drawerLayout = (DrawerLayout) bindings[0];
        // The tag is cleared once the view has been mapped. setRootTag later ties the root view to
        // this binding.
        this.drawerLayout.setTag(null);
        this.coordinatorLayout = (CoordinatorLayout) bindings[1];
        this.coordinatorLayout.setTag(null);
        this.musicControlsStub = new ViewStubProxy((ViewStub)bindings[4]);
        this.musicControlsStub.setContainingBinding(this);
        // Runs after every field is assigned, so the binding is complete by the time it is
        // attached to the root.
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
            // The flag is cleared under the lock before the stubs are handled, so a change that
            // arrives during that work marks the binding dirty again.
            this.dirtyFlags = 0;
        }

        // A stub with no binding yet is skipped.
        if (this.appBarStub.getBinding() != null) {
            // executeBindingsOn runs the inflated stub's own pending bindings now, as part of this
            // pass.
            executeBindingsOn(this.appBarStub.getBinding());
        }
        if (this.musicControlsStub.getBinding() != null) {
            executeBindingsOn(this.musicControlsStub.getBinding());
        }
    }

    @Override
    public final void invalidateAll() {
        synchronized (this) {
            // Only bit 1 is ever used here. It marks the whole binding as needing a pass.
            this.dirtyFlags = 1L;
        }
        // Asks for executeBindings to run later, not inline.
        requestRebind();
    }

    @Override
    public final boolean onFieldChange(int localFieldId, int fieldId) {
        // The constructor registers no observables (count 0), so this never marks the binding
        // dirty.
        return false;
    }

    @Override
    public final boolean setVariable(int variableId, Object value) {
        // Every variable id is reported as accepted, but no value is kept.
        return true;
    }
}
