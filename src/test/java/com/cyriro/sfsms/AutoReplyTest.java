/*
 * Drives auto-reply end to end under Robolectric. Each test taps the main screen's start button
 * and builds mService1 from the intent that tap started. It then sends SMS_RECEIVED broadcasts
 * carrying hand-built PDUs and opens the activity the receiver starts with SfsmsTest's helpers.
 * The SMS that sfsms sends is read back from the shadow SmsManager.
 */
package com.cyriro.sfsms;

import static com.cyriro.sfsms.SfsmsTest.app;
import static com.cyriro.sfsms.SfsmsTest.back;
import static com.cyriro.sfsms.SfsmsTest.box;
import static com.cyriro.sfsms.SfsmsTest.launch;
import static com.cyriro.sfsms.SfsmsTest.moreSettings;
import static com.cyriro.sfsms.SfsmsTest.next;
import static com.cyriro.sfsms.SfsmsTest.tap;
import static com.cyriro.sfsms.SfsmsTest.text;
import static com.cyriro.sfsms.SfsmsTest.type;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.telephony.SmsManager;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowSmsManager;
import org.robolectric.shadows.ShadowToast;

/** While mService1 runs, incoming greetings are answered by sfsms. */
@RunWith(RobolectricTestRunner.class)
public class AutoReplyTest {
	/**
	 * The plus is stripped by pdu(), and the 13 remaining digits are an odd count, so the last
	 * semi-octet gets the F pad.
	 */
	static final String SENDER = "+8613800138000";

	/**
	 * Kept so that stoppedServiceHandsOnNothing can destroy the same instance whose onCreate
	 * registered the receiver.
	 */
	ServiceController<mService1> service;

	/** The user opens the app and taps the start button; the system creates the service. */
	@Before
	public void startAutoReply() throws Exception {
		shadowOf(SmsManager.getDefault()).clearLastSentTextMessageParams(); // getDefault() outlives a test
		tap(launch(), R.id.startWorkingTextView);
		// create() runs onCreate, which registers the SMS receiver; without it no broadcast would
		// reach the service.
		service = Robolectric.buildService(mService1.class, shadowOf(app()).getNextStartedService()).create();
	}

	/** An SMS-DELIVER PDU in UCS2, as the radio hands it over. */
	static byte[] pdu(String from, String body) {
		ByteArrayOutputStream pdu = new ByteArrayOutputStream();
		String digits = from.substring(1);
		pdu.write(0x00); // no SMSC
		pdu.write(0x04); // SMS-DELIVER
		pdu.write(digits.length());
		pdu.write(0x91); // international number
		// The length byte above counts digits, not bytes, and each pair is written with the second
		// digit as the high nibble: "86" becomes 0x68, and a lone last "0" becomes 0xF0.
		for (int i = 0; i < digits.length(); i += 2) {
			char high = i + 1 < digits.length() ? digits.charAt(i + 1) : 'F';
			pdu.write(Integer.parseInt("" + high + digits.charAt(i), 16));
		}
		pdu.write(0x00); // protocol
		pdu.write(0x08); // UCS2
		pdu.writeBytes(new byte[] {0x62, 0x21, (byte) 0x81, 0x01, 0x00, 0x00, 0x00});
		// The user-data length is the byte count of the UTF-16 text, two per character here, so
		// the 12-character greeting gives 24; write() keeps only the low 8 bits.
		byte[] text = body.getBytes(StandardCharsets.UTF_16BE);
		pdu.write(text.length);
		pdu.writeBytes(text);
		return pdu.toByteArray();
	}

	/** Broadcasts an incoming SMS; returns what the service starts, or null. */
	static Intent receive(String from, String body) {
		// Cleared first so that a toast or SMS left by an earlier message cannot pass for this
		// one's.
		ShadowToast.reset();
		shadowOf(SmsManager.getDefault()).clearLastSentTextMessageParams();
		app().sendBroadcast(new Intent("android.provider.Telephony.SMS_RECEIVED")
				.putExtra("pdus", new byte[][] {pdu(from, body)}));
		// The registered receiver runs only once the main looper is idled.
		shadowOf(Looper.getMainLooper()).idle();
		return shadowOf(app()).getNextStartedActivity();
	}

	/** Receives an SMS and runs the sfsms that the service starts; returns the SMS sent back, or null. */
	static ShadowSmsManager.TextSmsParams reply(String from, String body) throws Exception {
		Intent toSfsms = receive(from, body);
		// This holds only if the PDU decodes back to the same number, plus included, and the same
		// body.
		assertEquals(from + sfsms.strDelimiter1 + body, toSfsms.getStringExtra("STR_PARAM01"));
		assertTrue((toSfsms.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);
		// The reply, if any, is sent while sfsms is set up, so the last sent SMS is read right
		// after.
		SfsmsTest.open(toSfsms);
		return shadowOf(SmsManager.getDefault()).getLastSentTextMessageParams();
	}

	/** Changes More settings through its screen and goes back. */
	static void settings(int checkbox, String keyword) throws Exception {
		Activity settings = moreSettings();
		box(settings, checkbox).setChecked(true);
		type(settings, R.id.keyword5, keyword);
		// Leaving by back and opening the started main screen is the path after which the changed
		// settings apply to the next reply.
		back(settings);
		next();
	}

	@Test
	public void greetingIsAnswered() throws Exception {
		ShadowSmsManager.TextSmsParams sent = reply(SENDER, "祝您新年快乐，万事如意！");
		assertEquals(SENDER, sent.getDestinationAddress());
		assertEquals("新年快乐！", sent.getText());
		assertEquals("自动回复" + SENDER + "成功！", ShadowToast.getTextOfLatestToast());

		// A fresh main screen reads the stored count and last number.
		String info = text(launch(), R.id.mainInfoTextView01);
		assertTrue(info, info.startsWith("累计已自动回复了 1 条短信"));
		assertTrue(info, info.endsWith("回复号码：" + SENDER));
	}

	@Test
	public void sameNumberIsAnsweredOnceUnlessRepeatsAreAllowed() throws Exception {
		reply(SENDER, "新春快乐");
		// By default a second message from the same number gets only a toast, no SMS.
		assertNull(reply(SENDER, "新春快乐"));
		assertTrue(ShadowToast.getTextOfLatestToast().startsWith(SENDER + "再一次向您拜年！"));

		// Checking uniqueOption lets the same number be answered again.
		settings(R.id.uniqueOption, "");
		assertEquals(SENDER, reply(SENDER, "新春快乐").getDestinationAddress());
	}

	@Test
	public void onlyCheckedKeywordsAreAnswered() throws Exception {
		// A message without a checked keyword is not answered and shows no toast.
		assertNull(reply(SENDER, "明天上午开会"));
		assertEquals(0, ShadowToast.shownToastCount());
		assertNull(reply(SENDER, "元宵安康"));

		settings(R.id.keyword5checkbox, "元宵");
		// Once keyword 5 is checked and holds "元宵", the same message is answered.
		assertEquals(SENDER, reply(SENDER, "元宵安康").getDestinationAddress());
	}

	@Test
	public void anotherAppCannotMakeItSend() throws Exception {
		// Without the replyKey extra that the service adds, the same input makes sfsms send
		// nothing.
		SfsmsTest.open(new Intent(app(), sfsms.class).putExtra("STR_PARAM01", SENDER + sfsms.strDelimiter1 + "新年快乐"));
		assertNull(shadowOf(SmsManager.getDefault()).getLastSentTextMessageParams());
	}

	@Test
	public void stoppedServiceHandsOnNothing() throws Exception {
		// destroy() unregisters the receiver, so the broadcast starts no activity.
		service.destroy();
		assertNull(receive(SENDER, "新年快乐"));
	}
}
