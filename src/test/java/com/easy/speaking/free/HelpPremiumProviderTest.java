/*
 * Tests the help dialog, the premium-code dialog, MyContentProvider and AppDatabaseHelper on the
 * database the app starts with. Dialogs are found by the tags they are shown under, "Help" and
 * "Diag", and their pages by the last URL their WebView loaded. groups() takes a snapshot of the
 * group table, so a test can show that a failed action changed nothing.
 */
package com.easy.speaking.free;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.DialogFragment;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.util.Base64;
import android.view.View;
import android.webkit.WebView;
import android.widget.EditText;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class HelpPremiumProviderTest {

	private static DialogFragment dialog(Activity_List list, String tag) {
		return (DialogFragment) list.getFragmentManager().findFragmentByTag(tag);
	}

	private static String page(DialogFragment dialog, int webView) {
		return shadowOf((WebView) dialog.getView().findViewById(webView)).getLastLoadedUrl();
	}

	private static ContentResolver resolver() {
		return RuntimeEnvironment.getApplication().getContentResolver();
	}

	/**
	 * Ordering by _id makes two snapshots equal only when no group changed.
	 */
	private static String groups() {
		Cursor groups = resolver().query(MyContentProvider.todosUri, null, null, null, "_id");
		StringBuilder rows = new StringBuilder();
		while (groups.moveToNext())
			rows.append(DatabaseUtils.dumpCurrentRowToString(groups));
		groups.close();
		return rows.toString();
	}

	// Job 10
	@Test
	public void helpShowsHowToAndItsButtonsCloseStoreAndOpenPremium() throws Exception {
		Activity_List list = App.launch();
		DialogFragment help = dialog(list, "Help");
		assertEquals("file:///android_asset/howtodo.html", page(help, R.id.help));
		// Opening the asset shows that the page file exists; closing it releases the stream.
		list.getAssets().open("howtodo.html").close();
		help.getView().findViewById(R.id.btnLicense).performClick();
		App.idle();
		assertNotNull(dialog(list, "Diag"));
		// Cancel dismisses without storing anything, so "Don'tShow" keeps its default of 0.
		help.getView().findViewById(R.id.btnCancel).performClick();
		App.idle();
		assertNull(dialog(list, "Help"));
		assertEquals(0, PreferenceManager.getDefaultSharedPreferences(list).getInt("Don'tShow", 0));

		// A new launch shows help again, because Cancel stored nothing.
		help = dialog(App.launch(), "Help");
		help.getView().findViewById(R.id.btnOk).performClick();
		// After dismissal getDialog may be null, so both a null dialog and one that is not showing
		// pass.
		assertFalse(help.getDialog() != null && help.getDialog().isShowing());
		// Default preferences are shared across the app, so the old activity reads the 1 stored
		// through the new one.
		assertEquals(1, PreferenceManager.getDefaultSharedPreferences(list).getInt("Don'tShow", 0));
	}

	@Test
	public void licenceButtonIsHiddenForAPremiumUser() throws Exception {
		// commit writes synchronously, so the launch below already sees the premium flag.
		PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
				.putInt("mIsPremium", 1).commit();
		assertEquals(View.GONE, dialog(App.launch(), "Help").getView().findViewById(R.id.btnLicense).getVisibility());
	}

	// Job 11
	@Test
	public void wrongShortAndLongCodesShowTheErrorAndChangeNothing() throws Exception {
		Activity_List list = App.launch();
		dialog(list, "Help").getView().findViewById(R.id.btnLicense).performClick();
		App.idle();
		DialogFragment premium = dialog(list, "Diag");
		assertEquals("file:///android_asset/contact.html", page(premium, R.id.contact));
		list.getAssets().open("contact.html").close();
		String before = groups();
		EditText code = (EditText) premium.getView().findViewById(R.id.phEditText);

		// An eleven-character code is expected to fail with error number 0.
		code.setText("ABCDEFGHIJK");
		premium.getView().findViewById(R.id.btnReg).performClick();
		assertEquals("Error : 0 " + list.getString(R.string.error_iab_payload), ShadowToast.getTextOfLatestToast());

		// A longer Base64 code; its error number is matched only as a single digit.
		code.setText(Base64.encodeToString(new byte[32], Base64.DEFAULT));
		premium.getView().findViewById(R.id.btnReg).performClick();
		assertTrue(ShadowToast.getTextOfLatestToast().matches("Error : \\d " + list.getString(R.string.error_iab_payload)));
		// Neither failed code may change any group.
		assertEquals(before, groups());
	}

	// Job 12
	@Test
	public void providerAnswersItsFourUrisAndWritesGroupsAndUnits() {
		// The seeded data has 2 groups, 2 lessons in group 1, 2 conversation groups in lesson 1,
		// and conversation group 2 without slow audio.
		Cursor cursor = resolver().query(MyContentProvider.todosUri, null, null, null, null);
		assertEquals(2, cursor.getCount());
		cursor = resolver().query(Uri.parse(MyContentProvider.todosUri + "/1"), new String[] { "name" }, "groupId = ?",
				new String[] { "1" }, "_id");
		assertEquals(2, cursor.getCount());
		cursor = resolver().query(MyContentProvider.convGroupUri, null, "lessonId = ?", new String[] { "1" }, null);
		assertEquals(2, cursor.getCount());
		cursor = resolver().query(Uri.parse(MyContentProvider.convGroupUri + "/2"), new String[] { "SlowAudio" }, "_id = ?",
				new String[] { "2" }, null);
		assertTrue(cursor.moveToFirst() && cursor.isNull(0));

		ContentValues group = new ContentValues();
		group.put("name", "Travel");
		Uri added = resolver().insert(MyContentProvider.todosUri, group);
		assertEquals("todos/3", added.toString());
		group.put("name", "Trips");
		assertEquals(1, resolver().update(Uri.parse(MyContentProvider.todosUri + "/3"), group, "_id = 3", null));
		assertTrue(groups().contains("Trips"));
		ContentValues lesson = new ContentValues();
		lesson.put("download", "true");
		// Id 101 is not a group, yet one row changes, so an update through the base URI is
		// expected to reach lesson rows.
		assertEquals(1, resolver().update(MyContentProvider.todosUri, lesson, "_id = ?", new String[] { "101" }));
		// Deleting by path and deleting by selection each remove one group, which leaves only
		// group 1.
		assertEquals(1, resolver().delete(Uri.parse(MyContentProvider.todosUri + "/3"), null, null));
		assertEquals(1, resolver().delete(MyContentProvider.todosUri, "_id = ?", new String[] { "2" }));
		assertEquals(1, resolver().query(MyContentProvider.todosUri, null, null, null, null).getCount());
	}

	@Test
	public void helperListsDownloadedIdsAndCountsRowsWithNoneAndSome() {
		AppDatabaseHelper db = new AppDatabaseHelper(RuntimeEnvironment.getApplication(),
				RuntimeEnvironment.getApplication().getFilesDir() + "/app.db", null, 2);
		// Id lists are parenthesized, comma-separated strings; with nothing downloaded the list is
		// "()".
		assertEquals("()", db.getDownloadedUnitIds());
		db.markUnitsDownloaded("(1,101)");
		assertEquals("(1,101)", db.getDownloadedUnitIds());
		// CREATE TABLE would fail if COMPANY already existed, so the starting database has no such
		// table and the test makes one before counting.
		db.getWritableDatabase().execSQL("CREATE TABLE COMPANY (name TEXT)");
		assertEquals(0, db.countCompanies());
		db.getWritableDatabase().execSQL("INSERT INTO COMPANY VALUES ('A'), ('B')");
		assertEquals(2, db.countCompanies());
	}

	@Test
	public void providerRefusesAnUnknownUri() {
		try {
			// The path "lessons" matches none of the provider's URIs, so the query must throw
			// IllegalArgumentException.
			resolver().query(Uri.parse("content://com.geniusmobisolution.speak.english.contentprovider/lessons"),
					null, null, null, null);
			fail();
		} catch (IllegalArgumentException expected) {
		}
	}
}
