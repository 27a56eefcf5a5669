/*
 * Shows study groups as cards in a RecyclerView, with some list entries drawn as native ad cards
 * instead. getItemViewType picks the card type from each entry's showAd flag, onCreateViewHolder
 * inflates the matching layout, and onBindViewHolder fills the group cards. Ad cards fill
 * themselves once the ad request started in their constructor returns. Taps on a card or its join
 * button go to a single listener. The expand button toggles a details panel and stores the new
 * state in the group, so later binds restore it.
 */
package app.adapter;

import android.content.Context;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RatingBar;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import app.model.StudyGroup;
import app.util.DensityUtils;
import app.util.ExpandCollapseUtils;

import com.app.conqr.R;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdLoader;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.formats.UnifiedNativeAd;
import com.google.android.gms.ads.formats.UnifiedNativeAdView;

import java.util.ArrayList;
import java.util.List;

public class GroupAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    /**
     * Ad entries sit in this same list as StudyGroup items, so positions count ads and groups
     * alike.
     */
    private List<StudyGroup> groups = new ArrayList<>();
    /**
     * Needed by the ad holders to read the ad unit string and to build their ad requests.
     */
    private Context context;

    /**
     * Optional. With none set, row and join taps do nothing, though the expand button still works.
     */
    private GroupClickListener clickListener;

    public interface GroupClickListener {
        public void onGroupClick(View view, StudyGroup group, int pos);
    }

    public GroupAdapter(List<StudyGroup> groups, Context c) {
        this.groups = groups;
        this.context = c;
    }

    public void setClickListener(GroupClickListener clickListener) {
        this.clickListener = clickListener;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup viewGroup, int viewType) {
        View v;
        // 0 is the ad type returned by getItemViewType; any other value gets a group card.
        if (viewType == 0) {
            v = LayoutInflater.from(viewGroup.getContext())
                    .inflate(R.layout.native_ad_list_item_card, viewGroup, false);
            return new AdViewHolder(v);
        } else {
            v = LayoutInflater.from(viewGroup.getContext())
                    .inflate(R.layout.item_group, viewGroup, false);
            return new GroupViewHolder(v);
        }
    }

    @Override
    public void onBindViewHolder(final RecyclerView.ViewHolder holder, final int position) {
        // Ad holders are skipped, since their content comes from the ad load started when they
        // were created.
        if (holder instanceof GroupViewHolder) {
            final GroupViewHolder viewHolder = (GroupViewHolder) holder;
            final StudyGroup group = groups.get(position);

            viewHolder.nameView.setText(group.groupName);
            // A null description and an empty one both show the placeholder text.
            if (group.groupDescription != null && !group.groupDescription.equals("")){
                viewHolder.descriptionView.setText(group.groupDescription);
            } else {
                viewHolder.descriptionView.setText("No description");
            }
            // The counts are appended to an empty string to turn them into text; setText given a
            // bare int would read it as a string resource id.
            viewHolder.chatCountView.setText(group.chatCount+"");
            viewHolder.questionCountView.setText(group.questionCount+"");
            viewHolder.noteCountView.setText(group.noteCount+"");
            viewHolder.resourceCountView.setText(group.resourceCount+"");
            viewHolder.publicView.setText(group.isPublicFlag?"Public":"Private");
            viewHolder.membersView.setText(group.memberCount + " Members");
            // The label follows membership: members see View, others see Join.
            if (group.isJoined){
                viewHolder.joinButton.setText("View");
            } else {
                viewHolder.joinButton.setText("Join");
            }

            viewHolder.rowView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The holder's current position, since rows may have moved since this bind.
                    int pos = viewHolder.getAdapterPosition();
                    if (pos == RecyclerView.NO_POSITION) return;
                    if (clickListener != null) clickListener.onGroupClick(v, groups.get(pos), pos);
                }
            });

            // The tag comes from membership as it was at this bind and lets the listener tell
            // viewing a group from joining it.
            viewHolder.joinButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    int pos = viewHolder.getAdapterPosition();
                    if (pos == RecyclerView.NO_POSITION) return;
                    if (clickListener != null){
                        if (group.isJoined){
                            v.setTag("view_group");
                        } else {
                            v.setTag("join_group");
                        }
                        clickListener.onGroupClick(v, groups.get(pos), pos);
                    }
                }
            });

            // Flips the bound group's state and writes the result into the group at the holder's
            // current position, so a later rebind of this row shows the panel the same way.
            viewHolder.expandButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    int pos = viewHolder.getAdapterPosition();
                    if (pos == RecyclerView.NO_POSITION) return;
                    groups.get(pos).expanded = setExpanded(!group.expanded, view, viewHolder.expandPanel);
                }
            });
            // Sets the stored state without animation, since a reused holder may still show
            // another group's panel state.
            if (group.expanded) {
                viewHolder.expandPanel.setVisibility(View.VISIBLE);
            } else {
                viewHolder.expandPanel.setVisibility(View.GONE);
            }
            DensityUtils.setExpandButtonState(group.expanded, viewHolder.expandButton, false);
        }
    }

    /**
     * Animates the button, expands or collapses the panel, and returns the requested state so the
     * caller can store it in one step. For example, expand true runs ExpandCollapseUtils.expand
     * and returns true.
     */
    private boolean setExpanded(boolean expand, View button, View panel) {
        DensityUtils.animateExpandButton(expand, button);
        if (expand) {
            ExpandCollapseUtils.expand(panel);
        } else {
            ExpandCollapseUtils.collapse(panel);
        }
        return expand;
    }

    @Override
    public int getItemCount() {
        return groups.size();
    }

    @Override
    public int getItemViewType(int position) {
        // 1111 only marks group cards; onCreateViewHolder tests for 0 alone.
        if (groups.get(position).showAd) return 0;
        return 1111;
    }

    public class GroupViewHolder extends RecyclerView.ViewHolder {

        public TextView nameView, descriptionView, publicView, membersView,
                chatCountView, questionCountView, noteCountView, resourceCountView;
        public View rowView, expandPanel;
        public ImageButton expandButton;
        public Button joinButton;

        public GroupViewHolder(View v) {
            super(v);
            nameView = (TextView) v.findViewById(R.id.name);
            descriptionView = (TextView) v.findViewById(R.id.description);
            publicView = (TextView) v.findViewById(R.id.isPublic);
            membersView = (TextView) v.findViewById(R.id.members);
            rowView = v.findViewById(R.id.lyt_parent);
            expandButton = v.findViewById(R.id.bt_expand);
            joinButton = v.findViewById(R.id.bt_join);
            expandPanel = v.findViewById(R.id.lyt_expand);
            chatCountView = v.findViewById(R.id.chatCount);
            questionCountView = v.findViewById(R.id.questionCount);
            noteCountView = v.findViewById(R.id.noteCount);
            resourceCountView = v.findViewById(R.id.resourceCount);

        }
    }

    /**
     * Each holder starts its own ad request when it is created, not when it is bound, so a reused
     * ad holder keeps the ad it first loaded. The card is made visible only after an ad arrives;
     * on failure the error code is logged and the card's visibility is left as inflated.
     */
    public class AdViewHolder extends RecyclerView.ViewHolder {
        public AdViewHolder(View itemView) {
            super(itemView);
            AdLoader adLoader = new AdLoader.Builder(context, context.getResources().getString(R.string.native_ad_within_group))
                    .forUnifiedNativeAd(new UnifiedNativeAd.OnUnifiedNativeAdLoadedListener() {
                        @Override
                        public void onUnifiedNativeAdLoaded(UnifiedNativeAd unifiedNativeAd) {
                            // The cast needs the item layout's root view to be the native ad view.
                            UnifiedNativeAdView nativeAdView = (UnifiedNativeAdView) itemView;
                            populateAdView(unifiedNativeAd, nativeAdView);
                            itemView.findViewById(R.id.parent_card).setVisibility(View.VISIBLE);
                        }
                    }).withAdListener(new AdListener() {
                        @Override
                        public void onAdFailedToLoad(int i) {
                            Log.d("TAG", "onAdFailedToLoad: Google => " + i);
                        }
                    }).build();

            AdRequest adRequest = new AdRequest.Builder().build();
            adLoader.loadAd(adRequest);
        }

        /**
         * Registers each asset view with the ad view, fills the views, and hides any view whose
         * asset is missing, so a card shows only the parts this ad supplies.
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

            if (unifiedNativeAd.getStarRating() == null) {
                unifiedNativeAdView.getStarRatingView().setVisibility(View.GONE);
            } else {
                ((RatingBar) unifiedNativeAdView.getStarRatingView())
                        .setRating(unifiedNativeAd.getStarRating().floatValue());
            }

            if (unifiedNativeAd.getAdvertiser() == null) {
                unifiedNativeAdView.getAdvertiserView().setVisibility(View.GONE);
            } else {
                ((TextView) unifiedNativeAdView.getAdvertiserView()).setText(unifiedNativeAd.getAdvertiser());
            }

            // Comes after the asset views are registered and filled, as the native ad API expects.
            unifiedNativeAdView.setNativeAd(unifiedNativeAd);
        }
    }

}
