/*
 * Binds answers to list rows showing author, text, number, upvote count, reply count, date and an
 * optional image, and forwards taps on six parts of each row to one listener. Each handler sets a
 * string tag on the tapped view before calling the listener, so one onItemClick can branch on the
 * tag to open, view the image, upvote, open replies, share or delete. The answer list is held from
 * the constructor and read on every count and bind. While no listener is set, every tap does
 * nothing. The delete button shows only for answers whose showDeleteBtn flag is set.
 */
package app.adapter;

import android.content.Context;
import android.net.Uri;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.app.conqr.R;
import com.squareup.picasso.Picasso;

import app.model.Answer;

import java.text.DateFormat;
import java.util.ArrayList;
import java.util.List;

public class AnswerAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    // answer list
    private List<Answer> answers = new ArrayList<>();
    /**
     * Stays null until setListener; each handler reads it at tap time.
     */
    private AnswerClickListener listener;

    public AnswerAdapter(List<Answer> items, Context c)
    {
        // Stores the caller's list object itself, so getItemCount and each bind see its current
        // contents.
        this.answers = items;
    }

    public void setListener(AnswerClickListener listener)
    {
        this.listener = listener;
    }

    @Override
    public int getItemCount()
    {
        return answers.size();
    }

    @Override
    public void onBindViewHolder(@NonNull final RecyclerView.ViewHolder holder, int position)
    {
        if (holder instanceof AnswerViewHolder)
        {
            AnswerViewHolder answerHolder = (AnswerViewHolder) holder;

            // Reset element visibility to GONE because ImageView recycles data to new view
            if (answerHolder.imageView.getVisibility() == View.VISIBLE) {
                answerHolder.imageView.setVisibility(View.GONE);
            }

            final Answer answer = answers.get(position);

            // set answer data and all views
            answerHolder.postedByView.setText(answer.postedBy);
            answerHolder.answerView.setText(answer.answer);
            answerHolder.ansNoView.setText(answer.ansNo);

            // An empty string rather than "0" leaves the count blank when nobody has upvoted; with
            // three entries in upvotedBy the view reads "3".
            String upvotes = "";
            if (answer.upvotedBy.size() > 0)
            {
                upvotes += String.valueOf(answer.upvotedBy.size());
            }
            answerHolder.upvotesView.setText(upvotes);

            // Formats the posting time as a date only, in the device's default date style and
            // locale.
            String postedAt = DateFormat.getDateInstance().format(answer.postedAtTime);
            answerHolder.postedAtView.setText(postedAt);

            // Zero or fewer replies show blank, matching the upvote count; two replies show "2".
            if (answer.replyCount > 0)
            {
                answerHolder.replyCountView.setText("" + answer.replyCount);
            }
            else
            {
                answerHolder.replyCountView.setText("");
            }

            // bind image to imageView Now with Picasso library
            if (answer.imageUri != null)
            {
                // Must be made visible here because the reset above, or an earlier bind of this
                // recycled row, may have hidden it.
                answerHolder.imageView.setVisibility(View.VISIBLE);

                // Picasso loads asynchronously, scales the image to 600 by 600 pixels, crops the
                // centre to fill that size, and sets it into this row's ImageView.
                Picasso.get().load(Uri.parse(answer.imageUri))
                        .resize(600, 600)
                        .centerCrop()
                        .into(answerHolder.imageView);
            } else {
                // Rows whose answer has no image keep the view hidden.
                answerHolder.imageView.setVisibility(View.GONE);
            }

            // Show delete button if true
            if (answer.showDeleteBtn)
            {
                answerHolder.deleteButton.setVisibility(View.VISIBLE);
            }
            else
            {
                answerHolder.deleteButton.setVisibility(View.GONE);
            }

            // set on click to go to view the answer
            answerHolder.parentLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (listener != null)
                    {
                        // Every handler passes the same answer and index and differs only in its
                        // tag, so these strings must match what the listener compares against.
                        view.setTag("view_question");
                        listener.onItemClick(view, answers.get(position), position);
                    }
                }
            });

            // set on click to go to view the image
            answerHolder.imageView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (listener != null)
                    {
                        view.setTag("image_layout_clicked");
                        // The image view only receives taps while visible, that is, when the
                        // answer has an imageUri.
                        listener.onItemClick(view, answers.get(position), position);
                    }
                }
            });

            // set on click to upvote an answer
            answerHolder.upvoteButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (listener != null)
                    {
                        view.setTag("answer_upvoted");
                        listener.onItemClick(view, answers.get(position), position);
                    }
                }
            });

            // set on click to view the replies
            answerHolder.replyButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (listener != null)
                    {
                        view.setTag("view_reply");
                        listener.onItemClick(view, answers.get(position), position);
                    }
                }
            });

            // set on click to share an answer
            answerHolder.shareButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (listener != null)
                    {
                        view.setTag("share_answer");
                        listener.onItemClick(view, answers.get(position), position);
                    }
                }
            });

            // set on click to delete the answer
            answerHolder.deleteButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (listener != null)
                    {
                        view.setTag("delete_answer");
                        // Delete can only be tapped while the button is visible, which the bind
                        // above ties to showDeleteBtn.
                        listener.onItemClick(view, answers.get(position), position);
                    }
                }
            });

        }
    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        // There is one row layout; viewType is not consulted.
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_answer, parent, false);
        return new AnswerAdapter.AnswerViewHolder(view);
    }

    // Init answer and views
    public class AnswerViewHolder extends RecyclerView.ViewHolder {
        public TextView postedByView;
        public TextView answerView;
        public TextView ansNoView;
        public TextView replyCountView;
        public TextView upvotesView;
        public ImageButton upvoteButton;
        public TextView postedAtView;
        public ImageButton shareButton;
        public ImageButton replyButton;
        public ImageButton deleteButton;
        public View parentLayout;
        public ImageView imageView;

        /**
         * Looks each child up once per holder so binds don't repeat findViewById; the casts
         * require these ids in item_answer to be of these widget types.
         */
        public AnswerViewHolder(View itemView) {
            super(itemView);
            postedByView = (TextView) itemView.findViewById(R.id.postedBy);
            answerView = (TextView) itemView.findViewById(R.id.answer);
            ansNoView = (TextView) itemView.findViewById(R.id.ansNo);
            replyCountView = (TextView) itemView.findViewById(R.id.replyCount);
            upvotesView = (TextView) itemView.findViewById(R.id.noOfUpvotes);
            upvoteButton = (ImageButton) itemView.findViewById(R.id.btn_upvote);
            postedAtView = (TextView) itemView.findViewById(R.id.postedAtTime);
            parentLayout = itemView.findViewById(R.id.lyt_parent);
            replyButton = (ImageButton) itemView.findViewById(R.id.btn_reply);
            imageView = (ImageView) itemView.findViewById(R.id.image_layout);
            shareButton = (ImageButton) itemView.findViewById(R.id.btn_share);
            deleteButton = (ImageButton) itemView.findViewById(R.id.btn_delete);
        }
    }

    /**
     * pos is the row position given to the bind that installed the handler.
     */
    public interface AnswerClickListener {
        void onItemClick(View view, Answer answer, int pos);
    }
}
