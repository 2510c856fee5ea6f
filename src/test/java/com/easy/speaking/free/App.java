/*
 * Test helpers that seed the app database, tell Robolectric's media player how long a file lasts,
 * start the launcher screen and tap through to a lesson. Seeding and media registration must come
 * before launch or open, because the screens read them when they start. Every helper that posts
 * work ends with idle, so loader results and clicks have landed before a test asserts.
 */
package com.easy.speaking.free;

import static org.robolectric.Shadows.shadowOf;

import android.content.ContentValues;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.media.MediaPlayer;
import android.os.Looper;
import android.widget.ExpandableListView;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

/** Starts the app as its launcher does and walks it as a user would. */
class App {

	/**
	 * Runs every task queued on the paused main looper, such as loader deliveries.
	 */
	static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	/**
	 * Replaces the lessons with one group holding lesson id, whose Drive ids are normal and slow,
	 * with a row for each {normal, slow} pair; row i's files are kept at Normal/part<i>.mp3 and Slow/part<i>.mp3.
	 */
	static void writeLesson(int id, String normal, String slow, String[]... rows) {
		SQLiteDatabase db = new AppDatabaseHelper(RuntimeEnvironment.getApplication(),
				RuntimeEnvironment.getApplication().getFilesDir() + "/app.db", null, 2).getWritableDatabase();
		// Emptying all four tables first makes group 1 and this lesson the only rows, whatever the
		// database held before.
		for (String table : new String[] { "groups", "units", "convgroups", "convunits" })
			db.delete(table, null, null);
		ContentValues group = new ContentValues();
		group.put("_id", 1);
		group.put("name", "Test group");
		db.insert("groups", null, group);
		ContentValues lesson = new ContentValues();
		lesson.put("_id", id);
		lesson.put("name", "Lesson " + id);
		lesson.put("groupId", 1);
		lesson.put("NormalAudio", normal);
		lesson.put("SlowAudio", slow);
		db.insert("units", null, lesson);
		// Counting from 1 keeps row id and part number equal: the second pair gets _id 2 and
		// part2.mp3.
		for (int i = 1; i <= rows.length; i++) {
			ContentValues row = new ContentValues();
			row.put("_id", i);
			row.put("name", "Speaker " + i);
			row.put("first", "Line " + i);
			// The text goes into the WinInnwa column, which is the font column read when no font
			// is chosen.
			row.put("WinInnwa", "စာ " + i);
			row.put("lessonId", id);
			row.put("NormalAudio", rows[i - 1][0]);
			db.insert("convgroups", null, row);
			ContentValues unit = new ContentValues();
			unit.put("_id", i);
			unit.put("name", "Line " + i);
			unit.put("lessonId", id);
			unit.put("NormalAudio", rows[i - 1][0]);
			unit.put("SlowAudio", rows[i - 1][1]);
			unit.put("oldNormal", "EnglishSpeaking/Normal/part" + i + ".mp3");
			// A null slow id also leaves oldSlow null, so that row has no slow file path.
			unit.put("oldSlow", rows[i - 1][1] == null ? null : "EnglishSpeaking/Slow/part" + i + ".mp3");
			db.insert("convunits", null, unit);
		}
		db.close();
	}

	/** Tells the device's decoder that the media at this URL or path lasts ms milliseconds. */
	static void media(String urlOrPath, int ms) {
		// The 0 is the preparation delay, so preparing this media finishes without waiting.
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(urlOrPath), new ShadowMediaPlayer.MediaInfo(ms, 0));
	}

	/** The launcher activity named by the manifest, started with background work run in line. */
	static Activity_List launch() throws Exception {
		// AsyncTasks then run at once on the calling thread, so work started by a click finishes
		// inside that click.
		ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
		Intent launcher = RuntimeEnvironment.getApplication().getPackageManager()
				.getLaunchIntentForPackage("com.easy.speaking.free");
		// asSubclass throws if the manifest's launcher is not an Activity_List.
		Class<? extends Activity_List> type = Class.forName(launcher.getComponent().getClassName())
				.asSubclass(Activity_List.class);
		// setup takes the activity through create, start and resume.
		Activity_List list = Robolectric.buildActivity(type, launcher).setup().get();
		idle();
		return list;
	}

	static ExpandableListView lessons(android.app.Activity activity) {
		return (ExpandableListView) activity.findViewById(R.id.unitlist_listview);
	}

	/** The resource id of the image that the screen's button with this id shows. */
	static int image(android.app.Activity activity, int id) {
		return shadowOf(((android.widget.ImageButton) activity.findViewById(id)).getDrawable()).getCreatedFromResId();
	}

	static MediaPlayer player(Activity_ConvList lesson) {
		// Reads the screen's private mediaPlayer field by reflection.
		return ReflectionHelpers.getField(lesson, "mediaPlayer");
	}

	static int seekMax(Activity_ConvList lesson) {
		return ((android.widget.SeekBar) lesson.findViewById(R.id.seekBar)).getMax();
	}

	/** Starts the app, opens the first group and taps its first lesson, then starts the screen that the tap asked for. */
	static Activity_ConvList open() throws Exception {
		Activity_List list = launch();
		ExpandableListView view = lessons(list);
		view.expandGroup(0);
		idle();
		// The child's flat position counts the expanded group's header, so group 0 child 0 is flat
		// position 1; performItemClick then reaches onChildClick.
		view.performItemClick(null, view.getFlatListPosition(ExpandableListView.getPackedPositionForChild(0, 0)), 0);
		// Under Robolectric, startActivity only records the intent, so the lesson screen is built
		// here from that intent.
		Intent intent = shadowOf(list).getNextStartedActivity();
		Activity_ConvList lesson = Robolectric.buildActivity(Activity_ConvList.class, intent).setup().get();
		idle();
		return lesson;
	}
}
