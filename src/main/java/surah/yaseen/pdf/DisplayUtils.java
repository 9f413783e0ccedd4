/*
 * Converts a fixed 600 dp width to pixels and tests the current screen width against it.
 */
package surah.yaseen.pdf;

import android.content.Context;
import android.util.TypedValue;

public final class DisplayUtils {

    /**
     * The usual tablet breakpoint, in dp.
     */
    private static final int BASE_WIDTH_DP = 600;

    private DisplayUtils() {
    }

    /**
     * The width, in pixels of this display, that a desired span count is laid out for.
     */
    public static int getBaseWidth(Context context) {
        // At a density of 2.0, 600 dp gives 1200 pixels; the cast drops any fraction.
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, BASE_WIDTH_DP,
                context.getResources().getDisplayMetrics());
    }

    /**
     * True when the screen is currently at least the base width wide.
     */
    public static boolean isWideScreen(Context context) {
        return context.getResources().getConfiguration().screenWidthDp >= BASE_WIDTH_DP;
    }
}
