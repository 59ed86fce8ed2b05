/*
 * Runs an SMS auto-reply screen whose settings live in the private "preference" SharedPreferences
 * file. onCreate first saves any settings passed in as extras (new reply text, once-per-number
 * flag, keyword texts and checks). It then loads the keywords and, when launched with the matching
 * replyKey extra, parses the incoming "number<delimiter1>text", checks the keywords and the
 * per-number rule, sends the stored reply through SmsManager and updates the counters. Finally it
 * builds an ongoing notification and wires buttons that start or stop mService1 or open the edit
 * and settings activities with the current values as extras.
 */
package com.cyriro.sfsms;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.telephony.SmsManager;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import java.util.Calendar;
import java.util.List;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class sfsms extends Activity {
	/**
	 * The reply that is actually sent; theDisplaySms is what the main view shows and falls back to
	 * a prompt when the stored text is empty.
	 */
	private String theSms;
	private String theDisplaySms;
	private int totalSmsCount = 0;
	/**
	 * When true, each number is answered at most once; mayReplyTo enforces this with a boolean
	 * preference whose key is the phone number itself.
	 */
	private boolean uniqueSendSms = true;
	private boolean firstTimeRun = false;
	private String lastTime;
	private String lastPhoneNumber;
	/**
	 * Checked keywords packed from index 0 in slot order, with unused slots left null;
	 * eregi(String[]) stops at the first null, so the packing matters.
	 */
	private String[] checkStrings;
	/**
	 * Slots 0 to 4 hold built-in words set in onCreate; slots 5 to 9 are user words read from the
	 * keyWords5..keyWords9 preferences.
	 */
	private String[] keyWords;
	/**
	 * Used both as a regex in eregi and as the split pattern; its characters have no regex
	 * meaning, so both match it literally.
	 */
	public static String strDelimiter1 = "<delimiter1>";
	// only mService1 hands it on, so no other app can make sfsms send a text
	static final String strReplyKey = UUID.randomUUID().toString();
	private static boolean serviceIsOn = false;
	// notification
	protected NotificationManager mNotificationManager;
	/**
	 * Created in onCreate and reused by refreshNotification, which must not run before onCreate
	 * has set it and mNotificationManager.
	 */
	protected Notification notification;
	private TextView mainSmsTextView;
	private TextView mainInfoTextView;
	private TextView moreSettingTextView;
	private ImageView mainSmsTextImageView;
	private TextView mainCountSmsLengthTextView;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.main);
		// Storing/restoring input values between sessions using shared
		// preferences

		SharedPreferences share = this.getSharedPreferences("preference",
				MODE_PRIVATE);
		final SharedPreferences.Editor editor = share.edit();

		mainSmsTextView = (TextView) findViewById(R.id.mainSmsTextView01);
		moreSettingTextView = (TextView) findViewById(R.id.moreSettingTextView);
		mainSmsTextImageView = (ImageView) findViewById(R.id.mainSmsAreaBg);
		mainCountSmsLengthTextView = (TextView) findViewById(R.id.mainCountSmsLengthTextView01);
		theSms = share.getString("theSms", "新年快乐！");
		totalSmsCount = share.getInt("totalSmsCount", 0);
		lastTime = share.getString("lastTime", "暂无记录");
		lastPhoneNumber = share.getString("lastPhoneNumber", "暂无记录");
		uniqueSendSms = share.getBoolean("uniqueSendSms", true);
		// Defaults to true, so on a fresh install the block below checks the five built-in
		// keywords exactly once.
		firstTimeRun = share.getBoolean("firstTimeRun", true);
		serviceIsOn = isWorked();
		checkStrings = new String[10];
		keyWords = new String[10];
		int j = 0;
		keyWords[0] = "新年";
		keyWords[1] = "新春";
		keyWords[2] = "祝";
		keyWords[3] = "快乐";
		keyWords[4] = "幸福";
		if(firstTimeRun)
		{
			editor.putBoolean("firstTimeRun", false);
			editor.putBoolean("keyWordsChecked0", true);
			editor.putBoolean("keyWordsChecked1", true);
			editor.putBoolean("keyWordsChecked2", true);
			editor.putBoolean("keyWordsChecked3", true);
			editor.putBoolean("keyWordsChecked4", true);
			editor.commit();
		}
		Bundle intentBundle = this.getIntent().getExtras();
		if (intentBundle != null) {
			String newSms = intentBundle.getString("newSms");
			if (newSms != null && newSms.length() > 0) {
				editor.putString("theSms", newSms);
				editor.commit();
				theSms = newSms;
			}
			// The presence of uniqueSendSms marks a bundle carrying the full settings set; a check
			// or word missing from it is read as false or null by Bundle.
			if (intentBundle.containsKey("uniqueSendSms")) {
				editor.putBoolean("uniqueSendSms", intentBundle
						.getBoolean("uniqueSendSms"));
				uniqueSendSms = intentBundle.getBoolean("uniqueSendSms");
				editor.putBoolean("keyWordsChecked0", intentBundle
						.getBoolean("keyWordsChecked0"));
				editor.putBoolean("keyWordsChecked1", intentBundle
						.getBoolean("keyWordsChecked1"));
				editor.putBoolean("keyWordsChecked2", intentBundle
						.getBoolean("keyWordsChecked2"));
				editor.putBoolean("keyWordsChecked3", intentBundle
						.getBoolean("keyWordsChecked3"));
				editor.putBoolean("keyWordsChecked4", intentBundle
						.getBoolean("keyWordsChecked4"));
				editor.putBoolean("keyWordsChecked5", intentBundle
						.getBoolean("keyWordsChecked5"));
				editor.putBoolean("keyWordsChecked6", intentBundle
						.getBoolean("keyWordsChecked6"));
				editor.putBoolean("keyWordsChecked7", intentBundle
						.getBoolean("keyWordsChecked7"));
				editor.putBoolean("keyWordsChecked8", intentBundle
						.getBoolean("keyWordsChecked8"));
				editor.putBoolean("keyWordsChecked9", intentBundle
						.getBoolean("keyWordsChecked9"));
				editor.putString("keyWords5", intentBundle
						.getString("keyWords5"));
				editor.putString("keyWords6", intentBundle
						.getString("keyWords6"));
				editor.putString("keyWords7", intentBundle
						.getString("keyWords7"));
				editor.putString("keyWords8", intentBundle
						.getString("keyWords8"));
				editor.putString("keyWords9", intentBundle
						.getString("keyWords9"));
			}
			editor.commit();
		}
		// Read only after the extras above are committed, so newly passed words take effect on
		// this launch.
		for (int i = 5; i < 10; i++) {
			final String tempString = "keyWords" + i;
			keyWords[i] = share.getString(tempString, "");
		}
		// Example: if checks 0, 2 and 7 are true, checkStrings becomes [keyWords[0], keyWords[2],
		// keyWords[7], null, ...] and j ends at 3.
		for (int i = 0; i < 10; i++) {
			final String tempString = "keyWordsChecked" + i;
			if (share.getBoolean(tempString, false)) {
				checkStrings[j] = keyWords[i];
				j++;
			}
		}
		// Read back from preferences rather than from theSms, so the display follows the committed
		// value.
		theDisplaySms = share.getString("theSms", "");
		if ("".equals(theDisplaySms)) {
			theDisplaySms = "请在此输入你回复的短信内容\n(默认内容为:\"新年快乐!\")";
		}


		System.out.print("----------------------\n");
		System.out.print("keyWords:" + keyWords[5] + keyWords[6] + keyWords[7]
				+ keyWords[8] + keyWords[9] + "\n");
		System.out.print("choose:" + checkStrings[0] + checkStrings[1] + "\n");
		System.out.print("isWorked: " + isWorked() + "\n");
		System.out.print("theSmsLength: " + theSms.length() + " / 70\n");
		initText(totalSmsCount, lastTime, lastPhoneNumber);

		try {
			// reply to the number that mService1 passes in STR_PARAM01 when its text matches a checked keyword
			Bundle intent_mBundle = this.getIntent().getExtras();
			// strReplyKey is a random UUID made when the class loads, so this block runs only for
			// an intent carrying that same in-memory value.
			if (intent_mBundle != null && strReplyKey.equals(intent_mBundle.getString("replyKey"))) {
				String strParam01 = intent_mBundle.getString("STR_PARAM01");
				// STR_PARAM01 should look like "123<delimiter1>祝你好运", which splits into ["123",
				// "祝你好运"] and matches the keyword "祝". A text that itself contains the delimiter
				// gives three parts and is not answered.
				if (eregi(strDelimiter1, strParam01)) {
					String[] StrAry = strParam01.split(strDelimiter1);
					if (StrAry.length == 2 && mayReplyTo(StrAry[0])
							&& eregi(checkStrings, StrAry[1])) {
						String strDestAddress = StrAry[0];
						// The number is recorded as answered before the send, so a failed send
						// must undo this in the catch below.
						editor.putString("lastPhoneNumber", strDestAddress);
						editor.putBoolean(strDestAddress, true);
						
						long time = System.currentTimeMillis();
						Calendar calendar = Calendar.getInstance();
						calendar.setTimeInMillis(time);
						// Builds year年month月day日H:mm. MONTH is zero-based, hence +1, and minutes
						// below 10 get a leading zero, e.g. 9:05.
						String currentTime = "" + calendar.get(Calendar.YEAR)
								+ "年" + (calendar.get(Calendar.MONTH) + 1)
								+ "月" + calendar.get(Calendar.DATE) + "日"
								+ calendar.get(Calendar.HOUR_OF_DAY) + ":"
								+ (calendar.get(Calendar.MINUTE) < 10 ? "0"
										+ calendar.get(Calendar.MINUTE)
										: calendar.get(Calendar.MINUTE));
						editor.putString("lastTime", currentTime);
						totalSmsCount += 1;
						editor.putInt("totalSmsCount", totalSmsCount);
						editor.commit();
						initText(totalSmsCount, lastTime, lastPhoneNumber);
						SmsManager smsManager = SmsManager.getDefault();
						try {
							// An empty broadcast intent serves as the sent callback;
							// sendTextMessage sends the stored reply theSms.
							PendingIntent mPI = PendingIntent
									.getBroadcast(this, 0, new Intent(), 0);
							smsManager.sendTextMessage(strDestAddress, null,
									theSms, mPI, null);
							mMakeTextToast("自动回复" + strDestAddress + "成功！");
						} catch (Exception e) {
							e.printStackTrace();
							// not sent: the number may be answered again and the record stays as it was
							editor.remove(strDestAddress);
							// The fields lastPhoneNumber and lastTime still hold the values loaded
							// at the start of onCreate, so writing them back restores the earlier
							// record.
							editor.putString("lastPhoneNumber", lastPhoneNumber);
							editor.putString("lastTime", lastTime);
							editor.putInt("totalSmsCount", --totalSmsCount);
							editor.commit();
						}
						// The activity closes after the attempt, whether or not the send
						// succeeded.
						finish();
					}
					else {
						// Reached when the parts are not exactly two, the number was already
						// answered, or no keyword matched. The toast shows only when two parts
						// exist and a keyword matches, which leaves the already-answered case.
						if (eregi(strDelimiter1, strParam01)) {
							String[] againAry = strParam01.split(strDelimiter1);
							if (againAry.length == 2 && eregi(checkStrings, againAry[1])) {
								System.out.print("！！！！！！！！！！！！！！"); 
								mMakeTextToast(againAry[0] + "再一次向您拜年！" +
								"您之前已经回复过了。如需重复向Ta回复，请到“更多设置”进行设置。");
							}
							finish();
						}

					}
				} else {
					// No delimiter in the text: close without replying.
					finish();
				}
			}
		} catch (Exception e) {
			// An exception here, such as a missing STR_PARAM01 reaching the matcher, is only
			// printed, and onCreate goes on to set up the screen without finishing.
			e.printStackTrace();
		}

		// 点击后启动关闭服务
		final TextView startWorkingButton = (TextView) findViewById(R.id.startWorkingTextView);
		// Both branches post the same ongoing notification under id 0 and differ only in the
		// button image and title; refreshNotification later replaces its content under that id.
		if (!isWorked()) {
			startWorkingButton.setBackgroundResource(R.drawable.startworking);
			// notification
			String ns = Context.NOTIFICATION_SERVICE;
			mNotificationManager = (NotificationManager) getSystemService(ns);

			// set the icon and scrolling text of the notification
			int icon = R.drawable.icon;
			CharSequence tickerText = "春节短信 自动回复";
			long when = System.currentTimeMillis();

			notification = new Notification(icon, tickerText, when);
			notification.flags |= Notification.FLAG_ONGOING_EVENT;
			// Set the info for the views that show in the notification panel.
			Context context = getApplicationContext();
			CharSequence contentTitle = "已关闭 春节短信自动回复功能";
			CharSequence contentText = "累计已自动回复了 " + totalSmsCount + " 条短信";
			// The PendingIntent to launch our activity if the user selects this
			// notification
			Intent notificationIntent = new Intent(this, sfsms.class);
			PendingIntent contentIntent = PendingIntent.getActivity(this, 0,
					notificationIntent, 0);

			notification.setLatestEventInfo(context, contentTitle, contentText,
					contentIntent);

			mNotificationManager.notify(0, notification);
		} else {
			startWorkingButton.setBackgroundResource(R.drawable.startworkingon);
			// notification
			String ns = Context.NOTIFICATION_SERVICE;
			mNotificationManager = (NotificationManager) getSystemService(ns);

			// set the icon and scrolling text of the notification
			int icon = R.drawable.icon;
			CharSequence tickerText = "春节短信 自动回复";
			long when = System.currentTimeMillis();

			notification = new Notification(icon, tickerText, when);
			notification.flags |= Notification.FLAG_ONGOING_EVENT;
			// Set the info for the views that show in the notification panel.
			Context context = getApplicationContext();
			CharSequence contentTitle = "已开启 春节短信自动回复功能";
			CharSequence contentText = "累计已自动回复了 " + totalSmsCount + " 条短信";
			// The PendingIntent to launch our activity if the user selects this
			// notification
			Intent notificationIntent = new Intent(this, sfsms.class);
			PendingIntent contentIntent = PendingIntent.getActivity(this, 0,
					notificationIntent, 0);

			notification.setLatestEventInfo(context, contentTitle, contentText,
					contentIntent);

			mNotificationManager.notify(0, notification);
		}
		startWorkingButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// The running state is checked live on each click, so the toggle follows the real
				// service state rather than the serviceIsOn field.
				if (!isWorked()) {
					Intent i = new Intent(sfsms.this, mService1.class);
					i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					startService(i);
					// This preference is written, but onCreate takes the on/off state from
					// isWorked, not from it.
					editor.putBoolean("serviceIsOn", true);
					editor.commit();
					serviceIsOn = true;
					startWorkingButton
							.setBackgroundResource(R.drawable.startworkingon);
					refreshNotification("on");
				} else {
					Intent i = new Intent(sfsms.this, mService1.class);
					stopService(i);
					editor.putBoolean("serviceIsOn", false);
					editor.commit();
					serviceIsOn = false;
					startWorkingButton
							.setBackgroundResource(R.drawable.startworking);
					refreshNotification("off");
				}
			}
		});

		// Passes the current reply as originSms to EditSMSActivity and closes this screen; the
		// image view below does the same.
		this.mainSmsTextView.setOnClickListener(new View.OnClickListener() {

			public void onClick(View v) {
				Intent editSmsIntent = new Intent();
				Bundle toEditBundle = new Bundle();
				toEditBundle.putString("originSms", theSms);
				editSmsIntent.putExtras(toEditBundle);
				editSmsIntent.setClass(sfsms.this, EditSMSActivity.class);
				startActivity(editSmsIntent);
				sfsms.this.finish();
			}

		});

		this.mainSmsTextImageView.setOnClickListener(new View.OnClickListener() {

			public void onClick(View v) {
				Intent editSmsIntent = new Intent();
				Bundle toEditBundle = new Bundle();
				toEditBundle.putString("originSms", theSms);
				editSmsIntent.putExtras(toEditBundle);
				editSmsIntent.setClass(sfsms.this, EditSMSActivity.class);
				startActivity(editSmsIntent);
				sfsms.this.finish();
			}

		});

		this.moreSettingTextView.setOnClickListener(new View.OnClickListener() {

			public void onClick(View v) {
				// Settings are read fresh from preferences and sent under the same keys that
				// onCreate stores from extras, so values round-trip by key.
				SharedPreferences share = sfsms.this.getSharedPreferences(
						"preference", MODE_PRIVATE);
				Intent moreSettingIntent = new Intent();
				Bundle toMoreSettingBundle = new Bundle();

				toMoreSettingBundle.putBoolean("uniqueSendSms", uniqueSendSms);
				for (int i = 5; i < 10; i++) {
					final String tempString = "keyWords" + i;
					toMoreSettingBundle.putString(tempString, share.getString(
							tempString, ""));
				}
				for (int i = 0; i < 10; i++) {
					final String tempString = "keyWordsChecked" + i;
					toMoreSettingBundle.putBoolean(tempString, share.getBoolean(
							tempString, false));
				}
				moreSettingIntent.putExtras(toMoreSettingBundle);
				moreSettingIntent.setClass(sfsms.this, MoreSetting.class);
				startActivity(moreSettingIntent);
				sfsms.this.finish();
			}

		});
	}

	/**
	 * Rewrites the title and text of the existing notification and reposts it under id 0; an
	 * argument other than "on" or "off" changes nothing.
	 */
	protected void refreshNotification(String onOrOff) {
		if (onOrOff == "on") {
			// Set the info for the views that show in the notification panel.
			Context context = getApplicationContext();
			CharSequence contentTitle = "已开启  春节短信自动回复功能";
			CharSequence contentText = "累计已为您自动回复了 " + totalSmsCount + " 条短信";
			Intent notificationIntent = new Intent(this, sfsms.class);
			PendingIntent contentIntent = PendingIntent.getActivity(this, 0,
					notificationIntent, 0);

			notification.setLatestEventInfo(context, contentTitle, contentText,
					contentIntent);

			mNotificationManager.notify(0, notification);

		}
		if (onOrOff == "off") {

			Context context = getApplicationContext();
			CharSequence contentTitle = "已关闭  春节短信自动回复功能";
			CharSequence contentText = "累计已为您自动回复了 " + totalSmsCount + " 条短信";
			Intent notificationIntent = new Intent(this, sfsms.class);
			PendingIntent contentIntent = PendingIntent.getActivity(this, 0,
					notificationIntent, 0);

			notification.setLatestEventInfo(context, contentTitle, contentText,
					contentIntent);

			mNotificationManager.notify(0, notification);

		}

	}

	/**
	 * Shows the stored reply, its character count over 70 and the counters passed in; it must run
	 * after setContentView because it looks up views itself.
	 */
	private void initText(int theTotalSmsCount, String theLastTime,
			String theLastPhoneNumber) {

		System.out.print("" + theTotalSmsCount + " " + theLastTime + " "
				+ theLastPhoneNumber + "\n");
		this.mainSmsTextView.setText(theDisplaySms);
		this.mainCountSmsLengthTextView.setText(theSms.length() + " / 70");
		// Looked up here rather than in onCreate, so initText is what first assigns this field.
		this.mainInfoTextView = (TextView) findViewById(R.id.mainInfoTextView01);
		this.mainInfoTextView.setText("累计已自动回复了 " + theTotalSmsCount
				+ " 条短信 \n 最近一次自动回复时间为：" + theLastTime + " \n 回复号码："
				+ theLastPhoneNumber);
	}

	private void mMakeTextToast(String ToastText) {
		Toast.makeText(this, ToastText, Toast.LENGTH_LONG).show();
	}

	// true unless replies go once per number and this number was already answered
	private boolean mayReplyTo(String phoneNumber) {
		SharedPreferences share = this.getSharedPreferences("preference",
				MODE_PRIVATE);
		// Example: with uniqueSendSms true and the preference for "123" true, this returns false;
		// with uniqueSendSms false it returns true for any number.
		return !uniqueSendSms || !share.getBoolean(phoneNumber, false);
	}

	/**
	 * Prefixes (?i) for case-insensitive matching and uses find, so a match anywhere in strUnknow
	 * counts; strPat is treated as a regex.
	 */
	public static boolean eregi(String strPat, String strUnknow) {
		String strPattern = "(?i)" + strPat;
		Pattern p = Pattern.compile(strPattern);
		Matcher m = p.matcher(strUnknow);
		return m.find();
	}

	public static boolean eregi(String[] strPats, String strUnknow) {
		// keywords are plain text; an empty one is skipped
		for (int i = 0 ; i < strPats.length && strPats[i] != null ; i++) {
			// Pattern.quote makes a keyword such as "a+b" match literally instead of as a regex.
			if (!"".equals(strPats[i]) && eregi(Pattern.quote(strPats[i]), strUnknow)) {
				return true;
			}
		}
		return false;
	}

	public boolean isWorked() {
		ActivityManager myManager = (ActivityManager) getApplicationContext()
				.getSystemService(Context.ACTIVITY_SERVICE);
		// Only the first 30 running services returned are checked for the class name
		// com.cyriro.sfsms.mService1.
		List<ActivityManager.RunningServiceInfo> runningService = myManager
				.getRunningServices(30);
		for (int i = 0; i < runningService.size(); i++) {
			if (runningService.get(i).service.getClassName().equals(
					"com.cyriro.sfsms.mService1")) {
				return true;
			}
		}
		return false;
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// parameter of add(): int groupId, int itemId, int order, CharSequence
		// title
		menu.add(0, 1, 0, "关于");
		// Item ids 1 and 2 are the ones onOptionsItemSelected switches on.
		menu.add(0, 2, 0, "帮助");
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case 1:
			Intent ToAboutIntent = new Intent();
			ToAboutIntent.setClass(this, AboutActivity.class);
			startActivity(ToAboutIntent);
			break;
		case 2:
			Intent ToHelpIntent = new Intent();
			ToHelpIntent.setClass(this, HelpActivity.class);
			startActivity(ToHelpIntent);
			break;
		default:
			break;
		}
		// Returns false for every item, including the ones handled above.
		return false;
	}

	@Override
	protected void onPause() {
		super.onPause();
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

}
