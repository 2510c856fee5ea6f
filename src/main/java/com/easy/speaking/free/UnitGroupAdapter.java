/*
 * Adapts conversation lessons for an expandable list. Each group row shows the "first" column and
 * the text in column 3 in a font chosen from preferences, and each child row gets normal and slow
 * play buttons. Child cursors come from the host activity's loader, which getChildrenCursor starts
 * with the group id as the loader id while returning null itself. A button click passes a Google
 * Drive URL built from the row's audio id, plus the matching old* value, to
 * Activity_ConvList.playUrl.
 */
package com.easy.speaking.free;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Loader;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Typeface;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.SimpleCursorTreeAdapter;
import android.widget.TextView;

import java.util.HashMap;

public class UnitGroupAdapter extends SimpleCursorTreeAdapter {
	private final String tag = getClass().getSimpleName();

	// group id -> group position
	protected final HashMap<Integer, Integer> groupPositions;
	/**
	 * Within this class it is read only in the constructor.
	 */
	Context context;

	private Activity_List activityList = null;
	private Activity_ConvList convActivity = null;

	private Typeface fontTypeface;

	private final static String[] groupFromColumns = new String[] { "name" };

	public UnitGroupAdapter(Context context, int layout,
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
		this.context = context;

		SharedPreferences myPreferences = this.context
				.getSharedPreferences("SpeakEnglish", Context.MODE_PRIVATE);
		// Chooses the font the same way as UnitCursorAdapter. An unknown "font" value leaves
		// fontTypeface null, which setTypeface treats as the default face.
		String appFont = myPreferences.getString("font", "WinInnwa");
		if (appFont.equals("WinInnwa")) {
			fontTypeface = Typeface.createFromAsset(context.getAssets(),
					"fonts/WININNWA.TTF");
		} else if (appFont.equals("Zawgyi")) {
			fontTypeface = Typeface.createFromAsset(context.getAssets(),
					"fonts/ZawgyiOne.ttf");
		} else if (appFont.equals("Myanmar3")) {
			fontTypeface = Typeface.createFromAsset(context.getAssets(),
					"fonts/mm3-multi-os.ttf");
		} else if (appFont.equals("UniBurma")) {
			fontTypeface = Typeface.createFromAsset(context.getAssets(),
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

		// Columns are looked up by name, so the child cursor must include NormalAudio, SlowAudio,
		// oldNormal and oldSlow, as AppDatabaseHelper.getConvUnitsCursor selects.
		final String normalAudio = cursor.getString(cursor.getColumnIndex("NormalAudio"));
		final String slowAudio = cursor.getString(cursor.getColumnIndex("SlowAudio"));
		final String oldNormal = cursor.getString(cursor.getColumnIndex("oldNormal"));
		final String oldSlow = cursor.getString(cursor.getColumnIndex("oldSlow"));
		
		ImageView imageNormal = (ImageView) view.findViewById(R.id.btnItemNormalListen);		
		// The normal button always gets a listener but does nothing when NormalAudio is null.
		// Playback always goes through convActivity, the Activity_ConvList host.
		imageNormal.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				if (normalAudio != null) {
					convActivity.playUrl(AudioPaths.getGoogleDriveUrl(normalAudio), oldNormal);
				}
			}
		});
		
		ImageView imageSlow = (ImageView) view.findViewById(R.id.btnItemSlowListen);
		
		// Visibility is set in both branches because list rows are recycled. A row hidden for a
		// unit with no slow audio must be shown again when it is reused.
		if (slowAudio == null) {
			imageSlow.setVisibility(View.GONE);
		} else {
			imageSlow.setVisibility(View.VISIBLE);
			imageSlow.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					if (slowAudio != null) {
						convActivity.playUrl(AudioPaths.getGoogleDriveUrl(slowAudio), oldSlow);
					}
				}
			});
		}

	}

	@Override
	protected void bindGroupView(View view, Context context, Cursor cursor,
			boolean isExpanded) {
		super.bindGroupView(view, context, cursor, isExpanded);

		// "first" is looked up by name but the second text by position 3, so the group cursor's
		// column order matters. Only the second text gets the chosen font.
		final String firstText = cursor.getString(cursor
				.getColumnIndex("first"));
		final String secondText = cursor.getString(3);

		TextView first = (TextView) view.findViewById(R.id.item_unitgroup_first);
		first.setText(firstText);

		TextView second = (TextView) view
				.findViewById(R.id.item_unitgroup_second);
		second.setText(secondText);
		second.setTypeface(fontTypeface, Typeface.BOLD);

	}

	@SuppressLint("NewApi")
	@Override
	protected Cursor getChildrenCursor(Cursor groupCursor) {
		// Children are delivered asynchronously by the activity's loader for this group id
		int groupPos = groupCursor.getPosition();
		int groupId = groupCursor.getInt(groupCursor
				.getColumnIndex(AppDatabaseHelper.DT__ID));
		Log.d(tag, "getChildrenCursor() for groupPos " + groupPos);
		Log.d(tag, "getChildrenCursor() for groupId " + groupId);
		// Keeps the latest position for each group id. getGroupPositions exposes this live map.
		groupPositions.put(groupId, groupPos);

		if (activityList != null) {
			Loader<Cursor> loader = activityList.getLoaderManager().getLoader(
					groupId);
			// Uses initLoader for a new or reset loader and restartLoader otherwise, so expanding
			// a group again reloads its children instead of reusing the previous result.
			if (loader == null || loader.isReset()) {
				activityList.getLoaderManager().initLoader(groupId, null,
						activityList);
			} else {
				activityList.getLoaderManager().restartLoader(groupId, null,
						activityList);
			}
		} else {
			Loader<Cursor> loader = convActivity.getLoaderManager().getLoader(
					groupId);
			if (loader == null || loader.isReset()) {
				convActivity.getLoaderManager().initLoader(groupId, null,
						convActivity);
			} else {
				convActivity.getLoaderManager().restartLoader(groupId, null,
						convActivity);
			}
		}
		return null;

	}
}
