/*
 * Tests downloading a lesson and playing it from storage, with a DriveServer on a temporary folder
 * standing in for Drive. Each test seeds lesson 7 with two rows, the second without slow audio,
 * and puts on the fake Drive only the ids it names, so the server answers 404 for any other id.
 * Assertions read the files under external storage, the lesson's download mark through the
 * provider, and the player's data source or seek bar maximum.
 */
package com.easy.speaking.free;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.ConnectivityManager;
import android.os.Environment;

import java.io.File;
import java.nio.file.Files;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import filehost.DriveServer;

@RunWith(RobolectricTestRunner.class)
public class DownloadTest {

	@Rule
	public TemporaryFolder drive = new TemporaryFolder();
	private DriveServer server;

	@Before
	public void startDrive() throws Exception {
		// googleDriveUrl is static, so each test points it at its own server on a fresh port.
		server = new DriveServer(drive.getRoot());
		AudioPaths.googleDriveUrl = server.url();
		App.writeLesson(7, "n7", "s7", new String[] { "r1n", "r1s" }, new String[] { "r2n", null });
	}

	@After
	public void stopDrive() {
		server.stop();
	}

	private void onDrive(String... ids) throws Exception {
		for (String id : ids)
			Files.write(new File(drive.getRoot(), id).toPath(), id.getBytes());
	}

	/** A file under external storage, registered with the decoder as lasting ms milliseconds. */
	private static File stored(String path, int ms) {
		// Nothing is written here; storedWith is the variant that also creates the file.
		File file = new File(Environment.getExternalStorageDirectory(), path);
		App.media(file.getPath(), ms);
		return file;
	}

	private static File storedWith(String path, int ms) throws Exception {
		File file = stored(path, ms);
		file.getParentFile().mkdirs();
		Files.write(file.toPath(), new byte[] { 1 });
		return file;
	}

	private static void grantStorage() {
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
	}

	private static String downloadMark() {
		// The lesson is read through the group-1 lessons URI, which is where writeLesson puts
		// lesson 7.
		Cursor lesson = RuntimeEnvironment.getApplication().getContentResolver().query(
				MyContentProvider.todosUri.buildUpon().appendPath("1").build(),
				new String[] { "download" }, "_id = 7", null, null);
		lesson.moveToFirst();
		String mark = lesson.getString(0);
		lesson.close();
		return mark;
	}

	private static void markDownloaded() {
		ContentValues values = new ContentValues();
		values.put("download", "true");
		// An update through the base URI with _id=7 sets this lesson's mark.
		RuntimeEnvironment.getApplication().getContentResolver().update(MyContentProvider.todosUri, values, "_id=7", null);
	}

	// Job 7
	@Test
	public void downloadWritesEveryTrackMarksTheLessonAndPlays() throws Exception {
		onDrive("n7", "s7", "r1n", "r1s", "r2n");
		// The registered duration lets the player prepare the lesson file once it has been
		// downloaded.
		File lessonTrack = stored(AudioPaths.getLessonMp3Path(7), 60000);
		grantStorage();
		Activity_ConvList lesson = App.open();
		lesson.findViewById(R.id.btnDownload).performClick();
		App.idle();

		File storage = Environment.getExternalStorageDirectory();
		for (String path : new String[] { AudioPaths.getLessonMp3Path(7), AudioPaths.getSlowLessonMp3Path(7),
				"EnglishSpeaking/Normal/part1.mp3", "EnglishSpeaking/Slow/part1.mp3", "EnglishSpeaking/Normal/part2.mp3" })
			assertTrue(path, new File(storage, path).isFile());
		// Row 2 was seeded without a slow id, so no slow part2 file may appear.
		assertFalse(new File(storage, "EnglishSpeaking/Slow/part2.mp3").exists());
		assertEquals("4 / 4", ((MyProgressBar) lesson.findViewById(R.id.progressBar)).getText());
		assertEquals("true", downloadMark());
		assertFalse(AudioPaths.streamingEnabled);
		assertEquals(R.drawable.ic_pause_actioin, App.image(lesson, R.id.btnPlay));
		assertEquals(DataSource.toDataSource(lessonTrack.getPath()), shadowOf(App.player(lesson)).getDataSource());
		// Opening the now downloaded lesson again shows its download button disabled.
		assertFalse(App.open().findViewById(R.id.btnDownload).isEnabled());
	}

	@Test
	public void downloadWithoutNetworkOrPermissionOnlySaysSo() throws Exception {
		// Storage permission is not granted yet, so the first click only shows the permission
		// toast.
		Activity_ConvList lesson = App.open();
		lesson.findViewById(R.id.btnDownload).performClick();
		assertEquals(lesson.getString(R.string.no_storage_permisson), ShadowToast.getTextOfLatestToast());
		grantStorage();
		// With no active network info, NetworkChecker.isConnected returns false.
		shadowOf((ConnectivityManager) lesson.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
		lesson.findViewById(R.id.btnDownload).performClick();
		assertEquals("!Network Error", ShadowToast.getTextOfLatestToast());
		assertFalse(new File(Environment.getExternalStorageDirectory(), AudioPaths.getLessonMp3Path(7)).exists());
	}

	@Test
	public void aFileMissingOnDriveStopsTheDownloadUnmarked() throws Exception {
		// r1s and r2n are absent, so the server answers 404 for them.
		onDrive("n7", "s7", "r1n");
		grantStorage();
		Activity_ConvList lesson = App.open();
		lesson.findViewById(R.id.btnDownload).performClick();
		App.idle();
		assertEquals("Audios Download Error! Please try again.", ShadowToast.getTextOfLatestToast());
		// After a failed download the mark stays "false" and streaming stays on.
		assertEquals("false", downloadMark());
		assertTrue(AudioPaths.streamingEnabled);
	}

	// Job 8
	@Test
	public void downloadedLessonPlaysItsFilesFromStorage() throws Exception {
		// Each file gets a different duration, so the seek bar maximum shows which one plays:
		// 60000 for the lesson, 90000 for the slow lesson, 3000 and 5000 for row 1.
		storedWith(AudioPaths.getLessonMp3Path(7), 60000);
		storedWith(AudioPaths.getSlowLessonMp3Path(7), 90000);
		storedWith("EnglishSpeaking/Normal/part1.mp3", 3000);
		storedWith("EnglishSpeaking/Slow/part1.mp3", 5000);
		markDownloaded();
		Activity_ConvList lesson = App.open();
		lesson.findViewById(R.id.btnPlay).performClick();
		assertEquals(60000, App.seekMax(lesson));
		assertEquals(R.drawable.ic_pause_actioin, App.image(lesson, R.id.btnPlay));
		lesson.findViewById(R.id.btnSlowlisten).performClick();
		assertEquals(90000, App.seekMax(lesson));
		android.view.View line = App.lessons(lesson).getExpandableListAdapter().getChildView(0, 0, true, null, App.lessons(lesson));
		line.findViewById(R.id.btnItemNormalListen).performClick();
		assertEquals(3000, App.seekMax(lesson));
		line.findViewById(R.id.btnItemSlowListen).performClick();
		assertEquals(5000, App.seekMax(lesson));
	}

	@Test
	public void aMissingLessonFileIsDownloadedThenPlayed() throws Exception {
		// Only n7 is served, and the lesson is marked downloaded while its file is missing: the
		// folder exists, the file does not.
		onDrive("n7");
		File track = stored(AudioPaths.getLessonMp3Path(7), 60000);
		track.getParentFile().mkdirs();
		markDownloaded();
		Activity_ConvList lesson = App.open();
		lesson.findViewById(R.id.btnPlay).performClick();
		App.idle();
		// Play is expected to fetch the missing file first and then play it.
		assertTrue(track.isFile());
		assertEquals(60000, App.seekMax(lesson));
		assertEquals(R.drawable.ic_pause_actioin, App.image(lesson, R.id.btnPlay));
	}

	@Test
	public void aLineFileSpelledWithACapitalIsFound() throws Exception {
		// The file is stored as Part1 while the row's path says part1; the test expects the line
		// to play anyway.
		storedWith("EnglishSpeaking/Normal/Part1.mp3", 3000);
		markDownloaded();
		Activity_ConvList lesson = App.open();
		android.view.View line = App.lessons(lesson).getExpandableListAdapter().getChildView(0, 0, true, null, App.lessons(lesson));
		line.findViewById(R.id.btnItemNormalListen).performClick();
		assertEquals(3000, App.seekMax(lesson));
	}
}
