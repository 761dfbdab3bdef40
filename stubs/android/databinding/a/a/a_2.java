package android.databinding.a.a;

import android.view.View;

/**
 * Stand-in for data binding's generated click callback (OnClickListener): it hands each click to
 * its listener.
 */
public final class a_2 implements View.OnClickListener {

    public interface a_3 {
        void a(View view);
    }

    private final a_3 listener;

    public a_2(a_3 listener) {
        this.listener = listener;
    }

    @Override
    public void onClick(View view) {
        listener.a(view);
    }
}
