/*
 * Lists the file and image attachments posted in a study group's chat and lets members add,
 * download, share, bookmark and delete them. A value listener on the group's chats rebuilds the
 * list on each change; it needs the group and user read in onCreateView first and is removed in
 * onDestroyView. A picked file is validated in onActivityResult and uploaded to storage. Its
 * download URL is written as a post at two database paths, after which three resource counters
 * rise and a notification record is pushed. Deleting either marks the post's resource deleted or
 * removes the post and its files, then lowers those counters.
 */
package app.notes;

import android.app.Activity;
import android.app.DownloadManager;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.provider.OpenableColumns;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.MimeTypeMap;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.core.app.NotificationCompat;
import androidx.core.content.FileProvider;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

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
import com.google.firebase.database.ValueEventListener;
import com.google.firebase.storage.FileDownloadTask;
import com.google.firebase.storage.FirebaseStorage;
import com.google.firebase.storage.StorageReference;
import com.google.firebase.storage.UploadTask;
import com.google.gson.Gson;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.UUID;

import app.adapter.ResourceAdapter;
import app.model.Attachment;
import app.model.ChatPost;
import app.model.Notification;
import app.model.StudyGroup;
import app.model.UserAccount;
import app.util.PermissionChecker;
import app.util.AppInitializer;
import app.decoration.DividerDecoration;

/**
 * A fragment that is also the click listener for its own add, save and cancel buttons; onClick
 * tells them apart by view ID.
 */
public class ResourcesFragment extends Fragment implements View.OnClickListener {

    View rootView;
    /**
     * Rebuilt from scratch on each database snapshot; on the first load it also holds placeholder
     * posts, and it is the list handed to the adapter.
     */
    List<ChatPost> resources = new ArrayList<>();

    /**
     * Reused for every pick: readFileInfo writes into this one object and returns it, so fields
     * from an earlier pick remain when a read fails part way.
     */
    Attachment selectedFile = new Attachment();
    /**
     * Content URI of the picked file; set in onActivityResult, cleared by clearSelectedFile, and
     * save uploads only while it is non-null.
     */
    Uri selectedUri;
    TextView fileNameText;
    LinearLayout fileLayout;

    /**
     * resourcesFrame and progressLayout swap visibility around each load, upload and delete;
     * noResourceLayout and recyclerLayout swap by whether the list is empty.
     */
    RelativeLayout resourcesFrame;
    LinearLayout progressLayout;
    LinearLayout noResourceLayout;
    RelativeLayout recyclerLayout;

    ImageView addResourceButton;
    ImageView saveResourceButton;
    ImageView cancelUploadButton;
    /**
     * Taken from the activity intent when the screen was opened from a push notification; only
     * read in onCreateView.
     */
    public Notification notification;

    private NotificationManager notificationManager;

    /**
     * Supplies the IDs for download notifications, so separate downloads usually post separate
     * notifications instead of replacing one another.
     */
    Random random = new Random();

    LinearLayout addResourceLayout;
    /**
     * A null intent extra is treated as false; when true only the user's bookmarked resources are
     * listed and the add layout is hidden.
     */
    public Boolean isBookmarkView;
    /**
     * True until the first snapshot has been handled; limits placeholder insertion and adapter
     * creation to that first snapshot.
     */
    private Boolean firstLoad;

    public StudyGroup group;
    UserAccount currentUser;

    private RecyclerView recyclerView;
    private ResourceAdapter resourceAdapter;

    /**
     * Number of real resources in the latest snapshot, counted before placeholders; showListAgain
     * reads it to choose between the empty notice and the list.
     */
    private long resourceCount = 0;
    /**
     * Set by newInstance to the most recently created fragment.
     */
    static ResourcesFragment instance;

    /**
     * Kept together so the listener can be detached from the query it was attached to, both in
     * loadResources before a new attach and in onDestroyView.
     */
    private Query chatQuery;
    private ValueEventListener chatListener;

    /**
     * Takes the text after the last dot and asks Android's MimeTypeMap for its type, e.g.
     * "notes.pdf" gives "pdf" and then the PDF type. Returns null when there is no usable
     * extension: no dot, a dot only at index 0 such as ".profile", a trailing dot such as
     * "notes.", or an extension the map does not know.
     */
    public static String getMimeType(String path) {
        String extension = "";
        int i = path.lastIndexOf('.');
        if (i > 0) {
            extension = path.substring(i + 1);
        }
        if (!extension.equals(""))
            return MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension);
        else return null;
    }

    /**
     * Queries the content resolver for the picked URI and reads the display name and size columns
     * from the first row. The MIME type is derived from the display name, not asked of the
     * resolver. Any exception is printed and swallowed, and the cursor is closed in finally either
     * way.
     */
    private Attachment readFileInfo(Uri uri){
        Cursor returnCursor = null;
        try {
            returnCursor =
                    getActivity().getContentResolver().query(uri, null, null, null, null);
            int nameIndex = returnCursor.getColumnIndex(OpenableColumns.DISPLAY_NAME);
            int sizeIndex = returnCursor.getColumnIndex(OpenableColumns.SIZE);
            returnCursor.moveToFirst();

            //sets type to null if not found
            selectedFile.type = getMimeType(returnCursor.getString(nameIndex));

            selectedFile.fileName = returnCursor.getString(nameIndex);
            selectedFile.fileSize = returnCursor.getLong(sizeIndex);
        } catch(Exception e){
            e.printStackTrace();
        }
        finally {
            if(returnCursor != null){
                returnCursor.close();
            }
        }
        // Returns the selectedFile field itself, so the caller and later picks share the same
        // object.
        return selectedFile;
    }

    /**
     * Must run after the views, currentUser and group are set, because loadResources at its end
     * uses all of them immediately.
     */
    private void setupRecyclerView(){
        recyclerView = this.rootView.findViewById(R.id.recyclerView);
        recyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));
        recyclerView.addItemDecoration(new DividerDecoration(getActivity(), LinearLayoutManager.VERTICAL));
        recyclerView.setHasFixedSize(true);
        // Clearing the list and setting firstLoad lets the first snapshot insert placeholders and
        // create a fresh adapter.
        this.resources.clear();
        firstLoad = true;
        loadResources();
    }

    /**
     * Factory that also records the new fragment in the static instance field.
     */
    public static ResourcesFragment newInstance() {
        ResourcesFragment fragment = new ResourcesFragment();
        instance = fragment;
        return fragment;
    }

    /**
     * Gives the post a fresh random ID, converts it to a map with Jackson and writes it under the
     * group's chats and under the poster's own copy in one multi-path update, so both entries
     * share the same chatId and content. On failure the list is shown again and the picked file is
     * kept; on success the counters and notification follow and the picked file is cleared.
     */
    void postResource(final ChatPost post){
        //creating a chatID and randomizing
        post.chatId = UUID.randomUUID().toString();

        // The legacy Firebase client is built from the database URL resource here, while the
        // listener and transactions use the FirebaseDatabase client.
        final Firebase rootRef = new Firebase(getResources().getString(R.string.firebase_url));
        Map postMap =  new ObjectMapper().convertValue(post, Map.class);

        Map postValues = new HashMap();
        // Keys are paths relative to the root, so updateChildren sets just these locations and
        // leaves sibling chats untouched.
        postValues.put("chats/"+group.groupID+"/"+post.chatId,postMap);
        postValues.put("users/"+post.postedById+"/chats/"+group.groupID+"/"+post.chatId,postMap);

        rootRef.updateChildren(postValues, new Firebase.CompletionListener() {
            @Override
            public void onComplete(FirebaseError firebaseError, Firebase firebase) {
                if(firebaseError != null){
                    Toast.makeText(getActivity(),"error occurred",Toast.LENGTH_SHORT).show();
                    showListAgain();
                }
                else{
                    // The three counters change only once the post is written.
                    incrementResourceCount(post);
                    //send notification
                    sendNewResourceNotification(post);
                    Toast.makeText(getActivity(),"File posted",Toast.LENGTH_SHORT).show();
                    clearSelectedFile();
                    resourcesFrame.setVisibility(View.VISIBLE);
                    progressLayout.setVisibility(View.GONE);
                }
            }
        });
    }

    /** Brings back the list, or the no-resources notice, after a failed upload or post. */
    private void showListAgain(){
        // Unlike the success path this also resets the empty-notice and list layouts, since
        // uploadSelectedFile hid both.
        resourcesFrame.setVisibility(View.VISIBLE);
        progressLayout.setVisibility(View.GONE);
        noResourceLayout.setVisibility(resourceCount == 0 ? View.VISIBLE : View.GONE);
        recyclerLayout.setVisibility(resourceCount == 0 ? View.GONE : View.VISIBLE);
    }

    public void uploadSelectedFile(){
        // Hides the list and both content layouts and shows progress until postResource or a
        // failure listener brings them back.
        resourcesFrame.setVisibility(View.GONE);
        progressLayout.setVisibility(View.VISIBLE);
        noResourceLayout.setVisibility(View.GONE);
        recyclerLayout.setVisibility(View.GONE);

        final String groupId = group.groupID;
        final String fullName = currentUser.username;
        final String userId = currentUser.userId;
        final long time = Calendar.getInstance().getTimeInMillis();
        // The message is empty, which deleteResource later reads to treat this post as a pure
        // resource and remove it outright.
        final ChatPost post = new ChatPost(fullName,time,"",groupId, userId);
        // Subtracting the post time from the fixed time_ref value gives later posts smaller
        // indexes, so the ascending orderByChild query in loadResources lists the newest first.
        post.timeOrderIndex = Long.parseLong(getResources().getString(R.string.time_ref))- post.postedAtTime;
        post.fileName = selectedFile.fileName;
        post.fileSize = selectedFile.fileSize;

        // A random object name under chatFiles, so two uploads of files with the same name do not
        // overwrite one another in storage.
        final String fileId = UUID.randomUUID().toString();
        // A failed upload or download URL lookup shows the list again and keeps the picked file.
        final OnFailureListener uploadFailed = new OnFailureListener() {
            @Override
            public void onFailure(Exception e) {
                Toast.makeText(getActivity(),e.getMessage(),Toast.LENGTH_LONG).show();
                showListAgain();
            }
        };
        // Two chained steps: upload the picked URI, then fetch the download URL of the same
        // object; the post is written only when both succeed, and either failure goes to
        // uploadFailed.
        FirebaseStorage.getInstance().getReference().child("chatFiles").child(fileId).putFile(selectedUri)
                .addOnSuccessListener(new OnSuccessListener<UploadTask.TaskSnapshot>() {
                    @Override
                    public void onSuccess(UploadTask.TaskSnapshot taskSnapshot) {
                        FirebaseStorage.getInstance().getReference().child("chatFiles").child(fileId).getDownloadUrl()
                                .addOnSuccessListener(new OnSuccessListener<Uri>() {
                                    @Override
                                    public void onSuccess(Uri uri) {
                                        // The download URL, not the storage path, is what gets
                                        // stored; downloadFile and deleteStorageFiles both work
                                        // back from it.
                                        post.fileUri = uri.toString();
                                        postResource(post);
                                    }
                                })
                                .addOnFailureListener(uploadFailed);
                    }
                })
                .addOnFailureListener(uploadFailed);
    }

    /**
     * Picks a free file name in the public Downloads folder by appending (1), (2) and so on,
     * checks that it stays inside that folder, then downloads the stored object into it. The
     * storage object is found from the last path segment of the download URL. On success a
     * notification that opens the file is posted.
     */
    public void downloadFile(ChatPost post, Uri downloadUri){
        int index = 0;
        //creating a new file for each download
        File downloadsDir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);
        // getName drops any directory part of the stored name, so only a plain file name is joined
        // to the Downloads folder.
        String baseName = new File(post.fileName).getName();
        // Splits at the first dot: "notes.v2.pdf" gives the stem "notes" and the suffix ".v2.pdf",
        // so a second copy becomes "notes(1).v2.pdf".
        String fileName = baseName.substring(0, baseName.indexOf(("."))); //removes file type or extension
        String fileType = baseName.substring(baseName.indexOf(".")); //saves the file type
        File localFile;
        // The first try uses the plain name and index is bumped after each try, so if "a.pdf" and
        // "a(1).pdf" exist the loop stops at "a(2).pdf".
        do{
            if (index == 0)
                localFile = new File(downloadsDir, baseName);
            else
                localFile = new File(downloadsDir, fileName+"("+index+")"+fileType);
            ++index;
        }
        while (localFile.exists());
        // Canonical paths resolve "..", so a name that would still land outside the Downloads
        // folder is refused before anything is written.
        if (!isInsideFolder(localFile, downloadsDir)) {
            Toast.makeText(getActivity(),"Error occurred while downloading", Toast.LENGTH_SHORT).show();
            return;
        }
        final File localFileHolder = localFile;

        StorageReference defaultStore = FirebaseStorage.getInstance().getReference();
        defaultStore.child(downloadUri.getLastPathSegment()).getFile(localFile).addOnSuccessListener(new OnSuccessListener<FileDownloadTask.TaskSnapshot>() {
            @Override
            public void onSuccess(FileDownloadTask.TaskSnapshot taskSnapshot) {
                Toast.makeText(getActivity(),"File is being downloaded", Toast.LENGTH_SHORT).show();
                // The callback needs a final copy of the target file because localFile is
                // reassigned inside the loop.
                showDownloadNotification(post.fileName,localFileHolder);
            }
        }).addOnFailureListener(new OnFailureListener() {
            @Override
            public void onFailure(@NonNull Exception e) {
                Log.e("download error", e.getMessage());
                Toast.makeText(getActivity(),"Error occurred while downloading", Toast.LENGTH_SHORT).show();
            }
        });
    }

    /**
     * Compares canonical paths and requires the folder path plus a separator as the prefix, so
     * neither the folder itself nor a sibling such as "Download2" next to "Download" counts as
     * inside. An IOException while resolving counts as outside.
     */
    private static boolean isInsideFolder(File file, File folder) {
        try {
            String base = folder.getCanonicalPath();
            String target = file.getCanonicalPath();
            return target.startsWith(base + File.separator);
        } catch (IOException e) {
            return false;
        }
    }

    /**
     * The types offered by the picker and checked in onActivityResult; a picked file whose derived
     * type is not exactly one of these is rejected.
     */
    String[] allowedMimeTypes = new String[]{
            "application/msword",
            "application/vnd.openxmlformats-officedocument.wordprocessingml.document",
            "application/vnd.openxmlformats-officedocument.wordprocessingml.template",
            //excel mime types
            "application/vnd.ms-excel",
            "application/vnd.ms-excel",
            "application/vnd.ms-excel",
            "application/vnd.openxmlformats-officedocument.spreadsheetml.sheet",
            "application/vnd.openxmlformats-officedocument.spreadsheetml.template",
            //powerpoint
            "application/vnd.ms-powerpoint",
            "application/vnd.ms-powerpoint",
            "application/vnd.ms-powerpoint",
            "application/vnd.ms-powerpoint",
            "application/vnd.openxmlformats-officedocument.presentationml.presentation",
            "application/vnd.openxmlformats-officedocument.presentationml.template",
            "application/vnd.openxmlformats-officedocument.presentationml.slideshow",
            //others
            "text/plain",
            "application/pdf"
    };

    /**
     * Launches a GET_CONTENT chooser for openable files with request code 333, which
     * onActivityResult matches on.
     */
    public void openFilePicker() {
        Intent intent = new Intent();
        intent.setAction(Intent.ACTION_GET_CONTENT);
        intent.addCategory(Intent.CATEGORY_OPENABLE);
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) {
            String mimeTypes = "";
            for (String mimeType : allowedMimeTypes) {
                mimeTypes +=  mimeType + "|";
            }
            intent.setType(mimeTypes.substring(0,mimeTypes.length() - 1));
        } else {
            intent.setType((allowedMimeTypes.length == 1) ? allowedMimeTypes[0] : "*/*");
            if (allowedMimeTypes.length > 0) {
                intent.putExtra(Intent.EXTRA_MIME_TYPES, allowedMimeTypes);
            }
        }
        startActivityForResult(Intent.createChooser(intent, "Select File"),333);
    }

    /**
     * Shows progress and attaches a value listener to this group's chats ordered by
     * timeOrderIndex; each snapshot rebuilds resources from posts not marked deleted that carry a
     * file or image URI. In bookmark view only posts the current user bookmarked are kept. The
     * first snapshot also adds placeholders and creates the adapter; every snapshot refreshes the
     * adapter and sets the click handler again.
     */
    public void loadResources(){
        resourcesFrame.setVisibility(View.GONE);
        progressLayout.setVisibility(View.VISIBLE);
        // Captured at call time, so a later change to isBookmarkView has no effect until
        // loadResources runs again.
        final Boolean isBookmarkOnly = this.isBookmarkView;
        final String currentUserId = currentUser.userId;
        // Detaching the old listener first keeps repeated calls from stacking listeners that would
        // each rebuild the list.
        if(chatListener != null){
            chatQuery.removeEventListener(chatListener);
        }
        chatQuery = FirebaseDatabase.getInstance().getReference("/chats/"+group.groupID)
                .orderByChild("timeOrderIndex");

        // addValueEventListener stays attached until onDestroyView, so onDataChange runs again for
        // every change under this group's chats, including writes made by this fragment.
        chatListener = chatQuery.addValueEventListener(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {
                resources.clear();
                // Bookmark branch: every kept post is bookmarked by the user, so isBookmarked is
                // only set to true here.
                if(isBookmarkOnly){
                    for (DataSnapshot postSnapshot : dataSnapshot.getChildren()) {
                        ChatPost post = postSnapshot.getValue(ChatPost.class);

                        if(!post.isResourceDeleted){
                            if(post.fileUri != null || post.imageUri != null){
                                post.chatId = postSnapshot.getKey();

                                if(post.postedById.equals(currentUser.userId)){
                                    post.showDeleteBtn = true;
                                }

                                // A post with no bookmarkedBy list is left out of this view.
                                if(post.bookmarkedBy != null){
                                    if(post.bookmarkedBy.contains(currentUserId)){
                                        post.isBookmarked = true;
                                        resources.add(post);
                                    }
                                }
                            }
                        }
                    }
                }
                else{
                    for (DataSnapshot postSnapshot : dataSnapshot.getChildren()) {
                        ChatPost post = postSnapshot.getValue(ChatPost.class);
                        if(post.postedById.equals(currentUser.userId)){
                            post.showDeleteBtn = true;
                        }
                        // Posts whose resource was deleted, or that have neither a file nor an
                        // image URI, are plain chat messages here and are skipped.
                        if(!post.isResourceDeleted){
                            if(post.fileUri != null || post.imageUri != null){
                                post.chatId = postSnapshot.getKey();

                                //checking if this resource is bookmarked by the user
                                if(post.bookmarkedBy != null && post.bookmarkedBy.contains(currentUserId)){
                                    post.isBookmarked = true;
                                }
                                else{
                                    post.isBookmarked = false;
                                }

                                resources.add(post);
                            }
                        }
                    }
                }

                // This is set before any placeholders are added, also to 0 for an empty list. A
                // failed upload or post write reads it to show the empty notice or the list again.
                resourceCount = resources.size();
                //handling activation and deactivation of layouts according to resource count
                if(resources.size() == 0 ){
                    noResourceLayout.setVisibility(View.VISIBLE);
                    recyclerLayout.setVisibility(View.GONE);
                }
                else{
                    noResourceLayout.setVisibility(View.GONE);
                    recyclerLayout.setVisibility(View.VISIBLE);
                }
                resourcesFrame.setVisibility(View.VISIBLE);
                progressLayout.setVisibility(View.GONE);

                //setting up the adapter and implementing the onclick listeners
                if(firstLoad){
                    //adding dummy placeholder items: at every 10th position, or one at the end for short lists
                    if (resources.size() > 10){
                        // With more than ten resources a placeholder goes in at each non-zero
                        // multiple of ten, and the loop reads the growing size: for 25 posts
                        // placeholders land at indexes 10 and 20, with nine real posts between
                        // them, and the list ends at 27 items.
                        for(int i = 0; i < resources.size(); ++i){
                            if(i != 0){
                                if(i % 10 == 0)
                                    resources.add(i, new ChatPost(true));
                            }
                        }
                    }
                    else{
                        // Ten or fewer, including none, get a single placeholder at the end; with
                        // no posts the list then holds only that placeholder while the empty
                        // notice is shown.
                        resources.add(new ChatPost(true));
                    }
                    // Created only once; later snapshots refill this same resources list without
                    // placeholders and just notify this adapter.
                    resourceAdapter = new ResourceAdapter(resources, getActivity());
                    recyclerView.setAdapter(resourceAdapter);
                }

                resourceAdapter.notifyDataSetChanged();
                // The handler is set again on every snapshot and dispatches on the tapped view's
                // tag; the tag constants contain no regex characters, so matches acts here as an
                // exact comparison.
                resourceAdapter.setClickListener(new ResourceAdapter.OnResourceClickListener() {
                    @Override
                    public void onItemClick(View view, ChatPost post, int position) {
                        if(view.getTag() != null){
                            if(view.getTag().toString().matches(FILE_DOWNLOAD)){
                                // Without write-storage permission the request uses code 999,
                                // which onRequestPermissionsResult does not act on, so the user
                                // taps download again after granting.
                                if(PermissionChecker.checkPermission(getActivity(), android.Manifest.permission.WRITE_EXTERNAL_STORAGE)
                                        != PackageManager.PERMISSION_GRANTED) {
                                    requestPermissions(new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE}, 999);
                                }
                                else{
                                    //there is a file attached
                                    if(post.fileUri != null){
                                        // A file URI takes precedence over an image URI when a
                                        // post has both.
                                        downloadFile(post,Uri.parse(post.fileUri));
                                    }
                                    else{
                                        if(post.imageUri != null){
                                            downloadFile(post,Uri.parse(post.imageUri));
                                        }
                                    }
                                }
                            }
                            else if(view.getTag().toString().matches(SHARE_RESOURCE)){
                                Intent sendIntent = new Intent();
                                sendIntent.setAction(Intent.ACTION_SEND);

                                // Shares link text, not the file itself: the file URI, else the
                                // image URI, else an empty string, followed by the footer message.
                                String imageUri = post.fileUri;
                                if(imageUri == null)
                                    imageUri = post.imageUri;
                                if(imageUri == null)
                                    imageUri = "";

                                String msgBody = imageUri +"\n\n"
                                        +getResources().getString(R.string.share_footer_msg);
                                sendIntent.setType("text/plain");
                                sendIntent.putExtra(Intent.EXTRA_SUBJECT, "Content from group: "+group.groupName);
                                sendIntent.putExtra(Intent.EXTRA_TEXT, msgBody);
                                startActivity(Intent.createChooser(sendIntent, "Share via"));
                            }
                            else if(view.getTag().toString().matches(RESOURCE_BOOKMARKED)){
                                String userId = currentUser.userId;
                                // Adds the user only when the post already has a bookmarkedBy list
                                // without them, then writes the whole list back; the listener then
                                // delivers the change and the rows are rebuilt.
                                if(post.bookmarkedBy != null){
                                    if(!post.bookmarkedBy.contains(userId)){
                                        post.bookmarkedBy.add(userId);
                                        updateBookmark(post);
                                    }
                                }
                            }
                            else if(view.getTag().toString().matches(RESOURCE_UNBOOKMARKED)){
                                String userId = currentUser.userId;
                                // Mirror of the bookmark case: removes the user only if present,
                                // then writes the list back.
                                if(post.bookmarkedBy != null){
                                    if(post.bookmarkedBy.contains(userId)){
                                        post.bookmarkedBy.remove(userId);
                                        updateBookmark(post);
                                    }
                                }
                            }
                            else if(view.getTag().toString().matches(DELETE_RESOURCE)){
                                confirmDelete(post);
                            }
                        }
                    }
                });
                firstLoad = false;
            }

            @Override
            public void onCancelled(DatabaseError databaseError) {
                resourcesFrame.setVisibility(View.VISIBLE);
                progressLayout.setVisibility(View.GONE);
            }

            // Overwrites the bookmarkedBy child of the group's copy of the post with the local
            // list; the poster's copy under users is not written. Only failures are reported, as a
            // toast.
            private void updateBookmark(final ChatPost post){
                FirebaseDatabase.getInstance().getReference("chats/"
                        +group.groupID+"/"+post.chatId+"/bookmarkedBy")
                        .setValue(post.bookmarkedBy)
                        .addOnSuccessListener(new OnSuccessListener<Void>() {
                            @Override
                            public void onSuccess(Void aVoid) {
                            }
                        }).addOnFailureListener(new OnFailureListener() {
                            @Override
                            public void onFailure(@NonNull Exception e) {
                                Toast.makeText(getActivity(), e.getMessage(),Toast.LENGTH_SHORT).show();
                            }
                });
            }

            // Asks for confirmation first; only the positive button deletes, and cancel just
            // dismisses the dialog.
            private void confirmDelete(final ChatPost post){
                //showing user a confirmation dialog before deleting a resource
                AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                builder.setTitle("Are you sure you want to delete the resource?");
                builder.setPositiveButton(R.string.YES, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        deleteResource(post);
                    }
                });
                builder.setNegativeButton(R.string.CANCEL,null);
                builder.show();
            }

            // Starts deletion of each stored object named by the post's URIs without waiting for
            // or checking the result.
            public void deleteStorageFiles(ChatPost post){
                if(post.imageUri != null)
                    FirebaseStorage.getInstance().getReferenceFromUrl(post.imageUri).delete();

                if(post.fileUri != null)
                    FirebaseStorage.getInstance().getReferenceFromUrl(post.fileUri).delete();
            }

            // Two cases by message: a post with text keeps its chat entry with isResourceDeleted
            // set, which drops it from this list but leaves its stored files. A bare resource has
            // its stored files deleted and both database entries removed. Either way both paths
            // change in one updateChildren call, and counters drop only after that write succeeds.
            public void deleteResource(final ChatPost post){
                resourcesFrame.setVisibility(View.GONE);
                progressLayout.setVisibility(View.VISIBLE);

                final Firebase rootRef = new Firebase(getResources().getString(R.string.firebase_url));
                Map childUpdates = new HashMap();

                //a chat message with an attachment: the message stays, only the resource is marked as deleted
                if(post.message != null && !post.message.equals("")){
                    post.isResourceDeleted = true;
                    Map postMap =  new ObjectMapper().convertValue(post, Map.class);

                    childUpdates.put("chats/"+group.groupID+"/"+post.chatId, postMap);
                    childUpdates.put("users/"+post.postedById+"/chats/"+group.groupID+"/"+post.chatId, postMap);
                }

                //if this chat was posted as a resource
                else{
                    // Storage deletion starts before the database write and does not depend on its
                    // outcome.
                    deleteStorageFiles(post);
                    // A null value in updateChildren removes that path.
                    childUpdates.put("chats/"+group.groupID+"/"+post.chatId,null);
                    childUpdates.put("users/"+post.postedById+"/chats/"+group.groupID+"/"+post.chatId,null);
                }

                rootRef.updateChildren(childUpdates, new Firebase.CompletionListener() {
                    @Override
                    public void onComplete(FirebaseError firebaseError, Firebase firebase) {
                        if(firebaseError != null){
                            Toast.makeText(getActivity(),"Error occurred",Toast.LENGTH_SHORT).show();
                            resourcesFrame.setVisibility(View.VISIBLE);
                            progressLayout.setVisibility(View.GONE);
                        }
                        else{
                            // As with incrementing, the counters change once the removal is written.
                            decrementResourceCount(post);
                            showDeleteSuccess();
                        }
                    }
                });
            }

            public void showDeleteSuccess(){
                Toast.makeText(getActivity(),"Resource deleted",Toast.LENGTH_SHORT).show();
                resourcesFrame.setVisibility(View.VISIBLE);
                progressLayout.setVisibility(View.GONE);
            }

            // Runs three independent transactions lowering the poster's count in their user
            // record, in the group's member entry, and the group total. A missing value counts as
            // 0, so it becomes -1. Member counts are written as strings, e.g. "3" becomes "2".
            // Each failure shows only a toast.
            public void decrementResourceCount(final ChatPost post){
                FirebaseDatabase.getInstance().getReference("/users/"+post.postedById+"/studyGroups/"
                        + post.groupID +"/members/"+post.postedById+"/resourceCount").runTransaction(new com.google.firebase.database.Transaction.Handler() {
                    @Override
                    public com.google.firebase.database.Transaction.Result doTransaction(MutableData mutableData) {
                        // toString then parseInt reads both string and numeric stored values, e.g.
                        // a stored 4 or "4" both give 4.
                        int value = 0;
                        if(mutableData.getValue() != null)
                            value = Integer.parseInt(mutableData.getValue().toString());
                        value = value - 1;
                        mutableData.setValue(value+"");
                        return com.google.firebase.database.Transaction.success(mutableData);
                    }

                    @Override
                    public void onComplete(DatabaseError databaseError, boolean b, DataSnapshot dataSnapshot) {
                        if(databaseError != null){
                            Toast.makeText(getActivity(),"error occurred",Toast.LENGTH_SHORT).show();
                        }
                    }
                });
                FirebaseDatabase.getInstance().getReference("/studyGroups/"+post.groupID+"/members/"+post.postedById+"/resourceCount").runTransaction(new com.google.firebase.database.Transaction.Handler() {
                    @Override
                    public com.google.firebase.database.Transaction.Result doTransaction(MutableData mutableData) {
                        int value = 0;
                        if(mutableData.getValue() != null)
                            value = Integer.parseInt(mutableData.getValue().toString());
                        value = value - 1;
                        mutableData.setValue(value+"");
                        return com.google.firebase.database.Transaction.success(mutableData);
                    }

                    @Override
                    public void onComplete(DatabaseError databaseError, boolean b, DataSnapshot dataSnapshot) {
                        if(databaseError != null){
                            Toast.makeText(getActivity(),"error occurred",Toast.LENGTH_SHORT).show();
                        }
                    }
                });
                // The group total is stored as a number, as in incrementResourceCount.
                FirebaseDatabase.getInstance().getReference("/studyGroups/"+post.groupID+"/resourceCount").runTransaction(new com.google.firebase.database.Transaction.Handler() {
                    @Override
                    public com.google.firebase.database.Transaction.Result doTransaction(MutableData mutableData) {
                        int value = 0;
                        if(mutableData.getValue() != null)
                            value = Integer.parseInt(mutableData.getValue().toString());
                        value = value - 1;
                        mutableData.setValue((long)value);
                        return com.google.firebase.database.Transaction.success(mutableData);
                    }

                    @Override
                    public void onComplete(DatabaseError databaseError, boolean b, DataSnapshot dataSnapshot) {
                        if(databaseError != null){
                            Toast.makeText(getActivity(),"error occurred",Toast.LENGTH_SHORT).show();
                        }
                    }
                });
            }
        });
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        if(requestCode == 333 && resultCode == Activity.RESULT_OK){
            // A cancelled or empty pick returns here, before selectedUri is touched.
            if(data == null || data.getData() == null){
                return;
            }
            if(data.getData() != null){
                Uri uri = data.getData();
                // selectedUri is set before validation; clearSelectedFile resets it when the file
                // is rejected.
                selectedUri = uri;
                Attachment file = readFileInfo(uri);
                // A null type, from a name without a known extension, is never in the list and is
                // rejected.
                if(!Arrays.asList(allowedMimeTypes).contains(file.type)){
                    clearSelectedFile();
                    Toast.makeText(getActivity(), "File not supported",Toast.LENGTH_SHORT).show();
                }
                else{
                    // Integer division rounds down to whole mebibytes, so 16,777,215 bytes gives
                    // 15 and passes, while 16,777,216 bytes gives 16 and is refused.
                    if( (file.fileSize / 1024 ) / 1024 > 15){
                        clearSelectedFile();
                        Toast.makeText(getActivity(), "File size cannot be more than 15mb",Toast.LENGTH_LONG).show();
                    }
                    else{
                        // On acceptance the name is shown and the add button is swapped for the
                        // save button until upload or cancel.
                        fileNameText.setText(file.fileName);
                        fileLayout.setVisibility(View.VISIBLE);
                        addResourceButton.setVisibility(View.GONE);
                        saveResourceButton.setVisibility(View.VISIBLE);
                    }
                }
            }
            else
                Toast.makeText(getActivity(),"No file chosen",Toast.LENGTH_SHORT).show();
        }
    }

    @Override
    public void onClick(View v) {
        // The add button first asks for write-storage permission with code 333;
        // onRequestPermissionsResult opens the picker once it is granted.
        if(v.getId() == R.id.addResourceBtn){
            if(PermissionChecker.checkPermission(getActivity(), android.Manifest.permission.WRITE_EXTERNAL_STORAGE)
                    != PackageManager.PERMISSION_GRANTED) {
                requestPermissions(new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE}, 333);
            }
            else{
                openFilePicker();
            }
        }
        else if(v.getId() == R.id.saveResourceBtn){
            // Save does nothing until a file has been picked and accepted.
            if(selectedUri != null){
                uploadSelectedFile();
            }
        }
        else if (v.getId() == R.id.cancel_upload){
            clearSelectedFile();
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        rootView = inflater.inflate(R.layout.fragment_resources, container, false);

        // The group and user are read before setupRecyclerView because loadResources builds its
        // query path and delete flags from them.
        this.group = (StudyGroup) getActivity().getIntent().getSerializableExtra("GroupObj");

        SharedPreferences appPref = getActivity().getSharedPreferences("currentUserInfo", Context.MODE_PRIVATE);
        String userJson = appPref.getString("currentUser", null);
        Gson gson = new Gson();
        currentUser = gson.fromJson(userJson, UserAccount.class); //the current user object

        AppInitializer.initialize(getActivity());

        //getting the notification (if user clicked from push notification)
        this.notification = (Notification) getActivity().getIntent().getSerializableExtra("clickedNotif");
        // A notification carrying the resource tag is removed from the intent, so later reads of
        // that intent no longer find it.
        if(notification != null){
            if(this.notification.tag.equals(getResources().getString(R.string.resource_tag))){
                getActivity().getIntent().removeExtra("clickedNotif");
            }
        }

        addResourceButton = this.rootView.findViewById(R.id.addResourceBtn);
        addResourceButton.setOnClickListener(this);

        saveResourceButton = this.rootView.findViewById(R.id.saveResourceBtn);
        saveResourceButton.setOnClickListener(this);

        resourcesFrame = (RelativeLayout)this.rootView.findViewById(R.id.resources_frame_layout);
        progressLayout = (LinearLayout)this.rootView.findViewById(R.id.lyt_progress);
        noResourceLayout = (LinearLayout)this.rootView.findViewById(R.id.no_resource_layout);
        recyclerLayout = (RelativeLayout)this.rootView.findViewById(R.id.recycler_view_layout);
        cancelUploadButton = (ImageView)this.rootView.findViewById(R.id.cancel_upload);
        cancelUploadButton.setOnClickListener(this);

        this.isBookmarkView = (Boolean) getActivity().getIntent().getSerializableExtra("isBookmarkViewOn");
        if(this.isBookmarkView == null){
            this.isBookmarkView = false;
        }
        this.addResourceLayout = (LinearLayout)this.rootView.findViewById(R.id.addResourceLayout);
        if(isBookmarkView){
            addResourceLayout.setVisibility(View.GONE);
        }
        else{
            addResourceLayout.setVisibility(View.VISIBLE);
        }
        // Runs before fileNameText and fileLayout are looked up; those are used only from user
        // actions, not from loading.
        setupRecyclerView();
        fileNameText = (TextView)rootView.findViewById(R.id.fileName);
        fileLayout = (LinearLayout)rootView.findViewById(R.id.fileLayout);
        return rootView;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Detaching here stops snapshots from reaching the views of a destroyed layout; nulling it
        // tells the next loadResources there is nothing to detach.
        if(chatListener != null){
            chatQuery.removeEventListener(chatListener);
            chatListener = null;
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Opens the picker only for a granted request 333 from the add button; the download
        // request 999 is not followed up here.
        if(grantResults.length > 0 && grantResults[0]
                == PackageManager.PERMISSION_GRANTED && requestCode == 333){
            openFilePicker();
        }
    }

    /**
     * Resets the pick UI and forgets the URI; selectedFile keeps its old fields, which
     * readFileInfo overwrites on the next pick.
     */
    public void clearSelectedFile(){
        fileNameText.setText("");
        fileLayout.setVisibility(View.GONE);
        addResourceButton.setVisibility(View.VISIBLE);
        saveResourceButton.setVisibility(View.GONE);
        selectedUri = null;
    }

    /**
     * Tag values compared against the tapped view's tag in the row click handler.
     */
    final String FILE_DOWNLOAD = "file_download";
    final String SHARE_RESOURCE = "share_resource";
    final String RESOURCE_BOOKMARKED = "resource_bookmarked";
    final String RESOURCE_UNBOOKMARKED = "resource_unbookmarked";
    final String DELETE_RESOURCE = "delete_resource";

    /**
     * Builds a Notification record for the new resource and pushes it under notifications with a
     * generated key, with tagId carrying the post's chatId. The write's result is not checked.
     */
    public void sendNewResourceNotification(ChatPost post){
        final Firebase rootRef = new Firebase(getResources().getString(R.string.firebase_url));
        final long timeOfPost = Calendar.getInstance().getTimeInMillis();

        Notification notif = new Notification("New resource added in '"+group.groupName+"'"
                ,post.fileName
                ,getResources().getString(R.string.resource_tag)
                ,post.groupID
                ,post.postedById
                ,""
                ,timeOfPost
                ,UUID.randomUUID().toString());
        // Same ordering rule as for posts: later notifications get smaller indexes.
        notif.timeOrderIndex = Long.parseLong(getResources().getString(R.string.time_ref))
                - notif.postedAtTime;
        notif.tagId = post.chatId;

        Firebase notificationsRef = rootRef.child("notifications");
        // push generates a unique, time-ordered child key, so notifications pushed at the same
        // time do not overwrite each other.
        Firebase notifPush = notificationsRef.push();
        Map notificationValues = new ObjectMapper().convertValue(notif, Map.class);
        notifPush.setValue(notificationValues);
    }

    /**
     * Builds an auto-cancelling notification whose tap opens the downloaded file in a viewer for
     * its MIME type, or the system downloads list when the type is unknown. On Android O and later
     * a channel is created and used.
     */
    public void showDownloadNotification(String title, File location){

        NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(getActivity(),"notify_001");

        String fileType = getMimeType(title); //mime type
        Intent intent = new Intent();
        // The type comes from the post's file name, e.g. "a.pdf" opens with an app that handles
        // PDFs.
        if(fileType == null){
            intent.setAction(DownloadManager.ACTION_VIEW_DOWNLOADS);
        }
        else{
            intent.setAction(Intent.ACTION_VIEW);
            // A content URI from the app's ".provider" FileProvider is used instead of a file URI,
            // with read permission granted to the app that opens it.
            intent.setDataAndType(FileProvider.getUriForFile(getActivity(),
                    getActivity().getApplicationContext().getPackageName() + ".provider",
                    location), fileType);
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        }

        // Request code 0 with FLAG_CANCEL_CURRENT cancels any earlier pending intent that matches
        // this one before creating a new one.
        PendingIntent pendingIntent = PendingIntent.getActivity(getActivity(),0,intent, PendingIntent.FLAG_CANCEL_CURRENT);

        NotificationCompat.BigTextStyle bigText = new NotificationCompat.BigTextStyle();
        bigText.setSummaryText("click to open");
        bigText.bigText(title+" has been downloaded");

        notificationBuilder.setContentIntent(pendingIntent);
        notificationBuilder.setSmallIcon(R.drawable.ic_notification);
        notificationBuilder.setColor(Color.WHITE);
        notificationBuilder.setAutoCancel(true);
        notificationBuilder.setStyle(bigText);

        notificationManager = (android.app.NotificationManager) getActivity().getSystemService(Context.NOTIFICATION_SERVICE);

        // Creating an existing channel again has no effect, so this can run for every download;
        // its ID replaces the one given to the builder.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            String channelId = "Your_channel_id";
            NotificationChannel channel = new NotificationChannel(channelId, "file downloaded", NotificationManager.IMPORTANCE_DEFAULT);
            notificationManager.createNotificationChannel(channel);
            notificationBuilder.setChannelId(channelId);
        }
        // A random ID per notification keeps earlier download notifications from being replaced in
        // most cases.
        notificationManager.notify(random.nextInt(),notificationBuilder.build());
    }

    /**
     * Raises the poster's count in three places, each in its own transaction so concurrent posts
     * are not lost: the user's copy of their group membership, the group's member entry, and the
     * group total. A missing value counts as 0, so the first post writes "1". The three run
     * independently, so one may fail while others succeed; failures show only a toast.
     */
    public void incrementResourceCount(final ChatPost post){
        DatabaseReference savedRef = FirebaseDatabase.getInstance().getReference("/users/"+post.postedById+"/studyGroups/"
                + post.groupID +"/members/"+post.postedById+"/resourceCount");
        savedRef.runTransaction(new com.google.firebase.database.Transaction.Handler() {
            @Override
            public com.google.firebase.database.Transaction.Result doTransaction(MutableData mutableData) {
                // Transactions can call this handler more than once with fresh data, so the new
                // value is computed from mutableData each time.
                int value = 0;
                if(mutableData.getValue() != null)
                    value = Integer.parseInt(mutableData.getValue().toString());
                value = value + 1;
                // Stored as a string, e.g. "4" after "3"; decrementResourceCount writes the same
                // form.
                mutableData.setValue(value+"");
                return com.google.firebase.database.Transaction.success(mutableData);
            }

            @Override
            public void onComplete(DatabaseError databaseError, boolean b, DataSnapshot dataSnapshot) {
                if(databaseError != null){
                    Toast.makeText(getActivity(),"error occurred",Toast.LENGTH_SHORT).show();
                }
            }
        });
        savedRef = FirebaseDatabase.getInstance().getReference("/studyGroups/"+post.groupID+"/members/"+post.postedById+"/resourceCount");
        savedRef.runTransaction(new com.google.firebase.database.Transaction.Handler() {
            @Override
            public com.google.firebase.database.Transaction.Result doTransaction(MutableData mutableData) {
                int value = 0;
                if(mutableData.getValue() != null)
                    value = Integer.parseInt(mutableData.getValue().toString());
                value = value + 1;
                mutableData.setValue(value+"");
                return com.google.firebase.database.Transaction.success(mutableData);
            }

            @Override
            public void onComplete(DatabaseError databaseError, boolean b, DataSnapshot dataSnapshot) {
                if(databaseError != null){
                    Toast.makeText(getActivity(),"error occurred",Toast.LENGTH_SHORT).show();
                }
            }
        });
        savedRef = FirebaseDatabase.getInstance().getReference("/studyGroups/"+post.groupID+"/resourceCount");
        // Unlike the two member counters, the group total is stored as a number.
        savedRef.runTransaction(new com.google.firebase.database.Transaction.Handler() {
            @Override
            public com.google.firebase.database.Transaction.Result doTransaction(MutableData mutableData) {
                int value = 0;
                if(mutableData.getValue() != null)
                    value = Integer.parseInt(mutableData.getValue().toString());
                value = value + 1;
                // Written as a long, e.g. 7 after 6, matching decrementResourceCount's group
                // total.
                mutableData.setValue((long)value);
                return com.google.firebase.database.Transaction.success(mutableData);
            }

            @Override
            public void onComplete(DatabaseError databaseError, boolean b, DataSnapshot dataSnapshot) {
                if(databaseError != null){
                    Toast.makeText(getActivity(),"error occurred",Toast.LENGTH_SHORT).show();
                }
            }
        });
    }
}
