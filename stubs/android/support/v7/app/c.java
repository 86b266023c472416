package android.support.v7.app;

import android.content.Context;
import android.content.DialogInterface;
import android.view.View;

/**
 * Stand-in for the support library's alert dialog, which the app calls under the obfuscated names
 * c (the dialog) and c.a (its builder), over the framework AlertDialog. The builder's names map as
 * the calls read: a() makes the dialog cancelable, a(View) sets its view, b(CharSequence) its
 * message, a(OnClickListener) and b(OnClickListener) the OK and Cancel buttons,
 * a(OnCancelListener) the cancel listener, and b() creates the dialog.
 */
public class c extends android.app.AlertDialog {

    c(Context context) {
        super(context);
    }

    public static class a {

        private final c dialog;

        public a(Context context) {
            dialog = new c(context);
        }

        public a a() {
            dialog.setCancelable(true);
            return this;
        }

        public a a(View view) {
            dialog.setView(view);
            return this;
        }

        public a b(CharSequence message) {
            dialog.setMessage(message);
            return this;
        }

        public a a(DialogInterface.OnClickListener listener) {
            dialog.setButton(BUTTON_POSITIVE, dialog.getContext().getText(android.R.string.ok), listener);
            return this;
        }

        public a b(DialogInterface.OnClickListener listener) {
            dialog.setButton(BUTTON_NEGATIVE, dialog.getContext().getText(android.R.string.cancel), listener);
            return this;
        }

        public a a(DialogInterface.OnCancelListener listener) {
            dialog.setOnCancelListener(listener);
            return this;
        }

        public c b() {
            return dialog;
        }
    }
}
