/*
 * Shows one study group's chat feed and lets the user post text with an optional image or document
 * attachment. onCreateView reads the group, the signed-in user and the bookmark-view flag from the
 * activity intent and shared preferences. setupRecyclerView then starts loadMessages, whose live
 * database listener rebuilds the messages list and wires the adapter's click handler for replies,
 * likes, bookmarks, downloads and sharing. Picking an attachment stores its bytes or URI in
 * pending fields and fills the shared fileInfo; sendMessage uploads it first when one is present,
 * and the upload listeners then call postMessage. postMessage writes the post, bumps the counters
 * and sends a group notification; after a successful write setupRecyclerView runs again, so the
 * feed listener is replaced.
 */
package app.notes;

import static android.app.Activity.RESULT_OK;

import android.Manifest;
import android.app.DownloadManager;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.provider.OpenableColumns;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.MimeTypeMap;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.core.app.NotificationCompat;
import androidx.core.content.FileProvider;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.adapter.ChatAdapter;
import app.media.ImageFileHelper;
import app.model.Attachment;
import app.model.ChatPost;
import app.model.Notification;
import app.model.StudyGroup;
import app.model.UserAccount;
import app.util.PermissionChecker;
import app.decoration.DividerDecoration;

import com.app.conqr.ImageViewerActivity;
import com.app.conqr.R;
import com.app.conqr.ShowContactsActivity;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.firebase.client.Firebase;
import com.firebase.client.FirebaseError;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.MutableData;
import com.google.firebase.database.Query;
import com.google.firebase.database.Transaction;
import com.google.firebase.database.ValueEventListener;
import com.google.firebase.storage.FileDownloadTask;
import com.google.firebase.storage.FirebaseStorage;
import com.google.firebase.storage.StorageReference;
import com.google.firebase.storage.UploadTask;
import com.google.gson.Gson;

import java.io.File;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.UUID;

public class DiscussionFragment extends Fragment implements View.OnClickListener, View.OnKeyListener {
    /**
     * Set by newInstance each time it runs, so it refers to the most recently created fragment.
     */
    static DiscussionFragment instance;

    //view objects
    View rootView;
    private RecyclerView recyclerView;
    public StudyGroup group;
    ImageView postButton;
    ImageView imageIconButton;

    ImageView fileIconButton;
    EditText messageInput;
    LinearLayout commentLayout;
    LinearLayout imagePreviewContainer;
    ImageView removeImageButton;
    ImageView cancelFileButton;
    RelativeLayout imagePreviewHolder;
    LinearLayout filePreviewLayout;

    /**
     * URI of the document picked through pickFile; when it is non-null, sendMessage uploads it
     * under chatFiles. Only the 333 result branch sets it, and clearFileSelection nulls it.
     */
    Uri pendingFileUri;
    /**
     * readFileInfo writes into and returns this one object, and sendMessage copies its name and
     * size into each new post that carries an image or file. clearFileSelection and
     * clearImageSelection reset it.
     */
    Attachment fileInfo =  new Attachment();
    /**
     * Bytes of the picked image, read through a FileProvider URI in onActivityResult. When
     * non-null, sendMessage uploads them under chatImages, and they take precedence over
     * pendingFileUri. clearImageSelection nulls them.
     */
    byte[] pendingImageBytes;
    LinearLayout contentLayout;
    LinearLayout noMembersLayout;
    LinearLayout noMessagesLayout;
    public Notification clickedNotification;
    /**
     * Read from the intent in onCreateView, with null becoming false. When true, the comment box
     * is hidden and loadMessages keeps only the posts the current user bookmarked.
     */
    public Boolean isBookmarkViewOn;
    RelativeLayout recyclerViewLayout;
    private NotificationManager notificationManager;
    LinearLayout progressLayout;
    /**
     * Backs the adapter; loadMessages clears and refills this same list object on each snapshot
     * rather than replacing it.
     */
    List<ChatPost> messages = new ArrayList<>();
    private ChatAdapter adapter;
    /**
     * The live feed query and its listener, so that a re-run of loadMessages and onDestroyView
     * can remove the one attached before.
     */
    private Query messagesQuery;
    private ValueEventListener messagesListener;
    /**
     * True from setupRecyclerView until the first snapshot is handled; only that first pass
     * inserts marker posts and creates the adapter.
     */
    private Boolean firstLoad;
    TextView fileNameView;
    /**
     * Child count of the latest feed snapshot, counting every post even in bookmark view; the
     * counter methods write this value plus one as the group's chatCount.
     */
    private long messageCount = 0;

    /**
     * Shared source of the random request codes and notification ids used in
     * showDownloadNotification.
     */
    Random random = new Random();

    Button addMemberButton;
    /**
     * Read from shared preferences with a default of 0. A value of exactly 1 makes an empty feed
     * show the add-members layout instead of the no-messages one.
     */
    long groupMemberCount;

    /**
     * Document types accepted by pickFile and by the 333 result check. That check compares this
     * list against the type guessed from the file name's extension.
     */
    String[] mimeTypes = {
            "application/msword",
            "application/vnd.openxmlformats-officedocument.wordprocessingml.document",
            "application/vnd.openxmlformats-officedocument.wordprocessingml.template",
            "application/msword",
            "application/vnd.ms-excel",
            "application/vnd.openxmlformats-officedocument.spreadsheetml.sheet",
            "application/vnd.openxmlformats-officedocument.spreadsheetml.template",
            "application/vnd.ms-excel.sheet.macroEnabled.12",
            "application/vnd.ms-powerpoint",
            "application/vnd.openxmlformats-officedocument.presentationml.presentation",
            "application/vnd.openxmlformats-officedocument.presentationml.template",
            "application/vnd.openxmlformats-officedocument.presentationml.slideshow",
            "text/plain",
            "application/pdf"
    };
    UserAccount currentUser;
    public static DiscussionFragment newInstance() {
        instance = new DiscussionFragment();
        return instance;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // Inflate the layout for this fragment
        rootView = inflater.inflate(R.layout.fragment_discussion, container, false);
        // The group must arrive as the GroupObj extra; every database path in this class is built
        // from its groupID.
        group = (StudyGroup) getActivity().getIntent().getSerializableExtra("GroupObj");
        SharedPreferences sharedPreferencesCurrentUser = getActivity().getSharedPreferences("currentUserInfo", Context.MODE_PRIVATE);
        groupMemberCount = sharedPreferencesCurrentUser.getLong("groupMemberCount",0);

        // The signed-in user is stored as JSON under currentUser; its userId and username are used
        // for bookmarks, likes and new posts.
        currentUser = new Gson().fromJson(sharedPreferencesCurrentUser.getString("currentUser", null), UserAccount.class);

        clickedNotification = (Notification)getActivity().getIntent().getSerializableExtra("clickedNotif");
        // Only notifications carrying the reply tag jump straight to a post's replies. The lookup
        // is asynchronous, so its callbacks run after the views below have been found.
        if(clickedNotification != null && clickedNotification.tag.equals(getResources().getString(R.string.reply_tag))){
            openNotifiedMessage();
        }

        isBookmarkViewOn = (Boolean) getActivity().getIntent().getSerializableExtra("isBookmarkViewOn");

        isBookmarkViewOn = isBookmarkViewOn == null ? false : isBookmarkViewOn;

        contentLayout = (LinearLayout) rootView.findViewById(R.id.frame_layout);
        progressLayout = (LinearLayout) rootView.findViewById(R.id.lyt_progress);
        noMembersLayout = (LinearLayout) rootView.findViewById(R.id.no_members_layout);
        noMessagesLayout = (LinearLayout) rootView.findViewById(R.id.no_messages_layout);
        addMemberButton = (Button) rootView.findViewById(R.id.add_member_btn);
        recyclerViewLayout = (RelativeLayout) rootView.findViewById(R.id.recycler_view_layout);
        commentLayout = (LinearLayout) rootView.findViewById(R.id.comment_layout);

        if(isBookmarkViewOn){
            commentLayout.setVisibility(View.GONE);
        }
        else{
            commentLayout.setVisibility(View.VISIBLE);
        }

        //setup the recycler view.
        setupRecyclerView();

        postButton = (ImageView) rootView.findViewById(R.id.btn_post);
        imageIconButton = (ImageView) rootView.findViewById(R.id.image_icon);
        fileIconButton = (ImageView) rootView.findViewById(R.id.file_icon);
        messageInput = (EditText) rootView.findViewById(R.id.text_content);
        fileNameView =  (TextView) rootView.findViewById(R.id.fileName);
        addMemberButton.setOnClickListener(this);
        postButton.setOnClickListener(this);
        imageIconButton.setOnClickListener(this);
        fileIconButton.setOnClickListener(this);
        imagePreviewContainer = (LinearLayout) rootView.findViewById(R.id.linLayout);
        cancelFileButton = (ImageView) rootView.findViewById(R.id.cancelFile);
        cancelFileButton.setOnClickListener(this);
        imagePreviewHolder = (RelativeLayout) rootView.findViewById(R.id.relLayout);
        filePreviewLayout = (LinearLayout) rootView.findViewById(R.id.fileLayout);

        return rootView;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // onCreateView attaches the feed listener again when the view comes back.
        if (messagesListener != null) {
            messagesQuery.removeEventListener(messagesListener);
            messagesListener = null;
        }
    }

    /**
     * Called from onCreateView and again after each successful post.
     */
    private void setupRecyclerView() {
        recyclerView = (RecyclerView) rootView.findViewById(R.id.recyclerView);
        recyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));
        // Because this method runs again after every post, dividers are added only when the view
        // has none; otherwise a new pair would stack up each time.
        if (recyclerView.getItemDecorationCount() == 0) {
            recyclerView.addItemDecoration(new DividerItemDecoration(recyclerView.getContext(), DividerItemDecoration.VERTICAL));
            recyclerView.addItemDecoration(new DividerDecoration(getActivity(), 1));
        }
        recyclerView.setHasFixedSize(true);
        //setup adapter
        messages.clear();
        // Clearing the list and raising firstLoad before loadMessages makes the next snapshot
        // rebuild the adapter from scratch.
        firstLoad = true;
        loadMessages();
    }

    @Override
    public boolean onKey(View v, int keyCode, android.view.KeyEvent event) {
        // Enter on key-down sends the current text. Returning false in both paths lets the view's
        // normal key handling go on as well.
        if(keyCode == KeyEvent.KEYCODE_ENTER && event.getAction()== KeyEvent.ACTION_DOWN){
            sendMessage();
            return false;
        }
         return false;
    }

    private void openNotifiedMessage(){

        // Fetches the one post named by the notification's tagId once, without leaving a lasting
        // listener.
        FirebaseDatabase.getInstance().getReference()
                .child("/chats/"+group.groupID+"/"+clickedNotification.tagId)
                .addListenerForSingleValueEvent(new ValueEventListener() {
                    @Override
                    public void onCancelled(@NonNull DatabaseError databaseError) {
                        // On failure, only the loading state is cleared.
                        contentLayout.setVisibility(View.VISIBLE);
                        progressLayout.setVisibility(View.GONE);
                        getActivity().getIntent().removeExtra("clickedNotif");
                    }

                    @Override
                    public void onDataChange(DataSnapshot dataSnapshot) {
                        // A post that no longer exists at that path yields a null value.
                        if(dataSnapshot.getValue() == null){
                            Toast.makeText(getContext(), "Message doesn't exist",Toast.LENGTH_SHORT).show();
                        }
                        else{
                            ChatPost chatPost = dataSnapshot.getValue(ChatPost.class);
                            // Passing false opens the replies for reading, without starting a
                            // reply.
                            openReplies(chatPost, false);
                        }
                        // The extra is removed on both outcomes, so a view recreated later in the
                        // same activity does not jump to this post again.
                        getActivity().getIntent().removeExtra("clickedNotif");
                    }
                });
    }

    /**
     * Attaches a listener that keeps firing, in place of the one attached before; every snapshot
     * rebuilds messages from scratch.
     * Ordering by timeOrderIndex, which holds reversed timestamps, lists the newest post first.
     */
    public void loadMessages() {

        // Shows the list container and the progress layout while the snapshot is awaited; the
        // placeholders are chosen again once data arrives.
        noMembersLayout.setVisibility(View.GONE);
        noMessagesLayout.setVisibility(View.GONE);
        recyclerViewLayout.setVisibility(View.VISIBLE);

        contentLayout.setVisibility(View.GONE);
        progressLayout.setVisibility(View.VISIBLE);
        // The bookmark flag and user id are captured once here, so a listener keeps filtering the
        // way it did when it was attached.
        Boolean isBookmarkedViewActive = this.isBookmarkViewOn;
        String loggedUserId = currentUser.userId;
        // Detaches the previous feed listener first. Otherwise each call would add another
        // listener, and every change would rebuild the list once per listener.
        if (messagesListener != null) {
            messagesQuery.removeEventListener(messagesListener);
        }
        messagesQuery = FirebaseDatabase.getInstance().getReference("/chats/" + group.groupID)
                .orderByChild("timeOrderIndex");
        messagesListener = messagesQuery
                .addValueEventListener(new ValueEventListener() {
                    @Override
                    public void onDataChange(DataSnapshot dataSnapshot) {
                        // Counted before filtering, so in bookmark view this is still the size of
                        // the whole feed.
                        messageCount = dataSnapshot.getChildrenCount();
                        messages.clear();

                        // Bookmark view keeps only posts whose bookmarkedBy list contains the user
                        // and marks each of them bookmarked. A post with no bookmarkedBy list is
                        // skipped.
                        if(isBookmarkedViewActive){
                            for (DataSnapshot postSnapshot : dataSnapshot.getChildren()) {
                                ChatPost post = postSnapshot.getValue(ChatPost.class);
                                // The database key becomes chatId, which updateLikes,
                                // updateBookmarks and the replies screen use to address this post.
                                post.chatId = postSnapshot.getKey();

                                List<String> bookmarkedBy = post.bookmarkedBy;
                                //check if user bookmarked this comment
                                if(bookmarkedBy != null && bookmarkedBy.contains(loggedUserId)){
                                    post.isBookmarked = true;
                                    messages.add(post);
                                }
                            }
                        }
                        else{
                            // Normal view keeps every post. isBookmarked is set from the user's
                            // membership in bookmarkedBy, and is false when the list is missing.
                            for (DataSnapshot postSnapshot : dataSnapshot.getChildren()) {
                                ChatPost post = postSnapshot.getValue(ChatPost.class);
                                post.chatId = postSnapshot.getKey();

                                List<String> bookmarkedBy = post.bookmarkedBy;
                                //check if user bookmarked this comment
                                if(bookmarkedBy != null && bookmarkedBy.contains(loggedUserId)){
                                    post.isBookmarked = true;
                                }
                                else{
                                    post.isBookmarked = false;
                                }
                                messages.add(post);
                            }
                        }

                        // An empty list with a member count of exactly 1 shows noMembersLayout. An
                        // empty list with any other count, including the default 0, shows
                        // noMessagesLayout. Otherwise the list is shown.
                        if(messages.size() == 0 && groupMemberCount == 1){
                            noMembersLayout.setVisibility(View.VISIBLE);
                            noMessagesLayout.setVisibility(View.GONE);
                            recyclerViewLayout.setVisibility(View.GONE);
                        }
                        else if(messages.size() == 0 && groupMemberCount != 1){
                            noMembersLayout.setVisibility(View.GONE);
                            noMessagesLayout.setVisibility(View.VISIBLE);
                            recyclerViewLayout.setVisibility(View.GONE);
                        }
                        else{

                            noMembersLayout.setVisibility(View.GONE);
                            noMessagesLayout.setVisibility(View.GONE);

                            recyclerViewLayout.setVisibility(View.VISIBLE);
                        }
                        contentLayout.setVisibility(View.VISIBLE);
                        progressLayout.setVisibility(View.GONE);

                        // On the first snapshot only, marker posts built with
                        // ChatPost(Boolean.TRUE) are added. For more than 20 posts, one marker is
                        // inserted at every nonzero index divisible by 20 as the list grows;
                        // otherwise a single marker is appended. For 45 posts, markers go in at 20
                        // and 40, the list reaches 47 and the loop ends, with real posts at 0-19,
                        // 21-39 and 41-46.
                        if(firstLoad) {
                            if (messages.size() > 20) {
                                for (int i = 0; i < messages.size(); i++) {
                                    if(i == 0) continue;
                                    if (i % 20 == 0) {
                                        messages.add(i, new ChatPost(Boolean.TRUE));
                                    }
                                }
                            }
                            else
                                messages.add(new ChatPost(Boolean.TRUE));
                            // The adapter is created once per setupRecyclerView run and given the
                            // same messages list.
                            adapter = new ChatAdapter(messages, getActivity(), isBookmarkViewOn);
                            recyclerView.setAdapter(adapter);
                        }

                        // Snapshots after the first refill the list without marker posts and then
                        // refresh this existing adapter.
                        adapter.notifyDataSetChanged();
                        // A fresh click handler is installed on every snapshot; it dispatches on
                        // the clicked view's tag. String.matches with these plain words acts as
                        // whole-string equality.
                        adapter.setListener(new ChatAdapter.ChatClickListener() {
                            @Override
                            public void onItemClick(View view, ChatPost post, int position) {
                                if(view.getTag() != null && view.getTag().toString().matches("reply")){
                                    openReplies(post, true);
                                }
                                else if(view.getTag() != null && view.getTag().toString().matches("view_reply")){
                                    openReplies(post, false);
                                }
                                else if(view.getTag() != null && view.getTag().toString().matches("file_download")){
                                    // Downloading needs external storage write permission. Without
                                    // it, a request is made with code 999, and the download does
                                    // not start from this tap.
                                    if (PermissionChecker.checkPermission(getActivity(), Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
                                        // No explanation needed, we can request the permission.
                                        requestPermissions(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                999);
                                    }
                                    else{
                                        downloadFile(post);
                                    }
                                }
                                else if(view.getTag() != null && view.getTag().toString().matches("comment_liked")){
                                    // A like counts only when likedBy exists, does not already
                                    // hold the user, and the post's author id does not match the
                                    // user's id. The list is changed locally and the row redrawn
                                    // before the database write.
                                    String loggedUserId = currentUser.userId;
                                    List<String> likedBy = post.likedBy;

                                    //check if user person liked this comment
                                    if(likedBy != null && !likedBy.contains(loggedUserId)
                                            && !post.postedById.matches(loggedUserId)
                                    ){
                                        //if user hasn't liked this comment, then like it and call firebase transaction to
                                        //update comments like count
                                        post.likedBy.add(loggedUserId);
                                        adapter.notifyItemChanged(position);

                                        updateLikes(post);
                                    }
                                }
                                else if(view.getTag() != null && view.getTag().toString().matches("image_layout_clicked")){
                                    Intent intent = new Intent(getContext(), ImageViewerActivity.class);
                                    intent.putExtra("imagePath", post.imageUri);
                                    startActivity(intent);
                                }
                                else if(view.getTag() != null && view.getTag().toString().matches("comment_bookmarked")){
                                    // Adding a bookmark writes the whole updated bookmarkedBy list
                                    // back; the feed listener then receives the change and
                                    // rebuilds the list.
                                    String loggedUserId = currentUser.userId;
                                    List<String> bookmarkedBy = post.bookmarkedBy;

                                    //check if user bookmarked this comment
                                    if(bookmarkedBy != null && !bookmarkedBy.contains(loggedUserId)){
                                        //if user hasn't bookmarked this comment, then bookmark it and save the bookmark list
                                        post.bookmarkedBy.add(loggedUserId);

                                        updateBookmarks(post);
                                    }
                                }
                                else if(view.getTag() != null && view.getTag().toString().matches("comment_unbookmarked")){
                                    // Removing a bookmark mirrors the add case; in bookmark view,
                                    // the next snapshot drops the post from the list.
                                    String loggedUserId = currentUser.userId;
                                    List<String> bookmarkedBy = post.bookmarkedBy;

                                    //check if user bookmarked this comment
                                    if(bookmarkedBy != null && bookmarkedBy.contains(loggedUserId)){
                                        //if user has bookmarked this comment, then remove the bookmark and save the bookmark list
                                        post.bookmarkedBy.remove(loggedUserId);
                                        updateBookmarks(post);
                                    }
                                }
                                else if(view.getTag() != null && view.getTag().toString().matches("share_comment")){

                                    Intent shareIntent = new Intent(Intent.ACTION_SEND);
                                    // Set type of content
                                    shareIntent.setType("text/plain");

                                    // The share text is the message, then the file URL or, failing
                                    // that, the image URL, then the footer string, with a blank
                                    // line between each part.
                                    String shareBody = post.message;
                                    if(post.fileUri != null){
                                        shareBody += "\n\n"+post.fileUri;
                                    }
                                    else if(post.imageUri != null){
                                        shareBody += "\n\n"+post.imageUri;
                                    }
                                    shareBody += "\n\n" + getResources().getString(R.string.share_footer_msg) + "";

                                    String shareSub = "Content from group: "+group.groupName;
                                    // Add data to the intent
                                    shareIntent.putExtra(Intent.EXTRA_SUBJECT, shareSub);
                                    shareIntent.putExtra(Intent.EXTRA_TEXT, shareBody);

                                    startActivity(Intent.createChooser(shareIntent, "Share via"));
                                }
                            }
                        });

                        firstLoad = false;
                    }

                    @Override
                    public void onCancelled(DatabaseError databaseError) {
                        contentLayout.setVisibility(View.VISIBLE);
                        progressLayout.setVisibility(View.GONE);
                    }
                });
    }

    private void updateBookmarks(ChatPost chatPost){
        // Overwrites the post's whole bookmarkedBy node with the local list, so the stored list
        // becomes exactly this client's copy. Success needs no action because the feed listener
        // picks up the change.
        FirebaseDatabase.getInstance().getReference("chats/" + group.groupID + "/" + chatPost.chatId + "/bookmarkedBy")
                .setValue(chatPost.bookmarkedBy).addOnSuccessListener(new OnSuccessListener<Void>() {
            @Override
            public void onSuccess(Void unused) {
            }
        }).addOnFailureListener(new OnFailureListener() {
            @Override
            public void onFailure(@NonNull Exception e) {
                Toast.makeText(getActivity(), e.getMessage(), Toast.LENGTH_SHORT).show();
            }
        });
    }
    /**
     * Opens the system document picker restricted to the types in mimeTypes; the result returns
     * under code 333.
     */
    public void pickFile() {
        Intent intent = new Intent();
        intent.setAction(Intent.ACTION_GET_CONTENT);

        intent.addCategory(Intent.CATEGORY_OPENABLE);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            intent.setType(mimeTypes.length==1?mimeTypes[0]:"*/*");
            if (mimeTypes.length > 0) {
                intent.putExtra(Intent.EXTRA_MIME_TYPES, mimeTypes);
            }
        } else {
            String mimeTypesStr = "";
            for (String mimeType : mimeTypes) {
                mimeTypesStr += mimeType + "|";
            }
            intent.setType(mimeTypesStr.substring(0,mimeTypesStr.length() - 1));
        }
        startActivityForResult(Intent.createChooser(intent,"Select File"),333);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        Uri selectedImage = data != null ? data.getData() : null;
        // The image branch requires a non-null data Intent; the file branch below also requires a
        // non-null URI.
        if (requestCode == 444 && resultCode == RESULT_OK && null != data) {
            try {
                if(filePreviewLayout.getVisibility() == View.VISIBLE){
                    clearFileSelection();
                }

                if(imagePreviewContainer.getVisibility() == View.VISIBLE){
                    clearImageSelection();
                }

                // readFileInfo returns the fileInfo field itself, so this local variable and the
                // field are the same object.
                Attachment fileInfo = readFileInfo(data.getData());
                // Sizes are cut down by integer division, so the limit admits anything below 16
                // MiB. For example, 16,672,358 bytes gives 16281 KB and then 15 MB, which passes;
                // 16,777,216 bytes gives 16 and is refused.
                long sizeInKb = fileInfo.fileSize/1024;
                long sizeInMb = sizeInKb /1024;
                if(sizeInMb > 15){
                    Toast.makeText(getActivity(), "File size cannot be more than 15mb", Toast.LENGTH_LONG).show();
                    clearImageSelection();
                }
                else{
                    ImageFileHelper imageFileHelper = new ImageFileHelper();
                    // The picked gallery URI is resolved to a file path and wrapped in a
                    // FileProvider URI under the package name plus .provider. The bytes and the
                    // preview are both read from that URI.
                    String sourceRealPath = imageFileHelper.getFilePath(selectedImage.toString(), getActivity());

                    Uri providerUri = FileProvider.getUriForFile(
                            getActivity(),
                            getActivity().getApplicationContext().getPackageName() + ".provider",
                            new File(sourceRealPath));

                    // Reading again from the provider URI refreshes the same fileInfo object with
                    // the name and size that sendMessage will copy.
                    fileInfo = readFileInfo(providerUri);

                    InputStream iStream = getActivity().getContentResolver().openInputStream(providerUri);
                    // The whole image is held in memory until sendMessage uploads it or a clear
                    // drops it.
                    pendingImageBytes = imageFileHelper.readBytes(iStream);
                    //create an image view to show the selected image
                    ImageView imageView = new ImageView(getActivity().getApplicationContext());

                    //set the borders to match parent
                    imageView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

                    //place the selected image the new image
                    imageView.setImageURI(providerUri);

                    //add a remove button for the image.
                    removeImageButton = new ImageView(getActivity().getApplicationContext());
                    //set the parameters of the remove button
                    RelativeLayout.LayoutParams relParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
                    //align the remove button to the top right of the layout holding the image
                    relParams.addRule(RelativeLayout.ALIGN_PARENT_TOP);
                    // END and RIGHT are both set, so the remove button lands in the top corner
                    // whether the layout resolves start/end rules or only left/right ones.
                    relParams.addRule(RelativeLayout.ALIGN_PARENT_END);
                    relParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
                    removeImageButton.setLayoutParams(relParams);
                    removeImageButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_remove));
                    removeImageButton.setPadding(5,5,5,5);
                    removeImageButton.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            clearImageSelection();
                        }
                    });

                    //add the image view to the preview layout.
                    imagePreviewHolder.addView(imageView);
                    imagePreviewHolder.addView(removeImageButton);
                    imagePreviewContainer.setVisibility(View.VISIBLE);
                }
            } catch (Exception e) {
                // Any failure while reading or previewing is only logged, leaving whatever state
                // had already been set before it.
                e.printStackTrace();
            }
        }

        if (requestCode == 333 && resultCode == RESULT_OK && data != null && data.getData() != null) {
            if(data.getData() != null){
                //gets the selected file, then displays its filename
                if(imagePreviewContainer.getVisibility() == View.VISIBLE){
                    clearImageSelection();
                }

                if(filePreviewLayout.getVisibility() == View.VISIBLE){
                    clearFileSelection();
                }

                // The URI is stored before the checks; each rejection path nulls it again through
                // clearFileSelection.
                pendingFileUri = data.getData();
                Attachment fileInfo = readFileInfo(pendingFileUri);

                // Acceptance depends on the type guessed from the display name's extension. A name
                // without an extension gives a null type, which never appears in the list.
                if(!Arrays.asList(mimeTypes).contains(fileInfo.type)){
                    clearFileSelection();
                    Toast.makeText(getActivity(), "File not supported", Toast.LENGTH_SHORT).show();
                }
                else {
                    long sizeInKb = fileInfo.fileSize / 1024;
                    long sizeInMb = sizeInKb / 1024;
                    if (sizeInMb > 15) {
                        Toast.makeText(getActivity(), "File size cannot be more than 15mb", Toast.LENGTH_LONG).show();
                        clearFileSelection();
                    } else {
                        fileNameView.setText(fileInfo.fileName);
                        filePreviewLayout.setVisibility(View.VISIBLE);
                    }
                }
            }
            else{
                Toast.makeText(getActivity(), "No file chosen", Toast.LENGTH_SHORT).show();
            }
        }
    }

    @Override
    public void onClick(View v) {
        // Posting needs non-blank text, even when an image or file is attached; matching the
        // trimmed text against an empty pattern is true only when nothing is left.
        if (v.getId() == R.id.btn_post && !messageInput.getText().toString().trim().matches("")) {
            sendMessage();
        }
        else if (v.getId() == R.id.btn_post && messageInput.getText().toString().trim().matches("")) {
            Toast.makeText(getActivity(), "Message cannot be empty", Toast.LENGTH_SHORT).show();
        }
        else if (v.getId() == R.id.image_icon) {
            // The permission request reuses the picker's code, 444 here and 333 below, so
            // onRequestPermissionsResult can open the matching picker once permission is granted.
            if (PermissionChecker.checkPermission(getActivity(), Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
                // No explanation needed, we can request the permission.
                requestPermissions(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, 444);
            }
            else{
                // permission has been granted, continue as usual
                pickImage();
            }
        }
        else if (v.getId() == R.id.file_icon) {
            if (PermissionChecker.checkPermission(getActivity(), Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
                // No explanation needed, we can request the permission.
                requestPermissions(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, 333);
            }
            else{
                // permission has been granted, continue as usual
                pickFile();
            }
        }
        else if(v.getId() == R.id.cancelFile){
            clearFileSelection();
        }
        else if(v.getId() == R.id.add_member_btn){
            Intent intent = new Intent(getActivity(), ShowContactsActivity.class);
            // Passes the same group object under the same GroupObj key that onCreateView reads.
            intent.putExtra("GroupObj",group);
            startActivity(intent);
        }
    }


    /**
     * Saves a post's file from storage into the public Downloads folder under a name that does not
     * overwrite an existing file, then posts a notification for it.
     */
    public void downloadFile(ChatPost post){
        final Uri fileUrl = Uri.parse(post.fileUri);

        // getName keeps only the last path element of the stored name, so a/b/report.pdf saves as
        // report.pdf. Names that leave nothing usable (empty, . or ..) are refused.
        final String localFileName = new File(post.fileName).getName();
        if (localFileName.isEmpty() || localFileName.equals(".") || localFileName.equals("..")) {
            Toast.makeText(getActivity(), "Error occurred while downloading", Toast.LENGTH_SHORT).show();
            return;
        }

        // The name is split at its first dot, so report.v2.pdf gives the prefix report and the
        // suffix .v2.pdf.
        final int dotPosition = localFileName.indexOf(".");
        final String fileNamePrefix = localFileName.substring(0,dotPosition);
        final String fileNameSuffix = localFileName.substring(dotPosition);

        // Tries the plain name, then prefix(1)suffix, prefix(2)suffix and so on, until a free name
        // turns up. With report.pdf and report(1).pdf already present, the file goes to
        // report(2).pdf.
        int copyNumber = 0;
        File targetFile = null;
        do {
            if(copyNumber == 0){
                targetFile = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS) +  "/" + localFileName);
            }
            else{
                targetFile = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS) +  "/" + fileNamePrefix + "(" +copyNumber +")" + fileNameSuffix);
            }
            copyNumber++;
        }while(targetFile.exists());
        final File path = targetFile;
        final String originalFileName = post.fileName;
        FirebaseStorage storage = FirebaseStorage.getInstance();
        StorageReference storageRef = storage.getReference();
        // The storage object is located by the last path segment of the stored download URL, which
        // Uri returns decoded.
        StorageReference storeRef = storageRef.child(fileUrl.getLastPathSegment());
        storeRef.getFile(targetFile).addOnSuccessListener(new OnSuccessListener<FileDownloadTask.TaskSnapshot>() {
            @Override
            public void onSuccess(FileDownloadTask.TaskSnapshot taskSnapshot) {
                Toast.makeText(getActivity(), "File is being downloaded", Toast.LENGTH_SHORT).show();
                // The notification is built with the post's stored name for its text and MIME
                // type, and with the chosen local file for opening.
                showDownloadNotification(originalFileName, path);
            }
        }).addOnFailureListener(new OnFailureListener() {
            @Override
            public void onFailure(@NonNull Exception e) {
                Toast.makeText(getActivity(), "Error occurred while downloading", Toast.LENGTH_SHORT).show();
            }
        });
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String permissions[], int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Only the first result is checked, since each request here asks for a single permission.
        // Codes 444 and 333 reopen the matching picker; any other code, such as 999 from a
        // download tap, leads to nothing further here.
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            if (requestCode == 444) {
                pickImage();
            } else if (requestCode == 333) {
                pickFile();
            }
        }
    }

    /**
     * Opens the gallery image picker; its result arrives in onActivityResult under code 444.
     */
    public void pickImage(){
        Intent intent = new Intent(Intent.ACTION_PICK,
                MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
        startActivityForResult(intent, 444);
    }
    /**
     * Builds a post from the trimmed text and the current user, then uploads the pending image,
     * uploads the pending file, or posts directly. The upload paths reach postMessage through
     * their success listeners, and the progress layout stays up until an upload fails or the write
     * completes.
     */
    public void sendMessage(){
        //show the progress layout
        noMembersLayout.setVisibility(View.GONE);
        noMessagesLayout.setVisibility(View.GONE);
        recyclerViewLayout.setVisibility(View.VISIBLE);

        contentLayout.setVisibility(View.GONE);
        progressLayout.setVisibility(View.VISIBLE);

        String messageText = messageInput.getText().toString().trim();
        //get the group id

        String groupId = group.groupID;
        //get the current user details
        String username = currentUser.username;
        String userId = currentUser.userId;

        Calendar calendar = Calendar.getInstance();
        // A worked example of the reversed index below: with the reference value written as R, a
        // post at time 2000 gets R-2000 and one at time 1000 gets R-1000, so the newer post comes
        // first in loadMessages' ascending order.
        long now = calendar.getTimeInMillis();

        //create the message node;
        final ChatPost newMessage = new ChatPost(username, now, messageText,groupId,userId);

        //create a new index and reverse the time stamp. The stored index would help us get the time in a
        // chronologically descending order without the need to reverse the results in the app.
        newMessage.timeOrderIndex = Long.parseLong(getResources().getString(R.string.time_ref)) - newMessage.postedAtTime;
        // Taken from the shared fileInfo of the pending attachment; empty for a text-only post.
        if (pendingImageBytes != null || pendingFileUri != null) {
            newMessage.fileName = fileInfo.fileName;
            newMessage.fileSize = fileInfo.fileSize;
        }
        // The UUID is created even when no image is sent; for an image, it names the chatImages
        // object.
        String imageId = UUID.randomUUID().toString();
        // The image is used if both fields were set; each picker clears the other's selection, so
        // normally only one is set.
        if(pendingImageBytes != null) {
            FirebaseStorage firebaseStorage = FirebaseStorage.getInstance();
            StorageReference storageRef = firebaseStorage.getReference();
            // ChatImageUploadListener rebuilds this same chatImages/<id> path to fetch the URL, so
            // the two must stay in step.
            StorageReference imageStorageRef = storageRef.child("chatImages").child(imageId);

            UploadTask uploadTask = imageStorageRef.putBytes(pendingImageBytes);
            uploadTask.addOnFailureListener(new OnFailureListener() {
                @Override
                public void onFailure(@NonNull Exception e) {
                    // On failure, the progress layout is hidden while the pending attachment and
                    // the typed text are kept.
                    contentLayout.setVisibility(View.VISIBLE);
                    progressLayout.setVisibility(View.GONE);
                    Toast.makeText(getActivity(),"Failed to upload image", Toast.LENGTH_SHORT).show();
                }
            }).addOnSuccessListener(new ChatImageUploadListener(DiscussionFragment.this, imageId, newMessage));
        }
        else if(pendingFileUri != null){
            final FirebaseStorage firebaseStorage = FirebaseStorage.getInstance();
            StorageReference storageRef = firebaseStorage.getReference();
            // Each file gets a fresh UUID key under chatFiles, and FileUploadListener uses that
            // key again to fetch the URL.
            String fileId = UUID.randomUUID().toString();
            StorageReference fileStorageRef = storageRef.child("chatFiles").child(fileId);
            fileStorageRef.putFile(pendingFileUri).addOnSuccessListener(new FileUploadListener(DiscussionFragment.this, fileId, newMessage)).addOnFailureListener(
                    new OnFailureListener() {
                        @Override
                        public void onFailure(@NonNull Exception e) {
                            contentLayout.setVisibility(View.VISIBLE);
                            progressLayout.setVisibility(View.GONE);
                            Toast.makeText(getActivity(), e.getMessage(), Toast.LENGTH_LONG).show();
                        }
                    }
            );
        }
        else{
            postMessage(newMessage);
        }
    }

    /**
     * Resets the document attachment. fileInfo is replaced by a new Attachment rather than
     * cleared, so an object that readFileInfo returned earlier keeps its values.
     */
    public void clearFileSelection(){
        fileNameView.setText("");
        filePreviewLayout.setVisibility(View.GONE);
        pendingFileUri = null;
        fileInfo = new Attachment();
    }

    /**
     * Removes both preview views, hides the container and drops the image bytes.
     */
    public void clearImageSelection(){
        imagePreviewHolder.removeAllViews(); //remove image
        imagePreviewContainer.setVisibility(View.GONE);

        pendingImageBytes = null;
        fileInfo = new Attachment();
    }

    /**
     * Gives the post a fresh UUID chatId, converts it to a map with Jackson, and writes it to both
     * the group feed and the poster's own copy under users.
     */
    final void postMessage(ChatPost newMessage) {
        newMessage.chatId = UUID.randomUUID().toString();
        Firebase firebaseReference = new Firebase(getResources().getString(R.string.firebase_url));

        ObjectMapper oMapper = new ObjectMapper();
        // object -> Map
        Map<String, Object> map = oMapper.convertValue(newMessage, Map.class);

        // Both paths go into a single updateChildren call, so the two copies are written together
        // or not at all.
        Map<String, Object> updateData = new HashMap<>();
        updateData.put("chats/"+group.groupID +"/"+newMessage.chatId, map);
        updateData.put("users/"+newMessage.postedById +"/chats/"+group.groupID+"/"+ newMessage.chatId, map);

        //update the number of messages

        if(newMessage.imageUri == null && newMessage.fileUri == null) incrementChatCount(newMessage);
        else{
            // Posts with an image or file URL count as resources and all others as chats. These
            // counters start before the write below and do not wait for its result.
            incrementResourceCount(newMessage);
        }
        firebaseReference.updateChildren(updateData, new Firebase.CompletionListener() {
            @Override
            public void onComplete(FirebaseError firebaseError, Firebase firebase) {
                if (firebaseError != null) {
                    contentLayout.setVisibility(View.VISIBLE);
                    progressLayout.setVisibility(View.GONE);
                    Toast.makeText(getActivity(), "Error occurred", Toast.LENGTH_SHORT).show();
                } else {
                    contentLayout.setVisibility(View.VISIBLE);
                    // On success, the notification is sent, the input and any attachment are
                    // cleared, and setupRecyclerView empties the list and attaches a fresh feed
                    // listener.
                    progressLayout.setVisibility(View.GONE);

                    //create notification object
                    sendNotification(newMessage);
                    //clear the text items
                    messageInput.setText("");
                    //clear the selected attachment
                    if(imagePreviewContainer.getVisibility() == View.VISIBLE){
                        clearImageSelection();
                    }
                    if(filePreviewLayout.getVisibility() == View.VISIBLE){
                        clearFileSelection();
                    }
                    //rebind the views to the new data.
                    setupRecyclerView();
                }
            }
        });
    }

    /**
     * Pushes a group notification under a new push key. Its tagId is the post's chatId, so
     * openNotifiedMessage can fetch the post from it; the push result is not awaited.
     */
    public void sendNotification(ChatPost newMessage){
        Firebase firebaseReference = new Firebase(getResources().getString(R.string.firebase_url));

        long now = Calendar.getInstance().getTimeInMillis();

        // The body reads as the poster's name, a colon, and then the message text.
        String message = newMessage.postedBy + ": "+newMessage.message;
        String title = group.groupName;
        String tag = getResources().getString(R.string.chat_tag);

        //create notification;
        Notification notification = new Notification(title,message,tag,newMessage.groupID
                ,newMessage.postedById, "",now, UUID.randomUUID().toString());

        //create a new index and reverse the time stamp. The stored index would help us get the time in a
        // chronologically descending order without the need to reverse the results in the app.
        notification.timeOrderIndex = Long.parseLong(getResources().getString(R.string.time_ref)) - notification.postedAtTime;

        //set the tag id to the notification
        notification.tagId = newMessage.chatId;

        ObjectMapper oMapper = new ObjectMapper();
        Map<String, Object> notificationMap = oMapper.convertValue(notification, Map.class);
        firebaseReference.child("notifications").push().setValue(notificationMap);

    }

    /**
     * Adds one to the poster's chatCount in two places, the copy under the user's studyGroups and
     * the group's members node, each inside a transaction. Values are read through toString and
     * stored back as strings, so a missing value becomes "1" and "4" becomes "5".
     */
    public void incrementChatCount(final ChatPost newMsg){
        FirebaseDatabase.getInstance().getReference("/users/"+newMsg.postedById+"/studyGroups/"+newMsg.groupID+"/members/"+newMsg.postedById+"/chatCount")
                .runTransaction(new Transaction.Handler() {
                    @Override
                    public Transaction.Result doTransaction(MutableData mutableData) {
                        int chatCount = 0;
                        if(mutableData.getValue() != null) chatCount = Integer.parseInt(mutableData.getValue().toString());
                        chatCount++;
                        mutableData.setValue(""+chatCount);
                        return Transaction.success(mutableData);
                    }

                    @Override
                    public void onComplete(DatabaseError databaseError, boolean b, DataSnapshot dataSnapshot) {
                        if (databaseError != null) {
                            Toast.makeText(getActivity(), "error occurred", Toast.LENGTH_SHORT).show();
                        }
                    }
                });
        FirebaseDatabase.getInstance().getReference("/studyGroups/"+newMsg.groupID+"/members/"+newMsg.postedById+"/chatCount")
                .runTransaction(new Transaction.Handler() {
                    @Override
                    public Transaction.Result doTransaction(MutableData mutableData) {
                        int chatCount = 0;
                        if(mutableData.getValue() != null) chatCount = Integer.parseInt(mutableData.getValue().toString());
                        chatCount++;
                        mutableData.setValue(""+chatCount);
                        return Transaction.success(mutableData);
                    }

                    @Override
                    public void onComplete(DatabaseError databaseError, boolean b, DataSnapshot dataSnapshot) {
                        if (databaseError != null) {
                            Toast.makeText(getActivity(), "error occurred", Toast.LENGTH_SHORT).show();
                        }
                    }
                });
        // The group total is set directly rather than in a transaction, to the last snapshot's
        // child count plus one; for example, 12 posts seen gives 13.
        FirebaseDatabase.getInstance().getReference("/studyGroups/"+newMsg.groupID+"/chatCount").setValue(messageCount+1);
    }

    /**
     * Runs after a like has been saved. It adds one to the post author's chatLikeCount in the same
     * two places, stored as strings like the chat counter.
     */
    public void incrementLikeCount(final ChatPost newMsg){
        FirebaseDatabase.getInstance().getReference("/users/"+newMsg.postedById+"/studyGroups/"+newMsg.groupID+"/members/"+newMsg.postedById+"/chatLikeCount")
                .runTransaction(new Transaction.Handler() {
                    @Override
                    public Transaction.Result doTransaction(MutableData mutableData) {
                        int chatLikeCount = 0;
                        if(mutableData.getValue() != null) chatLikeCount = Integer.parseInt(mutableData.getValue().toString());
                        chatLikeCount++;
                        mutableData.setValue(""+chatLikeCount);
                        return Transaction.success(mutableData);
                    }

                    @Override
                    public void onComplete(DatabaseError databaseError, boolean b, DataSnapshot dataSnapshot) {
                        if (databaseError != null) {
                            Toast.makeText(getActivity(), "error occurred", Toast.LENGTH_SHORT).show();
                        }
                    }
                });
        FirebaseDatabase.getInstance().getReference("/studyGroups/"+newMsg.groupID+"/members/"+newMsg.postedById+"/chatLikeCount")
                .runTransaction(new Transaction.Handler() {
                    @Override
                    public Transaction.Result doTransaction(MutableData mutableData) {
                        int chatLikeCount = 0;
                        if(mutableData.getValue() != null) chatLikeCount = Integer.parseInt(mutableData.getValue().toString());
                        chatLikeCount++;
                        mutableData.setValue(""+chatLikeCount);
                        return Transaction.success(mutableData);
                    }

                    @Override
                    public void onComplete(DatabaseError databaseError, boolean b, DataSnapshot dataSnapshot) {
                        if (databaseError != null) {
                            Toast.makeText(getActivity(), "error occurred", Toast.LENGTH_SHORT).show();
                        }
                    }
                });
    }
    /**
     * Adds one to the poster's resourceCount in the user copy and in the group members node, then
     * to the group-wide resourceCount.
     */
    public void incrementResourceCount(final ChatPost newMsg){
        FirebaseDatabase.getInstance().getReference("/users/"+newMsg.postedById+"/studyGroups/"+newMsg.groupID+"/members/"+newMsg.postedById+"/resourceCount")
                .runTransaction(new Transaction.Handler() {
                    @Override
                    public Transaction.Result doTransaction(MutableData mutableData) {
                        int resourceCount = 0;
                        if(mutableData.getValue() != null) resourceCount = Integer.parseInt(mutableData.getValue().toString());
                        resourceCount++;
                        mutableData.setValue(""+resourceCount);
                        return Transaction.success(mutableData);
                    }

                    @Override
                    public void onComplete(DatabaseError databaseError, boolean b, DataSnapshot dataSnapshot) {
                        if (databaseError != null) {
                            Toast.makeText(getActivity(), "error occurred", Toast.LENGTH_SHORT).show();
                        }
                    }
                });
        FirebaseDatabase.getInstance().getReference("/studyGroups/"+newMsg.groupID+"/members/"+newMsg.postedById+"/resourceCount")
                .runTransaction(new Transaction.Handler() {
                    @Override
                    public Transaction.Result doTransaction(MutableData mutableData) {
                        int resourceCount = 0;
                        if(mutableData.getValue() != null) resourceCount = Integer.parseInt(mutableData.getValue().toString());
                        resourceCount++;
                        mutableData.setValue(""+resourceCount);
                        return Transaction.success(mutableData);
                    }

                    @Override
                    public void onComplete(DatabaseError databaseError, boolean b, DataSnapshot dataSnapshot) {
                        if (databaseError != null) {
                            Toast.makeText(getActivity(), "error occurred", Toast.LENGTH_SHORT).show();
                        }
                    }
                });
        FirebaseDatabase.getInstance().getReference("/studyGroups/"+newMsg.groupID+"/resourceCount")
                .runTransaction(new Transaction.Handler() {
                    @Override
                    public Transaction.Result doTransaction(MutableData mutableData) {
                        int resourceCount = 0;
                        if(mutableData.getValue() != null) resourceCount = Integer.parseInt(mutableData.getValue().toString());
                        resourceCount++;
                        // The group-wide counter is stored as a number, while the two member
                        // counters above are stored as strings.
                        mutableData.setValue((long)resourceCount);
                        return Transaction.success(mutableData);
                    }

                    @Override
                    public void onComplete(DatabaseError databaseError, boolean b, DataSnapshot dataSnapshot) {
                        if (databaseError != null) {
                            Toast.makeText(getActivity(), "error occurred", Toast.LENGTH_SHORT).show();
                        }
                    }
                });
        // chatCount is also set from the last snapshot's count here, so a resource post raises it
        // as well.
        FirebaseDatabase.getInstance().getReference("/studyGroups/"+newMsg.groupID+"/chatCount").setValue(messageCount+1);
    }

    /**
     * Hands the post to ChatRepliesFragment through the activity intent's chatObj extra and the
     * reply flag through the fragment's arguments. It then replaces frame_layout's content and
     * adds the step to the back stack.
     */
    public void openReplies(final ChatPost selectedChat, Boolean doReplyFlag){
        getActivity().getIntent().putExtra("chatObj", selectedChat);
        Fragment chatReplies = new ChatRepliesFragment();
        String replyTitle = "FragmentChatReplies";

        Bundle args = new Bundle();
        args.putBoolean("doReplyFlag", doReplyFlag);
        chatReplies.setArguments(args);
        FragmentManager fragmentManager = getActivity().getSupportFragmentManager();
        FragmentTransaction ft = fragmentManager.beginTransaction();
        ft.replace(R.id.frame_layout, chatReplies , replyTitle);
        ft.addToBackStack(null);
        ft.commit();
    }

    /**
     * Writes the whole likedBy list; the author's like count is raised only after that write
     * succeeds.
     */
    private void updateLikes(ChatPost chatPost){
        FirebaseDatabase.getInstance().getReference("chats/" + group.groupID + "/" + chatPost.chatId + "/likedBy")
                .setValue(chatPost.likedBy).addOnSuccessListener(new OnSuccessListener<Void>() {
            @Override
            public void onSuccess(Void unused) {
                incrementLikeCount(chatPost);
            }
        }).addOnFailureListener(new OnFailureListener() {
            @Override
            public void onFailure(@NonNull Exception e) {
                Toast.makeText(getActivity(), e.getMessage(), Toast.LENGTH_SHORT).show();
            }
        });
    }

    /**
     * Looks up a MIME type from the text after the last dot; a dot at index 0, or no dot at all,
     * gives no extension and returns null. For example, report.final.docx looks up docx, while
     * .hidden yields null.
     */
    public static String getMimeType(String name) {
        String extension = "";
        int i = name.lastIndexOf('.');
        if (i > 0) {
            extension = name.substring(i+1);
        }

        String mimeType = null;
        if(!extension.equals(""))
            mimeType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension);

        return mimeType;
    }

    /**
     * Fills the fileInfo field from the display name and size on the first row of the content
     * resolver query, and returns that same field. If the query or a column read throws, the error
     * is logged and the field is returned with whatever was set before the failure.
     */
    private Attachment readFileInfo(Uri uri) {
        Cursor cursor = null;
        try {

            cursor = getActivity().getContentResolver().query(uri, null, null, null, null);

            int nameIndex = cursor.getColumnIndex(OpenableColumns.DISPLAY_NAME);
            int sizeIndex = cursor.getColumnIndex(OpenableColumns.SIZE);

            cursor.moveToFirst();
            // The type comes from the name's extension, not from the provider's own reported type.
            fileInfo.type = getMimeType(cursor.getString(nameIndex));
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
     * Posts a notification that opens the downloaded file. With a known MIME type it views the
     * file through a FileProvider URI with a read grant; otherwise it opens the system downloads
     * list.
     */
    public void showDownloadNotification(final String originalFileName, final File file){
        NotificationCompat.Builder builder = new NotificationCompat.Builder(getActivity(), "notify_001");

        String mimeType = getMimeType(originalFileName);

        Intent intent = new Intent();
        if(mimeType==null){
            intent.setAction(DownloadManager.ACTION_VIEW_DOWNLOADS);
        }
        else {
            intent.setAction(Intent.ACTION_VIEW);
            Uri uri = FileProvider.getUriForFile(getActivity(), getActivity().getApplicationContext().getPackageName() + ".provider", file);
            intent.setDataAndType(uri, mimeType);
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        }

        // A request code of its own per download, so a later one does not cancel this one's intent.
        PendingIntent pendingIntent = PendingIntent.getActivity(getActivity(), random.nextInt(), intent, PendingIntent.FLAG_CANCEL_CURRENT);

        NotificationCompat.BigTextStyle bigStyle = new NotificationCompat.BigTextStyle();
        bigStyle.setSummaryText("click to open");
        bigStyle.bigText(originalFileName + " has been downloaded");

        builder.setContentIntent(pendingIntent);
        builder.setSmallIcon(R.drawable.ic_notification);
        builder.setColor(Color.WHITE);
        builder.setAutoCancel(true);
        builder.setStyle(bigStyle);

        notificationManager = (NotificationManager)getActivity().getSystemService(Context.NOTIFICATION_SERVICE);
        // On Android O and later, a channel is created and set on the builder, replacing the id
        // given to the constructor.
        if(android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
            NotificationChannel notificationChannel = new NotificationChannel("Your_channel_id", "file downloaded", NotificationManager.IMPORTANCE_DEFAULT);
            notificationManager.createNotificationChannel(notificationChannel);
            builder.setChannelId("Your_channel_id");
            }

        // A random id makes each download its own notification instead of replacing the previous
        // one.
        notificationManager.notify(random.nextInt(), builder.build());
    }
}
