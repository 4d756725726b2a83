/*
 * Shows a list of TrackHistoryFilter entries, each row giving the contact number and the created
 * date and time. Tapping a row passes that entry's contact number to the TrackNumberListener given
 * at construction. setTracks replaces the whole list and refreshes the view, and until it is
 * called the list is empty and getCount is 0.
 */
package com.ralrovo.acr.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.ralrovo.acr.R;
import com.ralrovo.acr.db.TrackHistoryFilter;
import com.ralrovo.acr.interfaces.TrackNumberListener;

import java.util.ArrayList;
import java.util.List;

public class TestResultAdapter extends BaseAdapter {

    private Context context;
    private List<TrackHistoryFilter> tracks = new ArrayList<>();
    private TrackNumberListener listener;

    public TestResultAdapter(Context context, TrackNumberListener listener) {
        this.context = context;
        this.listener = listener;
    }

    public void setTracks(List<TrackHistoryFilter> tracks) {
        this.tracks = tracks;
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return tracks.size();
    }

    @Override
    public TrackHistoryFilter getItem(int position) {
        return tracks.get(position);
    }

    @Override
    public long getItemId(int position) {
        // Every row reports id 0.
        return 0;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // A new holder is made on each call, but for a recycled view it is replaced by the one
        // stored in the view's tag, so findViewById runs only when a row view is first inflated.
        TrackHolder holder = new TrackHolder();

        if (convertView == null) {
            LayoutInflater inflator = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            convertView = inflator.inflate(R.layout.result_item, null);
            holder.numberView = convertView.findViewById(R.id.iv_number);
            holder.dateView = convertView.findViewById(R.id.iv_date);
            holder.layout = convertView.findViewById(R.id.layoutTrack);
            convertView.setTag(holder);
        } else {
            holder = (TrackHolder) convertView.getTag();
        }

        final TrackHistoryFilter filter = tracks.get(position);
        // Concatenating with an empty string turns the number into text; passing a non-text value
        // to setText directly could resolve to the resource-id overload instead.
        holder.numberView.setText(filter.getContactNumber() + "");
        holder.dateView.setText(filter.getCreatedDate() + " | " + filter.getCreatedTime());

        // The listener is replaced on every bind, so a recycled row reports the number of the
        // entry it currently shows, captured through the final filter variable.
        holder.layout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                listener.onNumberTracked(filter.getContactNumber());
            }
        });

        return convertView;
    }

    private static class TrackHolder {
        private TextView numberView;
        private TextView dateView;
        private RelativeLayout layout;
    }
}
