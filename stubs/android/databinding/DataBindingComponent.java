package android.databinding;

/**
 * Stand-in for the DataBindingComponent interface that data binding generates per app. The
 * bindings only pass it on.
 */
public interface DataBindingComponent {
}
