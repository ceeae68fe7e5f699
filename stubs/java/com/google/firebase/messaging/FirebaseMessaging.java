// Stand-in for Firebase messaging (push needs a Firebase project, not had here): it keeps the topics the
// app subscribes to on this device; no push service is reached.
package com.google.firebase.messaging;

import java.util.Set;
import java.util.concurrent.CopyOnWriteArraySet;

public class FirebaseMessaging {

	private static final FirebaseMessaging INSTANCE = new FirebaseMessaging();

	private final Set<String> topics = new CopyOnWriteArraySet<>();

	public static FirebaseMessaging getInstance() {
		return INSTANCE;
	}

	public void subscribeToTopic(String topic) {
		topics.add(topic);
	}

	public void unsubscribeFromTopic(String topic) {
		topics.remove(topic);
	}

	public Set<String> getTopics() {
		return topics;
	}
}
