/*
 * Shows the signed-in user's profile and activity totals. It reads the cached account JSON from
 * shared preferences and the group list passed in the intent, then reads the user's node in the
 * Firebase Realtime Database once. From that node it fills the profile text views and counts the
 * children of the answers, chatReplies, chats, notes, questions and studyGroups collections. While
 * the read is pending, the content and edit button are hidden behind a progress layout, and both
 * the success and failure paths show them again. The edit button, the delete action, up navigation
 * and back each start another activity; the group list is forwarded to the edit and phone
 * verification screens.
 */
package com.app.conqr;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.widget.NestedScrollView;

import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;
import com.google.gson.Gson;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import app.model.StudyGroup;
import app.model.UserAccount;
import app.util.AppInitializer;
import app.util.DensityUtils;

public class ViewProfileActivity extends AppCompatActivity implements Serializable, View.OnClickListener
{
    FloatingActionButton editProfileButton;
    TextView usernameView, emailView, phoneView, areaOfInterestView;
    TextView answersCountView, notesCountView, postsCountView, questionsCountView, groupsCountView, resourcesCountView;
    LinearLayout progressLayout;
    NestedScrollView contentScrollView;
    /**
     * True only while waiting for the snapshot; it keeps the counters from being added to a second
     * time.
     */
    Boolean loading = false;

    SharedPreferences userPrefs;
    /**
     * Account read from shared preferences in onCreate; only its userId is used here, to pick the
     * database node to read.
     */
    UserAccount currentUser;
    Gson gson = new Gson();

    /**
     * Replaced in onCreate by the "groupList" intent extra; this screen never reads its contents,
     * it only passes it on to the edit and phone verification screens.
     */
    List<StudyGroup> groupList = new ArrayList<>();

    /**
     * Instance fields start at zero and are added to only inside the loading branch of the
     * snapshot handler; chatCount feeds the posts view and sums the children of both chatReplies
     * and chats.
     */
    int answerCount, noteCount, chatCount, questionCount, groupCount, resourceCount;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_view_profile);

        userPrefs = getSharedPreferences("currentUserInfo", Context.MODE_PRIVATE);

        // The account must have been saved under "currentUser" beforehand, because loadProfile
        // reads its userId.
        String currentUserJson = userPrefs.getString("currentUser", null);

        currentUser = gson.fromJson(currentUserJson, UserAccount.class);

        Intent intent = getIntent();
        // Unchecked cast of the extra; the list is never inspected here, only put back into other
        // intents.
        groupList = (ArrayList<StudyGroup>) intent.getSerializableExtra("groupList");

        AppInitializer.initialize(this);
        FirebaseAuth mAuth = FirebaseAuth.getInstance();

        setupToolbar();
        // Called last because it starts the database read, and the callback writes into the views
        // that initViews looks up first.
        initViews();
    }

    private void setupToolbar()
    {
        Toolbar toolbar = findViewById(R.id.toolbar);
        toolbar.setNavigationIcon(R.drawable.ic_arrow_back);
        setSupportActionBar(toolbar);
        // Non-null here because setSupportActionBar has just installed the toolbar as the action
        // bar.
        getSupportActionBar().setTitle("View Profile");
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        DensityUtils.setSystemBarColor(this, R.color.colorPrimary);
    }

    private void initViews()
    {
        editProfileButton = findViewById(R.id.edit_profile);
        editProfileButton.setOnClickListener(this);

        usernameView = findViewById(R.id.username);
        emailView = findViewById(R.id.userEmail);
        phoneView = findViewById(R.id.phoneNumber);
        areaOfInterestView = findViewById(R.id.userAreaOfInterest);

        answersCountView = findViewById(R.id.noOfAnswers);
        notesCountView = findViewById(R.id.noOfNotes);
        postsCountView  = findViewById(R.id.noOfPosts);
        questionsCountView = findViewById(R.id.noOfQuestions);
        groupsCountView = findViewById(R.id.noOfGroups);
        resourcesCountView = findViewById(R.id.noOfResources);

        contentScrollView = findViewById(R.id.nested_content);
        progressLayout = findViewById(R.id.lyt_progress);

        // Set before loadProfile so the first snapshot passes the loading check; the content and
        // edit button stay hidden behind the progress layout until a callback reveals them.
        loading = true;
        contentScrollView.setVisibility(View.GONE);
        editProfileButton.setVisibility(View.GONE);
        progressLayout.setVisibility(View.VISIBLE);

        loadProfile();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        // No menu is inflated, so the toolbar shows no items; the up arrow still reaches
        // onOptionsItemSelected as android.R.id.home.
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        if (item.getItemId() == android.R.id.home)
        {
            // Up navigation starts HomeActivity as a new screen instead of finishing this one, the
            // same as onBackPressed.
            Intent goHome = new Intent(getApplicationContext(), HomeActivity.class);
            startActivity(goHome);
        }
        else {
            Toast.makeText(getApplicationContext(), item.getTitle(), Toast.LENGTH_SHORT).show();
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * Takes a View so it can act as a click handler; deletion goes through
     * PhoneVerificationActivity with the "deleteAccount" flag set and the group list passed along.
     */
    public void deleteAccount(View view)
    {
        Intent deactivationIntent = new Intent(getApplicationContext(), PhoneVerificationActivity.class);
        deactivationIntent.putExtra("deleteAccount", true);
        deactivationIntent.putExtra("groupList", (Serializable) groupList);
        startActivity(deactivationIntent);
    }

    @Override
    public void onBackPressed()
    {
        // super.onBackPressed is not called, so this activity is not finished; HomeActivity opens
        // on top of it.
        Intent goHome = new Intent(getApplicationContext(), HomeActivity.class);
        startActivity(goHome);
    }

    @Override
    public void onClick(View v) {
        // Only the edit button registers this listener here; any other id falls through with no
        // action.
        switch (v.getId())
        {
            case R.id.edit_profile:
                Intent intent = new Intent(getApplicationContext(), EditProfileActivity.class);
                intent.putExtra("groupList", (Serializable) groupList);
                startActivity(intent);
                break;
        }
    }

    /**
     * A single read of the node: the listener is called once and then dropped.
     */
    private void loadProfile()
    {
        final String id = currentUser.userId;

        FirebaseDatabase.getInstance().getReference("/users/" + id).addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(final DataSnapshot dataSnapshot) {

                // No node for this id (e.g. the account was removed): the screen opens as after a
                // failed read.
                if (dataSnapshot.getValue() == null)
                {
                    // Reuses the failure handler, which ignores its argument, so passing null only
                    // hides the progress layout and shows the fields as the layout left them.
                    onCancelled(null);
                }
                // Only the first snapshot fills the counters
                else if (loading)
                {

                    final UserAccount user = dataSnapshot.getValue(UserAccount.class);

                    // Read again as a raw map, the form Firebase gives for a node with children,
                    // so the child collections can be counted without model classes.
                    Map data = (Map) dataSnapshot.getValue();

                    Set keys = data.entrySet();

                    for (Object entry : keys)
                    {
                        // matches with these plain patterns, which hold no regex metacharacters,
                        // acts as an exact key comparison.
                        if (((Map.Entry) entry).getKey().toString().matches("answers")) {
                            Map answers = (Map)((Map.Entry) entry).getValue();
                            for (Object answer : answers.entrySet())
                            {
                                // Each child under answers is itself a map, and its size adds to
                                // answerCount. Example: two children holding 3 and 1 entries give
                                // answerCount 4.
                                Map replies = (Map)((Map.Entry) answer).getValue();

                                answerCount +=replies.size();
                            }
                        }
                        else if (((Map.Entry) entry).getKey().toString().matches("chatReplies"))
                        {
                            Map posts = (Map) ((Map.Entry) entry).getValue();

                            for (Object post : posts.entrySet())
                            {
                                // Same two-level count as answers, but the totals go into
                                // chatCount, which the chats branch also adds to.
                                Map replies = (Map)((Map.Entry) post).getValue();

                                chatCount +=replies.size();
                            }
                        }
                        else if (((Map.Entry) entry).getKey().toString().matches("chats"))
                        {
                            Map chats = (Map) ((Map.Entry) entry).getValue();

                            for (Object chat : chats.entrySet())
                            {
                                Map posts = (Map) ((Map.Entry) chat).getValue();

                                // Every post under every chat adds one to chatCount. Example: chat
                                // A with 3 posts, one holding a fileUri, and chat B with 2 posts
                                // give chatCount 5 and resourceCount 1.
                                chatCount += posts.size();

                                for (Object post : posts.entrySet())
                                {
                                    Map p = (Map)((Map.Entry) post).getValue();

                                    // Posts with an attached file or image count as resources
                                    if (p.containsKey("fileUri") || p.containsKey("imageUri"))
                                        resourceCount++;
                                }
                            }
                        }
                        else if (((Map.Entry) entry).getKey().toString().matches("notes"))
                        {
                            Map chapters = (Map) ((Map.Entry) entry).getValue();

                            for (Object chapter : chapters.entrySet())
                            {
                                // Each chapter map's size is its note count; a chapter with 4
                                // notes adds 4.
                                Map notes = (Map) ((Map.Entry) chapter).getValue();

                                noteCount += notes.size();
                            }
                        }
                        else if (((Map.Entry) entry).getKey().toString().matches("questions"))
                        {
                            // Layout is questions/<chapter>/<question>.
                            Map chapters = (Map) ((Map.Entry) entry).getValue();

                            for (Object chapter : chapters.entrySet())
                            {
                                Map questions = (Map) ((Map.Entry) chapter).getValue();

                                // Counts the questions in each chapter, not the chapters
                                // themselves.
                                questionCount += questions.size();
                            }
                        }
                        else if (((Map.Entry) entry).getKey().toString().matches("studyGroups"))
                        {
                            Map groups = (Map) ((Map.Entry) entry).getValue();

                            // Groups are direct children of studyGroups, so only one level is
                            // counted.
                            groupCount += groups.size();
                        }
                    }

                    // The snapshot key is the last segment of the read path, which is the same id
                    // used in the query.
                    user.userId = dataSnapshot.getKey();

                    areaOfInterestView.setText(user.areaOfInterest);
                    emailView.setText(user.email);
                    phoneView.setText(user.phone);
                    usernameView.setText(user.username);

                    // Concatenating with an empty string passes a String; setText with a bare int
                    // would be taken as a string resource id.
                    answersCountView.setText(""+answerCount);
                    notesCountView.setText(""+noteCount);
                    postsCountView.setText(""+chatCount);
                    questionsCountView.setText(""+questionCount);
                    groupsCountView.setText(""+groupCount);
                    resourcesCountView.setText(""+resourceCount);

                    loading = false;
                    contentScrollView.setVisibility(View.VISIBLE);
                    editProfileButton.setVisibility(View.VISIBLE);
                    progressLayout.setVisibility(View.GONE);
                }
            }

            @Override
            public void onCancelled(DatabaseError databaseError)
            {
                // Never reads databaseError, so it accepts the null passed from onDataChange; it
                // ends loading and reveals the content without filling any field.
                loading = false;
                contentScrollView.setVisibility(View.VISIBLE);
                editProfileButton.setVisibility(View.VISIBLE);
                progressLayout.setVisibility(View.GONE);
            }
        });

    }
}
