package android.support.v4.view;

import android.view.MenuItem;
import android.view.View;

/** Stand-in for the support library's MenuItemCompat: the calls the app makes, handed to the framework. */
public final class MenuItemCompat {

    private MenuItemCompat() {
    }

    public static MenuItem setActionView(MenuItem item, int layoutRes) {
        return item.setActionView(layoutRes);
    }

    public static MenuItem setActionView(MenuItem item, View view) {
        return item.setActionView(view);
    }
}
