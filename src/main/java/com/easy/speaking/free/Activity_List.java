/*
 * Lists lesson groups and their lessons in an expandable list, fed by two kinds of CursorLoader on
 * MyContentProvider: loader -1 gives the group cursor, and a loader whose id is a group's _id
 * gives that group's lessons. onLoadFinished hands each cursor to the adapter, using the adapter's
 * map from group _id to list position to place a lessons cursor. Tapping a lesson starts
 * Activity_ConvList with that lesson's fields as extras. On create the screen may also show the
 * help dialog and ask for storage permission.
 */
package com.easy.speaking.free;

import android.Manifest;
import android.app.Activity;
import android.app.LoaderManager;
import android.content.CursorLoader;
import android.content.Intent;
import android.content.Loader;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.ExpandableListView;

public class Activity_List extends Activity implements LoaderManager.LoaderCallbacks<Cursor> {

	private UnitCursorAdapter adapter;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.act_list);

		adapter = new UnitCursorAdapter(this, R.layout.item_list_group,
				new int[] { R.id.item_unitgroup_name }, R.layout.item_list_entry);
		ExpandableListView listView = (ExpandableListView) findViewById(R.id.unitlist_listview);
		listView.setAdapter(adapter);
		listView.setOnChildClickListener(new ExpandableListView.OnChildClickListener() {
			public boolean onChildClick(ExpandableListView parent, View v,
					int groupPosition, int childPosition, long id) {
				// The indices follow the child projection in onCreateLoader: 0 _id, 1 name, 4
				// NormalAudio, 5 SlowAudio, 6 download. "downloaded" is true only for the exact
				// text "true", so null and "false" both give false.
				Cursor lesson = adapter.getChild(groupPosition, childPosition);
				Intent intent = new Intent(Activity_List.this, Activity_ConvList.class);
				intent.putExtra("lessonId", lesson.getInt(0));
				intent.putExtra("title", lesson.getString(1));
				intent.putExtra("normal", lesson.getString(4));
				intent.putExtra("slow", lesson.getString(5));
				intent.putExtra("downloaded", "true".equals(lesson.getString(6)));
				startActivity(intent);
				// Returning true tells the list that the click was handled.
				return true;
			}
		});
		// -1 marks the group loader; onCreateLoader and onLoadFinished both branch on it.
		getLoaderManager().initLoader(-1, null, this);

		// A missing key reads as 0, so help appears on every start until the value 1 is stored.
		if (PreferenceManager.getDefaultSharedPreferences(this).getInt("Don'tShow", 0) != 1)
			new HelpDialogFragment().show(getFragmentManager(), "Help");
		// The download button needs this permission and does not ask for it itself.
		if (Build.VERSION.SDK_INT >= 23
				&& checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED)
			requestPermissions(new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE }, 0);
	}

	/**
	 * Loader id -1 loads the groups; any other id is a group's _id and loads its lessons. Both put
	 * the column of the chosen font at index 3, where UnitCursorAdapter reads it.
	 */
	@Override
	public Loader<Cursor> onCreateLoader(int loaderId, Bundle args) {
		// The stored font name is used as a column name in both projections, so it must name a
		// real column.
		String font = getSharedPreferences("SpeakEnglish", MODE_PRIVATE).getString("font", "WinInnwa");
		if (loaderId == -1)
			return new CursorLoader(this, MyContentProvider.todosUri,
					new String[] { "_id", "name", "groupOrderIndex", font }, null, null, "groupOrderIndex");
		return new CursorLoader(this, Uri.parse(MyContentProvider.todosUri + "/" + loaderId),
				new String[] { "_id", "name", "groupId", font, "NormalAudio", "SlowAudio", "download" },
				"groupId = ?", new String[] { String.valueOf(loaderId) }, null);
	}

	@Override
	public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
		if (loader.getId() == -1) {
			adapter.setGroupCursor(data);
		} else {
			// A lessons cursor whose group id has no entry in the adapter's map is never handed to
			// the adapter.
			Integer groupPos = adapter.getGroupPositions().get(loader.getId());
			if (groupPos != null)
				adapter.setChildrenCursor(groupPos, data);
		}
	}

	@Override
	public void onLoaderReset(Loader<Cursor> loader) {
		// Only the group loader's reset clears a cursor here; resets of child loaders do nothing.
		if (loader.getId() == -1)
			adapter.setGroupCursor(null);
	}
}
