package android.databinding;

/** Stand-in for the data binding runtime's ObservableInt: a holds the value the bindings read. */
public class ObservableInt {
    public int a;
}
