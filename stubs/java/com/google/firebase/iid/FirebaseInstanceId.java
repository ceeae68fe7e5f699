// Stand-in for Firebase's instance id (not served by any registry here): no push service is
// reached, so there is no token.
package com.google.firebase.iid;

public class FirebaseInstanceId {

	private static final FirebaseInstanceId INSTANCE = new FirebaseInstanceId();

	public static FirebaseInstanceId getInstance() {
		return INSTANCE;
	}

	public String getToken() {
		return null;
	}
}
