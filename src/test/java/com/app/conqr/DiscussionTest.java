/*
 * Drives the group screen's discussion feed end to end: each test signs a user in, seeds posts
 * straight into the Firebase database, starts InsideGroupActivity through open() and then taps
 * views in the feed. It checks both what the rows show and what got written under chats, users,
 * studyGroups and notifications. Attachments come in through pickImage and pickDocument, which
 * answer the app's picker intents with content Uris. Downloads and the image viewer are checked
 * against bytes put into Firebase Storage. The fields me, activity and feed are shared state:
 * signIn must set me before open(), which fills the other two.
 */
package com.app.conqr;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Environment;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;

import androidx.core.content.FileProvider;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.storage.FirebaseStorage;

import org.junit.Test;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import app.model.ChatPost;
import app.model.StudyGroup;
import app.model.UserAccount;
import app.notes.DiscussionFragment;

/**
 * Discuss tab of a group (J34-J39): feed, posts with attachments, likes, stars, shares, downloads,
 * the image viewer and reply threads, from InsideGroupActivity as the group list opens it.
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h1000dp")
public class DiscussionTest extends AppTest {

    /**
     * Seeded posts take their timeOrderIndex as TIME_REF minus the post time. A post at 2000 gets
     * an index 1000 below one at 1000, so ordering on the index ascending puts the later post
     * first, which is the newest-first order these tests expect.
     */
    private static final long TIME_REF = 4102444800000L;

    /**
     * Signed-in user of the current test; open() uses its userId as group creator and member, so
     * it must be assigned before open().
     */
    private UserAccount me;
    /**
     * Set by open(); the tests read started intents and fragments from it.
     */
    private InsideGroupActivity activity;
    /**
     * Root view of the DiscussionFragment found by open(); row(), post() and pickDocument() look
     * up their views under it.
     */
    private View feed;

    @Test
    public void feedListsNewestFirstAndPostsText() {
        me = signIn("ann@x.com", "Ann", null);
        // With the member count preference at 1, the feed shows the empty-members layout and its
        // add button, as checked just below.
        prefs().edit()
                .putLong("groupMemberCount", 1).commit();
        open(false);
        assertTrue(feed.findViewById(R.id.no_members_layout).isShown());
        assertTrue(feed.findViewById(R.id.add_member_btn).isShown());

        // Bob's post at time 1000 and the notice at 2000 are written directly to the database
        // rather than through the UI; idle() below lets the feed pick them up before Ann posts.
        seedPost("c1", "Bob", "bob", "Hi from Bob", 1000, null);
        ChatPost notice = new ChatPost("Bob", 2000, "Cy has been added to the group", "g1", "bob");
        // Flagged as a notification, this entry is drawn as a single notification line rather than
        // a post row, as row 1 shows.
        notice.isNotification = true;
        notice.timeOrderIndex = TIME_REF - 2000;
        FirebaseDatabase.getInstance().getReference("chats/g1/n1").setValue(notice);
        idle();
        post("Hello all");

        // The input box is emptied once the post goes out.
        assertEquals("", text(feed.findViewById(R.id.comment_layout), R.id.text_content));
        // newest first, the notice as a plain line, one ad row at the end
        assertEquals(4, list(feed).getAdapter().getItemCount());
        assertEquals("Hello all", text(row(0), R.id.message));
        assertEquals("Ann", text(row(0), R.id.postedBy));
        assertEquals("Cy has been added to the group", text(row(1), R.id.notification));
        assertTrue(row(1).findViewById(R.id.notification_layout).isShown());
        assertEquals("Hi from Bob", text(row(2), R.id.message));

        // The app generates the new post's key, so the test finds it as the one key under chats/g1
        // besides the seeded c1 and n1.
        String cid = onlyKeyBut("chats/g1", "c1", "n1");
        assertEquals("Hello all", read("chats/g1/" + cid + "/message"));
        // The post is also copied under the author's own users node.
        assertEquals("Hello all", read("users/" + me.userId + "/chats/g1/" + cid + "/message"));
        // Per-member counters are stored as strings such as "1", whereas the group total below is
        // read back as a number.
        assertEquals("1", read("users/" + me.userId + "/studyGroups/g1/members/" + me.userId + "/chatCount"));
        assertEquals("1", read("studyGroups/g1/members/" + me.userId + "/chatCount"));
        // The total reads 3, matching the two seeded entries plus Ann's post.
        assertEquals(3L, read("studyGroups/g1/chatCount"));
        // Assumes exactly one notification was pushed and takes it; the message prefixes the
        // poster's name, giving "Ann: Hello all".
        Map<?, ?> note = (Map<?, ?>) ((Map<?, ?>) read("notifications")).values().iterator().next();
        assertEquals("chat", note.get("tag"));
        assertEquals(cid, note.get("tagId"));
        assertEquals("Ann: Hello all", note.get("message"));
    }

    @Test
    public void postsAnImageAndADocument() throws IOException {
        me = signIn("ann@x.com", "Ann", null);
        open(false);
        grantStorage();

        // gallery pick: the host's media store answers for the picked item
        File pic = image(Environment.getExternalStorageDirectory(), "DCIM/pic.png", 20);
        // The picked file is a real 20-pixel-wide PNG under external storage's DCIM folder, so the
        // upload has actual image bytes to copy.
        pickImage(feed.findViewById(R.id.comment_layout), R.id.image_icon, pic);
        // After the pick, the view with id linLayout in the comment bar is visible; it is hidden
        // again once the post is sent.
        assertTrue(feed.findViewById(R.id.linLayout).isShown());
        post("Our chart");
        String cid = onlyKeyBut("chats/g1");
        String imageUri = (String) read("chats/g1/" + cid + "/imageUri");
        // The download URL's last path segment decodes to the storage path, so this checks that
        // the image was stored under chatImages/.
        assertTrue(Uri.parse(imageUri).getLastPathSegment().startsWith("chatImages/"));
        // The URL's path also names a local file here; equal lengths show the picked file's bytes
        // were uploaded whole.
        assertEquals(pic.length(), new File(Uri.parse(imageUri).getPath()).length());
        assertTrue(row(0).findViewById(R.id.image_layout).isShown());
        assertTrue(!feed.findViewById(R.id.linLayout).isShown());

        // document pick: a content Uri the picker hands back
        pickDocument(file(context.getCacheDir(), "notes.pdf", 3000));
        // The 3000-byte .pdf in the cache directory arrives as a FileProvider Uri, and the comment
        // bar shows its name before posting.
        assertEquals("notes.pdf", text(feed.findViewById(R.id.comment_layout), R.id.fileName));
        post("Lecture notes");

        // The document post is found as the one key besides the image post's.
        String fid = onlyKeyBut("chats/g1", cid);
        assertEquals("notes.pdf", read("chats/g1/" + fid + "/fileName"));
        // fileSize keeps the exact byte count, read back as a Long.
        assertEquals(3000L, read("chats/g1/" + fid + "/fileSize"));
        String fileUri = (String) read("chats/g1/" + fid + "/fileUri");
        assertTrue(Uri.parse(fileUri).getLastPathSegment().startsWith("chatFiles/"));
        assertEquals(3000L, new File(Uri.parse(fileUri).getPath()).length());
        assertEquals("Lecture notes", text(row(0), R.id.message));
        assertTrue(row(0).findViewById(R.id.pdf_icon).isShown());
        assertTrue(row(0).findViewById(R.id.btn_file_download).isShown());
        // The image post and the document post both count toward resourceCount, giving "2" per
        // member and 2 for the group.
        assertEquals("2", read("studyGroups/g1/members/" + me.userId + "/resourceCount"));
        assertEquals("2", read("users/" + me.userId + "/studyGroups/g1/members/" + me.userId + "/resourceCount"));
        assertEquals(2L, read("studyGroups/g1/resourceCount"));

        // a text post after them carries no attachment's name
        post("Thanks");
        // The third post's key is whatever is left after the two attachment posts.
        String tid = onlyKeyBut("chats/g1", cid, fid);
        // No fileName here shows that the document was cleared after it was sent, not carried onto
        // the next post.
        assertNull(read("chats/g1/" + tid + "/fileName"));
        assertTrue(row(0).findViewById(R.id.file_icon).isShown());
    }

    @Test
    public void likesStarsAndSharesAPost() {
        me = signIn("ann@x.com", "Ann", null);
        seedPost("c1", "Bob", "bob", "Exam on Monday", 1000, null);
        open(false);

        // When Ann likes Bob's post, her id becomes the whole likedBy list and the row shows one
        // like. Bob, the author, is credited in both his users mirror and the group members node.
        row(0).findViewById(R.id.btn_like).performClick();
        idle();
        assertEquals(Collections.singletonList(me.userId), read("chats/g1/c1/likedBy"));
        assertEquals("1", text(row(0), R.id.noOfLikes));
        assertEquals("1", read("users/bob/studyGroups/g1/members/bob/chatLikeCount"));
        assertEquals("1", read("studyGroups/g1/members/bob/chatLikeCount"));

        // Starring swaps the row's bookmark button for the unbookmark button. Unstarring removes
        // the last id, so bookmarkedBy disappears entirely instead of staying as an empty list.
        row(0).findViewById(R.id.bookmark_btn).performClick();
        idle();
        assertEquals(Collections.singletonList(me.userId), read("chats/g1/c1/bookmarkedBy"));
        assertTrue(row(0).findViewById(R.id.unbookmark_btn).isShown());
        row(0).findViewById(R.id.unbookmark_btn).performClick();
        idle();
        assertNull(read("chats/g1/c1/bookmarkedBy"));
        assertTrue(row(0).findViewById(R.id.bookmark_btn).isShown());

        // The share button starts a chooser whose EXTRA_INTENT holds the ACTION_SEND. The subject
        // takes the group name "Algebra", and the text is the message, a blank line and the share
        // footer string.
        row(0).findViewById(R.id.btn_share).performClick();
        Intent send = nextStarted(activity).getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("Content from group: Algebra", send.getStringExtra(Intent.EXTRA_SUBJECT));
        assertEquals("Exam on Monday\n\n" + context.getString(R.string.share_footer_msg),
                send.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void downloadsAPostsFileIntoDownloads() throws IOException {
        me = signIn("ann@x.com", "Ann", null);
        // idle() lets the upload finish so the download URL below can be read with getResult.
        FirebaseStorage.getInstance().getReference("chatFiles/f1").putBytes("page one".getBytes());
        idle();
        String url = FirebaseStorage.getInstance().getReference("chatFiles/f1").getDownloadUrl().getResult().toString();
        // Passing a fileUri makes seedPost name the attachment slides.pdf, which is the name the
        // download takes.
        seedPost("c1", "Bob", "bob", "Slides", 1000, url);
        open(false);
        grantStorage();

        // The same file is downloaded twice: the first copy lands as slides.pdf, and the second
        // finds that name taken and becomes slides(1).pdf.
        row(0).findViewById(R.id.btn_file_download).performClick();
        idle();
        row(0).findViewById(R.id.btn_file_download).performClick();
        idle();

        File downloads = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);
        assertEquals("page one", new String(Files.readAllBytes(new File(downloads, "slides.pdf").toPath())));
        assertTrue(new File(downloads, "slides(1).pdf").isFile());
        assertEquals("File is being downloaded", latestToast());
        // There is one notification per download. The first one's tap intent opens the file as
        // application/pdf through the app's provider authority, as a content Uri.
        List<Notification> shown = shadowOf((NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE))
                .getAllNotifications();
        assertEquals(2, shown.size());
        assertEquals("slides.pdf has been downloaded", shown.get(0).extras.getCharSequence(Notification.EXTRA_BIG_TEXT).toString());
        Intent open = shadowOf(shown.get(0).contentIntent).getSavedIntent();
        assertEquals(Intent.ACTION_VIEW, open.getAction());
        assertEquals("application/pdf", open.getType());
        assertEquals("com.app.conqr.provider", open.getData().getAuthority());
    }

    @Test
    public void opensAPostsImageFullScreen() throws Exception {
        me = signIn("ann@x.com", "Ann", null);
        // The image is 30 pixels wide and 1 high, so the intrinsic width checked at the end proves
        // this very image was decoded.
        File png = image(context.getCacheDir(), "look.png", 30);
        FirebaseStorage.getInstance().getReference("chatImages/i1").putBytes(Files.readAllBytes(png.toPath()));
        String url = FirebaseStorage.getInstance().getReference("chatImages/i1").getDownloadUrl().getResult().toString();
        // seedPost sets only fileUri, so the image URL is set afterwards and the node rewritten.
        ChatPost p = seedPost("c1", "Bob", "bob", "Look", 1000, null);
        p.imageUri = url;
        FirebaseDatabase.getInstance().getReference("chats/g1/c1").setValue(p);
        open(false);

        // Tapping the image starts ImageViewerActivity with the storage URL as "imagePath"; that
        // intent is then started for real to load it.
        row(0).findViewById(R.id.image_layout).performClick();
        Intent viewer = nextStarted(activity);
        assertEquals(ImageViewerActivity.class.getName(), viewer.getComponent().getClassName());
        assertEquals(url, viewer.getStringExtra("imagePath"));
        ImageView image = start(ImageViewerActivity.class, viewer).findViewById(R.id.image);
        // The image arrives asynchronously, so each of up to 100 rounds sleeps 20 ms of real time
        // and then runs 250 ms of looper time. The loop stops as soon as a drawable appears.
        for (int i = 0; i < 100 && image.getDrawable() == null; i++) {
            Thread.sleep(20);
            idleFor(250);
        }
        assertEquals(30, image.getDrawable().getIntrinsicWidth());
    }

    @Test
    public void repliesToAPostInItsThread() throws IOException {
        me = signIn("ann@x.com", "Ann", null);
        ChatPost asked = seedPost("c1", "Bob", "bob", "Who solved task 3?", 1000, null);
        asked.chatReplyCount = 1;
        FirebaseDatabase.getInstance().getReference("chats/g1/c1").setValue(asked);
        // three replies to the group's other posts
        put("studyGroups/g1/chatReplyCount", 3L);
        // With the group total already at 3 from other posts, Ann's reply should raise it to 4
        // while the post's own count goes from 1 to 2. r0 is the one earlier reply that the post's
        // count of 1 matches.
        Map<String, Object> earlier = new HashMap<>();
        earlier.put("repliedBy", "Cy");
        earlier.put("replyMessage", "Not me");
        earlier.put("repliedAt", 2000L);
        put("chatReplies/g1/c1/r0", earlier);
        open(false);
        grantStorage();

        row(0).findViewById(R.id.btn_reply).performClick();
        idle();
        // The thread is a fragment added under the tag "FragmentChatReplies".
        Fragment thread = activity.getSupportFragmentManager().findFragmentByTag("FragmentChatReplies");
        View threadView = thread.getView();
        // the thread is pushed into the Discuss tab's overlay, on top of and as large as the feed
        assertTrue(threadView.isShown());
        // As the feed's last child, frame_layout is drawn above the list, and equal heights show
        // that the thread fills the feed.
        ViewGroup frame = feed.findViewById(R.id.frame_layout);
        assertEquals(frame, threadView.getParent());
        assertEquals(frame, ((ViewGroup) feed).getChildAt(((ViewGroup) feed).getChildCount() - 1));
        assertEquals(feed.getHeight(), threadView.getHeight());
        assertEquals("Who solved task 3?", text(threadView, R.id.message));
        // Opening the thread also brings up the soft keyboard.
        assertTrue(shadowOf((InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE)).isSoftInputVisible());

        // The thread has its own attach button, attach_image_icon, which goes through the same
        // gallery pick.
        pickImage(threadView, R.id.attach_image_icon, image(Environment.getExternalStorageDirectory(), "DCIM/work.png", 10));
        ((EditText) threadView.findViewById(R.id.text_content)).setText("I did");
        threadView.findViewById(R.id.btn_post).performClick();
        idle();

        assertEquals("Reply posted", latestToast());
        // Looked up again after posting, since the thread is rebuilt and the earlier view
        // reference would be out of date.
        threadView = thread.getView();
        RecyclerView replies = threadView.findViewById(R.id.recyclerView);
        // The earlier reply r0 stays first, and Ann's reply is at position 1.
        assertEquals(2, replies.getAdapter().getItemCount());
        View mine = replies.findViewHolderForAdapterPosition(1).itemView;
        assertEquals("I did", text(mine, R.id.replyMessage));
        assertTrue(mine.findViewById(R.id.image_layout).isShown());
        String rid = onlyKeyBut("chatReplies/g1/c1", "r0");
        String imageUri = (String) read("chatReplies/g1/c1/" + rid + "/imageUri");
        // Reply images go under replyChatImages/, not chatImages/.
        assertTrue(Uri.parse(imageUri).getLastPathSegment().startsWith("replyChatImages/"));
        assertEquals("I did", read("users/" + me.userId + "/chatReplies/g1/" + rid + "/replyMessage"));
        assertEquals("1", read("studyGroups/g1/members/" + me.userId + "/chatReplyCount"));
        assertEquals("1", read("users/" + me.userId + "/studyGroups/g1/members/" + me.userId + "/chatReplyCount"));
        assertEquals(2L, read("chats/g1/c1/chatReplyCount"));
        assertEquals(4L, read("studyGroups/g1/chatReplyCount"));
        // the rebuilt thread keeps one divider and one gap between its rows
        assertEquals(2, replies.getItemDecorationCount());
        Map<?, ?> note = (Map<?, ?>) ((Map<?, ?>) read("notifications")).values().iterator().next();
        // The reply notification is aimed at bob, the post's author.
        assertEquals("chat_reply", note.get("tag"));
        assertEquals("bob", note.get("targetUserId"));

        // Back pops the thread fragment, and the feed row then shows the raised reply count "2".
        activity.onBackPressed();
        idle();
        assertNull(activity.getSupportFragmentManager().findFragmentByTag("FragmentChatReplies"));
        assertTrue(list(feed).isShown());
        assertEquals("2", text(row(0), R.id.chatReplyCount));
    }

    @Test
    public void emptyMessageIsNotPosted() {
        me = signIn("ann@x.com", "Ann", null);
        open(false);
        // A message of spaces only counts as empty: the toast shows and nothing is written at all,
        // so chats/g1 stays absent.
        post("   ");
        assertEquals("Message cannot be empty", latestToast());
        assertNull(read("chats/g1"));
    }

    @Test
    public void noLikeOnOwnPostNorTwice() {
        me = signIn("ann@x.com", "Ann", null);
        // Ann's own post at 1000 sits in row 1; Bob's post at 2000, which Ann has already liked,
        // sits in row 0.
        seedPost("c1", "Ann", me.userId, "Mine", 1000, null);
        ChatPost liked = seedPost("c2", "Bob", "bob", "Liked already", 2000, null);
        liked.likedBy.add(me.userId);
        FirebaseDatabase.getInstance().getReference("chats/g1/c2").setValue(liked);
        open(false);

        // Neither click changes anything: the counts stay "1" and empty, no likedBy appears on
        // Ann's post, and no like counter is made for Bob under the group's members.
        row(0).findViewById(R.id.btn_like).performClick();
        row(1).findViewById(R.id.btn_like).performClick();
        idle();
        assertEquals("1", text(row(0), R.id.noOfLikes));
        assertEquals("", text(row(1), R.id.noOfLikes));
        assertNull(read("chats/g1/c1/likedBy"));
        assertNull(read("studyGroups/g1/members/bob"));
    }

    @Test
    public void fileOverTheLimitOrOfAnotherTypeIsRefused() throws IOException {
        me = signIn("ann@x.com", "Ann", null);
        open(false);
        grantStorage();

        // 16 MiB, that is 16 777 216 bytes, is over the 15 MB limit the toast names, both for an
        // image and for a document.
        File big = file(Environment.getExternalStorageDirectory(), "DCIM/big.png", 16 * 1024 * 1024);
        pickImage(feed.findViewById(R.id.comment_layout), R.id.image_icon, big);
        assertEquals("File size cannot be more than 15mb", latestToast());
        assertTrue(!feed.findViewById(R.id.linLayout).isShown());

        pickDocument(file(context.getCacheDir(), "big.pdf", 16 * 1024 * 1024));
        assertEquals("File size cannot be more than 15mb", latestToast());
        assertTrue(!feed.findViewById(R.id.fileLayout).isShown());

        // A small .zip is refused on type alone, with a different toast.
        pickDocument(file(context.getCacheDir(), "notes.zip", 100));
        assertEquals("File not supported", latestToast());

        // After the three refusals, a text post carries neither image nor file, so nothing refused
        // was left pending.
        post("Text only");
        String cid = onlyKeyBut("chats/g1");
        assertNull(read("chats/g1/" + cid + "/imageUri"));
        assertNull(read("chats/g1/" + cid + "/fileUri"));
    }

    @Test
    public void starredViewShowsOnlyStarredPosts() {
        me = signIn("ann@x.com", "Ann", null);
        // Only c1 is starred by Ann; c2 is starred by Bob and c3 by nobody.
        ChatPost starred = seedPost("c1", "Bob", "bob", "Starred by me", 1000, null);
        starred.bookmarkedBy.add(me.userId);
        FirebaseDatabase.getInstance().getReference("chats/g1/c1").setValue(starred);
        ChatPost other = seedPost("c2", "Bob", "bob", "Starred by Bob", 2000, null);
        other.bookmarkedBy.add("bob");
        FirebaseDatabase.getInstance().getReference("chats/g1/c2").setValue(other);
        seedPost("c3", "Bob", "bob", "Not starred", 3000, null);
        // The starred view lists only Ann's starred post plus the ad row, and hides the comment
        // bar so nothing can be posted from it.
        open(true);

        assertEquals(2, list(feed).getAdapter().getItemCount());
        assertEquals("Starred by me", text(row(0), R.id.message));
        assertTrue(row(0).findViewById(R.id.unbookmark_btn).isShown());
        assertTrue(!feed.findViewById(R.id.comment_layout).isShown());
    }

    /**
     * Builds group g1 titled "Algebra" with me as creator and writes its name and me's membership
     * into the database. It then starts InsideGroupActivity with the group as GroupObj and
     * isBookmarkViewOn set to starred. If no DiscussionFragment is present, feed keeps its
     * previous value.
     */
    private void open(boolean starred) {
        StudyGroup group = new StudyGroup("Math", "Algebra", "Linear algebra", true);
        group.groupID = "g1";
        group.createdById = me.userId;
        // The group name is stored in the database as well as sent in the GroupObj extra.
        put("studyGroups/g1/groupName", "Algebra");
        put("studyGroups/g1/members/" + me.userId + "/userId", me.userId);
        activity = start(InsideGroupActivity.class, intent(InsideGroupActivity.class)
                .putExtra("GroupObj", group).putExtra("isBookmarkViewOn", starred));
        // If more than one DiscussionFragment is listed, the last one wins.
        for (Fragment f : activity.getSupportFragmentManager().getFragments()) {
            if (f instanceof DiscussionFragment) {
                feed = f.getView();
            }
        }
    }

    /**
     * Writes a post by byId directly at chats/g1/id, with its timeOrderIndex derived from
     * TIME_REF. It names the attachment slides.pdf only when a fileUri is given. The returned
     * object lets callers change fields and write it again.
     */
    private ChatPost seedPost(String id, String by, String byId, String message, long at, String fileUri) {
        ChatPost p = new ChatPost(by, at, message, "g1", byId);
        p.chatId = id;
        p.timeOrderIndex = TIME_REF - at;
        p.fileUri = fileUri;
        p.fileName = fileUri == null ? null : "slides.pdf";
        FirebaseDatabase.getInstance().getReference("chats/g1/" + id).setValue(p);
        return p;
    }

    /**
     * Types the message into the comment bar and taps its post button; idle() lets the app's
     * database and storage work run before callers assert.
     */
    private void post(String message) {
        View bar = feed.findViewById(R.id.comment_layout);
        ((EditText) bar.findViewById(R.id.text_content)).setText(message);
        bar.findViewById(R.id.btn_post).performClick();
        idle();
    }

    /**
     * Grants WRITE_EXTERNAL_STORAGE to the application so permission checks on it pass during
     * attach and download flows.
     */
    private void grantStorage() {
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
    }

    /** Taps the image button in bar, then hands back the gallery pick of the given file. */
    private void pickImage(View bar, int button, File image) {
        // The file is registered before the tap so the result below has something to resolve to.
        galleryHolds(image);
        bar.findViewById(button).performClick();
        idle();
        // The app starts the pick for a result; answering that same intent with RESULT_OK delivers
        // the choice back to the code that started it.
        Intent pick = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_PICK, pick.getAction());
        // Every pick returns this same media-store Uri; galleryHolds decides which file it
        // resolves to.
        shadowOf(activity).receiveResult(pick, Activity.RESULT_OK,
                new Intent().setData(Uri.parse("content://media/external/images/media/7")));
        idle();
    }

    /** A real PNG image file of width x 1 pixels. */
    private static File image(File dir, String name, int width) throws IOException {
        File file = new File(dir, name);
        // Creates missing parent folders, so names with a folder, such as "DCIM/pic.png", work.
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            // PNG is lossless, so the quality argument has no effect; width sets the decoded width
            // that tests check later.
            Bitmap.createBitmap(width, 1, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return file;
    }

    /** Taps the file button, then hands back the document picker's content Uri of the given file. */
    private void pickDocument(File document) {
        feed.findViewById(R.id.comment_layout).findViewById(R.id.file_icon).performClick();
        idle();
        // The file button starts a chooser for a result, with GET_CONTENT wrapped inside. The
        // result is delivered against the chooser intent, since that is what was started.
        Intent chooser = shadowOf(activity).getNextStartedActivityForResult().intent;
        Intent getContent = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_GET_CONTENT, getContent.getAction());
        // The document arrives as a FileProvider content Uri rather than a file path.
        shadowOf(activity).receiveResult(chooser, Activity.RESULT_OK,
                new Intent().setData(FileProvider.getUriForFile(context, "com.app.conqr.fileprovider", document)));
        idle();
    }

    /**
     * Creates a file of exactly size bytes by setting its length, without writing data, so 16 MiB
     * files stay cheap to make.
     */
    private static File file(File dir, String name, long size) throws IOException {
        File file = new File(dir, name);
        file.getParentFile().mkdirs();
        try (RandomAccessFile out = new RandomAccessFile(file, "rw")) {
            out.setLength(size);
        }
        return file;
    }

    private static RecyclerView list(View root) {
        return root.findViewById(R.id.recyclerView);
    }

    /**
     * Returns the item view bound at that adapter position; a position that is not laid out gives
     * a null holder, and this throws.
     */
    private View row(int position) {
        return list(feed).findViewHolderForAdapterPosition(position).itemView;
    }

    /** The one key under path that is not among the given ones. */
    private static String onlyKeyBut(String path, String... known) {
        // The keys are copied into a mutable list so the known ones can be removed; read(path)
        // must return a map of children.
        List<Object> keys = new java.util.ArrayList<>(((Map<?, ?>) read(path)).keySet());
        keys.removeAll(Arrays.asList(known));
        // Fails unless exactly one key is left, so both a missing write and extra writes are
        // caught.
        assertEquals(1, keys.size());
        return (String) keys.get(0);
    }
}
