/*
 * Runs one screen that either creates a new study group or edits an existing one, chosen by
 * whether the launching intent carries a "GroupObj" extra. onCreate restores the signed-in user
 * from shared preferences and binds the views. It then either fills the form from the passed group
 * or preselects the user's own area in the spinner. The menu's done item routes to createGroup or
 * updateGroup. Each checks the name, swaps the form for a progress view and writes one multi-path
 * Firebase update, so the group appears both under studyGroups and under the user's own node. On
 * success, creation opens InsideGroupActivity directly, while an update first posts a notification
 * chat through saveGroupUpdate, which then opens it.
 */
package com.app.conqr;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.firebase.client.Firebase;
import com.firebase.client.FirebaseError;
import com.google.firebase.database.FirebaseDatabase;
import com.google.gson.Gson;

import java.io.Serializable;
import java.util.Arrays;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import app.util.AppInitializer;
import app.model.ChatPost;
import app.model.StudyGroup;
import app.model.UserAccount;
import app.util.DensityUtils;

public class CreateGroup extends AppCompatActivity implements Serializable, View.OnClickListener
{

    /**
     * Set from the intent extra on every onCreate, so null means create mode. Being static, it is
     * shared by all instances of this activity, and fillFormFromGroup, updateGroup and
     * saveGroupUpdate all read it.
     */
    public static StudyGroup group;
    EditText descriptionField, nameField;
    /**
     * Built from the form fields in createGroup or updateGroup. The Firebase completion callbacks
     * read it for the toast text and pass it on as the "GroupObj" extra.
     */
    StudyGroup newGroup;
    CheckBox publicCheckBox;
    String[] educationAreas;
    LinearLayout progressLayout, mainLayout;
    Spinner areaSpinner;
    UserAccount currentUser;

    SharedPreferences prefs;
    SharedPreferences.Editor prefsEditor;
    /**
     * Decided once in onCreate by whether group is null. onOptionsItemSelected uses it to pick
     * updateGroup or createGroup.
     */
    Boolean editMode=false;

    private void setupToolbar() {
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setTitle("Create a new group");
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        DensityUtils.setSystemBarColor(this, R.color.colorPrimary);
    }

    /**
     * Only updateGroup's success callback calls this, so group and newGroup are already set. It
     * writes a notification post under the group's chats and under the poster's own chats copy, in
     * one updateChildren call.
     */
    private void saveGroupUpdate()
    {
        String groupID, postedBy, postedById;
        groupID = group.groupID;
        postedBy = currentUser.username;
        postedById = currentUser.userId;
        String myText = currentUser.username+" modified the group details";
        long timeNow = Calendar.getInstance().getTimeInMillis();
        final ChatPost chat = new ChatPost(postedBy,timeNow,myText,groupID,postedById);
        String timeRef = getResources().getString(R.string.time_ref);
        // The index is the time_ref resource minus the post time, so a later post gets a smaller
        // index. For example, with a reference of 1000, posts at 400 and 700 get 600 and 300.
        // Long.parseLong throws if the resource text is not a whole number.
        long timeOrderIndex = Long.parseLong(timeRef) - chat.postedAtTime;
        chat.timeOrderIndex = timeOrderIndex;
        chat.chatId = UUID.randomUUID().toString();
        chat.isNotification = true;

        Firebase myFirebaseRef = new Firebase(this.getResources().getString(R.string.firebase_url));
        // Jackson turns the post's properties into a map, so it can be a value in the multi-path
        // update.
        Map<String, Object> chatValues = new ObjectMapper().convertValue(chat, Map.class);
        Map<String, Object> multiData = new HashMap();
        // Both paths go in one updateChildren call, so the two copies are written together or the
        // callback gets an error.
        multiData.put("chats/"+group.groupID+"/"+chat.chatId, chatValues);
        multiData.put("users/"+chat.postedById+"/chats/"+group.groupID+"/"+chat.chatId, chatValues);
        myFirebaseRef.updateChildren(multiData, new Firebase.CompletionListener()
        {
            @Override
            public void onComplete(FirebaseError firebaseError, Firebase firebase)
            {
                // On failure the form is shown again so the user can retry. This callback shows no
                // toast.
                if (firebaseError != null)
                {
                    mainLayout.setVisibility(View.VISIBLE);
                    progressLayout.setVisibility(View.GONE);
                }
                else
                {
                        Toast.makeText(getApplicationContext(), "Updated " + newGroup.groupName + " details", Toast.LENGTH_SHORT).show();
                        Intent myIntent = new Intent(getApplicationContext(), InsideGroupActivity.class);
                        myIntent.putExtra("GroupObj", newGroup);
                        // The group screen receives newGroup, rebuilt from the form, rather than
                        // the group object this screen was opened with.
                        startActivity(myIntent);
                }
            }
        });

    }

    /**
     * Registered on publicCheckBox. It hides the soft keyboard only when the clicked view's id is
     * create_group_form.
     */
    @Override
    public void onClick(View v)
    {
        int id = v.getId();
        if(id == R.id.create_group_form)
        {
            InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), 0);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.create_group);
       // set group
        group = (StudyGroup) getIntent().getSerializableExtra("GroupObj");
        FirebaseDatabase.getInstance().getReference();

        setupToolbar();
        setupAreaSpinner();

        // The "currentUserInfo" file holds the signed-in user as Gson JSON under "currentUser".
        // The same editor later stores groupMemberCount.
        prefs = getSharedPreferences("currentUserInfo", Context.MODE_PRIVATE);
        prefsEditor = prefs.edit();

        //setup current user
        Gson gsonCur = new Gson();
        String json = prefs.getString("currentUser", null);
        currentUser = gsonCur.fromJson(json, UserAccount.class);


        AppInitializer.initialize(this);
        // Loaded from the same array resource the spinner adapter uses, so an index in this array
        // equals a spinner position.
        educationAreas = getResources().getStringArray(R.array.education_area);

        descriptionField = (EditText)findViewById(R.id.groupDescription);
        nameField = (EditText)findViewById(R.id.groupName);
        publicCheckBox = (CheckBox)findViewById(R.id.isPublic);
        mainLayout = (LinearLayout)findViewById(R.id.main_layout);
        progressLayout = (LinearLayout)findViewById(R.id.lyt_progress);
        areaSpinner = (Spinner)findViewById(R.id.areaOfInterest);

        publicCheckBox.setOnClickListener(this);

        // fillFormFromGroup needs the views and educationAreas, which is why this branch runs only
        // after they are set above.
        if (group !=null)
        {
            editMode = true;

            fillFormFromGroup();

        }else {
            editMode = false;
            if (currentUser.areaOfInterest != null) {

                //get the position of the current user's interest & select
                int position = Arrays.asList(educationAreas).indexOf(currentUser.areaOfInterest);
                areaSpinner.setSelection(position);
            }
        }

    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        getMenuInflater().inflate(R.menu.menu_done, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        int id = item.getItemId();

        // Up/home closes the screen. Every other item is treated as the done action.
        if (id == android.R.id.home)
        {
            finish();
        }
        else
        {
            if (editMode)
            {
                updateGroup();
            }
            else
            {
                createGroup();
            }

        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * Rejects a name that is empty after trimming. Otherwise it builds a new group whose only
     * member is the creator, keyed by user id. The group then goes to both the shared and the
     * per-user path in one call.
     */
    public void createGroup()
    {
        if(nameField.getText().toString().trim().matches(""))
        {
            Toast.makeText(this, "Group Name is required.", Toast.LENGTH_SHORT).show();
        }
        else
        {
            mainLayout.setVisibility(View.GONE);
            progressLayout.setVisibility(View.VISIBLE);
            String educationalField, groupName, groupDescription;
            UserAccount createdBy = currentUser;
            educationalField = areaSpinner.getSelectedItem().toString();
            groupName = nameField.getText().toString().trim();
            groupDescription = descriptionField.getText().toString().trim();

            //get studygroup object with created by account
            newGroup = new StudyGroup(educationalField, groupName, groupDescription, publicCheckBox.isChecked());
            newGroup.createdById = createdBy.userId;
            // A random UUID becomes the group's key in both paths and is carried in the intent to
            // the next screen.
            newGroup.groupID = UUID.randomUUID().toString();
            newGroup.createdAtTime = Calendar.getInstance().getTimeInMillis();

            String timeRef = getResources().getString(R.string.time_ref);
            // Same reverse ordering as for chat posts: a later creation time gives a smaller
            // index.
            long timeOrderIndex = Long.parseLong(timeRef) - newGroup.createdAtTime;
            newGroup.timeOrderIndex = timeOrderIndex;

            //send to FB
            Firebase myFirebaseRef = new Firebase(this.getResources().getString(R.string.firebase_url));

            ObjectMapper oMapper = new ObjectMapper();
            // object -> Map
            Map<String, Object> groupValues = oMapper.convertValue(newGroup, Map.class);
            Map<String, Object> memberValues = oMapper.convertValue(createdBy, Map.class);
            Map<String, Object> multiData = new HashMap();
            Map<String, Object> members = new HashMap();

            members.put(createdBy.userId, memberValues);

            // The members map is added after the group is converted, so it becomes a nested child
            // in both written copies.
            groupValues.put("members",members);

            multiData.put("studyGroups/"+newGroup.groupID, groupValues);
            multiData.put("users/" + createdBy.userId + "/studyGroups/" + newGroup.groupID, groupValues);

            myFirebaseRef.updateChildren(multiData, new Firebase.CompletionListener() {
                @Override
                public void onComplete(FirebaseError firebaseError, Firebase firebase) {
                    if (firebaseError != null) {
                        mainLayout.setVisibility(View.VISIBLE);
                        progressLayout.setVisibility(View.GONE);
                        Toast.makeText(getApplicationContext(), "Error occurred", Toast.LENGTH_SHORT).show();
                    } else {
                        Toast.makeText(getApplicationContext(), "Created " + newGroup.groupName, Toast.LENGTH_SHORT).show();
                        // After a successful creation the member count starts at 1, the creator.
                        // commit writes synchronously.
                        prefsEditor.putLong("groupMemberCount",1);
                        prefsEditor.commit();
                        Intent myIntent = new Intent(getApplicationContext(), InsideGroupActivity.class);
                        myIntent.putExtra("GroupObj", newGroup);
                        startActivity(myIntent);

                    }
                }
            });


        }


    }

    /**
     * Reuses group.groupID and writes only four fields in each copy. Other children such as
     * members, createdAtTime and timeOrderIndex are left as stored. newGroup holds only the form
     * values, the id and the current user's id.
     */
    public void updateGroup()
    {
        if(nameField.getText().toString().trim().matches(""))
        {
            Toast.makeText(this, "Group Name is required.", Toast.LENGTH_SHORT).show();
        }
        else
        {
            mainLayout.setVisibility(View.GONE);
            progressLayout.setVisibility(View.VISIBLE);
            String educationalField, groupName, groupDescription;
            UserAccount createdBy = currentUser;
            educationalField = areaSpinner.getSelectedItem().toString();
            groupName = nameField.getText().toString().trim();
            groupDescription = descriptionField.getText().toString().trim();

            //get studygroup object with created by account
            newGroup = new StudyGroup(educationalField, groupName, groupDescription, publicCheckBox.isChecked());
            newGroup.createdById = createdBy.userId;
            newGroup.groupID = group.groupID;

            //update firebase
            Firebase myFirebaseRef = new Firebase(this.getResources().getString(R.string.firebase_url));

            Map<String, Object> multiData = new HashMap();
            multiData.put("studyGroups/"+newGroup.groupID + "/educationalField", educationalField);
            multiData.put("studyGroups/"+newGroup.groupID + "/groupDescription", groupDescription);
            multiData.put("studyGroups/"+newGroup.groupID + "/groupName", groupName);
            multiData.put("studyGroups/"+newGroup.groupID + "/isPublicFlag", publicCheckBox.isChecked());

            // The per-user copy written is the current user's own node, keyed by
            // currentUser.userId.
            multiData.put("users/"+createdBy.userId + "/studyGroups/"+newGroup.groupID + "/educationalField", educationalField);
            multiData.put("users/"+createdBy.userId + "/studyGroups/"+newGroup.groupID + "/groupDescription", groupDescription);
            multiData.put("users/"+createdBy.userId + "/studyGroups/"+newGroup.groupID + "/groupName", groupName);
            multiData.put("users/"+createdBy.userId + "/studyGroups/"+newGroup.groupID + "/isPublicFlag", publicCheckBox.isChecked());

            myFirebaseRef.updateChildren(multiData, new Firebase.CompletionListener() {
                @Override
                public void onComplete(FirebaseError firebaseError, Firebase firebase) {
                    if (firebaseError != null) {
                        mainLayout.setVisibility(View.VISIBLE);
                        progressLayout.setVisibility(View.GONE);
                        Toast.makeText(getApplicationContext(), "Error occurred", Toast.LENGTH_SHORT).show();
                    } else {
                        // Navigation waits for saveGroupUpdate, which opens the group screen only
                        // after its notification post is written.
                        saveGroupUpdate();

                    }
                }
            });


        }


    }

    public void setupAreaSpinner()
    {
        // This local spinner looks up the same view id as the areaSpinner field, which onCreate
        // binds after this runs.
        Spinner areaSpinner = (Spinner) findViewById(R.id.areaOfInterest);
        // Create an ArrayAdapter using the string array and a default spinner layout
        ArrayAdapter<CharSequence> adapter = ArrayAdapter.createFromResource(this,
                R.array.education_area, android.R.layout.simple_spinner_item);
        // Specify the layout to use when the list of choices appears
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        // Apply the adapter to the spinner
        areaSpinner.setAdapter(adapter);
    }

    /**
     * Copies the stored group into the form and selects its field in the spinner. The position
     * comes from educationAreas, which shares the spinner's array. It then shows the form and
     * hides the progress view.
     */
    public void fillFormFromGroup() {

        descriptionField.setText(group.groupDescription);
        nameField.setText(group.groupName);
        publicCheckBox.setChecked(group.isPublicFlag);

        int position = Arrays.asList(educationAreas).indexOf(group.educationalField);
        areaSpinner.setSelection(position);

        mainLayout.setVisibility(View.VISIBLE);
        progressLayout.setVisibility(View.GONE);

    }
}
