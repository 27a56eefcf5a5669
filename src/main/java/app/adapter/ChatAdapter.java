/*
 * Builds a chat feed that mixes member posts with native ad rows, choosing the row kind from each
 * post's showAd flag. For a post, binding fills author, message, like and reply counts, bookmark
 * state, a file-type icon with a readable size, a date, and an optional image and file panel, or
 * swaps the row's content for a plain notification line. Every handler on a post row passes the
 * post and its current adapter position to one listener, and all but the row tap first tag the
 * view with an action string. Ad rows request and fill their own ad when the holder is created;
 * onBindViewHolder leaves them untouched.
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
import android.widget.LinearLayout;
import android.widget.RatingBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.app.conqr.R;
import com.google.android.gms.ads.AdLoader;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.formats.UnifiedNativeAd;
import com.google.android.gms.ads.formats.UnifiedNativeAdView;
import com.squareup.picasso.Picasso;

import app.model.ChatPost;

import java.text.DateFormat;
import java.util.ArrayList;
import java.util.List;

public class ChatAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    // type define
    private static final int ITEM_POST = 1111;
    /**
     * ITEM_AD and ITEM_POST are the two view-type codes from getItemViewType; onCreateViewHolder
     * tests only for ITEM_AD, so any other code gets a post row.
     */
    private static final int ITEM_AD = 0;

    // post list
    private List<ChatPost> messages = new ArrayList<>();
    private ChatClickListener listener;
    /**
     * AdViewHolder uses this to build its AdLoader and to read the ad unit string resource.
     */
    private Context context;

    public ChatAdapter(List<ChatPost> items, Context context, Boolean enableAds)
    {
        this.messages = items;
        this.context = context;
    }

    public void setListener(ChatClickListener listener)
    {
        this.listener = listener;
    }

    @Override
    public int getItemCount()
    {
        return messages.size();
    }

    @Override
    public int getItemViewType(int position) {
        // A post with showAd set becomes an ad slot: none of its other fields are shown, and the
        // ad loaded there does not depend on the post's contents.
        if (messages.get(position).showAd) {
            return ITEM_AD;
        } else {
            return ITEM_POST;
        }
    }

    @Override
    public void onBindViewHolder(@NonNull final RecyclerView.ViewHolder holder, int position)
    {
        // Ad holders fail this check and stay as created, so an AdViewHolder reused at another
        // position keeps the ad it already loaded.
        if (holder instanceof ChatViewHolder)
        {
            ChatViewHolder chat = (ChatViewHolder) holder;

            final ChatPost post = messages.get(position);

            // if message is notification
            if (post.isNotification != null && post.isNotification) {
                chat.notificationView.setText(post.message);
                chat.notificationLayout.setVisibility(View.VISIBLE);
                chat.contentLayout.setVisibility(View.GONE);
            } else {
                chat.notificationLayout.setVisibility(View.GONE);
                chat.contentLayout.setVisibility(View.VISIBLE);
            }

            // set post data and all views
            chat.postedByView.setText(post.postedBy);
            chat.messageView.setText(post.message);
            chat.fileNameView.setText(post.fileName);

            // Exactly one of the two bookmark buttons is visible, matching the stored flag; their
            // click handlers below swap them locally before calling the listener.
            if (post.isBookmarked)
            {
                chat.unbookmarkButton.setVisibility(View.VISIBLE);
                chat.bookmarkButton.setVisibility(View.GONE);
            }
            else
            {
                chat.unbookmarkButton.setVisibility(View.GONE);
                chat.bookmarkButton.setVisibility(View.VISIBLE);
            }

            // set number of likes
            String likes = "";
            // Blank when nobody has liked the post, otherwise the count; five entries in likedBy
            // show "5".
            if (post.likedBy.size() > 0)
            {
                likes += String.valueOf(post.likedBy.size());
            }
            chat.likesView.setText(likes);

            // Zero or fewer replies show blank, the same rule as likes.
            if (post.chatReplyCount > 0)
            {
                chat.chatReplyCountView.setText("" + post.chatReplyCount);
            }
            else
            {
                chat.chatReplyCountView.setText("");
            }

            // set file icon and file size according to file type
            chat.fileIcon.setVisibility(View.GONE);
            // All seven icons are hidden first so the chain below shows exactly one, whatever this
            // recycled row showed before.
            chat.imageIcon.setVisibility(View.GONE);
            chat.txtIcon.setVisibility(View.GONE);
            chat.pptIcon.setVisibility(View.GONE);
            chat.docIcon.setVisibility(View.GONE);
            chat.xlsIcon.setVisibility(View.GONE);
            chat.pdfIcon.setVisibility(View.GONE);

            // The first match wins, and a match can be anywhere in the name, not only at its end:
            // "data.xlsx" matches ".xl", "notes.docx" matches ".doc", and "a.pdf.txt" gets the PDF
            // icon. With no recognised name, a post with an image gets the image icon and anything
            // else gets the generic file icon.
            if (post.fileName != null && post.fileName.contains(".pdf")) {
                chat.pdfIcon.setVisibility(View.VISIBLE);
            } else if (post.fileName != null && post.fileName.contains(".xl")) {
                chat.xlsIcon.setVisibility(View.VISIBLE);
            } else if (post.fileName != null && post.fileName.contains(".doc")) {
                chat.docIcon.setVisibility(View.VISIBLE);
            } else if (post.fileName != null && post.fileName.contains(".ppt")) {
                chat.pptIcon.setVisibility(View.VISIBLE);
            } else if (post.fileName != null && post.fileName.contains(".txt")) {
                chat.txtIcon.setVisibility(View.VISIBLE);
            } else if (post.imageUri != null) {
                chat.imageIcon.setVisibility(View.VISIBLE);
            } else {
                chat.fileIcon.setVisibility(View.VISIBLE);
            }

            // convert bytes to MB or Kb
            String fileSize = "";
            // Whole megabytes once the size is over 1024 KB, otherwise whole kilobytes. For
            // 3,145,728 bytes the KB value is 3072, over 1024, so the text is "3Mb"; 500,000 bytes
            // gives "488Kb"; anything under 1024 bytes shows "0Kb". The (int) cast applies to
            // fileSize before the divisions.
            if (post.fileSize / 1024 > 1024) {
                fileSize = (int) post.fileSize / 1024 / 1024 + "Mb";
            } else {
                fileSize = (int) post.fileSize / 1024 + "Kb";
            }
            chat.fileSizeView.setText(fileSize);

            // Date only, in the device's default date style and locale.
            String postedAt = DateFormat.getDateInstance().format(post.postedAtTime);
            chat.postedAtView.setText(postedAt);

            // Reset element visibility to GONE because ImageView recycles data to new view
            if (chat.imageView.getVisibility() == View.VISIBLE) {
                chat.imageView.setVisibility(View.GONE);
            }
            if (chat.fileLayout.getVisibility() == View.VISIBLE) {
                chat.fileLayout.setVisibility(View.GONE);
            }

            // bind image to imageView Now with Picasso library
            if (post.imageUri != null) {
                // Made visible again after the reset above, only for posts with an image.
                chat.imageView.setVisibility(View.VISIBLE);

                // Picasso loads asynchronously, scales to 600 by 600 pixels with a centre crop,
                // and fills this row's ImageView.
                Picasso.get().load(Uri.parse(post.imageUri))
                        .resize(600, 600)
                        .centerCrop()
                        .into(chat.imageView);
            } else {
                chat.imageView.setVisibility(View.GONE);
            }

            // show file layout and download button if there is a file
            if (post.fileUri != null) {
                // The file layout shows whenever fileUri is set, independently of which icon the
                // file name selected.
                chat.fileLayout.setVisibility(View.VISIBLE);
            } else {
                chat.fileLayout.setVisibility(View.GONE);
            }

            // set on click to go to view the image
            chat.imageView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (listener != null)
                    {
                        // The position is read at tap time in each listener, since rows above may
                        // have been added or removed after this bind.
                        int pos = holder.getAdapterPosition();
                        // NO_POSITION means the holder no longer maps to a row, for example after
                        // removal or during a data change, so the tap is dropped rather than
                        // indexing into the list.
                        if (pos == RecyclerView.NO_POSITION) return;
                        view.setTag("image_layout_clicked");
                        listener.onItemClick(view, messages.get(pos), pos);
                    }
                }
            });

            // set on click to view post
            chat.parentLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (listener != null)
                    {
                        int pos = holder.getAdapterPosition();
                        if (pos == RecyclerView.NO_POSITION) return;
                        // No tag is set here, so the listener receives whatever tag the row's
                        // parent view already carries.
                        listener.onItemClick(view, messages.get(pos), pos);
                    }
                }
            });

            // set on click to like the post
            chat.likeButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (listener != null) {
                        int pos = holder.getAdapterPosition();
                        if (pos == RecyclerView.NO_POSITION) return;
                        view.setTag("comment_liked");
                        listener.onItemClick(view, messages.get(pos), pos);
                    }
                }
            });

            // set on click to bookmark the post
            chat.bookmarkButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (listener != null)
                    {
                        int pos = holder.getAdapterPosition();
                        if (pos == RecyclerView.NO_POSITION) return;
                        view.setTag("comment_bookmarked");
                        // The buttons are swapped before the listener is told, for immediate
                        // feedback; the next bind resets them from post.isBookmarked, so the
                        // change only survives a rebind if that field is updated.
                        chat.unbookmarkButton.setVisibility(View.VISIBLE);
                        chat.bookmarkButton.setVisibility(View.GONE);
                        listener.onItemClick(view, messages.get(pos), pos);
                    }
                }
            });

            // set on click to unbookmark the post
            chat.unbookmarkButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (listener != null)
                    {
                        int pos = holder.getAdapterPosition();
                        if (pos == RecyclerView.NO_POSITION) return;
                        // Mirror of the bookmark handler: the swap is immediate, and the next bind
                        // restores the buttons from isBookmarked.
                        view.setTag("comment_unbookmarked");
                        chat.unbookmarkButton.setVisibility(View.GONE);
                        chat.bookmarkButton.setVisibility(View.VISIBLE);
                        listener.onItemClick(view, messages.get(pos), pos);
                    }
                }
            });

            // set on click to share the post
            chat.shareButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (listener != null)
                    {
                        int pos = holder.getAdapterPosition();
                        if (pos == RecyclerView.NO_POSITION) return;
                        view.setTag("share_comment");
                        listener.onItemClick(view, messages.get(pos), pos);
                    }
                }
            });

            // set on click to reply to
            chat.replyButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (listener != null)
                    {
                        int pos = holder.getAdapterPosition();
                        if (pos == RecyclerView.NO_POSITION) return;
                        view.setTag("reply");
                        listener.onItemClick(view, messages.get(pos), pos);
                    }
                }
            });

            // set on click to view the posted replies
            chat.viewReplyView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (listener != null)
                    {
                        int pos = holder.getAdapterPosition();
                        if (pos == RecyclerView.NO_POSITION) return;
                        view.setTag("view_reply");
                        listener.onItemClick(view, messages.get(pos), pos);
                    }
                }
            });

            // set on click to download the file
            chat.fileDownloadButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (listener != null) {
                        int pos = holder.getAdapterPosition();
                        if (pos == RecyclerView.NO_POSITION) return;
                        // These tag strings, across all handlers, are what the listener
                        // implementation must compare against to tell the actions apart.
                        view.setTag("file_download");
                        listener.onItemClick(view, messages.get(pos), pos);
                    }
                }
            });

        }
    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        // Ad rows inflate native_ad_list_item, whose root view AdViewHolder casts to
        // UnifiedNativeAdView.
        if (viewType == ITEM_AD) {
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.native_ad_list_item, parent, false);
            return new AdViewHolder(view);
        } else {
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_chat, parent, false);
            return new ChatViewHolder(view);
        }
    }

    // Init ad view and views
    public class AdViewHolder extends RecyclerView.ViewHolder {
        /**
         * The ad request is sent when the holder is created, not on each bind, so a holder
         * recycled across ad positions keeps showing the ad it first loaded.
         */
        public AdViewHolder(@NonNull final View itemView) {
            super(itemView);

            // The ad unit id is read from a string resource through the adapter's context.
            AdLoader adLoader = new AdLoader.Builder(context, context.getResources().getString(R.string.native_ad_within_group))
                    .forUnifiedNativeAd(new UnifiedNativeAd.OnUnifiedNativeAdLoadedListener() {
                        @Override
                        public void onUnifiedNativeAdLoaded(UnifiedNativeAd unifiedNativeAd) {
                            // Show the ad.
                            UnifiedNativeAdView adView = (UnifiedNativeAdView) itemView;
                            // The callback runs whenever the ad arrives, after the constructor has
                            // returned; only then is parent_layout made visible, so an ad row
                            // shows nothing of that layout until a load succeeds.
                            populateAdView(unifiedNativeAd, adView);

                            // Show the ad layout once the ad is loaded
                            itemView.findViewById(R.id.parent_layout).setVisibility(View.VISIBLE);
                        }
                    })
                    .build();

            adLoader.loadAd(new AdRequest.Builder().build());
        }

        /**
         * Each asset view is registered with the ad view before it is filled, and the assets the
         * ad lacks leave their view hidden.
         */
        public void populateAdView(UnifiedNativeAd unifiedNativeAd, UnifiedNativeAdView adView) {
            // Headline view
            adView.setHeadlineView(adView.findViewById(R.id.ad_headline));
            adView.setCallToActionView(adView.findViewById(R.id.ad_call_to_action));
            adView.setIconView(adView.findViewById(R.id.ad_icon));
            adView.setStarRatingView(adView.findViewById(R.id.ad_rating));
            adView.setAdvertiserView(adView.findViewById(R.id.ad_advertiser));

            ((TextView) adView.getHeadlineView()).setText(unifiedNativeAd.getHeadline());

            // Optional assets come back null when the ad omits them; each such view is hidden
            // instead of being cast and filled.
            if (unifiedNativeAd.getCallToAction() == null) {
                adView.getCallToActionView().setVisibility(View.GONE);
            } else {
                ((Button) adView.getCallToActionView()).setText(unifiedNativeAd.getCallToAction());
            }

            if (unifiedNativeAd.getIcon() == null) {
                adView.getIconView().setVisibility(View.GONE);
            } else {
                ((ImageView) adView.getIconView()).setImageDrawable(unifiedNativeAd.getIcon().getDrawable());
            }

            if (unifiedNativeAd.getStarRating() == null) {
                adView.getStarRatingView().setVisibility(View.GONE);
            } else {
                ((RatingBar) adView.getStarRatingView()).setRating(unifiedNativeAd.getStarRating().floatValue());
            }

            if (unifiedNativeAd.getAdvertiser() == null) {
                adView.getAdvertiserView().setVisibility(View.GONE);
            } else {
                ((TextView) adView.getAdvertiserView()).setText(unifiedNativeAd.getAdvertiser());
            }

            // Called after every asset view has been registered and filled.
            adView.setNativeAd(unifiedNativeAd);
        }
    }

    // Init posts and views
    public class ChatViewHolder extends RecyclerView.ViewHolder {
        public TextView postedByView;
        public TextView messageView;
        public TextView notificationView;
        public TextView fileNameView;
        public TextView likesView;
        public TextView chatReplyCountView;
        public ImageButton likeButton;
        public ImageButton bookmarkButton;
        public ImageButton unbookmarkButton;
        public ImageButton shareButton;
        public ImageButton replyButton;
        public TextView fileSizeView;
        public TextView postedAtView;
        public TextView viewReplyView;
        public View parentLayout;
        public LinearLayout contentLayout;
        public LinearLayout notificationLayout;
        public ImageView imageView;
        public LinearLayout fileLayout;
        public ImageButton fileDownloadButton;
        public ImageButton pdfIcon;
        public ImageButton txtIcon;
        public ImageButton docIcon;
        public ImageButton xlsIcon;
        public ImageButton pptIcon;
        public ImageButton imageIcon;
        public ImageButton fileIcon;

        /**
         * Looks each child of item_chat up once per holder; the casts require those ids to have
         * these widget types.
         */
        public ChatViewHolder(View itemView) {
            super(itemView);
            postedByView = (TextView) itemView.findViewById(R.id.postedBy);
            messageView = (TextView) itemView.findViewById(R.id.message);
            notificationView = (TextView) itemView.findViewById(R.id.notification);
            fileNameView = (TextView) itemView.findViewById(R.id.fileName);
            likesView = (TextView) itemView.findViewById(R.id.noOfLikes);
            chatReplyCountView = (TextView) itemView.findViewById(R.id.chatReplyCount);
            likeButton = (ImageButton) itemView.findViewById(R.id.btn_like);
            bookmarkButton = (ImageButton) itemView.findViewById(R.id.bookmark_btn);
            unbookmarkButton = (ImageButton) itemView.findViewById(R.id.unbookmark_btn);
            fileSizeView = (TextView) itemView.findViewById(R.id.fileSize);
            postedAtView = (TextView) itemView.findViewById(R.id.postedAtTime);
            parentLayout = itemView.findViewById(R.id.lyt_parent);
            shareButton = (ImageButton) itemView.findViewById(R.id.btn_share);
            replyButton = (ImageButton) itemView.findViewById(R.id.btn_reply);
            fileDownloadButton = (ImageButton) itemView.findViewById(R.id.btn_file_download);
            viewReplyView = (TextView) itemView.findViewById(R.id.view_reply_text);
            contentLayout = (LinearLayout) itemView.findViewById(R.id.parent_layout);
            notificationLayout = (LinearLayout) itemView.findViewById(R.id.notification_layout);
            imageView = (ImageView) itemView.findViewById(R.id.image_layout);
            fileLayout = (LinearLayout) itemView.findViewById(R.id.fileLayout);
            pdfIcon = (ImageButton) itemView.findViewById(R.id.pdf_icon);
            txtIcon = (ImageButton) itemView.findViewById(R.id.txt_icon);
            docIcon = (ImageButton) itemView.findViewById(R.id.doc_icon);
            xlsIcon = (ImageButton) itemView.findViewById(R.id.xls_icon);
            pptIcon = (ImageButton) itemView.findViewById(R.id.ppt_icon);
            imageIcon = (ImageButton) itemView.findViewById(R.id.image_icon);
            fileIcon = (ImageButton) itemView.findViewById(R.id.file_icon);
        }
    }

    /**
     * pos is the adapter position read when the tap happened.
     */
    public interface ChatClickListener {
        void onItemClick(View view, ChatPost post, int pos);
    }
}
