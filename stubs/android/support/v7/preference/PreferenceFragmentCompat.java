package android.support.v7.preference;

import android.os.Bundle;

/**
 * Stand-in for the support library's PreferenceFragmentCompat over the framework
 * PreferenceFragment. Its obfuscated hook a() is where a subclass adds its preferences; it runs
 * when the fragment is created.
 */
public abstract class PreferenceFragmentCompat extends android.preference.PreferenceFragment {

    public abstract void a();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        a();
    }
}
