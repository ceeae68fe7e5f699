// Stand-in for Firebase's push message, with the members the app calls: its data, sender, id and
// notification.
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

	public Map<String, String> getData() {
		return data;
	}

	public String getFrom() {
		return from;
	}

	public String getMessageId() {
		return messageId;
	}

	public Notification getNotification() {
		return notification;
	}

	/** The visible part of a message: its body and title. */
	public static class Notification {

		private final String title;
		private final String body;

		public Notification(String title, String body) {
			this.title = title;
			this.body = body;
		}

		public String getBody() {
			return body;
		}

		public String getTitle() {
			return title;
		}
	}
}
