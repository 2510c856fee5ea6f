/*
 * Static helpers that build relative lesson mp3 paths and Google Drive download URLs, plus
 * app-wide settings kept in mutable static fields.
 */
package com.easy.speaking.free;

public class AudioPaths {
	// Relative path of a lesson's mp3
	public static String getLessonMp3Path(int lessonId) {
		return "SpeakEnglish/lessons/conversations/mp3/" + idToString(lessonId) + ".mp3";
	}
	
	public static String getGoogleDriveUrl(String googleDriveId) {
		// For the id "abc" this gives googleDriveUrl followed by "abc&export=download".
		return googleDriveUrl + googleDriveId + "&export=download";
	}
	
	public static String getSlowLessonMp3Path(int lessonId) {
		return "SpeakEnglish/lessons/conversationsSlow/" + idToString(lessonId) + ".mp3";
	}
	
	public static String getFileNameFromPath(String path) {
		// Takes the text after the last '/'. For example, "a/b/c.mp3" gives "c.mp3", and a path
		// with no '/' comes back whole.
		return path.substring(path.lastIndexOf('/') + 1, path.length());
	}
	
	public static boolean streamingEnabled = true;
	public static String filePrefix = "SpeakEn";
	public static String sourceUrl;
	// Start of the download URL of a Google Drive file, followed by the file's id
	public static String googleDriveUrl = "https://docs.google.com/uc?authuser=0&id=";
	public static String streamingPrefKey = "SpeakEn" + "_StreamingEnabled";

	public static String idToString(int number) {
		return number + "";
	}
}
