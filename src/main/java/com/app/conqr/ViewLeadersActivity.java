/*
 * Shows a ranked leaderboard for one study group. onCreate takes the group from the intent's
 * "GroupObj" extra, sets up the toolbar and list, and then calls loadLeaders. loadLeaders reads
 * the group's member records once from the Firebase Realtime Database, scores each member from its
 * string counters with fixed weights, sorts and numbers them, and hands the list to a
 * LeaderboardAdapter. A progress layout covers the list until the read finishes or fails. Up and
 * Back both start InsideGroupActivity with the same group instead of returning to the previous
 * screen.
 */
package com.app.conqr;

import android.content.Intent;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.LinearLayout;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import app.adapter.LeaderboardAdapter;
import app.model.StudyGroup;
import app.model.UserProfile;
import app.util.DensityUtils;

/**
 * Ranks a group's members by points from their activity counters under
 * /studyGroups/<groupID>/members, read once.
 */
public class ViewLeadersActivity extends AppCompatActivity {

    /**
     * The group passed as "GroupObj". HomeActivity reads it to send a removed member home.
     */
    public static StudyGroup currentGroup;

    private RecyclerView recyclerView;
    LinearLayout progressLayout;
    /**
     * Filled only by the read in loadLeaders and then handed to the adapter, so the adapter sees
     * the members in the order and with the ranks set before setAdapter.
     */
    List<UserProfile> members = new ArrayList<>();

    private void setupToolbar() {
        Toolbar toolbar = findViewById(R.id.toolbar);
        toolbar.setNavigationIcon(R.drawable.ic_arrow_back);
        setSupportActionBar(toolbar);
        getSupportActionBar().setTitle("Leaderboard");
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        DensityUtils.setSystemBarColor(this, R.color.colorPrimary);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_view_leaders);

        // Must run before loadLeaders, which builds its database path from currentGroup.groupID.
        // The field is static, so it keeps the last group opened here.
        currentGroup = (StudyGroup) getIntent().getSerializableExtra("GroupObj");

        setupToolbar();

        recyclerView = findViewById(R.id.recyclerView);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        recyclerView.setHasFixedSize(true);
        progressLayout = findViewById(R.id.lyt_progress);

        // Called last, because it toggles the recycler view and progress layout that the lines
        // above look up.
        loadLeaders();
    }

    /**
     * A counter is stored as a string and is absent until the member first posts, so an absent
     * counter counts as 0.
     */
    private int count(String counter) {
        // For example, "7" gives 7 and null gives 0. A string that is not a whole number makes
        // parseInt throw NumberFormatException.
        return counter == null ? 0 : Integer.parseInt(counter);
    }

    private void loadLeaders() {
        // The list stays hidden behind the progress layout until one of the callbacks below swaps
        // them back.
        recyclerView.setVisibility(View.GONE);
        progressLayout.setVisibility(View.VISIBLE);

        // A single-value listener delivers the members node once and then detaches, so later
        // counter changes do not re-rank this screen. Its callbacks run on the main thread, where
        // views may be touched.
        FirebaseDatabase.getInstance().getReference("studyGroups/" + currentGroup.groupID + "/members")
                .addListenerForSingleValueEvent(new ValueEventListener() {
                    @Override
                    public void onDataChange(DataSnapshot dataSnapshot) {
                        for (DataSnapshot memberSnap : dataSnapshot.getChildren()) {
                            // Each child of members is mapped onto a UserProfile whose counter
                            // fields hold strings.
                            UserProfile member = memberSnap.getValue(UserProfile.class);
                            // The same weights as the group ranking in SearchGroupActivity:
                            // questions, notes and resources count 2, answers 3.
                            member.points = count(member.chatCount) + count(member.chatReplyCount)
                                    + count(member.qnaReplyCount)
                                    + 2 * (count(member.questionCount) + count(member.noteCount))
                                    + 3 * count(member.answerCount) + 2 * count(member.resourceCount);
                            // With the weights above, a member with 4 chat messages, 1 question
                            // and 2 answers scores 4 + 2·1 + 3·2 = 12.
                            members.add(member);
                        }

                        // Highest points first. The sort is stable, so tied members keep their
                        // read order and still get distinct ranks.
                        Collections.sort(members, (first, second) -> second.points - first.points);
                        // Ranks are list positions: ++rank gives the first member 1, the second 2,
                        // and so on.
                        int rank = 0;
                        for (UserProfile member : members) {
                            member.rank = ++rank;
                        }

                        // The adapter is attached only after points and ranks are filled in, so it
                        // never shows an unranked member.
                        recyclerView.setAdapter(new LeaderboardAdapter(members));
                        recyclerView.setVisibility(View.VISIBLE);
                        progressLayout.setVisibility(View.GONE);
                    }

                    @Override
                    public void onCancelled(DatabaseError databaseError) {
                        // On failure the list is shown without an adapter, so it stays empty.
                        recyclerView.setVisibility(View.VISIBLE);
                        progressLayout.setVisibility(View.GONE);
                    }
                });
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Up opens the group screen with the group, not the default parent navigation.
        if (item.getItemId() == android.R.id.home) {
            // The group goes back under the same "GroupObj" key that onCreate read it from.
            Intent intent = new Intent(getApplicationContext(), InsideGroupActivity.class);
            intent.putExtra("GroupObj", currentGroup);
            startActivity(intent);
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onBackPressed() {
        // Back also opens the group screen with the group instead of finishing this activity.
        Intent intent = new Intent(getApplicationContext(), InsideGroupActivity.class);
        // Passes currentGroup back under the "GroupObj" key so the group screen receives the group
        // this screen showed.
        intent.putExtra("GroupObj", currentGroup);
        startActivity(intent);
    }
}
