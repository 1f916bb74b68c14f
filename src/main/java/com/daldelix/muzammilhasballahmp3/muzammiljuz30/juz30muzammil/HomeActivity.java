/*
 * Launcher screen that lists four audio screens by their title strings and starts the activity
 * matching the tapped row.
 */
package com.daldelix.muzammilhasballahmp3.muzammiljuz30.juz30muzammil;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

/**
 * The launcher: lists the audio screens and opens the one tapped.
 */
public class HomeActivity extends AndromoActivity {

    /**
     * Must keep the same order as the titles given to the adapter below, because the row position
     * indexes this array.
     */
    private static final Class<?>[] SCREENS = {Audio166478.class, Audio166481.class, Audio166482.class, Audio166488.class};

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ListView list = findViewById(R.id.list);
        list.setAdapter(new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, new String[] {
                getString(R.string.Audio166478_activity_title), getString(R.string.Audio166481_activity_title),
                getString(R.string.Audio166482_activity_title), getString(R.string.Audio166488_activity_title)}));
        list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // position comes from the adapter rows, so it maps to SCREENS through their shared
                // order.
                startActivity(new Intent(HomeActivity.this, SCREENS[position]));
            }
        });
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.home);
    }
}
