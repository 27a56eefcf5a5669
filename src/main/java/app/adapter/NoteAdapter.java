/*
 * Lists Note objects in a RecyclerView, mixing note rows with native ad rows. getItemViewType
 * marks a note whose showAd is set as type 0 and any other as 1111. onCreateViewHolder inflates an
 * ad card for type 0, whose holder requests an ad as soon as it is built, and a note card
 * otherwise. onBindViewHolder fills only note rows, choosing between the individual and group
 * layouts and wiring every button to one NoteClickListener. Each button sets a string tag on the
 * clicked view before the call, so the listener can branch on which action fired.
 */
package app.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RatingBar;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import app.model.Note;

import com.app.conqr.R;
import com.google.android.gms.ads.AdLoader;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.formats.UnifiedNativeAd;
import com.google.android.gms.ads.formats.UnifiedNativeAdView;

import java.text.DateFormat;
import java.util.ArrayList;
import java.util.List;

public class NoteAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    /**
     * Held by reference from the constructor. getItemViewType, binding and clicks all index into
     * it.
     */
    private List<Note> notes = new ArrayList<>();
    private NoteClickListener clickListener;
    /**
     * Needed by NoteAdViewHolder, which builds its AdLoader from it and reads the ad unit id from
     * its resources.
     */
    private Context context;

    public NoteAdapter(List<Note> notes, Context context) {
        this.notes = notes;
        this.context = context;
    }

    public void setClickListener(NoteClickListener clickListener) {
        this.clickListener = clickListener;
    }

    @Override
    public int getItemCount() {
        return notes.size();
    }

    /**
     * For example, a list of note, ad, note gives types 1111, 0, 1111, so only the middle row gets
     * the ad layout. Any non-zero value would lead to the note layout, since onCreateViewHolder
     * tests only for 0.
     */
    @Override
    public int getItemViewType(int position) {
        Note note = notes.get(position);
        if (note.showAd) return 0;
        return 1111;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, final int position) {
        // Ad holders fall through untouched, so an ad row keeps the ad it loaded when its holder
        // was created, even after being recycled to another ad slot.
        if (holder instanceof NoteAdapter.NoteViewHolder) {
            final NoteViewHolder noteViewHolder = (NoteViewHolder) holder;
            final Note note = notes.get(position);
            // Every view is set in both branches because a recycled holder still carries the
            // visibility of the note it last showed. Individual notes show the indie bar and
            // timestamp layout, and other notes show the group ones.
            if(note.isIndieNote){
                noteViewHolder.indieLastModifiedLayout.setVisibility(View.VISIBLE);
                noteViewHolder.indieActionBar.setVisibility(View.VISIBLE);
                noteViewHolder.groupLastModifiedLayout.setVisibility(View.GONE);
                noteViewHolder.actionBar.setVisibility(View.GONE);
            }
            else{
                noteViewHolder.indieLastModifiedLayout.setVisibility(View.GONE);
                noteViewHolder.indieActionBar.setVisibility(View.GONE);
                noteViewHolder.groupLastModifiedLayout.setVisibility(View.VISIBLE);
                noteViewHolder.actionBar.setVisibility(View.VISIBLE);

            }
            noteViewHolder.postedBy.setText(note.postedBy);
            // A null or empty modifiedBy shows the author's name, so the modified-by field is
            // filled instead of left blank.
            if(note.modifiedBy == null || note.modifiedBy.equals("")){
                noteViewHolder.modifiedBy.setText(note.postedBy);
            }
            else{
                noteViewHolder.modifiedBy.setText(note.modifiedBy);
            }
            if(note.showDeleteBtn) {
                noteViewHolder.deleteButton.setVisibility(View.VISIBLE);
            }
            else {
                noteViewHolder.deleteButton.setVisibility(View.GONE);
            }

            noteViewHolder.title.setText(note.title);
            // getDateInstance uses the default locale's date-only style, so the time of day is
            // dropped. The same text fills both the posted and last-updated fields.
            String date = DateFormat.getDateInstance().format(note.postedAtTime);
            noteViewHolder.postedAtTime.setText(date);
            noteViewHolder.lastUpdatedTime.setText(date);
            // Exactly one of the two bookmark buttons is visible, chosen from isBookmarked on
            // every bind.
            if (note.isBookmarked) {
                noteViewHolder.unbookmarkButton.setVisibility(View.VISIBLE);
                noteViewHolder.bookmarkButton.setVisibility(View.GONE);
            } else {
                noteViewHolder.unbookmarkButton.setVisibility(View.GONE);
                noteViewHolder.bookmarkButton.setVisibility(View.VISIBLE);
            }

            noteViewHolder.parentLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    int position = noteViewHolder.getAdapterPosition();
                    if (clickListener != null && position != RecyclerView.NO_POSITION) {
                        // No tag is set here, so the listener sees the view's existing tag.
                        // The position is read at click time, so it stays right after rows are
                        // removed or inserted.
                        clickListener.onItemClick(v, notes.get(position), position);
                    }
                }
            });

            noteViewHolder.noteLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // getAdapterPosition returns NO_POSITION while the row is being removed or
                    // before a layout pass has placed it, and the check skips the click in that
                    // case.
                    int position = noteViewHolder.getAdapterPosition();
                    if (clickListener != null && position != RecyclerView.NO_POSITION) {
                        v.setTag("view_note");
                        clickListener.onItemClick(v, notes.get(position), position);
                    }
                }
            });
            noteViewHolder.bookmarkButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    int position = noteViewHolder.getAdapterPosition();
                    if (clickListener != null && position != RecyclerView.NO_POSITION) {
                        v.setTag("note_bookmarked");
                        // The buttons swap at once, but note.isBookmarked is not changed here, so
                        // the next bind shows whatever the note holds by then.
                        noteViewHolder.unbookmarkButton.setVisibility(View.VISIBLE);
                        noteViewHolder.bookmarkButton.setVisibility(View.GONE);
                        clickListener.onItemClick(v, notes.get(position), position);
                    }
                }
            });

            noteViewHolder.unbookmarkButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    int position = noteViewHolder.getAdapterPosition();
                    if (clickListener != null && position != RecyclerView.NO_POSITION) {
                        v.setTag("note_unbookmarked");
                        noteViewHolder.unbookmarkButton.setVisibility(View.GONE);
                        noteViewHolder.bookmarkButton.setVisibility(View.VISIBLE);
                        clickListener.onItemClick(v, notes.get(position), position);
                    }
                }
            });

            noteViewHolder.shareButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    int position = noteViewHolder.getAdapterPosition();
                    if (clickListener != null && position != RecyclerView.NO_POSITION) {
                        v.setTag("share_note");
                        clickListener.onItemClick(v, notes.get(position), position);
                    }
                }
            });
            noteViewHolder.deleteButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    int position = noteViewHolder.getAdapterPosition();
                    if (clickListener != null && position != RecyclerView.NO_POSITION) {
                        v.setTag("delete_note");
                        clickListener.onItemClick(v, notes.get(position), position);
                    }
                }
            });


            noteViewHolder.indieShareButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    int position = noteViewHolder.getAdapterPosition();
                    if (clickListener != null && position != RecyclerView.NO_POSITION) {
                        // The group and individual share buttons send the same share_note tag, so
                        // the listener handles both alike. The same holds for the two delete_note
                        // buttons.
                        v.setTag("share_note");
                        clickListener.onItemClick(v, notes.get(position), position);
                    }
                }
            });

            noteViewHolder.indieDeleteButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    int position = noteViewHolder.getAdapterPosition();
                    if (clickListener != null && position != RecyclerView.NO_POSITION) {
                        v.setTag("delete_note");
                        clickListener.onItemClick(v, notes.get(position), position);
                    }
                }
            });
        }
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Ad rows use their own card layout, whose root must be a UnifiedNativeAdView because the
        // loaded callback casts itemView to it.
        if (viewType == 0) {
            View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.native_ad_list_item_card, parent, false);

            return new NoteAdViewHolder(v);

        }
        View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_note, parent, false);
        return new NoteViewHolder(v);
    }


    public class NoteViewHolder extends RecyclerView.ViewHolder {
        public TextView postedBy;
        public TextView modifiedBy;
        public TextView title;
        public TextView postedAtTime;
        public View parentLayout;
        public View noteLayout;
        public ImageButton bookmarkButton;
        public ImageButton unbookmarkButton;
        public ImageButton shareButton;
        public ImageButton deleteButton;
        public ImageButton indieDeleteButton;
        public ImageButton indieShareButton;
        public TextView lastUpdatedTime;
        public LinearLayout indieLastModifiedLayout;
        public LinearLayout groupLastModifiedLayout;
        public LinearLayout indieActionBar;
        public LinearLayout actionBar;

        public NoteViewHolder(View v) {
            super(v);
            postedBy = v.findViewById(R.id.postedBy);
            modifiedBy = v.findViewById(R.id.modifiedBy);
            title = (TextView) v.findViewById(R.id.title);
            postedAtTime = v.findViewById(R.id.postedAtTime);
            parentLayout = v.findViewById(R.id.lyt_parent);
            noteLayout = v.findViewById(R.id.parent_layout);
            bookmarkButton = v.findViewById(R.id.bookmark_btn);
            unbookmarkButton = v.findViewById(R.id.unbookmark_btn);
            shareButton = v.findViewById(R.id.btn_share);
            deleteButton = v.findViewById(R.id.btn_delete);
            indieDeleteButton = v.findViewById(R.id.indieDeleteBtn);
            indieShareButton = v.findViewById(R.id.indieShareBtn);
            indieLastModifiedLayout = v.findViewById(R.id.indieLastModifiedLayout);
            groupLastModifiedLayout = v.findViewById(R.id.groupLastModifiedLayout);
            indieActionBar = v.findViewById(R.id.indieActionBar);
            actionBar = v.findViewById(R.id.action_bar);
            lastUpdatedTime = v.findViewById(R.id.lastUpdatedTime);
        }
    }

    /**
     * Requests one native ad per holder in its constructor, not per bind. The number of ad
     * requests therefore follows how many ad holders RecyclerView creates, not how many ad rows
     * scroll past.
     */
    public class NoteAdViewHolder extends RecyclerView.ViewHolder {
        public NoteAdViewHolder(View itemView) {
            super(itemView);

            // Reads the outer adapter's context field, which this non-static inner class can
            // reach. The ad unit id comes from the native_ad_within_group string resource.
            AdLoader.Builder builder = new AdLoader.Builder(context, context.getResources().getString(R.string.native_ad_within_group));
            AdLoader adLoader = builder.forUnifiedNativeAd(new UnifiedNativeAd.OnUnifiedNativeAdLoadedListener() {
                @Override
                public void onUnifiedNativeAdLoaded(UnifiedNativeAd unifiedNativeAd) {
                    // Runs when the ad arrives, which may be after the holder has been bound. The
                    // cast assumes the inflated root is a UnifiedNativeAdView, and parent_card is
                    // shown only after its fields are filled.
                    UnifiedNativeAdView unifiedNativeAdView = (UnifiedNativeAdView) itemView;
                    populateAdView(unifiedNativeAd, unifiedNativeAdView);
                    itemView.findViewById(R.id.parent_card).setVisibility(View.VISIBLE);
                }
            }).build();

            AdRequest adRequest = new AdRequest.Builder().build();
            adLoader.loadAd(adRequest);
        }

        /**
         * Registers each asset view with the native ad view and fills the headline. Then, for each
         * optional asset, it either shows the value or hides the view when the ad omits that
         * asset.
         */
        public void populateAdView(UnifiedNativeAd unifiedNativeAd, UnifiedNativeAdView unifiedNativeAdView) {
            unifiedNativeAdView.setHeadlineView(unifiedNativeAdView.findViewById(R.id.ad_headline));
            unifiedNativeAdView.setCallToActionView(unifiedNativeAdView.findViewById(R.id.ad_call_to_action));
            unifiedNativeAdView.setIconView(unifiedNativeAdView.findViewById(R.id.ad_icon));
            unifiedNativeAdView.setStarRatingView(unifiedNativeAdView.findViewById(R.id.ad_rating));
            unifiedNativeAdView.setAdvertiserView(unifiedNativeAdView.findViewById(R.id.ad_advertiser));

            ((TextView) unifiedNativeAdView.getHeadlineView()).setText(unifiedNativeAd.getHeadline());

            // Hiding the view keeps a blank call-to-action, icon, rating or advertiser slot out of
            // the card.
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

            // getStarRating returns a Double, which is converted to float for the RatingBar.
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
            // setNativeAd comes last, so the ad is attached only after all its asset views are
            // registered and filled.
            unifiedNativeAdView.setNativeAd(unifiedNativeAd);
        }
    }

    /**
     * A single callback handles every row action. v carries the action tag, or none from this
     * adapter for the outer row, and pos is the adapter position at click time.
     */
    public interface NoteClickListener {
        void onItemClick(View v, Note note, int pos);
    }
}
