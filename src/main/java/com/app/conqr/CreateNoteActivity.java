/*
 * Lets the user create a note, or open an existing one to view and edit, with a title, a
 * description and image attachments from the gallery or camera. initViews reads the signed-in user
 * from shared preferences and, when the intent's "isView" extra is true, loads the passed note
 * into read-only views. Picked or captured images come back through onActivityResult, where they
 * are size-checked, cropped (camera only), read into bytes and appended to imageItems marked
 * addedNow. saveNote builds a Note, sends only the newly added images to Firebase Storage, and the
 * shared uploadedCount, advanced on each upload's success or failure here and in the listener
 * classes, triggers writeNoteToDatabase once every upload has finished. A successful write returns
 * to DisplayNotesActivity.
 */
package com.app.conqr;

import android.Manifest;
import android.content.Context;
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
import android.view.MenuItem;
import android.view.View;
import android.webkit.MimeTypeMap;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.FileProvider;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.firebase.client.Firebase;
import com.firebase.client.FirebaseError;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.storage.FirebaseStorage;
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

import app.adapter.ImageGridAdapter;
import app.util.PermissionChecker;
import app.util.AppInitializer;
import app.decoration.GridSpacingDecoration;
import app.media.ImageFileHelper;
import app.model.Attachment;
import app.model.Note;
import app.model.UserAccount;
import app.util.DensityUtils;

public class CreateNoteActivity extends AppCompatActivity implements  View.OnKeyListener, View.OnClickListener{

    LinearLayout editNoteLayout, saveNoteLayout,notesFrameLayout,progressLayout;
    EditText titleInput, descriptionInput;
    TextView titleText, descriptionText;
    List<Note> noteList = new ArrayList<>();
    /**
     * Backing list of the image grid, shared with the adapter: images loaded from a stored note
     * carry only a uri, and images added on this screen also carry bytes and addedNow.
     */
    List<Attachment> imageItems = new ArrayList<>();
    /**
     * Rebuilt on every save from the addedNow entries of imageItems; its size is the number of
     * uploads that must finish before the note is written.
     */
    List<Attachment> newImageItems = new ArrayList<>();
    ImageView saveNoteButton, editNoteButton, imageIconButton, cameraIconButton;
    SharedPreferences noteInfoPrefs;
    /**
     * True when the screen was opened for an existing note; saveNote then keeps that note's author
     * and noteId.
     */
    private boolean isViewMode;
    UserAccount currentUser;

    Uri selectedImageUri;
    byte[] selectedImageBytes;
    /**
     * Absolute path of the file made for the last camera capture; openGallery sets it to null so a
     * gallery result never builds a uri from an old camera file.
     */
    String currentPhotoPath;
    private RecyclerView imagesRecyclerView;
    private ImageGridAdapter imageAdapter;
    /**
     * Completion counter shared with the upload listener classes; when it equals the batch size
     * the note is written. loadViewedNote also reuses it as a loop counter.
     */
    long uploadedCount;
    int imageIndex = 0;
    /**
     * Set only in view mode, from the "noteObj" intent extra.
     */
    Note currentNote;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_create_note);
        initViews();
        setupToolbar();
        AppInitializer.initialize(this);
    }
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home)
        {
            startActivity(new Intent(getApplicationContext(), DisplayNotesActivity.class));
        }
        return super.onOptionsItemSelected(item);
    }
    private void initViews()
    {
        FirebaseDatabase database = FirebaseDatabase.getInstance();
        database.getReference();
        noteInfoPrefs = getSharedPreferences("noteInfo", Context.MODE_PRIVATE);
        SharedPreferences preferences = getSharedPreferences("currentUserInfo", Context.MODE_PRIVATE);
        Gson gson = new Gson();
        // The user is stored as JSON under "currentUser"; saveNote and writeNoteToDatabase read
        // its username and userId, so it must be present before a save.
        currentUser = gson.fromJson(preferences.getString("currentUser", null), UserAccount.class);
        notesFrameLayout = (LinearLayout) findViewById(R.id.notes_frame_layout);
        progressLayout = (LinearLayout) findViewById(R.id.lyt_progress);
        imageItems.clear();
        imagesRecyclerView = (RecyclerView) findViewById(R.id.recyclerView);
        // Two-column grid with 3dp spacing between cells.
        imagesRecyclerView.setLayoutManager(new GridLayoutManager(this, 2));
        imagesRecyclerView.addItemDecoration(new GridSpacingDecoration(2, DensityUtils.dpToPx(this, 3), true));
        imagesRecyclerView.setHasFixedSize(true);
        imagesRecyclerView.setNestedScrollingEnabled(false);
        imageIconButton = findViewById(R.id.image_icon);
        imageIconButton.setOnClickListener(this);
        cameraIconButton = findViewById(R.id.camera_icon);
        cameraIconButton.setOnClickListener(this);
        titleInput = (EditText) findViewById(R.id.title);
        descriptionInput = (EditText) findViewById(R.id.description);
        titleText = (TextView) findViewById(R.id.titleText);
        descriptionText = (TextView) findViewById(R.id.descriptionText);
        saveNoteButton = (ImageView) findViewById(R.id.saveNoteBtn);
        editNoteButton = (ImageView) findViewById(R.id.editNoteBtn);
        editNoteLayout = (LinearLayout) findViewById(R.id.editNoteLayout);
        saveNoteLayout = (LinearLayout) findViewById(R.id.saveNoteLayout);
        saveNoteButton.setOnClickListener(this);
        editNoteButton.setOnClickListener(this);
        noteList.clear();
        // The starting intent must carry a Boolean "isView" extra, because the cast result is
        // unboxed here.
        isViewMode = (Boolean) getIntent().getSerializableExtra("isView");
        if(isViewMode)
            loadViewedNote();
    }
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (requestCode == 222) {

            if (grantResults.length > 0
                    && grantResults[0] == PackageManager.PERMISSION_GRANTED) {

                openGallery();
            }
        } else if (requestCode == 111) {

            if (grantResults.length > 0
                    && grantResults[0] == PackageManager.PERMISSION_GRANTED) {

                openCamera();
            }
        }
    }
    private void setupToolbar() {
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setTitle("Note Editor");
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        DensityUtils.setSystemBarColor(this,R.color.colorPrimary);
    }
    /**
     * Each new adapter needs its click listener attached again, so setupImageClickListener always
     * follows.
     */
    public void setupAdapter() {
        imageAdapter = new ImageGridAdapter(this, imageItems);
        imagesRecyclerView.setAdapter(imageAdapter);
        setupImageClickListener();
    }
    public void onNoteSaved(Note note, Boolean refreshUI)
    {
        Toast.makeText(getApplicationContext(), "Note saved", Toast.LENGTH_SHORT).show();
        titleInput.setText("");
        descriptionInput.setText("");
        imageItems.clear();
        openDisplayNotes();
    }
    public void resetImageBytes()
    {
        selectedImageBytes = null;
    }

    /**
     * Each new image goes to "noteImages/<random UUID>", and every finished upload, success or
     * failure, adds one to uploadedCount. Example: 3 new images, one upload fails and two succeed,
     * so the count reaches 1, 2, 3 in some order, and the note is written once, at 3, with two new
     * paths. With no new images the note is written at once.
     */
    public void uploadImages(Note note, Boolean refreshUI)
    {
        if(newImageItems.size() > 0)
        {
            final long count = newImageItems.size();
            // Reset before the batch starts, so that completions counted in an earlier batch do
            // not count toward this one.
            uploadedCount = 0;
            for(int i = 0; i < newImageItems.size(); i++)
            {
                Attachment imageItem = newImageItems.get(i);
                final String imageName = UUID.randomUUID().toString();
                FirebaseStorage.getInstance().getReference().child("noteImages").child(imageName)
                        .putBytes(imageItem.byteArray).addOnFailureListener(new OnFailureListener() {
                    @Override
                    public void onFailure(Exception e) {
                        Toast.makeText(getApplicationContext(), "Failed to upload one image", Toast.LENGTH_SHORT).show();
                        uploadedCount++;
                        if(uploadedCount == count)
                        {
                            writeNoteToDatabase(note, refreshUI);
                        }
                    }
                }).addOnSuccessListener(new ImageUploadListener(this,  imageName, note,  count,  refreshUI));
            }
        }
        else
        {
            writeNoteToDatabase(note, refreshUI);
        }
    }
    /**
     * The progress view stays up until the database write reports back.
     */
    public void saveNote()
    {
        setProgressVisibility(true);
        String cTitle = titleInput.getText().toString().trim();
        String cDescription = descriptionInput.getText().toString().trim();
        String cPostedBy, cPostedById;
        // An edited note keeps its original author, while modifiedBy and modifiedById always name
        // the current user.
        if(isViewMode)
        {
            cPostedBy = currentNote.postedBy;
            cPostedById = currentNote.postedById;
        }
        else
        {
            cPostedBy = currentUser.username;
            cPostedById = currentUser.userId;
        }
        long cPostedAtTime = Calendar.getInstance().getTimeInMillis();
        Note note = new Note(cPostedBy, cPostedAtTime, cTitle, cDescription, null, cPostedById,false, false);
        // The index falls as the posting time grows: with time_ref 10000, a note posted at 4000
        // gets 6000 and one posted at 5000 gets 5000, so sorting ascending puts newer notes first.
        note.timeOrderIndex = Long.parseLong(getResources().getString(R.string.time_ref)) - note.postedAtTime;
        note.modifiedBy = currentUser.username;
        note.modifiedById = currentUser.userId;
        // hasImages counts every shown image, both stored ones and new ones.
        note.hasImages = imageItems.size() > 0;
        // Only the images shown now are uploaded, not those queued by an earlier failed save.
        newImageItems.clear();
        if(note.hasImages)
        {
            for(int i = 0; i < imageItems.size(); i++)
            {
                // addedNow is a Boolean that is null on images loaded from a stored note, so the
                // null check is needed; those images keep their stored uri as a path without being
                // uploaded again.
                if(imageItems.get(i).addedNow != null && imageItems.get(i).addedNow)
                {
                    newImageItems.add(imageItems.get(i));
                }
                else
                {
                    note.imagePaths.add(imageItems.get(i).uri);
                }
            }
        }
        // Reusing the existing noteId makes the write replace the same database entry; a new note
        // gets a random UUID.
        if(isViewMode) {
            note.noteId = currentNote.noteId;
            uploadImages(note, true);
        }
        else {
            note.noteId = UUID.randomUUID().toString();
            uploadImages(note, true);
        }
    }
    /**
     * True shows editNoteLayout with the read-only texts; false shows saveNoteLayout with the
     * input fields.
     */
    public void setEditMode(Boolean mode)
    {
        if(mode)
        {
            editNoteLayout.setVisibility(View.VISIBLE);
            saveNoteLayout.setVisibility(View.GONE);
            setTitleVisibility(true);
        }
        else
        {
            editNoteLayout.setVisibility(View.GONE);
            saveNoteLayout.setVisibility(View.VISIBLE);
            setTitleVisibility(false);
        }
    }
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        Uri uri = null;
        // Set only after a camera capture, so this uri points at the file the camera wrote.
        if(currentPhotoPath != null) {
            uri = FileProvider.getUriForFile(this,
                    getApplicationContext().getPackageName() + ".provider",
                    new File(currentPhotoPath));
        }
        // the returned intent's uri wins over the prepared camera file
        Uri resultUri = uri;
        if(data != null) {
            resultUri = data.getData();
        }
        if ((requestCode == 444 || requestCode == 333 || requestCode == CropImage.CROP_IMAGE_ACTIVITY_REQUEST_CODE) && resultCode == RESULT_OK) {
            try {
                resetImageBytes();
                Attachment uploadReview = null;
                if (resultUri != null) {
                    uploadReview = readUriMetadata(resultUri);
                }
                // Integer division turns bytes into whole megabytes rounded down: 16,000,000 bytes
                // gives 15 and is accepted, while 16,777,216 gives 16 and is rejected.
                if (uploadReview != null && (uploadReview.fileSize / 1024) / 1024 > 15) {
                    Toast.makeText(this, "File size cannot be more than 15mb", Toast.LENGTH_LONG).show();
                } else {
                    if(requestCode == 444)
                    {
                        selectedImageUri = resultUri;
                    }
                    else if(requestCode == CropImage.CROP_IMAGE_ACTIVITY_REQUEST_CODE)
                    {
                        CropImage.ActivityResult result = CropImage.getActivityResult(data);
                        selectedImageUri = result.getUri();
                    }
                    else
                    {
                        // The captured photo goes through the cropper, whose result returns to
                        // this method under the crop request code.
                        CropImage.activity(uri).setGuidelines(CropImageView.Guidelines.ON).start(this);
                    }
                    if((requestCode == 444 || requestCode == CropImage.CROP_IMAGE_ACTIVITY_REQUEST_CODE))
                    {
                        ImageFileHelper fileHelper = new ImageFileHelper();
                        String filePath = fileHelper.getFilePath(selectedImageUri.toString(), this);
                        // A gallery pick whose path resolves inside this app's private data
                        // directory is refused.
                        if (requestCode == 444 && isInsideAppData(filePath)) {
                            Toast.makeText(this, "Unable to read the selected image", Toast.LENGTH_LONG).show();
                            return;
                        }
                        // The resolved path is wrapped again in a provider uri so that the content
                        // resolver can read its name, its size and its bytes.
                        Uri newUri = FileProvider.getUriForFile(this,
                                getApplicationContext().getPackageName() + ".provider",
                                new File(filePath));
                        Attachment imageItem = readUriMetadata(newUri);
                        InputStream iStream = getContentResolver().openInputStream(newUri);
                        selectedImageBytes = fileHelper.readBytes(iStream);
                        imageItem.uri = newUri.toString();
                        imageItem.byteArray = selectedImageBytes;
                        // addedNow makes saveNote upload these bytes; isEditable is set so the new
                        // image can be edited at once.
                        imageItem.addedNow = true;
                        imageItem.isEditable = true;
                        imageItems.add(imageItem);
                        // In create mode no adapter exists until the first image arrives, so the
                        // first image builds one and later images only refresh it.
                        if (imageItems.size() > 1) {
                            imageAdapter.notifyDataSetChanged();
                        } else {
                            imageAdapter = new ImageGridAdapter(this, imageItems);
                            imagesRecyclerView.setAdapter(imageAdapter);
                        }
                        setupImageClickListener();
                    }
                }
            } catch (Exception e) {
                // Any failure while reading metadata, the path or the bytes ends here with a
                // toast, and no image is added.
                e.printStackTrace();
                Toast.makeText(this, "Unable to read the selected image", Toast.LENGTH_LONG).show();
            }
        }
    }
    /**
     * Turns each stored image path into a uri-only Attachment, which saveNote will keep rather
     * than upload, and fills the views once after the last path is added.
     */
    public void loadViewedNote()
    {
        setProgressVisibility(true);
        currentNote  = (Note) getIntent().getSerializableExtra("noteObj");
        // A note flagged with images but holding no paths (all uploads failed) is shown like one
        // without images.
        if(currentNote.hasImages && currentNote.imagePaths.size() > 0)
        {
            List<String> cPaths =  currentNote.imagePaths;
            final long count = cPaths.size();
            uploadedCount = 0;
            imageItems.clear();
            for(imageIndex = 0; imageIndex < count; imageIndex++)
            {
                uploadedCount++;
                Attachment imageItem = new Attachment();
                imageItem.uri = cPaths.get(imageIndex);
                imageItems.add(imageItem);
                if(uploadedCount == count)
                {
                    populateNoteViews();
                }
            }
        }
        else
        {
            populateNoteViews();
        }
    }
    /**
     * Shows the note in read mode, with the edit button, the text views and the grid, and removes
     * the progress view.
     */
    private void populateNoteViews()
    {
        setupAdapter();
        setEditMode(true);
        titleInput.setText(currentNote.title);
        descriptionInput.setText(currentNote.description);
        titleText.setText(currentNote.title);
        descriptionText.setText(currentNote.description);
        setTitleVisibility(true);
        setProgressVisibility(false);
    }
    @Override
    public void onBackPressed() {
        startActivity(new Intent(getApplicationContext(), DisplayNotesActivity.class));
    }
    @Override
    public boolean onKey(View v, int keyCode, KeyEvent event) {
        // Returning false leaves every key event unconsumed.
        return false;
    }
    @Override
    public void onClick(View view) {
        // matches("") is true only for an empty string, so saving needs both fields non-blank
        // after trimming; otherwise the click does nothing.
        if(view.getId() == R.id.saveNoteBtn && !titleInput.getText().toString().trim().matches("") &&
                !descriptionInput.getText().toString().trim().matches("")){
            saveNote();
        }
        else if(view.getId() == R.id.editNoteBtn) {
            // Entering edit mode makes every image editable and switches from the text views to
            // the input fields.
            for (int i = 0; i < imageItems.size(); i++)
                imageItems.get(i).isEditable = true;
            imageAdapter.notifyDataSetChanged();
            setEditMode(false);
            setTitleVisibility(false);
        }
        else if(view.getId() == R.id.image_icon)
        {
            // The gallery is opened only after WRITE_EXTERNAL_STORAGE is granted; otherwise code
            // 222 resumes it in onRequestPermissionsResult.
            if (PermissionChecker.checkPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                    != PackageManager.PERMISSION_GRANTED)
            {
                requestPermissions(
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}
                        , 222);
            }
            else{
                openGallery();
            }
        }
        else if(view.getId() == R.id.camera_icon)
        {
            if (PermissionChecker.checkPermission(this, Manifest.permission.CAMERA)
                    != PackageManager.PERMISSION_GRANTED)
            {
                requestPermissions(
                        new String[]{Manifest.permission.CAMERA}
                        , 111);
            }
            else{
                openCamera();
            }
        }
    }
    public void openDisplayNotes()
    {
        startActivity(new Intent(getApplicationContext(), DisplayNotesActivity.class));
    }
    public void openCamera()
    {
        // The camera app writes the full image into the file from createImageFile, and its result
        // arrives under code 333.
        Intent takePictureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        // Ensure that there's a camera activity to handle the intent
        if (takePictureIntent.resolveActivity(getPackageManager()) != null)
        {
            // Create the File where the photo should go
            File photoFile = null;
            try {
                photoFile = createImageFile();
            } catch (IOException ex) {
                Log.i("image creation error", "IOException");
            }
            // Continue only if the File was successfully created
            if (photoFile != null) {
                Uri photoUri = FileProvider.getUriForFile(this, "com.app.conqr.fileprovider", photoFile);
                takePictureIntent.putExtra(MediaStore.EXTRA_OUTPUT, photoUri);
                startActivityForResult(takePictureIntent, 333);
            }
        }
    }
    public void openGallery()
    {
        currentPhotoPath = null;
        Intent pickPhoto = new Intent(Intent.ACTION_PICK,
                MediaStore.Images.Media.EXTERNAL_CONTENT_URI);

        startActivityForResult(pickPhoto, 444);
    }
    private void setTitleVisibility(Boolean mode)
    {
        if(mode)
        {
            titleText.setVisibility(View.VISIBLE);
            descriptionText.setVisibility(View.VISIBLE);
            titleInput.setVisibility(View.GONE);
            descriptionInput.setVisibility(View.GONE);
        }
        else
        {
            titleText.setVisibility(View.GONE);
            descriptionText.setVisibility(View.GONE);
            titleInput.setVisibility(View.VISIBLE);
            descriptionInput.setVisibility(View.VISIBLE);
        }
    }
    private void setProgressVisibility(Boolean visible)
    {
        if(visible)
        {
            notesFrameLayout.setVisibility(View.GONE);
            progressLayout.setVisibility(View.VISIBLE);
        }
        else
        {
            notesFrameLayout.setVisibility(View.VISIBLE);
            progressLayout.setVisibility(View.GONE);
        }
    }
    /**
     * Jackson converts the note into a map, and updateChildren writes only the path
     * personalNotes/<current user id>/<noteId>. On error the form is shown again so the user can
     * retry; on success onNoteSaved runs.
     */
    final void writeNoteToDatabase(Note note, Boolean refreshUI)
    {
        Firebase reference = new Firebase(getResources().getString(R.string.firebase_url));
        Map<String, Object> entryValues =
                new ObjectMapper().convertValue(note, Map.class);
        Map<String, Object> childUpdates = new HashMap<>();
        childUpdates.put("/" + "personalNotes" + "/" + currentUser.userId + "/" + note.noteId, entryValues);
        reference.updateChildren(childUpdates, new Firebase.CompletionListener() {
            @Override
            public void onComplete(FirebaseError firebaseError, Firebase firebase) {
                if (firebaseError != null)
                {
                    Toast.makeText(getApplicationContext(), "Error occurred", Toast.LENGTH_SHORT).show();
                    notesFrameLayout.setVisibility(View.VISIBLE);
                    progressLayout.setVisibility(View.GONE);
                }
                else
                {
                    onNoteSaved(note, refreshUI);
                }
            }
        });
    }
    /**
     * The adapter marks which part was tapped with the view tag: "image_layout_clicked" opens the
     * viewer, and "remove_image" drops the first entry with the same uri. A removed stored image
     * is left out of imagePaths on the next save.
     */
    private void setupImageClickListener() {
        imageAdapter.setClickListener(new ImageGridAdapter.ImageClickListener() {
            @Override
            public void onItemClick(View view, Attachment info, int position) {
                if (view.getTag() != null && view.getTag().toString().matches("image_layout_clicked")) {
                    Intent imageIntent = new Intent(getApplicationContext(), ImageViewerActivity.class);
                    imageIntent.putExtra("imagePath", info.uri);
                    startActivity(imageIntent);
                }
                else if (view.getTag() != null && view.getTag().toString().matches("remove_image")) {
                    for(int i = 0; i < imageItems.size(); i++) {
                        if(imageItems.get(i).uri.equals(info.uri)) {
                            imageItems.remove(i);
                            imageAdapter.notifyDataSetChanged();
                            break;
                        }
                    }
                }
            }
        });
    }
    /**
     * File.createTempFile adds its own unique part after the "JPEG_<yyyyMMdd_HHmmss>_" prefix, so
     * two captures in the same second still get different files.
     */
    private File createImageFile() throws IOException {
        String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss").format(new Date());
        String imageFileName = "JPEG_" + timeStamp + "_";
        File storageDir = Environment.getExternalStoragePublicDirectory(
                Environment.DIRECTORY_PICTURES);
        File image = File.createTempFile(
                imageFileName,  /* prefix */
                ".jpg",         /* suffix */
                storageDir      /* directory */
        );
        currentPhotoPath = image.getAbsolutePath();
        return image;
    }
    /**
     * Takes the text after the last dot: "a.b.jpg" gives "jpg", which is then looked up. A name
     * with no dot, a dot only at the start (".jpg") or a trailing dot ("photo.") returns null.
     */
    public static String getMimeType(String url)
    {
        String type = null;
        String extension = "";
        int i = url.lastIndexOf('.');
        if (i > 0) {
            extension = url.substring(i+1);
        }
        if(!extension.equals(""))
            type = MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension);
        return type;
    }
    /**
     * Canonical paths resolve "." and ".." parts and links before the comparison, and the appended
     * separator keeps a sibling such as "<dataDir>2" from matching.
     */
    private boolean isInsideAppData(String filePath) throws IOException
    {
        String dataDir = new File(getApplicationInfo().dataDir).getCanonicalPath();
        String target = new File(filePath).getCanonicalPath();
        return target.equals(dataDir) || target.startsWith(dataDir + File.separator);
    }
    /**
     * Reads the display name and size from the provider; any exception, such as a null cursor or a
     * missing column, is printed and a partly filled Attachment is returned. The cursor is always
     * closed.
     */
    private Attachment readUriMetadata(Uri uri)
    {
        Attachment uploadReview = new Attachment();
        Cursor returnCursor = null;
        try {
            returnCursor = getContentResolver().query(uri, null, null, null, null);
            int nameIndex = returnCursor.getColumnIndex(OpenableColumns.DISPLAY_NAME);
            int sizeIndex = returnCursor.getColumnIndex(OpenableColumns.SIZE);
            returnCursor.moveToFirst();
            uploadReview.type = getMimeType(returnCursor.getString(nameIndex));
            uploadReview.fileName = returnCursor.getString(nameIndex);
            uploadReview.fileSize = returnCursor.getLong(sizeIndex);
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
        finally {
            if(returnCursor != null )
                returnCursor.close();
        }
        return uploadReview;
    }
}
