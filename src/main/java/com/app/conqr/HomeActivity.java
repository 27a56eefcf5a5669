/*
 * Builds the app's home screen. It restores the signed-in user that earlier screens saved as JSON
 * in shared preferences, then wires the tabs, toolbar and navigation drawer. It fills the screen
 * from the Firebase Realtime Database with the user's study groups, personal notes, tips, stories
 * and a quote slider, next to either a local ad slider or a native ad. onCreate must run
 * setupToolbar before setupDrawer, and setupRecyclerViews before any loader or intent handling,
 * because the later steps use the views those methods bind. Group loading shares groups, groupIds,
 * groupsPending, groupsLoaded and hasNoFriends across nested asynchronous callbacks, while a
 * static field lets only one home instance at a time handle notifications.
 */
package com.app.conqr;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.PorterDuff;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RatingBar;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.ActionBarDrawerToggle;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.widget.NestedScrollView;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.facebook.login.LoginManager;
import com.firebase.client.Firebase;
import com.firebase.client.FirebaseError;
import com.google.android.gms.ads.AdLoader;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.formats.MediaView;
import com.google.android.gms.ads.formats.UnifiedNativeAd;
import com.google.android.gms.ads.formats.UnifiedNativeAdView;
import com.google.android.gms.auth.api.Auth;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.ResultCallback;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.material.navigation.NavigationView;
import com.google.android.material.tabs.TabLayout;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.database.ChildEventListener;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.Query;
import com.google.firebase.database.ValueEventListener;
import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.messaging.FirebaseMessaging;
import com.google.gson.Gson;
import com.squareup.picasso.Picasso;

import java.io.IOException;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;

import app.adapter.CategoryAdapter;
import app.adapter.GroupPreviewAdapter;
import app.adapter.SimpleNoteAdapter;

import helper.SnapHelperUtils;

import app.model.Article;
import app.model.Note;
import app.model.Notification;
import app.model.StudyGroup;
import app.model.UserAccount;

import app.util.AppInitializer;
import rating.DialogUtils;

import app.util.DensityUtils;

import app.decoration.DividerDecoration;

public class HomeActivity extends AppCompatActivity implements Serializable, View.OnClickListener {
    /**
     * Parsed once in onCreate from the currentUser preference. setupToolbar and the profile
     * dialogs read it directly, so this screen needs a saved user before it opens.
     */
    UserAccount currentUser;
    SharedPreferences prefs;
    /**
     * One shared editor for the whole screen. Every write is followed by commit, which writes
     * synchronously, so the next screen reads the new value as soon as it starts.
     */
    SharedPreferences.Editor prefsEditor;
    /**
     * Member count of the last group tapped in the list; openGroup copies it to the
     * groupMemberCount preference just before the group screen opens. On the notification path
     * nothing has been tapped yet, so the long default of 0 is what gets stored.
     */
    long groupMemberCount;

    private Toolbar toolbar;
    private View contentView;
    private ActionBar actionBar;

    private ViewPager pager;
    /**
     * Static, so the list outlives each activity instance and is shared by every home screen;
     * loadQuotes clears it before refilling so pages are not duplicated across instances.
     */
    private static List<String> quoteImages = new ArrayList<String>();
    /**
     * Created with an empty list in setupRecyclerViews and given the real URLs by loadQuotes once
     * the quotes node arrives.
     */
    private ImageSliderAdapter adapter;

    private ViewPager adPager;
    private DrawableSliderAdapter adAdapter;

    private RecyclerView noteList;
    private RecyclerView tipsList;
    private RecyclerView storiesList;

    private RecyclerView groupList;
    private GroupPreviewAdapter groupAdapter;
    /**
     * True from setupRecyclerViews until the first complete group load; while it is false,
     * loadStudyGroups ignores further snapshots of the user's groups. The notification listener's
     * change, remove, move and cancel callbacks also set it to false.
     */
    private Boolean groupsPending;
    /**
     * Scratch field overwritten by each group fetch; it can be reused because the callbacks run
     * one at a time on the main thread, and each one adds it to groups before returning.
     */
    StudyGroup loadedGroup;
    LinearLayout groupListLayout;
    LinearLayout progressLayout;
    RelativeLayout recyclerViewLayout;
    RelativeLayout notesLayout;
    RelativeLayout noNotesLayout;
    RelativeLayout noGroupsLayout;
    /**
     * Sent as GroupObj to the group screen when the toolbar's home item reaches
     * onOptionsItemSelected.
     */
    StudyGroup currentGroup;
    LinearLayout customAdLayout;
    LinearLayout nativeAdLayout;
    /**
     * Chosen at random in setupRecyclerViews; it decides which of the two ad layouts is visible,
     * not whether the native ad loads.
     */
    Boolean hasNativeAd;
    long groupsLoaded;
    /**
     * Rebuilt and connected in every onStart; the Logout drawer item hands it to the Google
     * sign-out call.
     */
    GoogleApiClient googleApiClient;

    private TabLayout tabLayout;
    /**
     * Reassigned from the current Firebase user by each loader before it builds a path, so every
     * users/ path below points at the signed-in account.
     */
    public String userId;
    List<StudyGroup> groups = new ArrayList<StudyGroup>();
    /**
     * Ids of joined groups, each added at most once however many fetches return it; the search
     * screen receives this list.
     */
    public List<String> groupIds = new ArrayList<String>();
    /**
     * Always replaced in onCreate, either by the notification carried in the intent or by null;
     * openGroup forwards whatever it holds at that moment.
     */
    public Notification clickedNotification = new Notification();
    Gson gson = new Gson();
    /**
     * rateNow sends the user to the store listing only when this exceeds 3, and otherwise to the
     * feedback email.
     */
    private int rateCount = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_home);

        contentView = findViewById(android.R.id.content);
        // getString returns null when no user was saved, and Gson turns that into a null
        // currentUser, so a saved user is a precondition for the checks below.
        prefs = getSharedPreferences("currentUserInfo", MODE_PRIVATE);
        prefsEditor = prefs.edit();
        String inJson = prefs.getString("currentUser", null);
        currentUser = gson.fromJson(inJson,UserAccount.class);

        // Both checks can pass at once. Both dialogs are non-cancelable, and the phone dialog is
        // shown last, so it appears above the username dialog.
        if(currentUser.username == null){
            showIncompleteInfoDialog();
        }
        if(currentUser.phone == null){
            showLinkPhoneDialog();
        }

        AppInitializer.initialize(this);
        // Only requests the ad here; the load callback fills nativeAdLayout, which
        // setupRecyclerViews binds later in this method, before that callback can run on the main
        // thread.
        loadNativeAd();
        setupTabs();
        // Toolbar first, because setupDrawer passes it to the drawer toggle; setupRecyclerViews
        // then binds the layouts that loadStudyGroups and the notification branch below show and
        // hide.
        setupToolbar();
        setupDrawer();
        setupRecyclerViews();

        // Runs on every home launch; subscribing again to the same topic leaves a single
        // subscription.
        FirebaseMessaging.getInstance().subscribeToTopic(this.getResources().getString(R.string.main_subscription_topic));

        // Extras are read as Serializable and cast to Boolean; a missing extra gives null, which
        // the null check treats the same as false.
        Boolean show = (Boolean) getIntent().getSerializableExtra("showAppRater");
        if(show != null  && show){
            DialogUtils.showAppRater(this);
        }

        Boolean isFromNotification = (Boolean) getIntent().getSerializableExtra("fromNotification");
        if(isFromNotification != null  && isFromNotification){
            // progress show
            groupListLayout.setVisibility(View.GONE);
            progressLayout.setVisibility(View.VISIBLE);

            // Must be set before the call, because openGroup reads this field when it builds the
            // intent for the group screen.
            clickedNotification = (Notification) getIntent().getSerializableExtra("clickedNotif");
            openGroup(clickedNotification.groupId);
        }else{
            // Null marks an ordinary launch, so groups opened later from the list pass null as
            // clickedNotif.
            clickedNotification = null;
        }

        // The checks run in order: the exact word share, then any value containing tips, then any
        // value containing stories, and anything else is parsed as a URI. Because these are
        // containment tests, not prefix tests, a link that contains either word goes to the
        // article branch.
        String activityToCall = (String) getIntent().getSerializableExtra("click_action");
        if (activityToCall != null && !activityToCall.equals("")){
            if(activityToCall.equals("share")){
                Intent sendIntent = new Intent();
                sendIntent.setAction(Intent.ACTION_SEND);
                sendIntent.setType("text/plain");
                String shareUrl = this.getResources().getString(R.string.share_download_link);
                sendIntent.putExtra(Intent.EXTRA_SUBJECT, "Conqr App url");
                sendIntent.putExtra(Intent.EXTRA_TEXT, shareUrl);
                startActivity(Intent.createChooser(sendIntent, "Share via"));
            }else if(activityToCall.contains("tips")){
                // Drops the first five characters, which are the four letters of tips and one
                // separator. For tips plus one character plus abc, only abc is passed as the
                // article id.
                openTip(activityToCall.substring(5));
            }else if(activityToCall.contains("stories")){
                // Drops eight characters, which are the seven letters of stories and one
                // separator, so stories plus one character plus abc yields abc.
                openStory(activityToCall.substring(8));
            }else {
                Uri uriUrl = Uri.parse(activityToCall);
                Intent launchBrowser = new Intent(Intent.ACTION_VIEW, uriUrl);
                launchBrowser.addCategory(Intent.CATEGORY_BROWSABLE);
                // Clearing the component and selector leaves action, data and category to choose
                // the handling app, so no particular component is forced.
                launchBrowser.setComponent(null);
                launchBrowser.setSelector(null);
                startActivity(launchBrowser);
            }

        }

    }

    /**
     * Adds three icon-only tabs and tints the selected one with the primary color and the rest
     * grey. TabLayout selects tab 0 when the first tab is added, and the listener is attached only
     * afterward, so that first selection does not start any activity.
     */
    private void setupTabs() {

        tabLayout = (TabLayout) findViewById(R.id.tab_layout);

        tabLayout.addTab(tabLayout.newTab().setIcon(R.drawable.ic_home), 0);
        tabLayout.addTab(tabLayout.newTab().setIcon(R.drawable.ic_peoples), 1);
        tabLayout.addTab(tabLayout.newTab().setIcon(R.drawable.ic_note_bottom_nav), 2 );

        tabLayout.getTabAt(0).getIcon().setColorFilter(getResources().getColor(R.color.colorPrimary), PorterDuff.Mode.SRC_IN);
        tabLayout.getTabAt(1).getIcon().setColorFilter(getResources().getColor(R.color.grey_60), PorterDuff.Mode.SRC_IN);
        tabLayout.getTabAt(2).getIcon().setColorFilter(getResources().getColor(R.color.grey_60), PorterDuff.Mode.SRC_IN);

        tabLayout.addOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
            @Override
            public void onTabSelected(TabLayout.Tab tab) {
                tab.getIcon().setColorFilter(getResources().getColor(R.color.colorPrimary), PorterDuff.Mode.SRC_IN);
                int pos = tab.getPosition();

                // Each selection starts a screen without finishing this one. Tab 0 starts a fresh
                // home screen above this one, and the new screen takes over notifications through
                // listenNotifications.
                switch (pos) {

                    case 0:
                        Intent intent = new Intent(getApplicationContext(), HomeActivity.class);
                        startActivity(intent);
                        break;

                    case 1:
                        Intent listIntent = new Intent(getApplicationContext(), DisplayGroupListActivity.class);
                        startActivity(listIntent);
                        break;

                    case 2:
                        Intent i = new Intent(getApplicationContext(), DisplayNotesActivity.class);
                        startActivity(i);
                        break;
                }
            }

            @Override
            public void onTabUnselected(TabLayout.Tab tab) {
                tab.getIcon().setColorFilter(getResources().getColor(R.color.grey_60), PorterDuff.Mode.SRC_IN);
            }

            // Tapping the tab that is already selected does nothing.
            @Override
            public void onTabReselected(TabLayout.Tab tab) {

            }
        });

    }

    /**
     * Binds every list and layout field before the loaders run, because their callbacks and
     * showGroupProgress use these fields.
     */
    private void setupRecyclerViews() {
        groupList = (RecyclerView) findViewById(R.id.recyclerView);
        groupList.setLayoutManager(new LinearLayoutManager(this));
        groupList.addItemDecoration(new DividerDecoration(this, LinearLayoutManager.VERTICAL));
        // The vertical group list and the three horizontal carousels below are all declared
        // fixed-size, so adapter changes do not resize the RecyclerViews themselves.
        groupList.setHasFixedSize(true);

        groupListLayout = (LinearLayout) findViewById(R.id.group_list_layout);
        progressLayout = (LinearLayout) findViewById(R.id.lyt_progress);
        recyclerViewLayout = (RelativeLayout) findViewById(R.id.recycler_view_layout);
        notesLayout = (RelativeLayout) findViewById(R.id.layout_notes);
        noNotesLayout = (RelativeLayout) findViewById(R.id.layout_no_notes);
        noGroupsLayout = (RelativeLayout) findViewById(R.id.layout_no_groups);

        NestedScrollView scrollView = (NestedScrollView) findViewById(R.id.nested_scroll_view);

        // Arms the first group load; loadStudyGroups acts on snapshots only while this is true.
        groupsPending = true;

        noteList = (RecyclerView) findViewById(R.id.recyclerViewNote);
        noteList.setLayoutManager(new LinearLayoutManager(this, LinearLayoutManager.HORIZONTAL, false));
        noteList.setHasFixedSize(true);

        tipsList = (RecyclerView) findViewById(R.id.recyclerViewStudyTips);
        tipsList.setLayoutManager(new LinearLayoutManager(this, LinearLayoutManager.HORIZONTAL, false));
        tipsList.setHasFixedSize(true);

        storiesList = (RecyclerView) findViewById(R.id.recyclerViewStories);
        storiesList.setLayoutManager(new LinearLayoutManager(this, LinearLayoutManager.HORIZONTAL, false));
        storiesList.setHasFixedSize(true);

        customAdLayout = (LinearLayout) findViewById(R.id.custom_ad_layout);
        nativeAdLayout = (LinearLayout) findViewById(R.id.id_native_ad);
        Random random = new Random();
        // nextInt(2) returns 0 or 1, so adInt is 1 or 2, each about half the time. A 2 shows the
        // native ad and hides the custom slider, and a 1 does the reverse.
        int adInt = random.nextInt(2) + 1;
        hasNativeAd = (adInt == 2)? true:false;
        if(hasNativeAd){
            customAdLayout.setVisibility(View.GONE);
            nativeAdLayout.setVisibility(View.VISIBLE);
        }else{
            customAdLayout.setVisibility(View.VISIBLE);
            nativeAdLayout.setVisibility(View.GONE);
        }
        adPager = (ViewPager) findViewById(R.id.ad_image_pager);
        pager = (ViewPager) findViewById(R.id.pager);
        // Gives the quote pager an adapter object with no pages until loadQuotes supplies the
        // image URLs.
        adapter = new ImageSliderAdapter(this, new ArrayList<String>());

        // Each read below starts asynchronously and returns at once, so their results arrive in
        // any order. loadAds is the exception: it fills the ad slider synchronously and starts its
        // timer.
        registerToken();
        loadStudyGroups();
        loadQuotes();
        loadPersonalNotes();
        loadTips();
        loadStories();
        listenNotifications();
        loadAds();
    }

    private void setupDrawer() {

        NavigationView navigationView = (NavigationView) findViewById(R.id.nav_view);
        final DrawerLayout drawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);

        // Passing the toolbar makes its navigation icon open and close the drawer; syncState draws
        // that icon in the state that matches the drawer.
        ActionBarDrawerToggle actionBarDrawerToggle = new ActionBarDrawerToggle(this, drawerLayout, toolbar, R.string.navigation_drawer_open, R.string.navigation_drawer_close) {
            @Override
            public void onDrawerOpened(View drawerView) {
                super.onDrawerOpened(drawerView);
            }

        };

        drawerLayout.addDrawerListener(actionBarDrawerToggle);
        actionBarDrawerToggle.syncState();

        View v = navigationView.getHeaderView(0);
        TextView emailView = v.findViewById(R.id.email);
        TextView nameView = v.findViewById(R.id.name);
        // The null checks give empty header text when no user was parsed.
        String email = (currentUser != null) ? currentUser.email : "";
        String name = (currentUser != null) ? currentUser.username : "";

        emailView.setText(email);
        nameView.setText(name);

        navigationView.setNavigationItemSelectedListener(new NavigationView.OnNavigationItemSelectedListener() {

            @Override
            public boolean onNavigationItemSelected(MenuItem menuItem) {
                // Items are matched by their displayed titles, so renaming a menu title in the
                // menu resource stops its branch from running.
                if(menuItem.getTitle().toString().equals("Profile")){
                    Intent intent = new Intent(getApplicationContext(), ViewProfileActivity.class);
                    // The cast to Serializable works because groups is an ArrayList.
                    intent.putExtra("groupList", (Serializable) groups);
                    startActivity(intent);
                }else if(menuItem.getTitle().toString().equals("Logout")){

                    // delete the instance id in the background
                    AsyncTask<Void, Void, Void> deleteIdTask = new AsyncTask<Void, Void, Void>() {
                        @Override
                        protected Void doInBackground(Void... params) {
                            try {
                                FirebaseInstanceId.getInstance().deleteInstanceId();
                            } catch (IOException ex) {
                                ex.printStackTrace();
                            }
                            return null;
                        }

                        @Override
                        protected void onPostExecute(Void result) {
                        }
                    };
                    deleteIdTask.execute();

                    // Clears the push token that registerToken stored. This runs before the
                    // Firebase sign-out below while userId still holds the account's id.
                    DatabaseReference tokenRef = FirebaseDatabase.getInstance().getReference("users/" + userId + "/token");
                    tokenRef.setValue(null);

                    LoginManager.getInstance().logOut();

                    FirebaseAuth.getInstance().signOut();
                    // Sign out of Google
                    Auth.GoogleSignInApi.signOut(googleApiClient).setResultCallback(
                            new ResultCallback<Status>() {
                                @Override
                                public void onResult(Status status) {
                                    // Gson writes the text null here, which fromJson later reads
                                    // back as a null user.
                                    String outJson = gson.toJson(null);
                                    prefsEditor.putString("currentUser",outJson);
                                    prefsEditor.commit();
                                    Intent intent = new Intent(getApplicationContext(), MainActivity.class);
                                    startActivity(intent);
                                }
                            });
                    // Runs immediately, without waiting for the Google sign-out above to finish.
                    String outJson = gson.toJson(null);
                    prefsEditor.putString("currentUser",outJson);
                    prefsEditor.commit();
                    Intent intent = new Intent(getApplicationContext(), MainActivity.class);
                    startActivity(intent);

                }else if(menuItem.getTitle().toString().equals("Contact Us")){
                    sendEmail();

                }else if(menuItem.getTitle().toString().equals("Rate Us")){
                    DialogUtils.showRateDialog(HomeActivity.this);

                }else if(menuItem.getTitle().toString().equals("Privacy Policy")){
                    Uri uriUrl = Uri.parse("https://privacy-policy.example/p/privacy-policy.html");
                    Intent launchBrowser = new Intent(Intent.ACTION_VIEW, uriUrl);
                    startActivity(launchBrowser);
                }else if(menuItem.getTitle().toString().equals("Share App")){
                    Intent sendIntent = new Intent();
                    sendIntent.setAction(Intent.ACTION_SEND);
                    sendIntent.setType("text/plain");
                    String shareUrl = HomeActivity.this.getResources().getString(R.string.share_download_link);
                    sendIntent.putExtra(Intent.EXTRA_SUBJECT, "Conqr App url");
                    sendIntent.putExtra(Intent.EXTRA_TEXT, shareUrl);
                    startActivity(Intent.createChooser(sendIntent, "Share via"));
                }

                drawerLayout.closeDrawers();
                // Returning false leaves the tapped item unhighlighted in the drawer.
                return false;
            }
        });
    }

    private void setupToolbar() {

        toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        actionBar = getSupportActionBar();
        // A missing username shows as Hi with nothing after it. The username dialog later updates
        // the preferences but not this title.
        String userName = currentUser.username;
        actionBar.setTitle("Hi, " + ((userName == null)? "" : userName));
        actionBar.setHomeButtonEnabled(true);
        actionBar.setDisplayHomeAsUpEnabled(true);

        DensityUtils.setSystemBarColor(this,R.color.colorPrimary);
    }

    /**
     * Checks membership by reading the group under the user's own studyGroups node rather than the
     * shared group node, so only members find data there.
     */
    public void openGroup(String groupID) {
        userId = FirebaseAuth.getInstance().getCurrentUser().getUid();
        DatabaseReference studygroupRef = FirebaseDatabase.getInstance().getReference().child("users/" + userId + "/studyGroups/" + groupID);

        studygroupRef.addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {
                // No record means the user is not, or is no longer, a member; a toast appears and
                // a fresh home screen starts.
                if(dataSnapshot.getValue() == null){
                    Toast.makeText(getApplicationContext(), "You don't have access to the group", Toast.LENGTH_SHORT).show();
                    Intent intent = new Intent(getApplicationContext(), HomeActivity.class);
                    startActivity(intent);
                }else{
                    StudyGroup clickedGroup = dataSnapshot.getValue(StudyGroup.class);
                    // Committed before the intent starts so the group screen can read it. On the
                    // notification path the value is still 0, because no list item was tapped.
                    prefsEditor.putLong("groupMemberCount", groupMemberCount);
                    prefsEditor.commit();
                    Intent intent = new Intent(getApplicationContext(), InsideGroupActivity.class);
                    // The group object is parsed from the user's studyGroups entry, so it carries
                    // only the fields stored there.
                    intent.putExtra("GroupObj", clickedGroup);
                    intent.putExtra("clickedNotif", clickedNotification);
                    startActivity(intent);
                }
            }

            @Override
            public void onCancelled(DatabaseError error) {
                // Undoes the progress swap made by onCreate's notification branch or by
                // showGroupProgress.
                groupListLayout.setVisibility(View.VISIBLE);
                progressLayout.setVisibility(View.GONE);
            }
        });
    }

    /**
     * Drawable resource names rather than URLs; DrawableSliderAdapter resolves each name when it
     * builds a page.
     */
    public List<String> adImages = new ArrayList<>();
    public void loadAds() {
        adAdapter = new DrawableSliderAdapter(this, new ArrayList<String>());

        // i runs from 1 to 4, giving four names from ad_1 to ad_4, and each should name a drawable
        // in the app.
        for(int i=1; i<5; i++){
            adImages.add("ad_" + i);
        }

        adAdapter.setImages(adImages);
        adPager.setAdapter(adAdapter);
        adPager.setCurrentItem(0);
        adPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {

            @Override
            public void onPageSelected(int position) {

            }

            @Override
            public void onPageScrolled(int arg0, float arg1, int arg2) {

            }

            @Override
            public void onPageScrollStateChanged(int arg0) {

            }
        });
        // Cycles four pages: the first advance comes after 3 seconds, then one every 5 seconds.
        scheduleAdSlide(adAdapter.getCount());
    }

    List<Note> personalNotes = new ArrayList<Note>();
    private SimpleNoteAdapter noteAdapter;
    /**
     * Reads the user's notes once, so later edits appear only when a new home screen loads them.
     */
    public void loadPersonalNotes() {
        userId = FirebaseAuth.getInstance().getCurrentUser().getUid();
        DatabaseReference notesRef = FirebaseDatabase.getInstance().getReference("/personalNotes/" + userId);
        notesRef.addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {
                for(DataSnapshot groupSnap:dataSnapshot.getChildren()){

                    Note note = groupSnap.getValue(Note.class);
                    // The database key becomes noteId, and isIndieNote is set true on every note
                    // read from personalNotes.
                    note.noteId = groupSnap.getKey();
                    note.isIndieNote = true;
                    personalNotes.add(note);

                }

                // Shows the empty-notes layout when nothing was read, otherwise the carousel.
                if(personalNotes.size() == 0){
                    noNotesLayout.setVisibility(View.VISIBLE);
                    notesLayout.setVisibility(View.GONE);
                }else{
                    noNotesLayout.setVisibility(View.GONE);
                    notesLayout.setVisibility(View.VISIBLE);
                }

                noteAdapter = new SimpleNoteAdapter(personalNotes, getApplicationContext());
                noteList.setAdapter(noteAdapter);
                // Clears any fling listener on the list before the snap helper attaches its own.
                noteList.setOnFlingListener(null);
                new SnapHelperUtils().attachToRecyclerView(noteList);

                noteAdapter.setClickListener(new SimpleNoteAdapter.SimpleNoteClickListener() {
                    @Override
                    public void onItemClick(View view, Note note, int position) {
                        // Only clicks on a view tagged view_note open the note, and isView true
                        // opens it read-only.
                        if(view.getTag() != null && view.getTag().toString().matches("view_note")){
                            Intent intent = new Intent(getApplicationContext(), CreateNoteActivity.class);
                            intent.putExtra("isView", true);
                            intent.putExtra("noteObj", note);
                            startActivity(intent);
                        }

                    }
                });
            }

            @Override
            public void onCancelled(DatabaseError error) {
            }
        });
    }

    /** The home screen whose listener handles the notifications; each new or resumed one takes over. */
    private static HomeActivity notificationScreen;
    private Query notificationQuery;
    private ChildEventListener notificationListener;

    public void listenNotifications(){
        userId = FirebaseAuth.getInstance().getCurrentUser().getUid();
        DatabaseReference notificationRef = FirebaseDatabase.getInstance().getReference().child("users/" + userId + "/notifications");
        // orderByChild with limitToFirst(1) keeps only the notification with the smallest
        // timeOrderIndex in view. Deleting it after handling lets the next one enter the window
        // and fire onChildAdded, so notifications are handled one at a time in index order.
        notificationQuery = notificationRef.orderByChild("timeOrderIndex").limitToFirst(1);

        // Tab 0 and the Back/Up of many screens start a new home screen over the old ones; only
        // the newest listens, so a notification is handled once.
        if (notificationScreen != null) {
            notificationScreen.notificationQuery.removeEventListener(notificationScreen.notificationListener);
        }
        notificationScreen = this;
        notificationListener = notificationQuery.addChildEventListener(new ChildEventListener() {
            @Override
            public void onChildAdded(DataSnapshot dataSnapshot, String s) {
                final Notification notification = dataSnapshot.getValue(Notification.class);
                // Only unshown notifications aimed at this user are handled and deleted; any other
                // one is left in place and stays the single child in the window.
                if(!notification.isShown && HomeActivity.this.userId.equals(notification.targetUserId)){
                    // remove the notification
                    FirebaseDatabase.getInstance().getReference("users/" + userId + "/notifications/" + notification.notificationId).removeValue().addOnSuccessListener(new OnSuccessListener<Void>() {
                        @Override
                        public void onSuccess(Void aVoid) {
                            ActivityManager am = (ActivityManager) getSystemService(ACTIVITY_SERVICE);
                            // getRunningTasks(1) gives the front task, and its top activity tells
                            // which screen the user is looking at.
                            ActivityManager.RunningTaskInfo topTask = am.getRunningTasks(1).get(0);
                            ComponentName topActivity = topTask.topActivity;

                            // For a Removed notification, a user still viewing that group on
                            // InsideGroupActivity, ViewGroupActivity or ViewLeadersActivity is
                            // sent to a new home screen. Each comparison uses that screen's static
                            // currentGroup.
                            if(notification.subtag.equals("Removed")){
                                if(topActivity.getClassName().matches("com.app.conqr.InsideGroupActivity") && notification.groupId.equals(InsideGroupActivity.currentGroup.groupID)){
                                    Intent intent = new Intent(getApplicationContext(), HomeActivity.class);
                                    startActivity(intent);
                                }else if(topActivity.getClassName().matches("com.app.conqr.ViewGroupActivity") && notification.groupId.equals(ViewGroupActivity.currentGroup.groupID)){
                                    Intent intent = new Intent(getApplicationContext(), HomeActivity.class);
                                    startActivity(intent);
                                }else if(topActivity.getClassName().matches("com.app.conqr.ViewLeadersActivity") && notification.groupId.equals(ViewLeadersActivity.currentGroup.groupID)){
                                    Intent intent = new Intent(getApplicationContext(), HomeActivity.class);
                                    startActivity(intent);
                                }
                            }

                        }
                    }).addOnFailureListener(new OnFailureListener() {
                        @Override
                        public void onFailure(Exception e) {
                            // A failed delete only shows the error text; the notification stays in
                            // the window.
                            Toast.makeText(getApplicationContext(),e.getMessage(),Toast.LENGTH_SHORT).show();
                        }
                    });
                }

            }

            @Override
            public void onChildChanged(DataSnapshot dataSnapshot, String s) {
                // The non-add callbacks only clear groupsPending, which stops loadStudyGroups from
                // handling later snapshots of the user's groups.
                groupsPending = false;
            }

            @Override
            public void onChildRemoved(DataSnapshot dataSnapshot) {
                groupsPending = false;
            }

            @Override
            public void onChildMoved(DataSnapshot dataSnapshot, String s) {
                groupsPending = false;
            }

            @Override
            public void onCancelled(DatabaseError databaseError) {
                groupsPending = false;
            }
        });
    }

    /**
     * Starts true and only ever turns false, as soon as any fetched group has more than one
     * member; nothing shown sets it back to true.
     */
    Boolean hasNoFriends = true;
    private DatabaseReference groupRef;
    private ValueEventListener groupListener;
    public void loadStudyGroups() {
        // Hides the list behind the progress view until refreshGroupList or a cancel handler swaps
        // them back.
        showGroupProgress();

        userId = FirebaseAuth.getInstance().getCurrentUser().getUid();
        groupRef = FirebaseDatabase.getInstance().getReference().child("users/" + userId + "/studyGroups");
        // A persistent listener that fires with the current groups and again on every change; the
        // pending flag limits the work to the first full load, and onDestroy removes the listener.
        groupListener = groupRef.addValueEventListener(new ValueEventListener() {

            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {
                if(HomeActivity.this.groupsPending){
                    // Each group is fetched separately below, and groupsLoaded counts the fetches
                    // that have finished. With 3 groups the
                    // list is refreshed only after the third fetch returns. A cancelled fetch
                    // never increments the counter, so that pass ends without a refresh and its
                    // cancel handler only swaps the layouts.
                    long groupCount = dataSnapshot.getChildrenCount();
                    groupsLoaded = 0;

                    // With no groups the loop below does nothing, so the list is refreshed here to
                    // show the no-groups layout.
                    if(dataSnapshot.getValue() == null){
                        groupListLayout.setVisibility(View.VISIBLE);
                        progressLayout.setVisibility(View.GONE);
                        HomeActivity.this.groupsPending = false;
                        refreshGroupList();
                    }
                    for (final DataSnapshot groupSnap:dataSnapshot.getChildren()) {
                        // Subscribes to a per-group topic, Group- followed by the key, on every
                        // pass.
                        FirebaseMessaging.getInstance().subscribeToTopic("Group-" + groupSnap.getKey());
                        FirebaseDatabase.getInstance().getReference().child("studyGroups/" + groupSnap.getKey()).addListenerForSingleValueEvent(new ValueEventListener() {

                            @Override
                            public void onDataChange(DataSnapshot dataSnapshot) {
                                groupsLoaded += 1;

                                loadedGroup = dataSnapshot.getValue(StudyGroup.class);
                                // groupID is taken from the key, and isJoined is set true because
                                // every group reached here came from the user's own list.
                                loadedGroup.groupID = dataSnapshot.getKey();
                                loadedGroup.isJoined = true;

                                // Keeps each id once even if a later pass fetches the same group
                                // again.
                                if(!HomeActivity.this.groupIds.contains(dataSnapshot.getKey())){
                                    HomeActivity.this.groupIds.add(dataSnapshot.getKey());
                                }

                                // Requires the group node to be a map. memberCount becomes the
                                // number of entries under members, so three member keys give 3,
                                // which also clears hasNoFriends. A node without a members child
                                // keeps the parsed count.
                                Map<String,Object> curGroup = (Map<String, Object>) dataSnapshot.getValue();
                                for (Map.Entry<String, Object> entry : curGroup.entrySet()) {
                                    if(entry.getKey().matches("members")){
                                        Map<String, Object> memberMap = (Map<String, Object>) entry.getValue();
                                        loadedGroup.memberCount = memberMap.size();
                                        if(loadedGroup.memberCount > 1){
                                            HomeActivity.this.hasNoFriends = false;
                                        }
                                    }
                                }

                                // Appended in the order the fetches return, not the order of the
                                // user's list.
                                HomeActivity.this.groups.add(loadedGroup);

                                // all groups loaded
                                if (groupsLoaded == groupCount) {
                                    HomeActivity.this.groupsPending = false;
                                    // The member counts are known only now; the topic choice
                                    // after the loop below runs before any of them arrives.
                                    if(!hasNoFriends){
                                        FirebaseMessaging.getInstance().subscribeToTopic("has_friends");
                                        FirebaseMessaging.getInstance().unsubscribeFromTopic("no_friends");
                                    }
                                    refreshGroupList();
                                }
                            }

                            @Override
                            public void onCancelled(DatabaseError error) {

                                groupListLayout.setVisibility(View.VISIBLE);
                                progressLayout.setVisibility(View.GONE);

                            }
                        });

                   }
                    if(hasNoFriends){
                        FirebaseMessaging.getInstance().subscribeToTopic("no_friends");
                        FirebaseMessaging.getInstance().unsubscribeFromTopic("has_friends");
                    }else{
                        FirebaseMessaging.getInstance().subscribeToTopic("has_friends");
                        FirebaseMessaging.getInstance().unsubscribeFromTopic("no_friends");
                    }
                    // Logs the flag as it stands after the loop, before any member count has
                    // arrived.
                    Log.i("hasFriends", hasNoFriends.toString());
                }
            }

            @Override
            public void onCancelled(DatabaseError error) {
                // Restores the list view so the screen does not stay on the progress view.
                groupListLayout.setVisibility(View.VISIBLE);
                progressLayout.setVisibility(View.GONE);
            }
        });
    }

    /**
     * Kept in a field so onDestroy can cancel the pending post.
     */
    private Runnable quoteRunnable = null;
    private Handler quoteHandler = new Handler();

    /**
     * Advances the quote pager one page and wraps around: with size 6, page 5 moves to page 0. The
     * first run comes after 3 seconds, then one every 15 seconds, and the runnable reposts itself
     * until onDestroy removes it.
     */
    private void scheduleQuoteSlide(final int size) {
        quoteRunnable = new Runnable() {
            @Override
            public void run() {
                int currentPosition = pager.getCurrentItem();
                currentPosition++;
                if (currentPosition >= size) {
                    currentPosition = 0;
                }
                // Notifies the adapter before moving the pager, so the pager uses the current page
                // count.
                adapter.notifyDataSetChanged();
                pager.setCurrentItem(currentPosition);
                quoteHandler.postDelayed(quoteRunnable, 15000);
            }
        };
        quoteHandler.postDelayed(quoteRunnable, 3000);
    }

    private Runnable adRunnable = null;
    private Handler adHandler = new Handler();

    /**
     * Works like scheduleQuoteSlide on the ad pager, but repeats every 5 seconds after the first
     * 3-second delay.
     */
    private void scheduleAdSlide(final int size) {
        adRunnable = new Runnable() {
            @Override
            public void run() {
                int currentPosition = adPager.getCurrentItem();
                currentPosition++;
                if (currentPosition >= size) {
                    currentPosition = 0;
                }
                adAdapter.notifyDataSetChanged();
                adPager.setCurrentItem(currentPosition);
                adHandler.postDelayed(adRunnable, 5000);
            }
        };
        adHandler.postDelayed(adRunnable, 3000);
    }

    public void loadQuotes() {
        // Clears the static list first, because an earlier home instance may already have filled
        // it.
        quoteImages.clear();
        DatabaseReference quoteRef = FirebaseDatabase.getInstance().getReference("/quotes");
        quoteRef.addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {

                for(DataSnapshot quotesSnap:dataSnapshot.getChildren()){
                    Article quoteObj = quotesSnap.getValue(Article.class);
                    quoteObj.articleId = quotesSnap.getKey();
                    // Shuffles each article's image list in place, so the order within an article
                    // is random while the articles keep their database order.
                    Collections.shuffle(quoteObj.imagePaths);
                    // Both branches append the same path, so every path is kept: an article with 7
                    // paths adds all 7.
                    for(int i = 0 ; i < quoteObj.imagePaths.size() ; i++){
                        if(i != 0 && i % 5 == 0){
                            quoteImages.add(quoteObj.imagePaths.get(i));
                        }else{
                            quoteImages.add(quoteObj.imagePaths.get(i));
                        }
                    }

                }

                // The adapter is attached only after it holds the images, and the pager starts on
                // the first one.
                adapter.setImages(quoteImages);
                pager.setAdapter(adapter);
                pager.setCurrentItem(0);
                pager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {

                    @Override
                    public void onPageSelected(int position) {

                    }

                    @Override
                    public void onPageScrolled(int arg0, float arg1, int arg2) {

                    }

                    @Override
                    public void onPageScrollStateChanged(int arg0) {

                    }
                });
                // Uses the count after the images are set. With no quotes the count is 0, so each
                // tick computes 1, which is at least 0, and moves back to page 0.
                scheduleQuoteSlide(adapter.getCount());
            }

            @Override
            public void onCancelled(DatabaseError error) {

            }
        });
    }


    /**
     * Reassigned by both loadStories and loadTips, so whichever load finishes last holds it; each
     * list keeps the adapter it was given.
     */
    private CategoryAdapter articleAdapter;
    List<Article> tips = new ArrayList<Article>();
    List<Article> stories = new ArrayList<Article>();

    public void loadStories() {
        DatabaseReference articleRef = FirebaseDatabase.getInstance().getReference("/stories");
        articleRef.addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {

                for(DataSnapshot articleSnap:dataSnapshot.getChildren()){

                    Article articleObj = articleSnap.getValue(Article.class);
                    articleObj.articleId = articleSnap.getKey();

                    // A missing imageName falls back to the drawable named random; getIdentifier
                    // returns 0 when no drawable has the given name.
                    if(articleObj.imageName != null){
                        articleObj.image = getResources().getIdentifier(articleObj.imageName,"drawable", getPackageName());
                    }else{
                        articleObj.image = getResources().getIdentifier("random","drawable", getPackageName());
                    }

                    stories.add(articleObj);

                }

                // Shuffled once per load, so the carousel order changes on each new home screen.
                Collections.shuffle(stories);
                articleAdapter = new CategoryAdapter(HomeActivity.this, stories, R.layout.item_article_card);
                storiesList.setAdapter(articleAdapter);
                storiesList.setOnFlingListener(null);
                new SnapHelperUtils().attachToRecyclerView(storiesList);
                articleAdapter.setClickListener(new CategoryAdapter.CategoryClickListener() {
                    @Override public void onItemClick(View view, Article article, int position) {
                        // Opens the reader only for clicks on a view tagged open_article, and only
                        // when the article has image pages.
                        if(view.getTag() != null && view.getTag().toString().matches("open_article")){
                            if(article.imagePaths.size() > 0){

                                Intent intent = new Intent(getApplicationContext(), LearnCourseActivity.class);
                                intent.putExtra("articleObj", article);
                                startActivity(intent);
                            }
                        }
                    }
                });
            }

            @Override
            public void onCancelled(DatabaseError error) {

            }
        });
    }

    /**
     * Looks the story up by its stored articleId value rather than by key. If several entries
     * match, the loop keeps the last one, and its key then replaces articleId.
     */
    public void openStory(String articleId) {
        DatabaseReference articleRef = FirebaseDatabase.getInstance().getReference().child("stories");
        Query clickedArticle = articleRef.orderByChild("articleId").equalTo(articleId);
        clickedArticle.addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {

                Article articleObj = new Article();
                for(DataSnapshot articleSnap:dataSnapshot.getChildren()){
                    articleObj = articleSnap.getValue(Article.class);
                    articleObj.articleId = articleSnap.getKey();

                    if(articleObj.imageName != null){
                        articleObj.image = getResources().getIdentifier(articleObj.imageName,"drawable", getPackageName());
                    }else{
                        articleObj.image = getResources().getIdentifier("random","drawable", getPackageName());
                    }
                }
                // Starts LearnCourseActivity only when the matched article has image pages.
                if(articleObj.imagePaths.size() > 0){
                    Intent intent = new Intent(getApplicationContext(), LearnCourseActivity.class);
                    intent.putExtra("articleObj", articleObj);
                    startActivity(intent);
                }
            }

            @Override
            public void onCancelled(DatabaseError error) {

            }
        });
    }

    /**
     * Same lookup as openStory, run against the tips node.
     */
    public void openTip(String articleId) {
        DatabaseReference articleRef = FirebaseDatabase.getInstance().getReference().child("tips");
        Query clickedArticle = articleRef.orderByChild("articleId").equalTo(articleId);
        clickedArticle.addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {

                Article articleObj = new Article();
                for(DataSnapshot articleSnap:dataSnapshot.getChildren()){
                    articleObj = articleSnap.getValue(Article.class);
                    articleObj.articleId = articleSnap.getKey();

                    if(articleObj.imageName != null){
                        articleObj.image = getResources().getIdentifier(articleObj.imageName,"drawable", getPackageName());
                    }else{
                        articleObj.image = getResources().getIdentifier("random","drawable", getPackageName());
                    }
                }
                if(articleObj.imagePaths.size() > 0){
                    Intent intent = new Intent(getApplicationContext(), LearnCourseActivity.class);
                    intent.putExtra("articleObj", articleObj);
                    startActivity(intent);
                }
            }

            @Override
            public void onCancelled(DatabaseError error) {

            }
        });
    }

    public void loadTips() {
        DatabaseReference tipsRef = FirebaseDatabase.getInstance().getReference("/tips");
        tipsRef.addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {

                // Every tip gets an image resource id the same way as stories, falling back to
                // random.
                for(DataSnapshot articleSnap:dataSnapshot.getChildren()){

                    Article articleObj = articleSnap.getValue(Article.class);
                    articleObj.articleId = articleSnap.getKey();

                    if(articleObj.imageName != null){
                        articleObj.image = getResources().getIdentifier(articleObj.imageName,"drawable", getPackageName());
                    }else{
                        articleObj.image = getResources().getIdentifier("random","drawable", getPackageName());
                    }

                    tips.add(articleObj);

                }

                Collections.shuffle(tips);
                // Builds the tips adapter over the shuffled list and shares the click rule used
                // for stories.
                articleAdapter = new CategoryAdapter(HomeActivity.this, tips, R.layout.item_article_card);
                tipsList.setAdapter(articleAdapter);
                tipsList.setOnFlingListener(null);
                new SnapHelperUtils().attachToRecyclerView(tipsList);
                articleAdapter.setClickListener(new CategoryAdapter.CategoryClickListener() {
                    @Override public void onItemClick(View view, Article article, int position) {
                        if(view.getTag() != null && view.getTag().toString().matches("open_article")){
                            if(article.imagePaths.size() > 0){

                                Intent intent = new Intent(getApplicationContext(), LearnCourseActivity.class);
                                intent.putExtra("articleObj", article);
                                startActivity(intent);
                            }
                        }
                    }
                });
            }

            @Override
            public void onCancelled(DatabaseError error) {

            }
        });
    }

    /**
     * Loads whatever hasNativeAd says, so the ad may fill a layout that is hidden; the ad unit id
     * comes from the native_ad_home string resource.
     */
    public void loadNativeAd() {
            AdLoader adLoader = new AdLoader.Builder(this, getResources().getString(R.string.native_ad_home))
                    .forUnifiedNativeAd(new UnifiedNativeAd.OnUnifiedNativeAdLoadedListener() {
                        @Override
                        public void onUnifiedNativeAdLoaded(UnifiedNativeAd ad) {
                            UnifiedNativeAdView adView = (UnifiedNativeAdView) getLayoutInflater()
                                    .inflate(R.layout.native_ad_home, null);


                            populateNativeAd(ad, adView);
                            // Removes earlier children first so the layout holds a single ad view.
                            nativeAdLayout.removeAllViews();
                            nativeAdLayout.addView(adView);
                        }
                    })
                    .build();
            adLoader.loadAd(new AdRequest.Builder().build());
        }

    /**
     * Runs once per load, either with no groups or after the last fetch, and each call builds a
     * new adapter over the shared groups list.
     */
    public void refreshGroupList(){
        if(HomeActivity.this.groups.size() == 0){
            recyclerViewLayout.setVisibility(View.GONE);
            noGroupsLayout.setVisibility(View.VISIBLE);
        }else{
            recyclerViewLayout.setVisibility(View.VISIBLE);
            noGroupsLayout.setVisibility(View.GONE);
        }

        groupListLayout.setVisibility(View.VISIBLE);
        progressLayout.setVisibility(View.GONE);

        groupAdapter = new GroupPreviewAdapter(HomeActivity.this.groups, getApplicationContext());
        groupList.setAdapter(groupAdapter);

        groupAdapter.setClickListener(new GroupPreviewAdapter.GroupPreviewClickListener() {
            @Override
            public void onGroupClick(View view, StudyGroup group, int position) {

                if(view.getTag() != null && view.getTag().toString().matches("view_group")){
                    // Recorded before openGroup, which writes it to preferences for the group
                    // screen.
                    groupMemberCount = group.memberCount;
                    openGroup(group.groupID);
                }
            }
        });

    }

    /**
     * Required by View.OnClickListener; clicks routed here do nothing.
     */
    @Override
    public void onClick(View view) {
    }

    /**
     * Populates a {@link UnifiedNativeAdView} object with data from a given
     * {@link UnifiedNativeAd}.
     *
     * @param nativeAd the object containing the ad's assets
     * @param adView          the view to be populated
     */
    public void populateNativeAd(UnifiedNativeAd nativeAd, UnifiedNativeAdView adView) {
        // Set the media view.
        MediaView mediaView = adView.findViewById(R.id.ad_media);
        adView.setMediaView(mediaView);

        // Set other ad assets.
        adView.setHeadlineView(adView.findViewById(R.id.ad_headline));
        adView.setCallToActionView(adView.findViewById(R.id.ad_call_to_action));
        adView.setIconView(adView.findViewById(R.id.ad_icon));
        adView.setStarRatingView(adView.findViewById(R.id.ad_rating));
        // Every asset view is registered with the ad view before the ad is bound.
        adView.setAdvertiserView(adView.findViewById(R.id.ad_advertiser));

        ((TextView) adView.getHeadlineView()).setText(nativeAd.getHeadline());

        // Hide the assets that the ad does not provide.
        if (nativeAd.getCallToAction() == null) {
            adView.getCallToActionView().setVisibility(View.GONE);
        } else {
            ((Button) adView.getCallToActionView()).setText(nativeAd.getCallToAction());
        }

        if (nativeAd.getIcon() == null) {
            adView.getIconView().setVisibility(View.GONE);
        } else {
            ((ImageView) adView.getIconView()).setImageDrawable(nativeAd.getIcon().getDrawable());
        }

        if (nativeAd.getStarRating() == null) {
            adView.getStarRatingView().setVisibility(View.GONE);
        } else {
            ((RatingBar) adView.getStarRatingView())
                    .setRating(nativeAd.getStarRating().floatValue());
        }

        if (nativeAd.getAdvertiser() == null) {
            adView.getAdvertiserView().setVisibility(View.GONE);
        } else {
            ((TextView) adView.getAdvertiserView()).setText(nativeAd.getAdvertiser());
        }

        // Called last, after every asset is filled or hidden, so the SDK binds the ad to the
        // finished view.
        adView.setNativeAd(nativeAd);

    }

    /**
     * Takes a View so that a layout's onClick attribute can call it; the other methods below that
     * take a View follow the same pattern.
     */
    public void createGroup(View v) {
        startActivity(new Intent(getApplicationContext(), CreateGroup.class));
    }

    public void createNote(View v) {
            Intent intent = new Intent(getApplicationContext(), CreateNoteActivity.class);
            intent.putExtra("isView", false);
            startActivity(intent);
    }

    public void registerToken() {
        userId = FirebaseAuth.getInstance().getCurrentUser().getUid();
        // getToken may return null before a token is issued, and writing null to a database path
        // removes that node.
        String token = FirebaseInstanceId.getInstance().getToken();

        DatabaseReference tokenRef = FirebaseDatabase.getInstance().getReference("users/" + userId + "/token");
        tokenRef.setValue(token);

    }

    /**
     * Used by loadStudyGroups before its reads; the matching swap back happens in refreshGroupList
     * or the cancel handlers.
     */
    public void showGroupProgress() {
        groupListLayout.setVisibility(View.GONE);
        progressLayout.setVisibility(View.VISIBLE);
    }

    public void installApp(View v) {
        // Opens a store listing through a market URI with ACTION_VIEW.
        Intent appIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=com.app.swipenlearn"));
        startActivity(appIntent);
    }

    public void goToGroupList(View v) {
        startActivity(new Intent(getApplicationContext(), DisplayGroupListActivity.class));
    }

    public void goToNotes(View v) {
        startActivity(new Intent(getApplicationContext(), DisplayNotesActivity.class));
    }

    public void goToStudyTips(View v) {
        startActivity(new Intent(getApplicationContext(), DisplayTipListActivity.class));
    }

    public void rateNow(View v) {
        // Above 3, the user is sent to this app's store listing; at 3 or below, a toast asks for
        // feedback and the email chooser opens.
        if(rateCount > 3){
            Toast.makeText(getApplicationContext(), "Great! Please rate us on Play Store", Toast.LENGTH_SHORT).show();
            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=com.app.conqr"));
            startActivity(intent);
        }else{
            Toast.makeText(getApplicationContext(), "Please tell us what we can improve", Toast.LENGTH_SHORT).show();
            sendEmail();
        }

    }

    public void sendFeedback(View v) {
        sendEmail();
    }

    public void sendEmail() {

        // SENDTO with a mailto URI limits the chooser to apps that handle mail, and the recipient
        // goes in EXTRA_EMAIL. If no app can take it, the caught exception becomes a toast.
        Intent emailIntent = new Intent(Intent.ACTION_SENDTO);

        emailIntent.setType("message/rfc822");
        emailIntent.setData(Uri.parse("mailto:"));

// Add the recipients
        String[] to = {"feedback@mail.example"};
        emailIntent.putExtra(Intent.EXTRA_EMAIL, to);
        try {
            startActivity(Intent.createChooser(emailIntent, "Send mail..."));
        } catch (ActivityNotFoundException ex) {
            Toast.makeText(getApplicationContext(), "There are no email clients installed.", Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * The Back key is ignored on this screen.
     */
    @Override public void onBackPressed() {
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Returning true shows the inflated menu.
        getMenuInflater().inflate(R.menu.menu_search_setting, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.action_add_group) {
            startActivity(new Intent(getApplicationContext(), CreateGroup.class));
        } else if (item.getItemId() == R.id.action_search_group) {
            // Passes the group ids collected by loadStudyGroups; the cast works because groupIds
            // is an ArrayList.
            startActivity(new Intent(getApplicationContext(), SearchGroupActivity.class).putExtra("SubscribedGroupList", (Serializable) groupIds));
        } else if (item.getItemId() == android.R.id.home) {
            Intent intent = new Intent(getApplicationContext(), InsideGroupActivity.class);
            intent.putExtra("GroupObj", currentGroup);
            startActivity(intent);
        } else {
            // Any item without a branch of its own only shows its title as a toast.
            Toast.makeText(getApplicationContext(), item.getTitle(), Toast.LENGTH_SHORT).show();
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Pages of local drawables named by strings, with each name looked up with getIdentifier when
     * its page is built.
     */
    private static class DrawableSliderAdapter extends PagerAdapter {

        private Activity activity;
        private List<String> drawableNames;

        /**
         * Requires the page root of item_slider_image to be a RelativeLayout, as does
         * isViewFromObject.
         */
        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            ((ViewPager) container).removeView((RelativeLayout) object);
        }

        @Override
        public int getCount() {
            // Counts the current name list, so setImages changes the page count.
            return drawableNames.size();
        }

        /**
         * Create the {@link View} for the provided position.
         *
         * This sets the image from the drawable using the position.
         */
        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            // Inflate the page layout
            LayoutInflater inflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            View v = inflater.inflate(R.layout.item_slider_image, container, false);

            // Find the ImageView in the page layout
            ImageView iv = (ImageView) v.findViewById(R.id.image);
            // Resolves the name to a drawable id in the app's own package at the time the page is
            // built.
            DensityUtils.loadImage(activity,iv,activity.getResources().getIdentifier(drawableNames.get(position),"drawable", activity.getPackageName()));
            // The page is added to the container before it is returned, as PagerAdapter expects.
            container.addView(v);

            return v;
        }

        @Override
        public boolean isViewFromObject(View view, Object o) {
            return view == ((RelativeLayout) o);
        }

        /**
         * Replaces the list reference instead of copying it, then tells the pager to rebuild.
         */
        public void setImages(List<String> drawableNames) {
            this.drawableNames = drawableNames;
            notifyDataSetChanged();
        }

        /**
         * Private, so only HomeActivity can create it.
         */
        private DrawableSliderAdapter(Activity activity,List<String> images) {
            this.activity = activity;
            drawableNames = images;
        }
    }

    /**
     * Pages of remote images, with each URL loaded by Picasso into a shared page layout.
     */
    static class ImageSliderAdapter extends PagerAdapter {

        private Activity activity;
        private List<String> imageUrls;

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            ((ViewPager) container).removeView((RelativeLayout) object);
        }

        @Override
        public int getCount() {
            return imageUrls.size();
        }

        /**
         * Create the {@link View} for the provided position.
         *
         * This loads the image from the url at the position.
         */
        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            // Inflate the page layout
            LayoutInflater inflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            View v = inflater.inflate(R.layout.item_slider_image, container, false);

            // An entry equal to showAd yields a view that is returned but never added to the
            // pager, so that page stays empty.
            if(!imageUrls.get(position).equals("showAd")){
                // Find the ImageView in the page layout
                ImageView iv = (ImageView) v.findViewById(R.id.image);
                // Load the url with Picasso
                Picasso.get().load(Uri.parse(imageUrls.get(position))).placeholder(R.drawable.placeholder).into(iv);
                // Picasso shows the placeholder drawable until the download finishes.
                container.addView(v);
            }

            return v;
        }

        @Override
        public boolean isViewFromObject(View view, Object o) {
            return view == ((RelativeLayout) o);
        }

        public void setImages(List<String> imageUrls) {
            this.imageUrls = imageUrls;
            notifyDataSetChanged();
        }

        ImageSliderAdapter(Activity activity,List<String> imageUrls) {
            this.activity = activity;
            this.imageUrls = imageUrls;
        }
    }

    @Override
    protected void onStart() {
        // Built on every start with email requested; the Logout drawer item needs this client for
        // the Google sign-out.
        GoogleSignInOptions gso = new GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
                .requestEmail()
                .build();

        // Build a GoogleApiClient with access to the Google Sign-In API and the
        // options specified by gso.
        googleApiClient = new GoogleApiClient.Builder(this)
                .addApi(Auth.GOOGLE_SIGN_IN_API, gso)
                .build();

        googleApiClient.connect();
        super.onStart();

    }

    @Override
    protected void onResume() {
        super.onResume();
        // A home screen that comes back to the front takes the notifications over again.
        if (notificationScreen != this) {
            listenNotifications();
        }
    }

    @Override
    protected void onDestroy() {
        // The sliders repost themselves and the listeners stay attached until they are removed.
        quoteHandler.removeCallbacks(quoteRunnable);
        adHandler.removeCallbacks(adRunnable);
        // groupRef is always set here, because onCreate runs loadStudyGroups through
        // setupRecyclerViews.
        groupRef.removeEventListener(groupListener);
        if (notificationScreen == this) {
            notificationQuery.removeEventListener(notificationListener);
            // Clears the static field so it no longer points at a destroyed screen; a later home
            // screen then starts listening in its own onResume or onCreate.
            notificationScreen = null;
        }
        super.onDestroy();
    }

    /**
     * Asks for a username and an area of interest. The dialog is non-cancelable, so Back and
     * outside taps do not close it, and only a successful save dismisses it.
     */
    private void showIncompleteInfoDialog() {

        // custom dialog
        final Dialog dialog = new Dialog(HomeActivity.this);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.dialog_incomplete_info);
        dialog.setCancelable(false);

        WindowManager.LayoutParams layoutParams = new WindowManager.LayoutParams();
        layoutParams.copyFrom(dialog.getWindow().getAttributes());
        layoutParams.width = WindowManager.LayoutParams.WRAP_CONTENT;
        layoutParams.height = WindowManager.LayoutParams.WRAP_CONTENT;

        final Spinner areaSpinner = (Spinner) dialog.findViewById(R.id.areaOfInterest);

        // The spinner's choices come from the education_area array resource.
        ArrayAdapter<CharSequence> adapter = ArrayAdapter.createFromResource(this, R.array.education_area, android.R.layout.simple_spinner_item);

        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        areaSpinner.setAdapter(adapter);

        View saveButton = dialog.findViewById(R.id.bt_save);
        saveButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                final String username = ((TextView) dialog.findViewById(R.id.username)).getText().toString().trim();
                String areaOfInterest = areaSpinner.getSelectedItem().toString();
                // The name is trimmed first, so input made only of spaces counts as empty and only
                // shows a toast.
                if (username.equals("")) {
                    Toast.makeText(getApplicationContext(), "Please enter username", Toast.LENGTH_SHORT).show();
                }else {
                    // show a progressbar
                    dialog.findViewById(R.id.dialog_form).setVisibility(View.GONE);
                    // Swaps the form for a progress view until the write completes.
                    dialog.findViewById(R.id.dialog_progress).setVisibility(View.VISIBLE);

                    // save changes to Firebase
                    Firebase ref = new Firebase(getResources().getString(R.string.firebase_url));
                    Map<String, Object> childUpdates = new HashMap<>();

                    childUpdates.put("users/" + currentUser.userId + "/username", username);
                    childUpdates.put("users/" + currentUser.userId + "/areaOfInterest", areaOfInterest);

                    ref.updateChildren(childUpdates, new Firebase.CompletionListener() {
                        @Override
                        public void onComplete(FirebaseError firebaseError, Firebase firebase) {
                            if(firebaseError == null){
                                // update the currentUser object with new username and save in prefs
                                String storedJson = prefs.getString("currentUser", null);
                                UserAccount storedUser = gson.fromJson(storedJson, UserAccount.class);
                                storedUser.username = username;
                                storedUser.email = currentUser.email;
                                storedUser.phone = currentUser.phone;
                                storedUser.areaOfInterest = areaOfInterest;
                                String outJson = gson.toJson(storedUser);
                                prefsEditor.putString("currentUser",outJson);
                                prefsEditor.commit();

                                // hide the progress bar
                                dialog.findViewById(R.id.dialog_form).setVisibility(View.VISIBLE);
                                dialog.findViewById(R.id.dialog_progress).setVisibility(View.GONE);

                                // Dismisses only after a successful write.
                                dialog.dismiss();
                            }else{
                                // hide the progress bar
                                dialog.findViewById(R.id.dialog_form).setVisibility(View.VISIBLE);
                                dialog.findViewById(R.id.dialog_progress).setVisibility(View.GONE);

                                // On failure the form returns and stays open for another try.
                                Toast.makeText(getApplicationContext(), "error occurred", Toast.LENGTH_SHORT).show();
                            }
                        }
                    });
                }

            }
        });

        dialog.show();
        // Width and height are applied after show, once the dialog's window is displayed.
        dialog.getWindow().setAttributes(layoutParams);
    }

    /**
     * Non-cancelable prompt whose only button closes it and opens phone verification.
     */
    private void showLinkPhoneDialog() {

        // custom dialog
        final Dialog dialog = new Dialog(HomeActivity.this);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.dialog_link_phone);
        dialog.setCancelable(false);

        WindowManager.LayoutParams layoutParams = new WindowManager.LayoutParams();
        layoutParams.copyFrom(dialog.getWindow().getAttributes());
        layoutParams.width = WindowManager.LayoutParams.WRAP_CONTENT;
        layoutParams.height = WindowManager.LayoutParams.WRAP_CONTENT;

        Button linkNowButton = (Button) dialog.findViewById(R.id.bt_link_phone);
        // if button is clicked, close the custom dialog
        linkNowButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // Dismissed before the next screen starts, so the dialog is not left over this
                // activity.
                dialog.dismiss();
                Intent intent = new Intent(getApplicationContext(), PhoneVerificationActivity.class);
                startActivity(intent);

            }
        });

        dialog.show();
        dialog.getWindow().setAttributes(layoutParams);
    }

}
