/*
 * A RecyclerView adapter for the recordings shown by CallPlayerActivity, taking a list that it
 * keeps by reference. Each row shows duration, time, date and call direction, and its pause button
 * is selected only on the activity's selectedIndex row while the activity reports playing. Share,
 * delete, note, play/pause and long-press actions are passed to RecyclerViewClickListener along
 * with the holder's current adapter position.
 */
package com.ralrovo.acr.adapter;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.ralrovo.acr.R;
import com.ralrovo.acr.activities.CallPlayerActivity;
import com.ralrovo.acr.models.CallRecordInfo;

import java.util.List;

/**
 * The type Call details adapter.
 */
public class CallDetailsAdapter extends RecyclerView.Adapter<CallDetailsAdapter.MyViewHolder> {
    /**
     * Read at bind time for resources, selectedIndex and isPlaying(); a change in playback shows
     * only after the affected rows are rebound.
     */
    private CallPlayerActivity activity;
    /**
     * The caller's list itself, not a copy, so the caller must notify the adapter after changing
     * it.
     */
    private List<CallRecordInfo> records;
    private CallDetailsAdapter.RecyclerViewClickListener listener;

    /**
     * Instantiates a new Call details adapter.
     *
     * @param activity the activity
     * @param list     the list
     * @param listener the listener
     */
    public CallDetailsAdapter(CallPlayerActivity activity, List<CallRecordInfo> list, CallDetailsAdapter.RecyclerViewClickListener listener) {
        this.activity = activity;
        this.records = list;
        this.listener = listener;
    }

    @Override
    public void onBindViewHolder(@NonNull CallDetailsAdapter.MyViewHolder holder, int position) {
        CallRecordInfo callRecordInfo = records.get(position);

        // Concatenating with "" makes a String for setText; a null field shows as the text "null".
        holder.durationText.setText(""+callRecordInfo.durationText);
        holder.timeText.setText(""+callRecordInfo.timeText);
        holder.dateText.setText(""+callRecordInfo.dateText);

        if (callRecordInfo.incoming)
        {
            holder.icon.setImageDrawable(activity.getResources().getDrawable(R.drawable.ic_communication_call_received));
        }else {
            holder.icon.setImageDrawable(activity.getResources().getDrawable(R.drawable.ic_communication_call_made));
        }

        // Every row sets the selected state, not just the playing one, because holders are reused
        // for other positions.
        if (activity.selectedIndex == position && activity.isPlaying()) {
            holder.pauseButton.setSelected(true);
        } else {
            holder.pauseButton.setSelected(false);
        }
    }

    @NonNull
    @Override
    public CallDetailsAdapter.MyViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        // Inflated against the parent for its layout params but not attached, since RecyclerView
        // attaches the view itself.
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.adapter_call_details, parent,
                false);

        return new CallDetailsAdapter.MyViewHolder(view);
    }

    @Override
    public int getItemCount() {
        return records.size();
    }

    /**
     * The interface Recycler view click listener.
     */
    public interface RecyclerViewClickListener {
        /**
         * On play pause.
         *
         * @param view     the view
         * @param position the position
         */
        void onPlayPause(View view, int position);

        /**
         * On share.
         *
         * @param position the position
         */
        void onShare(int position);

        /**
         * On delete.
         *
         * @param position the position
         */
        void onDelete(int position);

        /**
         * On note.
         *
         * @param position the position
         */
        void onNote(int position);

        /**
         * On long press.
         *
         * @param position the position
         */
        void onLongPress(int position);
    }

    /**
     * The type My view holder.
     */
    class MyViewHolder extends RecyclerView.ViewHolder {

        private ImageView icon;
        private TextView durationText;
        private TextView timeText;
        private TextView dateText;
        private RelativeLayout selectionView;
        private CheckBox selectionBox;
        private ImageButton pauseButton;

        /**
         * Instantiates a new My view holder.
         *
         * @param view the view
         */
        MyViewHolder(View view) {
            super(view);

            icon = view.findViewById(R.id.iv);
            durationText = view.findViewById(R.id.recording_duration);
            timeText = view.findViewById(R.id.recording_time);
            dateText = view.findViewById(R.id.recording_date);
            selectionBox = view.findViewById(R.id.row_selection);
            pauseButton = view.findViewById(R.id.recording_pause);
            selectionView = view.findViewById(R.id.selection_view);

            // Listeners are set once per holder and read the position at click time, so they stay
            // correct after the holder is rebound.
            view.findViewById(R.id.recording_share).setOnClickListener(view1 -> {
                onShareClick(view1);
            });
            view.findViewById(R.id.recording_delete).setOnClickListener(view1 -> {
                onDeleteClick(view1);
            });
            view.findViewById(R.id.recording_note).setOnClickListener(view1 -> {
                onNoteClick(view1);
            });
            // Returning true consumes the long press, so no ordinary click follows it.
            itemView.setOnLongClickListener(view1 -> {
                onLongClick(view1);
                return true;
            });

            pauseButton.setOnClickListener(view1 -> {
                onPauseClick(view1);
            });

            selectionBox.setOnClickListener(view1 -> {
                onSelectionClick(view1);
            });
        }

        /**
         * getAdapterPosition returns RecyclerView.NO_POSITION (-1) when the holder no longer maps
         * to an item, so every listener method must accept that value.
         */
        private void onShareClick(View view) {
            if (listener != null) {
                listener.onShare(getAdapterPosition());
            }
        }

        private void onDeleteClick(View view) {
            if (listener != null) {
                listener.onDelete(getAdapterPosition());
            }
        }

        private void onNoteClick(View view) {
            if (listener != null) {
                listener.onNote(getAdapterPosition());
            }
        }

        private boolean onLongClick(View view) {
            if (listener != null) {
                listener.onLongPress(getAdapterPosition());
            }
            return true;
        }

        private void onPauseClick(View view) {
            if (listener != null) {
                listener.onPlayPause(view, getAdapterPosition());
            }
        }

        private void onSelectionClick(View view) {
            // A tap on the check box is passed on as a click on the whole row, so selection is
            // handled by the row's own click handling.
            itemView.performClick();
        }
    }
}
