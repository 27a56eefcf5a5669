/*
 * Drives the personal-notes screens under Robolectric against the test base class's data store.
 * Each test seeds notes under personalNotes/<userId>/<noteId> through storeNote, starts
 * DisplayNotesActivity or CreateNoteActivity, and clicks views. It then checks the next started
 * intent, the latest toast and what was written back to the store. Image flows feed real PNG files
 * back as activity results, and the camera path runs the cropper activity for real and relays its
 * result. setUp signs a user in first, so every stored path and the postedBy value depend on that
 * user's id and name.
 */
package com.app.conqr;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;

import com.theartofdev.edmodo.cropper.CropImageActivity;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import app.model.Note;
import app.model.UserAccount;

/** Personal notes: list, create and edit with images, share, delete (J52-J55). */
public class PersonalNotesTest extends AppTest {

    /**
     * Signed-in account from setUp; its userId keys every personalNotes path the tests read and
     * write.
     */
    private UserAccount user;

    @Before
    public void setUp() {
        // Runs before each test, so every activity starts with a signed-in user, whose name the
        // saved notes carry as postedBy.
        user = signIn("ann@example.com", "Ann", "+15550001");
    }

    @Test
    public void listsNotesAndOpensOne() {
        Note note = storeNote("n1", "Cells", "Mitosis steps", null);

        DisplayNotesActivity activity = start(DisplayNotesActivity.class, intent(DisplayNotesActivity.class));

        RecyclerView list = activity.findViewById(R.id.recyclerView);
        assertEquals(2, list.getAdapter().getItemCount()); // the note and an ad row at the end
        // The first laid-out row is the note, because the ad row comes last.
        View row = list.getChildAt(0);
        assertEquals("Cells", ((TextView) row.findViewById(R.id.title)).getText().toString());
        row.findViewById(R.id.parent_layout).performClick();
        // nextStarted takes the next intent the activity started, so each call consumes one
        // launch; the row tap has to be checked before the add button's launch.
        Intent opened = nextStarted(activity);
        assertEquals(CreateNoteActivity.class.getName(), opened.getComponent().getClassName());
        // isView true marks the read-only opening of an existing note; the add button below sends
        // false for a blank editor.
        assertEquals(true, opened.getSerializableExtra("isView"));
        assertEquals(note.title, ((Note) opened.getSerializableExtra("noteObj")).title);

        click(activity, R.id.addNoteBtn);
        assertEquals(false, nextStarted(activity).getSerializableExtra("isView"));
    }

    @Test
    public void createsNoteWithGalleryAndCameraImages() throws Exception {
        CreateNoteActivity activity = start(CreateNoteActivity.class,
                intent(CreateNoteActivity.class).putExtra("isView", false));
        // Storage and camera permissions are granted before the icon clicks below that start the
        // pick and capture intents.
        shadowOf(activity.getApplication()).grantPermissions(
                Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.CAMERA);
        ((EditText) activity.findViewById(R.id.title)).setText("Trip");
        ((EditText) activity.findViewById(R.id.description)).setText("Photos of the lab");

        click(activity, R.id.image_icon);
        Intent pick = nextStarted(activity);
        assertEquals(Intent.ACTION_PICK, pick.getAction());
        // image() writes a real 4x4 PNG, so the activity gets a readable file and not just a URI.
        File picked = image(new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), "p.png"));
        // Replying through the pick intent delivers the result with that intent's request code.
        shadowOf(activity).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picked)));

        // The camera writes into the file it was handed; its picture then goes through the cropper.
        installCamera();
        click(activity, R.id.camera_icon);
        Intent capture = nextStarted(activity);
        // This is the output URI the activity chose; the test writes the photo into it itself,
        // since no camera app runs.
        Uri output = capture.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        try (OutputStream out = activity.getContentResolver().openOutputStream(output)) {
            Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        // A null data intent matches a capture that only wrote to EXTRA_OUTPUT; the activity then
        // starts the cropper on that file.
        shadowOf(activity).receiveResult(capture, Activity.RESULT_OK, null);
        Intent crop = nextStarted(activity);
        // The cropper activity runs for real, and its result code and intent are relayed back so
        // the cropped image reaches the note.
        Activity cropper = Robolectric.buildActivity(CropImageActivity.class, crop).setup().get();
        shadowOf(activity).receiveResult(crop, shadowOf(cropper).getResultCode(), shadowOf(cropper).getResultIntent());
        // Lets queued work finish before the grid is counted.
        idle();

        RecyclerView grid = activity.findViewById(R.id.recyclerView);
        // Two items: the gallery image and the cropped camera image.
        assertEquals(2, grid.getAdapter().getItemCount());
        click(activity, R.id.saveNoteBtn);

        assertEquals("Note saved", latestToast());
        assertEquals(DisplayNotesActivity.class.getName(), nextStarted(activity).getComponent().getClassName());
        // The note key is generated on save, so the test reads the whole user node and takes its
        // only entry.
        Map<String, Map<String, Object>> notes = (Map) read("personalNotes/" + user.userId);
        Map<String, Object> saved = notes.values().iterator().next();
        assertEquals("Trip", saved.get("title"));
        assertEquals("Ann", saved.get("postedBy"));
        List<String> paths = (List<String>) saved.get("imagePaths");
        assertEquals(2, paths.size());
        for (String path : paths) {
            // Each stored path is a URI whose last segment begins with noteImages/, so the object
            // keeps its folder prefix; the next check shows the uploaded file exists.
            assertTrue(Uri.parse(path).getLastPathSegment().startsWith("noteImages/"));
            assertTrue(new File(Uri.parse(path).getPath()).isFile());
        }
    }

    @Test
    public void viewsAndEditsNoteKeepingItsImage() {
        // upload returns the image URL, which the note keeps in imagePaths and the viewer receives
        // unchanged.
        String url = upload("noteImages/old", new byte[] {1, 2, 3});
        Note note = storeNote("n1", "Cells", "Mitosis", url);

        CreateNoteActivity activity = start(CreateNoteActivity.class, intent(CreateNoteActivity.class)
                .putExtra("isView", true).putExtra("noteObj", note));
        assertEquals("Cells", ((TextView) activity.findViewById(R.id.titleText)).getText().toString());
        RecyclerView grid = activity.findViewById(R.id.recyclerView);
        // Tapping the single image opens the viewer with the stored URL itself.
        grid.getChildAt(0).findViewById(R.id.image).performClick();
        Intent viewer = nextStarted(activity);
        assertEquals(ImageViewerActivity.class.getName(), viewer.getComponent().getClassName());
        assertEquals(url, viewer.getStringExtra("imagePath"));

        // Edit mode shows the editable fields; the description must be visible before it is
        // changed.
        click(activity, R.id.editNoteBtn);
        EditText description = activity.findViewById(R.id.description);
        assertEquals(View.VISIBLE, description.getVisibility());
        description.setText("Mitosis and meiosis");
        click(activity, R.id.saveNoteBtn);

        assertEquals("Note saved", latestToast());
        assertEquals("Mitosis and meiosis", read("personalNotes/" + user.userId + "/n1/description"));
        // The untouched image survives the edit: the list is still exactly the one original URL.
        assertEquals(Arrays.asList(url), read("personalNotes/" + user.userId + "/n1/imagePaths"));
    }

    @Test
    public void opensNoteFlaggedWithImagesButHoldingNone() {
        // As saved when every image upload failed.
        Note note = storeNote("n1", "Cells", "Mitosis", null);
        // hasImages is true while imagePaths stays empty; opening must still show the note.
        note.hasImages = true;

        CreateNoteActivity activity = start(CreateNoteActivity.class, intent(CreateNoteActivity.class)
                .putExtra("isView", true).putExtra("noteObj", note));

        // isShown needs the view and every ancestor visible, so a layout left hidden fails here.
        assertTrue(activity.findViewById(R.id.titleText).isShown());
        assertEquals("Cells", ((TextView) activity.findViewById(R.id.titleText)).getText().toString());
    }

    @Test
    public void noteWithoutTitleOrDescriptionIsNotSaved() {
        CreateNoteActivity activity = start(CreateNoteActivity.class,
                intent(CreateNoteActivity.class).putExtra("isView", false));
        ((EditText) activity.findViewById(R.id.title)).setText("Only a title");
        // A title with an empty description is refused.
        click(activity, R.id.saveNoteBtn);
        ((EditText) activity.findViewById(R.id.title)).setText("  ");
        ((EditText) activity.findViewById(R.id.description)).setText("Only a description");
        // A whitespace-only title counts as blank, so this second save is refused too.
        click(activity, R.id.saveNoteBtn);

        // Neither attempt wrote anything or started a screen.
        assertNull(read("personalNotes"));
        assertNull(nextStarted(activity));
    }

    @Test
    public void galleryPathInsideAppDataIsRefused() throws Exception {
        CreateNoteActivity activity = start(CreateNoteActivity.class,
                intent(CreateNoteActivity.class).putExtra("isView", false));
        // A PNG inside the app's own files directory, which the pick result below points to.
        File inside = image(new File(activity.getFilesDir(), "database.png"));

        // Delivers the result directly, since no pick intent was started to reply through.
        activity.onActivityResult(444, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(inside)));

        assertEquals("Unable to read the selected image", latestToast());
        // The adapter stays null, so no image grid was ever built.
        assertNull(((RecyclerView) activity.findViewById(R.id.recyclerView)).getAdapter());
    }

    @Test
    public void sharesNote() {
        storeNote("n1", "Cells", "Mitosis steps", null);
        DisplayNotesActivity activity = start(DisplayNotesActivity.class, intent(DisplayNotesActivity.class));

        ((RecyclerView) activity.findViewById(R.id.recyclerView)).getChildAt(0)
                .findViewById(R.id.indieShareBtn).performClick();

        // The share button starts a chooser, and the ACTION_SEND intent sits inside it as
        // EXTRA_INTENT.
        Intent send = nextStarted(activity).getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("Cells", send.getStringExtra(Intent.EXTRA_SUBJECT));
        // Text is the title, a newline, the description, a blank line, then the footer string
        // resource.
        assertEquals("Cells\nMitosis steps\n\n" + activity.getString(R.string.share_footer_msg_indie_note),
                send.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void deletesNoteWithItsImages() {
        String url = upload("noteImages/old", new byte[] {1, 2, 3});
        storeNote("n1", "Cells", "Mitosis", url);
        DisplayNotesActivity activity = start(DisplayNotesActivity.class, intent(DisplayNotesActivity.class));

        ((RecyclerView) activity.findViewById(R.id.recyclerView)).getChildAt(0)
                .findViewById(R.id.indieDeleteBtn).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Lets the deletion of the record and of the stored image finish before the checks.
        idle();

        assertEquals("Note deleted", latestToast());
        assertNull(read("personalNotes/" + user.userId + "/n1"));
        // The uploaded file is removed as well, not only the database record.
        assertFalse(new File(Uri.parse(url).getPath()).exists());
        // With its only note deleted, the screen shows the empty-state layout.
        assertEquals(View.VISIBLE, activity.findViewById(R.id.no_note_layout).getVisibility());
    }

    /**
     * Writes a note of the signed-in user to personalNotes/<userId>/<id> and returns it for use in
     * intents; noteId is assigned only after put.
     */
    private Note storeNote(String id, String title, String description, String imageUrl) {
        Note note = new Note("Ann", 1700000000000L, title, description, null, user.userId, false, false);
        // A URL sets hasImages and adds that one path; without one the note keeps the
        // constructor's values.
        if (imageUrl != null) {
            note.hasImages = true;
            note.imagePaths.add(imageUrl);
        }
        put("personalNotes/" + user.userId + "/" + id, note);
        note.noteId = id;
        return note;
    }

    /**
     * Creates missing parent folders, writes a 4x4 PNG and returns the same file, so callers can
     * point a URI at it and check it later.
     */
    private static File image(File file) throws Exception {
        file.getParentFile().mkdirs();
        try (OutputStream out = new FileOutputStream(file)) {
            Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return file;
    }
}
