/*
 * Shows a short preview of study groups as cards in a RecyclerView, at most the first two entries
 * of the list, with entries whose showAd flag is set drawn as native ad cards. getItemViewType
 * chooses the card type, onCreateViewHolder inflates it, and onBindViewHolder fills the group
 * cards. Each ad card requests and fills its own ad when it is created. Card and join taps go to
 * one listener with the group and the position from bind time. The expand button toggles a details
 * panel and keeps its state in the group for later binds.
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

public class GroupPreviewAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    /**
     * May hold more entries than are shown; getItemCount limits the preview to indices 0 and 1,
     * and ad entries take those slots just like groups.
     */
    private List<StudyGroup> groups = new ArrayList<>();
    /**
     * Used by the ad holders to read the ad unit string and to build their requests.
     */
    private Context context;

    /**
     * Optional; with none set, row and join taps are ignored.
     */
    private GroupPreviewClickListener clickListener;

    public interface GroupPreviewClickListener {
        public void onGroupClick(View view, StudyGroup group, int pos);
    }

    public GroupPreviewAdapter(List<StudyGroup> groups, Context c) {
        this.groups = groups;
        this.context = c;
    }

    public void setClickListener(GroupPreviewClickListener clickListener) {
        this.clickListener = clickListener;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup viewGroup, int viewType) {
        View v;
        // 0 marks an ad entry; every other type gets a group card.
        if (viewType == 0) {
            v = LayoutInflater.from(viewGroup.getContext())
                    .inflate(R.layout.native_ad_list_item_card, viewGroup, false);
            return new PreviewAdViewHolder(v);
        } else {
            v = LayoutInflater.from(viewGroup.getContext())
                    .inflate(R.layout.item_group, viewGroup, false);
            return new GroupPreviewViewHolder(v);
        }
    }

    @Override
    public void onBindViewHolder(final RecyclerView.ViewHolder holder, final int position) {
        // Ad holders are left alone here, because their ad fills them once it loads.
        if (holder instanceof GroupPreviewViewHolder) {
            final GroupPreviewViewHolder viewHolder = (GroupPreviewViewHolder) holder;
            final StudyGroup group = groups.get(position);

            viewHolder.nameView.setText(group.groupName);
            // Null and empty descriptions both fall back to the placeholder.
            if (group.groupDescription != null && !group.groupDescription.equals("")){
                viewHolder.descriptionView.setText(group.groupDescription);
            } else {
                viewHolder.descriptionView.setText("No description");
            }
            // Concatenation with an empty string turns each count into text, so setText does not
            // read the int as a resource id.
            viewHolder.chatCountView.setText(group.chatCount+"");
            viewHolder.questionCountView.setText(group.questionCount+"");
            viewHolder.noteCountView.setText(group.noteCount+"");
            viewHolder.resourceCountView.setText(group.resourceCount+"");
            viewHolder.publicView.setText(group.isPublicFlag?"Public":"Private");
            viewHolder.membersView.setText(group.memberCount + " Members");
            // Members see View and everyone else sees Join.
            if (group.isJoined){
                viewHolder.joinButton.setText("View");
            } else {
                viewHolder.joinButton.setText("Join");
            }

            // The handlers look up the group by the position captured at this bind and pass that
            // same position to the listener.
            viewHolder.rowView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (clickListener != null) clickListener.onGroupClick(v, groups.get(position), position);
                }
            });

            // The tag is chosen from membership at bind time so the listener can tell a view
            // request from a join request.
            viewHolder.joinButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (clickListener != null){
                        if (group.isJoined){
                            v.setTag("view_group");
                        } else {
                            v.setTag("join_group");
                        }
                        clickListener.onGroupClick(v, groups.get(position), position);
                    }
                }
            });

            // Toggles from the bound group's state, runs the animation, and stores the result back
            // in the group so the next bind of this row matches.
            viewHolder.expandButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    groups.get(position).expanded = setExpanded(!group.expanded, view, viewHolder.expandPanel);
                }
            });
            // Applies the stored state directly, because a reused holder may still show another
            // group's panel.
            if (group.expanded) {
                viewHolder.expandPanel.setVisibility(View.VISIBLE);
            } else {
                viewHolder.expandPanel.setVisibility(View.GONE);
            }
            DensityUtils.setExpandButtonState(group.expanded, viewHolder.expandButton, false);
        }
    }

    /**
     * Animates the button, expands or collapses the panel, and hands back the requested state for
     * the caller to store; for example, false collapses the panel and returns false.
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
        // Caps the preview at two rows: a list of 5 gives 2, a list of 1 gives 1, and an empty
        // list gives 0, so no position past index 1 is bound.
        if (groups.size() > 1) return 2;
        return groups.size();
    }

    @Override
    public int getItemViewType(int position) {
        // 1111 only has to differ from 0, which is the one value onCreateViewHolder checks.
        if (groups.get(position).showAd) return 0;
        return 1111;
    }

    public class GroupPreviewViewHolder extends RecyclerView.ViewHolder {

        public TextView nameView, descriptionView, publicView, membersView,
                chatCountView, questionCountView, noteCountView, resourceCountView;
        public View rowView, expandPanel;
        public ImageButton expandButton;
        public Button joinButton;

        public GroupPreviewViewHolder(View v) {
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
     * Starts an ad request as soon as the holder is created, so each ad card loads once and keeps
     * that ad when reused. The card is made visible only when an ad arrives; a failure just logs
     * the error code.
     */
    public class PreviewAdViewHolder extends RecyclerView.ViewHolder {
        public PreviewAdViewHolder(View itemView) {
            super(itemView);
            AdLoader adLoader = new AdLoader.Builder(context, context.getResources().getString(R.string.native_ad_within_group))
                    .forUnifiedNativeAd(new UnifiedNativeAd.OnUnifiedNativeAdLoadedListener() {
                        @Override
                        public void onUnifiedNativeAdLoaded(UnifiedNativeAd unifiedNativeAd) {
                            // Works only if the item layout's root view is the native ad view.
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
         * Registers the headline, call to action, icon, rating and advertiser views, fills those
         * the ad provides, and hides those it leaves null.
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

            // Done last, once every asset view is registered and filled, as the native ad API
            // expects.
            unifiedNativeAdView.setNativeAd(unifiedNativeAd);
        }
    }

}
