/*
 * Shows one question or answer from a study group with its replies, and lets the user post a reply
 * with an optional picked image. onCreateView reads the parent object, the group and the signed-in
 * user, wires the views, then calls setupRecyclerView. That call binds the header and starts
 * loadReplies, a live database listener that rebuilds the reply list whenever the data changes.
 * Posting runs submitReply, which uploads any pending image bytes to storage first and then calls
 * postReply. Once the database write succeeds, counters are raised, a notification is pushed, the
 * input is reset and the list is set up again. isParentAQuestion decides throughout whether
 * question or answer fields are read.
 */
package app.notes;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.provider.OpenableColumns;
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
import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.adapter.ChatReplyAdapter;
import app.util.ExpandCollapseUtils;
import app.decoration.DividerDecoration;
import app.media.ImageFileHelper;
import app.model.Answer;
import app.model.Attachment;
import app.model.Notification;
import app.model.Question;
import app.model.Reply;
import app.model.StudyGroup;
import app.model.UserAccount;
import app.util.PermissionChecker;
import app.util.AppInitializer;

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
import com.google.firebase.storage.UploadTask;
import com.google.gson.Gson;
import com.squareup.picasso.Picasso;

import java.io.File;
import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

/**
 * Acts as its own click and key listener; in onClick, the id of the clicked view picks the action.
 */
public class QnaReplyFragment extends androidx.fragment.app.Fragment implements View.OnClickListener, View.OnKeyListener, InsideGroupActivity.BackPressHandler {
    LinearLayout mainLayout;
    LinearLayout progressLayout;
    UserAccount currentUser;
    private View rootView;
    private RecyclerView recyclerView;
    private ChatReplyAdapter adapter;

    /**
     * True from setupRecyclerView until the next snapshot arrives; only that snapshot creates and
     * attaches a new adapter.
     */
    private Boolean isFirstLoad;
    /**
     * Request code shared by the image picker result and the storage permission request.
     */
    private static final int PICK_IMAGE = 444;
    public StudyGroup group;
    ImageView replyButton;
    ImageView attachButton;
    EditText replyText;
    /**
     * Random name of the uploaded image object, set on each submit and read again inside the
     * upload callbacks.
     */
    String imageId;
    LinearLayout imagePreviewLayout;
    RelativeLayout imagePreviewContainer;
    ImageView removeImageButton;

    /**
     * Kept as a field so the asynchronous upload and download URL callbacks post the same Reply
     * that submitReply built.
     */
    Reply reply;

    /**
     * Bytes of the picked image; non-null means an image is pending and submitReply uploads it
     * before posting. removeImage clears it.
     */
    byte[] imageBytes;

    Question question;
    Answer answer;
    public TextView postedByText;
    public TextView postedAtTimeText;
    public TextView parentText;
    ImageView parentImage;
    LinearLayout expandedParent;
    LinearLayout parentLayout;
    /**
     * Read from the fragment arguments; it decides whether question or answer is loaded and read.
     */
    public Boolean isParentAQuestion;
    /**
     * The adapter built in loadReplies is handed this same list, so it is cleared and refilled in
     * place rather than replaced.
     */
    List<Reply> replies = new ArrayList<>();
    private long replyCount = 0;
    /**
     * Kept with repliesListener so the listener can be detached before a new one is attached, and
     * again in onDestroyView.
     */
    private Query repliesQuery;
    private ValueEventListener repliesListener;

    /**
     * Takes the text after the last dot, so "photo.jpg" gives "jpg" and its type from the platform
     * map. A name with no dot, or with its only dot at index 0 (".jpg"), gets no extension; that
     * case and a trailing dot both return null.
     */
    public static String getMimeType(String filename) {
        int dotIndex = filename.lastIndexOf('.');
        String fileExtension = "";
        if (dotIndex > 0) {
            fileExtension = filename.substring(dotIndex + 1);
        }
        String mimeType = null;
        if (!fileExtension.equals("")) {
            MimeTypeMap mimeTypeMap = MimeTypeMap.getSingleton();
            mimeType = mimeTypeMap.getMimeTypeFromExtension(fileExtension);
        }
        return mimeType;
    }

    /**
     * Queries the content provider for the display name and size of the picked item. Any failure,
     * such as a null cursor or a missing column, is caught and printed, and the Attachment comes
     * back with its fields left unset.
     */
    private Attachment getFileInfo(Uri uri) {
        Attachment att = new Attachment();
        Cursor returnCursor = null;
        try {
            returnCursor = getActivity().getContentResolver().query(uri, null, null, null, null);
            int name = returnCursor.getColumnIndex(OpenableColumns.DISPLAY_NAME);
            int sizeIndex = returnCursor.getColumnIndex(OpenableColumns.SIZE);
            // Only the first row is read, since a single picked item is expected.
            returnCursor.moveToFirst();
            att.type = QnaReplyFragment.getMimeType(returnCursor.getString(name));
            att.fileName = returnCursor.getString(name);
            att.fileSize = returnCursor.getLong(sizeIndex);
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (returnCursor != null) {
                returnCursor.close();
            }
        }
        return att;
    }

    @Override
    public boolean onBackPressed() {
        return true;
    }

    /**
     * Returning false leaves every key event unconsumed, so it passes on to the view's normal
     * handling.
     */
    @Override
    public boolean onKey(View view, int keyCode, KeyEvent keyEvent) {
        return false;
    }

    /**
     * Called from onCreateView and again after each posted reply, so each step here must be safe
     * to repeat.
     */
    private void setupRecyclerView() {

        recyclerView = rootView.findViewById(R.id.recyclerView);
        recyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));
        // The count check keeps repeat calls from adding the two dividers again, which would stack
        // extra dividers.
        if (recyclerView.getItemDecorationCount() == 0) {
            recyclerView.addItemDecoration(new DividerItemDecoration(recyclerView.getContext(), DividerItemDecoration.VERTICAL));
            recyclerView.addItemDecoration(new DividerDecoration(getActivity(), LinearLayoutManager.VERTICAL));
        }
        recyclerView.setHasFixedSize(true);

        if (isParentAQuestion) {
            bindQuestionHeader();
        } else {
            bindAnswerHeader();
        }

        // Clearing the list and raising isFirstLoad makes the next snapshot build a fresh adapter
        // over the refilled list.
        replies.clear();
        isFirstLoad = true;
        loadReplies();
    }

    /**
     * Writes the reply to two paths in one updateChildren call: under its parent in the group, and
     * under the author's own replies. Because it is one multi-path update, both writes apply or
     * neither does. ObjectMapper turns the Reply's fields into a map the client can store.
     */
    private void postReply(Reply reply) {
        Firebase mRef = new Firebase(getResources().getString(R.string.firebase_url));


        Map<String, Object> replyValues = new ObjectMapper().convertValue(reply, Map.class);

        Map<String, Object> childUpdates = new HashMap<>();
        childUpdates.put("qnaReplies/" + group.groupID + "/" + reply.parentChatId + "/" + reply.replyId, replyValues);
        childUpdates.put("users/" + reply.repliedById + "/qnaReplies/" + group.groupID + "/" + reply.replyId, replyValues);


        mRef.updateChildren(childUpdates, new Firebase.CompletionListener() {
            @Override
            public void onComplete(FirebaseError error, Firebase firebase) {
                // On failure only the progress view is hidden; the typed text and image preview
                // stay so the user can retry.
                if (error != null) {
                    mainLayout.setVisibility(View.VISIBLE);
                    progressLayout.setVisibility(View.GONE);
                    Toast.makeText(getActivity(), "Error occurred", Toast.LENGTH_SHORT).show();
                } else {

                    mainLayout.setVisibility(View.VISIBLE);
                    progressLayout.setVisibility(View.GONE);
                    // The counters rise only once the reply is stored.
                    incrementReplyCounts(reply);
                    sendNotification(reply);
                    Toast.makeText(getActivity(), "Reply posted", Toast.LENGTH_SHORT).show();
                    replyText.setText("");
                    if (imagePreviewLayout.getVisibility() == View.VISIBLE) {
                        removeImage();
                    }


                    // Re-running the setup rebinds the header and reattaches the replies listener.
                    setupRecyclerView();
                }
            }
        });
    }

    /**
     * The result arrives in onActivityResult with request code PICK_IMAGE.
     */
    public void pickImage() {
        Intent intent = new Intent(Intent.ACTION_PICK,
                MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
        startActivityForResult(intent, PICK_IMAGE);
    }

    /**
     * Shows the progress view until the first snapshot or a cancel arrives.
     */
    public void loadReplies() {
        mainLayout.setVisibility(View.GONE);
        progressLayout.setVisibility(View.VISIBLE);


        String parentId = "";
        if (isParentAQuestion) {
            parentId = question.questionId;
        } else {
            parentId = answer.answerId;
        }

        // The previous listener is detached first, so repeated calls do not leave several
        // listeners that all rewrite the same list.
        if (repliesListener != null) {
            repliesQuery.removeEventListener(repliesListener);
        }
        // orderByChild("repliedAt") makes the snapshot iterate oldest first. addValueEventListener
        // fires again on every later change under this parent, until the listener is removed here
        // or in onDestroyView.
        repliesQuery = FirebaseDatabase.getInstance().getReference("/qnaReplies/" + group.groupID + "/" + parentId).orderByChild("repliedAt");
        repliesListener = repliesQuery
                .addValueEventListener(new ValueEventListener() {
                    @Override
                    public void onDataChange(DataSnapshot dataSnapshot) {

                        // The number of replies in this snapshot.
                        replyCount = dataSnapshot.getChildrenCount();
                        // The list is rebuilt from scratch on each snapshot, so removed or edited
                        // replies show up as well.
                        replies.clear();
                        for (DataSnapshot singleSnapshot : dataSnapshot.getChildren()) {
                            Reply currentReply = singleSnapshot.getValue(Reply.class);
                            // The database key is copied into replyId, so each Reply carries the
                            // key it is stored under.
                            currentReply.replyId = singleSnapshot.getKey();
                            replies.add(currentReply);
                        }

                        mainLayout.setVisibility(View.VISIBLE);
                        progressLayout.setVisibility(View.GONE);
                        // The adapter is created once per setup; later snapshots only notify it,
                        // since it holds the same replies list.
                        if (isFirstLoad) {

                            adapter = new ChatReplyAdapter(replies, getActivity());
                            recyclerView.setAdapter(adapter);

                        }
                        adapter.notifyDataSetChanged();
                        isFirstLoad = false;
                        // A new click listener is passed to the adapter on each snapshot.
                        adapter.setListener(new ChatReplyAdapter.ChatReplyClickListener(
                        ) {
                            @Override
                            public void onItemClick(View v, Reply clickedReply, int position) {


                                if (v.getTag() != null) {

                                    // Only a view tagged "image_layout_clicked" opens the image
                                    // viewer with the clicked reply's imageUri; other tags are
                                    // ignored.
                                    if (v.getTag().toString().matches("image_layout_clicked")) {
                                        Intent intent = new Intent(getContext(),ImageViewerActivity.class);

                                        intent.putExtra("imagePath",clickedReply.imageUri);
                                        startActivity(intent);
                                    }

                                }
                            }

                        });

                    }

                    // On cancel the list is left as it was and only the progress view is hidden.
                    @Override
                    public void onCancelled(DatabaseError databaseError) {
                        mainLayout.setVisibility(View.VISIBLE);
                        progressLayout.setVisibility(View.GONE);
                    }


                });
    }

    /**
     * DateFormat.format accepts a Date or a Number read as epoch milliseconds. The image is
     * loaded, resized to 600 by 600 and center cropped, only when imageUri is set. Otherwise the
     * view is hidden, so no image from an earlier bind is left showing.
     */
    public void bindAnswerHeader() {
        postedByText.setText(answer.postedBy);
        String date = DateFormat.getDateInstance().format(answer.postedAtTime);
        postedAtTimeText.setText(date);
        parentText.setText(answer.answer);
        if (answer.imageUri != null) {
            parentImage.setVisibility(View.VISIBLE);
            Picasso.get().load(Uri.parse(answer.imageUri)).resize(600, 600).centerCrop().into(parentImage);
        } else {
            parentImage.setVisibility(View.GONE);
        }
    }

    /**
     * Works like bindAnswerHeader, but reads the question's fields.
     */
    public void bindQuestionHeader() {
        postedByText.setText(question.postedBy);
        String date = DateFormat.getDateInstance().format(question.postedAtTime);
        postedAtTimeText.setText(date);
        parentText.setText(question.question);
        if (question.imageUri != null) {
            parentImage.setVisibility(View.VISIBLE);

            Picasso.get().load(Uri.parse(question.imageUri)).resize(600, 600).centerCrop().into(parentImage);
        } else {
            parentImage.setVisibility(View.GONE);
        }
    }

    /**
     * Checks the picked image's size, reads it into imageBytes and shows it as a preview with a
     * remove button.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, final Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        Uri selectedImage = null;
        if (data != null) {
            selectedImage = data.getData();
        }


        if (requestCode == PICK_IMAGE && resultCode == Activity.RESULT_OK && data != null) {

            try {

                // Any earlier preview is dropped first, so at most one image is attached to a
                // reply.
                if (imagePreviewLayout.getVisibility() == View.VISIBLE) {
                    removeImage();
                }
                Attachment att = getFileInfo(selectedImage);
                // Both divisions round down. 16,000,000 bytes gives 15625 KB and 15 MB, so it is
                // accepted; 16,777,216 bytes gives 16384 KB and 16 MB, so it is rejected.
                long fileSizeInKB = att.fileSize / 1024;
                long fileSizeInMB = fileSizeInKB / 1024;


                if (fileSizeInMB > 15) {
                    Toast.makeText(getActivity(), "File size cannot be more than 15mb", Toast.LENGTH_LONG).show();
                    removeImage();

                } else {
                    ImageFileHelper helper = new ImageFileHelper();
                    String filePath = helper.getFilePath(selectedImage.toString(), getActivity());
                    // The file path is turned into a content URI through the FileProvider
                    // authority, which is the package name plus ".provider", and the bytes are
                    // read from that URI.
                    Uri tempUri = FileProvider.getUriForFile(getActivity(), getActivity().getApplicationContext().getPackageName() + ".provider", new File(filePath));

                    imageBytes = helper.readBytes(getActivity().getContentResolver().openInputStream(tempUri));
                    ImageView imageView = new ImageView(getActivity().getApplicationContext());
                    ViewGroup.LayoutParams imageParams = new ViewGroup.LayoutParams(
                            ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
                    imageView.setLayoutParams(imageParams);
                    imageView.setImageURI(tempUri);

                    // The remove button is pinned to the top end corner of the preview container,
                    // and clicking it calls removeImage.
                    removeImageButton = new ImageView(getActivity().getApplicationContext());
                    RelativeLayout.LayoutParams removeImageParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
                    removeImageParams.addRule(RelativeLayout.ALIGN_PARENT_TOP);
                    removeImageParams.addRule(RelativeLayout.ALIGN_PARENT_END);
                    removeImageParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
                    removeImageButton.setLayoutParams(removeImageParams);

                    removeImageButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_remove));
                    removeImageButton.setPadding(5, 5, 5, 5);
                    removeImageButton.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            removeImage();
                        }
                    });
                    imagePreviewContainer.addView(imageView);
                    imagePreviewContainer.addView(removeImageButton);
                    imagePreviewLayout.setVisibility(View.VISIBLE);

                }


            } catch (Exception e) {
                // Any failure, such as a null path or an unreadable file, is printed, and the
                // preview views are not added.
                e.printStackTrace();
            }
        }

    }

    @Override
    public void onClick(View view) {

        // Whitespace-only text trims to an empty string and matches the empty pattern, so it is
        // rejected with a toast instead of being posted.
        if (view.getId() == R.id.btn_post && !replyText.getText().toString().trim().matches("")) {
            submitReply();
        } else if (view.getId() == R.id.btn_post && replyText.getText().toString().trim().matches("")) {
            Toast.makeText(getActivity(), "Reply text cannot be empty", Toast.LENGTH_SHORT).show();
        } else if (view.getId() == R.id.parent_layout) {

            // Toggles between expanded and collapsed; the collapsed text is limited to three
            // lines.
            if (expandedParent.getVisibility() == View.VISIBLE) {
                ExpandCollapseUtils.collapse(expandedParent);

                parentText.setMaxLines(3);
            } else if (expandedParent.getVisibility() == View.GONE) {
                ExpandCollapseUtils.expand(expandedParent);

                parentText.setMaxLines(Integer.MAX_VALUE);


            }


        } else if (view.getId() == R.id.image_layout) {
            Intent intent = new Intent(getContext(),ImageViewerActivity.class);
            // Opens the parent's own image, picked by whether the parent is a question or an
            // answer.
            if(isParentAQuestion){
                intent.putExtra("imagePath",question.imageUri);

            }else{
                intent.putExtra("imagePath",answer.imageUri);

            }
            startActivity(intent);


        } else if (view.getId() == R.id.image_icon) {
            int permissionCheck;
            permissionCheck = PermissionChecker.checkPermission(getActivity(), Manifest.permission.WRITE_EXTERNAL_STORAGE);
            // Without the storage permission, it asks for it and leaves opening the picker to
            // onRequestPermissionsResult; with the permission, the picker opens at once.
            if (permissionCheck != PackageManager.PERMISSION_GRANTED) {
                requestPermissions(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        PICK_IMAGE);

                return;
            } else {
                pickImage();

            }
        }

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        rootView = inflater.inflate(R.layout.fragment_qna_reply, container, false);
        // The fragment arguments must carry isParentAQuestion, and the activity intent must carry
        // parentObj and GroupObj; the cast assumes parentObj matches the flag.
        isParentAQuestion = getArguments().getBoolean("isParentAQuestion");
        if (isParentAQuestion) {
            question = (Question) getActivity().getIntent().getSerializableExtra("parentObj");
        } else {
            answer = (Answer) getActivity().getIntent().getSerializableExtra("parentObj");
        }
        SharedPreferences pref = getActivity().getSharedPreferences("currentUserInfo", Context.MODE_PRIVATE);


        // The signed-in user is stored as JSON under currentUser and read back with Gson;
        // submitReply takes username and userId from it.
        String currUser = pref.getString("currentUser", null);
        Gson gson = new Gson();
        currentUser = gson.fromJson(currUser, UserAccount.class);


        AppInitializer.initialize(getActivity());

        parentText = rootView.findViewById(R.id.parentText);
        postedByText = rootView.findViewById(R.id.postedBy);
        postedAtTimeText = rootView.findViewById(R.id.postedAtTime);
        parentImage = rootView.findViewById(R.id.image_layout);
        parentImage.setOnClickListener(this);
        parentLayout = rootView.findViewById(R.id.parent_layout);
        parentLayout.setOnClickListener(this);
        expandedParent = rootView.findViewById(R.id.expandedParent);
        replyButton = rootView.findViewById(R.id.btn_post);
        attachButton = rootView.findViewById(R.id.image_icon);
        replyText = rootView.findViewById(R.id.reply_text);
        replyButton.setOnClickListener(this);
        attachButton.setOnClickListener(this);
        // group and the views below must be set before setupRecyclerView, since loadReplies reads
        // group.groupID and toggles mainLayout and progressLayout.
        group = (StudyGroup) getActivity().getIntent().getSerializableExtra("GroupObj");


        imagePreviewLayout = rootView.findViewById(R.id.linLayout);
        imagePreviewContainer = rootView.findViewById(R.id.relLayout);
        mainLayout = rootView.findViewById(R.id.main_layout);
        progressLayout = rootView.findViewById(R.id.lyt_progress);
        setupRecyclerView();
        return rootView;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Detaching here stops later database changes from calling back into a fragment whose
        // views are gone.
        if (repliesListener != null) {
            repliesQuery.removeEventListener(repliesListener);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        switch (requestCode) {
            // Reopens the picker only when the first permission requested was granted; a denial
            // does nothing.
            case PICK_IMAGE: {
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    pickImage();
                }
                return;
            }

        }
    }

    /**
     * Builds the Reply from the trimmed text, the parent id and the signed-in user, then posts it
     * directly or after uploading the pending image.
     */
    public void submitReply() {
        mainLayout.setVisibility(View.GONE);
        progressLayout.setVisibility(View.VISIBLE);
        String text = replyText.getText().toString().trim();
        String parentId = "";
        if (isParentAQuestion) {
            parentId = question.questionId;
        } else {
            parentId = answer.answerId;
        }

        String groupID = group.groupID;
        String repliedBy = currentUser.username;
        String repliedById = currentUser.userId;
        long repliedAt = Calendar.getInstance().getTimeInMillis();
        reply = new Reply(repliedBy, repliedAt, text, repliedById, parentId, groupID);
        // timeOrderIndex falls as time rises: a reply posted one second later gets an index 1000
        // lower, so it sorts ahead when ordered ascending by this field.
        reply.timeOrderIndex = Long.parseLong(getResources().getString(R.string.time_ref)) - reply.repliedAt;
        // New ids are drawn on each submit, so each reply and its image get their own keys.
        imageId = UUID.randomUUID().toString();
        reply.replyId = UUID.randomUUID().toString();



        if (imageBytes != null) {
            FirebaseStorage storage = FirebaseStorage.getInstance();
            // Images are stored under the group and parent ids and named by imageId.
            StorageReference replyImageRef = storage.getReference("qnaReplyImages/" + group.groupID + "/" + reply.parentChatId).child(imageId);
            UploadTask uploadTask = replyImageRef.putBytes(imageBytes);
            uploadTask.addOnFailureListener(new OnFailureListener() {
                @Override
                public void onFailure(@NonNull Exception exception) {
                    // A failed upload posts nothing; the progress view is hidden and the image
                    // stays attached.
                    mainLayout.setVisibility(View.VISIBLE);
                    progressLayout.setVisibility(View.GONE);
                    Toast.makeText(getActivity(), "Failed to upload image", Toast.LENGTH_SHORT).show();

                }


            }).addOnSuccessListener(new OnSuccessListener<UploadTask.TaskSnapshot>() {


                @Override
                public void onSuccess(UploadTask.TaskSnapshot taskSnapshot) {

                    FirebaseStorage storage = FirebaseStorage.getInstance();
                    // The reference is rebuilt from the same fields, so it points at the object
                    // just uploaded.
                    StorageReference replyImageRef = storage.getReference("qnaReplyImages/" + group.groupID + "/" + reply.parentChatId).child(imageId);


                    replyImageRef.getDownloadUrl().addOnSuccessListener(new OnSuccessListener<Uri>() {
                        @Override
                        public void onSuccess(Uri uri) {
                            // Got the download URL
                            reply.imageUri = uri.toString();

                     // The reply is posted only once its image URL is known, so the stored reply
                     // already carries imageUri.
                     postReply(reply);
                        }
                    });

                }
            });
        } else {

            postReply(reply);
        }

    }

    /**
     * Clears the preview views and imageBytes, so the next submit posts text only.
     */
    public void removeImage() {
        imagePreviewContainer.removeAllViews();
        imagePreviewLayout.setVisibility(View.GONE);
        imageBytes = null;
    }

    /**
     * Builds a notification addressed to the parent's author and pushes it under notifications.
     */
    public void sendNotification(final Reply reply) {
        Firebase mRef = new Firebase(getResources().getString(R.string.firebase_url));
        long postedAt = Calendar.getInstance().getTimeInMillis();
        String message = reply.replyMessage;
        String parentType = "";
        String postedToId = "";
        if (isParentAQuestion) {
            parentType = "question";
            postedToId = question.postedById;
        } else {
            parentType = "answer";
            postedToId = answer.postedById;

        }
        // For a question, the title reads "<name> replied to your question".
        String title = reply.repliedBy + " replied to your " + parentType;
        String tag;
        if (isParentAQuestion) {
            tag = getResources().getString(R.string.qReply_tag);
        } else {
            tag = getResources().getString(R.string.aReply_tag);

        }
        String notificationKey = UUID.randomUUID().toString();
        String postedById = reply.repliedById;
        Notification notification = new Notification(title, message, tag, reply.parentGroupId, postedById, postedToId, postedAt, notificationKey);
        notification.timeOrderIndex = Long.parseLong(getResources().getString(R.string.time_ref)) - notification.postedAtTime;
        // For an answer, tagId holds its question id and childTagId the answer id, so both levels
        // are named; a question needs only tagId.
        if (isParentAQuestion) {
            notification.tagId = question.questionId;
        } else {
            notification.tagId = answer.questionId;
            notification.childTagId = answer.answerId;
        }


        Map<String, Object> notificationValues = new ObjectMapper().convertValue(notification, Map.class);
        Firebase firebaseRef = mRef.child("notifications");
        // push() creates a new child with a generated key, so each reply adds a separate
        // notification.
        firebaseRef.push().setValue(notificationValues);
    }


    /**
     * Raises three reply counters, each in its own transaction: the author's member count in their
     * own copy of the group, the member count in the group itself, and the parent's replyCount.
     * The three run and can fail independently, and a failure only shows a toast.
     */
    public void incrementReplyCounts(Reply reply) {

        FirebaseDatabase.getInstance().getReference("/users/" + reply.repliedById + "/studyGroups/" + reply.parentGroupId + "/members/" + reply.repliedById + "/qnaReplyCount").runTransaction(new Transaction.Handler() {
            @Override
            public Transaction.Result doTransaction(MutableData currentData) {
                // The handler may run more than once if the value changes meanwhile, starting each
                // time from the current value. A missing value counts as 0, so the first reply
                // stores "1", and a stored "4" becomes "5".
                int count = 0;
                if (currentData.getValue() != null) {

                    count = Integer.parseInt(currentData.getValue().toString());

                }
                count++;

                // This counter is written as a string; parsing through toString reads it whether
                // it was stored as a string or a number.
                currentData.setValue("" + count);
                return Transaction.success(currentData);
            }

            @Override
            public void onComplete(DatabaseError databaseError, boolean committed, DataSnapshot currentData) {
                if (databaseError != null) {
                    Toast.makeText(getActivity(), "error occurred", Toast.LENGTH_SHORT).show();
                }

            }
        });

        FirebaseDatabase.getInstance().getReference("/studyGroups/" + reply.parentGroupId + "/members/" + reply.repliedById + "/qnaReplyCount").runTransaction(new Transaction.Handler() {
            @Override
            public Transaction.Result doTransaction(MutableData currentData) {
                int count = 0;
                if (currentData.getValue() != null) {

                    count = Integer.parseInt(currentData.getValue().toString());

                }
                count++;

                // As above, the count on the group side is kept as a string.
                currentData.setValue("" + count);
                return Transaction.success(currentData);
            }

            @Override
            public void onComplete(DatabaseError databaseError, boolean committed, DataSnapshot currentData) {
                if (databaseError != null) {
                    Toast.makeText(getActivity(), "error occurred", Toast.LENGTH_SHORT).show();
                }

            }
        });

        DatabaseReference parentCountRef;
        if (isParentAQuestion) {
            parentCountRef = FirebaseDatabase.getInstance().getReference("/questions/" + reply.parentGroupId + "/" + reply.parentChatId + "/replyCount");
        } else {
            // An answer's count sits under its question id as well as the group id.
            parentCountRef = FirebaseDatabase.getInstance().getReference("/answers/" + reply.parentGroupId + "/" + answer.questionId + "/" + reply.parentChatId + "/replyCount");

        }
        // The parent's replyCount is stored as a number and raised in a transaction, so replies
        // posted at the same time are all counted.
        parentCountRef.runTransaction(new Transaction.Handler() {
            @Override
            public Transaction.Result doTransaction(MutableData currentData) {
                int count = 0;
                if (currentData.getValue() != null) {
                    count = Integer.parseInt(currentData.getValue().toString());
                }
                count++;

                currentData.setValue((long) count);
                return Transaction.success(currentData);
            }

            @Override
            public void onComplete(DatabaseError databaseError, boolean committed, DataSnapshot currentData) {
                if (databaseError != null) {
                    Toast.makeText(getActivity(), "error occurred", Toast.LENGTH_SHORT).show();
                }

            }
        });
    }
}
