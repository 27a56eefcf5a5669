/*
 * Shows notes as plain cards with a title, description and date, using one row type and no ads.
 * Each card's layout sends clicks to a SimpleNoteClickListener, tagged view_note and carrying the
 * position captured when the row was bound.
 */
package app.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import app.model.Note;

import com.app.conqr.R;

import java.text.DateFormat;
import java.util.ArrayList;
import java.util.List;

public class SimpleNoteAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    /**
     * Taken by reference from the constructor and read on every count and bind.
     */
    private List<Note> notes = new ArrayList<>();
    private SimpleNoteClickListener clickListener;

    public SimpleNoteAdapter(List<Note> notes, Context context) {
        this.notes = notes;
    }

    public void setClickListener(SimpleNoteClickListener clickListener) {
        this.clickListener = clickListener;
    }

    @Override
    public int getItemCount() {
        return notes.size();
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, final int position) {

        if (holder instanceof SimpleNoteViewHolder) {
            SimpleNoteViewHolder noteHolder = (SimpleNoteViewHolder) holder;
            Note note = notes.get(position);

            noteHolder.title.setText(note.title);
            noteHolder.description.setText(note.description);
            // The default-locale date format shows postedAtTime as a date only, dropping the time
            // of day.
            String date = DateFormat.getDateInstance().format(note.postedAtTime);
            noteHolder.date.setText(date);

            noteHolder.noteLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (clickListener != null) {
                        // This is the same view_note tag that NoteAdapter uses for its note
                        // layout, so a listener can branch on it the same way.
                        v.setTag("view_note");
                        clickListener.onItemClick(v, notes.get(position), position);
                    }
                }
            });

        }
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_note_card, parent, false);
        return new SimpleNoteViewHolder(v);
    }

    /**
     * A single fixed type means every row, including any note with showAd set, uses
     * item_note_card.
     */
    @Override
    public int getItemViewType(int position) {
        return 1111;
    }


    public class SimpleNoteViewHolder extends RecyclerView.ViewHolder {
        public TextView title;
        public TextView date;
        public TextView description;
        /**
         * Looked up from lyt_parent. The layout's view with that id must be a RelativeLayout, or
         * building the holder fails with a ClassCastException.
         */
        public RelativeLayout noteLayout;

        public SimpleNoteViewHolder(View v) {
            super(v);
            title = v.findViewById(R.id.title);
            date = v.findViewById(R.id.date);
            description = v.findViewById(R.id.description);
            noteLayout = v.findViewById(R.id.lyt_parent);
        }
    }

    public interface SimpleNoteClickListener {
        void onItemClick(View v, Note note, int pos);
    }
}
