package android.databinding;

import android.view.ViewStub;

/**
 * Stand-in for the data binding runtime's ViewStubProxy: e is the binding that holds the stub and
 * b the binding of the layout the stub inflates. With no generated binding mapper here, nothing
 * builds a binding for an inflated layout, so b stays null.
 */
public class ViewStubProxy {
    public ViewDataBinding e;
    public ViewDataBinding b;

    public ViewStubProxy(ViewStub viewStub) {
    }
}
