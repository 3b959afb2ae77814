/*
 * Builds the list once in onCreate from the TITLES resource ids, and each tap maps the row
 * position back into SCREENS to start that screen by class name, so the two arrays must stay the
 * same length and in the same order.
 */
package com.fennenix.colinde.craciun;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

/**
 * The start screen: lists the radio screens by their titles and opens the one tapped. It is the
 * parent that every radio screen names in activity_000_classes, so Up leads back here.
 */
public class MainActivity extends AppCompatActivity implements AdapterView.OnItemClickListener {

	/**
	 * Simple class names only; onItemClick puts the app's package name in front, so renaming a
	 * screen class means renaming it here too, or startActivity finds no activity.
	 */
	static final String[] SCREENS = {
			"Radio248932", "Radio250435", "Radio250436", "Radio250437", "Radio250438", "Radio250440",
			"Radio250442", "Radio250443", "Radio250444", "Radio250445", "Radio250446", "Radio250607" };

	private static final int[] TITLES = {
			R.string.Radio248932_activity_title, R.string.Radio250435_activity_title,
			R.string.Radio250436_activity_title, R.string.Radio250437_activity_title,
			R.string.Radio250438_activity_title, R.string.Radio250440_activity_title,
			R.string.Radio250442_activity_title, R.string.Radio250443_activity_title,
			R.string.Radio250444_activity_title, R.string.Radio250445_activity_title,
			R.string.Radio250446_activity_title, R.string.Radio250607_activity_title };

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.launcher);
		setSupportActionBar((Toolbar) findViewById(R.id.toolbar));
		// Titles are resolved in TITLES order, so row i shows TITLES[i] and opens SCREENS[i].
		String[] titles = new String[TITLES.length];
		for (int i = 0; i < TITLES.length; i++) {
			titles[i] = getString(TITLES[i]);
		}
		ListView list = (ListView) findViewById(R.id.list);
		list.setAdapter(new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, titles));
		list.setOnItemClickListener(this);
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		// Position 0, for example, starts the class named by the package name plus ".Radio248932".
		startActivity(new Intent().setClassName(this, getPackageName() + "." + SCREENS[position]));
	}
}
