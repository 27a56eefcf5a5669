/*
 * Serializable chat message in a group with text, optional image or file details, like and
 * bookmark id lists, a reply count and display flags. The Boolean constructor sets only showAd,
 * and the five-argument one sets author, time, text and group.
 */
package app.model;

import android.graphics.Bitmap;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class ChatPost implements Serializable {

    public String chatId, postedById, message, postedBy, groupID, imageUri, fileName, fileUri;
    /**
     * These are Boolean wrappers with no initializer, so they stay null until assigned.
     */
    public Boolean isNotification, isBookmarked;
    public Bitmap bitmap;
    public long postedAtTime, timeOrderIndex, chatReplyCount, fileSize;
    public List<String> likedBy = new ArrayList<>(), bookmarkedBy = new ArrayList<>();
    public boolean showDeleteBtn = false, isResourceDeleted = false, showAd = false;

    public ChatPost() {
    }


    public ChatPost(Boolean showAd) {
        this.showAd = showAd;
    }

    public ChatPost(String postedBy, long postedAtTime, String message, String groupID, String postedById) {
        this.postedBy = postedBy;
        this.postedAtTime = postedAtTime;
        this.message = message;
        this.groupID = groupID;
        this.postedById = postedById;
    }
}
