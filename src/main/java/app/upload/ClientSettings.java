/*
 * Holds a tag, a running flag and a message for an upload client, each stored by its setter and
 * returned unchanged by its getter; until set, the strings are null and the flag is false.
 */
package app.upload;

public class ClientSettings {
    private String tag = null;
    private boolean running = false;
    public String getMessage() { return message; }
    public void setMessage(String message) { this.message = message; }
    private String message = null;

    public void setVerbose(boolean verboseSpec) {
    }

    public void setBuffer(char[] buffer) {
    }

    public String getTag() {
        return tag;
    }

    public void setTag(String tag) {
        this.tag = tag;
    }

    public void setRunning(boolean running) {
        this.running = running;
    }

    public void setHost(String host) { }

    public void setDebug(boolean debugSpec) {
    }

    /**
     * Reports the last value passed to setRunning, or false if it was never called.
     */
    public boolean isRunning() {
        return running;
    }

    public void setPath(String targetdirSpec) {
    }

    public void setUser(String user) {
    }

    public void setPassword(String password) {
    }

}
