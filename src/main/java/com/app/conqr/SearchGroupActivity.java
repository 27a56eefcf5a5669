/*
 * Lets a signed-in user find study groups in one education area by name, then join or open one. A
 * search runs a live Realtime Database query filtered by the spinner's area, keeps groups whose
 * name contains the typed text, scores them by activity, ranks them and shows them in a
 * RecyclerView. A join click rereads the group, and only for a public group merges any saved
 * old-member profile with the current account. It then writes both the membership and the user's
 * copy of the group in one multi-path update, posts a join notice and opens the group screen. A
 * view click checks the user's copy of the group before opening it, and the current account comes
 * from shared preferences while subscribed group ids come from the launching intent.
 */
package com.app.conqr;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.firebase.client.Firebase;
import com.firebase.client.FirebaseError;
import com.google.android.material.snackbar.Snackbar;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.Query;
import com.google.firebase.database.ValueEventListener;
import com.google.gson.Gson;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.regex.Pattern;

import app.adapter.GroupAdapter;

import app.model.ChatPost;
import app.model.StudyGroup;
import app.model.UserAccount;
import app.model.UserProfile;

import app.util.DensityUtils;
import app.decoration.DividerDecoration;

/**
 * Acts as its own click listener, but only the search button is routed here; result clicks go
 * through the adapter's listener set in searchGroups.
 */
public class SearchGroupActivity extends AppCompatActivity implements Serializable, View.OnClickListener {

    Spinner areaSpinner;
    LinearLayout searchResultLayout, noResultLayout, mainLayout, progressLayout;
    Button searchButton;
    String[] areaOptions;
    EditText groupNameInput;
    UserAccount currentUser;
    private GroupAdapter groupAdapter;
    private RecyclerView recyclerView;
    /**
     * Result list shared with the adapter; it is cleared and refilled on a pending search, then
     * sorted and ranked in place.
     */
    List<StudyGroup> groups = new ArrayList<>();
    /**
     * Ids of groups the user already belongs to, read from the intent extra and used to mark
     * results as joined; passed on unchanged when this screen is relaunched.
     */
    public List<String> subscribedGroups = new ArrayList<>();
    private View rootView;
    /**
     * True between a search click and that search's first result; the listener only rebuilds the
     * list while it is true. Null until the first search.
     */
    Boolean searchPending;
    /**
     * The live query and its listener are kept together so the previous pair can be detached
     * before a new search and on destroy.
     */
    Query searchQuery;
    ValueEventListener searchListener;

    SharedPreferences userPrefs;
    SharedPreferences.Editor userPrefsEditor;
    /**
     * Member count of the last clicked result; joinGroup adds one before saving it under
     * groupMemberCount, while openGroup saves it as is.
     */
    long memberCount;
    /**
     * Group from the last view click, handed to the group screen by openGroup's callback.
     */
    StudyGroup clickedGroup;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_search_group);


        rootView = findViewById(android.R.id.content);
        recyclerView = findViewById(R.id.recyclerView);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        recyclerView.addItemDecoration(new DividerDecoration(this, DividerItemDecoration.VERTICAL));
        recyclerView.setHasFixedSize(true);

        // Unchecked cast of the extra that onOptionsItemSelected and openGroup fill by passing the
        // list as Serializable.
        subscribedGroups = (List<String>) getIntent().getSerializableExtra("SubscribedGroupList");
        userPrefs = getSharedPreferences("currentUserInfo", Context.MODE_PRIVATE);
        userPrefsEditor = userPrefs.edit();

        Gson gson = new Gson();
        // Account stored as JSON under currentUser; it must be present, since selectSavedArea and
        // every database path here read its fields.
        currentUser = gson.fromJson(userPrefs.getString("currentUser", null), UserAccount.class);

        setupToolbar();
        setupAreaSpinner();
        mainLayout = findViewById(R.id.main_layout);
        progressLayout = findViewById(R.id.lyt_progress);
        searchResultLayout = findViewById(R.id.search_result_layout);
        noResultLayout = findViewById(R.id.no_result_layout);
        searchButton = findViewById(R.id.search_group);
        searchButton.setOnClickListener(this);

        areaOptions = getResources().getStringArray(R.array.education_area);
        groupNameInput = findViewById(R.id.groupName);
        areaSpinner = findViewById(R.id.areaOfInterest);
        // Runs last because it needs areaOptions and areaSpinner, both assigned just above.
        selectSavedArea();
    }

    private void setupToolbar() {
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        getSupportActionBar().setTitle("Search group");
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        DensityUtils.setSystemBarColor(this, R.color.colorPrimary);
    }

    /**
     * Builds a notification-style chat post saying the user joined and writes it under the group's
     * chats and under the user's own chats in one update. Failures are only logged, since the
     * membership write has already succeeded by then.
     */
    private void postJoinMessage(StudyGroup activeGroup) {
        String groupId = activeGroup.groupID;
        String userName = currentUser.username;
        String userId = currentUser.userId;
        String message = userName + " joined the group";

        Calendar calendar = Calendar.getInstance();
        long millis = calendar.getTimeInMillis();
        ChatPost post = new ChatPost(userName, millis, message, groupId, userId);
        // Subtracting the post time from a fixed reference gives later posts smaller indexes, so
        // ascending order on timeOrderIndex lists newest first; posts at t and t+5000 ms get ref−t
        // and ref−t−5000.
        long refTime = Long.parseLong(getResources().getString(R.string.time_ref));
        post.timeOrderIndex = refTime - post.postedAtTime;
        // One random id keys the post at both paths, so the two copies share a chatId.
        post.chatId = UUID.randomUUID().toString();
        post.isNotification = true;

        Firebase firebase = new Firebase(getResources().getString(R.string.firebase_url));

        // Jackson turns the post's fields into a map that the Firebase client can write as a child
        // value.
        Map<String, Object> chatInfo = new ObjectMapper().convertValue(post, Map.class);

        Map<String, Object> updateData = new HashMap<>();
        updateData.put("chats/" + activeGroup.groupID + "/" + post.chatId, chatInfo);
        updateData.put("users/" + post.postedById + "/chats/" + activeGroup.groupID + "/" + post.chatId, chatInfo);

        firebase.updateChildren(updateData, new Firebase.CompletionListener() {
            @Override
            public void onComplete(FirebaseError firebaseError, Firebase firebaseRef) {
                if (firebaseError != null) {
                    Log.e("error", firebaseError.getMessage());
                }
            }
        });
    }

    /**
     * Looks for a profile kept under the group's oldMembers for this user so a returning member
     * keeps saved data, then joins. The progress view stays up until joinGroup finishes or fails.
     */
    private void fetchOldMemberAndJoin(StudyGroup activeGroup, UserAccount currentUser) {
        mainLayout.setVisibility(View.GONE);
        progressLayout.setVisibility(View.VISIBLE);

        FirebaseDatabase database = FirebaseDatabase.getInstance();
        DatabaseReference firebase = database.getReference().child("studyGroups/" + activeGroup.groupID + "/oldMembers/" + this.currentUser.userId);

        firebase.addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(@NonNull DataSnapshot dataSnapshot) {
                // An empty profile is used when no old entry exists.
                UserProfile profile = new UserProfile();
                if ((dataSnapshot.getValue()) != null) {
                    profile = dataSnapshot.getValue(UserProfile.class);
                }
                // These four fields come from the live account, overriding whatever the old entry
                // held.
                profile.email = currentUser.email;
                profile.username = currentUser.username;
                profile.userId = currentUser.userId;
                profile.areaOfInterest = currentUser.areaOfInterest;
                joinGroup(activeGroup, profile);
            }

            @Override
            public void onCancelled(@NonNull DatabaseError error) {
                // A cancelled read shows the form again with no message.
                mainLayout.setVisibility(View.VISIBLE);
                progressLayout.setVisibility(View.GONE);
            }
        });
    }

    /**
     * Writes the member entry under the group and the group copy under the user in one
     * updateChildren call, so both paths change together; the user's copy is what openGroup later
     * checks for access.
     */
    public void joinGroup(StudyGroup activeGroup, UserProfile newMember) {
        Firebase firebase = new Firebase(getResources().getString(R.string.firebase_url));

        Map<String, Object> memberInfo = new ObjectMapper().convertValue(newMember, Map.class);

        Map<String, Object> updateData = new HashMap<>();

        Map<String, Object> groupInfo = new ObjectMapper().convertValue(activeGroup, Map.class);
        updateData.put("studyGroups/" + activeGroup.groupID + "/members/" + newMember.userId, memberInfo);
        updateData.put("users/" + newMember.userId + "/studyGroups/" + activeGroup.groupID, groupInfo);

        firebase.updateChildren(updateData, new Firebase.CompletionListener() {
            @Override
            public void onComplete(FirebaseError firebaseError, Firebase firebaseRef) {
                if (firebaseError != null) {
                    mainLayout.setVisibility(View.VISIBLE);
                    progressLayout.setVisibility(View.GONE);
                    Toast.makeText(getApplicationContext(), "Error occurred", Toast.LENGTH_SHORT).show();
                } else {
                    // Only after both writes succeed is the join notice posted and the group
                    // opened; on error the form comes back with a toast.
                    postJoinMessage(activeGroup);
                    Toast.makeText(getApplicationContext(), "Joined " + activeGroup.groupName, Toast.LENGTH_SHORT).show();
                    // memberCount was copied from the clicked result, so a group listed with 4
                    // members is saved as 5.
                    memberCount += 1;
                    userPrefsEditor.putLong("groupMemberCount", memberCount);
                    userPrefsEditor.commit();
                    Intent intent = new Intent(getApplicationContext(), InsideGroupActivity.class);
                    intent.putExtra("GroupObj", activeGroup);
                    startActivity(intent);
                }
            }
        });
    }

    /**
     * Preselects the account's saved area by its index in areaOptions, which matches the spinner
     * because both come from education_area; with no saved area the default selection stays.
     */
    public void selectSavedArea() {
        String areaOfInterest = currentUser.areaOfInterest;
        if (areaOfInterest != null) {
            int position = Arrays.asList(areaOptions).indexOf(areaOfInterest);
            areaSpinner.setSelection(position);
        }
    }

    @Override
    public void onBackPressed() {
        startActivity(new Intent(getApplicationContext(), HomeActivity.class));
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (id == R.id.search_group) {
            // Trimming first means a blank or whitespace-only name counts as empty and no query
            // runs.
            String keyword = groupNameInput.getText().toString().trim();
            if (groupNameInput.getText().toString().trim().matches("")) {
                Toast.makeText(this, "Group Name is required.", Toast.LENGTH_SHORT).show();
            } else {
                // Set before the query is attached so its first result is treated as this search's
                // result.
                searchPending = true;
                searchGroups(keyword);
            }
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_search, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        // Opens a fresh search screen on top, passing the subscribed list along.
        if (id == R.id.action_search) {
            Intent intent = new Intent(getApplicationContext(), SearchGroupActivity.class);
            intent.putExtra("SubscribedGroupList", (Serializable) subscribedGroups);
            startActivity(intent);
        } else if (id == android.R.id.home) {
            // The up arrow starts home the same way back does.
            startActivity(new Intent(getApplicationContext(), HomeActivity.class));
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * The user's own copy of the group decides access. If it is absent, the search screen is
     * relaunched, and if present, the clicked group opens as listed, as the copy may lag behind.
     */
    public void openGroup(String groupID) {
        FirebaseDatabase firebase = FirebaseDatabase.getInstance();
        // Reads once the user's own copy of this group, keyed by group id.
        DatabaseReference usersRef = firebase.getReference().child("users/" + currentUser.userId + "/studyGroups/" + groupID);

        usersRef.addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(@NonNull DataSnapshot dataSnapshot) {
                if (dataSnapshot.getValue() == null) {
                    Toast.makeText(getApplicationContext(), "You don't have access to the group", Toast.LENGTH_SHORT).show();
                    Intent intent = new Intent(getApplicationContext(), SearchGroupActivity.class);
                    intent.putExtra("SubscribedGroupList", (Serializable) subscribedGroups);
                    startActivity(intent);
                } else {
                    // Saves the clicked result's count unchanged under groupMemberCount.
                    userPrefsEditor.putLong("groupMemberCount", memberCount);
                    userPrefsEditor.commit();
                    Intent intent = new Intent(getApplicationContext(), InsideGroupActivity.class);
                    // clickedGroup must be set by the click handler before openGroup runs, since
                    // the snapshot read here is not passed on.
                    intent.putExtra("GroupObj", clickedGroup);
                    startActivity(intent);
                }
            }

            @Override
            public void onCancelled(@NonNull DatabaseError error) {
                // A cancelled read restores the form.
                mainLayout.setVisibility(View.VISIBLE);
                progressLayout.setVisibility(View.GONE);
            }
        });
    }

    /**
     * Rereads the group from the server rather than using the listed copy, so the public flag
     * checked is the stored one. Public groups go on to fetchOldMemberAndJoin; private ones only
     * show a snackbar.
     */
    public void requestJoin(StudyGroup activeGroup) {
        FirebaseDatabase firebase = FirebaseDatabase.getInstance();
        DatabaseReference groupRef = firebase.getReference().child("/studyGroups/" + activeGroup.groupID);
        groupRef.addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(@NonNull DataSnapshot dataSnapshot) {
                StudyGroup group = dataSnapshot.getValue(StudyGroup.class);
                UserAccount currentUser = SearchGroupActivity.this.currentUser;
                if (group.isPublicFlag) {
                    fetchOldMemberAndJoin(group, currentUser);
                } else {
                    Snackbar.make(rootView,
                            group.groupName + " is a private group. Only group admin can add you.",
                            Snackbar.LENGTH_LONG).show();
                }
            }

            @Override
            public void onCancelled(@NonNull DatabaseError databaseError) {
                Toast.makeText(getApplicationContext(), "Error occurred", Toast.LENGTH_SHORT).show();
            }
        });
    }

    public void searchGroups(String searchKeyword) {
        // Hides the form and any earlier results and shows progress until the query reports.
        mainLayout.setVisibility(View.GONE);
        progressLayout.setVisibility(View.VISIBLE);
        searchResultLayout.setVisibility(View.GONE);
        noResultLayout.setVisibility(View.GONE);
        // The area filter is the spinner value at call time; the query compares it with each
        // group's educationalField.
        String areaOfInterest = areaSpinner.getSelectedItem().toString();

        FirebaseDatabase firebaseDatabase = FirebaseDatabase.getInstance();
        DatabaseReference studyGroupsRef = firebaseDatabase.getReference().child("studyGroups");

        ValueEventListener valueEventListener = new ValueEventListener() {
            @Override
            public void onDataChange(@NonNull DataSnapshot dataSnapshot) {
                // Later firings of this listener find the flag false, skip the rebuild, and
                // re-sort, re-rank and redisplay the current list.
                if (searchPending) {
                    groups.clear();
                    for (DataSnapshot ds : dataSnapshot.getChildren()) {
                        StudyGroup group;
                        // Chats, chat replies and QnA replies count once, questions, notes and
                        // resources twice, answers three times; 10 chats, 2 questions and 1 answer
                        // give 10 + 4 + 3 = 17 points.
                        group = ds.getValue(StudyGroup.class);
                        // weighted activity score used for ranking
                        group.points = (int) (group.chatCount + group.chatReplyCount + group.qnaReplyCount +
                                2L * (group.questionCount + group.noteCount) +
                                3L * group.answerCount + 2L * group.resourceCount);
                        // Pattern.quote makes the typed text match literally, and with
                        // CASE_INSENSITIVE and find() this is a substring test, so "bio" matches
                        // "Intro to Biology".
                        if (null != searchKeyword && Pattern.compile(Pattern.quote(searchKeyword), Pattern.CASE_INSENSITIVE)
                                .matcher(group.groupName).find()) {
                            // The id is the node key rather than a stored field, so it is filled
                            // in here.
                            group.groupID = ds.getKey();
                            if (subscribedGroups.contains(ds.getKey())) {
                                group.isJoined = true;
                            } else {
                                group.isJoined = false;
                            }

                            // The raw map is walked to count members; only a group with a members
                            // child is added, with memberCount set to that child's entry count.
                            Map<String, Object> keyData = (Map<String, Object>) ds.getValue();
                            for (Map.Entry<String, Object> entry : keyData.entrySet()) {
                                if (entry.getKey().matches("members")) {
                                    Map<String, Object> members = (Map<String, Object>) entry.getValue();
                                    group.memberCount = members.size();
                                    groups.add(group);
                                }
                            }

                        } else if (searchKeyword == null) {
                            // With no keyword every group in the area is kept, treated the same
                            // way as a name match.
                            group.groupID = ds.getKey();
                            if (subscribedGroups.contains(ds.getKey())) {
                                group.isJoined = true;
                            } else {
                                group.isJoined = false;
                            }

                            Map<String, Object> keyData = (Map<String, Object>) ds.getValue();
                            for (Map.Entry<String, Object> entry : keyData.entrySet()) {
                                if (entry.getKey().matches("members")) {
                                    Map<String, Object> members = (Map<String, Object>) entry.getValue();
                                    group.memberCount = members.size();
                                    groups.add(group);
                                }
                            }
                        }
                    }
                }
                // Sorts by points, highest first.
                Collections.sort(groups, (first, second) -> second.points - first.points);
                int groupCount = 0;
                for (StudyGroup group : groups) {
                    // Ranks are 1-based in sorted order: points 30, 17 and 5 get ranks 1, 2 and 3.
                    group.rank = ++groupCount;
                }
                searchPending = false;
                // Form and progress both stay hidden; exactly one of the two result layouts is
                // shown below.
                mainLayout.setVisibility(View.GONE);
                progressLayout.setVisibility(View.GONE);

                if (groups.size() == 0) {
                    searchResultLayout.setVisibility(View.GONE);
                    noResultLayout.setVisibility(View.VISIBLE);
                } else {
                    searchResultLayout.setVisibility(View.VISIBLE);
                    noResultLayout.setVisibility(View.GONE);
                }

                // A new adapter, with a new click listener, is made on every firing.
                groupAdapter = new GroupAdapter(groups, getApplicationContext());
                recyclerView.setAdapter(groupAdapter);
                groupAdapter.setClickListener(new GroupAdapter.GroupClickListener() {
                    @Override
                    public void onGroupClick(View view, StudyGroup group, int position) {
                        // The clicked view's tag tells the join and view buttons apart; these
                        // plain words make matches an exact comparison.
                        if (view.getTag() != null && view.getTag().toString().matches("join_group")) {
                            // Copied before the join path so joinGroup can add one to it.
                            memberCount = group.memberCount;
                            requestJoin(group);
                        } else if (view.getTag() != null && view.getTag().toString().matches("view_group")) {
                            //InsideGroupActivity
                            memberCount = group.memberCount;
                            // Set before openGroup, which reads it in its callback.
                            clickedGroup = group;
                            openGroup(group.groupID);
                        }
                    }
                });

            }

            //called if fetching data from firebase got cancelled
            @Override
            public void onCancelled(@NonNull DatabaseError databaseError) {
                // On cancel the form returns and neither result layout shows.
                mainLayout.setVisibility(View.VISIBLE);
                progressLayout.setVisibility(View.GONE);
                searchResultLayout.setVisibility(View.GONE);
                noResultLayout.setVisibility(View.GONE);
            }
        };
        // This listener stays attached after the first result, so it fires once now and again
        // whenever a matching group changes, until the next search or onDestroy removes it. The
        // query narrows by area on the server, and the name filter runs on the client.
        if (searchQuery != null) {
            // Detaching the old listener first keeps an earlier search from firing into the same
            // groups list.
            searchQuery.removeEventListener(searchListener);
        }
        searchQuery = studyGroupsRef.orderByChild("educationalField").equalTo(areaOfInterest);
        searchListener = valueEventListener;
        searchQuery.addValueEventListener(valueEventListener);
    }

    @Override
    protected void onDestroy() {
        if (searchQuery != null) {
            // Stops the live query from calling back into this activity's views once it is
            // destroyed.
            searchQuery.removeEventListener(searchListener);
        }
        super.onDestroy();
    }

    /**
     * Fills the area spinner from the education_area array, the same array selectSavedArea
     * indexes.
     */
    public void setupAreaSpinner() {
        Spinner inputSpinner = (Spinner) findViewById(R.id.areaOfInterest);
        ArrayAdapter<CharSequence> adapter = ArrayAdapter.createFromResource(this,
                R.array.education_area, android.R.layout.simple_spinner_item);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        inputSpinner.setAdapter(adapter);
    }
}
