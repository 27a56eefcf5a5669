/*
 * Feeds a RecyclerView with a mixed list of question rows and native ad rows, choosing between
 * them by each Question's showAd flag. onCreateViewHolder inflates either an ad layout, whose
 * holder starts loading an ad at once, or a question layout. onBindViewHolder fills only question
 * holders from the list. Every button in a question row reports to one OnItemClickListener and
 * first tags the clicked view with a string, so the receiver can tell the actions apart. Clicks do
 * nothing until setClickListener has supplied a listener.
 */
package app.adapter;

import android.content.Context;
import android.net.Uri;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RatingBar;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.app.conqr.R;
import com.google.android.gms.ads.AdLoader;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.formats.UnifiedNativeAd;
import com.google.android.gms.ads.formats.UnifiedNativeAdView;
import com.squareup.picasso.Picasso;

import java.text.DateFormat;
import java.util.ArrayList;
import java.util.List;

import app.model.Question;

public class QuestionAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    private List<Question> questions = new ArrayList<>();
    /**
     * Read by AdViewHolder, which as an inner class reaches it to build the AdLoader and to look
     * up the ad unit string resource.
     */
    private Context context;
    /**
     * Null until setClickListener runs; every click handler checks it and does nothing while it is
     * null.
     */
    private OnItemClickListener clickListener;

    /**
     * Keeps the caller's list by reference, replacing the empty default, so getItemCount and
     * binding always read the caller's current contents.
     */
    public QuestionAdapter(List<Question> questions, Context context, Boolean showAds) {
        this.questions = questions;
        this.context = context;
    }

    public void setClickListener(OnItemClickListener clickListener) {
        this.clickListener = clickListener;
    }

    @Override
    public int getItemCount() {
        return questions.size();
    }

    @Override
    public int getItemViewType(int position) {
        if(questions.get(position).showAd){
            return 0;
        }
        return 1111;
    }

    @Override
    public void onBindViewHolder(final RecyclerView.ViewHolder holder, final int position) {

        // Ad holders fall through untouched: their content comes from the ad load started when the
        // holder was created, not from the bound Question.
        if (holder instanceof QuestionViewHolder) {
            final QuestionViewHolder questionHolder = (QuestionViewHolder) holder;
            // Holders are reused across positions, so an image shown for an earlier question is
            // hidden before this one is bound; the imageUri branch below then decides visibility
            // again.
            if(questionHolder.imageLayout.getVisibility()== View.VISIBLE)
                questionHolder.imageLayout.setVisibility(View.GONE);

            final Question question = questions.get(position);
            questionHolder.postedByView.setText(question.postedBy);
            questionHolder.questionView.setText(question.question);
            questionHolder.queNoView.setText(question.queNo);

            // Exactly one of the two bookmark buttons ends up visible, chosen from the model flag,
            // which also replaces any swap a click made on this holder while it showed another
            // row.
            if(question.isBookmarked) {
                questionHolder.unbookmarkButton.setVisibility(View.VISIBLE);
                questionHolder.bookmarkButton.setVisibility(View.GONE);
            }
            else{
                questionHolder.unbookmarkButton.setVisibility(View.GONE);
                questionHolder.bookmarkButton.setVisibility(View.VISIBLE);
            }

            if(question.showDeleteBtn) {
                questionHolder.deleteButton.setVisibility(View.VISIBLE);
            }
            else{
                questionHolder.deleteButton.setVisibility(View.GONE);
            }

            // Zero counts show as empty text rather than "0"; three upvoters give "3", an empty
            // upvotedBy list gives "". Replies and answers below follow the same rule.
            String upvotes = (question.upvotedBy.size() > 0)? String.valueOf(question.upvotedBy.size()) : "";
            questionHolder.upvoteCountView.setText(upvotes);

            if(question.replyCount > 0){
                questionHolder.replyCountView.setText(""+question.replyCount);
            }
            else{
                questionHolder.replyCountView.setText("");
            }

            if(question.answerCount > 0){
                questionHolder.answerCountView.setText(""+question.answerCount);
            }
            else{
                questionHolder.answerCountView.setText("");
            }

            // Shows only the date part of the post time, in the default locale's default date
            // style.
            String postedTime = DateFormat.getDateInstance().format(question.postedAtTime);
            questionHolder.postedAtView.setText(postedTime);

            if(question.imageUri != null){
                questionHolder.imageLayout.setVisibility(View.VISIBLE);
                // Picasso loads the URI asynchronously, scales it to 600 by 600 pixels and crops
                // from the center to fill that box before placing it in the ImageView.
                Picasso.get().load(Uri.parse(question.imageUri)).resize(600, 600).centerCrop().into(questionHolder.imageLayout);
            }
            else{
                questionHolder.imageLayout.setVisibility(View.GONE);
            }

            // Each handler below looks up questions.get(position) at click time, using the
            // position captured when this row was bound, and sets its own tag on the clicked view
            // so one listener method can route every action.
            questionHolder.parentLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (clickListener != null) {
                        v.setTag("view_question");
                        clickListener.onItemClick(v, questions.get(position), position);
                    }
                }
            });

            questionHolder.imageLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (clickListener != null) {
                        v.setTag("image_layout_clicked");
                        clickListener.onItemClick(v, questions.get(position), position);
                    }
                }
            });

            questionHolder.upvoteButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (clickListener != null) {
                        v.setTag("question_upvoted");
                        clickListener.onItemClick(v, questions.get(position), position);
                    }
                }
            });

            questionHolder.replyButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (clickListener != null) {
                        v.setTag("view_reply");
                        clickListener.onItemClick(v, questions.get(position), position);
                    }
                }
            });

            // Swaps the buttons immediately without touching question.isBookmarked; updating the
            // model is left to the listener, otherwise the next bind shows the earlier state
            // again. The swap only happens when a listener is set.
            questionHolder.bookmarkButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (clickListener != null) {
                        v.setTag("question_bookmarked");
                        questionHolder.unbookmarkButton.setVisibility(View.VISIBLE);
                        questionHolder.bookmarkButton.setVisibility(View.GONE);
                        clickListener.onItemClick(v, questions.get(position), position);
                    }
                }
            });

            // Mirror of the bookmark handler: shows the bookmark button again and reports
            // "question_unbookmarked".
            questionHolder.unbookmarkButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (clickListener != null) {
                        v.setTag("question_unbookmarked");
                        questionHolder.unbookmarkButton.setVisibility(View.GONE);
                        questionHolder.bookmarkButton.setVisibility(View.VISIBLE);
                        clickListener.onItemClick(v, questions.get(position), position);
                    }
                }
            });

            questionHolder.viewAnswerView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (clickListener != null) {
                        v.setTag("view_answer");
                        clickListener.onItemClick(v, questions.get(position), position);
                    }
                }
            });

            questionHolder.shareButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (clickListener != null) {
                        v.setTag("share_question");
                        clickListener.onItemClick(v, questions.get(position), position);
                    }
                }
            });

            questionHolder.deleteButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (clickListener != null) {
                        v.setTag("delete_question");
                        clickListener.onItemClick(v, questions.get(position), position);
                    }
                }
            });

        }
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Type 0 maps to the native ad layout; every other type, including 1111, inflates a
        // question row.
        if (viewType == 0) { // Check to see if it's an AD object.
            View ad = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.native_ad_list_item, parent, false);
            return new QuestionAdapter.AdViewHolder(ad);
        }
        // A regular list item.
        View question =
                LayoutInflater.from(parent.getContext()).inflate(R.layout.item_question, parent, false);
        return new QuestionAdapter.QuestionViewHolder(question);
    }

    /**
     * Looks up every row view once at creation, so binding only sets values; each id must exist in
     * item_question, since findViewById returns null for a missing one.
     */
    public class QuestionViewHolder extends RecyclerView.ViewHolder {
        public TextView postedByView;
        public TextView questionView;
        public TextView queNoView;
        public TextView upvoteCountView;
        public TextView replyCountView;
        public TextView answerCountView;
        public TextView postedAtView;
        public View parentLayout;
        public ImageButton upvoteButton;
        public ImageButton replyButton;
        public ImageButton bookmarkButton;
        public ImageButton unbookmarkButton;
        public TextView viewAnswerView;
        public ImageView imageLayout;
        public ImageButton shareButton;
        public ImageButton deleteButton;

        public QuestionViewHolder(View v) {
            super(v);
            postedByView = (TextView) v.findViewById(R.id.postedBy);
            questionView = (TextView) v.findViewById(R.id.question);
            queNoView = (TextView) v.findViewById(R.id.queNo);
            upvoteCountView = (TextView) v.findViewById(R.id.noOfUpvotes);
            answerCountView = (TextView) v.findViewById(R.id.answerCount);
            replyCountView = (TextView) v.findViewById(R.id.replyCount);
            postedAtView = (TextView) v.findViewById(R.id.postedAtTime);
            parentLayout = v.findViewById(R.id.lyt_parent);
            upvoteButton = (ImageButton) v.findViewById(R.id.btn_upvote);
            replyButton = (ImageButton) v.findViewById(R.id.btn_reply);
            imageLayout = (ImageView) v.findViewById(R.id.image_layout);
            bookmarkButton = (ImageButton) v.findViewById(R.id.bookmark_btn);
            unbookmarkButton = (ImageButton) v.findViewById(R.id.unbookmark_btn);
            shareButton = (ImageButton) v.findViewById(R.id.btn_share);
            deleteButton = (ImageButton) v.findViewById(R.id.btn_delete);
            viewAnswerView = (TextView) v.findViewById(R.id.view_answer_text);

        }
    }

    /**
     * Requests one native ad per created holder, in its constructor, so the ad is fetched when
     * RecyclerView inflates the row and not on each bind; a reused holder keeps the ad it already
     * shows.
     */
    public class AdViewHolder extends RecyclerView.ViewHolder {

        public AdViewHolder(final View itemView) {
            super(itemView);

            // The ad unit id comes from a string resource. The callback runs later and only for a
            // loaded ad, so this code makes parent_layout visible only after an ad has arrived and
            // been filled in.
            AdLoader adLoader = new AdLoader.Builder(context, context.getResources().getString(R.string.native_ad_within_group))
                    .forUnifiedNativeAd(new UnifiedNativeAd.OnUnifiedNativeAdLoadedListener() {
                        // OnUnifiedNativeAdLoadedListener implementation.
                        @Override
                        public void onUnifiedNativeAdLoaded(UnifiedNativeAd unifiedNativeAd) {
                            // The cast requires native_ad_list_item to have a UnifiedNativeAdView
                            // as its root view.
                            UnifiedNativeAdView adView = (UnifiedNativeAdView) itemView;
                            // Populate adView object with data from a nativeAd.
                            populateAdView(unifiedNativeAd, adView);
                            itemView.findViewById(R.id.parent_layout).setVisibility(View.VISIBLE);

                        }
                    }).build();
            // Load a new ad.
            adLoader.loadAd(new AdRequest.Builder().build());
        }

        /**
         * Registers each asset view with the ad view, sets the headline, and hides each optional
         * asset the ad leaves null; an ad without a star rating, for example, gets its RatingBar
         * set to GONE.
         */
        public void populateAdView(UnifiedNativeAd nativeAd, UnifiedNativeAdView adView) {
            adView.setHeadlineView(adView.findViewById(R.id.ad_headline));
            adView.setCallToActionView(adView.findViewById(R.id.ad_call_to_action));
            adView.setIconView(adView.findViewById(R.id.ad_icon));
            adView.setStarRatingView(adView.findViewById(R.id.ad_rating));
            adView.setAdvertiserView(adView.findViewById(R.id.ad_advertiser));

            ((TextView) adView.getHeadlineView()).setText(nativeAd.getHeadline());

            // Hide optional assets the ad does not provide.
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

            // Called after all asset views are registered and filled, so the ad view is tied to
            // this ad with its final views, which the ads SDK uses for click and impression
            // handling.
            adView.setNativeAd(nativeAd);
        }
    }

    /**
     * Single callback for every row action; the receiver distinguishes them by view.getTag(), for
     * example "delete_question" versus "question_upvoted".
     */
    public interface OnItemClickListener {
        void onItemClick(View view, Question question, int position);
    }
}
