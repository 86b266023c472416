package com.pritetix.mihrajanatecha3if;

import android.os.Bundle;
import android.support.v7.preference.PreferenceFragmentCompat;

/**
 * The override of onCreatePreferences is declared final with an empty body, so subclasses cannot replace it.
 */
public class AndromoPreferencesFragment extends PreferenceFragmentCompat {

    @Override
    public final void onCreatePreferences(Bundle savedInstanceState, String rootKey) {

    }

}
