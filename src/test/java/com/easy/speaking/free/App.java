package com.easy.speaking.free;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.widget.ExpandableListView;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowPausedAsyncTask;

/** Starts the app as its launcher does and walks it as a user would. */
class App {

	static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** The launcher activity named by the manifest, started with background work run in line. */
	static Activity_List launch() throws Exception {
		ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
		Intent launcher = RuntimeEnvironment.getApplication().getPackageManager()
				.getLaunchIntentForPackage("com.easy.speaking.free");
		Class<? extends Activity_List> type = Class.forName(launcher.getComponent().getClassName())
				.asSubclass(Activity_List.class);
		Activity_List list = Robolectric.buildActivity(type, launcher).setup().get();
		idle();
		return list;
	}

	static ExpandableListView lessons(android.app.Activity activity) {
		return (ExpandableListView) activity.findViewById(R.id.unitlist_listview);
	}

	/** Opens the group and taps its lesson, then starts the screen that the tap asked for. */
	static ActivityController<Activity_ConvList> openLesson(Activity_List list, int group, int lesson) {
		ExpandableListView view = lessons(list);
		view.expandGroup(group);
		idle();
		int flat = view.getFlatListPosition(ExpandableListView.getPackedPositionForChild(group, lesson));
		view.performItemClick(null, flat, 0);
		Intent intent = shadowOf(list).getNextStartedActivity();
		ActivityController<Activity_ConvList> lessonScreen = Robolectric.buildActivity(Activity_ConvList.class, intent).setup();
		idle();
		return lessonScreen;
	}
}
