/*
 * Shows a question taken from the launching intent, lists its answers live from the Realtime
 * Database, and lets the user post, upvote, share, delete and open replies to answers. Posting may
 * first pick a gallery image or take and crop a camera photo; onActivityResult reads it into
 * imageBytes, and submitAnswer uploads those bytes to Storage before postAnswer writes the answer,
 * or writes it at once when there are none. Each post or delete writes under both answers/ and
 * users/ paths, then adjusts four counters by transaction and reloads the list. loadAnswers keeps
 * one value listener in answersListener, which onDestroyView removes.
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
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.core.content.FileProvider;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;
import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.adapter.AnswerAdapter;
import app.model.Answer;
import app.model.Attachment;
import app.model.Notification;
import app.model.Question;
import app.model.StudyGroup;
import app.model.UserAccount;
import com.app.conqr.ImageViewerActivity;
import com.app.conqr.InsideGroupActivity;
import com.app.conqr.R;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.firebase.client.Firebase;
import com.firebase.client.FirebaseError;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.MutableData;
import com.google.firebase.database.Query;
import com.google.firebase.database.Transaction;
import com.google.firebase.database.ValueEventListener;
import com.google.firebase.storage.FirebaseStorage;
import com.google.firebase.storage.StorageReference;
import com.google.gson.Gson;
import com.squareup.picasso.Picasso;
import com.theartofdev.edmodo.cropper.CropImage;
import com.theartofdev.edmodo.cropper.CropImageView;

import app.util.AppInitializer;
import app.media.ImageFileHelper;
import app.util.PermissionChecker;
import app.util.ExpandCollapseUtils;
import app.decoration.DividerDecoration;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

/**
 * Acts as click listener for its own views and as the activity's back-press handler; group,
 * question and currentUser are set in onCreateView, and the database paths built by the other
 * methods read their IDs.
 */
public class AnswersFragment extends androidx.fragment.app.Fragment implements View.OnClickListener, View.OnKeyListener, InsideGroupActivity.BackPressHandler {

    private View rootView;
    private RecyclerView recyclerView;
    private AnswerAdapter adapter;
    /**
     * Restored from JSON in shared preferences; its userId decides which answers show a delete
     * button and who may upvote.
     */
    UserAccount currentUser;
    public StudyGroup group;
    /**
     * Set only when the screen was opened from a push notification; a reply-tag notification makes
     * onCreateView open that answer's replies.
     */
    public Notification clickedNotification;
    /**
     * The adapter is created over this same list, so loadAnswers clears and refills it in place
     * and notifyDataSetChanged picks up the new contents.
     */
    List<Answer> answers = new ArrayList<>();
    /**
     * True after each refreshAnswers so the next snapshot builds a fresh adapter; later snapshots
     * only notify the existing one.
     */
    private Boolean firstLoad;
    ImageView postButton, imageIcon, cameraIcon;
    EditText answerText;
    /**
     * Absolute path of the temp file the camera writes into; pickImage nulls it so a gallery
     * result is not turned into a camera URI.
     */
    String cameraImagePath;
    /**
     * Gallery image or cropped photo whose bytes become the pending attachment.
     */
    Uri selectedImageUri;
    LinearLayout mainLayout, progressLayout, attachmentLayout;
    RelativeLayout attachmentContainer;
    ImageView removeAttachmentIcon;
    /**
     * Pending attachment; null means submitAnswer posts text only. clearAttachment resets it.
     */
    byte[] imageBytes;
    Question question;
    public TextView postedByText;
    public TextView postedAtText;
    public TextView questionText;
    ImageView questionImage;
    LinearLayout expandedQuestionLayout;
    LinearLayout parentLayout;
    /**
     * Defaults to false when the intent carries no flag.
     */
    Boolean bookmarkViewOn;
    /**
     * Child count of the latest answers snapshot.
     */
    private long answerCount = 0;
    /**
     * Query the current answersListener is attached to; kept because a listener can only be
     * removed from the query it was added to.
     */
    private Query answersQuery;
    private ValueEventListener answersListener;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        rootView = inflater.inflate(R.layout.fragment_answers, container, false);

        // The question and group come from the hosting activity's intent as serialized extras;
        // later database and storage paths are built from their IDs.
        question = (Question) getActivity().getIntent().getSerializableExtra("questionObj");

        //get current user info from sharedPres
        SharedPreferences pref = getActivity().getSharedPreferences("currentUserInfo", Context.MODE_PRIVATE);
        Gson gson = new Gson();
        String json = pref.getString("currentUser", null);
        // Null when nothing was stored under currentUser, since Gson returns null for null input.
        currentUser = gson.fromJson(json, UserAccount.class);

        AppInitializer.initialize(getActivity());

        questionText = (TextView) rootView.findViewById(R.id.question);
        postedByText = (TextView) rootView.findViewById(R.id.postedBy);
        postedAtText = (TextView) rootView.findViewById(R.id.postedAtTime);
        questionImage = (ImageView) rootView.findViewById(R.id.image_layout);

        // The question image opens the full-screen viewer and the header toggles the expanded
        // question; both are routed through onClick.
        questionImage.setOnClickListener(this);

        parentLayout = (LinearLayout) rootView.findViewById(R.id.parent_layout);
        expandedQuestionLayout = (LinearLayout) rootView.findViewById(R.id.expandedQuestion);

        parentLayout.setOnClickListener(this);


        postButton = (ImageView) rootView.findViewById(R.id.btn_post);
        imageIcon = (ImageView) rootView.findViewById(R.id.image_icon);
        cameraIcon = (ImageView) rootView.findViewById(R.id.camera_icon);
        answerText = (EditText) rootView.findViewById(R.id.answer_text);

        postButton.setOnClickListener(this);
        imageIcon.setOnClickListener(this);
        cameraIcon.setOnClickListener(this);

        // Read before openNotifiedAnswer runs, which needs group.groupID for its path.
        group = (StudyGroup) getActivity().getIntent().getSerializableExtra("GroupObj");

        /******get pushNotification click*********/
        clickedNotification = (Notification) getActivity().getIntent().getSerializableExtra("clickedNotif");

        // Only notifications with the answer-reply tag jump to a reply screen; other tags just
        // show the answers.
        if (clickedNotification != null) {
            if (clickedNotification.tag.equals(getResources().getString(R.string.aReply_tag)))
                openNotifiedAnswer();
        }


        mainLayout = (LinearLayout) rootView.findViewById(R.id.main_layout);
        progressLayout = (LinearLayout) rootView.findViewById(R.id.lyt_progress);

        attachmentLayout = (LinearLayout) rootView.findViewById(R.id.linLayout);
        attachmentContainer = (RelativeLayout) rootView.findViewById(R.id.relLayout);

        //get bookmarks boolean
        bookmarkViewOn = (Boolean) getActivity().getIntent().getSerializableExtra("isBookmarkViewOn");
        // A missing flag is treated as false.
        bookmarkViewOn = bookmarkViewOn != null ? bookmarkViewOn : false;

        // Runs last because loadAnswers toggles mainLayout and progressLayout, which are looked up
        // just above.
        refreshAnswers();

        return rootView;

    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Detaching stops snapshots from reaching a fragment whose views are gone; answersQuery is
        // set together with answersListener in loadAnswers.
        if (answersListener != null)
            answersQuery.removeEventListener(answersListener);
    }


    /**
     * Reinitialises the list for a fresh load: redraws the question header, empties answers and
     * sets firstLoad so the next snapshot builds a new adapter.
     */
    private void refreshAnswers() {
        recyclerView = (RecyclerView) rootView.findViewById(R.id.recyclerView);
        recyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));
        // Decorations accumulate across calls, so they're added only when none exist yet;
        // otherwise each refresh would add another pair of dividers.
        if (recyclerView.getItemDecorationCount() == 0) {
            recyclerView.addItemDecoration(new DividerItemDecoration(recyclerView.getContext(), DividerItemDecoration.VERTICAL));
            recyclerView.addItemDecoration(new DividerDecoration(getActivity(), LinearLayoutManager.VERTICAL));
        }
        recyclerView.setHasFixedSize(true);

        showQuestion();

        answers.clear();
        firstLoad = true;
        loadAnswers();
    }

    /**
     * Removes the preview and its remove icon and drops imageBytes, so the next post goes out
     * without an image.
     */
    public void clearAttachment() {

        attachmentContainer.removeAllViews();
        attachmentLayout.setVisibility(View.GONE);
        imageBytes = null;
    }

    public void showQuestion() {
        postedByText.setText(question.postedBy);
        // Formats postedAtTime as a locale date only, with no time of day.
        String postedAt = DateFormat.getDateInstance().format(question.postedAtTime);
        postedAtText.setText(postedAt);

        questionText.setText(question.question);

        // The image is loaded scaled and center-cropped to 600x600, and hidden when the question
        // has no imageUri.
        if (question.imageUri != null) {
            questionImage.setVisibility(View.VISIBLE);
            Picasso.get()
                    .load(Uri.parse(question.imageUri))
                    .resize(600, 600)
                    .centerCrop()
                    .into(questionImage);
        } else
            questionImage.setVisibility(View.GONE);
    }

    @Override
    public void onClick(View v) {

        // Text is trimmed before the check, so "   " trims to "" and matches the empty pattern,
        // which shows the toast instead of posting.
        if (v.getId() == R.id.btn_post && !answerText.getText().toString().trim().matches("")) {

            submitAnswer();

        } else if (v.getId() == R.id.btn_post && answerText.getText().toString().trim().matches("")) {
            Toast.makeText(getActivity(), "Answer text cannot be empty", Toast.LENGTH_SHORT).show();
        } else if (v.getId() == R.id.parent_layout) {
            // Tapping the header toggles the expanded question: collapsing limits the text to
            // three lines, expanding lifts the limit.
            if (expandedQuestionLayout.getVisibility() == LinearLayout.VISIBLE) {
                ExpandCollapseUtils.collapse(expandedQuestionLayout);
                questionText.setMaxLines(3);
            } else if (expandedQuestionLayout.getVisibility() == LinearLayout.GONE) {
                ExpandCollapseUtils.expand(expandedQuestionLayout);
                questionText.setMaxLines(Integer.MAX_VALUE);
            }
        } else if (v.getId() == R.id.image_layout) {
            // The viewer receives the question's image URL as imagePath.
            Intent intent = new Intent(getContext(), ImageViewerActivity.class);
            intent.putExtra("imagePath", question.imageUri);
            startActivity(intent);
        } else if (v.getId() == R.id.image_icon) {
            //check if storage write permission is granted
            int permissionCheck = PermissionChecker.checkPermission(getActivity(), Manifest.permission.WRITE_EXTERNAL_STORAGE);
            // Request code 222 ties the storage request to pickImage in
            // onRequestPermissionsResult; 111 does the same for the camera and openCamera.
            if (permissionCheck != PackageManager.PERMISSION_GRANTED) {
                requestPermissions(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, 222);
            } else pickImage();

        } else if (v.getId() == R.id.camera_icon) {

            //check if camera permission is granted
            int permissionCheck = PermissionChecker.checkPermission(getActivity(), Manifest.permission.CAMERA);

            if (permissionCheck != PackageManager.PERMISSION_GRANTED)
                requestPermissions(new String[]{Manifest.permission.CAMERA}, 111);
            else openCamera();
        }
    }

    //gets called with the result of image/camera permission requests
    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        // Proceeds only on a grant; a denial or an empty result array does nothing.
        if (requestCode == 222) {

            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                pickImage();

        } else if (requestCode == 111) {

            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                openCamera();
        }
    }

    //calls camera to open
    public void openCamera() {

        //code to open camera
        Intent takePictureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        // Ensure that there's a camera activity to handle the intent
        if (takePictureIntent.resolveActivity(getActivity().getPackageManager()) != null) {
            // Create the File where the photo should go
            File photoFile = null;
            // If the file can't be created, photoFile stays null and the camera isn't launched.
            try {
                photoFile = createImageFile();
            } catch (IOException ex) {
                // Error occurred while creating the File
                Log.i("image creation error", "IOException");

            }
            // Continue only if the File was successfully created
            if (photoFile != null) {
                // The camera writes the photo to this content URI, while the file's own path stays
                // in cameraImagePath for onActivityResult.
                Uri photoURI = FileProvider.getUriForFile(getActivity(),
                        "com.app.conqr.fileprovider",
                        photoFile);
                takePictureIntent.putExtra(MediaStore.EXTRA_OUTPUT, photoURI);
                // Result code 333 marks the camera return in onActivityResult.
                startActivityForResult(takePictureIntent, 333);
            }
        }
    }

    //after clicked image icon, the user selects image from gallery
    public void pickImage() {
        // Clearing cameraImagePath first keeps an older camera path from producing a camera URI
        // when the gallery result, code 444, arrives.
        Intent pickIntent = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
        cameraImagePath = null;
        startActivityForResult(pickIntent, 444);
    }

    //gets called after user picks a gallery image, takes a camera picture or finishes cropping
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {

        super.onActivityResult(requestCode, resultCode, data);

        // Rebuilds a URI for the last camera file, if any; it serves when the result carries no
        // data Intent and as the input to cropping.
        Uri cameraImageUri = null;

        if (cameraImagePath != null) {
            File f = new File(cameraImagePath);
            cameraImageUri = FileProvider.getUriForFile(getActivity(), getActivity().getApplicationContext().getPackageName() + ".provider", f);
        }

        // The data Intent's Uri wins when present; otherwise the camera URI is used, which may
        // itself be null.
        Uri resultUri = data != null ? data.getData() : cameraImageUri;


        //process the file attached if not cancelled
        if ((requestCode == 444 || requestCode == 333 || requestCode == CropImage.CROP_IMAGE_ACTIVITY_REQUEST_CODE) && resultCode == Activity.RESULT_OK) {

            // Only the gallery (444), camera (333) and crop results are handled, and only when the
            // user didn't cancel.
            try {

                // Replaces any visible attachment so at most one preview sits in the container.
                if (attachmentLayout.getVisibility() == View.VISIBLE)
                    clearAttachment();

                Attachment attached = resultUri != null ? readFileInfo(resultUri) : null;
                // Sizes are compared in whole megabytes after integer division: 16,000,000 bytes
                // is 15 MB and passes, while 16,777,216 bytes is exactly 16 MB and is rejected.
                if (attached != null && attached.fileSize / 1024 / 1024 > 15) {
                    Toast.makeText(getActivity(), "File size cannot be more than 15Mb", Toast.LENGTH_LONG).show();
                    clearAttachment();
                } else {
                    //gallery image is used as is, camera image is sent to cropping
                    if (requestCode == 444)
                        this.selectedImageUri = resultUri;

                        //set cropped URI
                    else if (requestCode == CropImage.CROP_IMAGE_ACTIVITY_REQUEST_CODE) {
                        // The crop activity returns here with its own request code, and its result
                        // Uri becomes the attachment.
                        this.selectedImageUri = CropImage.getActivityResult(data).getUri();
                    } else {
                        // A camera photo goes to cropping first and the method returns; the crop
                        // result re-enters onActivityResult and continues below.
                        CropImage.activity(cameraImageUri)
                                .setGuidelines(CropImageView.Guidelines.ON)
                                .start(getContext(), this);
                        return;
                    }


                    ImageFileHelper fileHelper = new ImageFileHelper();


                    // The gallery or cropped Uri is turned into a file path by ImageFileHelper,
                    // then read back through a FileProvider URI.
                    final String path = fileHelper.getFilePath(this.selectedImageUri.toString(), getActivity());
                    //create the image file
                    File file = new File(path);

                    Uri uri = FileProvider.getUriForFile(getActivity(), getActivity().getApplicationContext().getPackageName() + ".provider", file);

                    final InputStream in = getActivity().getContentResolver().openInputStream(uri);

                    // imageBytes holds the whole image in memory; submitAnswer uploads exactly
                    // these bytes.
                    imageBytes = fileHelper.readBytes(in);

                    ImageView imagePreview = new ImageView(getActivity().getApplicationContext());
                    imagePreview.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
                    imagePreview.setImageURI(uri);
                    // The remove icon is pinned to the container's top-end corner and clears the
                    // attachment when tapped.
                    removeAttachmentIcon = new ImageView(getActivity().getApplicationContext());
                    RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                    lp.addRule(RelativeLayout.ALIGN_PARENT_TOP);
                    lp.addRule(RelativeLayout.ALIGN_PARENT_END);
                    lp.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
                    removeAttachmentIcon.setLayoutParams(lp);
                    removeAttachmentIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_remove));
                    removeAttachmentIcon.setPadding(5, 5, 5, 5);
                    removeAttachmentIcon.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            clearAttachment();
                        }
                    });

                    // The preview is added first so the icon, added second, draws on top of it.
                    attachmentContainer.addView(imagePreview);
                    attachmentContainer.addView(removeAttachmentIcon);

                    attachmentLayout.setVisibility(View.VISIBLE);

                }
            } catch (Exception e) {
                // Any failure while reading the file or building the preview is only printed to
                // the log.
                e.printStackTrace();
            }
        }
    }

    //file attached info
    private Attachment readFileInfo(Uri selectedFileUri) {

        Cursor returnCursor = null;
        // Queries the provider for display name and size, and derives the MIME type from the name
        // via getMimeType. On any failure the partly filled Attachment is still returned, and the
        // cursor is closed either way.
        Attachment attached = new Attachment();

        try {

            //let's build a Java object that contains the selected file data
            returnCursor =
                    getActivity().getContentResolver().query(selectedFileUri, null, null, null, null);

            int nameIndex = returnCursor.getColumnIndex(OpenableColumns.DISPLAY_NAME);
            int sizeIndex = returnCursor.getColumnIndex(OpenableColumns.SIZE);
            // The cursor must be moved to its first row before columns can be read.
            returnCursor.moveToFirst();
            attached.type = getMimeType(returnCursor.getString(nameIndex));
            attached.fileName = returnCursor.getString(nameIndex);
            attached.fileSize = returnCursor.getLong(sizeIndex);

        } catch (Exception ex) {

            ex.printStackTrace();

        } finally {
            if (returnCursor != null) {
                returnCursor.close();
            }
        }
        return attached;
    }


    private void submitAnswer() {

        //hides main layout while progress layout is shown
        mainLayout.setVisibility(View.GONE);
        // The form stays hidden behind the progress view until the post finishes or fails; each
        // outcome restores it.
        progressLayout.setVisibility(View.VISIBLE);

        final Answer answer;

        String answerTxt = answerText.getText().toString().trim();
        // Group, question and poster fields come from fragment state set in onCreateView;
        // postedAtTime is the current time in epoch milliseconds.
        String groupId = group.groupID;
        String questionId = question.questionId;
        String postedBy = currentUser.username;
        String postedById = currentUser.userId;
        long postedAtTime = Calendar.getInstance().getTimeInMillis();

        answer = new Answer(postedBy, postedAtTime, answerTxt, groupId, postedById, questionId);
        long timeReference = Long.parseLong(getResources().getString(R.string.time_ref));
        // timeOrderIndex falls as posting time rises, so ascending order lists newest first: with
        // reference R, a post at 2000 gets R-2000, which sorts before R-1000 from a post at 1000.
        answer.timeOrderIndex = timeReference - answer.postedAtTime;

        // imageName names the stored image file, and answerId names the folder and the database key.
        // AnswerImageUploadListener rebuilds the path answerImages/group/answerId/imageName from
        // these two, so both places must build the same path.
        final String imageName = UUID.randomUUID().toString();
        answer.answerId = UUID.randomUUID().toString();

        //if no image, add answer directly
        if (imageBytes == null)
            postAnswer(answer);

            // add image to firebase storage then add answer
        else {
            FirebaseStorage storage = FirebaseStorage.getInstance();
            StorageReference ref = storage.getReference("answerImages/" + group.groupID + "/" + answer.answerId);

            // On success the chain continues through AnswerImageUploadListener and
            // ImageUrlListener, which set imageUri before calling postAnswer; on failure nothing
            // is written to the database and the form comes back.
            ref.child(imageName).putBytes(imageBytes)

                    //called if image upload fails
                    .addOnFailureListener(new OnFailureListener() {
                        @Override
                        public void onFailure(@NonNull Exception e) {
                            mainLayout.setVisibility(View.VISIBLE);
                            progressLayout.setVisibility(View.GONE);

                            Toast.makeText(getActivity(), "Failed to upload image", Toast.LENGTH_SHORT).show();
                        }
                    })
                    .addOnSuccessListener(new AnswerImageUploadListener(this, answer, imageName));
        }

    }

    /**
     * Called directly for text-only answers, and from ImageUrlListener once the image's download
     * URL is known.
     */
    final void postAnswer(final Answer answer) {

        //open connection to Firebase
        Firebase oRef = new Firebase(getResources().getString(R.string.firebase_url));

        //answer values to write
        Map<String, Object> postValues = new ObjectMapper().convertValue(answer, Map.class);

        // Jackson turns the Answer's properties into a map, and the same map is written under the
        // question's answers and under the poster's answers in one multi-path update, so both
        // copies are saved or neither is.
        Map<String, Object> postUpdate = new HashMap<>();

        postUpdate.put("answers" + "/" + group.groupID + "/" + question.questionId + "/" + answer.answerId, postValues);
        postUpdate.put("users/" + answer.postedById + "/answers/" + group.groupID + "/" + answer.answerId, postValues);

        //write the answer under the question and under the user
        oRef.updateChildren(postUpdate, new Firebase.CompletionListener() {
            @Override
            public void onComplete(FirebaseError firebaseError, Firebase firebase) {
                // On error only the form is restored; counters and notifications are left alone.
                if (firebaseError != null) {
                    mainLayout.setVisibility(View.VISIBLE);
                    progressLayout.setVisibility(View.GONE);
                    Toast.makeText(getActivity(), "Error occurred", Toast.LENGTH_SHORT).show();

                } else {
                    mainLayout.setVisibility(View.VISIBLE);
                    progressLayout.setVisibility(View.GONE);
                    // Counters and the notification are updated only after the answer itself is
                    // saved; the form is then reset and the list reloaded.
                    incrementAnswerCounts(answer);
                    sendNotification(answer);
                    Toast.makeText(getActivity(), "Answer posted", Toast.LENGTH_SHORT).show();
                    answerText.setText("");
                    if (attachmentLayout.getVisibility() == View.VISIBLE)
                        clearAttachment();

                    refreshAnswers();

                }
            }
        });
    }

    //using PushNotification
    public void sendNotification(Answer answer) {

        //open connection to Firebase
        Firebase oRef = new Firebase(getResources().getString(R.string.firebase_url));

        // Builds a group-wide notification: targetUserId is empty, the tag is the answer tag and
        // tagId carries the question ID.
        long postedAtTime = Calendar.getInstance().getTimeInMillis();
        String message = "Que: " + question.question;
        String title = "New answer posted in '" + group.groupName + "'";
        String tag = getResources().getString(R.string.answer_tag);
        String targetUserId = "";

        String notificationId = UUID.randomUUID().toString();
        Notification aNotification = new Notification(title, message, tag, answer.groupID, answer.postedById, targetUserId, postedAtTime, notificationId);
        long timeReference = Long.parseLong(getResources().getString(R.string.time_ref));
        // Uses the same newest-first timeOrderIndex rule as answers.
        aNotification.timeOrderIndex = timeReference - aNotification.postedAtTime;
        aNotification.tagId = answer.questionId;

        //add notification to firebase db
        Map<String, Object> postValues = new ObjectMapper().convertValue(aNotification, Map.class);
        Firebase notifRef = oRef.child("notifications");
        // push() gives each notification its own generated key; the write's outcome isn't awaited
        // or checked.
        notifRef.push().setValue(postValues);
    }

    @Override
    public boolean onKey(View v, int keyCode, KeyEvent event) {
        // Returns false, so key events are not consumed here.
        return false;
    }

    @Override
    public boolean onBackPressed() {
        // Reports true to the activity for every back press.
        return true;
    }

    /**
     * Takes the text after the last dot as the extension: "scan.jpeg" gives "jpeg" and then
     * image/jpeg. No dot, or a dot only at index 0 as in ".jpg", leaves the extension empty and
     * returns null; an unknown extension also yields null.
     */
    public static String getMimeType(String url) {
        String type = null;
        String extension = "";
        int i = url.lastIndexOf('.');

        if (i > 0) {
            extension = url.substring(i + 1);
        }
        if (!extension.equals("")) {
            type = MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension);
        }
        return type;
    }

    //opens the replies fragment for the given parent
    public void openReplies(Answer answer, Boolean isParentAQuestion) {
        // The parent answer travels in the activity's intent, while the bundle carries only
        // isParentAQuestion; the reply fragment replaces the Q&A frame and goes on the back stack,
        // so back returns to this list.
        getActivity().getIntent().putExtra("parentObj", answer);
        Fragment replyFragment = new QnaReplyFragment();
        Bundle bundle = new Bundle();
        bundle.putBoolean("isParentAQuestion", isParentAQuestion);
        replyFragment.setArguments(bundle);
        FragmentTransaction ft = getActivity().getSupportFragmentManager().beginTransaction();
        ft.replace(R.id.qna_frame_layout, replyFragment, "FragmentQnAReplies");
        ft.addToBackStack(null);
        ft.commit();

    }

    //increments user's answerCount in group in which user posted, similarly for group in general and for user in general
    public void incrementAnswerCounts(Answer answer) {
        //increment user's count stored under the user
        FirebaseDatabase database = FirebaseDatabase.getInstance();
        // Four independent transactions bump the poster's per-group count under users and under
        // studyGroups, the group's total and the question's total; none waits for another, so a
        // failure in one leaves the others applied.
        DatabaseReference countRef = database.getReference("/users/" + answer.postedById + "/studyGroups/" + answer.groupID + "/members/" + answer.postedById + "/answerCount");

        countRef.runTransaction(new Transaction.Handler() {
            @NonNull
            @Override
            public Transaction.Result doTransaction(@NonNull MutableData counterValue) {
                // The stored value is read through toString, so both string and numeric counts
                // parse; a missing node starts at 0, so null becomes 1 and "4" becomes "5".
                int currentCount = 0;
                if (counterValue.getValue() != null)
                    currentCount = Integer.parseInt(counterValue.getValue().toString());

                currentCount += 1;
                // This counter and the member count under studyGroups are written back as strings.
                counterValue.setValue(currentCount + "");
                return Transaction.success(counterValue);
            }

            @Override
            public void onComplete(DatabaseError databaseError, boolean committed, DataSnapshot dataSnapshot) {
                // Errors only show a toast; the answer already saved stays in place.
                if (databaseError != null)
                    Toast.makeText(getActivity(), "error occurred", Toast.LENGTH_SHORT).show();
            }
        });

        //increment user's count stored under the group
        countRef = database.getReference("/studyGroups/" + answer.groupID + "/members/" + answer.postedById + "/answerCount");

        countRef.runTransaction(new Transaction.Handler() {
            @NonNull
            @Override
            public Transaction.Result doTransaction(@NonNull MutableData counterValue) {
                int currentCount = 0;
                if (counterValue.getValue() != null)
                    currentCount = Integer.parseInt(counterValue.getValue().toString());

                currentCount += 1;
                counterValue.setValue(currentCount + "");
                return Transaction.success(counterValue);
            }

            @Override
            public void onComplete(DatabaseError databaseError, boolean committed, DataSnapshot dataSnapshot) {
                if (databaseError != null)
                    Toast.makeText(getActivity(), "error occurred", Toast.LENGTH_SHORT).show();
            }
        });

        //increment group's overall count
        countRef = database.getReference("/studyGroups/" + answer.groupID + "/answerCount");


        countRef.runTransaction(new Transaction.Handler() {
            @NonNull
            @Override
            public Transaction.Result doTransaction(@NonNull MutableData counterValue) {
                int currentCount = 0;
                if (counterValue.getValue() != null)
                    currentCount = Integer.parseInt(counterValue.getValue().toString());

                currentCount += 1;
                // The group and question totals are written back as longs instead.
                counterValue.setValue((long) currentCount);
                return Transaction.success(counterValue);
            }

            @Override
            public void onComplete(DatabaseError databaseError, boolean committed, DataSnapshot dataSnapshot) {
                if (databaseError != null)
                    Toast.makeText(getActivity(), "error occurred", Toast.LENGTH_SHORT).show();
            }
        });


        //update answer count for Question
        countRef = FirebaseDatabase.getInstance().getReference("/questions/" + answer.groupID + "/" + answer.questionId + "/answerCount");

        countRef.runTransaction(new Transaction.Handler() {
            @NonNull
            @Override
            public Transaction.Result doTransaction(@NonNull MutableData counterValue) {
                int currentCount = 0;
                if (counterValue.getValue() != null)
                    currentCount = Integer.parseInt(counterValue.getValue().toString());

                currentCount += 1;
                counterValue.setValue((long) currentCount);
                return Transaction.success(counterValue);
            }

            @Override
            public void onComplete(DatabaseError databaseError, boolean committed, DataSnapshot dataSnapshot) {
                if (databaseError != null)
                    Toast.makeText(getActivity(), "error occurred", Toast.LENGTH_SHORT).show();
            }
        });

    }

    //user upvoted an answer, increments the poster's upvote count under the user and under the group
    public void incrementUpvoteCounts(Answer answer) {

        //increment user's count stored under the user
        FirebaseDatabase database = FirebaseDatabase.getInstance();
        // Same transaction pattern as incrementAnswerCounts, applied to the poster's
        // ansUpvoteCount under the user's node and under the group's members; the upvoter's own
        // counts aren't touched.
        DatabaseReference countRef = database.getReference("/users/" + answer.postedById + "/studyGroups/" + answer.groupID + "/members/" + answer.postedById + "/ansUpvoteCount");

        countRef.runTransaction(new Transaction.Handler() {
            @NonNull
            @Override
            public Transaction.Result doTransaction(@NonNull MutableData counterValue) {
                int currentCount = 0;
                if (counterValue.getValue() != null)
                    currentCount = Integer.parseInt(counterValue.getValue().toString());

                currentCount += 1;
                counterValue.setValue(currentCount + "");
                return Transaction.success(counterValue);
            }

            @Override
            public void onComplete(DatabaseError databaseError, boolean committed, DataSnapshot dataSnapshot) {
                if (databaseError != null)
                    Toast.makeText(getActivity(), "error occurred", Toast.LENGTH_SHORT).show();
            }
        });

        //increment user's count stored under the group
        countRef = database.getReference("/studyGroups/" + answer.groupID + "/members/" + answer.postedById + "/ansUpvoteCount");

        countRef.runTransaction(new Transaction.Handler() {
            @NonNull
            @Override
            public Transaction.Result doTransaction(@NonNull MutableData counterValue) {
                int currentCount = 0;
                if (counterValue.getValue() != null)
                    currentCount = Integer.parseInt(counterValue.getValue().toString());

                currentCount += 1;
                counterValue.setValue(currentCount + "");
                return Transaction.success(counterValue);
            }

            @Override
            public void onComplete(DatabaseError databaseError, boolean committed, DataSnapshot dataSnapshot) {
                if (databaseError != null)
                    Toast.makeText(getActivity(), "error occurred", Toast.LENGTH_SHORT).show();
            }
        });

    }

    //deletes answer if user clicks delete
    public void deleteAnswer(final Answer answer) {

        // The form is hidden until the removal fails or the reload after it delivers a snapshot.
        mainLayout.setVisibility(View.GONE);
        progressLayout.setVisibility(View.VISIBLE);

        // The image deletion is started first and not awaited; the database removal goes ahead
        // whatever its outcome.
        if (answer.imageUri != null)
            deleteImage(answer);

        //open connection to Firebase
        Firebase oRef = new Firebase(getResources().getString(R.string.firebase_url));

        Map<String, Object> postUpdate = new HashMap<>();

        // Writing null to both paths in one update removes the answer from the question and from
        // the poster's list together.
        postUpdate.put("answers" + "/" + group.groupID + "/" + question.questionId + "/" + answer.answerId, null);
        postUpdate.put("users/" + answer.postedById + "/answers/" + group.groupID + "/" + answer.answerId, null);

        //remove the answer from both locations
        oRef.updateChildren(postUpdate, new Firebase.CompletionListener() {
            @Override
            public void onComplete(FirebaseError firebaseError, Firebase firebase) {
                if (firebaseError != null) {

                    Toast.makeText(getActivity(), "Error occurred", Toast.LENGTH_SHORT).show();
                    mainLayout.setVisibility(View.VISIBLE);
                    progressLayout.setVisibility(View.GONE);

                } else {
                    // On success counts drop and onAnswerDeleted reloads the list, whose first
                    // snapshot brings the form back.
                    decrementAnswerCounts(answer);
                    onAnswerDeleted();
                }
            }
        });
    }

    //on deleting answer, total count for group and summary counts are decremented
    public void decrementAnswerCounts(Answer answer) {
        //decrement user's count stored under the user
        FirebaseDatabase database = FirebaseDatabase.getInstance();
        // Mirror of incrementAnswerCounts on the same four paths, subtracting one; a missing node
        // starts at 0 and so becomes -1.
        DatabaseReference countRef = database.getReference("/users/" + answer.postedById + "/studyGroups/" + answer.groupID + "/members/" + answer.postedById + "/answerCount");

        countRef.runTransaction(new Transaction.Handler() {
            @NonNull
            @Override
            public Transaction.Result doTransaction(@NonNull MutableData counterValue) {
                int currentCount = 0;
                if (counterValue.getValue() != null)
                    currentCount = Integer.parseInt(counterValue.getValue().toString());

                currentCount -= 1;
                // Member counts are stored as strings here, matching the increment side.
                counterValue.setValue(currentCount + "");
                return Transaction.success(counterValue);
            }

            @Override
            public void onComplete(DatabaseError databaseError, boolean committed, DataSnapshot dataSnapshot) {
                if (databaseError != null)
                    Toast.makeText(getActivity(), "error occurred", Toast.LENGTH_SHORT).show();
            }
        });

        //decrement user's count stored under the group
        countRef = database.getReference("/studyGroups/" + answer.groupID + "/members/" + answer.postedById + "/answerCount");

        countRef.runTransaction(new Transaction.Handler() {
            @NonNull
            @Override
            public Transaction.Result doTransaction(@NonNull MutableData counterValue) {
                int currentCount = 0;
                if (counterValue.getValue() != null)
                    currentCount = Integer.parseInt(counterValue.getValue().toString());

                currentCount -= 1;
                counterValue.setValue(currentCount + "");
                return Transaction.success(counterValue);
            }

            @Override
            public void onComplete(DatabaseError databaseError, boolean committed, DataSnapshot dataSnapshot) {
                if (databaseError != null)
                    Toast.makeText(getActivity(), "error occurred", Toast.LENGTH_SHORT).show();
            }
        });

        //decrement group's overall count
        countRef = database.getReference("/studyGroups/" + answer.groupID + "/answerCount");


        countRef.runTransaction(new Transaction.Handler() {
            @NonNull
            @Override
            public Transaction.Result doTransaction(@NonNull MutableData counterValue) {
                int currentCount = 0;
                if (counterValue.getValue() != null)
                    currentCount = Integer.parseInt(counterValue.getValue().toString());

                currentCount -= 1;
                // Group and question totals are stored as longs, matching the increment side.
                counterValue.setValue((long) currentCount);
                return Transaction.success(counterValue);
            }

            @Override
            public void onComplete(DatabaseError databaseError, boolean committed, DataSnapshot dataSnapshot) {
                if (databaseError != null)
                    Toast.makeText(getActivity(), "error occurred", Toast.LENGTH_SHORT).show();
            }
        });


        //update answer count for Question
        countRef = FirebaseDatabase.getInstance().getReference("/questions/" + answer.groupID + "/" + answer.questionId + "/answerCount");

        countRef.runTransaction(new Transaction.Handler() {
            @NonNull
            @Override
            public Transaction.Result doTransaction(@NonNull MutableData counterValue) {
                int currentCount = 0;
                if (counterValue.getValue() != null)
                    currentCount = Integer.parseInt(counterValue.getValue().toString());

                currentCount -= 1;
                counterValue.setValue((long) currentCount);
                return Transaction.success(counterValue);
            }

            @Override
            public void onComplete(DatabaseError databaseError, boolean committed, DataSnapshot dataSnapshot) {
                if (databaseError != null)
                    Toast.makeText(getActivity(), "error occurred", Toast.LENGTH_SHORT).show();
            }
        });

    }

    //deletes the answer image from firebase
    public void deleteImage(Answer answer) {
        FirebaseStorage storage = FirebaseStorage.getInstance();
        // imageUri holds the download URL saved at post time; getReferenceFromUrl maps it back to
        // the stored file.
        final StorageReference storageRef = storage.getReferenceFromUrl(answer.imageUri);
        storageRef.delete();
    }

    //user clicked on answer upvote image to upvote an answer
    private void saveUpvote(final Answer answer) {

        //update upvoteBy in Firebase
        FirebaseDatabase.getInstance().getReference("answers/" + group.groupID + "/" + answer.questionId + "/" + answer.answerId + "/upvotedBy").
                setValue(answer.upvotedBy)
                .addOnSuccessListener(new OnSuccessListener<Void>() {
                    // The whole upvotedBy list, already holding the new voter, replaces the stored
                    // one; the poster's counts rise only after that write succeeds.
                    @Override
                    public void onSuccess(Void aVoid) {
                        incrementUpvoteCounts(answer);
                    }
                })
                .addOnFailureListener(new OnFailureListener() {
                    @Override
                    public void onFailure(@NonNull Exception e) {
                        // Failure shows the exception's message; the local list keeps the added
                        // voter.
                        Toast.makeText(getActivity(), e.getMessage(), Toast.LENGTH_SHORT).show();
                    }
                });

    }

    //messages user that answer has been deleted and refreshes the list
    public void onAnswerDeleted() {

        Toast.makeText(getActivity(), "Answer deleted", Toast.LENGTH_SHORT).show();
        // Reload through refreshAnswers so the deleted answer drops out of the list.
        refreshAnswers();
    }

    //when opened from an answer push notification, retrieves this answer from firebase
    private void openNotifiedAnswer() {

        final DatabaseReference oRef = FirebaseDatabase.getInstance().getReference();
        // The notification's childTagId is the answer's key under this question; the answer is
        // read once rather than listened to.
        DatabaseReference answerRef = oRef.child("/answers/" + group.groupID + "/" + question.questionId + "/" + clickedNotification.childTagId);
        answerRef.addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(@NonNull DataSnapshot dataSnapshot) {

                // A missing answer shows a toast; either way the notification extra is removed, so
                // a later onCreateView doesn't open it again.
                if (dataSnapshot.getValue() == null)
                    Toast.makeText(getContext(), "Answer doesn't exist", Toast.LENGTH_SHORT).show();
                else {
                    Answer postedAnswer = dataSnapshot.getValue(Answer.class);
                    // false marks the parent as an answer rather than a question.
                    openReplies(postedAnswer, false);
                }
                getActivity().getIntent().removeExtra("clickedNotif");
            }

            @Override
            public void onCancelled(@NonNull DatabaseError databaseError) {

                mainLayout.setVisibility(View.VISIBLE);
                progressLayout.setVisibility(View.GONE);
                getActivity().getIntent().removeExtra("clickedNotif");
            }
        });
    }

    //creates image file to be selected via camera
    private File createImageFile() throws IOException {
        // Create an image file name
        String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss").format(new Date());
        // createTempFile inserts a generated part between this prefix and .jpg, so two photos
        // taken in the same second still get distinct files.
        String imageFileName = "JPEG_" + timeStamp + "_";
        File storageDir = Environment.getExternalStoragePublicDirectory(
                Environment.DIRECTORY_PICTURES);
        File image = File.createTempFile(
                imageFileName,  /* prefix */
                ".jpg",         /* suffix */
                storageDir      /* directory */
        );

        // Save the path for building the result uri
        cameraImagePath = image.getAbsolutePath();
        return image;
    }

    public void loadAnswers(){

        // Progress shows until the first snapshot arrives.
        mainLayout.setVisibility(View.GONE);
        progressLayout.setVisibility(View.VISIBLE);

        //get all answers of the question from firebase database
        FirebaseDatabase database = FirebaseDatabase.getInstance();
        DatabaseReference myRef = database.getReference("/answers/" + group.groupID + "/" + question.questionId);

        // Only one listener stays attached: the one from an earlier load is removed first, and
        // the last one in onDestroyView.
        if (answersListener != null)
            answersQuery.removeEventListener(answersListener);
        // Ordered by timeOrderIndex ascending, which puts the newest answer first.
        answersQuery = myRef.orderByChild("timeOrderIndex");
        // A value listener, so each later change under the question rebuilds the whole list.
        answersListener = answersQuery.addValueEventListener(new ValueEventListener() {
            @Override
            public void onDataChange(@NonNull DataSnapshot dataSnapshot){

                // The number of answers in this snapshot.
                answerCount = dataSnapshot.getChildrenCount();
                answers.clear();
                final int childrenCount = (int)dataSnapshot.getChildrenCount();
                // ansNo counts down from the child count: three answers arriving newest first are
                // labelled A3, A2, A1, so the oldest is always A1.
                int ansNo = childrenCount + 1;
                for (DataSnapshot dss : dataSnapshot.getChildren()) {
                    --ansNo;
                    final Answer answer = dss.getValue(Answer.class);
                    // The delete button shows only on the current user's own answers.
                    if (answer.postedById.equals(currentUser.userId)){
                        answer.showDeleteBtn = true;
                    }
                    // answerId is taken from the database key, overriding whatever the stored
                    // value held.
                    answer.answerId = dss.getKey();
                    answer.ansNo = "A" + ansNo;
                    answers.add(answer);

                }

                mainLayout.setVisibility(View.VISIBLE);
                progressLayout.setVisibility(View.GONE);

                // A new adapter is made only on the first snapshot after refreshAnswers; later
                // snapshots reuse it, since it wraps the same answers list.
                if (firstLoad) {
                    adapter = new AnswerAdapter(answers, getActivity());
                    recyclerView.setAdapter(adapter);
                }
                adapter.notifyDataSetChanged();
                firstLoad = false;

                // The click listener is set again on each snapshot; clicks are told apart by the
                // tag on the clicked view.
                adapter.setListener(new AnswerAdapter.AnswerClickListener() {
                    @Override
                    public void onItemClick(View v, Answer answer, int position) {

                        //if user clicked on view reply
                        if (v.getTag() != null && v.getTag().toString().matches("view_reply"))
                            openReplies(answer, false);

                        //if user clicked on upvote image
                        else if (v.getTag() != null && v.getTag().toString().matches("answer_upvoted")) {
                            String upvoterId = currentUser.userId;
                            List<String> upvotedBy = answer.upvotedBy;
                            // An upvote counts only when the list exists, the user hasn't voted
                            // yet and isn't the poster; the list is changed locally and the row
                            // redrawn before saveUpvote writes it.
                            if (upvotedBy != null) {
                                if (!upvotedBy.contains(upvoterId) && !answer.postedById.matches(upvoterId)) {
                                    answer.upvotedBy.add(upvoterId);
                                    //refresh the upvoted item
                                    adapter.notifyItemChanged(position);
                                    saveUpvote(answer);
                                }
                            }
                        }
                        else if (v.getTag() != null && v.getTag().toString().matches("image_layout_clicked")) {

                            // Opens the answer's own image in the full-screen viewer.
                            Intent intent = new Intent(getContext(), ImageViewerActivity.class);
                            intent.putExtra("imagePath", answer.imageUri);
                            startActivity(intent);
                        }

                        else if (v.getTag() != null && v.getTag().toString().matches("share_answer")) {

                            Intent intent = new Intent(android.content.Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            //compile message
                            String message = "Que: " + question.question;

                            // Image URLs are added only when present, each after a blank line, and
                            // the share footer string ends the message.
                            if (question.imageUri != null)
                                message = message + "\n\n" + question.imageUri;

                            message = message + "\nAns: " + answer.answer;

                            if (answer.imageUri != null) {
                                message = message + "\n\n" + answer.imageUri;
                            }
                            message = message + "\n\n" + getResources().getString(R.string.share_footer_msg);

                            // The subject names the group the content comes from.
                            intent.putExtra(Intent.EXTRA_SUBJECT, "Content from group: " + group.groupName);
                            intent.putExtra(Intent.EXTRA_TEXT, message);
                            startActivity(Intent.createChooser(intent, "Share via"));
                        }

                        else if (v.getTag() != null && v.getTag().toString().matches("delete_answer")) {
                            // Deletion goes through a confirmation dialog first.
                            confirmDelete(answer);
                        }

                    }
                });
            }

            @Override
            public void onCancelled(@NonNull DatabaseError error) {

            }
        });
    }

    //prompts user before removing answer
    private void confirmDelete(final Answer answer) {
        // Only the Yes button deletes; Cancel just dismisses the dialog.
        androidx.appcompat.app.AlertDialog.Builder builder = new androidx.appcompat.app.AlertDialog.Builder(getActivity());

        builder.setTitle("Are you sure you want to delete the answer?");

        builder.setPositiveButton(R.string.YES,
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        // positive button logic
                        deleteAnswer(answer);
                    }
                });

        builder.setNegativeButton(R.string.CANCEL, null);

        // display dialog
        builder.show();


    }
}
