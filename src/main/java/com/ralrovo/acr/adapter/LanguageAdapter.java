/*
 * Lists the display names from LanguageEnum.languages in a plain list, one text row per language,
 * with the entry at selectedIndex shown in bold. Positions map straight onto the array's indexes,
 * and getItemId returns the position.
 */
package com.ralrovo.acr.adapter;

import android.content.Context;
import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.ralrovo.acr.utils.LanguageEnum;

public class LanguageAdapter extends BaseAdapter {
    private Context context;
    /**
     * A negative value such as -1 leaves every row in normal weight.
     */
    private int selectedIndex;

    public LanguageAdapter(Context context, int selectedIndex) {
        this.selectedIndex = selectedIndex;
        this.context = context;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        TextView tv;
        if (convertView != null) {
            tv = (TextView) convertView;
        } else {
            // Uses the platform's simple_list_item_1 layout, whose root is a TextView, which is
            // why both branches cast to TextView.
            tv = (TextView) LayoutInflater.from(context).
                    inflate(android.R.layout.simple_list_item_1, null);
        }
        tv.setText(getItem(position));
        // The typeface is reset first because a recycled view may still be bold from the row it
        // showed before.
        tv.setTypeface(null, Typeface.NORMAL);
        if (selectedIndex > -1 && position == selectedIndex) {
            tv.setTypeface(null, Typeface.BOLD);
        }
        return tv;
    }

    @Override
    public int getCount() {
        return LanguageEnum.languages.length;
    }

    @Override
    public String getItem(int position) {
        return LanguageEnum.languages[position].displayName;
    }

    @Override
    public long getItemId(int position) {
        return position;
    }
}
