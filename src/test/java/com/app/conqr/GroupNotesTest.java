/*
 * Exercises the Notes tab of the group workspace. openTab starts InsideGroupActivity for group g1
 * and selects tab 2, and note() seeds notes straight into notes/g1. The tests then tap rows and
 * buttons through screen(), rows(), tap() and confirm(), checking lists, toasts and what is
 * written under notes, users and studyGroups. Viewing or editing a note pushes a form found by the
 * tag "FragmentAddNote". Several tests change a note in the database while it is open in the form,
 * then check how saving reacts.
 */
package com.app.conqr;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.tabs.TabLayout;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.storage.FirebaseStorage;
import com.theartofdev.edmodo.cropper.CropImageActivity;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.io.Serializable;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import app.model.Note;
import app.model.StudyGroup;
import app.model.UserAccount;
import app.notes.NotesFragment;

/** Group notes in InsideGroupActivity's Notes tab: browse, add with images, view and edit, star, share, delete (J44-J46). */
@Config(qualifiers = "w360dp-h1400dp")
public class GroupNotesTest extends AppTest {

    /**
     * Ann, signed in by setUp; the tests use her userId as group creator, note owner and
     * bookmarker.
     */
    private UserAccount user;

    /** Ann signs in; the host's part: the gallery's media store with one picture, granted permissions. */
    @Before
    public void setUp() throws Exception {
        user = signIn("ann@example.com", "Ann", "+15550001");
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.CAMERA);
        File pictures = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES);
        pictures.mkdirs();
        // A 40 by 30 JPEG in the public Pictures folder, registered with galleryHolds so that
        // every gallery pick in these tests yields it.
        File board = new File(pictures, "board.jpg");
        writeImage(new FileOutputStream(board));
        galleryHolds(board);
    }

    /** Starts the group's workspace as the group list does (GroupObj of a group the user is in) and selects the tab. */
    static InsideGroupActivity openTab(Context context, String uid, int tab, String extra, Serializable value) {
        // The whole group object is written to studyGroups/g1 and the user is added as a member
        // before the activity starts.
        StudyGroup group = new StudyGroup("Science", "Physics", "Waves", true);
        group.groupID = "g1";
        group.createdById = uid;
        FirebaseDatabase.getInstance().getReference("studyGroups/g1").setValue(group);
        put("studyGroups/g1/members/" + uid + "/userId", uid);
        Intent intent = new Intent(context, InsideGroupActivity.class).putExtra("GroupObj", group);
        // extra and value are optional; with extra null, the intent carries only GroupObj.
        InsideGroupActivity activity = start(InsideGroupActivity.class, extra == null ? intent : intent.putExtra(extra, value));
        // A negative tab leaves the default tab selected; idleFor(100) lets the tab switch and
        // pending database work settle.
        if (tab >= 0) ((TabLayout) activity.findViewById(R.id.tab_layout)).getTabAt(tab).select();
        idleFor(100);
        return activity;
    }

    /** The fragment shown under the tag, or else the Notes tab itself. */
    static View screen(InsideGroupActivity activity, String tag) {
        // Falls back to the NotesFragment when no fragment has the tag, and returns null when
        // neither exists.
        Fragment shown = activity.getSupportFragmentManager().findFragmentByTag(tag);
        if (shown == null) {
            for (Fragment f : activity.getSupportFragmentManager().getFragments()) {
                if (f instanceof NotesFragment) shown = f;
            }
        }
        return shown == null ? null : shown.getView();
    }

    /** The titles of the rows the list shows, "ad" for an ad row. */
    static String rows(View root) {
        // Only attached child views are read, so rows outside the visible area are not listed.
        RecyclerView list = root.findViewById(R.id.recyclerView);
        StringBuilder rows = new StringBuilder();
        for (int i = 0; i < list.getChildCount(); i++) {
            TextView title = list.getChildAt(i).findViewById(R.id.title);
            // A row without a title view is named "ad", so two notes plus an ad read "Bob
            // public,Ann starred,ad".
            rows.append(i == 0 ? "" : ",").append(title == null ? "ad" : title.getText());
        }
        return rows.toString();
    }

    /**
     * row indexes the RecyclerView's attached children, which match adapter positions only while
     * the list is scrolled to the top.
     */
    static void tap(View root, int row, int id) {
        ((RecyclerView) root.findViewById(R.id.recyclerView)).getChildAt(row).findViewById(id).performClick();
        idleFor(100);
    }

    /**
     * Presses the positive button of the most recent dialog, such as the delete confirmation or
     * the reload prompt.
     */
    static void confirm() {
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idleFor(100);
    }

    /**
     * Seeds a note at notes/g1/id. The author name is "Bob" for u2 and "Ann" for anyone else, the
     * description is the title plus " text", and hasImages is true exactly when image URLs are
     * passed.
     */
    private Note note(String id, String by, String title, boolean isPublic, boolean isEditable, String... images) {
        Note note = new Note(by.equals("u2") ? "Bob" : "Ann", 1000L, title, title + " text", "g1", by, isPublic, isEditable);
        note.imagePaths.addAll(Arrays.asList(images));
        note.hasImages = images.length > 0;
        note.noteId = id;
        FirebaseDatabase.getInstance().getReference("notes/g1/" + id).setValue(note);
        return note;
    }

    /**
     * Uploads three bytes at path and returns their download URL. The bytes are not a picture,
     * which is enough because the tests only compare the URL and check that the stored file goes
     * away.
     */
    private static String storedImage(String path) {
        FirebaseStorage.getInstance().getReference(path).putBytes(new byte[]{1, 2, 3});
        return FirebaseStorage.getInstance().getReference(path).getDownloadUrl().getResult().toString();
    }

    @Test
    public void browsesPublicPrivateAndStarredNotes() {
        // Four notes: Bob's public and private ones, Ann's private one, and Ann's public one that
        // she has starred.
        note("n1", "u2", "Bob public", true, false);
        note("n2", "u2", "Bob private", false, false);
        note("n3", user.userId, "Ann private", false, false);
        note("n4", user.userId, "Ann starred", true, false);
        put("notes/g1/n4/bookmarkedBy", Arrays.asList(user.userId));

        InsideGroupActivity activity = openTab(context, user.userId, 2, null, null);
        View tab = screen(activity, null);
        // The public list shows both public notes and the ad row; the private list then shows only
        // Ann's private note.
        assertEquals("Bob public,Ann starred,ad", rows(tab));
        click(activity, R.id.privateNoteBtn);
        // Another member's private note is never listed.
        assertEquals("Ann private,ad", rows(tab));

        // Reopened with isBookmarkViewOn, the tab lists only Ann's starred note and hides the
        // add-note layout.
        activity = openTab(context, user.userId, 2, "isBookmarkViewOn", true);
        tab = screen(activity, null);
        assertEquals("Ann starred,ad", rows(tab));
        assertFalse(tab.findViewById(R.id.addNoteLayout).isShown());
    }

    private static void writeImage(OutputStream out) throws Exception {
        // try-with-resources closes whatever stream is passed in, including one opened by the
        // content resolver.
        try (OutputStream image = out) {
            Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, image);
        }
    }

    private static void pickFromGallery(Activity activity, View form) {
        form.findViewById(R.id.image_icon).performClick();
        // The image button must start ACTION_PICK, which is answered with RESULT_OK and a
        // media-store Uri.
        Intent pick = nextStarted(activity);
        assertEquals(Intent.ACTION_PICK, pick.getAction());
        shadowOf(activity).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.parse("content://media/external/images/media/7")));
        idleFor(100);
    }

    @Test
    public void addsNoteWithGalleryAndCameraImages() throws Exception {
        // Called before the tab opens, so the camera button has something to start.
        installCamera();

        InsideGroupActivity activity = openTab(context, user.userId, 2, null, null);
        View tab = screen(activity, null);
        click(activity, R.id.addNoteBtn);
        View form = screen(activity, "FragmentAddNote");
        // The pushed screen covers the whole tab.
        Rect covered = new Rect(), whole = new Rect();
        // Equal visible rectangles show that the pushed form covers exactly the area of the Notes
        // tab.
        form.getGlobalVisibleRect(covered);
        tab.getGlobalVisibleRect(whole);
        assertTrue(form.isShown());
        assertEquals(whole, covered);
        ((EditText) form.findViewById(R.id.title)).setText("Optics");
        ((EditText) form.findViewById(R.id.description)).setText("Lenses and mirrors");

        pickFromGallery(activity, form);

        // The photo is expected at the camera intent's EXTRA_OUTPUT Uri, so a JPEG is written
        // there and the result carries no data intent.
        form.findViewById(R.id.camera_icon).performClick();
        Intent camera = nextStarted(activity);
        writeImage(context.getContentResolver().openOutputStream((Uri) camera.getParcelableExtra(MediaStore.EXTRA_OUTPUT)));
        shadowOf(activity).receiveResult(camera, Activity.RESULT_OK, null);
        idle();
        // The app then starts CropImageActivity. Running it for real and relaying its result code
        // and intent back hands the cropped image to the form, which now holds two images.
        Intent crop = nextStarted(activity);
        Activity cropper = Robolectric.buildActivity(CropImageActivity.class, crop).setup().get();
        shadowOf(activity).receiveResult(crop, shadowOf(cropper).getResultCode(), shadowOf(cropper).getResultIntent());
        idleFor(100);
        assertEquals(2, ((RecyclerView) form.findViewById(R.id.recyclerView)).getAdapter().getItemCount());

        click(activity, R.id.saveNoteBtn);
        assertEquals("Note saved", latestToast());
        // After saving, the list under "FragmentTabsNotes" holds the new note and the ad row.
        assertEquals("Optics,ad", rows(screen(activity, "FragmentTabsNotes")));
        Map<String, Map<String, Object>> notes = (Map) read("notes/g1");
        // Only one note exists, so the first value is the saved one; its copy under the user's own
        // notes must be identical.
        Map<String, Object> saved = notes.values().iterator().next();
        assertEquals(saved, read("users/" + user.userId + "/notes/g1/" + saved.get("noteId")));
        assertEquals("Ann", saved.get("postedBy"));
        // isPublic was not touched in the form and saves as true.
        assertEquals(true, saved.get("isPublic"));
        List<String> paths = (List<String>) saved.get("imagePaths");
        assertEquals(2, paths.size());
        for (String path : paths) {
            // Both images were uploaded under noteImages/, and non-empty files back their URLs.
            assertTrue(Uri.parse(path).getLastPathSegment().startsWith("noteImages/"));
            assertTrue(new File(Uri.parse(path).getPath()).length() > 0);
        }
        // Member counters are strings and the group total is a number.
        assertEquals("1", read("studyGroups/g1/members/" + user.userId + "/noteCount"));
        assertEquals("1", read("users/" + user.userId + "/studyGroups/g1/members/" + user.userId + "/noteCount"));
        assertEquals(1L, read("studyGroups/g1/noteCount"));
        Map<String, Map<String, Object>> sent = (Map) read("notifications");
        // The single notification points at the new note by its id.
        assertEquals(saved.get("noteId"), sent.values().iterator().next().get("tagId"));
    }

    @Test
    public void viewsAndEditsOwnNote() {
        String image = storedImage("noteImages/old");
        note("n1", user.userId, "Cells", true, false, image);
        InsideGroupActivity activity = openTab(context, user.userId, 2, null, null);
        View tab = screen(activity, null);

        // Tapping a row opens the note read-only: the title shows as text and the editable title
        // field is hidden.
        tap(tab, 0, R.id.parent_layout);
        View form = screen(activity, "FragmentAddNote");
        assertEquals("Cells", text(form, R.id.titleText));
        assertFalse(form.findViewById(R.id.title).isShown());
        // Tapping the image opens the viewer with the stored URL as "imagePath".
        tap(form, 0, R.id.image);
        assertEquals(image, nextStarted(activity).getStringExtra("imagePath"));
        // Back pops the form, and no other activity is started.
        activity.onBackPressed();
        idle();
        assertNull(activity.getSupportFragmentManager().findFragmentByTag("FragmentAddNote"));
        assertTrue(tab.isShown());
        assertNull(nextStarted(activity));

        // Edit: new title, the stored image swapped for a gallery one.
        tap(tab, 0, R.id.parent_layout);
        // In edit mode the stored image is removed and a gallery image picked, so one image
        // remains.
        click(activity, R.id.editNoteBtn);
        form = screen(activity, "FragmentAddNote");
        ((EditText) form.findViewById(R.id.title)).setText("Cell division");
        tap(form, 0, R.id.removeImage);
        pickFromGallery(activity, form);
        assertEquals(1, ((RecyclerView) form.findViewById(R.id.recyclerView)).getAdapter().getItemCount());
        click(activity, R.id.saveNoteBtn);
        assertEquals("Note saved", latestToast());
        Map<String, Object> saved = (Map) read("notes/g1/n1");
        assertEquals("Cell division", saved.get("title"));
        assertEquals(user.userId, saved.get("postedById"));
        List<String> paths = (List<String>) saved.get("imagePaths");
        assertEquals(1, paths.size());
        // The new image gets a fresh 36-character name under noteImages/, so the name
        // "noteImages/old" is not reused.
        assertTrue(Uri.parse(paths.get(0)).getLastPathSegment().matches("noteImages/.{36}"));
        // The user's own copy is kept identical to the group's note.
        assertEquals(saved, read("users/" + user.userId + "/notes/g1/n1"));
    }

    @Test
    public void opensAndSavesNoteFlaggedWithImagesButHoldingNone() {
        // As saved when every image upload failed.
        note("n1", user.userId, "Cells", true, false);
        // hasImages is forced true while imagePaths stays empty; the form must still open, show
        // the title and save.
        put("notes/g1/n1/hasImages", true);
        InsideGroupActivity activity = openTab(context, user.userId, 2, null, null);
        tap(screen(activity, null), 0, R.id.parent_layout);
        View form = screen(activity, "FragmentAddNote");
        assertTrue(form.findViewById(R.id.titleText).isShown());
        assertEquals("Cells", text(form, R.id.titleText));

        click(activity, R.id.editNoteBtn);
        ((EditText) form.findViewById(R.id.description)).setText("Mitosis");
        click(activity, R.id.saveNoteBtn);
        assertEquals("Note saved", latestToast());
        assertEquals("Mitosis", read("notes/g1/n1/description"));
    }

    @Test
    public void nonOwnerSavesOnlyAnEditablePublicNote() {
        // Both notes are Bob's and public; only n2 is editable.
        note("n1", "u2", "Bob fixed", true, false);
        note("n2", "u2", "Bob shared", true, true);
        InsideGroupActivity activity = openTab(context, user.userId, 2, null, null);
        View tab = screen(activity, null);
        tap(tab, 0, R.id.parent_layout);
        // A non-owner gets no edit button on a note that is not editable.
        assertFalse(screen(activity, "FragmentAddNote").findViewById(R.id.editNoteBtn).isShown());
        activity.onBackPressed();
        idle();

        tap(tab, 1, R.id.parent_layout);
        View form = screen(activity, "FragmentAddNote");
        // On Bob's editable note the public switch is disabled, so Ann cannot change its
        // visibility.
        assertFalse(form.findViewById(R.id.isPublic).isEnabled());
        click(activity, R.id.editNoteBtn);
        ((EditText) form.findViewById(R.id.description)).setText("Ann's words");
        // Bob changes his note while Ann edits: not editable, then editable but private.
        String refused = context.getString(R.string.NO_EDIT_ACCESS);
        // The flags are checked again at save time: with isEditable now false, the save is refused
        // with NO_EDIT_ACCESS.
        put("notes/g1/n2/isEditable", false);
        idle();
        click(activity, R.id.saveNoteBtn);
        assertEquals(refused, latestToast());
        put("notes/g1/n2/isEditable", true);
        put("notes/g1/n2/isPublic", false);
        idle();
        // The toast is reset so the second refusal is seen as a new toast, not as the first one
        // still showing.
        ShadowToast.reset();
        click(activity, R.id.saveNoteBtn);
        assertEquals(refused, latestToast());
        // Neither refused save wrote the description.
        assertEquals("Bob shared text", read("notes/g1/n2/description"));

        // Once the note is public and editable again, the save goes through. The author stays u2,
        // and Bob's own copy records Ann as modifiedBy.
        put("notes/g1/n2/isPublic", true);
        idle();
        click(activity, R.id.saveNoteBtn);
        assertEquals("Note saved", latestToast());
        assertEquals("Ann's words", read("notes/g1/n2/description"));
        assertEquals("u2", read("notes/g1/n2/postedById"));
        assertEquals("Ann", read("users/u2/notes/g1/n2/modifiedBy"));
    }

    @Test
    public void savingNoteDeletedMeanwhileReturnsToTheList() {
        note("n1", "u2", "Bob shared", true, true);
        InsideGroupActivity activity = openTab(context, user.userId, 2, null, null);
        tap(screen(activity, null), 0, R.id.parent_layout);
        click(activity, R.id.editNoteBtn);
        // The note is removed while the form is in edit mode; saving then must not recreate it.
        put("notes/g1/n1", null);
        idle();
        click(activity, R.id.saveNoteBtn);
        assertEquals("Note doesn't exist", latestToast());
        assertNull(read("notes/g1/n1"));
        // The app returns to the notes list, which now shows its empty layout.
        assertTrue(screen(activity, "FragmentTabsNotes").findViewById(R.id.no_note_layout).isShown());
    }

    @Test
    public void starsSharesAndDeletesNote() {
        String image = storedImage("noteImages/old");
        note("n1", user.userId, "Cells", true, false, image);
        InsideGroupActivity activity = openTab(context, user.userId, 2, null, null);
        // Member note count set to "1" so deletion can be seen bringing it to "0".
        put("studyGroups/g1/members/" + user.userId + "/noteCount", "1");
        View tab = screen(activity, null);

        // Starring writes Ann's id as the whole bookmarkedBy list and swaps in the unbookmark
        // button; unstarring leaves no list.
        tap(tab, 0, R.id.bookmark_btn);
        assertEquals(Arrays.asList(user.userId), read("notes/g1/n1/bookmarkedBy"));
        View row = ((RecyclerView) tab.findViewById(R.id.recyclerView)).getChildAt(0);
        assertTrue(row.findViewById(R.id.unbookmark_btn).isShown());
        tap(tab, 0, R.id.unbookmark_btn);
        assertNull(read("notes/g1/n1/bookmarkedBy"));

        // The share subject uses the group name "Physics". The text is the title, the description,
        // a blank line and the share footer.
        tap(tab, 0, R.id.btn_share);
        Intent send = nextStarted(activity).getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("Chat from group: Physics", send.getStringExtra(Intent.EXTRA_SUBJECT));
        assertEquals("Cells\nCells text\n\n" + context.getString(R.string.share_footer_msg), send.getStringExtra(Intent.EXTRA_TEXT));

        // Delete asks for confirmation. Confirming removes the note and the user's copy and
        // deletes the stored image file. It also lowers the member count to "0" and the group
        // total to 0.
        tap(tab, 0, R.id.btn_delete);
        confirm();
        assertEquals("Note deleted", latestToast());
        assertTrue(tab.findViewById(R.id.no_note_layout).isShown());
        assertNull(read("notes/g1/n1"));
        assertNull(read("users/" + user.userId + "/notes/g1/n1"));
        assertFalse(new File(Uri.parse(image).getPath()).exists());
        assertEquals("0", read("studyGroups/g1/members/" + user.userId + "/noteCount"));
        assertEquals(0L, read("studyGroups/g1/noteCount"));
    }

    @Test
    public void noteChangedSinceLoadingIsReloadedBeforeSaving() {
        note("n1", user.userId, "Cells", true, false);
        InsideGroupActivity activity = openTab(context, user.userId, 2, null, null);
        tap(screen(activity, null), 0, R.id.parent_layout);
        View form = screen(activity, "FragmentAddNote");
        click(activity, R.id.editNoteBtn);
        // A gallery image is picked in edit mode, then the title is changed in the database before
        // saving.
        pickFromGallery(activity, form);
        put("notes/g1/n1/title", "Cells by Bob");
        idle();
        // Save notices the note changed since it was loaded and asks with the RELOAD_NOTE message
        // instead of saving.
        click(activity, R.id.saveNoteBtn);
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(context.getString(R.string.RELOAD_NOTE), ((TextView) dialog.findViewById(android.R.id.message)).getText().toString());
        // Confirming reloads the note: the new title appears and the picked image is discarded.
        confirm();
        assertEquals("Cells by Bob", text(form, R.id.titleText));
        assertEquals(0, ((RecyclerView) form.findViewById(R.id.recyclerView)).getAdapter().getItemCount());

        // Saved as reloaded: the image dropped with the reload is not uploaded.
        click(activity, R.id.editNoteBtn);
        click(activity, R.id.saveNoteBtn);
        assertEquals("Note saved", latestToast());
        assertEquals("Cells by Bob", read("notes/g1/n1/title"));
        // No imagePaths were written, so the dropped image was never uploaded.
        assertNull(read("notes/g1/n1/imagePaths"));
    }
}
