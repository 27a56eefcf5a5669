/*
 * Lets a user create a note in a study group, or view a stored note and edit it, with images from
 * the gallery or the camera. View mode loads the note through a value listener and shows it
 * read-only until the edit button reveals the inputs. Saving builds a new Note from the form. An
 * edit first re-fetches the stored note and goes on only if the user may edit it and it is
 * unchanged since loading. New images upload to storage, and a shared counter holds back the
 * database write until they finish; counter updates, a notification for public notes and a return
 * to the notes list follow.
 */
package app.notes;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.provider.OpenableColumns;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.MimeTypeMap;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.core.content.FileProvider;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.adapter.ImageGridAdapter;
import app.decoration.GridSpacingDecoration;
import app.util.AppInitializer;
import app.media.ImageFileHelper;
import app.model.Attachment;
import app.model.Note;
import app.model.Notification;
import app.model.StudyGroup;
import app.model.UserAccount;
import app.util.PermissionChecker;
import app.util.DensityUtils;

import com.app.conqr.ImageViewerActivity;
import com.app.conqr.InsideGroupActivity;
import com.app.conqr.R;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.firebase.client.Firebase;
import com.firebase.client.FirebaseError;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.MutableData;
import com.google.firebase.database.Transaction;
import com.google.firebase.database.ValueEventListener;
import com.google.firebase.storage.FirebaseStorage;
import com.google.firebase.storage.StorageReference;
import com.google.gson.Gson;
import com.theartofdev.edmodo.cropper.CropImage;
import com.theartofdev.edmodo.cropper.CropImageView;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

/**
 * Expects the host activity's intent to carry the group under "groupObj" and, in view mode, the
 * note under "noteObj". The fragment must have an arguments bundle, because initViews reads
 * "isView" from it.
 */
public class AddNoteFragment extends androidx.fragment.app.Fragment implements View.OnClickListener, View.OnKeyListener, InsideGroupActivity.BackPressHandler {
    /**
     * Fragments need a public no-argument constructor so the framework can recreate them.
     */
    public AddNoteFragment(){}
    private View rootView;
    StudyGroup currentGroup;
    List<Note> loadedNotes = new ArrayList<>();
    CheckBox editableCheck, publicCheck;
    EditText titleInput, descriptionInput;
    TextView titleText,descriptionText;
    String currentUserId;
    UserAccount currentUser;
    /**
     * Absolute path of the file the camera app writes into. createImageFile sets it, openGallery
     * resets it to null so a gallery result is not mixed with an old camera file, and
     * onActivityResult reads it.
     */
    String cameraImagePath;
    LinearLayout progressLayout, notesFrame, saveLayout, editLayout;
    /**
     * Gate for the note listener. It is set true just before each loadLatestNote call and cleared
     * by the first snapshot or a cancel, so later remote changes reaching the still-attached
     * listener are ignored.
     */
    Boolean isLoading =false;
    private RecyclerView recyclerView;
    SharedPreferences noteInfoPrefs;
    SharedPreferences.Editor prefsEditor;
    /**
     * Shared counter of uploads that have ended, either way, in uploadImagesThenSave and its
     * listener classes. loadLatestNote also uses it as a plain count while reading image paths;
     * uploadImagesThenSave resets it before counting.
     */
    long completedUploads;
    ImageView saveBtn, editBtn; ImageView imageIcon,cameraIcon;
    /**
     * Images shown in the grid and the list the adapter is built on. Replacing this list object
     * requires a new adapter, which bindNote provides through setupAdapter.
     */
    List<Attachment> attachedImages = new ArrayList<Attachment>();
    /**
     * Images added in this session (addedNow) that the next save must upload; onSaveClicked
     * rebuilds it on every save.
     */
    List<Attachment> pendingUploads = new ArrayList<>();
    private ImageGridAdapter imageAdapter;
    /**
     * originalNote is the note as last shown and is the baseline for change detection; latestNote
     * is the copy fetched just before an edit is saved.
     */
    Note originalNote, latestNote;
    /**
     * Attachments built from the image paths of the most recent fetch; they are copied into
     * attachedImages on load and on reload.
     */
    List<Attachment> savedImages = new ArrayList<Attachment>();
    int imageIndex =0;
    byte[] imageBytes;
    Uri imageUri;
    /**
     * Visibility of the stored note at the last fetch. saveNoteToFirebase compares it with the new
     * flag to decide whether the note counters change.
     */
    Boolean wasPublic = false;
    /**
     * True when the fragment opened an existing note (argument "isView"). Saves then keep the
     * original poster and note id.
     */
    private boolean isViewOnly;
    private DatabaseReference noteRef;
    private ValueEventListener noteListener;
    /**
     * Creates an empty, uniquely named JPEG file in the shared Pictures directory for the camera
     * to write into. createTempFile inserts a random part between prefix and suffix, so two shots
     * in the same second still get different files. An IOException makes openCamera skip the
     * launch.
     */
    private File createImageFile() throws IOException {
        // Create an image file name
        String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss").format(new Date());
        String imageFileName = "JPEG_" + timeStamp + "_";
        File storageDir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES);
        File image = File.createTempFile(
                imageFileName,  /* prefix */
                ".jpg",         /* suffix */
                storageDir      /* directory */
        );

        // Save the file path for use in onActivityResult
        cameraImagePath = image.getAbsolutePath();
        return image;
    }
    /**
     * Looks up the MIME type from the text after the last dot: "a.b.png" gives "png" and then
     * "image/png". Returns null when there is no usable extension (no dot, a dot only at index 0
     * as in ".jpg", or a trailing dot as in "photo.") or when MimeTypeMap does not know the
     * extension.
     */
    public static String getMimeType(String filename) {
        String ext = "";
        int dotPosition = filename.lastIndexOf('.');
        if (dotPosition > 0)
            ext = filename.substring(dotPosition + 1);

        String mimeType = null;
        if (!ext.equals(""))
            mimeType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(ext);
        return mimeType;
    }
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions,
                                           int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Codes 222 and 111 are the gallery and camera permission requests made in onClick. The
        // picker opens only if the first permission was granted; a denial does nothing.
        if(requestCode == 222){
            if(grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED){
                openGallery();
            }
        }
        else if(requestCode == 111){
            if(grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED){
                openCamera();
            }
        }
    }
    /**
     * Called at the start of each handled picker result, before the new image's bytes are read.
     */
    public void clearImageBytes(){
        imageBytes = null;
    }
    /**
     * Attaches a value listener to /notes/<groupID>/<noteId>. On the first snapshot while
     * isLoading is set, it turns the note's image paths into savedImages and passes the note to
     * onNoteFetched. With isPreSaveCheck false the note is displayed; with true this is the check
     * before saving, and noteObj is the form's new version, passed on as previousNote.
     */
    private void loadLatestNote(Note noteObj, Boolean isPreSaveCheck)
    {
        // Only the latest load's listener is kept; the one from an earlier load is removed first.
        if (noteListener != null) noteRef.removeEventListener(noteListener);
        // noteRef is kept so the listener can be removed later, on the next load and in
        // onDestroyView.
        noteRef = FirebaseDatabase.getInstance().getReference("/notes/"+currentGroup.groupID+"/"+noteObj.noteId);
        noteListener = noteRef.addValueEventListener(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {
                // Only the first update after a load request is handled
                if (isLoading) {
                    isLoading = false;
                    Note fetchedNote =  dataSnapshot.getValue(Note.class);
                    // The note was deleted since it was listed or opened: back to the list.
                    if (fetchedNote == null) {
                        Toast.makeText(getActivity(), "Note doesn't exist", Toast.LENGTH_SHORT).show();
                        returnToNotes();
                        return;
                    }
                    // Kept for saveNoteToFirebase, which compares it with the form's public flag.
                    wasPublic = fetchedNote.isPublic;
                    savedImages.clear();
                    // A note flagged with images but holding no paths (all uploads failed) is
                    // shown like one without images.
                    if(fetchedNote.hasImages && fetchedNote.imagePaths.size() > 0){
                        List<String> imagePaths =  fetchedNote.imagePaths;
                        long size = imagePaths.size();
                        // Used only as a count here, so onNoteFetched runs once, on the last path.
                        // Example: with 3 paths the count goes 1, 2, 3, and the call happens at
                        // index 2 with all three already in savedImages.
                        completedUploads = 0;
                        for (imageIndex = 0; imageIndex < size; imageIndex++) {
                            completedUploads = completedUploads+1;
                            Attachment imageInfo = new Attachment();
                            imageInfo.uri = imagePaths.get(imageIndex);
                            savedImages.add(imageInfo);
                            if (completedUploads == size){
                                onNoteFetched(fetchedNote, isPreSaveCheck, noteObj);
                            }
                        }
                    }
                    else{
                        onNoteFetched(fetchedNote, isPreSaveCheck, noteObj);
                    }
                }
            }

            @Override
            public void onCancelled(DatabaseError error) {
                // A failed or denied read shows the form again and ends the loading state; no
                // message is shown.
                notesFrame.setVisibility(View.VISIBLE);
                progressLayout.setVisibility(View.GONE);
                isLoading = false;
            }
        });
    }
    /**
     * Reads the display name, the MIME type (derived from the name) and the size of a content URI.
     * Any failure, including a query that returns no cursor, is only logged. The Attachment is
     * then returned with whatever fields were set, so the result is never null.
     */
    private Attachment readImageInfo(Uri imageUri) {
        Attachment imageInfo = new Attachment();
        Cursor returnCursor = null;
        try {
            returnCursor = getActivity().getContentResolver().query(imageUri, null, null, null, null);
            int nameIndex = returnCursor.getColumnIndex(OpenableColumns.DISPLAY_NAME);
            int sizeIndex = returnCursor.getColumnIndex(OpenableColumns.SIZE);
            returnCursor.moveToFirst();
            imageInfo.type = getMimeType(returnCursor.getString(nameIndex));
            imageInfo.fileName = returnCursor.getString(nameIndex);
            imageInfo.fileSize = returnCursor.getLong(sizeIndex);

        } catch (Exception ex) {
            ex.printStackTrace();
        } finally {
            if(returnCursor != null){
                returnCursor.close();
            }
        }
        return imageInfo;
    }
    /**
     * Finds the views and wires the listeners. In view mode it also starts the first load, which
     * needs notesFrame and progressLayout to be set beforehand by onCreateView. The grid has two
     * columns with 3dp spacing converted to pixels.
     */
    private void initViews() {
        attachedImages.clear();
        recyclerView = rootView.findViewById(R.id.recyclerView);
        recyclerView.setLayoutManager(new GridLayoutManager(getActivity(), 2));
        recyclerView.addItemDecoration(new GridSpacingDecoration(2, DensityUtils.dpToPx(getActivity(), 3), true));
        recyclerView.setHasFixedSize(true);
        recyclerView.setNestedScrollingEnabled(false);
        imageIcon = (ImageView) rootView.findViewById(R.id.image_icon);
        imageIcon.setOnClickListener(this);
        cameraIcon = (ImageView) rootView.findViewById(R.id.camera_icon);
        cameraIcon.setOnClickListener(this);
        titleInput = (EditText) rootView.findViewById(R.id.title);
        descriptionInput = (EditText) rootView.findViewById(R.id.description);
        titleText = rootView.findViewById(R.id.titleText);
        descriptionText = rootView.findViewById(R.id.descriptionText);
        editableCheck = (CheckBox) rootView.findViewById(R.id.isEditable);
        publicCheck = (CheckBox) rootView.findViewById(R.id.isPublic);
        saveBtn = (ImageView) rootView.findViewById(R.id.saveNoteBtn);
        editBtn = (ImageView) rootView.findViewById(R.id.editNoteBtn);
        editLayout = (LinearLayout) rootView.findViewById(R.id.editNoteLayout);
        saveLayout = (LinearLayout) rootView.findViewById(R.id.saveNoteLayout);
        // A missing "isView" key reads as false, which means create mode.
        isViewOnly = getArguments().getBoolean("isView");
        if(isViewOnly){
            notesFrame.setVisibility(View.GONE);
            progressLayout.setVisibility(View.VISIBLE);
            // The intent's note supplies only the id here; the displayed content comes from the
            // database.
            Note noteObj = (Note) getActivity().getIntent().getSerializableExtra("noteObj");
            isLoading = true;
            loadLatestNote(noteObj,false);
        }
        saveBtn.setOnClickListener(this);
        editBtn.setOnClickListener(this);
        publicCheck.setOnClickListener(this);
        editableCheck.setOnClickListener(this);
        loadedNotes.clear();
    }

    /**
     * Shows originalNote read-only, with the edit layout in place of the save layout. Only the
     * poster can change the checkboxes, and the editable box only while the note is public. The
     * edit layout is shown to the poster, or to anyone when the note is editable. Example: a
     * non-poster opening a public, editable note sees the edit button but both boxes disabled.
     */
    private void bindNote() {
        // Callers have just replaced attachedImages with a new list, so the grid needs a new
        // adapter over it.
        setupAdapter();
        editLayout.setVisibility(View.VISIBLE);
        saveLayout.setVisibility(View.GONE);
        titleInput.setText(originalNote.title);
        descriptionInput.setText(originalNote.description);
        titleText.setText(originalNote.title);
        descriptionText.setText(originalNote.description);
        // true selects the read-only text views (see setEditMode).
        setEditMode(true);
        editableCheck.setChecked(originalNote.isEditable);
        publicCheck.setChecked(originalNote.isPublic);
        if(!originalNote.isPublic){
            editableCheck.setEnabled(false);
        }
        if (!originalNote.postedById.equals(currentUserId)) {
            publicCheck.setEnabled(false);
            editableCheck.setEnabled(false);
        }
        if (originalNote.postedById.equals(currentUserId) || originalNote.isEditable) {
            editLayout.setVisibility(View.VISIBLE);
        } else {
            editLayout.setVisibility(View.GONE);
        }
    }
    /**
     * Writes the note as a map to both the group's notes and the poster's own notes in one
     * updateChildren call, so both copies are applied together. Public counters change by
     * transition: new and public +1, edit from private to public +1, edit from public to private
     * -1, anything else no change. The counter transactions start before the write and do not wait
     * for its result. On success onNoteSaved finishes up; on error the form is shown again.
     */
    final void saveNoteToFirebase(Note noteObj, Boolean isNew){
        Firebase rootRef = new Firebase(getResources().getString(R.string.firebase_url));
        ObjectMapper oMapper = new ObjectMapper();
        // Jackson converts the Note's properties into a map that the database write accepts.
        Map<String, Object> map = oMapper.convertValue(noteObj, Map.class);
        Map<String, Object> childUpdates = new HashMap<String, Object>();
        childUpdates.put("notes/" + noteObj.groupID + "/" + noteObj.noteId, map);
        childUpdates.put("users/" + noteObj.postedById + "/notes/" + noteObj.groupID + "/" + noteObj.noteId, map);
        if (!isNew && !wasPublic && noteObj.isPublic) {
            incrementNoteCount(noteObj);
        }
        else if(!isNew && wasPublic && !noteObj.isPublic){
            decrementNoteCount(noteObj);
        }
        else if (isNew && noteObj.isPublic) {
            incrementNoteCount(noteObj);
        }
        rootRef.updateChildren(childUpdates, new Firebase.CompletionListener() {
            @Override
            public void onComplete(FirebaseError firebaseError, Firebase firebase) {
                if(firebaseError != null){
                    Toast.makeText(getActivity(),"Error occurred",Toast.LENGTH_SHORT).show();
                    notesFrame.setVisibility(View.VISIBLE);
                    progressLayout.setVisibility(View.GONE);
                }
                else{
                    onNoteSaved(noteObj, isNew);
                }
            }
        });
    }
    /**
     * Routes grid clicks by the clicked view's tag. "image_layout_clicked" opens the full-screen
     * viewer with the attachment's uri. "remove_image" removes the first attachment with the same
     * uri and refreshes the grid. Neither tag contains regex metacharacters, so matches() acts as
     * an exact comparison. The listener belongs to the adapter, so this must run again for each
     * new adapter.
     */
    private void setImageActions() {
        imageAdapter.setClickListener(new ImageGridAdapter.ImageClickListener() {
            @Override
            public void onItemClick(View view, Attachment obj, int position) {
                if (view.getTag() != null && view.getTag().toString().matches("image_layout_clicked")) {
                    Intent intent = new Intent(getContext(), ImageViewerActivity.class);
                    intent.putExtra("imagePath", obj.uri);
                    startActivity(intent);

                } else if (view.getTag() != null && view.getTag().toString().matches("remove_image")) {
                    for (int i = 0; i < attachedImages.size(); i++) {
                        if (attachedImages.get(i).uri.equals(obj.uri)) {
                            attachedImages.remove(i);
                            imageAdapter.notifyDataSetChanged();
                            return;
                        }
                    }
                }
            }
        });
    }
    /**
     * true shows the read-only TextViews and hides the EditTexts; false shows the EditTexts for
     * editing.
     */
    private void setEditMode(Boolean value) {
        if(value){
            titleText.setVisibility(View.VISIBLE);
            descriptionText.setVisibility(View.VISIBLE);
            titleInput.setVisibility(View.GONE);
            descriptionInput.setVisibility(View.GONE);
        }
        else{
            titleText.setVisibility(View.GONE);
            descriptionText.setVisibility(View.GONE);
            titleInput.setVisibility(View.VISIBLE);
            descriptionInput.setVisibility(View.VISIBLE);
        }
    }
    /**
     * Offers to replace local content with latestNote. The branch is chosen by comparing the
     * message with the three reload string resources. The full-note branch also restores the
     * images from savedImages, dropping pictures added in this session, and bindNote puts the
     * screen back in read-only mode. Cancel leaves the form as it is.
     */
    private void showReloadDialog(final String message) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle("Reload Note");
        builder.setMessage(message);
        builder.setPositiveButton(R.string.RELOAD, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                if (message.equals(getResources().getString(R.string.RELOAD_DESCRIPTION))) {
                    String latestDescription = latestNote.description;
                    originalNote.description = latestDescription;
                    descriptionInput.setText(latestDescription);
                } else if (message.equals(getResources().getString(R.string.RELOAD_TITLE))) {
                    String latestTitle = latestNote.title;
                    originalNote.title = latestTitle;
                    titleInput.setText(latestTitle);
                } else if (message.equals(getResources().getString(R.string.RELOAD_NOTE))) {
                    originalNote.title = latestNote.title;
                    originalNote.description = latestNote.description;
                    originalNote.imagePaths = latestNote.imagePaths;
                    // At this point savedImages holds the images of the pre-save fetch, that is,
                    // those of latestNote.
                    attachedImages = new ArrayList<Attachment>(savedImages);
                    bindNote();
                }
            }
        });
        builder.setNegativeButton(R.string.CANCEL, null);
        builder.show();
    }
    /**
     * Launches a camera app (request 333) that writes into a new file from createImageFile,
     * exposed through FileProvider. Nothing happens when no camera app resolves the intent or when
     * the file cannot be created.
     */
    public void openCamera(){
        Intent takePictureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
            if (takePictureIntent.resolveActivity(getActivity().getPackageManager()) != null) {
                File photoFile = null;
                try {
                    photoFile = createImageFile();
                } catch (IOException ex) {
                    Log.i("image creation error", "IOException");
                }
                if (photoFile != null) {
                    Uri photoURI = FileProvider.getUriForFile(getActivity(),"com.app.conqr.fileprovider", photoFile);
                    takePictureIntent.putExtra(MediaStore.EXTRA_OUTPUT, photoURI);
                    startActivityForResult(takePictureIntent, 333);
                }
            }
    }
    /**
     * Opens the system picker for images in external storage (request 444).
     */
    public void openGallery(){
        cameraImagePath = null;
        Intent photoPickerIntent = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
        startActivityForResult(photoPickerIntent, 444);
    }
    /**
     * Builds a grid adapter over the current attachedImages list and reattaches the click
     * handling.
     */
    public void setupAdapter() {
        imageAdapter = new ImageGridAdapter(getActivity(), attachedImages);
        recyclerView.setAdapter(imageAdapter);
        setImageActions();
    }
    /**
     * Display path (isPreSaveCheck false): stores the note as originalNote, copies savedImages
     * into attachedImages and shows it. Pre-save path: refuses when the current user is not the
     * poster and the note is private or not editable. If title, description and image paths still
     * match originalNote (list equality, so order matters), it saves previousNote, the form's
     * version, as an edit. Otherwise it offers the reload dialog.
     */
    public void onNoteFetched(Note noteObj, Boolean isPreSaveCheck, Note previousNote){
        if(isPreSaveCheck){
            latestNote = noteObj;
            // Example: a non-poster is refused when isPublic is true and isEditable false, and
            // goes on when both are true.
            if(!latestNote.postedById.equals(currentUserId) && (!latestNote.isEditable || !latestNote.isPublic)){
                notesFrame.setVisibility(View.VISIBLE);
                progressLayout.setVisibility(View.GONE);
                Toast.makeText(getActivity(), getResources().getString(R.string.NO_EDIT_ACCESS), Toast.LENGTH_LONG).show();
                return;
            }
            List<String> latestImagePaths = latestNote.imagePaths;
            List<String> originalImagePaths = originalNote.imagePaths;
            if (latestNote.title.equals(originalNote.title) && latestNote.description.equals(originalNote.description)
                    && latestImagePaths.equals(originalImagePaths)) {
                uploadImagesThenSave(previousNote, false);
            } else{
                notesFrame.setVisibility(View.VISIBLE);
                progressLayout.setVisibility(View.GONE);
                showReloadDialog(getResources().getString(R.string.RELOAD_NOTE));
            }
        }
        else{
            originalNote = noteObj;
            attachedImages = new ArrayList<Attachment>(savedImages);
            bindNote();
            notesFrame.setVisibility(View.VISIBLE);
            progressLayout.setVisibility(View.GONE);
        }
    }
    /**
     * Final step after a successful write. It sets "refreshNoteCount" in the "noteInfo"
     * preferences with commit, which writes synchronously. It then notifies the group for public
     * notes only, clears the form and returns to the list.
     */
    public void onNoteSaved(Note noteObj, Boolean isNew){
        prefsEditor.putBoolean("refreshNoteCount", true);
        prefsEditor.commit();
        if(noteObj.isPublic) {
            sendNotification(noteObj, isNew);
        }
        Toast.makeText(getActivity(),"Note saved",Toast.LENGTH_SHORT).show();
        titleInput.setText("");
        descriptionInput.setText("");
        attachedImages.clear();
        returnToNotes();
    }
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        Uri cameraURI = null;
        if(cameraImagePath != null){
            cameraURI = FileProvider.getUriForFile(getActivity(), getActivity().getApplicationContext().getPackageName() + ".provider", new File(cameraImagePath));
        }
        // photoURI prefers the URI returned in data and falls back to the camera file, since a
        // camera app that writes to EXTRA_OUTPUT may return no data.
        Uri photoURI = cameraURI;
        if(data != null){
            photoURI = data.getData();
        }
        if ((requestCode == 444 || requestCode == 333 || requestCode == CropImage.CROP_IMAGE_ACTIVITY_REQUEST_CODE) && resultCode == Activity.RESULT_OK) {
            try {
                clearImageBytes();
                Attachment imageInfo = null;
                if(photoURI != null) {
                    imageInfo = readImageInfo(photoURI);
                }
                // Integer division: 16,777,216 bytes gives 16 and is refused, while 16,777,215
                // bytes gives 15 and passes, so the limit is just under 16 MiB.
                if(imageInfo != null && imageInfo.fileSize / 1024L / 1024L > 15L){
                    Toast.makeText(getActivity(), "File size cannot be more than 15mb", Toast.LENGTH_LONG).show();
                    return;
                }

                if (requestCode == 444) {
                    imageUri = photoURI;
                } else if (requestCode == CropImage.CROP_IMAGE_ACTIVITY_REQUEST_CODE) {
                    imageUri = CropImage.getActivityResult(data).getUri();
                } else {
                    // Camera picture: crop it first, the crop result comes back as 203
                    CropImage.activity(cameraURI).setGuidelines(CropImageView.Guidelines.ON).start(getContext(), this);
                }
                if ((requestCode == 444) || (requestCode == CropImage.CROP_IMAGE_ACTIVITY_REQUEST_CODE)) {
                    ImageFileHelper imageFileHelper = new ImageFileHelper();
                    String actualPath = imageFileHelper.getFilePath(imageUri.toString(), getActivity());
                    photoURI = FileProvider.getUriForFile(getActivity(), getActivity().getApplicationContext().getPackageName() + ".provider", new File(actualPath));
                    imageInfo = readImageInfo(photoURI);
                    InputStream iStream = getActivity().getContentResolver().openInputStream(photoURI);
                    imageBytes = imageFileHelper.readBytes(iStream);
                    imageInfo.uri = photoURI.toString();
                    imageInfo.byteArray = imageBytes;
                    imageInfo.addedNow = imageInfo.isEditable = true;
                    attachedImages.add(imageInfo);
                    // The first image gets a new adapter because in create mode setupAdapter has
                    // not run and no adapter exists yet; later images only refresh the existing
                    // one.
                    if(attachedImages.size() > 1){
                        imageAdapter.notifyDataSetChanged();
                    }
                    else{
                        imageAdapter = new ImageGridAdapter(getActivity(), attachedImages);
                        recyclerView.setAdapter(imageAdapter);
                    }
                    // Reattached because the adapter may have just been replaced.
                    setImageActions();
                }

            } catch (Exception ex) {
                ex.printStackTrace();
                // Covers failures in path resolution, FileProvider or reading the stream; in that
                // case nothing is added to the grid.
                Toast.makeText(getActivity(), "Unable to read the selected image", Toast.LENGTH_LONG).show();
            }
        }
    }
    /**
     * Dispatches by view id. Save proceeds only if title and description are both non-blank after
     * trimming; otherwise the click silently does nothing. Ticking the public box enables the
     * editable box and unticking it disables it. The edit button marks every attachment editable
     * and swaps in the input fields and save layout. The image and camera icons first request
     * storage (222) or camera (111) permission when it is missing, and continue in
     * onRequestPermissionsResult.
     */
    @Override
    public void onClick(View view) {
        if(view.getId() == R.id.saveNoteBtn && !(titleInput.getText().toString().trim().matches("") || descriptionInput.getText().toString().trim().matches(""))){
            onSaveClicked();
        }
        else if(view.getId() == R.id.isPublic && !publicCheck.isChecked()){
            editableCheck.setEnabled(false);
        }
        else if(view.getId() == R.id.isPublic && publicCheck.isChecked()){
            editableCheck.setEnabled(true);
        }
        else if(view.getId() == R.id.editNoteBtn){
            for(int i = 0; i < attachedImages.size(); i++){
                attachedImages.get(i).isEditable = true;
            }
            imageAdapter.notifyDataSetChanged();
            editLayout.setVisibility(View.GONE);
            saveLayout.setVisibility(View.VISIBLE);
            setEditMode(false);
        }
        else if (view.getId() == R.id.image_icon) {
            if(PermissionChecker.checkPermission(getActivity(), Manifest.permission.WRITE_EXTERNAL_STORAGE)
                    != PackageManager.PERMISSION_GRANTED){
                requestPermissions(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, 222);
            }
            else{
                openGallery();
            }
        }
        else if(view.getId() == R.id.camera_icon){
            if(PermissionChecker.checkPermission(getActivity(), Manifest.permission.CAMERA)
                    != PackageManager.PERMISSION_GRANTED){
                requestPermissions(new String[]{Manifest.permission.CAMERA}, 111);
            }
            else{
                openCamera();
            }
        }
    }
    /**
     * Reads the group from the activity intent and the signed-in user from JSON stored in the
     * "currentUserInfo" preferences, then sets up the views.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_add_notes, container, false);
        currentGroup = (StudyGroup) getActivity().getIntent().getSerializableExtra("groupObj");
        noteInfoPrefs = getActivity().getSharedPreferences("noteInfo", Context.MODE_PRIVATE);
        prefsEditor = noteInfoPrefs.edit();
        SharedPreferences pref = getActivity().getSharedPreferences("currentUserInfo", Context.MODE_PRIVATE);
        currentUser = new Gson().fromJson(pref.getString("currentUser", null), UserAccount.class);
        AppInitializer.initialize(getActivity());
        currentUserId = currentUser.userId;
        // Both must be found before initViews, which toggles them when starting a view-mode load.
        notesFrame = rootView.findViewById(R.id.notes_frame_layout);
        progressLayout = rootView.findViewById(R.id.lyt_progress);
        initViews();
        return  rootView ;
    }
    /**
     * Uploads each pending image under noteImages/<random UUID> and saves the note once every
     * upload has ended, whether it succeeded or failed. Successes go through ImageUploadListener
     * and DownloadUrlListener, which append the download URL to noteObj.imagePaths, so new URLs
     * follow the kept ones in completion order. Failed images are left out. Example: with 3
     * pending and one failing, the counter reaches 3 on the last callback and the note saves with
     * 2 new URLs. Task listeners run on the main thread, so the counter updates do not race.
     */
    public void uploadImagesThenSave(final Note noteObj, final Boolean isNew){
        if(pendingUploads.size() > 0) {
            final long total = pendingUploads.size();
            completedUploads = 0;
            for (int i = 0; i < pendingUploads.size(); i++) {
                final Attachment imageInfo = pendingUploads.get(i);
                String imageName = UUID.randomUUID().toString();
                StorageReference storageReference = FirebaseStorage.getInstance().getReference();
                final StorageReference imageRef = storageReference.child("noteImages").child(imageName);
                imageRef.putBytes(imageInfo.byteArray).addOnFailureListener(new OnFailureListener() {
                    @Override
                    public void onFailure(@NonNull Exception exception) {
                        Toast.makeText(getActivity(), "Failed to upload one image", Toast.LENGTH_SHORT).show();
                        completedUploads = completedUploads + 1;
                        if (completedUploads == total) {
                            saveNoteToFirebase(noteObj, isNew);
                        }
                    }
                }).addOnSuccessListener(new ImageUploadListener(this, imageName, noteObj, total, isNew));
            }
        }
        else{
            saveNoteToFirebase(noteObj, isNew);
        }
    }
    /**
     * Builds a new Note from the form, keeping the original poster when editing. It splits
     * attachments into new ones to upload and existing ones whose uri goes straight into
     * imagePaths. A new note gets a random id and saves at once. An edit reuses the stored id and
     * first re-fetches the note for the access and conflict check in onNoteFetched.
     */
    public void onSaveClicked(){
        notesFrame.setVisibility(View.GONE);
        progressLayout.setVisibility(View.VISIBLE);
        String title = titleInput.getText().toString().trim();
        String description = descriptionInput.getText().toString().trim();
        String groupId = currentGroup.groupID;
        String posterName;
        String posterId;
        if(!isViewOnly) {
            posterName = currentUser.username;
            posterId = currentUser.userId;
        }
        else{
            posterName = originalNote.postedBy;
            posterId = originalNote.postedById;
        }
        Boolean isEditable = editableCheck.isChecked();
        Boolean isPublic = publicCheck.isChecked();
        Long timeNow = Calendar.getInstance().getTimeInMillis();
        final Note noteObj = new Note(posterName, timeNow, title, description, groupId, posterId, isPublic, isEditable);
        Long timeRef = Long.parseLong(getResources().getString(R.string.time_ref));
        // The index shrinks as time grows, so ascending order lists the newest first. With a
        // reference of 10,000, a note posted at 4,000 gets 6,000 and one posted at 5,000 gets
        // 5,000.
        noteObj.timeOrderIndex = timeRef - noteObj.postedAtTime;
        // The modifier is always the current user, while the poster fields stay the original
        // author's on edits.
        noteObj.modifiedBy = currentUser.username;
        noteObj.modifiedById = currentUser.userId;
        if(attachedImages.size() > 0){
            noteObj.hasImages = true;
        }
        else{
            noteObj.hasImages = false;
        }
        // Only the images shown now are uploaded, not those of an earlier refused save.
        pendingUploads.clear();
        if(noteObj.hasImages) {
            for (int i = 0; i < attachedImages.size(); i++) {
                if (attachedImages.get(i).addedNow != null && attachedImages.get(i).addedNow) {
                    pendingUploads.add(attachedImages.get(i));
                } else {
                    noteObj.imagePaths.add(attachedImages.get(i).uri);
                }
            }
        }
        if(isViewOnly){
            noteObj.noteId = originalNote.noteId;
            isLoading = true;
            loadLatestNote(noteObj,true);
        }
        else {
            noteObj.noteId = UUID.randomUUID().toString();
            uploadImagesThenSave(noteObj, true);
        }
    }
    /**
     * Pushes one notification for the group under /notifications with a generated key. It uses the
     * note title as heading, a text that depends on new versus edited, the note's modifiedById and
     * the note id as tagId. No completion listener is attached, so a failed write goes unnoticed
     * here.
     */
    public void sendNotification(Note noteObj, Boolean isNew){
        Firebase rootRef = new Firebase(getResources().getString(R.string.firebase_url));
        Long postedAt = Calendar.getInstance().getTimeInMillis();
        String notificationHeading = noteObj.title;
        String content;
        if(isNew) {
            content = "New note added in '" + currentGroup.groupName + "'";
        }
        else{
            content = "Note has been modified in '" + currentGroup.groupName + "'";
        }
        String notificationType = getResources().getString(R.string.note_tag);
        Notification notificationObj = new Notification(content, notificationHeading, notificationType, noteObj.groupID, noteObj.modifiedById, "", postedAt, UUID.randomUUID().toString());
        Long timeRef = Long.parseLong(getResources().getString(R.string.time_ref));
        // Same descending ordering scheme as a note's timeOrderIndex.
        notificationObj.timeOrderIndex = timeRef - notificationObj.postedAtTime;
        notificationObj.tagId = noteObj.noteId;
        ObjectMapper oMapper = new ObjectMapper();
        Map<String, Object> map = oMapper.convertValue(notificationObj, Map.class);
        Firebase postNotification = rootRef.child("notifications").push();
        postNotification.setValue(map);
    }
    /**
     * Replaces the notes container with a new NotesFragment and empties the back stack.
     * popBackStack is asynchronous, so the entry count stays fixed during the loop, and one pop is
     * queued per entry ahead of the replace committed afterwards.
     */
    public void returnToNotes() {
        NotesFragment notesFragment = new NotesFragment();
        FragmentTransaction ft = getActivity().getSupportFragmentManager().beginTransaction();
        ft.replace(R.id.notes_frame_layout, notesFragment, "FragmentTabsNotes");
        FragmentManager fragmentManager = getActivity().getSupportFragmentManager();
        for(int i = 0;i<fragmentManager.getBackStackEntryCount();i++){
            fragmentManager.popBackStack();
        }
        ft.commit();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        if (noteListener != null) noteRef.removeEventListener(noteListener);
    }

    /**
     * Always reports the back press as handled to the activity's handler; the fragment itself does
     * nothing on back.
     */
    @Override
    public boolean onBackPressed() {
        return true;
    }

    /**
     * Returns false, so key events are never consumed here and keep their default handling.
     */
    @Override
    public boolean onKey(View v, int keyCode, KeyEvent event) {
        return false;
    }
    /**
     * Adds one to the poster's noteCount in two places: the poster's copy under /users and the
     * member entry under /studyGroups. The count is stored as a string. Each transaction parses it
     * (a missing value counts as 0) and writes a string back, so "4" becomes "5". runTransaction
     * reruns doTransaction if the value changed meanwhile, so concurrent saves are both counted.
     * Errors only show a toast.
     */
    public void incrementNoteCount(Note noteObj){
        FirebaseDatabase firebase = FirebaseDatabase.getInstance();
        DatabaseReference userNoteCountRef = firebase.getReference("/users/"+noteObj.postedById+"/studyGroups/"+noteObj.groupID+"/members/"+noteObj.postedById+"/noteCount");
        userNoteCountRef.runTransaction(new Transaction.Handler() {
            @Override
            public Transaction.Result doTransaction(MutableData mutableData) {
                int count=0;
                if(mutableData.getValue()!=null){
                    count = Integer.parseInt(mutableData.getValue().toString());
                }
                count++;
                mutableData.setValue(count+"");
                return Transaction.success(mutableData);
            }

            @Override
            public void onComplete(DatabaseError databaseError, boolean b, DataSnapshot dataSnapshot) {
                if(databaseError!=null)
                    Toast.makeText(getActivity(), "error occurred", Toast.LENGTH_SHORT).show();
            }
        });
        DatabaseReference groupMemberNoteCountRef = firebase.getReference("/studyGroups/"+noteObj.groupID+"/members/"+noteObj.postedById+"/noteCount");
        groupMemberNoteCountRef.runTransaction(new Transaction.Handler() {
            @Override
            public Transaction.Result doTransaction(MutableData mutableData) {
                int count = 0;
                if (mutableData.getValue() != null) {
                    count = Integer.parseInt(mutableData.getValue().toString());
                }
                count++;
                mutableData.setValue(count + "");
                return Transaction.success(mutableData);
            }

            @Override
            public void onComplete(DatabaseError databaseError, boolean b, DataSnapshot dataSnapshot) {
                if (databaseError != null)
                    Toast.makeText(getActivity(), "error occurred", Toast.LENGTH_SHORT).show();
            }
        });
    }
    /**
     * Same two paths and string handling as incrementNoteCount, subtracting one instead; a missing
     * count starts at 0 and becomes "-1".
     */
    public void decrementNoteCount(Note noteObj){
        FirebaseDatabase firebase = FirebaseDatabase.getInstance();
        DatabaseReference userNoteCountRef = firebase.getReference("/users/"+noteObj.postedById+"/studyGroups/"+noteObj.groupID+"/members/"+noteObj.postedById+"/noteCount");
        userNoteCountRef.runTransaction(new Transaction.Handler() {
            @Override
            public Transaction.Result doTransaction(MutableData mutableData) {
                int count=0;
                if(mutableData.getValue()!=null){
                    count = Integer.parseInt(mutableData.getValue().toString());
                }
                count--;
                mutableData.setValue(count+"");
                return Transaction.success(mutableData);
            }

            @Override
            public void onComplete(DatabaseError databaseError, boolean b, DataSnapshot dataSnapshot) {
                if(databaseError!=null)
                    Toast.makeText(getActivity(), "error occurred", Toast.LENGTH_SHORT).show();
            }
        });
        DatabaseReference groupMemberNoteCountRef = firebase.getReference("/studyGroups/"+noteObj.groupID+"/members/"+noteObj.postedById+"/noteCount");
        groupMemberNoteCountRef.runTransaction(new Transaction.Handler() {
            @Override
            public Transaction.Result doTransaction(MutableData mutableData) {
                int count = 0;
                if (mutableData.getValue() != null) {
                    count = Integer.parseInt(mutableData.getValue().toString());
                }
                count--;
                mutableData.setValue(count + "");
                return Transaction.success(mutableData);
            }

            @Override
            public void onComplete(DatabaseError databaseError, boolean b, DataSnapshot dataSnapshot) {
                if (databaseError != null)
                    Toast.makeText(getActivity(), "error occurred", Toast.LENGTH_SHORT).show();
            }
        });
    }
}
