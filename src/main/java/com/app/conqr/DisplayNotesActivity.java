/*
 * Lists the user's personal notes from personalNotes/<userId> and lets each one be opened, shared
 * or deleted. initViews reads the stored user, binds the views, shows progress, clears notes and
 * calls loadNotes. loadNotes reads the node once, builds the adapter and routes row taps by view
 * tag. A delete goes through confirmDelete to deleteNote, which removes the note's images and its
 * node, and on success runs initViews again so the list is rebuilt from scratch.
 */
package com.app.conqr;

import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.firebase.client.Firebase;
import com.firebase.client.FirebaseError;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;
import com.google.firebase.storage.FirebaseStorage;
import com.google.firebase.storage.StorageReference;
import com.google.gson.Gson;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import app.adapter.NoteAdapter;

import app.decoration.DividerDecoration;

import app.model.Note;
import app.model.UserAccount;

import app.util.AppInitializer;

import app.util.DensityUtils;

public class DisplayNotesActivity extends AppCompatActivity implements View.OnClickListener {

    private RecyclerView recyclerView;

    //Model variables
    private NoteAdapter noteAdapter;
    /**
     * Read from preferences in initViews; its userId forms both the read path and the delete path.
     */
    UserAccount currentUser;

    //Layout references
    ImageView addNoteBtn;
    RelativeLayout notesFrameLayout;
    LinearLayout progressLayout, noNoteLayout, recyclerViewLayout;

    //Adapter data
    List<Note> notes = new ArrayList<>();

    private void initViews() {
        addNoteBtn = findViewById(R.id.addNoteBtn);
        addNoteBtn.setOnClickListener(this);

        //Gets the GSON stored user data from SharedPreferences
        SharedPreferences prefs = getSharedPreferences("currentUserInfo", MODE_PRIVATE);
        Gson gson = new Gson();
        String userString = prefs.getString("currentUser", null);
        currentUser = gson.fromJson(userString, UserAccount.class);

        notesFrameLayout = findViewById(R.id.notes_frame_layout);
        progressLayout = findViewById(R.id.lyt_progress);
        noNoteLayout = findViewById(R.id.no_note_layout);
        recyclerViewLayout = findViewById(R.id.recycler_view_layout);

        // Progress stays up until loadNotes returns, and the empty-state layout stays hidden until
        // the note count is known.
        showProgress(Boolean.TRUE);

        noNoteLayout.setVisibility(View.GONE);

        recyclerView = findViewById(R.id.recyclerView);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        // initViews runs again after each delete, so the divider is added only the first time
        // rather than once per reload.
        if (recyclerView.getItemDecorationCount() == 0)
            recyclerView.addItemDecoration(new DividerDecoration(this, LinearLayoutManager.VERTICAL));
        recyclerView.setHasFixedSize(true);

        // Cleared because the same notes list is refilled on every reload.
        notes.clear();
        loadNotes();
    }

    private void setupToolbar() {
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setTitle("Notes");
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        DensityUtils.setSystemBarColor(this, R.color.colorPrimary);
    }

    /**
     * The note is deleted only on YES; CANCEL has no listener and just closes the dialog.
     */
    private void confirmDelete(final Note note) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle("Are you sure you want to delete the note?");
        builder.setPositiveButton(R.string.YES, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                deleteNote(note);
            }
        });
        builder.setNegativeButton(R.string.CANCEL, null);
        builder.show();
    }

    public void showProgress(Boolean show) {
        if (show) {
            notesFrameLayout.setVisibility(View.GONE);
            progressLayout.setVisibility(View.VISIBLE);
        } else {
            notesFrameLayout.setVisibility(View.VISIBLE);
            progressLayout.setVisibility(View.GONE);
        }
    }

    @Override
    public void onBackPressed() {
        Intent intent = new Intent(getApplicationContext(), HomeActivity.class);
        startActivity(intent);
    }

    @Override
    public void onClick(View view) {
        if (view.getId() == R.id.addNoteBtn) {
            Intent intent = new Intent(getApplicationContext(), CreateNoteActivity.class);
            // A new note is started with isView false; a tapped row starts the same activity with
            // isView true and a noteObj.
            intent.putExtra("isView", false);
            startActivity(intent);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_display_notes);

        setupToolbar();
        initViews();
        AppInitializer.initialize(this);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            Intent intent = new Intent(getApplicationContext(), HomeActivity.class);
            startActivity(intent);
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        return true;
    }

    public void deleteNote(Note note) {
        showProgress(Boolean.TRUE);
        // Image deletes are started without waiting for their results, before the database update
        // is sent.
        if (note.hasImages) {
            deleteImages(note);
        }

        // Uses the legacy Firebase client with the URL from the firebase_url string resource,
        // while loadNotes reads through FirebaseDatabase.
        Firebase ref = new Firebase(getResources().getString(R.string.firebase_url));

        Map<String, Object> updateMap = new HashMap<>();
        // A null value in updateChildren removes the node at personalNotes/<userId>/<noteId>.
        updateMap.put("personalNotes/" + currentUser.userId + "/" + note.noteId, null);

        ref.updateChildren(updateMap, new Firebase.CompletionListener() {
            @Override
            public void onComplete(FirebaseError firebaseError, Firebase firebase) {
                if (firebaseError != null) {
                    Toast.makeText(getApplicationContext(), "Error occurred", Toast.LENGTH_SHORT).show();
                    showProgress(Boolean.FALSE);
                } else {
                    Toast.makeText(getApplicationContext(), "Note deleted", Toast.LENGTH_SHORT).show();
                    // On success initViews rebuilds the screen by clearing and reloading notes; on
                    // error only the progress layout is hidden.
                    initViews();
                }
            }
        });
    }

    public void deleteImages(Note note) {
        // Each imagePaths entry is a storage URL that is turned into a reference and deleted; the
        // delete results are not observed.
        for (int i = 0; i < note.imagePaths.size(); i++) {
            StorageReference itemRef = FirebaseStorage.getInstance().getReferenceFromUrl(note.imagePaths.get(i));
            itemRef.delete();
        }
    }

    public void loadNotes() {
        DatabaseReference notesRef = FirebaseDatabase.getInstance().getReference("/personalNotes/" + currentUser.userId);
        notesRef.addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {
                // Each child key becomes noteId, and isIndieNote marks notes that come from this
                // personal node.
                for (DataSnapshot itemSnapshot : dataSnapshot.getChildren()) {
                    Note note = itemSnapshot.getValue(Note.class);
                    note.noteId = itemSnapshot.getKey();
                    note.isIndieNote = true;

                    notes.add(note);
                }

                // The empty check runs before the Note(TRUE) entries are added, so it counts only
                // real notes.
                if (notes.size() == 0) {
                    noNoteLayout.setVisibility(View.VISIBLE);
                    recyclerViewLayout.setVisibility(View.GONE);
                } else {
                    noNoteLayout.setVisibility(View.GONE);
                    recyclerViewLayout.setVisibility(View.VISIBLE);
                }

                showProgress(Boolean.FALSE);

                // More than 5 notes get a Note(TRUE) entry at every nonzero index divisible by 5,
                // checked against the growing list; for example, 10 notes get one at 5 (size 11)
                // and one at 10 (size 12). Five or fewer, including none, get one at the end.
                if (notes.size() > 5) {
                    for (int i = 0; i < notes.size(); i++) {
                        if (i != 0 && i % 5 == 0) {
                            notes.add(i, new Note(Boolean.TRUE));
                        }
                    }
                }
                else {
                    notes.add(new Note(Boolean.TRUE));
                }

                noteAdapter = new NoteAdapter(notes, getApplicationContext());
                recyclerView.setAdapter(noteAdapter);

                noteAdapter.setClickListener(new NoteAdapter.NoteClickListener() {
                    @Override
                    public void onItemClick(View view, Note note, int position) {
                        // The tag of the tapped view picks the action: view_note opens the note,
                        // share_note sends its text and delete_note asks for confirmation. An
                        // untagged view does nothing.
                        if (view.getTag() != null && view.getTag().toString().matches("view_note")) {
                            Intent intent = new Intent(getApplicationContext(), CreateNoteActivity.class);
                            intent.putExtra("isView", true);
                            intent.putExtra("noteObj", note);
                            startActivity(intent);
                        } else if (view.getTag() != null && view.getTag().toString().matches("share_note")) {
                            Intent sendIntent = new Intent();
                            sendIntent.setAction(Intent.ACTION_SEND);
                            sendIntent.setType("text/plain");
                            // The shared text is the title, a newline, the description, a blank
                            // line and the share_footer_msg_indie_note footer, and the title is
                            // also sent as the subject.
                            String shareBodyText = note.title + "\n" + note.description + "\n\n" + getResources().getString(R.string.share_footer_msg_indie_note);
                            sendIntent.putExtra(Intent.EXTRA_SUBJECT, note.title);
                            sendIntent.putExtra(Intent.EXTRA_TEXT, shareBodyText);
                            startActivity(Intent.createChooser(sendIntent, "Share via"));
                        } else if (view.getTag() != null && view.getTag().toString().matches("delete_note")) {
                            confirmDelete(note);
                        }
                    }
                });
            }

            @Override
            public void onCancelled(DatabaseError firebaseError) {
                // A failed read shows an error and reveals the frame without setting an adapter.
                Toast.makeText(getApplicationContext(), "Error occurred", Toast.LENGTH_SHORT).show();
                showProgress(Boolean.FALSE);
            }
        });
    }
}
