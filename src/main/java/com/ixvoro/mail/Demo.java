package com.ixvoro.mail;

import android.content.Intent;

// No demo API is provided; always returns null.
final class Demo {
	private Demo() {}

	/**
	 * The intent is not read; callers must handle null.
	 */
	static MailApi api(Intent intent) {
		return null;
	}
}
