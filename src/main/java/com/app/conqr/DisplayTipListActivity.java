/*
 * Shows the study tips stored under /tips in random order and opens a tapped tip in
 * LearnCourseActivity. onCreate reads the stored user, sets up the toolbar and calls initRecycler,
 * which binds the views and starts loadTips. loadTips reads the node once, resolves each tip's
 * drawable, shuffles the tips, adds Article(true) entries and sets a new TipAdapter.
 */
package com.app.conqr;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.LinearLayout;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;
import com.google.gson.Gson;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import app.adapter.TipAdapter;

import app.model.Article;
import app.model.UserAccount;

import app.util.AppInitializer;

import app.util.DensityUtils;

public class DisplayTipListActivity extends AppCompatActivity implements View.OnClickListener {
    private RecyclerView recyclerView;

    private TipAdapter tipAdapter;

    //Layout references
    LinearLayout progressLayout;

    //Adapter data
    List<Article> tips = new ArrayList<>();

    //GSON data
    Gson gson = new Gson();

    //SharedPreferences
    SharedPreferences prefs;

    private void initRecycler() {
        recyclerView = findViewById(R.id.recyclerView);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        recyclerView.setHasFixedSize(true);
        progressLayout = findViewById(R.id.lyt_progress);

        loadTips();
    }

    private void setupToolbar() {
        Toolbar toolbar = findViewById(R.id.toolbar);
        // The back arrow icon is set on the toolbar before the toolbar becomes the action bar.
        toolbar.setNavigationIcon(R.drawable.ic_arrow_back);
        setSupportActionBar(toolbar);
        getSupportActionBar().setTitle("Study Tips");
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        DensityUtils.setSystemBarColor(this, R.color.colorPrimary);
    }

    private void showProgress(Boolean show) {
        if (show) {
            recyclerView.setVisibility(View.GONE);
            progressLayout.setVisibility(View.VISIBLE);
        } else {
            recyclerView.setVisibility(View.VISIBLE);
            progressLayout.setVisibility(View.GONE);
        }
    }

    @Override
    public void onBackPressed() {
        // Starts HomeActivity without calling super, so this activity is not finished by back.
        Intent intent = new Intent(getApplicationContext(), HomeActivity.class);
        startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_display_tip_list);

        //Gets the GSON stored user data from SharedPreferences
        prefs = getSharedPreferences("currentUserInfo", MODE_PRIVATE);
        String userString = prefs.getString("currentUser", null);
        UserAccount currentUser = gson.fromJson(userString, UserAccount.class);

        AppInitializer.initialize(this);

        setupToolbar();
        initRecycler();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            Intent intent = new Intent(getApplicationContext(), HomeActivity.class);
            startActivity(intent);
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        return true;
    }

    @Override
    public void onClick(View view) {

    }

    public void loadTips() {
        // Hides the list until the single read of /tips returns or is cancelled.
        showProgress(Boolean.TRUE);
        DatabaseReference articles = FirebaseDatabase.getInstance().getReference("/tips/");
        articles.addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {
                for (DataSnapshot itemSnapshot : dataSnapshot.getChildren()) {
                    Article tip = itemSnapshot.getValue(Article.class);
                    tip.articleId = itemSnapshot.getKey();
                    // image is the id of the drawable named by imageName; getIdentifier returns 0
                    // when no such drawable exists.
                    tip.image = getResources().getIdentifier(tip.imageName, "drawable", getPackageName());
                    tips.add(tip);
                }

                // Shuffled before the Article(true) entries go in, so those entries stay at fixed
                // positions while the tips around them change on every load.
                Collections.shuffle(tips);
                showProgress(Boolean.FALSE);

                // More than 7 tips get Article(true) entries at positions 4 and 10 of the growing
                // list. For example, 8 tips get only the one at 4 (size 9, and the loop ends at
                // 8), while 10 tips get both (11, then 12). Seven or fewer get one at the end.
                if (tips.size() > 7) {
                    for (int i = 0; i < tips.size(); i++) {
                        if (i == 4 || i == 10) {
                            tips.add(i, new Article(true));
                        }
                    }
                }
                else {
                    tips.add(new Article(true));
                }

                tipAdapter = new TipAdapter(getApplicationContext(), tips, R.layout.item_study_tip);
                recyclerView.setAdapter(tipAdapter);

                tipAdapter.setClickListener(new TipAdapter.TipClickListener() {
                    @Override
                    public void onItemClick(View view, Article tip, int position) {
                        // Only a view tagged exactly open_tip opens the tip, which is passed as
                        // the articleObj extra.
                        if (view.getTag() != null && view.getTag().toString().matches("open_tip")) {
                            Intent intent = new Intent(getApplicationContext(), LearnCourseActivity.class);
                            intent.putExtra("articleObj", tip);
                            startActivity(intent);
                        }
                    }
                });
            }

            @Override
            public void onCancelled(DatabaseError firebaseError) {
                // On a cancelled read the progress layout is hidden, and the list stays empty with
                // no adapter set.
                showProgress(Boolean.FALSE);
            }
        });
    }
}
