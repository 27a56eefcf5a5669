/*
 * Shows one chat post with its replies and lets the current user post a text reply with an
 * optional image. onCreateView reads the post from the host activity's intent and the user from
 * saved JSON, finds the views, then calls initViews, which binds the post header and attaches a
 * live replies listener ordered by repliedAt. Sending runs sendReply, which first uploads any
 * picked image bytes to storage; postReply then writes the reply to two database paths at once. On
 * success it raises four reply counters, pushes a notification to the post's author and rebuilds
 * the screen through initViews. The picked image stays in imageBytes from onActivityResult until
 * clearAttachment runs, and onDestroyView detaches the listener.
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
import android.view.inputmethod.InputMethodManager;
import android.webkit.MimeTypeMap;
import android.widget.EditText;
import android.widget.ImageButton;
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
import com.google.firebase.storage.UploadTask;
import com.google.gson.Gson;
import com.squareup.picasso.Picasso;

import java.io.File;
import java.io.InputStream;
import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import app.adapter.ChatReplyAdapter;
import app.util.ExpandCollapseUtils;
import app.decoration.ListItemDecoration;
import app.media.ImageFileHelper;
import app.model.Attachment;
import app.model.ChatPost;
import app.model.Notification;
import app.model.Reply;
import app.model.UserAccount;
import app.util.AppInitializer;
import app.util.PermissionChecker;

/**
 * Hosted inside the group screen, which passes back presses to it; one onClick handles every
 * button and layout tap it registers.
 */
public class ChatRepliesFragment extends androidx.fragment.app.Fragment implements View.OnClickListener, View.OnKeyListener, InsideGroupActivity.BackPressHandler {

    /**
     * The post whose replies are shown; read from the activity intent in onCreateView and used in
     * every database path built here.
     */
    ChatPost chatObj;
    LinearLayout mainLayout, progressLayout;
    TextView postedByView, postedAtView, messageView;
    LinearLayout expandedMessageLayout;
    ImageView imageLayout;
    LinearLayout parentLayout;
    EditText textContent;
    ImageView postButton;
    /**
     * The reply that sendReply builds; kept in a field so the upload callbacks can set imageUri on
     * it before calling postReply.
     */
    Reply reply;
    /**
     * The same list instance the adapter holds, so onDataChange refills it in place and
     * notifyDataSetChanged shows the result.
     */
    List<Reply> replies = new ArrayList<>();
    /**
     * Storage name for the reply image, a fresh UUID on each sendReply; both the upload and the
     * download URL lookup use it.
     */
    String imageKey;
    LinearLayout attachLayout;
    RelativeLayout attachContainer;
    ImageView removeButton;
    /**
     * Bytes of the picked image. A non-null value makes sendReply upload before posting;
     * clearAttachment sets it back to null.
     */
    byte[] imageBytes;
    UserAccount currentUser;
    ImageView attachImageIcon;
    public ImageButton pdfIcon, txtIcon, docIcon, xlsIcon, pptIcon, imageIcon, fileIcon;
    public TextView fileNameView;
    Boolean bookmarkViewOn;
    private long replyCount = 0;
    /**
     * Read from the fragment arguments; when true, initViews focuses the reply box and forces the
     * soft keyboard open.
     */
    boolean replyFlag;

    private View rootView;
    private RecyclerView recyclerView;
    private ChatReplyAdapter adapter;
    /**
     * True until the first snapshot after each initViews; that snapshot builds a new adapter, and
     * later ones only refresh it.
     */
    private Boolean firstLoad;
    // The live replies query and its listener, so that a re-run of loadReplies and onDestroyView
    // can remove the one attached before.
    private Query repliesQuery;
    private ValueEventListener repliesListener;

    /**
     * Takes the text after the last dot and looks it up in MimeTypeMap, so "report.pdf" gives the
     * type for "pdf". A dot at index 0 (".hidden"), no dot ("notes") or a trailing dot ("a.")
     * leaves the extension empty and yields null.
     */
    public static String getMimeTypeFromName(String fileName) {
        String extension = "";

        int i = fileName.lastIndexOf('.');
        if (i > 0) {
            extension = fileName.substring(i + 1);
        }

        if (!extension.equals("")) {
            return MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension);
        }

        return null;
    }

    /**
     * Reads the display name and size from the first row the content resolver returns for the uri,
     * and derives the type from the name. Any failure, such as a null cursor or a missing column,
     * is printed and the partly filled Attachment is returned anyway; the cursor is closed in
     * every case.
     */
    private Attachment getFileInfo(Uri uri) {

        Attachment fileInfo = new Attachment();

        Cursor cursor = null;
        try {
            cursor = getActivity().getContentResolver().query(uri, null, null, null, null);

            int nameIndex = cursor.getColumnIndex(OpenableColumns.DISPLAY_NAME);
            int sizeIndex = cursor.getColumnIndex(OpenableColumns.SIZE);
            cursor.moveToFirst();

            fileInfo.type = getMimeTypeFromName(cursor.getString(nameIndex));
            fileInfo.fileName = cursor.getString(nameIndex);
            fileInfo.fileSize = cursor.getLong(sizeIndex);

        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }

        return fileInfo;

    }

    /**
     * Called from onCreateView and again after every successful post, so each step must tolerate
     * views that are already set up. getArguments must be non-null here.
     */
    private void initViews() {
        recyclerView = rootView.findViewById(R.id.recyclerView);
        recyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));
        // Decorations are added only the first time; otherwise each re-run would stack another
        // divider pair on the same RecyclerView.
        if (recyclerView.getItemDecorationCount() == 0) {
            recyclerView.addItemDecoration(new DividerItemDecoration(recyclerView.getContext(), LinearLayout.VERTICAL));
            recyclerView.addItemDecoration(new ListItemDecoration(getActivity(), LinearLayout.VERTICAL));
        }
        recyclerView.setHasFixedSize(true);
        replyFlag = getArguments().getBoolean("doReplyFlag");

        postedByView = rootView.findViewById(R.id.postedBy);
        postedAtView = rootView.findViewById(R.id.postedAtTime);
        messageView = rootView.findViewById(R.id.message);
        expandedMessageLayout = rootView.findViewById(R.id.expandedMessage);

        imageLayout = rootView.findViewById(R.id.image_layout);
        imageLayout.setOnClickListener(this);

        parentLayout = rootView.findViewById(R.id.parent_layout);
        parentLayout.setOnClickListener(this);

        postButton = rootView.findViewById(R.id.btn_post);
        textContent = rootView.findViewById(R.id.text_content);

        if (replyFlag) {
            textContent.requestFocus();
            InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.toggleSoftInput(InputMethodManager.SHOW_FORCED, 0);
        }

        postButton.setOnClickListener(this);

        // Order matters: the list is emptied and firstLoad is set before loadReplies, so the first
        // snapshot of the new listener builds a fresh adapter over the cleared list.
        replies.clear();
        bindPostDetails();
        firstLoad = true;
        loadReplies();
    }

    /**
     * Converts the reply to a map with Jackson and writes it, in one updateChildren call, under
     * the chat's replies and under the author's own replies, so both paths are updated together.
     * The id is a new UUID set before either path is built.
     */
    private void postReply(Reply reply) {

        reply.replyId = UUID.randomUUID().toString();
        Firebase ref = new Firebase(getResources().getString(R.string.firebase_url));
        Map<String, Object> nodeValuesUpdate = new HashMap<>();

        ObjectMapper oMapperNew = new ObjectMapper();
        Map<String, Object> nodeValuesNew = oMapperNew.convertValue(reply, Map.class);

        nodeValuesUpdate.put("chatReplies/" + chatObj.groupID + "/" + chatObj.chatId + "/" + reply.replyId, nodeValuesNew);
        nodeValuesUpdate.put("users/" + reply.repliedById + "/chatReplies/" + chatObj.groupID + "/" + reply.replyId, nodeValuesNew);

        ref.updateChildren(nodeValuesUpdate, new Firebase.CompletionListener() {
            @Override
            public void onComplete(FirebaseError firebaseError, Firebase firebase) {
                // In both branches the progress view gives way to the content; only the success
                // branch goes on to the counters, the notification and the reset.
                if (firebaseError != null) {
                    mainLayout.setVisibility(View.VISIBLE);
                    progressLayout.setVisibility(View.GONE);

                    Toast.makeText(getActivity(), "Error occurred", Toast.LENGTH_SHORT).show();
                } else {
                    mainLayout.setVisibility(View.VISIBLE);
                    progressLayout.setVisibility(View.GONE);

                    // The counters go up only once the reply is stored.
                    updateReplyCounts(reply);
                    sendNotification(reply);
                    Toast.makeText(getActivity(), "Reply posted", Toast.LENGTH_SHORT).show();
                    // The text box and the attachment are reset only on success, so a failed post
                    // keeps the user's input for another try.
                    textContent.setText("");
                    if (attachLayout.getVisibility() == View.VISIBLE)
                        clearAttachment();
                    // This re-runs the full setup: it clears the list, rebinds the post, sets
                    // firstLoad back to true and attaches a new replies listener in place of the
                    // old one, which creates a new adapter.
                    initViews();
                }
            }
        });
    }

    /**
     * Request code 1 is the value onActivityResult checks before it reads the picked image.
     */
    public void pickImage() {
        Intent intent = new Intent(Intent.ACTION_PICK, android.provider.MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
        startActivityForResult(intent, 1);
    }

    /**
     * Hides the content behind the progress view until the first snapshot or a cancel arrives. Any
     * listener from an earlier call is removed first, so only one stays attached to the replies
     * path.
     */
    public void loadReplies() {
        mainLayout.setVisibility(View.GONE);
        progressLayout.setVisibility(View.VISIBLE);

        if (repliesListener != null) {
            repliesQuery.removeEventListener(repliesListener);
        }
        // Ordering by repliedAt makes the snapshot children, and so the list, run from the oldest
        // reply to the newest.
        repliesQuery = FirebaseDatabase.getInstance().getReference("/chatReplies/" + chatObj.groupID + "/" + chatObj.chatId)
                .orderByChild("repliedAt");
        repliesListener = repliesQuery.addValueEventListener(new ValueEventListener() {
            @Override
            public void onDataChange(@NonNull DataSnapshot dataSnapshot) {

                // This keeps the child count of the latest snapshot.
                replyCount = dataSnapshot.getChildrenCount();
                // Each snapshot holds the whole replies node, so the list is rebuilt from scratch
                // rather than appended to.
                replies.clear();

                for (DataSnapshot postSnapshot : dataSnapshot.getChildren()) {
                    Reply reply = postSnapshot.getValue(Reply.class);
                    // replyId is taken from the node key, which postReply set to the reply's UUID.
                    reply.replyId = postSnapshot.getKey();

                    replies.add(reply);
                }

                mainLayout.setVisibility(View.VISIBLE);
                progressLayout.setVisibility(View.GONE);

                // The adapter is built only on the first snapshot; later snapshots reuse it
                // because it holds the same replies list.
                if (firstLoad) {
                    adapter = new ChatReplyAdapter(replies, getActivity());
                    recyclerView.setAdapter(adapter);
                }

                adapter.notifyDataSetChanged();
                firstLoad = false;

                // The click listener is set again on every snapshot. matches with a pattern of
                // plain letters acts as whole-string equality, so only the exact tag opens the
                // reply's image full screen.
                adapter.setListener(new ChatReplyAdapter.ChatReplyClickListener() {
                    @Override
                    public void onItemClick(View v, Reply clickedReply, int pos) {
                        if (v.getTag() != null && v.getTag().toString().matches("image_layout_clicked")) {
                            Intent i = new Intent(getContext(), ImageViewerActivity.class);
                            i.putExtra("imagePath", clickedReply.imageUri);
                            startActivity(i);
                        }
                    }
                });

            }

            @Override
            public void onCancelled(@NonNull DatabaseError error) {
                mainLayout.setVisibility(View.VISIBLE);
                progressLayout.setVisibility(View.GONE);
            }
        });

    }

    /**
     * Fills the header from chatObj: author, date in the default locale's date format, message and
     * file name. All seven file icons are hidden, then exactly one is shown by the first check
     * that matches, so "notes.pdf.txt" shows the PDF icon because ".pdf" is tested first, and
     * ".xl" also matches ".xlsx". With no recognised name, the image icon shows if the post has an
     * image; otherwise the generic file icon shows.
     */
    public void bindPostDetails() {

        postedByView.setText(chatObj.postedBy);

        DateFormat formatter = DateFormat.getDateInstance();
        String postedAt = formatter.format(chatObj.postedAtTime);

        postedAtView.setText(postedAt);

        messageView.setText(chatObj.message);
        fileNameView.setText(chatObj.fileName);

        fileIcon.setVisibility(View.GONE);
        imageIcon.setVisibility(View.GONE);
        txtIcon.setVisibility(View.GONE);
        pptIcon.setVisibility(View.GONE);
        docIcon.setVisibility(View.GONE);
        xlsIcon.setVisibility(View.GONE);
        pdfIcon.setVisibility(View.GONE);

        if (chatObj.fileName != null && chatObj.fileName.contains(".pdf"))
            pdfIcon.setVisibility(View.VISIBLE);
        else if (chatObj.fileName != null && chatObj.fileName.contains(".xl"))
            xlsIcon.setVisibility(View.VISIBLE);
        else if (chatObj.fileName != null && chatObj.fileName.contains(".doc"))
            docIcon.setVisibility(View.VISIBLE);
        else if (chatObj.fileName != null && chatObj.fileName.contains(".ppt"))
            pptIcon.setVisibility(View.VISIBLE);
        else if (chatObj.fileName != null && chatObj.fileName.contains(".txt"))
            txtIcon.setVisibility(View.VISIBLE);
        else if (chatObj.imageUri != null)
            imageIcon.setVisibility(View.VISIBLE);
        else
            fileIcon.setVisibility(View.VISIBLE);

        // Picasso scales and center-crops the image to 600 by 600 before display; when there is no
        // image, the view is removed from the layout.
        if (chatObj.imageUri != null) {
            imageLayout.setVisibility(View.VISIBLE);

            Picasso.get()
                    .load(Uri.parse(chatObj.imageUri))
                    .resize(600, 600)
                    .centerCrop()
                    .into(imageLayout);
        } else {
            imageLayout.setVisibility(View.GONE);
        }

    }

    /**
     * Builds the reply from the trimmed text, the current user and the current time, then either
     * uploads imageBytes first or posts at once. The progress view stays up until postReply or the
     * upload failure handler restores the content.
     */
    public void sendReply() {
        mainLayout.setVisibility(View.GONE);
        progressLayout.setVisibility(View.VISIBLE);

        String message = textContent.getText().toString().trim();

        String chatId = chatObj.chatId;
        String groupID = chatObj.groupID;
        String repliedBy = currentUser.username;
        String repliedById = currentUser.userId;
        long repliedAt = Calendar.getInstance().getTimeInMillis();

        reply = new Reply(repliedBy, repliedAt, message, repliedById, chatId, groupID);
        // timeOrderIndex is the time_ref resource minus repliedAt, so a later reply gets a smaller
        // index: a reply at T+1000 ms gets an index 1000 lower than one at T, and ascending order
        // on this field lists the newest first.
        reply.timeOrderIndex = Long.parseLong(getResources().getString(R.string.time_ref)) - reply.repliedAt;

        //uploadImage
        imageKey = UUID.randomUUID().toString();

        if (imageBytes != null) {
            FirebaseStorage.getInstance().getReference().child("replyChatImages").child(imageKey).putBytes(imageBytes).addOnFailureListener(new OnFailureListener() {
                @Override
                public void onFailure(@NonNull Exception exception) {
                    mainLayout.setVisibility(View.VISIBLE);
                    progressLayout.setVisibility(View.GONE);

                    Toast.makeText(getActivity(), "Failed to upload image", Toast.LENGTH_SHORT).show();
                }
            }).addOnSuccessListener(new OnSuccessListener<UploadTask.TaskSnapshot>() {
                @Override
                public void onSuccess(UploadTask.TaskSnapshot taskSnapshot) {


                    // postReply runs only after the download URL arrives, so the stored reply
                    // carries the image's URL in imageUri.
                    FirebaseStorage.getInstance().getReference().child("replyChatImages").child(imageKey).getDownloadUrl().addOnSuccessListener(new OnSuccessListener<Uri>() {
                        @Override
                        public void onSuccess(Uri uri) {
                            reply.imageUri = uri.toString();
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
     * Handles the gallery pick from pickImage. Size is checked in whole megabytes after integer
     * division: 15,999,999 bytes gives 15 and is accepted, while 16,777,216 bytes gives 16 and is
     * refused with a toast. An accepted image is read into imageBytes through a FileProvider uri
     * built on the resolved file path, then previewed with a remove button in attachContainer. Any
     * exception is printed and the pick is dropped.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        Uri selectedImage = null;

        if (data != null)
            selectedImage = data.getData();

        if (requestCode == 1 && resultCode == Activity.RESULT_OK)
            try {
                if (data != null) {
                    // An earlier attachment is cleared first, so the container holds only one
                    // preview and imageBytes only one image.
                    if (attachLayout.getVisibility() == View.VISIBLE)
                        clearAttachment();

                    long fileSize = getFileInfo(selectedImage).fileSize / 1024 / 1024;

                    if (fileSize > 15) {
                        Toast.makeText(getActivity(), "File size cannot be more than 15mb", Toast.LENGTH_LONG).show();
                        clearAttachment();
                    } else {
                        ImageFileHelper imageFileHelper = new ImageFileHelper();
                        String realPath = imageFileHelper.getFilePath(selectedImage.toString(), getActivity());

                        // The authority is the package name plus ".provider". It must match the
                        // provider declared for the app, or getUriForFile throws and the catch
                        // below absorbs the error.
                        Uri providerUri = FileProvider.getUriForFile(getActivity(), getActivity().getApplicationContext().getPackageName() + ".provider", new File(realPath));
                        InputStream imageStream = getActivity().getContentResolver().openInputStream(providerUri);

                        imageBytes = imageFileHelper.readBytes(imageStream);

                        ImageView imageView = new ImageView(getActivity().getApplicationContext());
                        imageView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

                        imageView.setImageURI(providerUri);

                        removeButton = new ImageView(getActivity().getApplicationContext());
                        RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
                        lp.addRule(RelativeLayout.ALIGN_PARENT_TOP);
                        lp.addRule(RelativeLayout.ALIGN_PARENT_END);
                        lp.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
                        removeButton.setLayoutParams(lp);
                        removeButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_remove));

                        removeButton.setPadding(5, 5, 5, 5);

                        removeButton.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                clearAttachment();
                            }
                        });

                        attachContainer.addView(imageView);
                        attachContainer.addView(removeButton);

                        attachLayout.setVisibility(View.VISIBLE);
                    }
                }

            } catch (Exception e) {
                e.printStackTrace();
            }


    }

    /**
     * Dispatches by view id. The post button sends only when the trimmed text is non-empty;
     * matches("") is true only for the empty string, so a reply with an image but no text is
     * refused with a toast.
     */
    @Override
    public void onClick(View v) {

        if (v.getId() == R.id.btn_post && !textContent.getText().toString().trim().matches("")) {
            sendReply();
        } else if (v.getId() == R.id.btn_post && textContent.getText().toString().trim().matches("")) {
            Toast.makeText(getActivity(), "Reply text cannot be empty", Toast.LENGTH_SHORT).show();
        } else if (v.getId() == R.id.image_layout) {
            Intent i = new Intent(getContext(), ImageViewerActivity.class);
            i.putExtra("imagePath", chatObj.imageUri);
            startActivity(i);
        } else if (v.getId() == R.id.parent_layout) {
            if (expandedMessageLayout.getVisibility() == View.VISIBLE) {
                messageView.setMaxLines(3);
                ExpandCollapseUtils.collapse(expandedMessageLayout);
            } else if (expandedMessageLayout.getVisibility() == View.GONE) {
                messageView.setMaxLines(Integer.MAX_VALUE);
                ExpandCollapseUtils.expand(expandedMessageLayout);
            }
        } else if (v.getId() == R.id.attach_image_icon) {
            // Without the storage permission, the request goes out with code 444, and
            // onRequestPermissionsResult opens the picker once the permission is granted.
            if (PermissionChecker.checkPermission(getActivity(), Manifest.permission.WRITE_EXTERNAL_STORAGE)
                    != PackageManager.PERMISSION_GRANTED) {
                requestPermissions(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, 444);
            } else {
                pickImage();
            }
        }
    }

    /**
     * The post comes from the host activity's intent rather than the fragment arguments, and the
     * user from the JSON saved under "currentUser". Every view field that bindPostDetails and
     * loadReplies touch is looked up before initViews runs, because initViews calls both.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        rootView = inflater.inflate(R.layout.fragment_chat_replies, container, false);
        chatObj = (ChatPost) getActivity().getIntent().getSerializableExtra("chatObj");
        SharedPreferences spref = getActivity().getSharedPreferences("currentUserInfo", Context.MODE_PRIVATE);
        Gson gson = new Gson();
        String json = spref.getString("currentUser", null);
        currentUser = gson.fromJson(json, UserAccount.class);

        AppInitializer.initialize(getActivity());
        attachImageIcon = rootView.findViewById(R.id.attach_image_icon);
        attachImageIcon.setOnClickListener(this);
        attachLayout = rootView.findViewById(R.id.linLayout);
        attachContainer = rootView.findViewById(R.id.relLayout);

        Boolean passedValue = (Boolean) getActivity().getIntent().getSerializableExtra("isBookmarkViewOn");
        // A missing extra makes the bookmark mode default to false.
        bookmarkViewOn = (passedValue != null) ? passedValue : false;
        mainLayout = rootView.findViewById(R.id.main_layout);
        progressLayout = rootView.findViewById(R.id.lyt_progress);

        fileNameView = rootView.findViewById(R.id.fileName);
        pdfIcon = rootView.findViewById(R.id.pdf_icon);
        txtIcon = rootView.findViewById(R.id.txt_icon);
        docIcon = rootView.findViewById(R.id.doc_icon);
        xlsIcon = rootView.findViewById(R.id.xls_icon);
        pptIcon = rootView.findViewById(R.id.ppt_icon);
        imageIcon = rootView.findViewById(R.id.image_icon);
        fileIcon = rootView.findViewById(R.id.file_icon);

        initViews();

        return rootView;
    }

    /**
     * Only code 444 is handled; a denial or an empty result leaves the picker closed.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        switch (requestCode) {
            case 444:
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    pickImage();
                }
                break;
        }
    }


    /**
     * Removes the preview and the remove button, hides the strip and drops imageBytes, so the next
     * sendReply posts text only.
     */
    public void clearAttachment() {
        attachContainer.removeAllViews();
        attachLayout.setVisibility(View.GONE);
        imageBytes = null;
    }

    /**
     * Pushes one notification under a new push key, from the replier to the post's author, with
     * tagId set to the chat id. Its timeOrderIndex uses the same time_ref subtraction as replies,
     * so newer notifications get smaller indexes. The write result is not awaited.
     */
    public void sendNotification(Reply newReply) {
        Firebase rootRef = new Firebase(getResources().getString(R.string.firebase_url));
        long postedAtTime = Calendar.getInstance().getTimeInMillis();
        String replyMessage = newReply.replyMessage;
        String title = newReply.repliedBy + " replied to your post";
        String type = getResources().getString(R.string.reply_tag);
        Notification notification = new Notification(title, replyMessage, type, newReply.parentGroupId, newReply.repliedById, chatObj.postedById, postedAtTime, UUID.randomUUID().toString());
        notification.timeOrderIndex = Long.parseLong(getResources().getString(R.string.time_ref)) - notification.postedAtTime;
        notification.tagId = chatObj.chatId;

        ObjectMapper oMapper = new ObjectMapper();
        Map<String, Object> nodeValuesNew = oMapper.convertValue(notification, Map.class);

        rootRef.child("notifications").push().setValue(nodeValuesNew);
    }

    /**
     * Raises four counters by one, each in its own transaction, which the database reruns if the
     * value changes concurrently. The counters are the replier's member count under their user
     * node and under the group, plus the chat's total and the group's total. A missing value
     * counts as 0.
     */
    public void updateReplyCounts(Reply newReply) {

        final FirebaseDatabase database = FirebaseDatabase.getInstance();

        DatabaseReference userMemReplyCountRef = database.getReference("/users/" + newReply.repliedById + "/studyGroups/" + newReply.parentGroupId + "/members/" + newReply.repliedById + "/chatReplyCount");
        userMemReplyCountRef.runTransaction(new Transaction.Handler() {
            @Override
            public Transaction.Result doTransaction(MutableData mutableData) {
                int currentValue = (mutableData.getValue() != null) ? Integer.parseInt(mutableData.getValue().toString()) : 0;
                currentValue++;
                // The two member counts are stored as strings, so "4" is parsed, becomes 5 and is
                // written back as "5"; parsing through toString also reads a value stored as a
                // number.
                mutableData.setValue(currentValue + "");
                return Transaction.success(mutableData);
            }

            @Override
            public void onComplete(DatabaseError databaseError, boolean b, DataSnapshot dataSnapshot) {
                if (databaseError != null) {
                    Toast.makeText(getActivity(), "Error occurred", Toast.LENGTH_SHORT).show();
                }
            }
        });

        DatabaseReference refCount = database.getReference("/studyGroups/" + newReply.parentGroupId + "/members/" + newReply.repliedById + "/chatReplyCount");

        refCount.runTransaction(new Transaction.Handler() {
            @Override
            public Transaction.Result doTransaction(MutableData mutableData) {
                int currentValue = (mutableData.getValue() != null) ? Integer.parseInt(mutableData.getValue().toString()) : 0;
                currentValue++;
                mutableData.setValue(currentValue + "");
                return Transaction.success(mutableData);
            }

            @Override
            public void onComplete(DatabaseError databaseError, boolean b, DataSnapshot dataSnapshot) {
                if (databaseError != null) {
                    Toast.makeText(getActivity(), "Error occurred", Toast.LENGTH_SHORT).show();
                }
            }
        });

        final DatabaseReference chatCountRef = database.getReference("/chats/" + newReply.parentGroupId + "/" + newReply.parentChatId + "/chatReplyCount");
        // The chat's and the group's counts are stored as numbers, and each goes up by one in
        // its own transaction.
        Transaction.Handler addOne = new Transaction.Handler() {
            @Override
            public Transaction.Result doTransaction(MutableData mutableData) {
                int currentValue = (mutableData.getValue() != null) ? Integer.parseInt(mutableData.getValue().toString()) : 0;
                currentValue++;
                mutableData.setValue((long) currentValue);
                return Transaction.success(mutableData);
            }

            @Override
            public void onComplete(DatabaseError databaseError, boolean b, DataSnapshot dataSnapshot) {
                if (databaseError != null) {
                    Toast.makeText(getActivity(), "Error occurred", Toast.LENGTH_SHORT).show();
                }
            }
        };
        // One handler serves both transactions because it keeps no state between runs.
        chatCountRef.runTransaction(addOne);

        final DatabaseReference groupCountRef = database.getReference("/studyGroups/" + newReply.parentGroupId + "/chatReplyCount");
        groupCountRef.runTransaction(addOne);

    }

    /**
     * Removing the listener stops snapshots from reaching views that are gone; setting it to null
     * keeps a later loadReplies from removing it a second time.
     */
    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // onCreateView attaches the replies listener again when the view comes back.
        if (repliesListener != null) {
            repliesQuery.removeEventListener(repliesListener);
            repliesListener = null;
        }
    }

    /**
     * Returns false so key events go on to default handling.
     */
    @Override
    public boolean onKey(View v, int keyCode, KeyEvent event) {
        return false;
    }

    /**
     * Always returns true to the host's back-press handling, and does nothing else.
     */
    @Override
    public boolean onBackPressed() {
        return true;
    }
}
