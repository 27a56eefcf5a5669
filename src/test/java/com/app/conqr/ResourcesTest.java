/*
 * Robolectric tests for the Resources tab (tab 3) of InsideGroupActivity, where a resource is a
 * group chat post that carries a file. Each test signs in, seeds posts through post, opens the tab
 * with GroupNotesTest.openTab, then drives the list and the file picker and checks the database,
 * storage files, toasts and notifications. The tall screen qualifier lets every row be laid out,
 * because rows reads only the list's attached children.
 */
package com.app.conqr;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.view.View;
import android.widget.TextView;

import androidx.core.content.FileProvider;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.storage.FirebaseStorage;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.io.File;
import java.io.RandomAccessFile;
import java.util.Arrays;
import java.util.Map;

import app.model.ChatPost;
import app.model.UserAccount;
import app.notes.ResourcesFragment;

/** Shared files in InsideGroupActivity's Resources tab: list, upload, download, share, star, delete (J47-J51). */
@Config(qualifiers = "w360dp-h1400dp")
public class ResourcesTest extends AppTest {

    private UserAccount user;

    @Before
    public void setUp() {
        // Signs in and grants storage permission before every test, so the upload and download
        // paths are not blocked by a permission request.
        user = signIn("ann@example.com", "Ann", "+15550001");
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
    }

    private InsideGroupActivity openResources() {
        // Opens tab index 3 without any extra key. GroupNotesTest.openTab is also used with the
        // "isBookmarkViewOn" key for the starred view.
        return GroupNotesTest.openTab(context, user.userId, 3, null, null);
    }

    /**
     * Returns null when no ResourcesFragment is attached.
     */
    private static View tab(InsideGroupActivity activity) {
        for (Fragment f : activity.getSupportFragmentManager().getFragments()) {
            if (f instanceof ResourcesFragment) return f.getView();
        }
        return null;
    }

    /** The file names of the rows the list shows, "ad" for an ad row. */
    private static String rows(View root) {
        // Only attached children are read. A child with no fileName view is reported as "ad".
        RecyclerView list = root.findViewById(R.id.recyclerView);
        StringBuilder rows = new StringBuilder();
        for (int i = 0; i < list.getChildCount(); i++) {
            TextView name = list.getChildAt(i).findViewById(R.id.fileName);
            rows.append(i == 0 ? "" : ",").append(name == null ? "ad" : name.getText());
        }
        return rows.toString();
    }

    private ChatPost post(String id, String by, String fileName, String message) {
        // Only the id "u2" gets the other display name. Every other id is posted as the signed-in
        // user's name.
        ChatPost post = new ChatPost(by.equals("u2") ? "Bob" : "Ann", 1000L, message, "g1", by);
        post.fileName = fileName;
        // The size matches the three bytes uploaded below.
        post.fileSize = 3;
        // Every seeded post has the same time, so they all get the same order index.
        post.timeOrderIndex = Long.parseLong(context.getString(R.string.time_ref)) - post.postedAtTime;
        // A file is uploaded and fileUri set only when a name is given. With null, the post is a
        // plain message, which the list leaves out.
        if (fileName != null) {
            FirebaseStorage.getInstance().getReference("chatFiles/" + id).putBytes(new byte[]{1, 2, 3});
            post.fileUri = FirebaseStorage.getInstance().getReference("chatFiles/" + id).getDownloadUrl().getResult().toString();
        }
        // Each post is written to the group's chats and to its poster's own copy, as the delete
        // checks expect.
        FirebaseDatabase.getInstance().getReference("chats/g1/" + id).setValue(post);
        FirebaseDatabase.getInstance().getReference("users/" + by + "/chats/g1/" + id).setValue(post);
        return post;
    }

    /** A document the user picks, shared as the picker would (a content Uri with its name and size). */
    private Uri document(String name, long size) throws Exception {
        // setLength gives the file exactly size bytes without writing them. The file is then
        // offered as a content Uri through the app's FileProvider authority.
        File file = new File(context.getFilesDir(), "docs/" + name);
        file.getParentFile().mkdirs();
        try (RandomAccessFile out = new RandomAccessFile(file, "rw")) {
            out.setLength(size);
        }
        return FileProvider.getUriForFile(context, "com.app.conqr.provider", file);
    }

    private void pick(InsideGroupActivity activity, Uri document) {
        // addResourceBtn starts a chooser wrapping ACTION_GET_CONTENT. The document is returned as
        // the chooser's result.
        click(activity, R.id.addResourceBtn);
        Intent chooser = nextStarted(activity);
        assertEquals(Intent.ACTION_GET_CONTENT, ((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getAction());
        shadowOf(activity).receiveResult(chooser, Activity.RESULT_OK, new Intent().setData(document));
        idle();
    }

    @Test
    public void listsAndUploadsDocument() throws Exception {
        post("c1", "u2", "waves.pdf", "");
        // c2 has no file and c3 has its resource flagged deleted, so only c1 is listed, followed
        // by the extra row.
        post("c2", "u2", null, "hello");
        post("c3", "u2", "old.pdf", "see this");
        put("chats/g1/c3/isResourceDeleted", true);
        InsideGroupActivity activity = openResources();
        // The group's total, as posting the resource would have left it.
        put("studyGroups/g1/resourceCount", 1L);
        View tab = tab(activity);
        assertEquals("waves.pdf,ad", rows(tab));

        pick(activity, document("notes.pdf", 5));
        // Picking a file shows its name in fileLayout before it is saved.
        assertEquals("notes.pdf", ((TextView) tab.findViewById(R.id.fileLayout).findViewById(R.id.fileName)).getText().toString());
        click(activity, R.id.saveResourceBtn);
        assertEquals("File posted", latestToast());
        // After saving, the new file is listed first and the save button hides.
        assertEquals("notes.pdf,waves.pdf", rows(tab));
        assertFalse(tab.findViewById(R.id.saveResourceBtn).isShown());
        Map<String, Map<String, Object>> chats = (Map) read("chats/g1");
        // Removing the seeded ids leaves only the new post, whose group copy must equal the user's
        // copy.
        chats.keySet().removeAll(Arrays.asList("c1", "c2", "c3"));
        Map<String, Object> posted = chats.values().iterator().next();
        assertEquals(posted, read("users/" + user.userId + "/chats/g1/" + posted.get("chatId")));
        assertEquals("notes.pdf", posted.get("fileName"));
        // The object is stored under chatFiles/, and its local copy holds the 5 bytes picked.
        String object = Uri.parse((String) posted.get("fileUri")).getLastPathSegment();
        assertTrue(object.startsWith("chatFiles/"));
        assertEquals(5, new File(context.getFilesDir(), "storage/" + object).length());
        assertEquals("1", read("studyGroups/g1/members/" + user.userId + "/resourceCount"));
        // The member count becomes "1", and the group total goes from the seeded 1L to 2L.
        assertEquals(2L, read("studyGroups/g1/resourceCount"));
        Map<String, Map<String, Object>> sent = (Map) read("notifications");
        // The notification's tagId is the new post's chatId.
        assertEquals(posted.get("chatId"), sent.values().iterator().next().get("tagId"));
    }

    @Test
    public void refusesOverSizeAndUnsupportedFiles() throws Exception {
        InsideGroupActivity activity = openResources();
        View tab = tab(activity);
        // 16L << 20 is 16,777,216 bytes, which is refused with the 15mb message.
        pick(activity, document("big.pdf", 16L << 20));
        assertEquals("File size cannot be more than 15mb", latestToast());
        assertFalse(tab.findViewById(R.id.saveResourceBtn).isShown());
        // An mp3 is refused even at 5 bytes, and the save button stays hidden.
        pick(activity, document("song.mp3", 5));
        assertEquals("File not supported", latestToast());
        assertFalse(tab.findViewById(R.id.saveResourceBtn).isShown());
        // Just under 16 MiB counts as 15 MB and is taken.
        pick(activity, document("slides.pptx", (16L << 20) - 1));
        // The save button showing means the pick was accepted.
        assertTrue(tab.findViewById(R.id.saveResourceBtn).isShown());
    }

    @Test
    public void downloadsResourceWithNotification() throws Exception {
        post("c1", "u2", "waves.pdf", "");
        InsideGroupActivity activity = openResources();
        GroupNotesTest.tap(tab(activity), 0, R.id.btn_file_download);
        assertEquals("File is being downloaded", latestToast());
        // The 3-byte object is saved in the public Downloads folder under its post's file name.
        File saved = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS), "waves.pdf");
        assertEquals(3, saved.length());
        NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        // The notification's tap intent views the file as application/pdf, and its Uri can be
        // opened for reading.
        android.app.Notification shown = shadowOf(manager).getAllNotifications().get(0);
        Intent open = shadowOf(shown.contentIntent).getSavedIntent();
        assertEquals(Intent.ACTION_VIEW, open.getAction());
        assertEquals("application/pdf", open.getType());
        // The tap opens the file through the app's provider.
        try (java.io.InputStream in = context.getContentResolver().openInputStream(open.getData())) {
            assertEquals(3, in.available());
        }
    }

    @Test
    public void sharesResourceLink() {
        ChatPost post = post("c1", "u2", "waves.pdf", "");
        InsideGroupActivity activity = openResources();
        GroupNotesTest.tap(tab(activity), 0, R.id.btn_share);
        // The share chooser wraps an ACTION_SEND whose subject names the group that openTab set
        // up, and whose text is the file's download URL followed by the footer.
        Intent send = nextStarted(activity).getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("Content from group: Physics", send.getStringExtra(Intent.EXTRA_SUBJECT));
        assertEquals(post.fileUri + "\n\n" + context.getString(R.string.share_footer_msg), send.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void starsResource() {
        post("c1", "u2", "waves.pdf", "");
        InsideGroupActivity activity = openResources();
        View tab = tab(activity);
        // The same row view is checked after each tap: starring swaps in unbookmark_btn, and
        // unstarring swaps back.
        GroupNotesTest.tap(tab, 0, R.id.bookmark_btn);
        assertEquals(Arrays.asList(user.userId), read("chats/g1/c1/bookmarkedBy"));
        View row = ((RecyclerView) tab.findViewById(R.id.recyclerView)).getChildAt(0);
        assertTrue(row.findViewById(R.id.unbookmark_btn).isShown());
        GroupNotesTest.tap(tab, 0, R.id.unbookmark_btn);
        assertNull(read("chats/g1/c1/bookmarkedBy"));
        assertTrue(row.findViewById(R.id.bookmark_btn).isShown());
    }

    @Test
    public void deletesOwnResources() {
        post("c1", "u2", "waves.pdf", "");
        ChatPost file = post("c2", user.userId, "mine.pdf", "");
        ChatPost message = post("c3", user.userId, "kept.pdf", "see this");
        InsideGroupActivity activity = openResources();
        // Counts are seeded after opening, so the two deletes can be seen to take them from "2" to
        // "0" and from 3L to 1L.
        put("studyGroups/g1/members/" + user.userId + "/resourceCount", "2");
        put("studyGroups/g1/resourceCount", 3L);
        View tab = tab(activity);
        View bobs = ((RecyclerView) tab.findViewById(R.id.recyclerView)).getChildAt(0);
        // The delete button is hidden on another member's resource.
        assertFalse(bobs.findViewById(R.id.btn_delete).isShown());

        // Row 1 is mine.pdf. Its post leaves both the group and the user's copy, and its stored
        // file is removed.
        GroupNotesTest.tap(tab, 1, R.id.btn_delete);
        GroupNotesTest.confirm();
        assertEquals("Resource deleted", latestToast());
        assertNull(read("chats/g1/c2"));
        assertNull(read("users/" + user.userId + "/chats/g1/c2"));
        assertFalse(new File(Uri.parse(file.fileUri).getPath()).exists());
        assertEquals("waves.pdf,kept.pdf", rows(tab));

        // A message with a file stays in the chat; only its resource goes.
        GroupNotesTest.tap(tab, 1, R.id.btn_delete);
        GroupNotesTest.confirm();
        // Only the user's copy is flagged. The message stays in the chat and the file stays in
        // storage.
        assertEquals(true, read("users/" + user.userId + "/chats/g1/c3/isResourceDeleted"));
        assertEquals("see this", read("chats/g1/c3/message"));
        assertTrue(new File(Uri.parse(message.fileUri).getPath()).exists());
        assertEquals("waves.pdf", rows(tab));
        assertEquals("0", read("studyGroups/g1/members/" + user.userId + "/resourceCount"));
        assertEquals(1L, read("studyGroups/g1/resourceCount"));
    }

    @Test
    public void groupCountFollowsTheListAfterTheLastResourceGoes() throws Exception {
        post("c1", user.userId, "mine.pdf", "");
        InsideGroupActivity activity = openResources();
        put("studyGroups/g1/resourceCount", 1L);
        View tab = tab(activity);
        // Deleting the last resource brings the group total to 0L and shows the empty layout. The
        // next upload brings it back to 1L.
        GroupNotesTest.tap(tab, 0, R.id.btn_delete);
        GroupNotesTest.confirm();
        assertEquals(0L, read("studyGroups/g1/resourceCount"));
        assertTrue(tab.findViewById(R.id.no_resource_layout).isShown());

        pick(activity, document("notes.pdf", 5));
        click(activity, R.id.saveResourceBtn);
        assertEquals(1L, read("studyGroups/g1/resourceCount"));
    }

    /** The starred view lists fewer resources than the group holds; a delete there takes one off the group's total. */
    @Test
    public void starredDeleteCountsDownTheGroupTotal() {
        post("c1", user.userId, "mine.pdf", "");
        post("c2", user.userId, "starred.pdf", "");
        put("chats/g1/c2/bookmarkedBy", Arrays.asList(user.userId));
        InsideGroupActivity activity = GroupNotesTest.openTab(context, user.userId, 3, "isBookmarkViewOn", true);
        put("studyGroups/g1/resourceCount", 2L);
        View tab = tab(activity);
        // Only the starred file is listed, yet deleting it takes the group total from 2L to 1L.
        assertEquals("starred.pdf,ad", rows(tab));
        GroupNotesTest.tap(tab, 0, R.id.btn_delete);
        GroupNotesTest.confirm();
        assertEquals(1L, read("studyGroups/g1/resourceCount"));
    }

    @Test
    public void failedUploadShowsTheListAgain() throws Exception {
        post("c1", "u2", "waves.pdf", "");
        InsideGroupActivity activity = openResources();
        View tab = tab(activity);
        pick(activity, document("notes.pdf", 5));
        // Deleting the source file after picking it makes the upload fail when saved.
        new File(context.getFilesDir(), "docs/notes.pdf").delete();
        click(activity, R.id.saveResourceBtn);
        // No post is written, since chats still holds only c1. The progress view hides and the
        // list is shown again as before.
        assertEquals(1, ((Map<?, ?>) read("chats/g1")).size());
        assertFalse(tab.findViewById(R.id.lyt_progress).isShown());
        assertTrue(tab.findViewById(R.id.recyclerView).isShown());
        assertEquals("waves.pdf,ad", rows(tab));
    }
}
