/*
 * onCreate puts the group from the intent into both the static currentGroup and the field group,
 * shows the progress layout and reads the group node. The read result, or the passed copy if the
 * node is gone or the read is cancelled, fills the details through showGroup. currentGroup stays
 * the passed object and is used for the path, the admin check and the extras sent back to
 * InsideGroupActivity. group becomes the freshly read copy, which is what CreateGroup receives. Up
 * and back both start InsideGroupActivity instead of just finishing.
 */
package com.app.conqr;

import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.widget.NestedScrollView;

import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;

import app.model.StudyGroup;
import app.util.DensityUtils;

/**
 * Shows a group's current details read once from /studyGroups/<groupID>. The edit item, shown
 * only to the group's admin, opens CreateGroup in edit mode with the group as read.
 */
public class ViewGroupActivity extends AppCompatActivity {

    /**
     * The group passed as "GroupObj". HomeActivity reads it to send a removed member home.
     */
    public static StudyGroup currentGroup;

    // Starts as the passed copy and is replaced by the stored group once it is read.
    StudyGroup group;

    TextView nameView, descriptionView, fieldView, publicView, membersView;
    TextView chatCountView, chatReplyCountView, questionCountView, answerCountView, noteCountView, resourceCountView;
    LinearLayout progressLayout;
    NestedScrollView contentScrollView;

    private void setupToolbar() {
        Toolbar toolbar = findViewById(R.id.toolbar);
        toolbar.setNavigationIcon(R.drawable.ic_arrow_back);
        setSupportActionBar(toolbar);
        getSupportActionBar().setTitle("Group Details");
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        DensityUtils.setSystemBarColor(this, R.color.colorPrimary);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_view_group);

        // Being static, currentGroup outlives this activity and is overwritten by the next
        // instance that opens.
        currentGroup = (StudyGroup) getIntent().getSerializableExtra("GroupObj");
        // Both names point to the same object until loadGroup replaces group.
        group = currentGroup;

        setupToolbar();
        initViews();
    }

    private void initViews() {
        nameView = findViewById(R.id.name);
        descriptionView = findViewById(R.id.description);
        fieldView = findViewById(R.id.educationalField);
        publicView = findViewById(R.id.isPublic);
        membersView = findViewById(R.id.members);
        chatCountView = findViewById(R.id.chatCount);
        chatReplyCountView = findViewById(R.id.chatReplyCount);
        questionCountView = findViewById(R.id.questionCount);
        answerCountView = findViewById(R.id.answerCount);
        noteCountView = findViewById(R.id.noteCount);
        resourceCountView = findViewById(R.id.resourceCount);
        contentScrollView = findViewById(R.id.nested_content);
        progressLayout = findViewById(R.id.lyt_progress);

        loadGroup();
    }

    /**
     * Edits update only the editor's copy of the group, so the details are read from the shared
     * node. The member count is the number of entries under its "members" child.
     */
    private void loadGroup() {
        // The content stays hidden until showGroup has set every field, so the screen never shows
        // partial details while the read is pending.
        contentScrollView.setVisibility(View.GONE);
        progressLayout.setVisibility(View.VISIBLE);

        // The listener is removed after its one callback, so later changes to the node do not
        // reach this screen while it is open.
        FirebaseDatabase.getInstance().getReference("studyGroups/" + currentGroup.groupID)
                .addListenerForSingleValueEvent(new ValueEventListener() {
                    @Override
                    public void onDataChange(DataSnapshot dataSnapshot) {
                        // getValue maps the node's children onto StudyGroup's fields and returns
                        // null when the node holds no data.
                        StudyGroup storedGroup = dataSnapshot.getValue(StudyGroup.class);
                        // A group that is no longer stored is shown as passed in.
                        if (storedGroup != null) {
                            // groupID is taken from the node's key, which matches the id used in
                            // the path.
                            storedGroup.groupID = dataSnapshot.getKey();
                            // A members child with three entries sets memberCount to 3. Without
                            // such a child, memberCount keeps whatever getValue produced.
                            for (DataSnapshot child : dataSnapshot.getChildren()) {
                                if (child.getKey().equals("members")) {
                                    storedGroup.memberCount = child.getChildrenCount();
                                }
                            }
                            group = storedGroup;
                        }
                        showGroup();
                    }

                    @Override
                    public void onCancelled(DatabaseError databaseError) {
                        // A cancelled read, for example when access is denied, still ends the
                        // progress state by showing the passed copy.
                        showGroup();
                    }
                });
    }

    private void showGroup() {
        nameView.setText(group.groupName);
        descriptionView.setText(group.groupDescription);
        fieldView.setText(group.educationalField);
        publicView.setText(group.isPublicFlag ? "Public" : "Private");
        // Appending "" turns each count into text; an int passed to setText is a resource id.
        membersView.setText(group.memberCount + "");
        chatCountView.setText(group.chatCount + "");
        chatReplyCountView.setText(group.chatReplyCount + "");
        questionCountView.setText(group.questionCount + "");
        answerCountView.setText(group.answerCount + "");
        noteCountView.setText(group.noteCount + "");
        resourceCountView.setText(group.resourceCount + "");

        // The content and progress layouts swap only after every field is set, so the content
        // appears complete.
        contentScrollView.setVisibility(View.VISIBLE);
        progressLayout.setVisibility(View.GONE);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_view_group, menu);
        // The admin is the group's creator, the same rule InsideGroupActivity uses for its items.
        menu.findItem(R.id.edit_group).setVisible(currentGroup.createdById.equals(FirebaseAuth.getInstance().getCurrentUser().getUid()));
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Up opens the group screen with the group, not the default parent navigation.
        if (item.getItemId() == android.R.id.home) {
            Intent intent = new Intent(getApplicationContext(), InsideGroupActivity.class);
            // InsideGroupActivity gets the group as this screen was opened with, not the re-read
            // copy.
            intent.putExtra("GroupObj", currentGroup);
            startActivity(intent);
        } else if (item.getItemId() == R.id.edit_group) {
            // A "GroupObj" extra puts CreateGroup in edit mode, filled from these details.
            Intent intent = new Intent(getApplicationContext(), CreateGroup.class);
            // group is the re-read copy when the read succeeded, so the form starts from the
            // stored values.
            intent.putExtra("GroupObj", group);
            startActivity(intent);
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onBackPressed() {
        // Back also opens the group screen with the group instead of finishing this activity.
        Intent intent = new Intent(getApplicationContext(), InsideGroupActivity.class);
        intent.putExtra("GroupObj", currentGroup);
        startActivity(intent);
    }
}
