package android.support.v7.app;

/**
 * Stand-in for the support library's ActionBar, which the app calls under obfuscated names. Which
 * library method each name stood for is not known; this build maps them onto the framework bar as
 * follows: a() shows the bar, b() shows the title, c(boolean) shows the home icon, a(boolean) shows
 * the Up arrow, b(boolean) enables the home button, a(CharSequence) sets the title.
 */
public class ActionBar {

    private final android.app.ActionBar bar;

    ActionBar(android.app.ActionBar bar) {
        this.bar = bar;
    }

    public void a() {
        bar.show();
    }

    public void b() {
        bar.setDisplayShowTitleEnabled(true);
    }

    public void c(boolean showHome) {
        bar.setDisplayShowHomeEnabled(showHome);
    }

    public void a(boolean homeAsUp) {
        bar.setDisplayHomeAsUpEnabled(homeAsUp);
    }

    public void b(boolean enabled) {
        bar.setHomeButtonEnabled(enabled);
    }

    public void a(CharSequence title) {
        bar.setTitle(title);
    }
}
