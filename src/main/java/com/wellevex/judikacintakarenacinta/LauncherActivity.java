/*
 * Builds a plain list from one string array of titles and, on a tap, starts the activity whose
 * class name sits at the same position in a second array.
 */
package com.wellevex.judikacintakarenacinta;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

/**
 * The app's start: lists the playlist screens by their titles and opens the one tapped.
 */
public class LauncherActivity extends AppCompatActivity implements AdapterView.OnItemClickListener {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		ListView list = new ListView(this);
		list.setAdapter(new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1,
				getResources().getStringArray(R.array.launcher_screen_titles)));
		list.setOnItemClickListener(this);
		setContentView(list);
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		try {
			// The classes array is read by the tapped position, so it must have an entry at every
			// title's position, in the same order as the titles array.
			String name = getResources().getStringArray(R.array.launcher_screen_classes)[position];
			startActivity(new Intent(this, Class.forName(name)));
		} catch (ClassNotFoundException e) {
			// That screen is not in this build.
		}
	}
}
