/*
 * Shows a list of Article objects as category rows in a RecyclerView, inflating every row from a
 * layout id the caller passes in. onCreateViewHolder builds a CategoryViewHolder that looks up its
 * views once. onBindViewHolder fills the name and image and wires two click targets that both
 * report to one CategoryClickListener, which tells them apart by the clicked view's tag. The list
 * is held by reference, so changes to it show only after the caller notifies the adapter.
 */
package app.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import app.model.Article;

import com.app.conqr.R;
import app.util.DensityUtils;

import java.util.ArrayList;
import java.util.List;

public class CategoryAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    /**
     * Replaced by the constructor's list. getItemCount and every bind read it, so a null list
     * passed in fails on first use.
     */
    private List<Article> categories = new ArrayList<>();
    private Context context;
    private CategoryAdapter.CategoryClickListener clickListener;
    /**
     * Layout resource used for every row. It must contain image, categoryName, lyt_parent and
     * category_parent_layout views, or the holder fields are null and binding fails.
     */
    private int layoutId;


    public CategoryAdapter(Context context, List<Article> categories, int layoutId) {
        this.categories = categories;
        this.context = context;
        this.layoutId = layoutId;
    }

    public void setClickListener(CategoryAdapter.CategoryClickListener clickListener) {
        this.clickListener = clickListener;
    }

    @Override
    public int getItemCount() {
        return categories.size();
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, final int position) {
        if (holder instanceof CategoryViewHolder) {
            CategoryViewHolder categoryHolder = (CategoryViewHolder) holder;
            Article category = categories.get(position);

            categoryHolder.categoryName.setText(category.articleName);


            DensityUtils.loadImage(context, categoryHolder.image, category.image);
            // Clicks on the outer row pass through without this adapter setting a tag. The index
            // sent is the one captured at bind time.
            categoryHolder.parentLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (clickListener != null) {
                        clickListener.onItemClick(v, categories.get(position), position);
                    }
                }
            });
            categoryHolder.categoryParentLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (clickListener != null) {
                        // The tag lets the single onItemClick tell this inner layout's click apart
                        // from the outer row's.
                        v.setTag("open_article");
                        clickListener.onItemClick(v, categories.get(position), position);
                    }
                }
            });
        }
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(parent.getContext()).inflate(this.layoutId, parent, false);
        return new CategoryAdapter.CategoryViewHolder(v);
    }

    public class CategoryViewHolder extends RecyclerView.ViewHolder {
        public ImageView image;
        public TextView categoryName;
        public View parentLayout;
        public View categoryParentLayout;

        public CategoryViewHolder(View v) {
            super(v);
            image = v.findViewById(R.id.image);
            categoryName = v.findViewById(R.id.categoryName);
            parentLayout = v.findViewById(R.id.lyt_parent);
            categoryParentLayout = v.findViewById(R.id.category_parent_layout);
        }
    }

    public interface CategoryClickListener {
        void onItemClick(View v, Article category, int pos);
    }
}
