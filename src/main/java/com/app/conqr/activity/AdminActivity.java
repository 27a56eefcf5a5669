/*
 * Admin screen that writes article records under the "stories" and "quotes" nodes. createStory and
 * createTip store a new record under a random UUID, using the typed article name and image name.
 * getResourceUri lists a Cloud Storage folder and collects each file's download URL into
 * newStory.imagePaths. updateStory and updateTip then read an existing record, sort the collected
 * paths by slide number, append them and write the whole record back. newStory and existingStory
 * carry state between these separate button actions, so a create or listing must come before the
 * matching update. Reads use FirebaseDatabase while writes go through the legacy Firebase client,
 * and each long action hides the form behind a progress layout until its callback runs.
 */
package com.app.conqr.activity;

import android.app.Service;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;

import app.model.Article;

import com.app.conqr.R;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.firebase.client.Firebase;
import com.firebase.client.FirebaseError;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;
import com.google.firebase.storage.FirebaseStorage;
import com.google.firebase.storage.ListResult;
import com.google.firebase.storage.StorageReference;

import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

public class AdminActivity extends AppCompatActivity implements View.OnKeyListener, View.OnClickListener
{
    LinearLayout mainLayout;
    LinearLayout progressLayout;
    EditText articleIdInput;
    EditText resourceInput;
    EditText articleNameInput;
    EditText articleImageInput;

    /**
     * Draft shared between steps: the create methods fill its name, image name and id,
     * getResourceUri fills its imagePaths, and the update methods read both the id and the paths.
     */
    Article newStory = new Article();
    /**
     * Holds the record loaded by loadStory or loadQuote; set to null at the start of each load and
     * replaced by the snapshot's value.
     */
    Article existingStory = new Article();

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_admin);

        FirebaseAuth mAuth = FirebaseAuth.getInstance();
        FirebaseDatabase firebaseDatabase = FirebaseDatabase.getInstance();
        DatabaseReference databaseReference = firebaseDatabase.getReference();

        mainLayout = findViewById(R.id.main_layout);
        progressLayout = findViewById(R.id.lyt_progress);

        articleIdInput = findViewById(R.id.articleIdText);
        resourceInput = findViewById(R.id.resourceText);
        articleNameInput = findViewById(R.id.articleNameText);
        articleImageInput = findViewById(R.id.articleImageText);
    }

    @Override
    public boolean onKey(View v, int keyCode, KeyEvent event)
    {
        // Returns false so no key event is consumed and normal key handling goes on.
        return false;
    }

    @Override
    public void onClick(View v)
    {
        switch (v.getId())
        {
            case R.id.signup_form:
                InputMethodManager imm = (InputMethodManager)getSystemService(Service.INPUT_METHOD_SERVICE);
                // getCurrentFocus is null when no view has focus, and then there is no window
                // token to hide the keyboard from.
                View focused = getCurrentFocus();
                if (focused != null)
                    imm.hideSoftInputFromWindow(focused.getWindowToken(), 0);
                break;
            default:
                break;
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        if (item.getItemId() == android.R.id.home)
        {
            // Up navigation closes this screen and returns to whatever is below it on the back
            // stack.
            finish();
        }

        else
            Toast.makeText(getApplicationContext(), item.getTitle(), Toast.LENGTH_SHORT).show();

        return super.onOptionsItemSelected(item);
    }

    /**
     * Empties all four text fields; called after each successful write or listing and after a
     * failed listing.
     */
    private void clearInputs()
    {
        articleIdInput.setText("");
        resourceInput.setText("");
        articleNameInput.setText("");
        articleImageInput.setText("");
    }



    public void getResourceUri(View view)
    {
        // matches("") on the trimmed text is true only for an empty string, so blank or
        // whitespace-only input is rejected.
        if (resourceInput.getText().toString().trim().matches(""))
            Toast.makeText(getApplicationContext(), "Enter baseurl", Toast.LENGTH_SHORT).show();
        else
        {
            String url = resourceInput.getText().toString().trim();
            // Drops paths from an earlier listing so the update methods append only this folder's
            // files.
            newStory.imagePaths.clear();
            FirebaseStorage firebaseStorage = FirebaseStorage.getInstance();

            // The trimmed input is used as a Storage path from the bucket root.
            StorageReference listRef = firebaseStorage.getReference(url);

            listRef.listAll().addOnSuccessListener(new OnSuccessListener<ListResult>() {
                @Override
                public void onSuccess(ListResult listResult)
                {
                    Toast.makeText(getApplicationContext(), "Call successful", Toast.LENGTH_SHORT).show();

                    // Clearing the inputs here also empties the path just used; the URLs collected
                    // from it are kept in newStory.
                    clearInputs();

                    // getItems holds only files directly under the path; subfolders are listed as
                    // prefixes and are not visited.
                    for (StorageReference item : listResult.getItems())
                    {
                        // Each download URL arrives in its own later callback, after the success
                        // toast; the update methods read imagePaths as it stands, so they include
                        // only the URLs that have arrived by then.
                        item.getDownloadUrl().addOnSuccessListener(new OnSuccessListener<Uri>()
                        {
                            @Override
                            public void onSuccess(Uri uri)
                            {
                                Log.i("", uri.toString());
                                newStory.imagePaths.add(uri.toString());
                            }
                        });
                    }
                }
            }).addOnFailureListener(new OnFailureListener() {
                @Override
                public void onFailure(@NonNull Exception e)
                {
                    Toast.makeText(getApplicationContext(), "Error occured in retrieving files", Toast.LENGTH_SHORT).show();
                    clearInputs();
                }
            });
        }
    }

    public void updateStory(View view)
    {
        // Targets the id set by the last createStory or createTip in this activity, not an id
        // typed into the form.
        String id = newStory.articleId;
        // The form stays hidden until loadStory's callback or the save's completion listener shows
        // it again.
        mainLayout.setVisibility(View.GONE);
        progressLayout.setVisibility(View.VISIBLE);
        loadStory(id);
    }

    private void loadStory(String id)
    {
        existingStory = null;
        FirebaseDatabase firebaseDatabase = FirebaseDatabase.getInstance();
        firebaseDatabase.getReference("/stories/" + id).addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(@NonNull com.google.firebase.database.DataSnapshot dataSnapshot) {

                existingStory = dataSnapshot.getValue(Article.class);
                // No story has this id before a create here, or after a tip was created last.
                if (existingStory == null)
                {
                    Toast.makeText(getApplicationContext(), "Story not found", Toast.LENGTH_SHORT).show();
                    mainLayout.setVisibility(View.VISIBLE);
                    progressLayout.setVisibility(View.GONE);
                    return;
                }

                // Only reached with a loaded record, so saveStory can append to its imagePaths.
                saveStory();

            }


            @Override
            public void onCancelled(DatabaseError error)
            {
                Toast.makeText(getApplicationContext(), "Error occurred", Toast.LENGTH_SHORT).show();
                mainLayout.setVisibility(View.VISIBLE);
                progressLayout.setVisibility(View.GONE);
            }
        });
    }

    public void updateTip(View view)
    {
        // Fixed quote id: tip updates always target this one record, not the id made by createTip.
        String id = "9594d06b-da12-45df-9a76-12bfbf883644";
        mainLayout.setVisibility(View.GONE);
        progressLayout.setVisibility(View.VISIBLE);
        loadQuote(id);
    }

    private void loadQuote(String id)
    {
        existingStory = null;
        FirebaseDatabase firebaseDatabase = FirebaseDatabase.getInstance();
        firebaseDatabase.getReference("/quotes/" + id).addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(@NonNull com.google.firebase.database.DataSnapshot dataSnapshot) {

                existingStory = dataSnapshot.getValue(Article.class);
                // Same guard as loadStory, applied to the quotes node.
                if (existingStory == null)
                {
                    Toast.makeText(getApplicationContext(), "Quote not found", Toast.LENGTH_SHORT).show();
                    mainLayout.setVisibility(View.VISIBLE);
                    progressLayout.setVisibility(View.GONE);
                    return;
                }

                saveQuote();

            }


            @Override
            public void onCancelled(DatabaseError error)
            {
                Toast.makeText(getApplicationContext(), "Error occurred", Toast.LENGTH_SHORT).show();
                mainLayout.setVisibility(View.VISIBLE);
                progressLayout.setVisibility(View.GONE);
            }
        });
    }

    private void saveStory()
    {
        // Orders image paths by the slide number between "Slide" and ".JPG"
        Comparator<String> stringComparator = new Comparator<String>()
        {
            @Override
            public int compare(String lhs, String rhs)
            {
                // Example: paths ending in Slide2.JPG and Slide10.JPG yield 2 and 10, so Slide2
                // sorts first, unlike plain string order. Each path must hold "Slide", then
                // digits, then ".JPG", or substring or parsing throws.
                return Integer.valueOf(lhs.substring(lhs.lastIndexOf("Slide") + 5, lhs.lastIndexOf(".JPG"))).compareTo(Integer.parseInt(rhs.substring(rhs.lastIndexOf("Slide") + 5, rhs.lastIndexOf(".JPG"))));
            }
        };

        // Sorts the shared list in place before it is copied onto the loaded record.
        Collections.sort(newStory.imagePaths, stringComparator);

        // New paths go after any already stored in the record, so the earlier images keep their
        // order at the front.
        existingStory.imagePaths.addAll(newStory.imagePaths);

        // Writes go through the legacy Firebase client at the URL from the firebase_url string
        // resource, while reads use FirebaseDatabase.
        Firebase firebase = new Firebase(getResources().getString(R.string.firebase_url));
        // Jackson turns the Article's properties into a map, the form that updateChildren takes.
        Map<String, Object> storyValues = new ObjectMapper().convertValue(existingStory, Map.class);

        Map<String, Object> updates = new HashMap<>();
        // A path key in updateChildren replaces the whole value at that path, so the record is
        // written back complete, keyed by the articleId stored inside it.
        updates.put("stories/" + existingStory.articleId, storyValues);

        firebase.updateChildren(updates, new Firebase.CompletionListener() {
            @Override
            public void onComplete(FirebaseError firebaseError, Firebase firebase)
            {
                // Both outcomes show the form again; only success clears the inputs.
                if (firebaseError != null)
                {
                    mainLayout.setVisibility(View.VISIBLE);
                    progressLayout.setVisibility(View.GONE);
                    Toast.makeText(AdminActivity.this, "Error occurred", Toast.LENGTH_SHORT).show();
                }
                else
                {
                    mainLayout.setVisibility(View.VISIBLE);
                    progressLayout.setVisibility(View.GONE);
                    Toast.makeText(AdminActivity.this, "Article Updated", Toast.LENGTH_SHORT).show();
                    clearInputs();
                }
            }
        });
    }

    /**
     * Same steps as saveStory, but the record is written under quotes instead of stories.
     */
    private void saveQuote()
    {
        // Orders image paths by the slide number between "Slide" and ".JPG"
        Comparator<String> stringComparator = new Comparator<String>()
        {
            @Override
            public int compare(String lhs, String rhs)
            {
                return Integer.valueOf(lhs.substring(lhs.lastIndexOf("Slide") + 5, lhs.lastIndexOf(".JPG"))).compareTo(Integer.parseInt(rhs.substring(rhs.lastIndexOf("Slide") + 5, rhs.lastIndexOf(".JPG"))));
            }
        };

        Collections.sort(newStory.imagePaths, stringComparator);

        existingStory.imagePaths.addAll(newStory.imagePaths);

        Firebase firebase = new Firebase(getResources().getString(R.string.firebase_url));
        Map<String, Object> storyValues = new ObjectMapper().convertValue(existingStory, Map.class);

        Map<String, Object> updates = new HashMap<>();
        updates.put("quotes/" + existingStory.articleId, storyValues);

        firebase.updateChildren(updates, new Firebase.CompletionListener() {
            @Override
            public void onComplete(FirebaseError firebaseError, Firebase firebase)
            {
                if (firebaseError != null)
                {
                    mainLayout.setVisibility(View.VISIBLE);
                    progressLayout.setVisibility(View.GONE);
                    Toast.makeText(AdminActivity.this, "Error occurred", Toast.LENGTH_SHORT).show();
                }
                else
                {
                    mainLayout.setVisibility(View.VISIBLE);
                    progressLayout.setVisibility(View.GONE);
                    Toast.makeText(AdminActivity.this, "Article Updated", Toast.LENGTH_SHORT).show();
                    clearInputs();
                }
            }
        });
    }

    public void createStory(View view)
    {
        // Cleared first so a new story is stored without image paths left from an earlier listing.
        newStory.imagePaths.clear();
        if(articleNameInput.getText().toString().trim().matches(""))
            Toast.makeText(getApplicationContext(), "Enter article name", Toast.LENGTH_SHORT).show();

        else if (articleImageInput.getText().toString().trim().matches(""))
            Toast.makeText(getApplicationContext(), "Enter image name", Toast.LENGTH_SHORT).show();

        else
        {
            newStory.articleName = articleNameInput.getText().toString().trim();
            newStory.imageName = articleImageInput.getText().toString().trim();

            mainLayout.setVisibility(View.GONE);
            progressLayout.setVisibility(View.VISIBLE);
            // A fresh random UUID on each call, so every tap makes a separate record; the id stays
            // in newStory for a later updateStory.
            newStory.articleId = UUID.randomUUID().toString();

            Firebase firebase = new Firebase(getResources().getString(R.string.firebase_url));
            Map<String, Object> storyValues = new ObjectMapper().convertValue(newStory, Map.class);

            Map<String, Object> updates = new HashMap<>();
            // Writes the new record at stories/<new id>, creating that child.
            updates.put("stories/" + newStory.articleId, storyValues);

            firebase.updateChildren(updates, new Firebase.CompletionListener() {
                @Override
                public void onComplete(FirebaseError firebaseError, Firebase firebase)
                {
                    // On error the form comes back with the inputs kept, so the same values can be
                    // sent again, each time under a new id.
                    if (firebaseError != null)
                    {
                        mainLayout.setVisibility(View.VISIBLE);
                        progressLayout.setVisibility(View.GONE);
                        Toast.makeText(AdminActivity.this, "Error occurred", Toast.LENGTH_SHORT).show();
                    }
                    else
                    {
                        mainLayout.setVisibility(View.VISIBLE);
                        progressLayout.setVisibility(View.GONE);
                        Toast.makeText(AdminActivity.this, "Story Created", Toast.LENGTH_SHORT).show();
                        clearInputs();
                    }
                }
            });
        }
    }

    /**
     * Same as createStory, but the record goes under quotes; updateTip does not use the id made
     * here.
     */
    public void createTip(View view)
    {
        newStory.imagePaths.clear();
        if(articleNameInput.getText().toString().trim().matches(""))
            Toast.makeText(getApplicationContext(), "Enter article name", Toast.LENGTH_SHORT).show();

        else if (articleImageInput.getText().toString().trim().matches(""))
            Toast.makeText(getApplicationContext(), "Enter image name", Toast.LENGTH_SHORT).show();

        else
        {
            newStory.articleName = articleNameInput.getText().toString().trim();
            newStory.imageName = articleImageInput.getText().toString().trim();

            mainLayout.setVisibility(View.GONE);
            progressLayout.setVisibility(View.VISIBLE);
            newStory.articleId = UUID.randomUUID().toString();

            Firebase firebase = new Firebase(getResources().getString(R.string.firebase_url));
            Map<String, Object> storyValues = new ObjectMapper().convertValue(newStory, Map.class);

            Map<String, Object> updates = new HashMap<>();
            updates.put("quotes/" + newStory.articleId, storyValues);

            firebase.updateChildren(updates, new Firebase.CompletionListener() {
                @Override
                public void onComplete(FirebaseError firebaseError, Firebase firebase)
                {
                    if (firebaseError != null)
                    {
                        mainLayout.setVisibility(View.VISIBLE);
                        progressLayout.setVisibility(View.GONE);
                        Toast.makeText(AdminActivity.this, "Error occurred", Toast.LENGTH_SHORT).show();
                    }
                    else
                    {
                        mainLayout.setVisibility(View.VISIBLE);
                        progressLayout.setVisibility(View.GONE);
                        Toast.makeText(AdminActivity.this, "Tip Created", Toast.LENGTH_SHORT).show();
                        clearInputs();
                    }
                }
            });
        }
    }
}
