/*
 * Displays replies in a list, each with author, message, reply date and an optional image, and
 * reports taps on the image or the whole row to a single listener. The image tap tags the view
 * "image_layout_clicked" so the listener can tell it apart from a row tap, which sets no tag. The
 * reply list is held from the constructor and read on every count and bind.
 */
package app.adapter;

import android.content.Context;
import android.net.Uri;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.app.conqr.R;
import com.squareup.picasso.Picasso;

import app.model.Reply;

import java.text.DateFormat;
import java.util.ArrayList;
import java.util.List;

public class ChatReplyAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    // reply list
    private List<Reply> replies = new ArrayList<>();
    /**
     * Null until setListener; taps do nothing while it is unset.
     */
    private ChatReplyClickListener listener;

    public ChatReplyAdapter(List<Reply> items, Context c)
    {
        // Stores the caller's list object itself, so counts and binds see its current contents.
        this.replies = items;
    }

    public void setListener(ChatReplyClickListener listener)
    {
        this.listener = listener;
    }

    @Override
    public int getItemCount()
    {
        return replies.size();
    }



    @Override
    public void onBindViewHolder(@NonNull final RecyclerView.ViewHolder holder, int position)
    {
        if (holder instanceof ChatReplyViewHolder)
        {
            ChatReplyViewHolder replyHolder = (ChatReplyViewHolder) holder;

            // Reset element visibility to GONE because ImageView recycles data to new view
            if (replyHolder.imageView.getVisibility() == View.VISIBLE) {
                replyHolder.imageView.setVisibility(View.GONE);
            }

            final Reply reply = replies.get(position);

            // set reply data and all views
            replyHolder.repliedByView.setText(reply.repliedBy);
            replyHolder.replyMessageView.setText(reply.replyMessage);

            // Date only, in the device's default date style and locale.
            String repliedAt = DateFormat.getDateInstance().format(reply.repliedAt);
            replyHolder.repliedAtView.setText(repliedAt);

            // bind image to imageView Now with Picasso library
            if (reply.imageUri != null) {
                // Shown again, after the reset above, only when the reply has an image.
                replyHolder.imageView.setVisibility(View.VISIBLE);

                // Picasso loads asynchronously, scales to 600 by 600 pixels with a centre crop,
                // and fills this row's ImageView.
                Picasso.get().load(Uri.parse(reply.imageUri))
                        .resize(600, 600)
                        .centerCrop()
                        .into(replyHolder.imageView);
            } else {
                replyHolder.imageView.setVisibility(View.GONE);
            }

            // set on click to go to view the image
            replyHolder.imageView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (listener != null)
                    {
                        view.setTag("image_layout_clicked");
                        // Passes the reply and the index from the bind that installed this
                        // handler.
                        listener.onItemClick(view, replies.get(position), position);
                    }
                }
            });

            // set on click to go to view the reply
            replyHolder.parentLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (listener != null)
                    {
                        // With no tag set here, the listener tells a row tap from an image tap
                        // only if the row view carries no tag of its own.
                        listener.onItemClick(view, replies.get(position), position);
                    }
                }
            });

        }
    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        // There is one row layout; viewType is not consulted.
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_chat_replies, parent, false);
        return new ChatReplyViewHolder(view);
    }

    // Init reply and views
    public class ChatReplyViewHolder extends RecyclerView.ViewHolder {
        public TextView repliedByView;
        public TextView replyMessageView;
        public TextView repliedAtView;
        public View parentLayout;
        public ImageView imageView;

        /**
         * Looks each child of item_chat_replies up once per holder, so binds reuse these
         * references instead of searching again.
         */
        public ChatReplyViewHolder(View itemView) {
            super(itemView);
            repliedByView = (TextView) itemView.findViewById(R.id.repliedBy);
            replyMessageView = (TextView) itemView.findViewById(R.id.replyMessage);
            repliedAtView = (TextView) itemView.findViewById(R.id.repliedAt);
            parentLayout = itemView.findViewById(R.id.lyt_parent);
            imageView = (ImageView) itemView.findViewById(R.id.image_layout);
        }
    }

    public interface ChatReplyClickListener {
        void onItemClick(View view, Reply reply, int pos);
    }
}
