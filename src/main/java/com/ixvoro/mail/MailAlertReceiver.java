/*
 * Handles notification action broadcasts: for "read" or "archive" with both account and mail id
 * present, it calls dismiss for the mail id and then act; any other broadcast is ignored.
 */
package com.ixvoro.mail;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public final class MailAlertReceiver extends BroadcastReceiver {
	static final String ACTION = "com.ixvoro.mail.NOTICE_ACTION";

	@Override public void onReceive(Context context, Intent intent) {
		if (!ACTION.equals(intent.getAction())) return;
		String action = intent.getStringExtra("action");
		String accountId = intent.getStringExtra(MailAlerts.EXTRA_ACCOUNT);
		String mailId = intent.getStringExtra(MailAlerts.EXTRA_OPEN);
		if (mailId == null || accountId == null || (!"read".equals(action) && !"archive".equals(action))) return;
		MailAlerts.dismiss(context, mailId);
		MailAlerts.act(context, action, accountId, mailId);
	}
}
