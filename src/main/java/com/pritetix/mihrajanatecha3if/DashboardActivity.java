package com.pritetix.mihrajanatecha3if;

/** Base of the dashboard screens, the ones that list other screens to open. */
public abstract class DashboardActivity extends AndromoActivity {
}
