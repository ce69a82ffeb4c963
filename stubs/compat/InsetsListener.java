// Stand-in for Capacitor's edge-to-edge insets listener: keeps the view clear of the given inset types.
package compat;

import android.graphics.Insets;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowInsets;

public final class InsetsListener implements View.OnApplyWindowInsetsListener {
    /** WindowInsets.Type bits: 1 status bars, 2 navigation bars, 4 caption bar, 8 keyboard. */
    public final int types;

    public InsetsListener(int types) {
        this.types = types;
    }

    @Override
    public WindowInsets onApplyWindowInsets(View view, WindowInsets windowInsets) {
        Insets insets = windowInsets.getInsets(types);
        ViewGroup.MarginLayoutParams params = (ViewGroup.MarginLayoutParams) view.getLayoutParams();
        params.setMargins(insets.left, insets.top, insets.right, insets.bottom);
        view.setLayoutParams(params);
        return WindowInsets.CONSUMED;
    }
}
