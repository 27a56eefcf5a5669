/*
 * Serializable study group with field, name, description, creator, visibility and membership
 * flags, points, rank, member count and per-kind activity counters.
 */
package app.model;

import java.io.Serializable;

public class StudyGroup implements Serializable {

    public String educationalField, groupName, groupDescription, groupID, createdById;
    public boolean isPublicFlag, isJoined, expanded = false;
    public int points, rank;
    public long memberCount, timeOrderIndex, createdAtTime;
    /**
     * All activity counters start at 0 explicitly, and no constructor touches them.
     */
    public long chatCount = 0, questionCount = 0, answerCount = 0, noteCount = 0, chatReplyCount = 0,
            resourceCount = 0, qnaReplyCount = 0;
    public boolean showAd = false;
    public StudyGroup() {
    }

    /**
     * Builds an item carrying only the showAd flag, with every other field at its default.
     */
    public StudyGroup(Boolean showAd) {
        this.showAd = showAd;
    }

    public StudyGroup(String educationalField, String groupName, String groupDescription, boolean isPublicFlag) {
        this.educationalField = educationalField;
        this.groupName = groupName;
        this.groupDescription = groupDescription;
        this.isPublicFlag = isPublicFlag;
    }
}
