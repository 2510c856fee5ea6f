/*
 * Tests the lesson screen while it streams from Drive URLs: its title, rows and ad, the play and
 * pause button, the lesson-wide normal and slow buttons, each line's buttons, and the hide toggle.
 * Each test seeds lesson 7 itself and registers a distinct duration for each URL it plays, so the
 * seek bar maximum tells which track was loaded.
 */
package com.easy.speaking.free;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ProgressDialog;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.ExpandableListAdapter;
import android.widget.SeekBar;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;

@RunWith(RobolectricTestRunner.class)
public class LessonScreenTest {

	// Job 2
	@Test
	public void tappedLessonShowsItsTitleRowsAndAd() throws Exception {
		// Row 2 has neither audio id; the screen is expected to show two rows, so position 1 holds
		// row 3.
		App.writeLesson(7, "n7", "s7", new String[] { "r1n", "r1s" }, new String[] { null, null },
				new String[] { "r3n", null });
		Activity_ConvList lesson = App.open();
		assertEquals("Lesson 7", ((TextView) lesson.findViewById(R.id.txtTitle)).getText().toString());
		ExpandableListAdapter rows = App.lessons(lesson).getExpandableListAdapter();
		assertEquals(2, rows.getGroupCount());
		View row = rows.getGroupView(1, true, null, App.lessons(lesson));
		assertEquals("Line 3", ((TextView) row.findViewById(R.id.item_unitgroup_first)).getText().toString());
		// The second text comes from the WinInnwa column that writeLesson fills.
		assertEquals("စာ 3", ((TextView) row.findViewById(R.id.item_unitgroup_second)).getText().toString());
		// Rows are expected to open expanded.
		assertTrue(App.lessons(lesson).isGroupExpanded(1));
		View line = rows.getChildView(1, 0, true, null, App.lessons(lesson));
		assertEquals("Line 3", ((TextView) line.findViewById(R.id.item_unit_name)).getText().toString());
		// The ad stub becomes visible when an ad is loaded, so VISIBLE means a free user got an
		// ad.
		assertEquals(View.VISIBLE, lesson.findViewById(R.id.ad_view).getVisibility());

		PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
				.putInt("mIsPremium", 1).commit();
		// A premium flag stored before opening hides the ad.
		assertEquals(View.GONE, App.open().findViewById(R.id.ad_view).getVisibility());
	}

	// Job 3
	@Test
	public void playStreamsTheLessonThenPausesAndResumes() throws Exception {
		App.writeLesson(7, "n7", "s7", new String[] { "r1n", "r1s" });
		App.media(AudioPaths.getGoogleDriveUrl("n7"), 60000);
		Activity_ConvList lesson = App.open();
		View play = lesson.findViewById(R.id.btnPlay);
		play.performClick();
		// A progress dialog shows while the stream prepares; idle lets preparation finish and
		// close it.
		assertTrue(ShadowDialog.getLatestDialog() instanceof ProgressDialog);
		App.idle();
		assertFalse(ShadowDialog.getLatestDialog().isShowing());
		assertEquals(R.drawable.ic_pause_actioin, App.image(lesson, R.id.btnPlay));
		assertEquals(60000, App.seekMax(lesson));
		// Advances the main looper clock by one second; the progress must follow within 100 ms
		// either way.
		ShadowLooper.idleMainLooper(1000, java.util.concurrent.TimeUnit.MILLISECONDS);
		int position = ((SeekBar) lesson.findViewById(R.id.seekBar)).getProgress();
		assertTrue(position >= 900 && position <= 1100);

		// Each further click toggles between pause and play, as the button image shows.
		play.performClick();
		assertEquals(R.drawable.ic_play_action, App.image(lesson, R.id.btnPlay));
		play.performClick();
		assertEquals(R.drawable.ic_pause_actioin, App.image(lesson, R.id.btnPlay));
	}

	// Job 4
	@Test
	public void lessonButtonsPlayNormalAndSlowTracksAndAreHiddenAbove100() throws Exception {
		App.writeLesson(7, "n7", "s7", new String[] { "r1n", "r1s" });
		App.media(AudioPaths.getGoogleDriveUrl("n7"), 60000);
		App.media(AudioPaths.getGoogleDriveUrl("s7"), 90000);
		Activity_ConvList lesson = App.open();
		lesson.findViewById(R.id.btnSlowlisten).performClick();
		App.idle();
		assertEquals(90000, App.seekMax(lesson));
		// Kept so the test can check that switching tracks released this player, which leaves it
		// in the END state.
		android.media.MediaPlayer slow = App.player(lesson);
		lesson.findViewById(R.id.btnNormalListen).performClick();
		App.idle();
		assertEquals(60000, App.seekMax(lesson));
		assertEquals(ShadowMediaPlayer.State.END, shadowOf(slow).getState());

		// Lesson 107 has no lesson audio ids; both lesson buttons are expected to be gone, and
		// play is expected to keep the play icon.
		App.writeLesson(107, null, null, new String[] { "r1n", "r1s" });
		lesson = App.open();
		assertEquals(View.GONE, lesson.findViewById(R.id.btnNormalListen).getVisibility());
		assertEquals(View.GONE, lesson.findViewById(R.id.btnSlowlisten).getVisibility());
		lesson.findViewById(R.id.btnPlay).performClick();
		App.idle();
		assertEquals(R.drawable.ic_play_action, App.image(lesson, R.id.btnPlay));
	}

	// Job 5
	@Test
	public void lineButtonsPlayTheLineAndSlowIsHiddenWithoutSlowAudio() throws Exception {
		App.writeLesson(7, "n7", "s7", new String[] { "r1n", "r1s" }, new String[] { "r2n", null });
		App.media(AudioPaths.getGoogleDriveUrl("r1n"), 3000);
		App.media(AudioPaths.getGoogleDriveUrl("r1s"), 5000);
		Activity_ConvList lesson = App.open();
		ExpandableListAdapter rows = App.lessons(lesson).getExpandableListAdapter();
		View line = rows.getChildView(0, 0, true, null, App.lessons(lesson));
		line.findViewById(R.id.btnItemNormalListen).performClick();
		App.idle();
		assertEquals(3000, App.seekMax(lesson));
		line.findViewById(R.id.btnItemSlowListen).performClick();
		App.idle();
		assertEquals(5000, App.seekMax(lesson));
		View noSlow = rows.getChildView(1, 0, true, null, App.lessons(lesson));
		assertEquals(View.GONE, noSlow.findViewById(R.id.btnItemSlowListen).getVisibility());
		// Passing noSlow back as the recycled view for row 1 must show its slow button again.
		rows.getChildView(0, 0, true, noSlow, App.lessons(lesson));
		assertEquals(View.VISIBLE, noSlow.findViewById(R.id.btnItemSlowListen).getVisibility());
	}

	// Job 6
	@Test
	public void hideCollapsesEveryRowAndTheNextClickExpandsThem() throws Exception {
		App.writeLesson(7, "n7", "s7", new String[] { "r1n", "r1s" }, new String[] { "r2n", null });
		Activity_ConvList lesson = App.open();
		View hide = lesson.findViewById(R.id.btnHide);
		hide.performClick();
		// One click collapses every row and sets the hide image; the next click expands them all
		// and sets the show image.
		assertFalse(App.lessons(lesson).isGroupExpanded(0) || App.lessons(lesson).isGroupExpanded(1));
		assertEquals(R.drawable.ic_hide_action, App.image(lesson, R.id.btnHide));
		hide.performClick();
		assertTrue(App.lessons(lesson).isGroupExpanded(0) && App.lessons(lesson).isGroupExpanded(1));
		assertEquals(R.drawable.ic_show_action, App.image(lesson, R.id.btnHide));
	}
}
