/*
 * Serializable notification with title, message, tag and subtag ids, group, sender and target
 * user, timing and a shown flag.
 */
package app.model;

import java.io.Serializable;

public class Notification implements Serializable {

    public String title, message, tag, groupId, senderId, targetUserId, childTagId, notificationId;
    public String tagId, subtag;
    public Boolean isShown = false;
    public long postedAtTime, timeOrderIndex;

    public Notification() { }

    /**
     * Leaves tagId, subtag, childTagId and timeOrderIndex unset, so they stay null or 0 until
     * assigned.
     */
    public Notification(String title, String message, String tag, String groupId, String senderId, String targetUserId,
                        long postedAtTime, String notificationId) {
        this.title = title;
        this.message = message;
        this.tag = tag;
        this.groupId = groupId;
        this.senderId = senderId;
        this.targetUserId = targetUserId;
        this.postedAtTime = postedAtTime;
        this.notificationId = notificationId;
    }

}
