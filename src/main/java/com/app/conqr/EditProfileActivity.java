/*
 * Lets the user change their username, phone and area of interest. It loads the cached account
 * from shared preferences as JSON and fills the form from it. On the done action, saveProfile
 * checks the username, shows a progress panel and reads the user's study group keys. It then
 * fetches each group, and when the last answer arrives it calls pushUpdates. pushUpdates writes
 * username and area to the user node and to each group's member entry in one multi-path update.
 * The callbacks share saveRequested, groupIds and loadedGroupCount; on success the cached JSON is
 * rewritten and ViewProfileActivity is started with the received group list.
 */
package com.app.conqr;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import app.model.StudyGroup;
import app.model.UserAccount;

import com.firebase.client.Firebase;
import com.firebase.client.FirebaseError;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;
import com.google.gson.Gson;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import app.util.AppInitializer;
import app.util.DensityUtils;

/**
 * This Activity class allows the user to edit their profile
 * including Username, Phone Number, Area of Interest
 */
public class EditProfileActivity extends AppCompatActivity {


    /**
     * Private store "currentUserInfo" that holds the account JSON under the key "currentUser"; the
     * editor is reused by pushUpdates after a successful write.
     */
    SharedPreferences preferences;
    SharedPreferences.Editor preferencesEditor;


    EditText usernameField, emailField, phoneField;
    Spinner areaSpinner;
    String[] educationAreas;
    UserAccount currentUser, editedUser;
    /**
     * Number of group reads that have answered in the current save, compared against the user's
     * group count to detect the last answer.
     */
    long loadedGroupCount;
    LinearLayout mainLayout, progressLayout;
    /**
     * Keys of the groups the user belongs to, refilled on each save and turned into member paths
     * by pushUpdates.
     */
    public List<String> groupIds = new ArrayList<>();
    /**
     * True from the done tap until the group reads finish or fail; while false, pending listener
     * answers do nothing.
     */
    Boolean saveRequested = false;
    Gson gson = new Gson();
    /**
     * Received through the "groupList" extra and handed on unchanged to ViewProfileActivity after
     * saving.
     */
    List<StudyGroup> groups = new ArrayList<>();

    private void setupToolbar() {
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setTitle("Edit Profile");
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        DensityUtils.setSystemBarColor(this, R.color.colorPrimary);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_edit_profile);

        FirebaseAuth.getInstance();
        FirebaseDatabase.getInstance().getReference();

        preferences = getSharedPreferences("currentUserInfo", MODE_PRIVATE);
        preferencesEditor = preferences.edit();
        String json = preferences.getString("currentUser", null);
        currentUser = gson.fromJson(json, UserAccount.class);
        // The launching intent must carry this extra as an ArrayList of StudyGroup, or the cast
        // fails.
        groups = (ArrayList<StudyGroup>) getIntent().getSerializableExtra("groupList");
        AppInitializer.initialize(this);
        setupToolbar();
        setupAreaSpinner();
        areaSpinner = (Spinner) findViewById(R.id.areaOfInterest);

        usernameField = (EditText) findViewById(R.id.username);
        emailField = (EditText) findViewById(R.id.email);
        phoneField = (EditText) findViewById(R.id.phoneNumber);

        educationAreas = getResources().getStringArray(R.array.education_area);
        mainLayout = (LinearLayout) findViewById(R.id.main_layout);
        progressLayout = (LinearLayout) findViewById(R.id.lyt_progress);

        // Must run last, because it uses the fields, educationAreas and both layouts assigned
        // above, and the spinner adapter set by setupAreaSpinner.
        populateFields();


    }

    /*
    * Adds the done button as menu
    * */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_done, menu);
        return true;
    }

    /**
     * Action to be performed when user clicks on the options menu like back, home.
     * This function also takes care of triggering the saveProfile function to save
     * the profile to database
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                finish();
                break;
            default:
                // Any item other than home is treated as the done action. The flag is raised
                // before saveProfile so the first database answer is processed.
                saveRequested = true;
                saveProfile();
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * This function saves the profile of the user to the database
     * by first getting details from database and then updates on
     * the views & shared preferences.
     *
     */
    public void saveProfile() {

        // True only when the username is empty or only whitespace; for example "  " trims to "",
        // shows the toast and makes no database call.
        if (usernameField.getText().toString().trim().matches("")) {
            Toast.makeText(this, "Username is required.", Toast.LENGTH_SHORT).show();
        } else {
            mainLayout.setVisibility(View.GONE);
            progressLayout.setVisibility(View.VISIBLE);

            // Reads the user's studyGroups map once; its child keys are the ids of the groups the
            // user is in.
            FirebaseDatabase.getInstance().getReference().child("users/" + currentUser.userId + "/studyGroups").addListenerForSingleValueEvent(new ValueEventListener() {
                @Override
                public void onDataChange(DataSnapshot snapshot) {
                    // This flag makes only the first round after a save request reach pushUpdates.
                    if(saveRequested) {
                        // How many group reads must answer before pushing; with 3 groups,
                        // pushUpdates runs on the third answer.
                        long groupCount = snapshot.getChildrenCount();
                        loadedGroupCount = 0;
                        // Only the groups the user is in now; an earlier save's ids may be stale.
                        groupIds.clear();
                        // With no groups, it pushes at once with an empty groupIds, so only the
                        // user node is updated and the loop below runs zero times.
                        if (snapshot.getValue() == null) {
                            saveRequested = false;
                            pushUpdates();
                        }
                        for (DataSnapshot childSnapshot : snapshot.getChildren()) {

                            // Each group is read once, and its key is recorded when it answers;
                            // answers may arrive in any order.
                            FirebaseDatabase.getInstance().getReference().child("studyGroups/" + childSnapshot.getKey()).addListenerForSingleValueEvent(new ValueEventListener() {
                                @Override
                                public void onDataChange(DataSnapshot snapshot) {
                                    if (saveRequested) {
                                        loadedGroupCount++;
                                        groupIds.add(snapshot.getKey());
                                        // With groupCount 2, the first answer makes the count 1
                                        // and the second makes it 2, which triggers the push.
                                        // Clearing the flag first turns any later callback into a
                                        // no-op.
                                        if (loadedGroupCount == groupCount) {
                                            saveRequested = false;
                                            pushUpdates();
                                        }
                                    }
                                }

                                @Override
                                public void onCancelled(DatabaseError databaseError) {
                                    // A failed group read ends the save and restores the form
                                    // without a message; the other pending answers are then
                                    // ignored because the flag is false.
                                    saveRequested = false;
                                    mainLayout.setVisibility(View.VISIBLE);
                                    progressLayout.setVisibility(View.GONE);
                                }
                            });

                        }
                    }
                }
                @Override
                public void onCancelled(DatabaseError databaseError) {
                    saveRequested = false;
                    mainLayout.setVisibility(View.VISIBLE);
                    progressLayout.setVisibility(View.GONE);
                }
            });}
    }
    /**
     * This function sets up the area spinner by setting the data
     * source, creating adapter and then updating the spinner to
     * receive and handle user input
     *
     */
    public void setupAreaSpinner() {
        Spinner spinner = (Spinner) findViewById(R.id.areaOfInterest);
        ArrayAdapter<CharSequence> adapter = ArrayAdapter.createFromResource(this,
                R.array.education_area, android.R.layout.simple_spinner_item);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spinner.setAdapter(adapter);
    }
    /**
     * This function populates the values of the user's details
     * on to the views
     *
     */
    public void populateFields() {
        usernameField.setText(currentUser.username);
        emailField.setText(currentUser.email);
        phoneField.setText(currentUser.phone);
        if (currentUser.areaOfInterest != null) {

            // educationAreas comes from the same resource as the spinner adapter, so the index
            // matches the spinner position; a stored value missing from the array gives -1.
            int areaValue = Arrays.asList(educationAreas).indexOf(currentUser.areaOfInterest);

            areaSpinner.setSelection(areaValue);
        }
        mainLayout.setVisibility(View.VISIBLE);
        progressLayout.setVisibility(View.GONE);

    }

    /**
     * This function pushes all the updated user's details to
     * the database
     *
     */
    public void pushUpdates() {
        // Builds the edited account from the trimmed username and email, then sets area and phone
        // afterwards.
        editedUser = new UserAccount(usernameField.getText().toString().trim(), emailField.getText().toString().trim());
        editedUser.areaOfInterest = areaSpinner.getSelectedItem().toString();
        editedUser.phone = phoneField.getText().toString();

        // Writes go through the legacy Firebase client, rooted at the URL resource, while the
        // reads above use FirebaseDatabase.
        Firebase ref = new Firebase(getResources().getString(R.string.firebase_url));

        Map<String, Object> toUpdate = new HashMap<String, Object>();

        // Adds two paths per group; with 2 groups that makes 4 entries, plus the 2 user entries
        // below, and updateChildren applies all of them together.
        for (int j = 0; j < groupIds.size(); j++) {
            toUpdate.put("studyGroups/" + groupIds.get(j) + "/members/" + currentUser.userId + "/username", editedUser.username);
            toUpdate.put("studyGroups/" + groupIds.get(j) + "/members/" + currentUser.userId + "/areaOfInterest", editedUser.areaOfInterest);
        }


        // Only username and areaOfInterest are sent to the database; email and phone reach only
        // the cached JSON below.
        toUpdate.put("users/" + currentUser.userId + "/username", editedUser.username);
        toUpdate.put("users/" + currentUser.userId + "/areaOfInterest", editedUser.areaOfInterest);


        ref.updateChildren(toUpdate, new Firebase.CompletionListener() {
            @Override
            public void onComplete(FirebaseError firebaseError, Firebase firebase) {
                // On failure the form comes back and the cached account is left unchanged.
                if (firebaseError != null) {
                    mainLayout.setVisibility(View.VISIBLE);
                    progressLayout.setVisibility(View.GONE);
                    Toast.makeText(getApplicationContext(), "error occurred", Toast.LENGTH_SHORT).show();
                } else {
                    // Re-reads the cached JSON instead of reusing currentUser, so fields this
                    // screen does not edit keep their stored values and only the four edited ones
                    // are replaced.
                    String json = preferences.getString("currentUser", null);
                    UserAccount user = gson.fromJson(json, UserAccount.class);

                    user.username = editedUser.username;
                    user.email = editedUser.email;
                    user.phone = editedUser.phone;
                    user.areaOfInterest = editedUser.areaOfInterest;

                    json = gson.toJson(user);
                    preferencesEditor.putString("currentUser", json);
                    // commit writes synchronously, so the new JSON is stored before the next
                    // screen starts.
                    preferencesEditor.commit();

                    Toast.makeText(getApplicationContext(), "Successfully edited profile", Toast.LENGTH_SHORT).show();

                    // Opens the profile screen with the group list; this activity is not finished
                    // here.
                    Intent intent = new Intent(getApplicationContext(), ViewProfileActivity.class);
                    intent.putExtra("groupList", (Serializable) groups);
                    startActivity(intent);
                }
            }
        });

    }


}
