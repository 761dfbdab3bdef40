package android.databinding;

import android.view.ViewStub;

/**
 * Stand-in for the data binding runtime's ViewStubProxy: it knows the binding that holds the stub,
 * and getBinding gives the binding of the layout the stub inflates. With no generated binding mapper
 * here, nothing builds a binding for an inflated layout, so getBinding returns null.
 */
public class ViewStubProxy {
    private ViewDataBinding containingBinding;
    private ViewDataBinding binding;

    /**
     * Ignores the stub, unlike the library class, which keeps it and listens for its inflation.
     */
    public ViewStubProxy(ViewStub viewStub) {
    }

    public void setContainingBinding(ViewDataBinding containingBinding) {
        this.containingBinding = containingBinding;
    }

    public ViewDataBinding getBinding() {
        return binding;
    }
}
