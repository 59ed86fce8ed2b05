package com.cyriro.sfsms;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.IBinder;
import android.telephony.SmsMessage;

/**
 * Runs while auto-reply is on. Each incoming SMS goes to sfsms as STR_PARAM01 =
 * sender + sfsms.strDelimiter1 + body, with sfsms.strReplyKey as replyKey, and sfsms
 * decides on the reply.
 */
public class mService1 extends Service {

	private BroadcastReceiver smsReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			Object[] pdus = (Object[]) intent.getExtras().get("pdus");
			String sender = null;
			StringBuilder body = new StringBuilder();
			// a long text comes as several PDUs of one sender
			for (Object pdu : pdus) {
				SmsMessage message = SmsMessage.createFromPdu((byte[]) pdu);
				sender = message.getDisplayOriginatingAddress();
				body.append(message.getDisplayMessageBody());
			}
			Intent toSfsmsIntent = new Intent(context, sfsms.class);
			toSfsmsIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			toSfsmsIntent.putExtra("STR_PARAM01", sender + sfsms.strDelimiter1 + body);
			toSfsmsIntent.putExtra("replyKey", sfsms.strReplyKey);
			context.startActivity(toSfsmsIntent);
		}
	};

	@Override
	public void onCreate() {
		super.onCreate();
		registerReceiver(smsReceiver, new IntentFilter(
				"android.provider.Telephony.SMS_RECEIVED"));
	}

	@Override
	public void onDestroy() {
		unregisterReceiver(smsReceiver);
		super.onDestroy();
	}

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}
}
