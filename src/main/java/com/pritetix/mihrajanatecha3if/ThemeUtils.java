package com.pritetix.mihrajanatecha3if;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.util.TypedValue;

/** Colours and resources read from the theme, and the colours the player controls derive from the toolbar's. */
public final class ThemeUtils {

    private ThemeUtils() {
    }

    /** The colour a theme attribute holds. */
    public static int resolveColor(Context context, int attr) {
        TypedValue value = new TypedValue();
        context.getTheme().resolveAttribute(attr, value, true);
        return value.data;
    }

    /** The resource a theme attribute names; 0 when it names none. */
    public static int resolveResourceId(Context context, int attr) {
        TypedValue value = new TypedValue();
        return context.getTheme().resolveAttribute(attr, value, false) && value.type == TypedValue.TYPE_REFERENCE ? value.data : 0;
    }

    /** The toolbar's colour: colorPrimary as the toolbar theme sets it. */
    public static int getToolbarColor(Context context, int themeRes) {
        TypedArray values = context.obtainStyledAttributes(themeRes, new int[] {R.attr.colorPrimary});
        try {
            return values.getColor(0, resolveColor(context, R.attr.colorPrimary));
        } finally {
            values.recycle();
        }
    }

    /** White on a dark toolbar, black on a light one. */
    public static int getContrastColor(int toolbarColor) {
        double luminance = (0.299 * Color.red(toolbarColor) + 0.587 * Color.green(toolbarColor)
                + 0.114 * Color.blue(toolbarColor)) / 255;
        return luminance > 0.5 ? Color.BLACK : Color.WHITE;
    }

    /** Halfway between the accent and the toolbar's colour. */
    public static int getInactiveColor(int toolbarColor, int accentColor) {
        return Color.rgb((Color.red(toolbarColor) + Color.red(accentColor)) / 2,
                (Color.green(toolbarColor) + Color.green(accentColor)) / 2,
                (Color.blue(toolbarColor) + Color.blue(accentColor)) / 2);
    }
}
