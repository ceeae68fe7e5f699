/*
 * Handles a Firebase token refresh by passing this service to Conf.getMessagingToken and then
 * calling Conf.subscribeTopics, in that order.
 */
package alretor.s3anywhere.messaging;

import com.google.firebase.iid.FirebaseInstanceIdService;

import alretor.transfer.client.util.Conf;

public class RFFirebaseInstanceIdService extends FirebaseInstanceIdService {
    private static final String TAG = RFFirebaseInstanceIdService.class.getName();

    @Override
    public void onTokenRefresh() {
        Conf.getMessagingToken(this);
        Conf.subscribeTopics();
    }
}
