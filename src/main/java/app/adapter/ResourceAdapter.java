/*
 * Shows shared files as RecyclerView rows mixed with native ad cards, choosing between them by the
 * showAd flag on each ChatPost. onCreateViewHolder picks a card ad layout, whose holder fetches
 * its ad on creation, or a resource row. onBindViewHolder fills the row with poster, file name, an
 * icon picked from the file name, a rounded-down size and the posting date. Row buttons all report
 * to one OnResourceClickListener set through setClickListener, tagging the view to name the
 * action; without a listener clicks do nothing.
 */
package app.adapter;

import android.content.Context;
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

import java.text.DateFormat;
import java.util.ArrayList;
import java.util.List;

import app.model.ChatPost;

public class ResourceAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    private List<ChatPost> resources = new ArrayList<>();
    /**
     * Read by AdCardViewHolder, an inner class, to build its AdLoader and fetch the ad unit
     * string.
     */
    private Context context;
    private OnResourceClickListener clickListener;
    /**
     * Keeps the caller's list by reference, so the empty default is discarded and item count and
     * binding follow the caller's list.
     */
    public ResourceAdapter(List<ChatPost> resources, Context context) {
        this.resources = resources;
        this.context = context;
    }

    /**
     * Single callback for all row actions; the tag on the passed view names the action, except for
     * a whole-row click, which sets no tag.
     */
    public interface OnResourceClickListener {
        void onItemClick(View view, ChatPost post, int pos);
    }

    public void setClickListener(OnResourceClickListener clickListener) {
        this.clickListener = clickListener;
    }

    @Override
    public int getItemCount() {
        return resources.size();
    }

    @Override
    public int getItemViewType(int position) {
        // Returns 0 for ad entries and 1111 for all others; only 0 is tested when creating
        // holders.
        if(resources.get(position).showAd){
            return 0;
        }
        return 1111;
    }

    @Override
    public void onBindViewHolder(final RecyclerView.ViewHolder holder, final int position) {

        // Ad card holders are skipped: they fill themselves when their ad loads, not from the
        // bound ChatPost.
        if (holder instanceof ResourceAdapter.ResourceViewHolder) {
            final ResourceAdapter.ResourceViewHolder resourceHolder = (ResourceAdapter.ResourceViewHolder) holder;
            final ChatPost resource = resources.get(position);
            resourceHolder.postedByView.setText(resource.postedBy);
            resourceHolder.fileNameView.setText(resource.fileName);

            // Picks exactly one of the two bookmark buttons from the model flag, which also
            // overrides any swap a click made on this recycled holder.
            if(resource.isBookmarked) {
                resourceHolder.unbookmarkButton.setVisibility(View.VISIBLE);
                resourceHolder.bookmarkButton.setVisibility(View.GONE);
            }
            else{
                resourceHolder.unbookmarkButton.setVisibility(View.GONE);
                resourceHolder.bookmarkButton.setVisibility(View.VISIBLE);
            }

            if(resource.showDeleteBtn) {
                resourceHolder.deleteButton.setVisibility(View.VISIBLE);
            }
            else{
                resourceHolder.deleteButton.setVisibility(View.GONE);
            }

            // All seven icons are hidden first because holders are recycled and may still show a
            // previous file's icon; the chain below then shows exactly one.
            resourceHolder.fileIcon.setVisibility(View.GONE);
            resourceHolder.imageIcon.setVisibility(View.GONE);
            resourceHolder.txtIcon.setVisibility(View.GONE);
            resourceHolder.pptIcon.setVisibility(View.GONE);
            resourceHolder.docIcon.setVisibility(View.GONE);
            resourceHolder.xlsIcon.setVisibility(View.GONE);
            resourceHolder.pdfIcon.setVisibility(View.GONE);
            // Tests are substring matches on the lowercased name and the first hit wins, so
            // "notes.pdf.txt" shows the PDF icon, ".xl" matches both .xls and .xlsx, and ".doc"
            // and ".ppt" also match .docx and .pptx. A null name skips straight to the imageUri
            // test; with no image either, the generic file icon is shown.
            if((resource.fileName != null) && resource.fileName.toLowerCase().contains(".pdf")){
                resourceHolder.pdfIcon.setVisibility(View.VISIBLE);
            }
            else if((resource.fileName != null) && resource.fileName.toLowerCase().contains(".xl")){
                resourceHolder.xlsIcon.setVisibility(View.VISIBLE);
            }
            else if((resource.fileName != null) && resource.fileName.toLowerCase().contains(".doc")){
                resourceHolder.docIcon.setVisibility(View.VISIBLE);
            }
            else if((resource.fileName != null) && resource.fileName.toLowerCase().contains(".ppt")){
                resourceHolder.pptIcon.setVisibility(View.VISIBLE);
            }
            else if((resource.fileName != null) && resource.fileName.toLowerCase().contains(".txt")){
                resourceHolder.txtIcon.setVisibility(View.VISIBLE);
            }
            else if(resource.imageUri != null){
                resourceHolder.imageIcon.setVisibility(View.VISIBLE);
            }else{
                resourceHolder.fileIcon.setVisibility(View.VISIBLE);
            }

            // Sizes above 1024 KiB print as whole megabytes, others as whole kilobytes, both
            // rounded down: 3,145,728 bytes is 3072 KiB, over 1024, so "3Mb"; exactly 1,048,576 is
            // 1024, not over, so "1024Kb"; 500 bytes gives "0Kb". The int cast applies to fileSize
            // before the divisions.
            String fileSize = ((resource.fileSize/1024) > 1024)? ((int) resource.fileSize/1024)/1024 +"Mb" : ((int) resource.fileSize/1024) +"Kb";
            resourceHolder.fileSizeView.setText(fileSize);
            // Shows only the date part of the post time, in the default locale's default date
            // style.
            String postedTime = DateFormat.getDateInstance().format(resource.postedAtTime);
            resourceHolder.postedAtView.setText(postedTime);

            // Unlike the other handlers, this one sets no tag, so the listener gets the row view
            // with whatever tag it already carries; the item is looked up at click time with the
            // position captured at bind.
            resourceHolder.parentLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (clickListener != null) {
                        clickListener.onItemClick(v, resources.get(position), position);
                    }
                }
            });

            // Tagged "file_download" so the listener can start the download for this entry.
            resourceHolder.downloadButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (clickListener != null) {
                        v.setTag("file_download");
                        clickListener.onItemClick(v, resources.get(position), position);
                    }
                }
            });

            resourceHolder.bookmarkButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (clickListener != null) {
                        v.setTag("resource_bookmarked");
                        // The buttons flip for immediate feedback, but resource.isBookmarked is
                        // left unchanged. The next bind restores whatever the model holds.
                        resourceHolder.unbookmarkButton.setVisibility(View.VISIBLE);
                        resourceHolder.bookmarkButton.setVisibility(View.GONE);
                        clickListener.onItemClick(v, resources.get(position), position);
                    }
                }
            });

            // Shows the bookmark button again and reports "resource_unbookmarked"; like the
            // bookmark handler, it leaves the model flag for the listener to change.
            resourceHolder.unbookmarkButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (clickListener != null) {
                        v.setTag("resource_unbookmarked");
                        resourceHolder.unbookmarkButton.setVisibility(View.GONE);
                        resourceHolder.bookmarkButton.setVisibility(View.VISIBLE);
                        clickListener.onItemClick(v, resources.get(position), position);
                    }
                }
            });

            // Reports a share request for this entry with the "share_resource" tag.
            resourceHolder.shareButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (clickListener != null) {
                        v.setTag("share_resource");
                        clickListener.onItemClick(v, resources.get(position), position);
                    }
                }
            });

            // Reports a delete request with the "delete_resource" tag; this button is only visible
            // when the entry's showDeleteBtn was set at bind time.
            resourceHolder.deleteButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (clickListener != null) {
                        v.setTag("delete_resource");
                        clickListener.onItemClick(v, resources.get(position), position);
                    }
                }
            });
        }
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Type 0 inflates the card-style ad layout; every other type, including 1111, gets a
        // resource row.
        if (viewType == 0) { // Check to see if it's an AD object.
            View ad = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.native_ad_list_item_card, parent, false);
            return new ResourceAdapter.AdCardViewHolder(ad);
        }
        // A regular list item.
        View resource =
                LayoutInflater.from(parent.getContext()).inflate(R.layout.item_resources, parent, false);
        return new ResourceAdapter.ResourceViewHolder(resource);
    }

    /**
     * Looks up every view of item_resources once at creation, so binding only sets values and
     * visibilities; a missing id leaves its field null.
     */
    public class ResourceViewHolder extends RecyclerView.ViewHolder {
        public TextView postedByView;
        public TextView fileNameView;
        public TextView fileSizeView;
        public TextView postedAtView;
        public View parentLayout;
        public ImageButton downloadButton;
        public ImageButton pdfIcon;
        public ImageButton txtIcon;
        public ImageButton docIcon;
        public ImageButton xlsIcon;
        public ImageButton pptIcon;
        public ImageButton imageIcon;
        public ImageButton fileIcon;
        public ImageButton bookmarkButton;
        public ImageButton unbookmarkButton;
        public ImageButton shareButton;
        public ImageButton deleteButton;

        public ResourceViewHolder(View v) {
            super(v);
            postedByView = (TextView) v.findViewById(R.id.postedBy);
            fileNameView = (TextView) v.findViewById(R.id.fileName);
            fileSizeView = (TextView) v.findViewById(R.id.fileSize);
            postedAtView = (TextView) v.findViewById(R.id.postedAtTime);
            parentLayout = v.findViewById(R.id.lyt_parent);
            downloadButton = (ImageButton) v.findViewById(R.id.btn_file_download);
            pdfIcon = (ImageButton) v.findViewById(R.id.pdf_icon);
            txtIcon = (ImageButton) v.findViewById(R.id.txt_icon);
            docIcon = (ImageButton) v.findViewById(R.id.doc_icon);
            xlsIcon = (ImageButton) v.findViewById(R.id.xls_icon);
            pptIcon = (ImageButton) v.findViewById(R.id.ppt_icon);
            imageIcon = (ImageButton) v.findViewById(R.id.image_icon);
            fileIcon = (ImageButton) v.findViewById(R.id.file_icon);
            bookmarkButton = (ImageButton) v.findViewById(R.id.bookmark_btn);
            unbookmarkButton = (ImageButton) v.findViewById(R.id.unbookmark_btn);
            shareButton = (ImageButton) v.findViewById(R.id.btn_share);
            deleteButton = (ImageButton) v.findViewById(R.id.btn_delete);

        }
    }

    /**
     * Loads one ad in its constructor, as QuestionAdapter.AdViewHolder does, but for the card
     * layout, and reveals parent_card instead of parent_layout once the ad arrives.
     */
    public class AdCardViewHolder extends RecyclerView.ViewHolder {

        public AdCardViewHolder(final View itemView) {
            super(itemView);

            // The ad unit id comes from a string resource; the callback runs only after an ad has
            // loaded, so parent_card is made visible only for rows that actually received an ad.
            AdLoader adLoader = new AdLoader.Builder(context, context.getResources().getString(R.string.native_ad_within_group))
                    .forUnifiedNativeAd(new UnifiedNativeAd.OnUnifiedNativeAdLoadedListener() {
                        // OnUnifiedNativeAdLoadedListener implementation.
                        @Override
                        public void onUnifiedNativeAdLoaded(UnifiedNativeAd unifiedNativeAd) {
                            // The cast requires native_ad_list_item_card to have a
                            // UnifiedNativeAdView as its root view.
                            UnifiedNativeAdView adView = (UnifiedNativeAdView) itemView;
                            // Populate adView object with data from a nativeAd.
                            populateAdView(unifiedNativeAd, adView);
                            itemView.findViewById(R.id.parent_card).setVisibility(View.VISIBLE);

                        }
                    }).build();
            // Load a new ad.
            adLoader.loadAd(new AdRequest.Builder().build());
        }

        /**
         * Registers the asset views, sets the headline, and hides each of call to action, icon,
         * star rating and advertiser when the ad leaves it null; an ad without an icon, for
         * example, hides the icon ImageView.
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

            // Called after every asset view is registered and filled, so the ad view is tied to
            // this ad with its final views for the SDK's click and impression handling.
            adView.setNativeAd(nativeAd);
        }
    }
}
