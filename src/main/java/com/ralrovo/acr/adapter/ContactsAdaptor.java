/*
 * A ListView adapter for contacts. Each row shows the contact's name, number, a one-letter
 * TextDrawable avatar and a highlight bar for selected contacts. Selection lives in each
 * ContactsInfo.selected flag. Beside it runs a separate selectedCount, which setSelected and
 * toggleSelected change, and setContacts, clearSelection and setSelectedCount reset or set.
 * setContacts must be called before the selection methods, since the contact list is null until
 * then.
 */
package com.ralrovo.acr.adapter;

import android.content.Context;
import android.graphics.Color;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.amulyakhare.textdrawable.TextDrawable;
import com.amulyakhare.textdrawable.util.ColorGenerator;
import com.ralrovo.acr.R;
import com.ralrovo.acr.models.ContactsInfo;
import com.ralrovo.acr.utils.AppUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

/**
 * The type Contacts adaptor.
 */
public class ContactsAdaptor extends BaseAdapter {
    private final LayoutInflater inflater;
    /**
     * Kept by reference from setContacts; null until then, in which case getCount reports 0.
     */
    private ArrayList<ContactsInfo> contacts;
    private TextDrawable.IBuilder drawableBuilder;
    private ColorGenerator colorGenerator = ColorGenerator.c;
    /**
     * Avatars keyed by name concatenated with number, for example "Ann" and "555" give "Ann555",
     * and a null name gives "null555". The map is never cleared, so entries outlive setContacts.
     */
    private Map<String, TextDrawable> drawableCache;
    /**
     * A running count kept apart from the flags. selectAll leaves it unchanged, and
     * setSelectedCount sets it directly without clamping.
     */
    private int selectedCount = 0;

    /**
     * Instantiates a new Contacts adaptor.
     *
     * @param context the context
     */
    public ContactsAdaptor(Context context) {
        inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        drawableBuilder = TextDrawable.builder().b();
        drawableCache = new HashMap<>();
        selectedCount = 0;
    }

    /**
     * Select all.
     *
     * @param select the select
     */
    public void selectAll(boolean select) {

        // Sets every flag but not selectedCount.
        for (ContactsInfo current : contacts) {
            current.selected = select;
        }

        notifyDataSetChanged();
    }

    /**
     * Clear selection.
     */
    public void clearSelection() {
        // Resets both the count and every flag, so the two agree again afterwards.
        selectedCount = 0;
        for (ContactsInfo current : contacts) {
            current.selected = false;

        }
        notifyDataSetChanged();

    }

    /**
     * Sets selected.
     *
     * @param position the position
     * @param select   the select
     */
    public void setSelected(int position, boolean select) {
        // An out-of-range position throws. The count moves by one on each call even if the flag
        // already had that value, then is clamped to 0 through the list size. For example, with 3
        // contacts and a count of 3, selecting again gives 4, which is clamped back to 3.
        ContactsInfo selectedContact = contacts.get(position);
        selectedContact.selected = select;

        if (select) {
            selectedCount++;
        } else {
            selectedCount--;
        }
        if (selectedCount < 0) {
            selectedCount = 0;
        }

        if (selectedCount > contacts.size()) {
            selectedCount = contacts.size();
        }
        notifyDataSetChanged();
    }

    /**
     * Sets contacts.
     *
     * @param contacts the contacts
     */
    public void setContacts(ArrayList<ContactsInfo> contacts) {
        // Resets the count but leaves any selected flags already set on the given objects.
        this.contacts = contacts;
        selectedCount = 0;
        notifyDataSetChanged();
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder;

        if (convertView == null) {
            convertView = inflater.inflate(R.layout.view_contacts_list_item, null);
            holder = new ViewHolder();
            holder.cardView = convertView.findViewById(R.id.notices_card);
            holder.rowSelector = convertView.findViewById(R.id.row_selector);
            holder.nameText = convertView.findViewById(R.id.appname);
            holder.numberText = convertView.findViewById(R.id.number);
            holder.appIcon = convertView.findViewById(R.id.appicon);
            holder.appIconDefault =  convertView.findViewById(R.id.appIconDefault);

            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        // Any exception while binding is printed, and the row keeps what it showed before.
        try {
            ContactsInfo contactsInfo = contacts.get(position);
            boolean showTextLetterRect;

            // With an empty name, the name line is hidden and the default image is shown; with a
            // name, the default image is hidden so only the letter avatar shows.
            if (TextUtils.isEmpty(contactsInfo.name)) {
                holder.nameText.setVisibility(View.GONE);
                showTextLetterRect = false;
            } else {
                holder.nameText.setVisibility(View.VISIBLE);
                showTextLetterRect = true;
            }
            holder.nameText.setText("" + contactsInfo.name);
            holder.numberText.setText("" + contactsInfo.number);

            if (showTextLetterRect) {
                holder.appIconDefault.setVisibility(View.GONE);
            } else {
                holder.appIconDefault.setVisibility(View.VISIBLE);
            }
            String key = contactsInfo.name + contactsInfo.number;

            if (drawableCache.containsKey(key)) {
                holder.appIcon.setImageDrawable(drawableCache.get(key));
            } else {
                String name;

                // An empty name uses a space as the letter, so the avatar is a coloured tile
                // without a letter. Its colour and cache key still come from name plus number.
                if (TextUtils.isEmpty(contactsInfo.name)) {
                    name = " ";
                } else {
                    name = String.valueOf(contactsInfo.name.charAt(0));
                }
                TextDrawable drawable = drawableBuilder.build(name, colorGenerator.getColor(contactsInfo.name + contactsInfo.number));
                drawableCache.put(contactsInfo.name + contactsInfo.number, drawable);
                holder.appIcon.setImageDrawable(drawable);

            }


            // Both branches set visibility and colour, so a recycled row never keeps a highlight
            // from another contact.
            if (contactsInfo.selected) {
                holder.rowSelector.setVisibility(View.VISIBLE);
                holder.rowSelector.setBackgroundColor(AppUtils.getCompatColor(holder.rowSelector.getContext(), R.color.colorAccent));
            } else {
                holder.rowSelector.setVisibility(View.GONE);
                holder.rowSelector.setBackgroundColor(Color.TRANSPARENT);
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
        return convertView;
    }

    /**
     * Gets selected count.
     *
     * @return the selected count
     */
    public int getSelectedCount() {
        return selectedCount;
    }

    /**
     * Sets selected count.
     *
     * @param selectedCount the selected count
     * @return the int
     */
    public int setSelectedCount(int selectedCount) {
        // Returns the value it was given, unchanged and unclamped.
        this.selectedCount = selectedCount;
        return selectedCount;
    }

    /**
     * Toggle selected.
     *
     * @param position the position
     */
    public void toggleSelected(int position) {
        // Goes through setSelected so the count follows the flip.
        boolean isSelected = contacts.get(position).selected;
        setSelected(position, !isSelected);
    }

    @Override
    public int getCount() {
        return contacts != null ? contacts.size() : 0;
    }

    @Override
    public Object getItem(int position) {
        return contacts != null ? contacts.get(position) : null;
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    /**
     * The type View holder.
     */
    public static class ViewHolder {
        ImageView appIcon, appIconDefault;
        TextView nameText;
        TextView numberText;
        View cardView;
        View rowSelector;

    }
}
