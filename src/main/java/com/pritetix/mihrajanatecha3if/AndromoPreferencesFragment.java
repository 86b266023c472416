package com.pritetix.mihrajanatecha3if;

import android.support.v7.preference.PreferenceFragmentCompat;

/**
 * The override of a() is declared final with an empty body, so subclasses cannot replace it.
 */
public class AndromoPreferencesFragment extends PreferenceFragmentCompat {

    @Override
    public final void a() {

    }

}
