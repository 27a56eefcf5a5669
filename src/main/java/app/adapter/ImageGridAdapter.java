/*
 * Shows Attachment images in a grid of RecyclerView cells, each inflated from item_grid_image and
 * loaded from the attachment's uri with Picasso. Each cell offers three click targets, and all of
 * them call one ImageClickListener with the attachment and its bind-time position. The listener
 * tells them apart by the tag on the clicked view: none from this adapter for the outer cell,
 * image_layout_clicked for the picture and remove_image for the remove button.
 */
package app.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.recyclerview.widget.RecyclerView;

import app.model.Attachment;

import com.app.conqr.R;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;
import java.util.List;

public class ImageGridAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    private ImageGridAdapter.ImageClickListener clickListener;

    /**
     * Taken as given by the constructor with no copy made, so the caller's list and this adapter
     * share the same object.
     */
    private List<Attachment> images = new ArrayList<>();

    public ImageGridAdapter(Context context, List<Attachment> images) {
        this.images = images;
    }

    public void setClickListener(ImageGridAdapter.ImageClickListener clickListener) {
        this.clickListener = clickListener;
    }

    @Override
    public int getItemCount() {
        return images.size();
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {

        Attachment attachment = images.get(position);
        if (holder instanceof ImageViewHolder) {
            ImageViewHolder imageHolder = (ImageViewHolder) holder;

            // Both branches set visibility because a recycled holder keeps the state of the
            // attachment it last showed. Only editable attachments get a remove button.
            if (attachment.isEditable) imageHolder.removeButton.setVisibility(View.VISIBLE);
            else imageHolder.removeButton.setVisibility(View.GONE);
            // load the image as a 600x600 thumbnail
            Picasso.get().load(attachment.uri).noPlaceholder().resize(600, 600).centerCrop().into(imageHolder.image);
            // The listeners capture the position passed to this bind and look the attachment up
            // again at click time, so the list must still have an entry at that index.
            imageHolder.parentLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (clickListener != null) {
                        clickListener.onItemClick(v, images.get(position), position);
                    }
                }
            });

            imageHolder.image.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (clickListener != null) {
                        v.setTag("image_layout_clicked");
                        clickListener.onItemClick(v, images.get(position), position);
                    }
                }
            });

            imageHolder.removeButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (clickListener != null) {
                        // The remove_image tag only reports the request. This adapter does not
                        // drop the item itself, so any removal from the list is up to the
                        // listener.
                        v.setTag("remove_image");
                        clickListener.onItemClick(v, images.get(position),position);
                    }
                }
            });
        }
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_grid_image, parent, false);
        return new ImageViewHolder(v);
    }

    public class ImageViewHolder extends RecyclerView.ViewHolder {
        public ImageView image;
        public ImageView removeButton;
        public View parentLayout;

        public ImageViewHolder(View v) {
            super(v);
            image = v.findViewById(R.id.image);
            removeButton = v.findViewById(R.id.removeImage);
            parentLayout = v.findViewById(R.id.lyt_parent);
        }
    }

    public interface ImageClickListener {
        void onItemClick(View v, Attachment attachment, int pos);
    }
}
