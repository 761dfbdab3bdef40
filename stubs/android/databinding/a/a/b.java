package android.databinding.a.a;

import android.view.View;

/**
 * Stand-in for data binding's generated long-click callback (OnLongClickListener): it hands each
 * long click to its listener and returns whether the listener consumed it.
 */
public final class b implements View.OnLongClickListener {

    public interface a_2 {
        boolean a();
    }

    private final a_2 listener;

    public b(a_2 listener) {
        this.listener = listener;
    }

    @Override
    public boolean onLongClick(View view) {
        return listener.a();
    }
}
