/*
 * Builds its screen in code, without a layout. The string resources in TITLES become the list
 * rows, and tapping row i starts the activity at position i in SCREENS.
 */
package com.cynelia.maulidnabimp3offline;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

/** The launcher: lists the three audio screens by their titles and opens the one tapped. */
public class HomeActivity extends AppCompatActivity {
    /**
     * Parallel to TITLES: row i opens entry i here, so both arrays must keep the same length and
     * order.
     */
    private static final Class<?>[] SCREENS = {Audio547162.class, Audio547181.class, Audio547190.class};
    private static final int[] TITLES = {
            R.string.Audio547162_activity_title, R.string.Audio547181_activity_title, R.string.Audio547190_activity_title};

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        String[] titles = new String[TITLES.length];
        for (int i = 0; i < TITLES.length; i++) {
            // Titles are resolved once, in onCreate, in the current locale.
            titles[i] = getString(TITLES[i]);
        }
        ListView list = new ListView(this);
        list.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, titles));
        list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // position indexes SCREENS directly; this holds because the adapter has exactly
                // TITLES.length rows.
                startActivity(new Intent(HomeActivity.this, SCREENS[position]));
            }
        });
        setContentView(list);
    }
}
