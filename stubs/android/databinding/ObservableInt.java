package android.databinding;

/** Stand-in for the data binding runtime's ObservableInt: get returns the value the bindings read. */
public class ObservableInt {
    private int value;

    public int get() {
        // Always 0 in this stub, which has no way to set a value, unlike the library class.
        return value;
    }
}
