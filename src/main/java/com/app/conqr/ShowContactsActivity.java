/*
 * Lets the user pick people to add to a study group, either by ticking device contacts or by
 * typing numbers with a country code, and looks each number up among the users stored in Firebase.
 * Registered, active users are written into the group, get a notification and trigger a chat
 * notice, while numbers with no active user are gathered and offered an SMS invite. Lookups finish
 * asynchronously, so addContactMembers and addPhoneMembers set totalPending and reset
 * processedCount, and every completion path raises processedCount by one. The path that reaches
 * totalPending restores the main layout and either shows the invite dialog or opens
 * EditGroupMemberActivity. The group, known members and current user are read from the intent and
 * shared preferences in onCreate, before any add can run.
 */
package com.app.conqr;

import android.Manifest;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.text.Editable;
import android.text.Html;
import android.text.TextWatcher;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.app.ActivityCompat;
import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.adapter.ContactAdapter;
import app.model.ChatPost;
import app.model.Contact;
import app.model.Notification;
import app.model.StudyGroup;
import app.model.UserAccount;
import app.model.UserProfile;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.firebase.client.Firebase;
import com.firebase.client.FirebaseError;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;
import com.google.firebase.messaging.FirebaseMessaging;
import com.google.gson.Gson;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import app.util.PermissionChecker;
import app.util.DensityUtils;
import app.util.ExpandCollapseUtils;
import app.decoration.DividerDecoration;

public class ShowContactsActivity extends AppCompatActivity
{
    /**
     * Lists the numbers typed on the numpad screen, backed by phoneContacts.
     */
    RecyclerView phoneRecycler;

    /**
     * Stays null until loadContacts runs, which is why the search watcher checks it before
     * filtering.
     */
    ContactAdapter contactsAdapter = null;
    ContactAdapter phoneAdapter = null;

    /**
     * One Contact per phone row from the device, so a person with two numbers appears twice.
     */
    List<Contact> contacts= new ArrayList<>();
    List<Contact> phoneContacts= new ArrayList<>();
    /**
     * Filled by the add and remove taps on the contacts list; removal goes through List.remove,
     * which matches by equals.
     */
    List<Contact> selectedContacts = new ArrayList<>();
    /**
     * Numbers with no active user found, cleared at the start of each add run; it feeds both the
     * invite dialog and the SMS recipients.
     */
    List<Contact> unregisteredContacts = new ArrayList<>();
    private View banner;
    private View invalidMobileBanner;
    LinearLayout numpadLayout;
    LinearLayout contactsLayout;
    LinearLayout mainLayout;
    LinearLayout progressLayout;
    EditText contactSearch;
    EditText phoneNumberInput;
    EditText countryCodeInput;
    // counters for the asynchronous member lookups in progress
    int totalPending = 0;
    /**
     * Each selected entry adds one to this once it is skipped, fails or finishes being written,
     * and the entry that makes it equal totalPending ends the run.
     */
    int processedCount = 0;

    /**
     * The "currentUserInfo" preferences hold groupMemberCount and the current user as Gson JSON.
     */
    SharedPreferences prefs;
    SharedPreferences.Editor prefsEditor;

    /**
     * Phones of people already in the group, compared against each selected number so they are
     * skipped rather than looked up again.
     */
    List<UserAccount> existingMembers = new ArrayList<>();
    public StudyGroup group;
    /**
     * Loaded from preferences, raised by one on each successful add and written straight back.
     */
    long memberCount;
    UserAccount currentUser;
    String inviteMessage;
    RecyclerView contactsRecycler;

    /**
     * getColumnIndex resolves these columns by name in loadContacts, so the index comments here
     * only document the order.
     */
    private static final String[] CONTACT_PROJECTION = new String[] {
            Phone.CONTACT_ID, // 0
            Phone.DISPLAY_NAME, // 1
            Phone.NUMBER  // 2
    };

        /**
         * Intent extras and preferences are read first, then views and adapters are wired, and the
         * permission check last, since it may call loadContacts at once and that needs
         * contactsRecycler set up.
         */
        @Override
        protected void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_show_contacts);
        existingMembers = (List<UserAccount>)getIntent().getSerializableExtra("GroupMembers");
        if(existingMembers ==null)
            existingMembers = new ArrayList<>();
        group = (StudyGroup)getIntent().getSerializableExtra("GroupObj");
        prefs = getSharedPreferences("currentUserInfo", MODE_PRIVATE);
        prefsEditor = prefs.edit();
        memberCount = prefs.getLong("groupMemberCount", 0);
        Gson gson = new Gson();
        String json = prefs.getString("currentUser", null);
        currentUser = gson.fromJson(json,UserAccount.class);

        numpadLayout = findViewById(R.id.numpadLayout);
        contactsLayout = findViewById(R.id.contactsLayout);
        contactSearch = (EditText)findViewById(R.id.contactText);
        banner = findViewById(R.id.banner);
        banner.setVisibility(View.GONE);
        invalidMobileBanner = findViewById(R.id.invalidMobileBanner);
        invalidMobileBanner.setVisibility(View.GONE);

        contactSearch.addTextChangedListener(new TextWatcher() {

            @Override
            public void afterTextChanged(Editable s) {
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start,
                                          int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start,
                                      int before, int count) {
                // The query is lowercased here; how it is matched against contacts is decided by
                // the adapter's Filter.
                String query=s.toString().toLowerCase();
                // Before the contacts permission is granted there is no adapter, so typing in the
                // search box has no effect.
                if(contactsAdapter!=null)
                    contactsAdapter.getFilter().filter(query);
            }
        });
        mainLayout = findViewById(R.id.main_layout);
        progressLayout = findViewById(R.id.lyt_progress);
        contactsRecycler = (RecyclerView) findViewById(R.id.recyclerViewContacts);

        contactsRecycler.setLayoutManager(new LinearLayoutManager(this));
        contactsRecycler.addItemDecoration(new DividerItemDecoration(contactsRecycler.getContext(), DividerItemDecoration.VERTICAL));
        contactsRecycler.addItemDecoration(new DividerDecoration(this, DividerItemDecoration.VERTICAL));
        contactsRecycler.setHasFixedSize(true);

        phoneRecycler = (RecyclerView) findViewById(R.id.recyclerViewPhone);

        phoneRecycler.setLayoutManager(new LinearLayoutManager(this));
        phoneRecycler.addItemDecoration(new DividerItemDecoration(phoneRecycler.getContext(), DividerItemDecoration.VERTICAL));
        phoneRecycler.addItemDecoration(new DividerDecoration(this, DividerItemDecoration.VERTICAL));
        phoneRecycler.setHasFixedSize(true);

        // The adapter holds the phoneContacts list itself, so later add, remove and clear calls on
        // that list show up after notifyDataSetChanged.
        phoneAdapter =  new ContactAdapter(phoneContacts);
        phoneRecycler.setAdapter(phoneAdapter);
        phoneAdapter.setClickListener(new ContactAdapter.ContactClickListener() {
                @Override
                public void onContactClick(View view, Contact contact, int position)
                {
                    // String.matches is a full regular expression match; the tag must be exactly
                    // "remove_member", so "remove_member_x" is ignored.
                    if(view.getTag()!=null && view.getTag().toString().matches("remove_member"))
                    {
                        removeNumber(contact);
                    }
                }
            });



        phoneNumberInput = (EditText)findViewById(R.id.phoneNumberText);
        countryCodeInput = (EditText)findViewById(R.id.countryCodeText);
        setupToolbar();
        // Contacts load either now or later from onRequestPermissionsResult, depending on whether
        // the permission is already held.
        checkContactsPermission();
}

/**
 * Reads the phone-number table of the device contacts and shows it in the contacts list. The rows
 * are appended to contacts, so a second call would add the same rows again.
 */
private void loadContacts()
{
    Cursor cursor = getContentResolver().query(ContactsContract.CommonDataKinds.Phone.CONTENT_URI,
                    CONTACT_PROJECTION, null, null, null);
    // A null cursor leaves contacts empty, but an adapter is still attached so the click listener
    // exists.
    if(cursor!=null) {
        try {
            final int nameColumn = cursor.getColumnIndex(Phone.DISPLAY_NAME);
            final int numberColumn = cursor.getColumnIndex(Phone.NUMBER);
            final int contactIdColumn = cursor.getColumnIndex(Phone.CONTACT_ID);

            while (cursor.moveToNext()) {
                Contact contact = new Contact();
                contact.displayName = cursor.getString(nameColumn);
                contact.phoneNumber = cursor.getString(numberColumn);
                contact.contactId = cursor.getString(contactIdColumn);
                contacts.add(contact);
            }
        } finally {
            // Closed in finally so the cursor is released even if reading a row throws.
            cursor.close();
        }
    }

    contactsAdapter = new ContactAdapter(contacts);
    contactsRecycler.setAdapter(contactsAdapter);
    contactsAdapter.setClickListener(new ContactAdapter.ContactClickListener() {
        @Override
        public void onContactClick(View view, Contact contact, int position)
        {
            // The tag on the tapped view decides the action; a tap with no tag or another tag
            // changes nothing.
            if(view.getTag()!=null && view.getTag().toString().matches("remove_contact"))
            {
                selectedContacts.remove(contact);
            }
            else if(view.getTag()!=null && view.getTag().toString().matches("add_contact"))
            {
                selectedContacts.add(contact);
            }
        }
    });
}

/**
 * The navigation icon set here is reported as android.R.id.home and handled in
 * onOptionsItemSelected.
 */
private void setupToolbar()
{
        Toolbar toolbar = findViewById(R.id.toolbar);
        toolbar.setNavigationIcon(R.drawable.ic_arrow_back);
        setSupportActionBar(toolbar);
        getSupportActionBar().setTitle("Add Members");
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        DensityUtils.setSystemBarColor(this, R.color.colorPrimary);
}

    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        // No menu is inflated, so the toolbar shows only its navigation icon and title.
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // handle arrow click here
        if (item.getItemId() == android.R.id.home) {
            finish(); // close this activity and return to preview activity (if there is any)
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Ties the request made in checkContactsPermission to the matching branch in
     * onRequestPermissionsResult.
     */
    private static final int PERMISSIONS_REQUEST_READ_CONTACTS = 111;

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case PERMISSIONS_REQUEST_READ_CONTACTS: {
                // Only READ_CONTACTS is requested, so its result is grantResults[0]; an
                // interrupted request delivers an empty array and falls to the denial toast.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    loadContacts();
                }
                else
                {
                    Toast.makeText(this, "You have disabled a contacts permission", Toast.LENGTH_LONG).show();
                }
                return;
            }
        }
    }

/**
 * Queries "users" once for entries whose phone equals the given number exactly. The first active
 * match is handed to addUserToGroup, which does the counting for that entry once its write
 * completes; otherwise the number is recorded as unregistered and counted here. Example:
 * totalPending 3 with one registered and two unknown numbers; whichever of the three callbacks
 * runs last sees processedCount reach 3 and decides between the dialog and
 * EditGroupMemberActivity.
 */
public void checkUserRegistered(final String phone, final String name)
{
    FirebaseDatabase db = FirebaseDatabase.getInstance();
    db.getReference().child("users").orderByChild("phone").equalTo(phone).addListenerForSingleValueEvent(new ValueEventListener() {
        @Override
        public void onDataChange(DataSnapshot dataSnapshot) {
            if(dataSnapshot.exists())
            {
                Boolean matchFound = false;
                for (DataSnapshot child : dataSnapshot.getChildren())
                {
                    UserAccount account = child.getValue(UserAccount.class);
                    // A null inactive flag counts as active; only an explicit true skips the
                    // account.
                    if(account.inactive!=null && account.inactive)
                        continue;
                    // The database key of the user node is used as the user id.
                    account.userId = child.getKey();
                    // Only this subset of account fields is stored under the group's member list.
                    UserProfile user = new UserProfile();
                    user.email = account.email;
                    user.phone = account.phone;
                    user.username = account.username;
                    user.userId = account.userId;
                    user.areaOfInterest = account.areaOfInterest;
                    matchFound = true;
                    addUserToGroup(group, account, user);
                    // Stops after the first active match, so one number adds at most one user.
                    break;
                }
                // Every match was inactive, so the number is treated the same as one with no
                // match.
                if(!matchFound)
                {
                    Contact contact = new Contact();
                    contact.phoneNumber = phone;
                    contact.displayName = name;
                    unregisteredContacts.add(contact);
                    processedCount =processedCount+1;
                    if (processedCount == totalPending)
                    {
                        mainLayout.setVisibility(View.VISIBLE);
                        progressLayout.setVisibility(View.GONE);
                        if(unregisteredContacts.size()>0)
                            showInviteDialog();
                        else
                        {
                            Intent intent = new Intent(getApplicationContext(), EditGroupMemberActivity.class);
                            intent.putExtra("GroupObj",group);
                            startActivity(intent);
                        }
                    }
                }
            }
            else
            {
                // Reached when no user has this phone at all.
                if (!dataSnapshot.exists())
                {
                    Contact contact = new Contact();
                    contact.phoneNumber = phone;
                    contact.displayName = name;
                    unregisteredContacts.add(contact);
                    processedCount = processedCount + 1;
                    if (processedCount == totalPending)
                    {
                        mainLayout.setVisibility(View.VISIBLE);
                        progressLayout.setVisibility(View.GONE);
                        if (unregisteredContacts.size() > 0)
                            showInviteDialog();
                        else {
                            Intent intent = new Intent(getApplicationContext(), EditGroupMemberActivity.class);
                            intent.putExtra("GroupObj", group);
                            startActivity(intent);
                        }
                    }
                }
            }
        }
        @Override
        public void onCancelled(DatabaseError databaseError) {
            // A failed query is counted but the number is neither added nor put on the invite
            // list.
            processedCount=processedCount+1;
            if(processedCount==totalPending)
            {
                mainLayout.setVisibility(View.VISIBLE);
                progressLayout.setVisibility(View.GONE);
                if(unregisteredContacts.size()>0)
                {
                    showInviteDialog();
                }
                else {
                    Intent intent = new Intent(getApplicationContext(),EditGroupMemberActivity.class);
                    intent.putExtra("GroupObj",group);
                    startActivity(intent);
                }
            }
        }
    });
}

/**
 * Clears the typed numbers, then shows a dialog listing each unregistered contact by name, or by
 * number when the name is null or empty. Typed numbers are looked up with an empty name, so they
 * always appear as numbers.
 */
private void showInviteDialog()
{
    phoneContacts.clear();
    phoneAdapter.notifyDataSetChanged();
    final Dialog dialog = new Dialog(this);
    dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
    dialog.setContentView(R.layout.dialog_send_invite);
    dialog.setCancelable(true);
    // The window size is copied from the dialog's own attributes and set to wrap content; it is
    // applied after show().
    WindowManager.LayoutParams lp = new WindowManager.LayoutParams();
    lp.copyFrom(dialog.getWindow().getAttributes());
    lp.width = WindowManager.LayoutParams.WRAP_CONTENT;
    lp.height = WindowManager.LayoutParams.WRAP_CONTENT;
    TextView listofPhones = dialog.findViewById(R.id.unregisteredPhones);
    String phones ="";
    for(int i=0;i<unregisteredContacts.size();i++)
    {
        if(unregisteredContacts.get(i).displayName==null||unregisteredContacts.get(i).displayName.equals(""))
            phones =phones+"<li>"+unregisteredContacts.get(i).phoneNumber+"</li>";
        else
            phones =phones+"<li>"+unregisteredContacts.get(i).displayName+"</li>";
    }
    phones = "<ul>"+phones+"</ul>";
    listofPhones.setText(Html.fromHtml(phones));
    Button btSendInvite = dialog.findViewById(R.id.bt_send_invite);
    btSendInvite.setOnClickListener(new View.OnClickListener() {
        @Override
        public void onClick(View v)
        {
            // The SMS screen is started first, and the move to EditGroupMemberActivity and the
            // dismissal follow 3000 ms later on the UI thread.
            sendInviteSms();
            Handler handler = new Handler();
            handler.postDelayed(new Runnable() {
                public void run()
                {
                    Intent intent = new Intent(getApplicationContext(), EditGroupMemberActivity.class);
                    intent.putExtra("GroupObj",group);
                    startActivity(intent);
                    dialog.dismiss();
                }
            }, 3000);
        }
    });
    dialog.show();
    dialog.getWindow().setAttributes(lp);
}

    /**
     * Takes a View so it can serve as a layout onClick handler; it and switchToNumpad show exactly
     * one of the two input layouts.
     */
    public void switchToContacts(View view)
    {
        numpadLayout.setVisibility(View.GONE);
        contactsLayout.setVisibility(View.VISIBLE);
    }

public void switchToNumpad(View view)
{
    numpadLayout.setVisibility(View.VISIBLE);
    contactsLayout.setVisibility(View.GONE);
}

/**
 * Writes the membership both ways in one updateChildren call: the user's profile under
 * studyGroups/{groupID}/members/{userId} and the group under users/{userId}/studyGroups/{groupID}.
 * The notification is built beforehand but pushed only when the write succeeds. Both the success
 * and the error branch add one to processedCount, so each registered entry is counted once.
 */
public void addUserToGroup(final StudyGroup group, UserAccount account, UserProfile user)
{
    Firebase ref = new Firebase(getResources().getString(R.string.firebase_url));
    // ObjectMapper turns the model objects into maps, the form updateChildren takes.
    Map<String, Object> userValues = new ObjectMapper().convertValue(user, Map.class);
    Map<String, Object> groupUpdates = new HashMap<>();
    Map<String, Object> groupValues = new ObjectMapper().convertValue(group, Map.class);
    long currentTime = Calendar.getInstance().getTimeInMillis();

    String notificationMsg = "You have been added to group "+group.groupName;
    String title = group.groupName;
    String type = getResources().getString(R.string.group_tag);
    String postId = group.groupID;
    String createdById = group.createdById;
    String sentTo = account.userId;
    String notificationId = UUID.randomUUID().toString();
    Notification notification = new Notification(title, notificationMsg, type, postId, createdById, sentTo, currentTime, notificationId);
    notification.subtag = "Added";
    // The index is time_ref minus the posting time, so it falls as the posting time rises: with a
    // reference of 10000, a post at 9000 gets 1000 and a later one at 9500 gets 500, which makes
    // ascending order newest first.
    long timeRef = Long.parseLong(getResources().getString(R.string.time_ref));
    notification.timeOrderIndex = timeRef-notification.postedAtTime;

    Map<String, Object> notificationValues = new ObjectMapper().convertValue(notification, Map.class);

    groupUpdates.put("studyGroups/"+group.groupID+"/members/"+account.userId, userValues);
    groupUpdates.put("users/" + account.userId + "/studyGroups/" + group.groupID, groupValues);
    ref.updateChildren(groupUpdates, new Firebase.CompletionListener()
    {
        @Override
        public void onComplete(FirebaseError error, Firebase firebase) {
            if(error!=null)
            {
                // A failed write is counted so the run can still finish, but the user is not added
                // and no notice is sent.
                processedCount=processedCount+1;
                if(processedCount==totalPending)
                {
                    mainLayout.setVisibility(View.VISIBLE);
                    progressLayout.setVisibility(View.GONE);
                    if(unregisteredContacts.size()>0)
                    {
                        showInviteDialog();
                    }
                    else {
                        Intent intent = new Intent(getApplicationContext(), EditGroupMemberActivity.class);
                        intent.putExtra("GroupObj", group);
                        startActivity(intent);
                    }
                }
            }
            else
            {
                // The notification is pushed only once the membership is written.
                ref.child("notifications").push().setValue(notificationValues);
                // Subscribes the device running this screen to the topic "Group-" plus the group
                // id.
                FirebaseMessaging.getInstance().subscribeToTopic("Group-" + ShowContactsActivity.this.group.groupID);
                Toast.makeText(ShowContactsActivity.this.getApplicationContext(), "Added " + account.username + " to " + group.groupName, Toast.LENGTH_SHORT).show();
                memberCount++;
                prefsEditor.putLong("groupMemberCount", memberCount);
                // commit writes the new count synchronously before the callback continues.
                prefsEditor.commit();
                // false selects the "has been added" wording.
                sendMembershipNotice(false, account);

                processedCount=processedCount+1;
                if(processedCount==totalPending)
                {
                    mainLayout.setVisibility(View.VISIBLE);
                    progressLayout.setVisibility(View.GONE);
                    if(unregisteredContacts.size()>0)
                    {
                        showInviteDialog();
                    }
                    else {
                        Intent intent = new Intent(getApplicationContext(), EditGroupMemberActivity.class);
                        intent.putExtra("GroupObj", group);
                        startActivity(intent);
                    }
                }
            }
        }
    });
}

/**
 * Posts a chat entry flagged as a notification, written both under chats/{groupID}/{chatId} and
 * under the posting user's own chats, in one updateChildren call. The post is signed with the
 * current user's name and id; failures are only logged.
 */
private void sendMembershipNotice(Boolean removed, UserAccount account)
{
    String groupId = group.groupID;
    String username = currentUser.username;
    String userId = currentUser.userId;

    String msg = "";
    if(removed)
        msg= account.username + " has been removed from the group";
    else
        msg = account.username+" has been added to the group";

    long timeStamp = Calendar.getInstance().getTimeInMillis();
    ChatPost chat = new ChatPost(username, timeStamp, msg, groupId, userId);
    // Same ordering index as in addUserToGroup: a later post gets a smaller index.
    long timeRef = Long.parseLong(getResources().getString(R.string.time_ref));
    chat.timeOrderIndex = timeRef-chat.postedAtTime;
    chat.chatId = UUID.randomUUID().toString();
    chat.isNotification = true;
    Firebase ref = new Firebase(ShowContactsActivity.this.getResources().getString(R.string.firebase_url));
    Map<String, Object> chatValues = new ObjectMapper().convertValue(chat, Map.class);
    Map<String, Object> infoUpdate = new HashMap<>();
    infoUpdate.put("chats/" + ShowContactsActivity.this.group.groupID + "/" + chat.chatId, chatValues);
    infoUpdate.put("users/" + chat.postedById + "/chats/" + ShowContactsActivity.this.group.groupID + "/" + chat.chatId, chatValues);
    ref.updateChildren(infoUpdate, new Firebase.CompletionListener()
    {
        @Override
        public void onComplete(FirebaseError firebaseError, Firebase firebase)
        {
            if (firebaseError != null)
            {
                Log.e("error", firebaseError.getMessage());
            }
        }
    });
}

/**
 * Starts a run over the ticked contacts. Numbers already in the group are counted at once inside
 * the loop, while the others go to checkUserRegistered and are counted in their callbacks. If
 * every ticked contact is already a member, the loop itself reaches totalPending and opens
 * EditGroupMemberActivity.
 */
public void addContactMembers(View view)
{
    totalPending = selectedContacts.size();
    processedCount = 0;
    if (totalPending == 0)
    {
        Toast.makeText(getApplicationContext(), "Select contacts to add", Toast.LENGTH_LONG).show();
        return;
    }

    mainLayout.setVisibility(View.GONE);
    progressLayout.setVisibility(View.VISIBLE);
    // Cleared before any lookup starts, so the dialog lists only numbers from this run.
    unregisteredContacts.clear();

    for (int i = 0; i < selectedContacts.size(); i++)
    {
        Boolean exists = false;
        for(int j=0;j<existingMembers.size();j++)
        {
            // Plain string equality: the contact's number must match the stored phone character
            // for character, spacing and country code included.
            if (selectedContacts.get(i).phoneNumber.equals(existingMembers.get(j).phone))
            {
                exists = true;
            }
        }
        if (exists)
        {
            processedCount = processedCount + 1;
            if (processedCount == totalPending)
            {
                Intent intent = new Intent(getApplicationContext(), EditGroupMemberActivity.class);
                intent.putExtra("GroupObj", group);
                startActivity(intent);
            }
        }
        else
        {
            checkUserRegistered(selectedContacts.get(i).phoneNumber, selectedContacts.get(i).displayName);
        }
    }
}

public void addNumToList(View view)
{
    // All whitespace is removed, so "12 34" becomes "1234".
    String phoneNumber = phoneNumberInput.getText().toString().replaceAll("\\s","");
    String countryCode = countryCodeInput.getText().toString().replaceAll("\\s","");

    if(phoneNumber.equals(""))
    {
        Toast.makeText(getApplicationContext(), "Mobile number cannot be empty", Toast.LENGTH_SHORT).show();
        return;
    }
    // A plus sign followed by one to four digits; "+44" passes, while "44" and "+12345" are
    // rejected.
    if(!countryCode.matches("^(\\+\\d{1,3}|\\+\\d{1,4})$"))
    {
        Toast.makeText(getApplicationContext(), "Enter country code in the format: \n'+<country code>'. \nMax length: 4 digit", Toast.LENGTH_LONG).show();
        return;
    }
    // This compares the full number, country code included, as the user's phone is stored.
    if((countryCode+phoneNumber).equals(currentUser.phone))
    {
        Toast.makeText(getApplicationContext(), "You cannot enter your mobile number", Toast.LENGTH_SHORT).show();
        return;
    }
    Contact contact = new Contact();
    // The stored number is the code joined to the number, for example "+44" and "1234" giving
    // "+441234".
    contact.phoneNumber = countryCode+phoneNumber;
    phoneContacts.add(contact);

    // Only the number field is cleared, so the country code carries over to the next entry.
    phoneNumberInput.setText("");
    phoneAdapter.notifyDataSetChanged();
}

public void addPhoneMembers(View view)
{
    // Same run as addContactMembers but over the typed numbers; an empty list expands the banner
    // instead of starting.
    totalPending = phoneContacts.size();
    processedCount = 0;
    if(totalPending == 0)
    {
        ExpandCollapseUtils.expand(banner);
        return;
    }

    mainLayout.setVisibility(View.GONE);
    progressLayout.setVisibility(View.VISIBLE);
    unregisteredContacts.clear();

    for(int i=0;i<phoneContacts.size();i++)
    {
        Boolean exists = false;
        for(int j=0;j<existingMembers.size();j++)
        {
            if(phoneContacts.get(i).phoneNumber.equals(existingMembers.get(j).phone))
            {
                exists = true;
            }
        }
        if(exists)
        {
            processedCount=processedCount+1;
            if(processedCount==totalPending)
            {
                Intent intent = new Intent(getApplicationContext(), EditGroupMemberActivity.class);
                intent.putExtra("GroupObj",group);
                startActivity(intent);
            }
        }
        else
        {
            // Typed numbers have no name, so an empty one is passed and the invite dialog shows
            // the number.
            checkUserRegistered(phoneContacts.get(i).phoneNumber, "");
        }
    }

}

public void removeNumber(Contact contact)
{
    // Called from the phone list's "remove_member" tap; removal matches by equals.
    phoneContacts.remove(contact);
    phoneAdapter.notifyDataSetChanged();
}

public void closeInvalidMobileBanner(View view)
{
    // Toggles the banner between expanded and collapsed, whichever state it is in now.
    if(invalidMobileBanner.getVisibility()==View.GONE)
        ExpandCollapseUtils.expand(invalidMobileBanner);
    else
        ExpandCollapseUtils.collapse(invalidMobileBanner);
}

@Override
public void onBackPressed()
    {
        // super is not called, so Back opens EditGroupMemberActivity with the group instead of
        // just closing this screen.
        Intent intent = new Intent(getApplicationContext(),EditGroupMemberActivity.class);
        intent.putExtra("GroupObj",group);
        startActivity(intent);
    }
public void onBannerActionClicked(View view)
{
        if(banner.getVisibility()==View.GONE)
            ExpandCollapseUtils.expand(banner);
        else
            ExpandCollapseUtils.collapse(banner);
}

public void checkContactsPermission()
{
    // Below Android M permissions are granted at install, so contacts load directly.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
    {
        if (PermissionChecker.checkPermission(this, Manifest.permission.READ_CONTACTS) != PackageManager.PERMISSION_GRANTED)
        {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.READ_CONTACTS))
            {
                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                builder.setTitle("Read contacts access needed");
                builder.setPositiveButton(android.R.string.ok, null);
                builder.setMessage("Please enable access to contacts.");
                // The request is made when the rationale dialog is dismissed, so pressing OK or
                // cancelling it both lead to the system prompt.
                builder.setOnDismissListener(new DialogInterface.OnDismissListener()
                {
                    @Override
                    public void onDismiss(DialogInterface dialog)
                    {
                        requestPermissions(new String[]{Manifest.permission.READ_CONTACTS}, PERMISSIONS_REQUEST_READ_CONTACTS);
                    }
                });
                builder.show();
            } else
                {
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.READ_CONTACTS}, PERMISSIONS_REQUEST_READ_CONTACTS);
            }
        } else
            {
            loadContacts();
        }
    }
    else
        {
        loadContacts();
    }
}

/**
 * Opens the SMS app addressed to every unregistered number, with the invite text from two string
 * resources. Numbers are joined with a separator after each one, so two numbers give "+441234;
 * +445678; ".
 */
public void sendInviteSms()
{
    String manufacturer = Build.MANUFACTURER;
    String separator = "; ";
    // Samsung devices get a comma separator, all others a semicolon.
    if(manufacturer.equalsIgnoreCase("samsung"))
        separator = ", ";
    String phone = "";
    for(int i=0;i<unregisteredContacts.size();i++)
    {
        phone= phone+unregisteredContacts.get(i).phoneNumber+separator;
    }
    inviteMessage = getResources().getString(R.string.study_group_invite)+"\n"+getResources().getString(R.string.download_msg);

    Uri uri = Uri.parse("smsto:"+phone);
    Intent intent = new Intent(Intent.ACTION_SENDTO,uri);
    // The "sms_body" extra carries the pre-filled message text to the messaging app.
    intent.putExtra("sms_body", inviteMessage);
    startActivity(intent);
}
}
