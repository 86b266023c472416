/*
 * Abstract dashboard activity base that also handles list item clicks.
 */
package com.pritetix.mihrajanatecha3if;

import android.widget.AdapterView;

public abstract class ActionBarListDashboardActivity extends DashboardActivity implements AdapterView.OnItemClickListener {

}
