package android.databinding;

/** Stand-in for the data binding runtime's ObservableBoolean, which the bindings only cast to. */
public class ObservableBoolean {
}
