/*
 * Runs mail alert work on a background thread: with no "action" extra it checks the inbox,
 * otherwise it performs that action for the given account and mail id. Failed actions ask to be
 * rescheduled, while failed checks do not.
 */
package com.ixvoro.mail;

import android.app.job.JobParameters;
import android.app.job.JobService;
import android.util.Log;

public final class MailAlertJob extends JobService {
	@Override public boolean onStartJob(JobParameters parameters) {
		String action = parameters.getExtras().getString("action");
		new Thread(() -> {
			try {
				if (action == null) MailAlerts.check(this);
				else MailAlerts.perform(this, action, parameters.getExtras().getString("account", ""), parameters.getExtras().getString("id", ""));
			} catch (Exception error) {
				Log.w("IxvoroMail", (action == null ? "inbox check" : action) + " failed: " + error.getClass().getSimpleName());
				if (action != null) {
					jobFinished(parameters, true);
					return;
				}
			}
			jobFinished(parameters, false);
		}, "mail-alerts").start();
		return true;
	}

	@Override public boolean onStopJob(JobParameters parameters) {
		// Only action jobs ask to be rescheduled when the system stops them.
		return parameters.getExtras().getString("action") != null;
	}
}
