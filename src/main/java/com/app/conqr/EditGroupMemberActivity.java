/*
 * Lets the signed-in user view, add and remove the members of one study group stored in Firebase
 * Realtime Database. onCreate takes the group from the intent and the current user from shared
 * preferences, then initViews loads the other members into a RecyclerView. An add goes from an
 * email lookup, to reading any archived profile, to one multi-path write. A removal goes from a
 * confirm dialog, to reading the member's profile, to one multi-path write. After each successful
 * write the code posts notifications, updates a cached member count, adds a chat message and
 * restarts this screen. A shared isProcessing flag and a paired list/progress layout toggle
 * coordinate the asynchronous callbacks.
 */
package com.app.conqr;

import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.firebase.client.Firebase;
import com.firebase.client.FirebaseError;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;
import com.google.firebase.messaging.FirebaseMessaging;
import com.google.gson.Gson;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import app.adapter.MemberAdapter;

import app.decoration.ListItemDecoration;

import app.model.ChatPost;
import app.model.UserProfile;
import app.model.StudyGroup;
import app.model.Notification;
import app.model.UserAccount;

import app.util.AppInitializer;

import app.util.DensityUtils;

/**
 * Implements View.OnClickListener so that onClick below can serve as the add-member button's
 * handler.
 */
public class EditGroupMemberActivity extends AppCompatActivity implements Serializable, View.OnClickListener {
    private RecyclerView recyclerView;
    private MemberAdapter adapter;
    /**
     * groupListLayout and progressLayout are always switched as a pair: the list is hidden while a
     * database read or write is pending, and each callback shows it again.
     */
    LinearLayout groupListLayout;
    LinearLayout progressLayout;
    /**
     * Set from the "GroupObj" intent extra in onCreate. Its groupID forms every database path used
     * here, and it is passed on to each screen this one starts.
     */
    public StudyGroup group;
    /**
     * Deserialized from the "currentUser" JSON in preferences. Its userId is left out of members,
     * and its email may not be entered in the add dialog.
     */
    UserAccount currentUser;
    /**
     * Holds every member except the current user. Filled by loadMembers, checked for duplicates in
     * the add dialog, and handed to ShowContactsActivity.
     */
    List<UserAccount> members = new ArrayList<UserAccount>();
    private Button addMemberButton;
    // Guards Firebase callbacks so that each user action is handled only once
    private Boolean isProcessing;
    SharedPreferences.Editor prefsEditor;
    SharedPreferences prefs;
    /**
     * Cached in preferences under "groupMemberCount", default 0. It changes by one after each
     * successful add or remove and is never read back from the database here.
     */
    long groupMemberCount;

    /**
     * Must run after setContentView, and after group and currentUser are set, because loadMembers
     * reads both of them and the views bound here.
     */
    private void initViews() {
        this.recyclerView = findViewById(R.id.recyclerView);
        this.recyclerView.setLayoutManager(new LinearLayoutManager(this));
        this.recyclerView.addItemDecoration(new DividerItemDecoration(this.recyclerView.getContext(), DividerItemDecoration.VERTICAL));
        this.recyclerView.addItemDecoration(new ListItemDecoration(this, LinearLayoutManager.VERTICAL));
        this.recyclerView.setHasFixedSize(true);

        this.groupListLayout = (LinearLayout)findViewById(R.id.group_list_layout);
        this.progressLayout = (LinearLayout)findViewById(R.id.lyt_progress);
        this.addMemberButton = (Button) findViewById(R.id.addMember);
        this.addMemberButton.setOnClickListener(this);
        // Setting the flag before loadMembers lets its callback fill the list. If it were false,
        // the callback would show an empty adapter.
        isProcessing = true;
        loadMembers();
    }

    private void setupToolbar() {
        Toolbar toolbar = findViewById(R.id.toolbar);
        toolbar.setNavigationIcon(R.drawable.ic_arrow_back);
        setSupportActionBar(toolbar);
        getSupportActionBar().setTitle("Member Settings");
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        DensityUtils.setSystemBarColor(EditGroupMemberActivity.this, R.color.colorPrimary);
    }

    /**
     * The input field is built in code, not inflated. LayoutParams margins are in pixels, so 100
     * does not scale with screen density.
     */
    private void showAddMemberDialog() {
        final EditText emailInput = new EditText(this);
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.WRAP_CONTENT,
                LinearLayout.LayoutParams.WRAP_CONTENT);
        params.setMargins(100, 100, 100, 100);
        emailInput.setLayoutParams(params);
        AlertDialog.Builder addDialog = new AlertDialog.Builder(EditGroupMemberActivity.this)
                .setTitle("Please enter the  email of member to be added")
                .setView(emailInput);
        // Raised before the dialog is shown so that the lookup callback below will act on its
        // result.
        isProcessing = true;
        addDialog.setPositiveButton(R.string.OK, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                String email = currentUser.email;
                if(emailInput.getText().toString().trim().equals(email)) {
                    Toast.makeText(getApplicationContext(), "Sorry, you cannot enter your email id", Toast.LENGTH_SHORT).show();
                    isProcessing = false;
                }
                else {
                    groupListLayout.setVisibility(View.GONE);
                    progressLayout.setVisibility(View.VISIBLE);
                    // Queries users whose email child equals the trimmed input, as a one-time
                    // read. The list is hidden until a branch below restores it or the add chain
                    // finishes.
                    FirebaseDatabase.getInstance().getReference().child("users")
                            .orderByChild("email")
                            .equalTo(emailInput.getText().toString().trim())
                            .addListenerForSingleValueEvent(new ValueEventListener() {
                                @Override
                                public void onDataChange(DataSnapshot dataSnapshot) {
                                    // The lookup is read once. The isProcessing check lets it act
                                    // only for the current dialog, and each branch clears the flag.
                                    if (isProcessing && dataSnapshot.exists()) {
                                        Iterator<DataSnapshot> dataSnapshots = dataSnapshot.getChildren().iterator();
                                        DataSnapshot userSnapshot;
                                        UserAccount member;
                                        // If several accounts share the email, only the first
                                        // child returned is used.
                                        if (dataSnapshots.hasNext()) {
                                            userSnapshot = dataSnapshots.next();
                                            member = userSnapshot.getValue(UserAccount.class);
                                            // The user id is the child key, not a stored field, so
                                            // it is copied from the snapshot key.
                                            member.userId = userSnapshot.getKey();
                                            // members holds the group's other members, so an
                                            // email of one of them adds no one.
                                            Boolean isMember = false;
                                            for (UserAccount m : members)
                                                if (m.userId.equals(member.userId))
                                                    isMember = true;
                                            // On a duplicate the UI is restored here. Otherwise
                                            // the progress view stays up until addMemberToGroup's
                                            // write completes.
                                            if (isMember) {
                                                groupListLayout.setVisibility(View.VISIBLE);
                                                progressLayout.setVisibility(View.GONE);
                                                Toast.makeText(getApplicationContext(), member.username + " is already a member of the group", Toast.LENGTH_SHORT).show();
                                            }
                                            else
                                                loadOldMemberForAdd(group, member);
                                            isProcessing = false;
                                        }
                                    }
                                    else if (isProcessing && !dataSnapshot.exists()) {
                                        groupListLayout.setVisibility(View.VISIBLE);
                                        progressLayout.setVisibility(View.GONE);
                                        isProcessing = false;
                                        Toast.makeText(getApplicationContext(), "Entered email is not registered with the app", Toast.LENGTH_LONG).show();
                                    }
                                }

                                @Override
                                public void onCancelled(DatabaseError databaseError) {
                                    groupListLayout.setVisibility(View.VISIBLE);
                                    progressLayout.setVisibility(View.GONE);
                                    isProcessing = false;
                                    Toast.makeText(getApplicationContext(), "Entered email is not registered with the app", Toast.LENGTH_LONG).show();
                                }
                            });
                }
            }
        });
        addDialog.setNegativeButton(R.string.CANCEL, null);
        addDialog.show();
    }

    /**
     * Reached from the adapter click listener, which has already raised isProcessing. YES starts
     * the removal chain, and Cancel dismisses with no action.
     */
    private void showRemoveConfirmation(UserAccount member) {
        AlertDialog.Builder deleteDialog = new AlertDialog.Builder(EditGroupMemberActivity.this)
                .setTitle("Remove " + member.username + " from the group?");
        deleteDialog.setPositiveButton(R.string.YES, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                loadMemberForRemoval(member);
            }
        });
        deleteDialog.setNegativeButton(R.string.CANCEL, null);
        deleteDialog.show();
    }

    // Posts a system message about the membership change into the group chat
    private void sendMembershipNotification(Boolean isRemoved, UserAccount member) {
        String groupID = group.groupID;
        String userName = currentUser.username;
        String userId = currentUser.userId;
        String message = "";
        if (isRemoved)
            message = member.username + " has been removed from the group";
        else
            message = member.username + " has been added to the group";
        long timeInMillis = Calendar.getInstance().getTimeInMillis();
        ChatPost chat = new ChatPost(userName, timeInMillis, message, groupID, userId);
        // Reference time minus post time gives newest-first ordering
        chat.timeOrderIndex = Long.parseLong(getResources().getString(R.string.time_ref)) - chat.postedAtTime;
        chat.chatId = UUID.randomUUID().toString();
        chat.isNotification = true;

        Firebase reference = new Firebase(getResources().getString(R.string.firebase_url));
        ObjectMapper objMapper = new ObjectMapper();
        // Jackson turns the model into a plain Map, because updateChildren takes a map of path to
        // value.
        Map chatValues = objMapper.convertValue(chat, Map.class);

        Map chatMap = new HashMap();
        // The same values go to the group's chat list and to the posting user's copy. Both are
        // written in one updateChildren call, and failures are only logged.
        chatMap.put("chats/"+group.groupID+"/"+chat.chatId,chatValues);
        chatMap.put("users/"+chat.postedById+"/chats/"+group.groupID+"/"+chat.chatId,chatValues);
        reference.updateChildren(chatMap, new Firebase.CompletionListener() {
            @Override
            public void onComplete(FirebaseError firebaseError, Firebase firebase) {
                if(firebaseError!=null){
                    Log.e("error",firebaseError.getMessage());
                }
            }
        });
    }

    /**
     * Reads the member's current entry so that removeMemberFromGroup can archive it under
     * oldMembers. On a failed read only the UI is restored.
     */
    private void loadMemberForRemoval(final UserAccount member) {
        groupListLayout.setVisibility(View.GONE);
        progressLayout.setVisibility(View.VISIBLE);
        FirebaseDatabase.getInstance().getReference().child("studyGroups/"+group.groupID+"/members/"+member.userId)
                .addListenerForSingleValueEvent(new ValueEventListener() {
                    @Override
                    public void onDataChange(DataSnapshot dataSnapshot) {
                        UserProfile profile = dataSnapshot.getValue(UserProfile.class);
                        removeMemberFromGroup(member, profile);
                    }

                    @Override
                    public void onCancelled(DatabaseError databaseError) {
                        groupListLayout.setVisibility(View.VISIBLE);
                        progressLayout.setVisibility(View.GONE);
                    }
                });
    }

    // Reuses the stored profile of a former member, if any, before adding them again
    private void loadOldMemberForAdd(final StudyGroup group, final UserAccount member) {
        groupListLayout.setVisibility(View.GONE);
        progressLayout.setVisibility(View.VISIBLE);
        FirebaseDatabase.getInstance().getReference().child("studyGroups/"+group.groupID+"/oldMembers/"+member.userId)
                .addListenerForSingleValueEvent(new ValueEventListener() {
                    @Override
                    public void onDataChange(DataSnapshot dataSnapshot) {
                        UserProfile profile = new UserProfile();
                        // getValue returns null when the path has no data, which is the case for a
                        // user who was never a member.
                        if(dataSnapshot.getValue()!=null)
                            profile = dataSnapshot.getValue(UserProfile.class);
                        // The identity fields always come from the live account, so stale archived
                        // values for these four fields are replaced.
                        profile.email = member.email;
                        profile.username = member.username;
                        profile.userId = member.userId;
                        profile.areaOfInterest = member.areaOfInterest;
                        addMemberToGroup(group, member, profile);
                    }

                    @Override
                    public void onCancelled(DatabaseError databaseError) {
                        groupListLayout.setVisibility(View.VISIBLE);
                        progressLayout.setVisibility(View.GONE);
                    }
                });
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The layout must be set before initViews calls findViewById.
        setContentView(R.layout.activity_edit_member);
        Intent i = getIntent();
        this.group = (StudyGroup) i.getSerializableExtra("GroupObj");
        prefs = getSharedPreferences("currentUserInfo", MODE_PRIVATE);
        prefsEditor = prefs.edit();
        groupMemberCount = prefs.getLong("groupMemberCount", 0);
        // Gson parses the JSON saved under "currentUser" into the same model used for members.
        currentUser = new Gson().fromJson(prefs.getString("currentUser", null), UserAccount.class);
        AppInitializer.initialize(this);
        setupToolbar();
        // initViews comes last because loadMembers uses group, currentUser and the toolbar-free
        // views bound there.
        initViews();
    }

    /**
     * Reads the group's members node once. Each child becomes a UserAccount, and the current
     * user's own entry is skipped.
     */
    public void loadMembers(){
        final String currentUserId = currentUser.userId;
        groupListLayout.setVisibility(View.GONE);
        progressLayout.setVisibility(View.VISIBLE);
        FirebaseDatabase.getInstance().getReference().child("studyGroups/"+group.groupID+"/members")
                .addListenerForSingleValueEvent(new ValueEventListener() {
                    @Override
                    public void onDataChange(DataSnapshot dataSnapshot) {
                        UserAccount member;
                        // Rows are added only while the flag is raised. The flag is then cleared,
                        // whatever the outcome.
                        if(isProcessing) {
                            for (DataSnapshot d : dataSnapshot.getChildren()) {
                                member = d.getValue(UserAccount.class);
                                if (!member.userId.equals(currentUserId))
                                    members.add(member);
                            }
                        }
                        isProcessing = false;
                        groupListLayout.setVisibility(View.VISIBLE);
                        progressLayout.setVisibility(View.GONE);
                        // A new adapter is set on every load, so an empty members list still
                        // replaces the progress view with an empty list.
                        adapter = new MemberAdapter(members);
                        recyclerView.setAdapter(adapter);
                        adapter.setOnItemClickListener(new MemberAdapter.OnItemClickListener() {
                            @Override
                            public void onItemClick(View view, UserAccount user, int pos) {
                                // Only views tagged "remove_member" start a removal. The pattern
                                // has no regex metacharacters, so matches acts as an exact string
                                // comparison.
                                if (view.getTag() != null && view.getTag().toString().matches("remove_member")) {
                                    // Raised before the dialog so that removeMemberFromGroup
                                    // captures true when the removal is confirmed.
                                    isProcessing = true;
                                    showRemoveConfirmation(user);
                                }
                            }
                        });
                    }

                    @Override
                    public void onCancelled(DatabaseError databaseError) {
                        groupListLayout.setVisibility(View.VISIBLE);
                        progressLayout.setVisibility(View.GONE);
                    }
                });
    }

    /**
     * One updateChildren call writes the profile under the group's members and a copy of the group
     * under the user's studyGroups, so both succeed or fail together.
     */
    public void addMemberToGroup(final StudyGroup group, final UserAccount member, final UserProfile profile){
        Firebase reference = new Firebase(getResources().getString(R.string.firebase_url));
        // Cleared before the write. The restarted screen builds its own list from the database.
        members.clear();
        ObjectMapper objMapper = new ObjectMapper();
        Map postMap = objMapper.convertValue(profile, Map.class);
        Map membershipUpdates = new HashMap(), groupValues;
        groupValues = objMapper.convertValue(group, Map.class);
        long timeInMillis = Calendar.getInstance().getTimeInMillis();
        String message = "You have been added to group "+group.groupName;
        String title = group.groupName;
        String tag = getResources().getString(R.string.group_tag);
        // The notification is addressed to the added member and lists the group creator as the
        // sender.
        Notification notification = new Notification(title, message, tag, group.groupID, group.createdById, member.userId, timeInMillis, UUID.randomUUID().toString());
        notification.subtag = "Added";
        notification.timeOrderIndex = Long.parseLong(getResources().getString(R.string.time_ref)) - notification.postedAtTime;
        Map notificationMap = objMapper.convertValue(notification, Map.class);

        membershipUpdates.put("studyGroups/"+group.groupID+"/members/"+member.userId, postMap);
        membershipUpdates.put("users/"+member.userId+"/studyGroups/"+group.groupID, groupValues);
        reference.updateChildren(membershipUpdates, new Firebase.CompletionListener() {
            @Override
            public void onComplete(FirebaseError firebaseError, Firebase firebase) {
                if (firebaseError != null) {
                    groupListLayout.setVisibility(View.VISIBLE);
                    progressLayout.setVisibility(View.GONE);
                    isProcessing = false;
                    Toast.makeText(getApplicationContext(), "Error occurred", Toast.LENGTH_SHORT).show();
                }
                else {
                    // The notification is pushed only once the membership is written.
                    reference.child("notifications").push().setValue(notificationMap);
                    // Subscribes this device, the one signed in as the current user, to the
                    // group's messaging topic.
                    FirebaseMessaging.getInstance().subscribeToTopic("Group-"+EditGroupMemberActivity.this.group.groupID);
                    isProcessing = false;
                    Toast.makeText(getApplicationContext(), "Added "+member.username+" to "+group.groupName, Toast.LENGTH_SHORT).show();
                    groupMemberCount++;
                    prefsEditor.putLong("groupMemberCount", groupMemberCount);
                    // commit writes the count synchronously before the screen is restarted.
                    prefsEditor.commit();
                    sendMembershipNotification(false, member);
                    // Restarting this screen with the same group reloads the member list from the
                    // database.
                    Intent intent = new Intent(getApplicationContext(), EditGroupMemberActivity.class);
                    intent.putExtra("GroupObj", group);
                    startActivity(intent);
                }
            }
        });
    }

    /**
     * The flag is copied into a final local at call time. The completion callback therefore acts
     * on that value, not on whatever the field holds when the write finishes.
     */
    public void removeMemberFromGroup(final UserAccount member, UserProfile profile){
        final Boolean processing = isProcessing;
        Firebase reference = new Firebase(getResources().getString(R.string.firebase_url));
        Map removalUpdates = new HashMap();
        long timeInMillis = Calendar.getInstance().getTimeInMillis();
        String message = "You have been removed from group "+group.groupName;
        String title = group.groupName;
        String tag = getResources().getString(R.string.group_tag);
        Notification notification = new Notification(title, message, tag, group.groupID, group.createdById, member.userId, timeInMillis, UUID.randomUUID().toString());
        notification.subtag = "Removed";
        notification.timeOrderIndex = Long.parseLong(getResources().getString(R.string.time_ref)) - notification.postedAtTime;
        ObjectMapper objMapper = new ObjectMapper();
        Map notificationMap = objMapper.convertValue(notification, Map.class);
        Map postMap = objMapper.convertValue(profile, Map.class);
        // Null values delete the membership entries; the profile is kept under oldMembers
        removalUpdates.put("studyGroups/"+group.groupID+"/members/"+member.userId, null);
        removalUpdates.put("users/"+member.userId+"/studyGroups/"+group.groupID, null);
        // Archiving the profile lets loadOldMemberForAdd restore it if the user is added again
        // later.
        removalUpdates.put("studyGroups/"+group.groupID+"/oldMembers/"+member.userId, postMap);
        // The per-user notification is part of the same atomic update. A top-level copy is pushed
        // separately after success.
        removalUpdates.put("users/"+member.userId+"/notifications/"+notification.notificationId, notificationMap);
        reference.updateChildren(removalUpdates, new Firebase.CompletionListener() {
            @Override
            public void onComplete(FirebaseError firebaseError, Firebase firebase) {
                if(processing) {
                    if (firebaseError != null) {
                        groupListLayout.setVisibility(View.VISIBLE);
                        progressLayout.setVisibility(View.GONE);
                        Toast.makeText(getApplicationContext(), "Error occurred", Toast.LENGTH_SHORT).show();
                    } else {
                        // The notification is pushed only once the removal is written.
                        reference.child("notifications").push().setValue(notificationMap);
                        members.clear();
                        Toast.makeText(getApplicationContext(), "Removed " + member.username, Toast.LENGTH_SHORT).show();
                        // Mirrors the increment in addMemberToGroup, so the cached count follows
                        // each successful change.
                        groupMemberCount--;
                        prefsEditor.putLong("groupMemberCount", groupMemberCount);
                        prefsEditor.commit();
                        sendMembershipNotification(true, member);
                        Intent intent = new Intent(getApplicationContext(), EditGroupMemberActivity.class);
                        intent.putExtra("GroupObj", group);
                        startActivity(intent);
                    }
                }
                // Cleared after every completion, whether the write failed or succeeded, and
                // whether or not the captured flag was raised.
                isProcessing = false;
            }
        });
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Returning true with no items inflated shows an empty options menu.
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        // Up opens InsideGroupActivity with the group, instead of finishing this activity. The
        // call to super still runs afterwards.
        if (id == android.R.id.home) {
            Intent intent = new Intent(getApplicationContext(), InsideGroupActivity.class);
            intent.putExtra("GroupObj", this.group);
            this.startActivity(intent);
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onBackPressed() {
        Intent intent = new Intent(getApplicationContext(), InsideGroupActivity.class);
        intent.putExtra("GroupObj", this.group);
        this.startActivity(intent);
    }

    @Override
    public void onClick(View v) {
        if(v.getId() == R.id.addMember){
            // With a phone number on the account, members are picked from contacts, and the
            // current member list is passed so the picker has it. Without one, the email dialog is
            // used.
            String phone = currentUser.phone;
            if(phone!=null) {
                Intent intent = new Intent(getApplicationContext(), ShowContactsActivity.class);
                intent.putExtra("GroupObj", this.group);
                intent.putExtra("GroupMembers", (Serializable) members);
                this.startActivity(intent);
            }
            else
                showAddMemberDialog();
        }
    }
}
