/*
 * Serializable reply to a parent chat in a group, with text, author, time, ordering index and an
 * optional image uri.
 */
package app.model;

import java.io.Serializable;

public class Reply implements Serializable {

    public String replyId, repliedBy, repliedById, replyMessage, parentChatId, parentGroupId;
    public long repliedAt, timeOrderIndex;
    public String imageUri;

    public Reply() {
    }

    /**
     * Parameter order differs from field order: repliedById comes after replyMessage.
     */
    public Reply(String repliedBy, long repliedAt, String replyMessage, String repliedById, String parentChatId,
                 String parentGroupId) {
        this.repliedBy = repliedBy;
        this.repliedAt = repliedAt;
        this.replyMessage = replyMessage;
        this.parentChatId = parentChatId;
        this.parentGroupId = parentGroupId;
        this.repliedById = repliedById;
    }

}
