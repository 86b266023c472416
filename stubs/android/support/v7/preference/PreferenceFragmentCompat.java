package android.support.v7.preference;

import android.os.Bundle;

/**
 * Stand-in for the support library's PreferenceFragmentCompat over the framework
 * PreferenceFragment. onCreatePreferences is where a subclass adds its preferences; it runs when
 * the fragment is created, with no root key.
 */
public abstract class PreferenceFragmentCompat extends android.preference.PreferenceFragment {

    public abstract void onCreatePreferences(Bundle savedInstanceState, String rootKey);

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        onCreatePreferences(savedInstanceState, null);
    }
}
