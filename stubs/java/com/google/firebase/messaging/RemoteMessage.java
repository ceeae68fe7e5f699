// Stand-in for Firebase's push message (not served by any registry here), with the members the
// app calls under the names it calls them: a() data, c() sender, d() id, e() notification.
package com.google.firebase.messaging;

import java.util.HashMap;
import java.util.Map;

public class RemoteMessage {

	private final String from;
	private final String messageId;
	private final Map<String, String> data;
	private final Notification notification;

	public RemoteMessage(String from, String messageId, Map<String, String> data, Notification notification) {
		this.from = from;
		this.messageId = messageId;
		this.data = data != null ? data : new HashMap<String, String>();
		this.notification = notification;
	}

	public Map<String, String> a() {
		return data;
	}

	public String c() {
		return from;
	}

	public String d() {
		return messageId;
	}

	public Notification e() {
		return notification;
	}

	/** The visible part of a message: a() body, b() title. */
	public static class Notification {

		private final String title;
		private final String body;

		public Notification(String title, String body) {
			this.title = title;
			this.body = body;
		}

		public String a() {
			return body;
		}

		public String b() {
			return title;
		}
	}
}
