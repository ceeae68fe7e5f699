/*
 * Lets a worker service acquire and release a wake lock, and expose itself and its class.
 */
package app.upload;

import android.app.Service;
import android.content.Context;

public interface WakefulService {

    void releaseWakeLock(Context context);
    void acquireWakeLock(Context context, int wakelockType);
    Service getService();
    Class<?> getServiceClass();

}
