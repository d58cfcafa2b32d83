/*
 * Draws page indicator dots into a LinearLayout and rebuilds them from scratch on each call.
 */
package dk.velberel.commonmodules.logincomponent.utils;

import android.graphics.drawable.GradientDrawable;
import android.view.View;
import android.widget.LinearLayout;

import dk.velberel.commonmodules.logincomponent.utils.helpers.UtilsHelper;

public class ViewUtils {

    public static final int DOT_SELECTED_COLOUR = 0xFF1E5AA8;
    public static final int DOT_COLOUR = 0xFFBDBDBD;

    /**
     * Rebuilds the holder's page dots: count dots, the one at selected marked. showHolder decides
     * whether the holder is shown.
     */
    public static void changeDot(int count, LinearLayout holder, int selected, boolean showHolder) {
        // Removing the old views first keeps repeated calls from piling up dots.
        holder.removeAllViews();
        int size = UtilsHelper.dpToPx(8);

        for (int i = 0; i < count; i++) {
            GradientDrawable dot = new GradientDrawable();
            dot.setShape(GradientDrawable.OVAL);
            // A selected index outside 0 to count-1 leaves every dot unmarked, and a count of 0
            // leaves the holder empty.
            dot.setColor(i == selected ? DOT_SELECTED_COLOUR : DOT_COLOUR);

            View dotView = new View(holder.getContext());
            dotView.setBackground(dot);
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(size, size);
            // Each dot gets half its size as a margin on every side, so neighbouring dots sit one
            // dot size apart.
            params.setMargins(size / 2, size / 2, size / 2, size / 2);
            holder.addView(dotView, params);
        }

        holder.setVisibility(showHolder ? View.VISIBLE : View.GONE);
    }
}
