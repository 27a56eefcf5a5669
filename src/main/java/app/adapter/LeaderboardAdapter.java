/*
 * Shows ranked users in a RecyclerView, one row each with rank, name and points, plus a medal icon
 * for the top three ranks. There is a single row type and no tap handling, and rows are drawn
 * straight from the list given to the constructor.
 */
package app.adapter;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import app.model.UserProfile;

import com.app.conqr.R;

import java.util.ArrayList;
import java.util.List;

public class LeaderboardAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    /**
     * Rows appear in list order; the rank shown comes from each user's rank field, not from the
     * row position.
     */
    private List<UserProfile> users = new ArrayList<>();

    public LeaderboardAdapter(List<UserProfile> users) {
        this.users = users;
    }


    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup viewGroup, int viewType) {
        View v = LayoutInflater.from(viewGroup.getContext())
                .inflate(R.layout.item_member_points, viewGroup, false);
        return new LeaderboardViewHolder(v);
    }

    @Override
    public int getItemCount() {
        return users.size();
    }

    @Override
    public void onBindViewHolder(final RecyclerView.ViewHolder holder, final int position) {
        if (holder instanceof LeaderboardViewHolder) {
            final LeaderboardViewHolder viewHolder = (LeaderboardViewHolder) holder;
            // Numbers are turned into text before setText, which would otherwise read a bare int
            // as a resource id.
            final UserProfile user = users.get(position);
            viewHolder.rankView.setText(user.rank+"");
            viewHolder.nameView.setText(user.username);
            viewHolder.pointsView.setText(user.points+"");
            // Exactly one medal shows for ranks 1, 2 and 3, and none for any other rank, such as 4
            // or 0. Every branch sets all three icons because a holder may last have shown a
            // different rank.
            if (user.rank == 1){
                viewHolder.goldIcon.setVisibility(View.VISIBLE);
                viewHolder.silverIcon.setVisibility(View.GONE);
                viewHolder.bronzeIcon.setVisibility(View.GONE);
            } else if (user.rank == 2){
                viewHolder.goldIcon.setVisibility(View.GONE);
                viewHolder.silverIcon.setVisibility(View.VISIBLE);
                viewHolder.bronzeIcon.setVisibility(View.GONE);
            } else if (user.rank == 3){
                viewHolder.goldIcon.setVisibility(View.GONE);
                viewHolder.silverIcon.setVisibility(View.GONE);
                viewHolder.bronzeIcon.setVisibility(View.VISIBLE);
            } else {
                viewHolder.goldIcon.setVisibility(View.GONE);
                viewHolder.silverIcon.setVisibility(View.GONE);
                viewHolder.bronzeIcon.setVisibility(View.GONE);
            }

        }
    }

    /**
     * Finds the row's views once per holder so that each bind only sets text and visibility.
     */
    public class LeaderboardViewHolder extends RecyclerView.ViewHolder {

        public TextView rankView, nameView, pointsView;
        public ImageButton goldIcon, bronzeIcon, silverIcon;

        public LeaderboardViewHolder(View v) {
            super(v);
            rankView = (TextView) v.findViewById(R.id.rank);
            nameView = (TextView) v.findViewById(R.id.name);
            pointsView = (TextView) v.findViewById(R.id.points);
            goldIcon = (ImageButton) v.findViewById(R.id.gold);
            bronzeIcon = (ImageButton) v.findViewById(R.id.bronze);
            silverIcon = (ImageButton) v.findViewById(R.id.silver);
        }
    }

}
