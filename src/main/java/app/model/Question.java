/*
 * Serializable question in a group with text, author, time, reply and answer counts, upvote and
 * bookmark id lists, and display flags; the Boolean constructor sets only showAd.
 */
package app.model;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class Question implements Serializable {

    public String questionId, question, postedById, postedBy, groupID, imageUri, queNo;
    public long postedAtTime, timeOrderIndex, replyCount, answerCount;
    public List<String> upvotedBy = new ArrayList<>(), bookmarkedBy = new ArrayList<>();
    /**
     * isBookmarked has no initializer and stays null until assigned, while hasImageLoaded starts
     * false.
     */
    public Boolean isBookmarked, hasImageLoaded = false;
    public boolean showDeleteBtn = false, showAd = false;

    public Question() {
    }

    public Question(Boolean showAd) {
        this.showAd = showAd;
    }

    public Question(String postedBy, long postedAtTime, String question, String groupID,
                    String postedById) {
        this.postedBy = postedBy;
        this.postedAtTime = postedAtTime;
        this.question = question;
        this.groupID = groupID;
        this.postedById = postedById;
    }

}
