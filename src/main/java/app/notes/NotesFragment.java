/*
 * Shows a study group's notes in a list with a public view, a private view and an optional
 * bookmark-only mode, fed by a live Realtime Database listener on the group's notes path.
 * onCreateView reads the group, the signed-in user and the mode flags from the activity intent and
 * shared preferences, then resetList clears both lists and calls loadNotes. The listener in
 * loadNotes sorts each note into publicNotes or privateNotes and installs a NoteAdapter. The
 * needsReload flag gates that listener, so a list is rebuilt only after a reset or a toggle
 * change. Deleting removes images and database entries and flags the group count for refresh;
 * opening or adding a note swaps in AddNoteFragment.
 */
package app.notes;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.app.conqr.R;
import com.firebase.client.Firebase;
import com.firebase.client.FirebaseError;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.material.button.MaterialButtonToggleGroup;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.MutableData;
import com.google.firebase.database.Query;
import com.google.firebase.database.Transaction;
import com.google.firebase.database.ValueEventListener;
import com.google.firebase.storage.FirebaseStorage;
import com.google.gson.Gson;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

import app.adapter.NoteAdapter;
import app.model.Note;
import app.model.Notification;
import app.model.StudyGroup;
import app.model.UserAccount;

import app.util.AppInitializer;
import app.decoration.DividerDecoration;

/**
 * Implements View.OnClickListener only for the add-note button. The other taps arrive through the
 * NoteAdapter click listeners installed in loadNotes and showPrivateNotes.
 */
public class NotesFragment extends Fragment implements View.OnClickListener {

    /**
     * Set by newInstance and never cleared here, so it points at the most recently created
     * fragment.
     */
    static NotesFragment instance;
    /**
     * Number of public notes in the group found in the last reload. It is written to the group's
     * noteCount node only when the refreshNoteCount preference is set.
     */
    private long noteCount = 0;
    SharedPreferences noteInfoPrefs;
    SharedPreferences.Editor prefsEditor;
    private RecyclerView recyclerView;
    public StudyGroup group;
    LinearLayout progressLayout;
    ImageView addNoteButton;
    /**
     * Both lists are filled by the listener in loadNotes and are handed directly to the
     * NoteAdapter, so adding or removing entries also changes what the adapter shows.
     */
    List<Note> publicNotes = new ArrayList<>();
    List<Note> privateNotes = new ArrayList<>();
    RelativeLayout notesFrameLayout;
    MaterialButtonToggleGroup toggleGroup;
    public Notification notification;
    UserAccount currentUser;
    LinearLayout addNoteLayout;
    LinearLayout noNoteLayout, recyclerViewLayout;
    /**
     * Read from the activity intent in onCreateView, and treated as false when the extra is
     * missing.
     */
    public Boolean isBookmarkView;
    private NoteAdapter adapter;
    /**
     * Set true before each load. The listener rebuilds the lists only while this is true, then
     * sets it back to false, so later live updates are ignored until the next reset.
     */
    private Boolean needsReload;
    /**
     * Kept together with notesListener so that loadNotes and onDestroyView can detach the exact
     * listener they attached.
     */
    private Query notesQuery;
    private ValueEventListener notesListener;
    View rootView;

    public NotesFragment() {
        //Required empty public constructor
    }

    //Save the bookmark to the database if there is a bookmark change
    private void saveBookmark(Note note) {
        FirebaseDatabase fd = FirebaseDatabase.getInstance();
        // Overwrites the whole bookmarkedBy list for this note with the local copy, so the click
        // handlers must change that list before calling here.
        fd.getReference("notes/" + group.groupID + "/" + note.noteId + "/bookmarkedBy").setValue(note.bookmarkedBy).
                addOnSuccessListener(new OnSuccessListener<Void>() {
                    @Override
                    public void onSuccess(Void aVoid) {
                        //Success
                    }
                })
                .addOnFailureListener(new OnFailureListener() {
                    @Override
                    public void onFailure(@NonNull Exception e) {
                        // A failed write is only reported; the local bookmarkedBy list keeps the
                        // change the click handler made.
                        Toast.makeText(getActivity(), e.getMessage(), Toast.LENGTH_SHORT).show();
                    }
                });
    }

    /**
     * Hides the list behind the progress view until the listener's first callback swaps them back.
     */
    private void resetList() {
        notesFrameLayout.setVisibility(View.GONE);
        progressLayout.setVisibility(View.VISIBLE);
        recyclerView = (RecyclerView) rootView.findViewById(R.id.recyclerView);
        recyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));
        // The recycler view can be set up again on each reset. This check stops a second divider
        // decoration from being stacked on top of the first.
        if (recyclerView.getItemDecorationCount() == 0)
            recyclerView.addItemDecoration(new DividerDecoration(getActivity(), LinearLayoutManager.VERTICAL));
        recyclerView.setHasFixedSize(true);
        // Both lists must start empty because onDataChange only appends to them. Without the
        // clear, every reload would duplicate the notes.
        privateNotes.clear();
        publicNotes.clear();
        this.needsReload = true;
        loadNotes();
    }

    /**
     * Called to create the fragment; it also records the new fragment in the static field.
     */
    public static NotesFragment newInstance() {
        instance = new NotesFragment();
        return instance;
    }

    //Confirm the deletion action
    private void confirmDelete(Note note) {
        // The YES button calls deleteNote. CANCEL has no listener, so choosing it just closes the
        // dialog.
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle("Are you sure you want to delete the note?");
        builder.setPositiveButton(R.string.YES, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                //Delete the note
                deleteNote(note);
            }
        });
        builder.setNegativeButton(R.string.CANCEL, null);
        builder.show();
    }

    //Simulate a click on the note that is associated with the notification and open it
    private void openNoteFromNotification() {
        // Reads the note whose key is the notification's tagId once, from the current group's
        // notes path, without attaching a live listener.
        FirebaseDatabase.getInstance().getReference().child("/notes/" + group.groupID + "/" + notification.tagId)
                .addListenerForSingleValueEvent(new ValueEventListener() {
                    //If the note is not null, open it
                    @Override
                    public void onDataChange(@NonNull DataSnapshot dataSnapshot) {
                        if(dataSnapshot.getValue() == null) {
                            Toast.makeText(getContext(), "Note doesn't exist", Toast.LENGTH_SHORT).show();
                        }
                        else {
                            Note note = dataSnapshot.getValue(Note.class);
                            openNote(note, true);
                        }
                        // The extra is removed on both the success and the error path, so a later
                        // onCreateView does not open the same note again.
                        getActivity().getIntent().removeExtra("clickedNotif");
                    }

                    @Override
                    public void onCancelled(@NonNull DatabaseError databaseError) {
                        // Restores the list view after a failed read. The success path relies on
                        // openNote replacing the frame instead.
                        notesFrameLayout.setVisibility(View.VISIBLE);
                        progressLayout.setVisibility(View.GONE);
                        getActivity().getIntent().removeExtra("clickedNotif");
                    }

                });
    }

    //delete the note when the action is confirmed and call onNoteDeleted
    public void deleteNote(Note note) {
        //Show the progress
        notesFrameLayout.setVisibility(View.GONE);
        // Progress stays visible until updateChildren completes. Either the error branch or
        // resetList, reached through onNoteDeleted, hides it again.
        progressLayout.setVisibility(View.VISIBLE);
        //delete the stored images
        if (note.hasImages) {
            // Image deletes are started but not awaited, so the database entries are removed even
            // if an image delete later fails.
            deleteImages(note);
        }
        //delete from the database
        Firebase ref = new Firebase(getResources().getString(R.string.firebase_url));
        HashMap<String, Object> updates = new HashMap<>();
        // A null value in a multi-path update removes that path. This single call deletes the
        // group copy and the poster's copy of the note together.
        updates.put("notes/" + note.groupID + "/" + note.noteId, null);
        updates.put("users/" + note.postedById + "/notes/" + note.groupID + "/" + note.noteId, null);
        ref.updateChildren(updates, new Firebase.CompletionListener() {
            @Override
            public void onComplete(FirebaseError firebaseError, Firebase firebase) {
                if (firebaseError != null) {
                    Toast.makeText(getActivity(), "Error occurred", Toast.LENGTH_SHORT).show();
                    notesFrameLayout.setVisibility(View.VISIBLE);
                    progressLayout.setVisibility(View.GONE);
                } else {
                    // This is only reached after a successful delete. On error the list is shown
                    // again with nothing changed. Only public notes take part in the per-member
                    // counts.
                    if (note.isPublic) decrementNoteCounts(note);
                    onNoteDeleted(note);
                }
            }
        });

    }

    //Deleted any associated images
    public void deleteImages(Note note) {
        //delete all images
        for (int i = 0; i < note.imagePaths.size(); i++) {
            // Each entry in imagePaths is treated as a Storage URL. The result of each delete is
            // not checked.
            FirebaseStorage.getInstance().getReferenceFromUrl(note.imagePaths.get(i)).delete();
        }
    }

    public void showPrivateNotes() {
        // Entries whose showAd flag is set are dropped first, so the size check below counts only
        // real notes.
        Iterator<Note> iter = privateNotes.iterator();
        while(iter.hasNext()) {
            Note n = iter.next();
            if(n.showAd) {
                iter.remove();
            }
        }
        // An empty private list shows the empty-state layout and gets no filler entries.
        if (privateNotes.size() == 0) {
            noNoteLayout.setVisibility(View.VISIBLE);
            recyclerViewLayout.setVisibility(View.GONE);
        } else {
            noNoteLayout.setVisibility(View.GONE);
            recyclerViewLayout.setVisibility(View.VISIBLE);
            // For more than five notes a Note(true) is inserted at every fifth index. With 7
            // notes: x=5 inserts, giving 8 entries, and the loop ends at x=8. The filler sits at
            // index 5.
            if (privateNotes.size() > 5) {
                for (int x = 0; x < privateNotes.size(); x++) {
                    if (x != 0 && x % 5 == 0) {
                        privateNotes.add(x, new Note(true));
                    }
                }
            } else {
                // With one to five notes, a single Note(true) is appended at the end.
                privateNotes.add(new Note(true));
            }
        }
        // A new adapter replaces the previous one, so any click listener set on the old adapter
        // stops firing.
        adapter = new NoteAdapter(privateNotes, getActivity());
        recyclerView.setAdapter(adapter);
        //Listener for clicking on a note
        adapter.setClickListener(new NoteAdapter.NoteClickListener() {
            @Override
            public void onItemClick(View view, Note note, int position) {
                // Actions are chosen by the tag string on the tapped view. A view with no tag, or
                // a tag that matches none of the branches, does nothing.
                if (view.getTag() != null && view.getTag().toString().matches("view_note")) {
                    openNote(note, true);
                }
                //Add the user's UserID that marked
                else if (view.getTag() != null && view.getTag().toString().matches("note_bookmarked")) {
                    // Adds the user only if absent, so repeated taps never store duplicate ids. A
                    // null list leaves the note unchanged and nothing is saved.
                    if (note.bookmarkedBy != null && !note.bookmarkedBy.contains(currentUser.userId)) {
                        note.bookmarkedBy.add(currentUser.userId);
                        saveBookmark(note);
                    }
                } else if (view.getTag() != null && view.getTag().toString().matches("note_unbookmarked")) {
                    // Removes the user only if present; otherwise no write is made.
                    if (note.bookmarkedBy != null && note.bookmarkedBy.contains(currentUser.userId)) {
                        note.bookmarkedBy.remove(currentUser.userId);
                        saveBookmark(note);
                    }
                } else if (view.getTag() != null && view.getTag().toString().matches("share_note")) {
                    // Builds a plain-text share of the title and description followed by a footer
                    // string, and lets the system chooser pick the target app.
                    Intent sendIntent = new Intent();
                    sendIntent.setAction(Intent.ACTION_SEND);
                    sendIntent.setType("text/plain");
                    String text = note.title + "\n" + note.description + "\n\n" + getResources().getString(R.string.share_footer_msg);
                    sendIntent.putExtra(Intent.EXTRA_SUBJECT, "Chat from group: " + group.groupName);
                    sendIntent.putExtra(Intent.EXTRA_TEXT, text);
                    startActivity(Intent.createChooser(sendIntent, "Share via"));
                } else if (view.getTag() != null && view.getTag().toString().matches("delete_note")) {
                    confirmDelete(note);
                }
            }
        });
    }

    /**
     * Both content layouts are hidden until the listener decides which one to show.
     */
    public void loadNotes() {
        noNoteLayout.setVisibility(View.GONE);
        recyclerViewLayout.setVisibility(View.GONE);

        //Load the notes from the database
        final Boolean bookmarkOnly = isBookmarkView;
        // One live listener at a time: the one from the previous load is removed first.
        if (notesListener != null) notesQuery.removeEventListener(notesListener);
        // Ordering by timeOrderIndex makes getChildren return the notes in ascending
        // timeOrderIndex order, and that is the order the lists are built in.
        notesQuery = FirebaseDatabase.getInstance().getReference("/notes/" + group.groupID).orderByChild("timeOrderIndex");
        // addValueEventListener keeps the listener attached, so onDataChange runs on every later
        // change under the group's notes. The needsReload check filters those later calls.
        notesListener = notesQuery.addValueEventListener(new ValueEventListener() {
            @Override
            public void onDataChange(@NonNull DataSnapshot dataSnapshot) {
                List<Note> notesArray = new ArrayList<>(); //temp array to hold all notes when onDataChange() is triggered
                if (needsReload) {
                    // The mode is read from bookmarkOnly, captured when loadNotes was called, not
                    // from the field at callback time.
                    if (bookmarkOnly) {
                        for (DataSnapshot noteSnapshot : dataSnapshot.getChildren()) {
                            Note note = noteSnapshot.getValue(Note.class);
                            note.noteId = noteSnapshot.getKey();
                            // notesArray collects every public note, bookmarked or not. It exists
                            // only to give the group-wide public count in bookmark mode.
                            if (note.isPublic) notesArray.add(note);
                            if (note.bookmarkedBy != null && note.bookmarkedBy.contains(currentUser.userId)) {
                                note.isBookmarked = true;
                                // Private notes are kept only when the current user posted them.
                                // Private notes from other members never reach either list.
                                if (!note.isPublic && note.postedById.equals(currentUser.userId)) {
                                    privateNotes.add(note);
                                } else if (note.isPublic) {
                                    publicNotes.add(note);
                                }
                            }
                            // The delete button is enabled only on the current user's own notes,
                            // whatever their visibility.
                            if (note.postedById.equals(currentUser.userId))
                                note.showDeleteBtn = true;
                        }
                    } else {
                        // In the normal view, every public note and the user's own private notes
                        // are listed. The bookmark check only sets the isBookmarked flag.
                        for (DataSnapshot noteSnapshot : dataSnapshot.getChildren()) {
                            Note note = noteSnapshot.getValue(Note.class);
                            note.noteId = noteSnapshot.getKey();
                            if (note.bookmarkedBy != null && note.bookmarkedBy.contains(currentUser.userId)) {
                                note.isBookmarked = true;
                                if (!note.isPublic && note.postedById.equals(currentUser.userId)) {
                                    privateNotes.add(note);
                                } else if (note.isPublic) {
                                    publicNotes.add(note);
                                }
                            } else {
                                // Resets the flag explicitly so the adapter can tell a bookmarked
                                // note from one that is not.
                                note.isBookmarked = false;
                                if (!note.isPublic && note.postedById.equals(currentUser.userId)) {
                                    privateNotes.add(note);
                                } else if (note.isPublic) {
                                    publicNotes.add(note);

                                }
                            }
                            if (note.postedById.equals(currentUser.userId))
                                note.showDeleteBtn = true;
                        }
                    }

                    // The empty state looks at publicNotes only, because this callback always
                    // shows the public list.
                    if (publicNotes.size() == 0) {
                        noNoteLayout.setVisibility(View.VISIBLE);
                        recyclerViewLayout.setVisibility(View.GONE);

                    } else {
                        noNoteLayout.setVisibility(View.GONE);
                        recyclerViewLayout.setVisibility(View.VISIBLE);
                    }
                    //Update the note count
                    if(bookmarkOnly) {
                        // Both branches yield the number of public notes in the group. In bookmark
                        // mode publicNotes holds only bookmarked notes, so notesArray supplies the
                        // full count. The count is taken before filler entries are inserted.
                        noteCount = notesArray.size();
                    } else {
                        noteCount = publicNotes.size();
                    }
                    // onNoteDeleted sets this flag after a public note is removed, so the stored
                    // group noteCount is overwritten only on the first reload after such a delete.
                    if (noteInfoPrefs.getBoolean("refreshNoteCount", false) == true) {
                        FirebaseDatabase.getInstance().getReference("/studyGroups/" + group.groupID + "/noteCount").setValue(noteCount);
                    }
                    // The flag is cleared after every rebuild, even when no write was made. commit
                    // writes the preference synchronously.
                    prefsEditor.putBoolean("refreshNoteCount", false);
                    prefsEditor.commit();

                    // Swaps the progress view for the list once the data is in.
                    notesFrameLayout.setVisibility(View.VISIBLE);
                    progressLayout.setVisibility(View.GONE);
                    // Same filler rule as in showPrivateNotes. For 12 public notes, fillers land
                    // at index 5 and then index 10, giving 14 entries.
                    if (publicNotes.size() > 5) {
                        for (int x = 0; x < publicNotes.size(); x++) {
                            if (x != 0 && x % 5 == 0) {
                                publicNotes.add(x, new Note(true));
                            }
                        }
                    } else {
                        // This also runs when publicNotes is empty, so the adapter then holds one
                        // Note(true) while the empty-state layout is visible.
                        publicNotes.add(new Note(true));
                    }

                    // A new adapter is built per rebuild. The click handling below mirrors the one
                    // in showPrivateNotes.
                    adapter = new NoteAdapter(publicNotes, getActivity());
                    recyclerView.setAdapter(adapter);

                    adapter.setClickListener(new NoteAdapter.NoteClickListener() {
                        @Override
                        public void onItemClick(View view, Note note, int position) {
                            if (view.getTag() != null && view.getTag().toString().matches("view_note")) {
                                openNote(note, true);
                            }
                            //Add the user's UserID that marked
                            else if (view.getTag() != null && view.getTag().toString().matches("note_bookmarked")) {
                                if (note.bookmarkedBy != null && !note.bookmarkedBy.contains(currentUser.userId)) {
                                    note.bookmarkedBy.add(currentUser.userId);
                                    saveBookmark(note);
                                }
                            } else if (view.getTag() != null && view.getTag().toString().matches("note_unbookmarked")) {
                                if (note.bookmarkedBy != null && note.bookmarkedBy.contains(currentUser.userId)) {
                                    note.bookmarkedBy.remove(currentUser.userId);
                                    saveBookmark(note);
                                }
                            } else if (view.getTag() != null && view.getTag().toString().matches("share_note")) {
                                Intent sendIntent = new Intent();
                                sendIntent.setAction(Intent.ACTION_SEND);
                                sendIntent.setType("text/plain");
                                String text = note.title + "\n" + note.description + "\n\n" + getResources().getString(R.string.share_footer_msg);
                                sendIntent.putExtra(Intent.EXTRA_SUBJECT, "Chat from group: " + group.groupName);
                                sendIntent.putExtra(Intent.EXTRA_TEXT, text);
                                startActivity(Intent.createChooser(sendIntent, "Share via"));
                            } else if (view.getTag() != null && view.getTag().toString().matches("delete_note")) {
                                confirmDelete(note);
                            }
                        }
                    });
                }
                // Cleared on every callback, including calls that skipped the rebuild, so only the
                // first callback after a reset fills the lists.
                needsReload = false;
            }

            @Override
            public void onCancelled(@NonNull DatabaseError databaseError) {
                // On a cancelled listen the list view is shown again, with whatever the lists held
                // before.
                Toast.makeText(getActivity(), "Error occurred", Toast.LENGTH_SHORT).show();
                notesFrameLayout.setVisibility(View.VISIBLE);
                progressLayout.setVisibility(View.GONE);
            }
        });

    }

    @Override
    public void onClick(View view) {
        // Only the add-note button is registered here. openNote with false opens AddNoteFragment
        // for a new note.
        switch (view.getId()) {
            case R.id.addNoteBtn:
                //launch add fragment
                openNote(null, false);
                break;
        }
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        rootView = inflater.inflate(R.layout.fragment_notes, container, false);

        // The layout must be inflated first; every later findViewById call goes through rootView.
        addNoteButton = (ImageView) rootView.findViewById(R.id.addNoteBtn);
        addNoteButton.setOnClickListener(this);
        toggleGroup = rootView.findViewById(R.id.toggleGroup);
        // The callback ignores checkedId and isChecked and branches on the group's current checked
        // button. Any check change therefore either filters the private list or fully reloads the
        // public list.
        toggleGroup.addOnButtonCheckedListener(new MaterialButtonToggleGroup.OnButtonCheckedListener() {
            @Override
            public void onButtonChecked(MaterialButtonToggleGroup group, int checkedId, boolean isChecked) {
                // showPrivateNotes works on the privateNotes list filled by the last load; it does
                // not query the database.
                if (group.getCheckedButtonId() == R.id.privateNoteBtn) showPrivateNotes();
                else {
                    privateNotes.clear();
                    publicNotes.clear();
                    needsReload = true;
                    loadNotes();
                }
            }
        });
        // The group must be read before resetList, because loadNotes and openNoteFromNotification
        // build their paths from group.groupID.
        group = (StudyGroup) getActivity().getIntent().getSerializableExtra("GroupObj");
        // Only a notification whose tag equals the note_tag string opens a note. The lookup is
        // asynchronous and runs alongside the normal list load.
        notification = (Notification)getActivity().getIntent().getSerializableExtra("clickedNotif");
        if (notification != null && notification.tag.equals(getResources().getString(R.string.note_tag))) {
            openNoteFromNotification();
        }
        // Holds the refreshNoteCount flag that links onNoteDeleted to the next reload.
        noteInfoPrefs = getActivity().getSharedPreferences("noteInfo", Context.MODE_PRIVATE);
        prefsEditor = noteInfoPrefs.edit();
        SharedPreferences currentUserInfoPrefs = getActivity().getSharedPreferences("currentUserInfo", Context.MODE_PRIVATE);
        Gson gson = new Gson();
        // The signed-in user is stored as Gson JSON. loadNotes and the click handlers compare its
        // userId against note fields.
        String jsonText = currentUserInfoPrefs.getString("currentUser", null);
        currentUser = gson.fromJson(jsonText, UserAccount.class);
        AppInitializer.initialize(getActivity());

        notesFrameLayout = (RelativeLayout) rootView.findViewById(R.id.notes_frame_layout);
        progressLayout = (LinearLayout) rootView.findViewById(R.id.lyt_progress); //To notify that the user is loading the notes
        // A missing extra becomes false on the next line, so the later Boolean checks do not unbox
        // a null.
        isBookmarkView = (Boolean) getActivity().getIntent().getSerializableExtra("isBookmarkViewOn");
        isBookmarkView = isBookmarkView == null ? false : isBookmarkView;
        addNoteLayout = (LinearLayout) rootView.findViewById(R.id.addNoteLayout);
        noNoteLayout = (LinearLayout) rootView.findViewById(R.id.no_note_layout);
        recyclerViewLayout = (LinearLayout) rootView.findViewById(R.id.recycler_view_layout);
        // Bookmark mode hides the add-note controls; the normal mode shows them.
        if (isBookmarkView) {
            addNoteLayout.setVisibility(View.GONE);
        } else {
            addNoteLayout.setVisibility(View.VISIBLE);
        }
        // Runs last, after every view, the group and the user are set, since loadNotes needs all
        // of them.
        resetList();
        return rootView;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Detaches the live listener so no callbacks touch the views after they are gone.
        if (notesListener != null) notesQuery.removeEventListener(notesListener);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Each time the fragment resumes, the public button is checked. When this changes the
        // checked button, the toggle callback reloads the public list.
        toggleGroup.check(R.id.publicNoteBtn);
    }

    //How to deal after a note has been deleted
    public void onNoteDeleted(Note note) {
        //refresh the note count. Only necessary if the note is public
        if (note.isPublic) {
            // Marks the group count for rewrite. The next loadNotes callback writes the freshly
            // counted public total and clears the flag.
            prefsEditor.putBoolean("refreshNoteCount", true);
            prefsEditor.commit();
        }
        // Switches the toggle back to the public view before the reset, so the rebuilt list
        // matches the selected button.
        toggleGroup.check(R.id.publicNoteBtn);
        //Reset the list
        Toast.makeText(getActivity(), "Note deleted", Toast.LENGTH_SHORT).show();
        // Clears both lists and attaches a fresh listener, so the deleted note disappears from the
        // new data.
        resetList();
    }

    /**
     * Runs two independent transactions: one on the poster's own copy of the group's member count,
     * one on the group's member entry. Either can fail without affecting the other, and each
     * failure only shows a toast.
     */
    public void decrementNoteCounts(Note note) {
        //Decrement the user's own count
        FirebaseDatabase.getInstance().getReference("/users/" + note.postedById + "/studyGroups/" + note.groupID + "/members/" + note.postedById + "/noteCount")
                .runTransaction(new Transaction.Handler() {
                    @Override
                    public Transaction.Result doTransaction(MutableData mutableData) {
                        // A missing value counts as zero, so decrementing a node that does not
                        // exist stores -1.
                        int currentValue = 0;
                        if (mutableData.getValue() != null) {
                            currentValue = Integer.parseInt(mutableData.getValue().toString());
                        }
                        // The count is stored as a string. For example, a value of 3 is parsed and
                        // written back as "2". A value that is not an integer string makes
                        // parseInt throw inside the transaction.
                        mutableData.setValue("" + (currentValue - 1));
                        return Transaction.success(mutableData);
                    }

                    @Override
                    public void onComplete(DatabaseError databaseError, boolean b, DataSnapshot dataSnapshot) {
                        if (databaseError != null) {
                            Toast.makeText(getActivity(), "error occurred", Toast.LENGTH_SHORT).show();
                        }
                    }
                });
        // Same decrement as above, applied to the group-level member record instead of the user's
        // copy.
        FirebaseDatabase.getInstance().getReference("/studyGroups/" + note.groupID + "/members/" + note.postedById + "/noteCount")
                .runTransaction(new Transaction.Handler() {
                    @Override
                    public Transaction.Result doTransaction(MutableData mutableData) {
                        int currentValue = 0;
                        if (mutableData.getValue() != null) {
                            currentValue = Integer.parseInt(mutableData.getValue().toString());
                        }
                        mutableData.setValue("" + (currentValue - 1));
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

    //To view and edit the content of the note
    public void openNote(Note note, boolean isView) {
        // One method serves both viewing an existing note and adding a new one; the isView
        // argument tells AddNoteFragment which mode to use.
        Fragment addNoteFrag = new AddNoteFragment();
        // The note is placed on the activity intent only when viewing. When adding, no noteObj
        // extra is written here.
        if (isView) {
            //pass the note object as intent
            getActivity().getIntent().putExtra("noteObj", note);
        }
        // The group is passed under the key groupObj. This differs in case from the GroupObj key
        // read in onCreateView.
        getActivity().getIntent().putExtra("groupObj", group);
        Bundle args = new Bundle();
        // AddNoteFragment receives the mode through its arguments bundle and the note and group
        // through the activity intent.
        args.putBoolean("isView", isView);
        addNoteFrag.setArguments(args);
        FragmentTransaction transaction = getActivity().getSupportFragmentManager().beginTransaction();
        // Replaces the notes frame with AddNoteFragment and adds the change to the back stack, so
        // Back returns to the list.
        transaction.replace(R.id.notes_frame_layout, addNoteFrag, "FragmentAddNote");
        transaction.addToBackStack(null);
        transaction.commit();
    }
}
