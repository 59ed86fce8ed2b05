/*
 * Goes through the app's screens under Robolectric as a user would. launch() opens the manifest's
 * launcher activity and tap() clicks a view. next() idles the main looper and opens the intent the
 * click started. The static helpers keep no state of their own and are shared with AutoReplyTest
 * and StartApp; what carries between screens is the app's stored data, the shadow queue of started
 * intents and the shadow system services.
 */
package com.cyriro.sfsms;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import java.util.Collections;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The screens as a user goes through them: start from the launcher, tap, follow the started intents. */
@RunWith(RobolectricTestRunner.class)
public class SfsmsTest {

	static Application app() {
		return RuntimeEnvironment.getApplication();
	}

	/**
	 * Builds whichever class the intent names, so the intent must have an explicit component;
	 * setup() takes the activity to a resumed, visible state before it is returned.
	 */
	static Activity open(Intent intent) throws Exception {
		return Robolectric.buildActivity(Class.forName(intent.getComponent().getClassName())
				.asSubclass(Activity.class), intent).setup().get();
	}

	static Activity launch() throws Exception {
		// The package manager resolves the manifest's MAIN/LAUNCHER activity, as a launcher does.
		return open(app().getPackageManager().getLaunchIntentForPackage(app().getPackageName()));
	}

	/** Opens the activity that the last tap started. */
	static Activity next() throws Exception {
		// Idling runs anything the tap posted before the started intent is read;
		// getNextStartedActivity removes that intent from the queue, so each start is opened once.
		shadowOf(Looper.getMainLooper()).idle();
		return open(shadowOf(app()).getNextStartedActivity());
	}

	static String text(Activity activity, int id) {
		return ((TextView) activity.findViewById(id)).getText().toString();
	}

	static void tap(Activity activity, int id) {
		activity.findViewById(id).performClick();
	}

	static void type(Activity activity, int id, String text) {
		((EditText) activity.findViewById(id)).setText(text);
	}

	static void back(Activity activity) {
		activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		// Fails the test unless the back key made the activity finish.
		assertTrue(activity.isFinishing());
	}

	static int background(Activity main) {
		// The resource id the button's background came from tells the on and off drawables apart.
		return shadowOf(main.findViewById(R.id.startWorkingTextView).getBackground()).getCreatedFromResId();
	}

	static String notification() {
		Notification n = shadowOf((NotificationManager) app().getSystemService(Context.NOTIFICATION_SERVICE))
				.getNotification(0);
		return n.extras.getCharSequence(Notification.EXTRA_TITLE) + " | " + n.extras.getCharSequence(Notification.EXTRA_TEXT);
	}

	@Test
	public void mainScreenOnFirstRun() throws Exception {
		Activity main = launch();
		assertTrue(main instanceof sfsms);
		assertTrue(text(main, R.id.mainSmsTextView01).startsWith("请在此输入你回复的短信内容"));
		// The default reply "新年快乐！" has 5 characters, shown against 70.
		assertEquals("5 / 70", text(main, R.id.mainCountSmsLengthTextView01));
		assertEquals("累计已自动回复了 0 条短信 \n 最近一次自动回复时间为：暂无记录 \n 回复号码：暂无记录",
				text(main, R.id.mainInfoTextView01));
		assertEquals(R.drawable.startworking, background(main));
		assertEquals("已关闭 春节短信自动回复功能 | 累计已自动回复了 0 条短信", notification());
	}

	@Test
	public void startButtonStartsAndStopsTheService() throws Exception {
		Activity main = launch();
		tap(main, R.id.startWorkingTextView);
		assertEquals(mService1.class.getName(), shadowOf(app()).getNextStartedService().getComponent().getClassName());
		assertEquals(R.drawable.startworkingon, background(main));
		assertEquals("已开启  春节短信自动回复功能 | 累计已为您自动回复了 0 条短信", notification());

		// Lists mService1 as running so that the second tap takes the stop path.
		setServiceRunning();
		tap(main, R.id.startWorkingTextView);
		assertEquals(mService1.class.getName(), shadowOf(app()).getNextStoppedService().getComponent().getClassName());
		assertEquals(R.drawable.startworking, background(main));
		assertEquals("已关闭  春节短信自动回复功能 | 累计已为您自动回复了 0 条短信", notification());
	}

	@Test
	public void mainScreenShowsTheRunningService() throws Exception {
		// With the service already listed as running, a fresh launch shows the on drawable and the
		// opened notification.
		setServiceRunning();
		Activity main = launch();
		assertEquals(R.drawable.startworkingon, background(main));
		assertEquals("已开启 春节短信自动回复功能 | 累计已自动回复了 0 条短信", notification());
	}

	static void setServiceRunning() {
		// Replaces the shadow activity manager's running list with this single entry.
		ActivityManager.RunningServiceInfo info = new ActivityManager.RunningServiceInfo();
		info.service = new ComponentName(app(), mService1.class);
		shadowOf((ActivityManager) app().getSystemService(Context.ACTIVITY_SERVICE))
				.setServices(Collections.singletonList(info));
	}

	/** Taps the reply text on a new main screen and types text into the editor that opens. */
	static Activity edit(String text) throws Exception {
		tap(launch(), R.id.mainSmsTextView01);
		Activity edit = next();
		type(edit, R.id.editSmsEditText, text);
		return edit;
	}

	@Test
	public void editReplyText() throws Exception {
		// The area background opens the editor as well; edit() taps the text itself.
		tap(launch(), R.id.mainSmsAreaBg);
		Activity edit = next();
		assertTrue(edit instanceof EditSMSActivity);
		assertEquals("新年快乐！", text(edit, R.id.editSmsEditText));
		assertEquals("5 / 70", text(edit, R.id.editSMSCountSmsLengthTextView01));
		type(edit, R.id.editSmsEditText, "恭喜发财，万事如意");
		// The count follows the typed text: nine characters give "9 / 70".
		assertEquals("9 / 70", text(edit, R.id.editSMSCountSmsLengthTextView01));
		tap(edit, R.id.editSMSConfirmBtn);

		Activity main = next();
		assertEquals("恭喜发财，万事如意", text(main, R.id.mainSmsTextView01));
		assertEquals("9 / 70", text(main, R.id.mainCountSmsLengthTextView01));
		// A fresh launch still shows the text, so it was stored and not only handed to the next
		// screen.
		assertEquals("恭喜发财，万事如意", text(launch(), R.id.mainSmsTextView01));
	}

	@Test
	public void emptyConfirmCancelAndBackKeepTheText() throws Exception {
		// Saves a known text first; each later exit from the editor starts the main screen, which
		// next() opens.
		tap(edit("恭喜发财"), R.id.editSMSConfirmBtn);
		next();
		// An empty confirm keeps the saved text, as do cancel and back below.
		tap(edit(""), R.id.editSMSConfirmBtn);
		assertEquals("恭喜发财", text(next(), R.id.mainSmsTextView01));
		tap(edit("不要保存"), R.id.editSMSCancelBtn);
		assertEquals("恭喜发财", text(next(), R.id.mainSmsTextView01));
		back(edit("不要保存"));
		assertEquals("恭喜发财", text(next(), R.id.mainSmsTextView01));
	}

	static CheckBox box(Activity activity, int id) {
		return (CheckBox) activity.findViewById(id);
	}

	/** Opens More settings from the main screen. */
	static Activity moreSettings() throws Exception {
		tap(launch(), R.id.moreSettingTextView);
		return next();
	}

	@Test
	public void moreSettingsGoBackAndSurviveARoundTrip() throws Exception {
		Activity settings = moreSettings();
		assertTrue(settings instanceof MoreSetting);
		// First-run defaults: keywords 0 to 4 checked, keyword 5 and uniqueOption unchecked.
		assertFalse(box(settings, R.id.uniqueOption).isChecked());
		for (int id : new int[] {R.id.keyword0checkbox, R.id.keyword1checkbox, R.id.keyword2checkbox,
				R.id.keyword3checkbox, R.id.keyword4checkbox}) {
			assertTrue(box(settings, id).isChecked());
		}
		assertFalse(box(settings, R.id.keyword5checkbox).isChecked());

		box(settings, R.id.uniqueOption).setChecked(true);
		box(settings, R.id.keyword2checkbox).setChecked(false);
		box(settings, R.id.keyword9checkbox).setChecked(true);
		type(settings, R.id.keyword9, "元宵");
		back(settings);
		// Back from settings starts the main screen.
		assertTrue(next() instanceof sfsms);

		// A fresh settings screen shows every change, so leaving by back stored them.
		settings = moreSettings();
		assertTrue(box(settings, R.id.uniqueOption).isChecked());
		assertFalse(box(settings, R.id.keyword2checkbox).isChecked());
		assertTrue(box(settings, R.id.keyword9checkbox).isChecked());
		assertEquals("元宵", text(settings, R.id.keyword9));
	}

	/** Picks an item of the options menu, as the window builds it, and opens what it starts. */
	static Activity fromMenu(int itemId) throws Exception {
		Activity main = launch();
		// Invokes the item by id through the window's options panel, so this only works for ids
		// the activity's menu defines; 1 opens About and 2 opens Help.
		main.getWindow().performPanelIdentifierAction(Window.FEATURE_OPTIONS_PANEL, itemId, 0);
		return next();
	}

	static String shownText(Activity activity) {
		ViewGroup content = (ViewGroup) activity.findViewById(android.R.id.content);
		// Expects the layout's root to be a group whose first child is the text view.
		return ((TextView) ((ViewGroup) content.getChildAt(0)).getChildAt(0)).getText().toString();
	}

	@Test
	public void aboutOpensFromTheMenu() throws Exception {
		Activity about = fromMenu(1);
		assertTrue(about instanceof AboutActivity);
		// The shown text must be the about string resource.
		assertEquals(about.getString(R.string.myAboutText), shownText(about));
	}

	@Test
	public void helpOpensFromTheMenu() throws Exception {
		Activity help = fromMenu(2);
		assertTrue(help instanceof HelpActivity);
		// The same check for the help string resource.
		assertEquals(help.getString(R.string.myHelpText), shownText(help));
	}
}
