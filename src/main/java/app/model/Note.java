/*
 * Serializable note in a group with title, description, author and last editor, visibility and
 * edit flags, bookmark ids and image paths. The Boolean constructor sets only showAd, and the
 * eight-argument one fills the core fields.
 */
package app.model;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class Note implements Serializable {

    public String noteId, title, description, postedById, postedBy, groupID, modifiedBy, modifiedById;
    public long postedAtTime, timeOrderIndex;
    public boolean isPublic, isEditable, isBookmarked;
    public List<String> bookmarkedBy = new ArrayList<>();
    public List<String> imagePaths = new ArrayList<>();
    /**
     * hasImages has no initializer, so it starts false like the other primitive flags.
     */
    public boolean showDeleteBtn = false, showAd = false, isIndieNote = false, hasImages;

    public Note() {
    }

    public Note(Boolean showAd) {
        this.showAd = showAd;
    }

    public Note(String postedBy, long postedAtTime, String title, String description, String groupID, String postedById,
                boolean isPublic, boolean isEditable) {
        this.postedBy = postedBy;
        this.postedAtTime = postedAtTime;
        this.title = title;
        this.description = description;
        this.groupID = groupID;
        this.postedById = postedById;
        this.isPublic = isPublic;
        this.isEditable = isEditable;
    }

}
