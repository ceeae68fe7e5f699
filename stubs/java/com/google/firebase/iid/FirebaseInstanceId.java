// Stand-in for Firebase's instance id (not served by any registry here): no push service is
// reached, so there is no token until one is handed in.
package com.google.firebase.iid;

public class FirebaseInstanceId {

	private static final FirebaseInstanceId INSTANCE = new FirebaseInstanceId();

	private String token;

	public static FirebaseInstanceId getInstance() {
		return INSTANCE;
	}

	public String getToken() {
		return token;
	}
}
