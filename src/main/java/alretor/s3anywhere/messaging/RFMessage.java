/*
 * Serializable bean for one message: left and right titles, parent id, numeric id, category, read
 * status, trigger, timestamp, subject, body, links and a row type. Every field has a getter and
 * setter except links, which is exposed as a lazily created list that callers fill directly.
 */
package alretor.s3anywhere.messaging;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class RFMessage implements Serializable {
    /**
     * Trigger codes kept in the trigger field; a new message defaults to TRIGGER_APPLICATION.
     */
    public static final String TRIGGER_APPLICATION = "APP";
    public static final String TRIGGER_NOTIFICATION = "NOT";
    /**
     * Row kinds stored in mType; a new message defaults to TYPE_CONTENT.
     */
    public static int TYPE_HEADER = 0;
    public static int TYPE_CONTENT = 1;
    /**
     * Category codes for the category field; CATEGORY_MESSAGE is the default.
     */
    public static int CATEGORY_MESSAGE = 1;
    public static int CATEGORY_NOTIFICATION_PUSH = 2;
    /**
     * Read-state codes for userStatus; a new message starts as USERSTATUS_UNREAD.
     */
    public static int USERSTATUS_UNREAD = 1;
    public static int USERSTATUS_READ = 2;
    public static int USERSTATUS_READ_REMOVED = 3;
    public static int USERSTATUS_DISCARDED = 4;
    private String titleLeft = null;
    private String titleRight = null;
    private String parentId = null;
    /**
     * Stays -1 until setMsgId is called.
     */
    private int msgId = -1;
    private int category = CATEGORY_MESSAGE;
    private int userStatus = USERSTATUS_UNREAD;
    private String trigger = TRIGGER_APPLICATION;
    private Date dateTime = null;
    private String subject = null;
    private String body = null;
    private List<String> links = null;
    private int mType = TYPE_CONTENT;

    public int getMsgId() {
        return msgId;
    }

    public void setMsgId(int msgId) {
        this.msgId = msgId;
    }

    public int getCategory() {
        return category;
    }

    public void setCategory(int category) {
        this.category = category;
    }

    public int getUserStatus() {
        return userStatus;
    }

    public void setUserStatus(int userStatus) {
        this.userStatus = userStatus;
    }

    public Date getDateTime() {
        return dateTime;
    }

    public void setDateTime(Date dateTime) {
        this.dateTime = dateTime;
    }

    public String getSubject() {
        return subject;
    }

    public void setSubject(String subject) {
        this.subject = subject;
    }

    public String getBody() {
        return body;
    }

    public void setBody(String body) {
        this.body = body;
    }

    public String getTrigger() {
        return trigger;
    }

    public void setTrigger(String trigger) {
        this.trigger = trigger;
    }

    /**
     * Creates the list on the first call and returns that same instance afterwards, so items a
     * caller adds stay in the message; with no setter, this is the only way to supply links.
     */
    public List<String> getLinks() {
        if (links == null) {
            links = new ArrayList<String>();
        }
        return links;
    }

    public void setParentId(String parentId) {
        this.parentId = parentId;
    }

    public String getParentId() {
        return parentId;
    }

    public void setTitleLeft(String titleLeft) {
        this.titleLeft = titleLeft;
    }

    public String getTitleLeft() {
        return titleLeft;
    }

    public void setTitleRight(String titleRight) {
        this.titleRight = titleRight;
    }

    public String getTitleRight() {
        return titleRight;
    }

    public void setMType(int mType) {
        this.mType = mType;
    }

    public int getMType() {
        return mType;
    }
}
