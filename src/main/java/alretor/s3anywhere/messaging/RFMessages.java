/*
 * Holds one batch of messages: a server timestamp, lists of messages grouped under string keys,
 * and integer stats keyed by string. Both maps are created on first access, so their getters never
 * return null and callers add entries to them directly.
 */
package alretor.s3anywhere.messaging;

import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class RFMessages {
    private Date serverDateTime = null;
    private Map<String, List<RFMessage>> messagesMap = null;
    private Map<String, Integer> stats = null;

    public Date getServerDateTime() {
        return serverDateTime;
    }

    public void setServerDateTime(Date serverDateTime) {
        this.serverDateTime = serverDateTime;
    }

    public Map<String, Integer> getStats() {
        if (stats == null) {
            stats = new HashMap<String, Integer>();
        }
        return stats;
    }

    public Map<String, List<RFMessage>> getMessagesMap() {
        if (messagesMap == null) {
            messagesMap = new HashMap<String, List<RFMessage>>();
        }
        return messagesMap;
    }
}
