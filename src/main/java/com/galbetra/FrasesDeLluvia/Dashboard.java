/*
 * Builds a plain list of screen titles and, on a tap, starts the activity whose class name sits at
 * the same position in SCREENS. The two arrays are parallel: a title's index is the index of the
 * screen it opens.
 */
package com.galbetra.FrasesDeLluvia;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

/** The main screen: lists the app's screens and opens the one tapped. */
public class Dashboard extends AppCompatActivity {

    /**
     * The screens are started by class name, so each name must be an activity declared for this
     * app, or startActivity throws.
     */
    static final String[] SCREENS = {
        "com.galbetra.FrasesDeLluvia.Audio448831", "com.galbetra.FrasesDeLluvia.Audio448832",
        "com.galbetra.FrasesDeLluvia.Gallery180218", "com.galbetra.FrasesDeLluvia.Gallery180219"
    };

    private static final int[] TITLES = {
        R.string.Audio448831_activity_title, R.string.Audio448832_activity_title,
        R.string.Gallery180218_activity_title, R.string.Gallery180219_activity_title
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        String[] titles = new String[TITLES.length];
        for (int i = 0; i < titles.length; i++) {
            titles[i] = getString(TITLES[i]);
        }
        ListView list = new ListView(this);
        list.setAdapter(new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, titles));
        list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The tapped row's position indexes SCREENS directly, so TITLES must never hold
                // more entries than SCREENS.
                startActivity(new Intent().setClassName(Dashboard.this, SCREENS[position]));
            }
        });
        setContentView(list);
    }
}
