/*
 * Binds a list of UserAccount entries to rows inflated from item_member, each with a username and
 * a remove button. The adapter keeps a reference to the caller's list and reads it both at bind
 * time and at tap time, so callers change the list first and then notify. A tap reaches the single
 * OnItemClickListener. It passes the tapped user and the position captured when the row was bound.
 */
package app.adapter;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.app.conqr.R;

import app.model.UserAccount;

import java.util.ArrayList;
import java.util.List;

/**
 * Lists the members of a group. A tap on a row's remove button reaches the listener with the tag
 * "remove_member".
 */
public class MemberAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    // Member list
    private List<UserAccount> members = new ArrayList<>();
    /**
     * Null until setOnItemClickListener is called. A later call replaces it, and rows bound
     * earlier use the new listener too, because they read this field when tapped.
     */
    private OnItemClickListener listener;

    /**
     * Keeps the caller's list itself, not a copy, so changes to it show only after a notify call.
     */
    public MemberAdapter(List<UserAccount> items)
    {
        this.members = items;
    }

    public void setOnItemClickListener(OnItemClickListener listener)
    {
        this.listener = listener;
    }

    @Override
    public int getItemCount()
    {
        return members.size();
    }

    @Override
    public void onBindViewHolder(@NonNull final RecyclerView.ViewHolder holder, final int position)
    {
        // onCreateViewHolder only makes MemberViewHolder rows, so this check always passes here
        // and only guards the cast.
        if (holder instanceof MemberViewHolder)
        {
            MemberViewHolder member = (MemberViewHolder) holder;

            // RecyclerView binds only existing rows, so position lies in 0 to getItemCount() - 1
            // at this moment.
            final UserAccount user = members.get(position);

            // username
            member.usernameView.setText(user.username);

            // set on click to remove the user from the group
            member.removeButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Taps before setOnItemClickListener is called are ignored.
                    if (listener != null)
                    {
                        // The listener tells actions apart by this tag.
                        view.setTag("remove_member");
                        listener.onItemClick(view, members.get(position), position);
                    }
                }
            });
        }
    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        // attachToRoot is false because RecyclerView adds the row to the parent itself.
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_member, parent, false);
        return new MemberAdapter.MemberViewHolder(view);
    }

    // Init view and view objects
    public class MemberViewHolder extends RecyclerView.ViewHolder {
        public TextView usernameView;
        public ImageButton removeButton;

        public MemberViewHolder(View itemView) {
            super(itemView);
            usernameView = (TextView) itemView.findViewById(R.id.username);
            removeButton = (ImageButton) itemView.findViewById(R.id.btn_remove);
        }
    }

    public interface OnItemClickListener {
        void onItemClick(View view, UserAccount user, int pos);
    }
}
