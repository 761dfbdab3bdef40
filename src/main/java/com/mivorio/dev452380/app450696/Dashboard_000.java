/*
 * Lists R.array.activity_000_titles and opens the entry at the same position in
 * R.array.activity_000_classes, so the two arrays must match in order and length.
 */
package com.mivorio.dev452380.app450696;

import android.app.Activity;
import android.app.ListActivity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.ListView;

/** The dashboard the splash opens: one entry for each class in R.array.activity_000_classes. */
public class Dashboard_000 extends ListActivity {
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setListAdapter(new ArrayAdapter<>(this, android.R.layout.simple_list_item_1,
				getResources().getStringArray(R.array.activity_000_titles)));
	}

	/** Starts an Activity entry; any other entry is created and its runIntent(Context) called. */
	@Override
	protected void onListItemClick(ListView list, View view, int position, long id) {
		// Entries are class names relative to getPackageName(), e.g. an entry "Foo" loads the
		// package name followed by ".Foo".
		String name = getPackageName() + "." + getResources().getStringArray(R.array.activity_000_classes)[position];
		try {
			Class<?> entry = Class.forName(name);
			if (Activity.class.isAssignableFrom(entry)) {
				startActivity(new Intent(this, entry));
			} else {
				// Needs a no-argument constructor and a public runIntent(Context); if either is
				// missing, the click ends in the IllegalStateException below.
				Object link = entry.getDeclaredConstructor().newInstance();
				entry.getMethod("runIntent", android.content.Context.class).invoke(link, this);
			}
		} catch (ReflectiveOperationException e) {
			throw new IllegalStateException("Cannot open " + name, e);
		}
	}
}
