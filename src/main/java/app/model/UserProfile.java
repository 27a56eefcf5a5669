/*
 * Serializable profile with identity fields, points, rank and activity counts. The counts are held
 * as strings while points and rank are ints, and the constructor sets only username and email.
 */
package app.model;

import java.io.Serializable;

public class UserProfile implements Serializable {

    public String userId, username, email, phone, areaOfInterest;
    public int points;
    public String chatCount, questionCount, answerCount, chatReplyCount, noteCount, qnaReplyCount, resourceCount,
            queUpvoteCount, ansUpvoteCount, chatLikeCount;
    public int rank;

    public UserProfile() {
    }

    public UserProfile(String username, String email) {
        this.username = username;
        this.email = email;
    }
}
