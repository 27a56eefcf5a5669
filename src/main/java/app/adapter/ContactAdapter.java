/*
 * Shows a list of contacts in a RecyclerView, lets the user narrow it with a text query, and
 * reports taps back through one callback. The constructor points the full list and the shown list
 * at the same list the caller passed in. getFilter builds a match list on a worker thread, and
 * publishResults makes it the shown list; getItemCount and onBindViewHolder then read from it.
 * Each row is drawn either as a number-only entry or as a named contact, and every button tap sets
 * a tag on the tapped view before calling the listener with the contact and its position in the
 * shown list.
 */
package app.adapter;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import app.model.Contact;

import com.app.conqr.R;

import java.util.ArrayList;
import java.util.List;

public class ContactAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> implements Filterable {

    /**
     * allContacts is the source the filter searches, and filteredContacts is what the list counts
     * and binds from. The constructor makes both refer to the caller's list, so in-place changes
     * to that list show in both until a filter result replaces filteredContacts.
     */
    private List<Contact> contacts, allContacts, filteredContacts = new ArrayList<>();

    /**
     * Optional. While it is null, taps do nothing, including the add and added buttons, which then
     * neither change isAddedToList nor swap their icons.
     */
    private ContactClickListener clickListener;

    /**
     * One callback serves row taps and all three buttons; the tag set on the tapped view, if any,
     * tells which action it was.
     */
    public interface ContactClickListener {
        public void onContactClick(View view, Contact contact, int pos);
    }

    public ContactAdapter(List<Contact> contacts) {
        this.contacts = contacts;
        this.allContacts = contacts;
        this.filteredContacts = contacts;
    }

    public void setClickListener(ContactClickListener clickListener) {
        this.clickListener = clickListener;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup viewGroup, int viewType) {
        View v = LayoutInflater.from(viewGroup.getContext())
                .inflate(R.layout.item_contact, viewGroup, false);
        return new ContactViewHolder(v);
    }

    @Override
    public int getItemCount() {
        // Counts the shown list, so after a filter only the matches are rows; an empty query
        // brings the count back to the size of allContacts.
        return filteredContacts.size();
    }

    @Override
    public Filter getFilter() {
        // A new Filter is built on each call; it keeps no state of its own and reads allContacts
        // at the moment filtering runs.
        return new Filter() {
            @Override
            protected FilterResults performFiltering(CharSequence charSequence) {
                String text = charSequence.toString();
                // This runs off the main thread, so the result goes only into FilterResults;
                // publishResults swaps it in on the main thread. An empty query restores the full list.
                List<Contact> matches;
                if (text.isEmpty()) {
                    matches = allContacts;
                } else {
                    List<Contact> appData = new ArrayList<>();
                    // Name matching ignores case, but the phone number is matched against the
                    // query exactly as typed. For example, the query "ann" keeps a contact named
                    // "Anna", and "555" keeps an unnamed entry with number "5550100".
                    for (Contact contact : allContacts) {
                        // entries typed in by number have no display name
                        if ((contact.displayName != null && contact.displayName.toLowerCase().contains(text.toLowerCase())) ||
                                contact.phoneNumber.contains(charSequence)) {
                            appData.add(contact);
                        }
                    }

                    matches = appData;
                }
                FilterResults filterResults = new FilterResults();
                filterResults.values = matches;
                return filterResults;
            }

            @Override
            protected void publishResults(CharSequence charSequence, FilterResults filterResults) {
                // Replaces the shown list and redraws every row, so all positions now refer to the
                // new list.
                filteredContacts = (ArrayList<Contact>)filterResults.values;
                notifyDataSetChanged();
            }
        };
    }

    @Override
    public void onBindViewHolder(final RecyclerView.ViewHolder holder, final int position) {
        // onCreateViewHolder only ever makes ContactViewHolder, so this check passes for every
        // holder this adapter creates.
        if (holder instanceof ContactViewHolder) {
            final ContactViewHolder viewHolder = (ContactViewHolder) holder;
            final Contact contact = filteredContacts.get(position);
            // A row with neither a name nor a contact id is an entry added by number: the number
            // is shown larger (18 rather than 14) with a numpad icon, and only the remove button
            // is visible. Each branch sets every view state because a holder may last have shown a
            // different kind of contact.
            if (contact.displayName == null && contact.contactId == null) {
                viewHolder.nameView.setVisibility(View.GONE);
                viewHolder.phoneView.setTextSize(18);
                viewHolder.numpadImage.setVisibility(View.VISIBLE);
                viewHolder.contactImage.setVisibility(View.GONE);
                viewHolder.addButton.setVisibility(View.GONE);
                viewHolder.addedButton.setVisibility(View.GONE);
                viewHolder.removeButton.setVisibility(View.VISIBLE);
            } else {
                viewHolder.nameView.setVisibility(View.VISIBLE);
                viewHolder.phoneView.setTextSize(14);
                viewHolder.numpadImage.setVisibility(View.GONE);
                viewHolder.contactImage.setVisibility(View.VISIBLE);
                // Named contacts show either the add button or the added button, depending on
                // whether they are already on the list; remove stays hidden.
                if (contact.isAddedToList) {
                    viewHolder.addButton.setVisibility(View.GONE);
                    viewHolder.addedButton.setVisibility(View.VISIBLE);
                    viewHolder.removeButton.setVisibility(View.GONE);
                } else {
                    viewHolder.addButton.setVisibility(View.VISIBLE);
                    viewHolder.addedButton.setVisibility(View.GONE);
                    viewHolder.removeButton.setVisibility(View.GONE);
                }
            }

            viewHolder.nameView.setText(contact.displayName);
            viewHolder.phoneView.setText(contact.phoneNumber);
            // The click handlers capture the position from this bind and look the contact up in
            // the shown list at tap time.
            viewHolder.rowView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (clickListener != null) clickListener.onContactClick(v, filteredContacts.get(position), position);
                }
            });

            // Marks the contact as added and swaps the icons in place without a rebind, then
            // reports the tap with the tag add_contact.
            viewHolder.addButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (clickListener != null) {
                        v.setTag("add_contact");
                        filteredContacts.get(position).isAddedToList = Boolean.TRUE;
                        viewHolder.addButton.setVisibility(View.GONE);
                        viewHolder.addedButton.setVisibility(View.VISIBLE);
                        clickListener.onContactClick(v, filteredContacts.get(position), position);
                    }
                }
            });

            // The reverse of add: clears the flag, swaps the icons back and reports
            // remove_contact.
            viewHolder.addedButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (clickListener != null) {
                        v.setTag("remove_contact");
                        filteredContacts.get(position).isAddedToList = Boolean.FALSE;
                        viewHolder.addButton.setVisibility(View.VISIBLE);
                        viewHolder.addedButton.setVisibility(View.GONE);
                        clickListener.onContactClick(v, filteredContacts.get(position), position);
                    }
                }
            });

            // Only reports remove_member; the adapter itself changes neither the contact nor the
            // list here.
            viewHolder.removeButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (clickListener != null) {
                        v.setTag("remove_member");
                        clickListener.onContactClick(v, filteredContacts.get(position), position);
                    }
                }
            });

        }
    }

    /**
     * Looks up the row's views once, when the holder is created, so each bind only sets text and
     * visibility.
     */
    public class ContactViewHolder extends RecyclerView.ViewHolder {

        public TextView nameView, phoneView;
        public View rowView;
        public ImageButton addButton, addedButton, removeButton;
        public ImageView numpadImage, contactImage;

        public ContactViewHolder(View v) {
            super(v);
            nameView = (TextView) v.findViewById(R.id.username);
            phoneView = (TextView) v.findViewById(R.id.phoneNumber);
            rowView = v.findViewById(R.id.lyt_parent);
            addButton = (ImageButton) v.findViewById(R.id.btn_add);
            numpadImage = (ImageView) v.findViewById(R.id.numpadImage);
            contactImage = (ImageView) v.findViewById(R.id.contactImage);
            addedButton = (ImageButton) v.findViewById(R.id.btn_added);
            removeButton = (ImageButton) v.findViewById(R.id.btn_remove);

        }
    }

}
