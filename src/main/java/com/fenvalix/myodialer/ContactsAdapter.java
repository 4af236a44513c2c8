/*
 * Backs a list of exactly four gesture slots, each holding a ContactEntry or null. Writes go
 * through a pending index: setIndex picks the slot, then addEntry or removeEntry changes it,
 * clears the index and refreshes the list. getView reuses row views through a cached holder and
 * shows a prompt in empty slots.
 */
package com.fenvalix.myodialer;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

public class ContactsAdapter extends BaseAdapter {
    private Context mContext;
    /**
     * Four slots matching the fixed getCount; a list position indexes this array directly.
     */
    private ContactEntry contacts[] = new ContactEntry[]{null, null, null, null};
    /**
     * Slot chosen for the next addEntry or removeEntry; null means no slot is pending.
     */
    private Integer index;

    public ContactsAdapter(Context c) {
        mContext = c;
    }

    public int getCount() {
        return 4;
    }

    public Object getItem(int position) {
        return contacts[position];
    }

    public long getItemId(int position) {
        return position;
    }

    public View getView(int position, View convertView, ViewGroup parent) {
        Context context = parent.getContext();
        ContactView holder;

        // A new row is inflated once and its child views are cached in its tag, so recycled rows
        // skip the lookups.
        if (convertView == null) {
            convertView = View.inflate(context, R.layout.contact_entry, null);

            holder = new ContactView();
            holder.name = (TextView) convertView.findViewById(android.R.id.text1);
            holder.number = (TextView) convertView.findViewById(android.R.id.text2);
            holder.gesture = (ImageView) convertView.findViewById(R.id.gesture);
            convertView.setTag(holder);
        }
        else {
            holder = (ContactView) convertView.getTag();
        }

        ContactEntry entry = contacts[position];
        if (entry != null) {
            holder.name.setText(entry.name);
            holder.number.setText(entry.number);
            // The name is made visible again because a recycled row may have had it hidden while
            // it showed an empty slot.
            holder.name.setVisibility(View.VISIBLE);
        }
        else {
            // An empty slot hides the name and puts the assignment prompt in the number field.
            holder.number.setText(mContext.getString(R.string.touch_assign));
            holder.name.setVisibility(View.GONE);
        }

        // The row position picks the gesture image, for example position 2 shows gesture3.
        if (position == 0) {
            holder.gesture.setImageResource(R.drawable.gesture1);
        }
        else if (position == 1) {
            holder.gesture.setImageResource(R.drawable.gesture2);
        }
        else if (position == 2) {
            holder.gesture.setImageResource(R.drawable.gesture3);
        }
        else if (position == 3) {
            holder.gesture.setImageResource(R.drawable.gesture4);
        }

        return convertView;
    }

    public Integer getIndex() {
        return index;
    }

    public void setIndex(Integer newIndex) {
        index = newIndex;
    }

    public void addEntry(String newName, String newContent) {
        // With no pending index the call does nothing; after setIndex(2), addEntry fills
        // contacts[2] and clears the index, so a second call is ignored.
        if (index != null) {
            contacts[index] = new ContactEntry(newName, newContent);
            index = null;
            notifyDataSetChanged();
        }
    }

    public void removeEntry() {
        if (index != null) {
            contacts[index] = null;
            index = null;
            notifyDataSetChanged();
        }
    }

    private static class ContactView {
        TextView name;
        TextView number;
        ImageView gesture;
    }
}
