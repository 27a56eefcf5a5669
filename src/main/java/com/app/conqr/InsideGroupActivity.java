/*
 * Shows one study group's content in four swipeable tabs (discussion, Q&A, notes, resources) and
 * runs the group-level actions offered in the options menu: leaving, deleting, changing the admin
 * and switching to starred content. onCreate reads the group from the intent and the signed-in
 * user from shared preferences, subscribes the device to the group's messaging topic, starts a
 * one-time read of the other members, then builds the toolbar and tabs. Leaving checks the group's
 * recorded admin first: the admin picks a successor, changeAdmin writes the hand-over, and only
 * then does fetchMemberAndRemove lead into removeMember, while other members go straight to
 * removal. The static currentGroup, currentUser and the asynchronously filled members list are
 * shared by these steps, and each database change is sent as one multi-path updateChildren call.
 */
package com.app.conqr;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.os.Bundle;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.firebase.client.Firebase;
import com.firebase.client.FirebaseError;
import com.google.android.material.tabs.TabLayout;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.Query;
import com.google.firebase.database.ValueEventListener;
import com.google.firebase.messaging.FirebaseMessaging;
import com.google.gson.Gson;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import app.adapter.AdminUserAdapter;
import app.decoration.DividerDecoration;
import app.model.ChatPost;
import app.model.Notification;
import app.model.StudyGroup;
import app.model.UserAccount;
import app.model.UserProfile;
import app.notes.DiscussionFragment;
import app.notes.NotesFragment;
import app.notes.QuestionsFragment;
import app.notes.ResourcesFragment;
import app.util.DensityUtils;
import app.util.AppInitializer;

public class InsideGroupActivity extends AppCompatActivity{

    /**
     * Shown in place of the pager while a removal or deletion is running; every failure callback
     * hides it and shows the pager again.
     */
    LinearLayout progressLayout;
    /**
     * Other members of the group, with the current user left out, filled by the loadMembers
     * callback; it feeds the reassign-admin list and the fan-out in changeAdmin, and stays empty
     * until that read returns.
     */
    List<UserAccount> members = new ArrayList<>();
    /**
     * Deserialized with Gson from the "currentUser" JSON in the "currentUserInfo" preferences
     * during onCreate.
     */
    UserAccount currentUser;
    /**
     * Public and static, so it is reachable without an instance; each onCreate replaces it with
     * the group passed in its own intent.
     */
    public static StudyGroup currentGroup;
    private ViewPager viewPager;
    private TabLayout tabLayout;
    public GroupPagerAdapter pagerAdapter;
    private Boolean leaveConfirmed;
    /**
     * Set from the "isBookmarkViewOn" intent extra, defaulting to false; it decides the title of
     * menu item 2 and is flipped by restarting this activity.
     */
    Boolean bookmarkViewOn;
    /**
     * Replaced in initViews by the "clickedNotif" extra, which is null when the screen was not
     * opened from a notification.
     */
    public Notification clickedNotification = new Notification();
    /**
     * Read from preferences under "groupMemberCount", defaulting to 0; it decides whether menu
     * item 4 or item 5 is hidden.
     */
    long groupMemberCount = 0;

    /**
     * Implemented by child fragments; in onBackPressed a true result lets the default back
     * handling run, and when no handler returns true the user is sent to the home screen.
     */
    public interface BackPressHandler{
        boolean onBackPressed();
    }

    /**
     * Needs setContentView to have run and currentGroup to be set, since the title is the group
     * name; the "Discuss" subtitle matches tab 0, which is selected at start.
     */
    private void setupToolbar()
    {
        setSupportActionBar((Toolbar) findViewById(R.id.toolbar));
        getSupportActionBar().setTitle(currentGroup.groupName);
        getSupportActionBar().setSubtitle("Discuss");
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        DensityUtils.setSystemBarColor(this, R.color.colorPrimary);
    }

    /**
     * The order of addFragment calls fixes the tab positions 0 to 3 that initViews uses for icons
     * and for choosing a tab from a notification, so both places must change together.
     */
    private void setupViewPager(ViewPager viewPager)
    {
        pagerAdapter = new GroupPagerAdapter(getSupportFragmentManager());
        pagerAdapter.addFragment(DiscussionFragment.newInstance(), "Discuss");
        pagerAdapter.addFragment(QuestionsFragment.newInstance(), "Q & A");
        pagerAdapter.addFragment(NotesFragment.newInstance(), "Notes");
        pagerAdapter.addFragment(ResourcesFragment.newInstance(), "Resources");
        viewPager.setAdapter(pagerAdapter);
    }

    /**
     * On YES, reads the group's createdById once and picks the leave path from it; CANCEL just
     * closes the dialog.
     */
    private void showLeaveGroupDialog()
    {
        AlertDialog.Builder ab = new androidx.appcompat.app.AlertDialog.Builder(this);
        ab.setTitle(getResources().getString(R.string.LEAVE_GRP_MSG));
        ab.setPositiveButton(R.string.YES, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {

                DatabaseReference databaseReference = FirebaseDatabase.getInstance().getReference();

                Query query = databaseReference.child("studyGroups/"+currentGroup.groupID+"/createdById");
                query.addListenerForSingleValueEvent(new ValueEventListener() {
                    @Override
                    public void onDataChange(DataSnapshot dataSnapshot) {

                        UserAccount currentUserAccount = currentUser;

                        // the admin (or a group without a recorded admin) must hand over the role first
                        if(dataSnapshot.getValue()==null || dataSnapshot.getValue().equals(currentUserAccount.userId)){

                            leaveConfirmed = true;

                            // The admin is not removed here; removal only follows once changeAdmin
                            // has written the new admin.
                            showReassignAdminDialog(currentUserAccount);
                        }
                        else{

                            if(dataSnapshot.getValue()!=null && !dataSnapshot.getValue().equals(currentUserAccount.userId)){

                                // A non-admin member is removed right away, with no hand-over.
                                fetchMemberAndRemove(currentUserAccount);
                            }
                            else{
                                Toast toast = Toast.makeText(getApplicationContext(), getResources().getString(R.string.FIREBASE_ERROR), Toast.LENGTH_SHORT);
                                toast.show();
                            }
                        }
                    }

                    @Override
                    public void onCancelled(DatabaseError databaseError) {

                        Toast toast = Toast.makeText(getApplicationContext(), getResources().getString(R.string.FIREBASE_ERROR), Toast.LENGTH_SHORT);
                        toast.show();
                        // Restores the content view in case the progress layout was showing.
                        viewPager.setVisibility(View.VISIBLE);
                        progressLayout.setVisibility(View.GONE);
                    }
                });
            }
        });
        ab.setNegativeButton(R.string.CANCEL, null);
        ab.show();
    }

    /**
     * Builds a custom dialog listing the other members; the list is the shared members field, so
     * it shows whatever loadMembers has loaded by now.
     */
    private void showReassignAdminDialog(final UserAccount currentUserAccount)
    {
        final Dialog reassignAdminDialog = new Dialog(this);
        reassignAdminDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        reassignAdminDialog.setContentView(R.layout.dialog_reassign_admin);
        reassignAdminDialog.setCancelable(true);
        // The wrap-content size copied from the window's attributes is applied only after show(),
        // at the end of this method.
        WindowManager.LayoutParams lp = new WindowManager.LayoutParams();
        lp.copyFrom(reassignAdminDialog.getWindow().getAttributes());
        lp.width = ViewGroup.LayoutParams.WRAP_CONTENT;
        lp.height = ViewGroup.LayoutParams.WRAP_CONTENT;

        RecyclerView recyclerView = (RecyclerView) reassignAdminDialog.findViewById(R.id.recyclerView);

        LinearLayoutManager layoutManager = new LinearLayoutManager(InsideGroupActivity.this);
        recyclerView.setLayoutManager(layoutManager);
        recyclerView.addItemDecoration(new DividerItemDecoration(recyclerView.getContext(), DividerItemDecoration.VERTICAL));
        recyclerView.addItemDecoration(new DividerDecoration(InsideGroupActivity.this, LinearLayoutManager.VERTICAL));
        recyclerView.setHasFixedSize(true);

        // The adapter gets the same list object that changeAdmin later loops over.
        AdminUserAdapter adapter = new AdminUserAdapter(members);
        recyclerView.setAdapter(adapter);

        adapter.setListener(new AdminUserAdapter.AdminUserClickListener() {
            @Override
            public void onItemClick(View view, UserAccount userAccount, int position) {

                // Only a view tagged exactly add_admin triggers the change, and closes the dialog
                // so it runs once; other clicks on the row are ignored.
                if(view.getTag() !=null && view.getTag().toString().matches("add_admin")) {

                    reassignAdminDialog.dismiss();
                    // changeAdmin writes the new admin and then removes the current user from the
                    // group.
                    changeAdmin(userAccount);
                }
            }
        });
        reassignAdminDialog.show();
        reassignAdminDialog.getWindow().setAttributes(lp);
    }

    /**
     * Confirmation does not delete directly; checkMembersBeforeDelete decides whether deletion may
     * go ahead.
     */
    private void showDeleteGroupDialog()
    {
        AlertDialog.Builder ab = new androidx.appcompat.app.AlertDialog.Builder(this);
        ab.setTitle(getResources().getString(R.string.DELETE_GRP_TITLE));
        ab.setMessage(getResources().getString(R.string.DELETE_GRP_MSG));
        ab.setPositiveButton(R.string.YES, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {

                checkMembersBeforeDelete();
            }
        });
        ab.setNegativeButton(R.string.CANCEL, null);
        ab.show();
    }

    /**
     * Posts a system message into the group chat, authored by the current user even when it names
     * another member; "group_left" and "admin_changed" pick the text, and any other key leaves the
     * message empty. matches is a whole-string regex test, which for these plain keys acts like
     * equals.
     */
    private void postGroupNotification(UserAccount member, String notificationForWhom)
    {
        String groupId = currentGroup.groupID;
        String username = currentUser.username;
        String userId = currentUser.userId;
        String msg = "";

        if(notificationForWhom.matches("group_left")) {

             msg = member.username+" left the group";
        }
        else if(notificationForWhom.matches("admin_changed")){

            msg = member.username+" is the new Admin";
        }
        Long postedAtTime = Calendar.getInstance().getTimeInMillis();
        ChatPost notification = new ChatPost(username, postedAtTime, msg, groupId , userId);
        // The index falls as postedAtTime rises, so an ascending sort on it lists newest first;
        // for illustration, with a reference of 100, posts at 40 and 70 get indices 60 and 30, and
        // the later post comes first.
        Long timeIndex = Long.parseLong(getResources().getString(R.string.time_ref));
        notification.timeOrderIndex = timeIndex - notification.postedAtTime;
        //create the unique id
        UUID uniqueKey = UUID.randomUUID();
        notification.chatId = uniqueKey.toString();
        notification.isNotification = true;
        Firebase mRef = new Firebase(getResources().getString(R.string.firebase_url));
        // Create a map for the post
        ObjectMapper oMapper = new ObjectMapper();

        // Jackson turns the ChatPost's properties into a map, which updateChildren can store as a
        // child node.
        Map<String, Object> notificationValues = oMapper.convertValue(notification, Map.class);
        // Create the data we want to update
        Map updates = new HashMap();
        // The group chat copy and the poster's own copy under users are written in one update; a
        // failure is only logged.
        updates.put("chats/" + currentGroup.groupID + "/" + notification.chatId, notificationValues);
        updates.put("users/" + notification.postedById + "/chats/"+ currentGroup.groupID + "/" + notification.chatId, notificationValues);
        mRef.updateChildren(updates, new Firebase.CompletionListener() {
            @Override
            public void onComplete(FirebaseError firebaseError, Firebase reference) {
                if (firebaseError != null) {
                    Log.e("error", firebaseError.getMessage());
                }
            }
        });
    }

    /**
     * Shows the progress layout, then reads the member's entry under the group's members and hands
     * it, as a UserProfile, to removeMember to be archived; if the entry is absent the snapshot
     * value is null, so the oldMembers path is written as null and nothing is kept.
     */
    private void fetchMemberAndRemove(UserAccount member)
    {
        viewPager.setVisibility(View.GONE);
        progressLayout.setVisibility(View.VISIBLE);

        FirebaseDatabase database  = FirebaseDatabase.getInstance();
        DatabaseReference mRef = database.getReference().child("studyGroups/"+currentGroup.groupID+"/members/"+member.userId);

        mRef.addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {

                UserProfile userProfile = dataSnapshot.getValue(UserProfile.class);
                removeMember(member, userProfile);
            }
            @Override
            public void onCancelled(DatabaseError databaseError) {

                Toast.makeText(getApplicationContext(), getResources().getString(R.string.FIREBASE_ERROR), Toast.LENGTH_SHORT).show();
                viewPager.setVisibility(View.VISIBLE);
                progressLayout.setVisibility(View.GONE);
            }
        });
    }

    /**
     * Looks up the views, attaches the four fragments, and colours tab icons so the selected tab
     * is white and the rest grey_20; the listener keeps that colouring in step with tab changes.
     */
    private void initViews()
    {
        viewPager = (ViewPager) findViewById(R.id.view_pager);
        progressLayout = (LinearLayout)findViewById(R.id.lyt_progress);
        tabLayout = (TabLayout) findViewById(R.id.tab_layout);

        setupViewPager(viewPager);
        tabLayout.setupWithViewPager(viewPager);

        // Positions 0 to 3 must exist, which holds only while setupViewPager adds four fragments.
        tabLayout.getTabAt(0).setIcon(R.drawable.ic_discussion);
        tabLayout.getTabAt(1).setIcon(R.drawable.ic_qa);
        tabLayout.getTabAt(2).setIcon(R.drawable.ic_notes);
        tabLayout.getTabAt(3).setIcon(R.drawable.ic_study_resources);

        tabLayout.getTabAt(0).getIcon().setColorFilter(Color.WHITE , PorterDuff.Mode.SRC_IN);
        tabLayout.getTabAt(1).getIcon().setColorFilter(getResources().getColor(R.color.grey_20) , PorterDuff.Mode.SRC_IN);
        tabLayout.getTabAt(2).getIcon().setColorFilter(getResources().getColor(R.color.grey_20) , PorterDuff.Mode.SRC_IN);
        tabLayout.getTabAt(3).getIcon().setColorFilter(getResources().getColor(R.color.grey_20) , PorterDuff.Mode.SRC_IN);

        tabLayout.addOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
            @Override
            public void onTabSelected(TabLayout.Tab tab) {

                // The subtitle comes from the adapter's own title list, because getPageTitle
                // returns null and the tabs show only icons.
                getSupportActionBar().setSubtitle(pagerAdapter.getFragmentTitle(tab.getPosition()));
                getSupportActionBar().setTitle(currentGroup.groupName);
                tab.getIcon().setColorFilter(Color.WHITE , PorterDuff.Mode.SRC_IN);
            }

            @Override
            public void onTabUnselected(TabLayout.Tab tab) {
                tab.getIcon().setColorFilter(getResources().getColor(R.color.grey_20) , PorterDuff.Mode.SRC_IN);
            }

            @Override
            public void onTabReselected(TabLayout.Tab tab) {

            }
        });

        Intent intent = getIntent();
        clickedNotification = (Notification) intent.getSerializableExtra("clickedNotif");

        // open the tab matching the notification that launched this screen
        if (clickedNotification != null) {

            // Question, answer and both reply-to-Q&A tags open Q&A (1), note opens Notes (2),
            // resource opens Resources (3), reply and chat open Discuss (0); any other tag leaves
            // the default tab 0 selected.
            if(clickedNotification.tag.equals(getResources().getString(R.string.question_tag))){

                tabLayout.getTabAt(1).select();
            }

            else if(clickedNotification.tag.equals(getResources().getString(R.string.answer_tag))){

                tabLayout.getTabAt(1).select();
            }

            else if(clickedNotification.tag.equals(getResources().getString(R.string.qReply_tag))){

                tabLayout.getTabAt(1).select();
            }

            else if(clickedNotification.tag.equals(getResources().getString(R.string.aReply_tag))){

                tabLayout.getTabAt(1).select();
            }

            else if(clickedNotification.tag.equals(getResources().getString(R.string.note_tag))){

                tabLayout.getTabAt(2).select();
            }

            else if(clickedNotification.tag.equals(getResources().getString(R.string.resource_tag))){

                tabLayout.getTabAt(3).select();
            }

            else if(clickedNotification.tag.equals(getResources().getString(R.string.reply_tag))){

                tabLayout.getTabAt(0).select();
            }

            else if(clickedNotification.tag.equals(getResources().getString(R.string.chat_tag))){

                tabLayout.getTabAt(0).select();
            }
        }
    }

    /**
     * Sends three writes in one update: it deletes the member entry and the user's link to the
     * group, and stores the profile under oldMembers. On success it unsubscribes this device from
     * the group topic, posts a "left" message and opens the home screen; the callers in this class
     * pass the current user.
     */
    public void removeMember(final UserAccount member, UserProfile profile)
    {
        Firebase mRef = new Firebase(getResources().getString(R.string.firebase_url));

        ObjectMapper oMapper = new ObjectMapper();
        Map<String, Object> map = oMapper.convertValue(profile, Map.class);

        Map groupUpdates = new HashMap();
        // A null value in updateChildren deletes the node at that path.
        groupUpdates.put("studyGroups/"+ currentGroup.groupID + "/members/" + member.userId, null);
        groupUpdates.put("users/"+ member.userId + "/studyGroups/" + currentGroup.groupID, null);
        groupUpdates.put("studyGroups/"+ currentGroup.groupID + "/oldMembers/" + member.userId, map);

        mRef.updateChildren(groupUpdates, new Firebase.CompletionListener() {
            @Override
            public void onComplete(FirebaseError error, Firebase ref) {
                if (error != null) {
                    viewPager.setVisibility(View.VISIBLE);
                    progressLayout.setVisibility(View.GONE);
                    Toast.makeText(getApplicationContext(), "Error occurred", Toast.LENGTH_SHORT).show();

                } else {

                    //unsubscribe from group
                    FirebaseMessaging.getInstance().unsubscribeFromTopic("Group-"+currentGroup.groupID);
                    Toast.makeText(getApplicationContext(), "Removed "+member.username, Toast.LENGTH_SHORT).show();

                    postGroupNotification(member, "group_left");
                    Intent backToHome = new Intent(getApplicationContext(), HomeActivity.class);
                    startActivity(backToHome);
                }
            }
        });
    }

    /**
     * Asks the tagged child fragments, in order, whether to use the default back handling; ||
     * stops at the first true, so later fragments are not asked. A missing fragment is null and
     * fails instanceof, and the notes tab fragment found here is never consulted.
     */
    @Override
    public void onBackPressed() {

        //NoteFragment ---> add note fragment
        Fragment addNoteFragment =  getSupportFragmentManager().findFragmentByTag("FragmentAddNote");

        //NoteFragment ---> Tab View note fragments: notes, chat notes, starred notes
        Fragment  noteTabViewFragment =  getSupportFragmentManager().findFragmentByTag("FragmentTabsNotes");

        //QuestionFragment ---> answers fragment
        Fragment answersFragment =  getSupportFragmentManager().findFragmentByTag("FragmentAnswers");

        //QuestionFragment ---> QnA replies fragment
        Fragment qnAReplyFragment =  getSupportFragmentManager().findFragmentByTag("FragmentQnAReplies");

        //DiscussionFragment ---> replies fragment
        Fragment chatRepliesFragment =  getSupportFragmentManager().findFragmentByTag("FragmentChatReplies");

        if((answersFragment instanceof BackPressHandler && ((BackPressHandler) answersFragment).onBackPressed())
                || (qnAReplyFragment instanceof BackPressHandler && ((BackPressHandler) qnAReplyFragment).onBackPressed())
                || (chatRepliesFragment instanceof BackPressHandler && ((BackPressHandler) chatRepliesFragment).onBackPressed())
                || (addNoteFragment instanceof BackPressHandler && ((BackPressHandler) addNoteFragment).onBackPressed()))
        {
            super.onBackPressed();
        }else{

            Boolean showAppRater = true;
            // Home is started on top of this activity with showAppRater set; this activity is not
            // finished here.
            Intent backToHome = new Intent(this, HomeActivity.class);
            backToHome.putExtra("showAppRater", showAppRater);
            startActivity(backToHome);
        }
    }


    /**
     * Order matters: currentGroup must be set before the log and the toolbar, and currentUser
     * before loadMembers, which reads its userId.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_inside_group);
        currentGroup = (StudyGroup) getIntent().getSerializableExtra("GroupObj");
        Log.i("groupId", currentGroup.groupID);
        AppInitializer.initialize(this);
        SharedPreferences sp = getSharedPreferences("currentUserInfo", Context.MODE_PRIVATE);
        Gson gson = new Gson();
        groupMemberCount = sp.getLong("groupMemberCount", 0);
        currentUser = gson.fromJson(sp.getString("currentUser", null), UserAccount.class);
        // A missing extra gives null, which becomes false.
        Boolean isBookmarkViewOn = (Boolean) getIntent().getSerializableExtra("isBookmarkViewOn");
        bookmarkViewOn = isBookmarkViewOn != null ? isBookmarkViewOn : false;
        // Asks for the options menu to be rebuilt so it reflects bookmarkViewOn.
        invalidateOptionsMenu();

        // The device joins the "Group-" plus group id topic each time this screen is created;
        // removeMember and deleteGroup leave it again.
        FirebaseMessaging.getInstance().subscribeToTopic("Group-"+currentGroup.groupID);

        loadMembers();
        setupToolbar();
        initViews();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.share_menu, menu);
        // Menu items are addressed by position in share_menu, so reordering that menu changes
        // which items these checks hide.
        String currentUserId = currentUser.userId;

        // With more than one member item 5 is hidden, otherwise item 4; at the default count of 0
        // item 4 is hidden.
        if (groupMemberCount > 1)
            menu.getItem(5).setVisible(false);
        else
            menu.getItem(4).setVisible(false);

        // Item 3 stays visible only to the group's recorded creator.
        if (!currentGroup.createdById.equals(currentUserId))
            menu.getItem(3).setVisible(false);

        if(bookmarkViewOn)
            menu.getItem(2).setTitle("Show All Content");

        return true;
    }

    /**
     * Each branch acts on one item id, and the superclass is still called so its result is
     * returned.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        // Handle action bar item clicks here.
        if (item.getItemId() == android.R.id.home){

            Boolean showAppRater = true;
            Intent backToHome = new Intent(this, HomeActivity.class);
            backToHome.putExtra("showAppRater", showAppRater);
            startActivity(backToHome);
        }

        else if (item.getItemId() == R.id.group_settings) {

            Intent viewGroupDetail = new Intent(getApplicationContext(), ViewGroupActivity.class);
            viewGroupDetail.putExtra("GroupObj", currentGroup);
            startActivity(viewGroupDetail);
        }
        else if (item.getItemId() == R.id.edit_members) {

            Intent editMembers = new Intent(getApplicationContext(), EditGroupMemberActivity.class);
            editMembers.putExtra("GroupObj", currentGroup);
            startActivity(editMembers);
        }
        else if (item.getItemId() == R.id.leadership_board) {

            Intent viewLeaders = new Intent(getApplicationContext(), ViewLeadersActivity.class);
            viewLeaders.putExtra("GroupObj", currentGroup);
            startActivity(viewLeaders);
        }

        else if (item.getItemId() == R.id.leave_group) {

            showLeaveGroupDialog();
        }

        else if (item.getItemId() == R.id.delete_group) {

            showDeleteGroupDialog();
        }

        else if(item.getItemId() == R.id.toggle_bookmark){

            // Only the exact title "Show Starred Content" turns the view on; any other title, such
            // as "Show All Content", turns it off.
            if(item.getTitle().equals("Show Starred Content"))
                bookmarkViewOn = true;
            else
                bookmarkViewOn = false;

            // The new instance reads the flag in its own onCreate.
            Intent bookmarkView = new Intent(getApplicationContext(), InsideGroupActivity.class);
            bookmarkView.putExtra("GroupObj", currentGroup);
            bookmarkView.putExtra("isBookmarkViewOn", bookmarkViewOn);
            startActivity(bookmarkView);

        }

        else {
            // Display appropriate toast message
            Toast toast = Toast.makeText(getApplicationContext(), item.getTitle(), Toast.LENGTH_SHORT);
            toast.show();
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * Writes the new createdById to the group and to each remaining member's copy under users, all
     * in one update; the leaver's copy is not included because members leaves them out, and
     * removeMember deletes it later. With members A and B and B chosen, three paths are written.
     */
    public void changeAdmin(final UserAccount newAdmin)
    {
        final String newAdminId = newAdmin.userId;
        Firebase mRef = new Firebase(getResources().getString(R.string.firebase_url));
        Map groupUpdates = new HashMap();
        groupUpdates.put("studyGroups/"+ currentGroup.groupID + "/createdById", newAdminId);

        for(int i=0; i<members.size(); i++){
            groupUpdates.put("users/"+ members.get(i).userId + "/studyGroups/" + currentGroup.groupID + "/createdById", newAdminId);
        }

        mRef.updateChildren(groupUpdates, new Firebase.CompletionListener() {
            @Override
            public void onComplete(FirebaseError error, Firebase ref) {
                if (error != null) {
                    viewPager.setVisibility(View.VISIBLE);
                    progressLayout.setVisibility(View.GONE);
                    Toast.makeText(getApplicationContext(), "Error occurred", Toast.LENGTH_SHORT).show();

                } else {

                    // Only after the write succeeds are the message posted, the local group
                    // updated and the current user removed, so the hand-over is stored before the
                    // old admin leaves.
                    postGroupNotification(newAdmin, "admin_changed");
                    Toast.makeText(getApplicationContext(), "Admin changed to "+newAdmin.username, Toast.LENGTH_SHORT).show();
                    currentGroup.createdById = newAdminId;
                    fetchMemberAndRemove(currentUser);
                }
            }
        });
    }

    /**
     * Reads the group's members once and deletes only when exactly one remains; zero or more than
     * one shows GROUP_DLT_ERROR instead.
     */
    public void checkMembersBeforeDelete()
    {
        FirebaseDatabase database  = FirebaseDatabase.getInstance();
        DatabaseReference mRef = database.getReference().child("studyGroups/"+currentGroup.groupID+"/members");

        mRef.addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {

                if(dataSnapshot.getChildrenCount() == 1)
                    deleteGroup();
                else{
                    Toast.makeText(getApplicationContext(), getResources().getString(R.string.GROUP_DLT_ERROR), Toast.LENGTH_LONG).show();
                }
            }

            @Override
            public void onCancelled(DatabaseError databaseError) {

                viewPager.setVisibility(View.VISIBLE);
                progressLayout.setVisibility(View.GONE);
            }
        });
    }

    /**
     * Removes the whole group node and the current user's link to it in one update, then
     * unsubscribes the device from the topic and opens the home screen.
     */
    public void deleteGroup()
    {
        viewPager.setVisibility(View.GONE);
        progressLayout.setVisibility(View.VISIBLE);

        Firebase mRef = new Firebase(getResources().getString(R.string.firebase_url));
        Map groupUpdates = new HashMap();

        groupUpdates.put("studyGroups/"+ currentGroup.groupID, null);

        groupUpdates.put("users/"+ currentUser.userId + "/studyGroups/" + currentGroup.groupID, null);

        mRef.updateChildren(groupUpdates, new Firebase.CompletionListener() {
            @Override
            public void onComplete(FirebaseError error, Firebase ref) {
                if (error != null) {
                    viewPager.setVisibility(View.VISIBLE);
                    progressLayout.setVisibility(View.GONE);
                    Toast.makeText(getApplicationContext(), "Error occurred", Toast.LENGTH_SHORT).show();

                } else {

                    //unsubscribe from group
                    FirebaseMessaging.getInstance().unsubscribeFromTopic("Group-"+currentGroup.groupID);
                    Toast.makeText(getApplicationContext(), "Deleted " + currentGroup.groupName, Toast.LENGTH_SHORT).show();
                    Intent backToHome = new Intent(getApplicationContext(), HomeActivity.class);
                    startActivity(backToHome);
                }
            }
        });
    }

    /**
     * Reads the group's members once, without listening for later changes, and appends everyone
     * except the current user; the list is not cleared first, so each call adds to it.
     */
    public void loadMembers()
    {
        FirebaseDatabase database  = FirebaseDatabase.getInstance();
        DatabaseReference mRef = database.getReference().child("studyGroups/"+currentGroup.groupID+"/members");

        final String currentUserId = currentUser.userId;

        mRef.addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {

                for (DataSnapshot childSnapshot : dataSnapshot.getChildren()) {

                    UserAccount member = childSnapshot.getValue(UserAccount.class);

                    if(!member.userId.equals(currentUserId)){
                        members.add(member);
                    }
                }
            }
            @Override
            public void onCancelled(DatabaseError databaseError) {

                Toast.makeText(getApplicationContext(), getResources().getString(R.string.FIREBASE_ERROR), Toast.LENGTH_SHORT).show();
            }
        });
    }

    /**
     * Keeps fragments and titles in two lists filled together, so index i in both refers to the
     * same tab.
     */
    private class GroupPagerAdapter extends FragmentPagerAdapter{

        private final List<Fragment> fragments = new ArrayList<>();
        private final List<String> titles = new ArrayList<>();

        @Override
        public CharSequence getPageTitle(int position) {
            // Returning null leaves the tabs without text, so only the icons set in initViews
            // show.
            return null;
        }

        public GroupPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public int getCount() {
            return fragments.size();
        }

        @Override
        public Fragment getItem(int position)
        {
            return fragments.get(position);
        }

        public void addFragment(Fragment fragment, String title)
        {
            fragments.add(fragment);
            titles.add(title);
        }

        /**
         * Backs the toolbar subtitle; a position outside the added fragments throws
         * IndexOutOfBoundsException.
         */
        public String getFragmentTitle(int position){

            return titles.get(position);
        }
    }
}
