/*
 * Shows the signed-in user's study groups and opens the one tapped. onCreate reads the stored
 * user, sets up the toolbar and calls initViews, which starts loadGroups. loadGroups reads the
 * group ids under users/<uid>/studyGroups once, then reads each group from studyGroups/<id>. It
 * collects the found groups in groups until every read has returned, then hands the list to
 * populateAdapter. A row tap stores the group and its member count in fields, and loadGroup checks
 * the user's membership entry before starting InsideGroupActivity with that group. The fields
 * currentGroup, memberCount and loadedGroups are shared between these asynchronous callbacks.
 */
package com.app.conqr;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.widget.NestedScrollView;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.gms.auth.api.Auth;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;
import com.google.firebase.messaging.FirebaseMessaging;
import com.google.gson.Gson;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import app.adapter.GroupAdapter;

import app.decoration.DividerDecoration;

import app.model.Notification;
import app.model.StudyGroup;
import app.model.UserAccount;

import app.util.AppInitializer;

import app.util.DensityUtils;

public class DisplayGroupListActivity extends AppCompatActivity implements Serializable, View.OnClickListener {
    private ActionBar actionBar;
    private Toolbar toolbar;
    private RecyclerView recyclerView;
    private GroupAdapter groupAdapter;
    /**
     * Set true by initViews and false once the list has been handed to populateAdapter; the
     * membership callback in loadGroups only processes its snapshot while this is true.
     */
    private Boolean loading;

    private View rootView;
    public String userId;
    /**
     * Written by every group read in loadGroups and again by a row tap; loadGroup sends whatever
     * it holds at the moment its access check returns.
     */
    StudyGroup currentGroup;

    //Layout references
    LinearLayout groupListLayout, progressLayout, noGroupLayout;
    RelativeLayout recyclerViewLayout;

    //Group variables
    List<StudyGroup> groups = new ArrayList<>();
    /**
     * Ids of the groups whose data was found, kept free of duplicates by the contains check in
     * loadGroups.
     */
    public List<String> groupIds = new ArrayList<>();
    /**
     * Number of group reads that have returned, reset to 0 for each membership snapshot and
     * compared with its child count to tell when all reads are done.
     */
    long loadedGroups;

    //Notification variables
    public Notification clickedNotif = new Notification();

    //GSON data
    Gson gson = new Gson();

    //SharedPreferences
    SharedPreferences prefs;
    /**
     * One editor, reused by loadGroup to store groupMemberCount before opening a group.
     */
    SharedPreferences.Editor prefsEditor;

    //GoogleApiClient variable
    GoogleApiClient googleApiClient;

    //Member count variable
    long memberCount;

    /**
     * Binds the list and state layouts, then sets loading before calling loadGroups, because the
     * membership callback ignores its snapshot unless loading is true.
     */
    private void initViews() {
        recyclerView = findViewById(R.id.recyclerView);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        recyclerView.addItemDecoration(new DividerDecoration(this, LinearLayoutManager.VERTICAL));
        recyclerView.setHasFixedSize(true);

        groupListLayout = findViewById(R.id.group_list_layout);
        progressLayout = findViewById(R.id.lyt_progress);
        recyclerViewLayout = findViewById(R.id.recycler_view_layout);
        noGroupLayout = findViewById(R.id.no_group_layout);
        NestedScrollView nestedScrollView = (NestedScrollView) findViewById(R.id.nested_scroll_view);

        loading = true;
        loadGroups();
    }

    private void setupToolbar() {
        toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        actionBar = getSupportActionBar();
        actionBar.setTitle("Subscribed Groups");
        actionBar.setHomeButtonEnabled(true);
        actionBar.setDisplayHomeAsUpEnabled(true);
        DensityUtils.setSystemBarColor(this, R.color.colorPrimary);
    }

    public void createGroup(View view) {
        Intent intent = new Intent(getApplicationContext(), CreateGroup.class);
        startActivity(intent);
    }

    @Override
    public void onBackPressed() {
        // Starts HomeActivity without calling super, so back never finishes this activity; it
        // stays below the new HomeActivity.
        Intent intent = new Intent(getApplicationContext(), HomeActivity.class);
        startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_display_group_list);

        rootView = this.findViewById(android.R.id.content);

        //Gets the GSON stored user data from SharedPreferences
        prefs = getSharedPreferences("currentUserInfo", MODE_PRIVATE);
        prefsEditor = prefs.edit();
        // Holds null when no user has been stored, and Gson then returns null for currentUser.
        String userString = prefs.getString("currentUser", null);
        UserAccount currentUser = gson.fromJson(userString, UserAccount.class);

        AppInitializer.initialize(this);

        setupToolbar();
        initViews();

        // onCreate leaves clickedNotif null, so loadGroup passes a null clickedNotif extra unless
        // the public field is assigned after this.
        clickedNotif = null;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The toolbar's up arrow opens HomeActivity just as back does, and the item is still
        // passed on to the superclass.
        if (item.getItemId() == android.R.id.home) {
            Intent homeIntent = new Intent(getApplicationContext(), HomeActivity.class);
            startActivity(homeIntent);
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Returns true without inflating anything, so the options menu has no items.
        return true;
    }

    @Override
    public void onClick(View view) {
    }

    @Override
    protected void onStart() {
        // A new client is built on every onStart, using the default sign-in options plus the email
        // request; onStop disconnects the client from the matching start.
        GoogleSignInOptions googleSignInOptions = new GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN).requestEmail().build();
        googleApiClient = new GoogleApiClient.Builder(this).addApi(Auth.GOOGLE_SIGN_IN_API, googleSignInOptions).build();
        googleApiClient.connect();
        super.onStart();
    }

    @Override
    protected void onStop() {
        googleApiClient.disconnect();
        super.onStop();
    }

    public void loadGroup(String groupID) {
        // Needs a signed-in Firebase user, since getUid is called on the result of getCurrentUser.
        userId = FirebaseAuth.getInstance().getCurrentUser().getUid();
        DatabaseReference userReference = FirebaseDatabase.getInstance().getReference();
        userReference.child("users/" + userId + "/studyGroups/" + groupID).addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {
                // No entry under the user's studyGroups for this id means no membership, so a
                // toast is shown and this list activity is started again.
                if (dataSnapshot.getValue() == null) {
                    Toast.makeText(getApplicationContext(), "You don't have access to the group", Toast.LENGTH_SHORT).show();
                    Intent intent = new Intent(getApplicationContext(), DisplayGroupListActivity.class);
                    startActivity(intent);
                } else {
                    // The entry only confirms access; the group opens as listed from
                    // studyGroups/<id>, which the entry's copy may lag behind.
                    prefsEditor.putLong("groupMemberCount", memberCount);
                    // commit writes synchronously, so the count taken from the tapped row is
                    // stored before InsideGroupActivity starts.
                    prefsEditor.commit();
                    Intent intent = new Intent(getApplicationContext(), InsideGroupActivity.class);
                    intent.putExtra("GroupObj", currentGroup);
                    intent.putExtra("clickedNotif", clickedNotif);
                    startActivity(intent);
                }
            }

            @Override
            public void onCancelled(DatabaseError firebaseError) {
                // A cancelled access check only swaps the progress layout back to the list; no
                // group is opened.
                groupListLayout.setVisibility(View.VISIBLE);
                progressLayout.setVisibility(View.GONE);

            }
        });
    }

    //Gets groups from Firebase server
    public void loadGroups() {
        // Hides the list and shows progress until populateAdapter or an onCancelled handler swaps
        // them back.
        showLoading();
        userId = FirebaseAuth.getInstance().getCurrentUser().getUid();

        DatabaseReference userReference = FirebaseDatabase.getInstance().getReference();
        // Only the first snapshot is read; later changes under this path do not update the list.
        userReference.child("users/" + userId + "/studyGroups").addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {

                if (loading) {
                    // The child count is the number of group reads to wait for; for example, three
                    // memberships mean populateAdapter runs when loadedGroups reaches 3.
                    long totalGroups = dataSnapshot.getChildrenCount();
                    loadedGroups = 0;
                    // With no memberships the loop below has nothing to iterate, so the empty list
                    // is shown here directly.
                    if (dataSnapshot.getValue() == null) {
                        groupListLayout.setVisibility(View.VISIBLE);
                        progressLayout.setVisibility(View.GONE);
                        loading = false;
                        populateAdapter();
                    }

                    for (DataSnapshot itemSnapshot : dataSnapshot.getChildren()) {
                        // Subscribes to the push topic Group-<groupId> for every membership,
                        // whether or not the group read later finds data.
                        FirebaseMessaging.getInstance().subscribeToTopic("Group-" + itemSnapshot.getKey());
                        DatabaseReference groupReference = FirebaseDatabase.getInstance().getReference();
                        groupReference.child("studyGroups/" + itemSnapshot.getKey()).addListenerForSingleValueEvent(new ValueEventListener() {
                            @Override
                            public void onDataChange(DataSnapshot dataSnapshot) {
                                // Incremented before the null check, so a membership whose group
                                // node is missing still moves the count toward totalGroups.
                                loadedGroups++;
                                currentGroup = dataSnapshot.getValue(StudyGroup.class);
                                // A membership whose group is gone is counted but not listed.
                                if (currentGroup != null) {
                                    // The id is the snapshot key rather than a stored field, so it
                                    // is copied in; isJoined is true because every group here
                                    // comes from the user's own membership list.
                                    currentGroup.groupID = dataSnapshot.getKey();
                                    currentGroup.isJoined = true;

                                    if (!groupIds.contains(dataSnapshot.getKey())) {
                                        groupIds.add(dataSnapshot.getKey());
                                    }

                                    // The raw map is read again so memberCount is the size of the
                                    // members child; for example, a members map with 4 keys gives
                                    // 4. matches needs the whole key to equal members.
                                    Map<String, Object> map = (Map<String, Object>) dataSnapshot.getValue();
                                    for (Map.Entry<String, Object> entry : map.entrySet()) {
                                        String key = entry.getKey();
                                        if (key.matches("members")) {
                                            Map<String, Object> members = (Map<String, Object>) entry.getValue();
                                            currentGroup.memberCount = members.size();
                                        }
                                    }

                                    groups.add(currentGroup);
                                }
                                // Only the read that brings loadedGroups up to totalGroups clears
                                // loading and builds the list.
                                if (loadedGroups == totalGroups) {
                                    loading = false;
                                    populateAdapter();
                                }
                            }

                            @Override
                            public void onCancelled(DatabaseError firebaseError) {
                                // A failed group read does not increment loadedGroups; this
                                // handler only swaps the progress layout back to the list.
                                groupListLayout.setVisibility(View.VISIBLE);
                                progressLayout.setVisibility(View.GONE);
                            }
                        });
                    }
                }
            }

            @Override
            public void onCancelled(DatabaseError firebaseError) {
                groupListLayout.setVisibility(View.VISIBLE);
                progressLayout.setVisibility(View.GONE);
            }
        });
    }

    //Adds groups data into adapter
    public void populateAdapter() {
        //Adjust visibility based on existence of items
        if (groups.size() == 0) {
            // The empty check runs before the StudyGroup(true) entries are added, so it sees only
            // real groups.
            recyclerViewLayout.setVisibility(View.GONE);
            noGroupLayout.setVisibility(View.VISIBLE);
        } else {
            recyclerViewLayout.setVisibility(View.VISIBLE);
            noGroupLayout.setVisibility(View.GONE);
        }
        groupListLayout.setVisibility(View.VISIBLE);
        progressLayout.setVisibility(View.GONE);

        // More than 10 groups get StudyGroup(true) entries inserted at positions 6 and 15, tested
        // against the growing list. For example, 12 groups become 13 after the insert at 6, and
        // the loop ends before 15; 15 groups become 16, then 17. Ten or fewer, even none, get one
        // such entry at the end.
        if (groups.size() > 10) {
            for (int i = 0; i < groups.size(); i++) {
                if (i == 6 || i == 15) {
                    groups.add(i, new StudyGroup(true));
                }
            }
        } else {
            groups.add(new StudyGroup(true));
        }

        // A new adapter is built on each call over the same groups list, which now holds the
        // inserted entries.
        groupAdapter = new GroupAdapter(groups, getApplicationContext());
        recyclerView.setAdapter(groupAdapter);

        groupAdapter.setClickListener(new GroupAdapter.GroupClickListener() {
            @Override
            public void onGroupClick(View view, StudyGroup group, int position) {
                // Only a view tagged exactly view_group opens the group; other tags and untagged
                // views do nothing.
                if (view.getTag() != null && view.getTag().toString().matches("view_group")) {
                    // Kept here because loadGroup writes the count to preferences as
                    // groupMemberCount and opens this group once the access check returns.
                    memberCount = group.memberCount;
                    currentGroup = group;
                    loadGroup(group.groupID);
                }
            }
        });
    }

    public void showLoading() {
        groupListLayout.setVisibility(View.GONE);
        progressLayout.setVisibility(View.VISIBLE);
    }
}
