/*
 * onCreate reads the Article from the intent before it builds the toolbar title and the pager, so
 * the intent must carry one. Pages come from HomeActivity.ImageSliderAdapter, subclassed here only
 * to change how each page's image is scaled; everything else is inherited from that adapter. The
 * toolbar and status bar are set up the same way as on the other detail screens.
 */
package com.app.conqr;

import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.viewpager.widget.ViewPager;

import app.model.Article;
import app.util.DensityUtils;

/**
 * Shows the slides of the Article passed as "articleObj", one page per image download URL in
 * imagePaths, in list order, each slide shown whole.
 */
public class LearnCourseActivity extends AppCompatActivity {

    Article article;
    ViewPager pager;
    TextView noSlidesText;

    private void setupToolbar() {
        Toolbar toolbar = findViewById(R.id.toolbar);
        toolbar.setNavigationIcon(R.drawable.ic_arrow_back);
        setSupportActionBar(toolbar);
        // setSupportActionBar must run first so that the toolbar is the action bar these calls
        // configure.
        getSupportActionBar().setTitle(article.articleName);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        DensityUtils.setSystemBarColor(this, R.color.colorPrimary);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_learn_course);

        // articleObj must be a Serializable Article. A missing extra leaves article null, and
        // setupToolbar then fails on it.
        article = (Article) getIntent().getSerializableExtra("articleObj");

        setupToolbar();
        initPager();
    }

    /**
     * The tip list opens an article without checking its slides, so an empty list shows the
     * "no slides" text instead of the pager.
     */
    private void initPager() {
        pager = findViewById(R.id.pager);
        noSlidesText = findViewById(R.id.noSlidesText);

        if (article.imagePaths.isEmpty()) {
            pager.setVisibility(View.GONE);
            noSlidesText.setVisibility(View.VISIBLE);
            return;
        }

        pager.setAdapter(new HomeActivity.ImageSliderAdapter(this, article.imagePaths) {
            @Override
            public Object instantiateItem(ViewGroup container, int position) {
                // super builds and attaches the page. Only the scale type of its image view is
                // changed afterwards.
                View page = (View) super.instantiateItem(container, position);
                ((ImageView) page.findViewById(R.id.image)).setScaleType(ImageView.ScaleType.FIT_CENTER);
                return page;
            }
        });
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The toolbar arrow closes this screen, returning to the home or tip list that opened it.
        if (item.getItemId() == android.R.id.home) {
            finish();
        }
        return super.onOptionsItemSelected(item);
    }
}
