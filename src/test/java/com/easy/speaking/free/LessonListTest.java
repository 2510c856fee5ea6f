/*
 * Tests the lesson list screen on the seeded database: groups and lessons shown in the chosen font
 * column, the storage permission request at start, the lesson screen's back button, and the help
 * dialog's stored opt-out.
 */
package com.easy.speaking.free;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ExpandableListAdapter;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class LessonListTest {

	// Job 1
	@Test
	public void startShowsGroupsThenLessonsInTheChosenFontColumn() throws Exception {
		// Mode 0 is MODE_PRIVATE; onCreateLoader reads this file and key, so the Zawgyi column is
		// the one projected.
		RuntimeEnvironment.getApplication().getSharedPreferences("SpeakEnglish", 0).edit()
				.putString("font", "Zawgyi").commit();
		Activity_List list = App.launch();
		ExpandableListAdapter adapter = App.lessons(list).getExpandableListAdapter();
		assertEquals(2, adapter.getGroupCount());
		View group = adapter.getGroupView(0, false, null, App.lessons(list));
		assertEquals("Greetings", ((TextView) group.findViewById(R.id.item_unitgroup_name)).getText().toString());

		// Expanding loads the group's lessons, and idle delivers their cursor.
		App.lessons(list).expandGroup(0);
		App.idle();
		assertEquals(2, adapter.getChildrenCount(0));
		// Child 1 is the group's second lesson.
		View lesson = adapter.getChildView(0, 1, true, null, App.lessons(list));
		assertEquals("Meeting a friend", ((TextView) lesson.findViewById(R.id.item_unit_name)).getText().toString());
		TextView burmese = (TextView) lesson.findViewById(R.id.item_unit_text);
		assertEquals("သူငယ်ချင်းနှင့်တွေ့ခြင်း", burmese.getText().toString());
		// The Burmese text is expected to carry a typeface.
		assertNotNull(burmese.getTypeface());
		// onCreate asks for storage because Robolectric does not grant it by default.
		assertTrue(shadowOf(list).getLastRequestedPermission().requestedPermissions[0]
				.equals(android.Manifest.permission.WRITE_EXTERNAL_STORAGE));
	}

	// Job 9
	@Test
	public void backButtonReturnsToTheLessons() throws Exception {
		Activity_ConvList lesson = App.open();
		// The back button is found as the first child of the title's parent.
		View back = ((ViewGroup) lesson.findViewById(R.id.txtTitle).getParent()).getChildAt(0);
		back.performClick();
		Intent next = shadowOf(lesson).getNextStartedActivity();
		assertEquals(Activity_List.class.getName(), next.getComponent().getClassName());
		// Back is expected both to start the list and to finish the lesson screen.
		assertTrue(lesson.isFinishing());
	}

	@Test
	public void helpShowsOnStartUntilItsOkIsStored() throws Exception {
		assertNotNull(App.launch().getFragmentManager().findFragmentByTag("Help"));
		// Storing 1 hides help on the next launch.
		PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
				.putInt("Don'tShow", 1).commit();
		assertNull(App.launch().getFragmentManager().findFragmentByTag("Help"));
	}
}
