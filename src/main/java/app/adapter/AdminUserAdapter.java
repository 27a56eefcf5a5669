/*
 * Shows user accounts as rows of usernames and reports a tap on a row to whoever registered a
 * listener. The caller's list is kept and read on every count and bind, and setListener is called
 * afterwards; taps before that do nothing. Each tap tags the tapped view "add_admin" so the
 * listener can tell this action apart from others.
 */
package app.adapter;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.app.conqr.R;

import app.model.UserAccount;

import java.util.ArrayList;
import java.util.List;

public class AdminUserAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    // Admin list
    private List<UserAccount> admins = new ArrayList<>();
    /**
     * Null until setListener is called; the click handler checks it at tap time, so the listener
     * can be set or replaced after rows are bound.
     */
    private AdminUserClickListener listener;

    public AdminUserAdapter(List<UserAccount> items)
    {
        // Keeps the caller's list object itself, replacing the empty default, so later changes to
        // that list show here once the adapter is notified.
        this.admins = items;
    }

    public void setListener(AdminUserClickListener listener)
    {
        this.listener = listener;
    }

    @Override
    public int getItemCount()
    {
        return admins.size();
    }

    @Override
    public void onBindViewHolder(@NonNull final RecyclerView.ViewHolder holder, int position)
    {
        // onCreateViewHolder always returns an AdminUserViewHolder, so this check passes for every
        // row.
        if (holder instanceof  AdminUserViewHolder)
        {
            AdminUserViewHolder admin = (AdminUserViewHolder) holder;

            final UserAccount user = admins.get(position);

            // username
            admin.usernameView.setText(user.username);

            // set on click to add the user as admin
            admin.parentLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (listener != null)
                    {
                        // The tag is how the listener tells which action fired; the index passed
                        // is the position given to this bind.
                        view.setTag("add_admin");
                        listener.onItemClick(view, admins.get(position), position);
                    }
                }
            });

        }
    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_admin_user, parent, false);
        return new AdminUserAdapter.AdminUserViewHolder(view);
    }

    // Init view and view objects
    public class AdminUserViewHolder extends RecyclerView.ViewHolder {
        public TextView usernameView;
        public View parentLayout;

        public AdminUserViewHolder(View itemView) {
            super(itemView);
            usernameView = (TextView) itemView.findViewById(R.id.username);
            parentLayout = itemView.findViewById(R.id.lyt_parent);
        }
    }

    public interface AdminUserClickListener {
        void onItemClick(View view, UserAccount user, int position);
    }
}
