/*
 * Serializable record of one answer to a question in a group. It holds the text, author name and
 * id, post time, ordering index, reply count, upvoter ids and display flags. Fields are public and
 * are set directly or through the six-argument constructor.
 */
package app.model;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class Answer implements Serializable {

    public String answerId, answer, postedById, postedBy, groupID, questionId, ansNo;
    public long postedAtTime, timeOrderIndex, replyCount;
    public List<String> upvotedBy = new ArrayList<>();
    public boolean showDeleteBtn = false;
    public String imageUri;

    public Answer() {
    }

    public Answer(String postedBy, long postedAtTime, String answer, String groupID, String postedById, String questionId) {
        this.postedBy = postedBy;
        this.postedAtTime = postedAtTime;
        this.answer = answer;
        this.groupID = groupID;
        this.postedById = postedById;
        this.questionId = questionId;
    }

}
