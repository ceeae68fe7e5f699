/*
 * Holds the state of one pending action: a status code, a result code that starts at -1, and an
 * optional Intent. Only the result accessors are synchronized, so the result can be polled from
 * another thread while status and intent stay plain fields.
 */
package alretor.s3anywhere;

import android.content.Intent;

public class ActionStatus {

    private int status = 0;
    private int result = -1;
    private Intent intent = null;

    public ActionStatus(int status) {
        this.status = status;
        this.result = -1;
    }

    public Intent getIntent() {
        return intent;
    }

    public void setStatus(int status) {
        this.status = status;
    }

    public void setIntent(Intent intent) {
        this.intent = intent;
    }

    public int getStatus() {
        return status;
    }

    public synchronized void setResult(int result) {
        this.result = result;
    }

    public synchronized int getResult() {
        return result;
    }
}
