/*
 * Adapts group and child cursors for an expandable list, binding the "name" column plus the text
 * in column 3, drawn in a font chosen from preferences. getChildrenCursor does not query the
 * children itself. It records the group's position, starts the host activity's loader keyed by the
 * group id and returns null. The host must be an Activity_List or an Activity_ConvList, because it
 * supplies the LoaderManager and receives the loader callbacks.
 */
package com.easy.speaking.free;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Loader;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Typeface;
import android.view.View;
import android.widget.SimpleCursorTreeAdapter;
import android.widget.TextView;

import java.util.HashMap;

public class UnitCursorAdapter extends SimpleCursorTreeAdapter {
	private final String tag = getClass().getSimpleName();

	// group id -> group position
	protected final HashMap<Integer, Integer> groupPositions;
	/**
	 * Exactly one of these two fields is non-null, chosen by the context type in the constructor.
	 * Any other context makes the cast fail.
	 */
	private Activity_List activityList = null;
	private Activity_ConvList convActivity = null;
	
	private final static String[] groupFromColumns = new String[] { "name" };
	private Typeface typeface = null;

	public UnitCursorAdapter(Context context, int layout,
			int[] groupViewIds, int childLayout) {
		super(context, // context
				null, // Cursor
				layout, // collapsed group layout
				layout, // expanded group layout
				groupFromColumns, // group columns to bind
				groupViewIds, // group views to bind to
				childLayout, // child layout
				childLayout, // last child layout
				new String[] { "name" }, // child columns to bind
				new int[] { R.id.item_unit_name }); // child views to bind to

		if (context instanceof Activity_List) {
			activityList = (Activity_List) context;
			convActivity = null;
		} else {
			convActivity = (Activity_ConvList) context;
			activityList = null;
		}
		groupPositions = new HashMap<Integer, Integer>();
		
		SharedPreferences myPreferences = context.getSharedPreferences(
				"SpeakEnglish", Context.MODE_PRIVATE);
		// The "font" value in the "SpeakEnglish" preferences picks one of four bundled fonts. An
		// unknown value leaves typeface null, and setTypeface(null, BOLD) then uses the default
		// bold face.
		String appFont = myPreferences.getString("font", "WinInnwa");
		if (appFont.equals("WinInnwa")) {
			typeface = Typeface.createFromAsset(context.getAssets(),
					"fonts/WININNWA.TTF");
		} else if (appFont.equals("Zawgyi")) {
			typeface = Typeface.createFromAsset(context.getAssets(),
					"fonts/ZawgyiOne.ttf");
		} else if (appFont.equals("Myanmar3")) {
			typeface = Typeface.createFromAsset(context.getAssets(),
					"fonts/mm3-multi-os.ttf");
		} else if (appFont.equals("UniBurma")) {
			typeface = Typeface.createFromAsset(context.getAssets(),
					"fonts/UniBurma_Regular.ttf");
		}
	}

	public HashMap<Integer, Integer> getGroupPositions() {
		return groupPositions;
	}

	@Override
	protected void bindChildView(View view, Context context, Cursor cursor,
			boolean isLastChild) {
		super.bindChildView(view, context, cursor, isLastChild);
	
		// Column 3 is read by position, so the child cursor must have this text fourth. A null
		// value is shown as empty.
		final String appFontText = cursor.getString(3);
		String myanmarText = appFontText == null ? "" : appFontText;
		TextView text = (TextView) view.findViewById(R.id.item_unit_text);
		text.setText(myanmarText);
		text.setTypeface(typeface, Typeface.BOLD);

	}

	@Override
	protected void bindGroupView(View view, Context context, Cursor cursor,
			boolean isExpanded) {
		super.bindGroupView(view, context, cursor, isExpanded);

		final String appFontText = cursor.getString(3);
		String myanmarText = appFontText == null ? "" : appFontText;
		TextView text = (TextView) view.findViewById(R.id.item_unitgroup_text);
		text.setText(myanmarText);
		text.setTypeface(typeface, Typeface.BOLD);
	}

	@SuppressLint("NewApi")
	@Override
	protected Cursor getChildrenCursor(Cursor groupCursor) {
		// Children are delivered asynchronously by the activity's loader for this group id
		int groupPos = groupCursor.getPosition();
		int groupId = groupCursor.getInt(groupCursor.getColumnIndex(AppDatabaseHelper.DT__ID));
		// Overwritten on every call, so the map holds the latest position for each group id.
		// getGroupPositions returns this live map.
		groupPositions.put(groupId, groupPos);
		if (activityList != null) {
			Loader<Cursor> loader = activityList.getLoaderManager().getLoader(groupId);
			// A missing or reset loader is created with initLoader. An existing one is restarted,
			// so expanding the group again re-runs the query instead of reusing old data.
			if (loader == null || loader.isReset()) {
				activityList.getLoaderManager().initLoader(groupId, null, activityList); 
			} else activityList.getLoaderManager().restartLoader(groupId, null, activityList);
		} else {
			Loader<Cursor> loader = convActivity.getLoaderManager().getLoader(groupId);
			if (loader == null || loader.isReset()) {
				convActivity.getLoaderManager().initLoader(groupId, null, convActivity); 
			} else convActivity.getLoaderManager().restartLoader(groupId, null, convActivity);
		}
		return null;
	}
}
