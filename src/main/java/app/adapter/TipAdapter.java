/*
 * Lists Article tips in a RecyclerView mixed with native ad cards. getItemViewType gives 0 to
 * articles whose showAd is set and 1111 to the rest. onCreateViewHolder inflates
 * native_ad_list_item_card_tips for 0 and the caller's layoutId otherwise. Tip rows are filled in
 * onBindViewHolder and report clicks to one TipClickListener. Ad rows load their own ad when the
 * holder is built and are not touched by binding.
 */
package app.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RatingBar;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import app.model.Article;

import com.app.conqr.R;
import com.google.android.gms.ads.AdLoader;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.formats.UnifiedNativeAd;
import com.google.android.gms.ads.formats.UnifiedNativeAdView;
import app.util.DensityUtils;

import java.util.ArrayList;
import java.util.List;

public class TipAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    /**
     * Held by reference from the constructor. View types, binding and clicks all index into it.
     */
    private List<Article> items = new ArrayList<>();
    private Context context;
    private TipClickListener clickListener;
    /**
     * Layout for tip rows only, since ad rows use their own layout. It must hold tipImage,
     * tipHeading, lyt_parent and tip_parent_layout.
     */
    private int layoutId;

    public TipAdapter(Context context, List<Article> items, int layoutId) {
        this.items = items;
        this.context = context;
        this.layoutId = layoutId;
    }

    public void setClickListener(TipClickListener clickListener) {
        this.clickListener = clickListener;
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    @Override
    public int getItemViewType(int position) {
        Article article = items.get(position);
        if (article.showAd) return 0;
        return 1111;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, final int position) {
        // Ad holders skip this block, so an ad card keeps the ad loaded for its holder across
        // recycling.
        if(holder instanceof  TipViewHolder) {
            TipViewHolder tipViewHolder = (TipViewHolder) holder;
            Article article = items.get(position);

            tipViewHolder.tipHeading.setText(article.articleName);

            DensityUtils.loadImage(context, tipViewHolder.tipImage, article.image);

            // Outer row clicks arrive with no tag set here, while the inner layout below tags its
            // view open_tip. Both pass the position captured at this bind.
            tipViewHolder.parentLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (clickListener != null) {
                        clickListener.onItemClick(v, items.get(position), position);
                    }
                }
            });

            tipViewHolder.tipParentLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (clickListener != null) {
                        v.setTag("open_tip");
                        clickListener.onItemClick(v, items.get(position), position);
                    }
                }
            });
        }
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // For example, items [tip, ad, tip] give types 1111, 0, 1111, so only the middle row
        // inflates the ad card.
        if(viewType ==0) {
            View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.native_ad_list_item_card_tips, parent, false);
            return new TipAdapter.TipAdViewHolder(v);
        }
        View v = LayoutInflater.from(parent.getContext()).inflate(this.layoutId, parent, false);
        return new TipViewHolder(v);
    }

    public class TipViewHolder extends RecyclerView.ViewHolder {
        public ImageView tipImage;
        public TextView tipHeading;
        public View parentLayout;
        public View tipParentLayout;

        public TipViewHolder(View v) {
            super(v);
            tipImage = (ImageView) v.findViewById(R.id.tipImage);
            tipHeading = (TextView) v.findViewById(R.id.tipHeading);
            parentLayout = v.findViewById(R.id.lyt_parent);
            tipParentLayout = v.findViewById(R.id.tip_parent_layout);

        }
    }

    /**
     * Makes one ad request when RecyclerView creates the holder, and a recycled ad holder keeps
     * the ad it already has.
     */
    public class TipAdViewHolder extends RecyclerView.ViewHolder {
        public TipAdViewHolder(View itemView) {
            super(itemView);
            // Reads the adapter's context and the native_ad_within_group ad unit id, the same one
            // that NoteAdapter's ad rows use.
            AdLoader.Builder builder = new AdLoader.Builder(context, context.getResources().getString(R.string.native_ad_within_group));
            AdLoader adLoader = builder.forUnifiedNativeAd(new UnifiedNativeAd.OnUnifiedNativeAdLoadedListener() {
                @Override
                public void onUnifiedNativeAdLoaded(UnifiedNativeAd unifiedNativeAd) {
                    // Called when the ad arrives. The cast requires the tips ad layout's root to
                    // be a UnifiedNativeAdView, and parent_card is made visible only after the
                    // fields are set.
                    UnifiedNativeAdView unifiedNativeAdView = (UnifiedNativeAdView) itemView;
                    populateAdView(unifiedNativeAd, unifiedNativeAdView);
                    itemView.findViewById(R.id.parent_card).setVisibility(View.VISIBLE);
                }
            }).build();

            AdRequest adRequest = new AdRequest.Builder().build();
            adLoader.loadAd(adRequest);
        }

        /**
         * Registers the headline, call-to-action, icon, rating and advertiser views, fills each
         * one from the ad and hides any whose asset is null, then attaches the ad.
         */
        public void populateAdView(UnifiedNativeAd unifiedNativeAd, UnifiedNativeAdView unifiedNativeAdView) {
            unifiedNativeAdView.setHeadlineView(unifiedNativeAdView.findViewById(R.id.ad_headline));
            unifiedNativeAdView.setCallToActionView(unifiedNativeAdView.findViewById(R.id.ad_call_to_action));
            unifiedNativeAdView.setIconView(unifiedNativeAdView.findViewById(R.id.ad_icon));
            unifiedNativeAdView.setStarRatingView(unifiedNativeAdView.findViewById(R.id.ad_rating));
            unifiedNativeAdView.setAdvertiserView(unifiedNativeAdView.findViewById(R.id.ad_advertiser));

            ((TextView) unifiedNativeAdView.getHeadlineView()).setText(unifiedNativeAd.getHeadline());

            if (unifiedNativeAd.getCallToAction() == null) {
                unifiedNativeAdView.getCallToActionView().setVisibility(View.GONE);
            } else {
                ((Button) unifiedNativeAdView.getCallToActionView()).setText(unifiedNativeAd.getCallToAction());
            }

            if (unifiedNativeAd.getIcon() == null) {
                unifiedNativeAdView.getIconView().setVisibility(View.GONE);
            } else {
                ((ImageView) unifiedNativeAdView.getIconView()).setImageDrawable(unifiedNativeAd.getIcon().getDrawable());
            }

            // For example, an ad with no star rating hides the RatingBar instead of showing zero
            // stars.
            if (unifiedNativeAd.getStarRating() == null) {
                unifiedNativeAdView.getStarRatingView().setVisibility(View.GONE);
            } else {
                ((RatingBar) unifiedNativeAdView.getStarRatingView()).setRating(unifiedNativeAd.getStarRating().floatValue());
            }

            if (unifiedNativeAd.getAdvertiser() == null) {
                unifiedNativeAdView.getAdvertiserView().setVisibility(View.GONE);
            } else {
                ((TextView) unifiedNativeAdView.getAdvertiserView()).setText(unifiedNativeAd.getAdvertiser());

            }
            // setNativeAd is called after all asset views are registered and filled, so the ad
            // view holds the complete set when the ad is attached.
            unifiedNativeAdView.setNativeAd(unifiedNativeAd);
        }

    }


    /**
     * v carries the open_tip tag for the inner layout, or no tag from this adapter for the outer
     * row. tip is read from items at the bound position.
     */
    public interface TipClickListener {
        void onItemClick(View v, Article tip, int pos);
    }
}
