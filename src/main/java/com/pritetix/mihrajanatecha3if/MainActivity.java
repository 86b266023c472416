/*
 * Shows the dashboard layout with one list row per title, and opens the matching screen by class
 * name when a row is tapped.
 */
package com.pritetix.mihrajanatecha3if;

import android.content.Intent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

/** The launcher: lists the player screens by title; a row opens its screen. */
public class MainActivity extends ActionBarListDashboardActivity {

    @Override
    protected void setContentView() {
        setContentView(R.layout.dashboard);
        ListView list = (ListView) findViewById(R.id.list);
        list.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_list_item_1,
                getResources().getStringArray(R.array.dashboard_titles)));
        list.setOnItemClickListener(this);
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // The row position indexes the class array, so dashboard_titles and dashboard_classes must
        // list the screens in the same order; row 2 opens the third class name.
        String screen = getResources().getStringArray(R.array.dashboard_classes)[position];
        startActivity(new Intent().setClassName(this, screen));
    }
}
