/*
 * Shows saved recordings in a RecyclerView, and mixes native-ad rows into the same list when
 * Slave.hasPurchased(context) is false. The constructor inserts a placeholder AudioFile at each ad
 * position. getItemViewType applies the same position rule, onBindViewHolder shows either the
 * recording views or the ad container, and the click handlers ignore ad rows. Selection is kept by
 * adapter position in a SparseBooleanArray. Callers drive it through toggleSelection, selectAll
 * and clearSelection, and read it back with getSelectedItems and getSelectedCount.
 */
package com.ralrovo.acr.adapter;

import android.app.Activity;
import android.content.Context;
import android.util.Log;
import android.util.SparseBooleanArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.ralrovo.acr.R;
import com.ralrovo.acr.app.MainApplication;
import com.ralrovo.acr.fragments.AudioHistoryFragment;
import com.ralrovo.acr.models.AudioFile;

import engine.app.adshandler.AHandler;
import engine.app.server.v2.Slave;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * Recycler adapter for recordings, with native-ad rows mixed into the same list when
 * Slave.hasPurchased(context) is false. Ad rows are placeholder AudioFile entries at positions 2, 16, 24, 32
 * and so on.
 */
public class HistoryAdapter extends RecyclerView.Adapter<HistoryAdapter.MyViewHolder> {

    private List<AudioFile> audioFiles;
    private Context context;
    private boolean selectionMode;
    private RecyclerViewClickListener clickListener;
    private SparseBooleanArray selectedItems;
    /**
     * Holds one "demo" entry per ad slot counted by the constructor or by updateAudioFiles.
     */
    public ArrayList<String> placeholderIds;
    /**
     * Return values of getItemViewType; the view holder compares against viewTypeItem to decide
     * whether a click is forwarded.
     */
    private int viewTypeItem = 1;
    private int viewTypeAd = 2;
    /**
     * Supplies currentIndex and isPlaying() so the pause button of the playing row can be drawn
     * selected.
     */
    private AudioHistoryFragment fragment;

    public HistoryAdapter(AudioHistoryFragment fragment, List<AudioFile> audioFiles, RecyclerViewClickListener listener) {
        this.fragment = fragment;
        this.context = fragment.getContext();
        this.audioFiles = audioFiles;
        this.clickListener = listener;
        selectedItems = new SparseBooleanArray();
        placeholderIds = new ArrayList<>();
        Log.d("AudioHistoryFragment", "Test HistoryAdapter..." + audioFiles.size());
        if (!Slave.hasPurchased(context)) {
            // Insert placeholder entries at the positions where native ads are shown
            for (int i = 0; i < this.audioFiles.size(); i++) {
                // Because each insert shifts later entries and grows the list, the loop reaches
                // positions created by earlier inserts. For example, 3 recordings gain a
                // placeholder at 2 (size 4), and 16 recordings gain ones at 2 and 16 (size 18).
                if (i == 2 || (i % 8 == 0 && i > 8)) {
                    this.audioFiles.add(i, createDemoFile());
                    placeholderIds.add("demo");
                }
            }

        }
    }

    /**
     * The placeholder only fills a list slot; onBindViewHolder never reads its fields because the
     * position is treated as an ad row.
     */
    private AudioFile createDemoFile() {
        AudioFile af = new AudioFile();
        af.setName("demo");
        af.setPath("demo");
        af.setDuration(0);
        af.setSize(0L);
        return af;
    }

    /**
     * Unselected positions are removed rather than stored as false, so selectedItems.size() counts
     * only selected rows.
     */
    private void setItemSelected(int position, boolean selected) {
        if (selected) {
            selectedItems.put(position, selected);
        } else {
            selectedItems.delete(position);
        }
        notifyItemChanged(position);
    }

    @Override
    public int getItemViewType(int position) {
        if (!Slave.hasPurchased(context)) {
            // Same rule the constructor used for inserting placeholders: positions 2, 16, 24, 32
            // and so on, since 8 is excluded by i > 8.
            if (position == 2 || (position % 8 == 0 && position > 8)) {
                return viewTypeAd;
            } else {
                return viewTypeItem;
            }
        } else return viewTypeItem;
    }

    @Override
    public void onBindViewHolder(@NonNull MyViewHolder holder, int position) {
        AudioFile itemFile = audioFiles.get(position);
        if (getItemViewType(position) == viewTypeItem) {
            holder.recordingBase.setVisibility(View.VISIBLE);
            holder.adsContainer.setVisibility(View.GONE);
            holder.titleView.setText(itemFile.getName());

            // The formats are built on every bind with the default locale; the date and time texts
            // both come from getLastModified() as epoch milliseconds.
            SimpleDateFormat dateFormat = new SimpleDateFormat("dd-MM-yyyy");
            SimpleDateFormat timeFormat = new SimpleDateFormat("hh:mm a");
            // The duration text comes from getDuration().
            holder.durationView.setText(MainApplication.formatDuration(context, itemFile.getDuration()));
            holder.sizeView.setText(" | " + MainApplication.formatSize(context, itemFile.getSize()));
            holder.dateView.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_calender, 0, 0, 0);
            holder.dateView.setText(" " + dateFormat.format(new Date(itemFile.getLastModified())));
            holder.timeView.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_time, 0, 0, 0);
            holder.timeView.setText(" " + timeFormat.format(new Date(itemFile.getLastModified())));

            if (getSelectionMode()) {
                holder.selectionView.setVisibility(View.VISIBLE);
                // SparseBooleanArray.get returns false for positions that are not stored, so
                // unselected rows show unchecked.
                holder.selectionCheckBox.setChecked(selectedItems.get(position));
            } else {
                holder.selectionView.setVisibility(View.GONE);
            }
            if (this.fragment.currentIndex == position && this.fragment.isPlaying()) {
                holder.pauseButton.setSelected(true);
            } else {
                holder.pauseButton.setSelected(false);
            }
        } else {
            holder.recordingBase.setVisibility(View.GONE);
            holder.adsContainer.setVisibility(View.VISIBLE);
            // Recycled holders may already hold an ad view, so the container is emptied before a
            // fresh native ad is added. The cast needs the fragment's context to be an Activity.
            holder.adsContainer.removeAllViews();
            holder.adsContainer.addView(AHandler.getInstance().getNativeAd((Activity) context));
        }
    }

    @NonNull
    @Override
    public MyViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        // Both view types use the one layout; onBindViewHolder hides whichever half does not
        // apply.
        View itemView = LayoutInflater.from(parent.getContext()).inflate(R.layout.adapter_recording, parent, false);
        return new MyViewHolder(itemView);
    }

    public void selectAll(boolean isSetSelection) {
        if (!Slave.hasPurchased(context)) {
            // When ads are shown, selecting all leaves ad positions unselected and clears any
            // earlier entry there, so the selected count covers recordings only.
            for (int i = audioFiles.size() - 1; i >= 0; i--) {
                if (isSetSelection) {
                    if (!(i == 2 || (i % 8 == 0 && i > 8))) {
                        selectedItems.put(i, true);
                    } else {
                        selectedItems.delete(i);
                    }
                } else {
                    selectedItems.delete(i);
                }
            }
        } else {
            for (int i = audioFiles.size() - 1; i >= 0; i--) {
                if (isSetSelection) {
                    selectedItems.put(i, true);
                } else {
                    selectedItems.delete(i);
                }
            }
        }
        // Rebinds every row so the checkboxes reflect the new selection.
        notifyDataSetChanged();
    }

    public void setSelectionMode(boolean selectionMode) {
        this.selectionMode = selectionMode;
        notifyDataSetChanged();
    }

    /**
     * Rebuilds placeholderIds by counting the positions that match the ad rule in the given list;
     * unlike the constructor it inserts no placeholder entries into that list.
     */
    public void updateAudioFiles(List<AudioFile> audioFiles) {
        placeholderIds = new ArrayList<>();
        this.audioFiles = audioFiles;
        if (!Slave.hasPurchased(context)) {
            for (int i = 0; i < this.audioFiles.size(); i++) {
                if (i == 2 || (i % 8 == 0 && i > 8)) {
                    placeholderIds.add("demo");
                }
            }
        }
    }

    private boolean getSelectionMode() {
        return selectionMode;
    }

    @Override
    public int getItemCount() {
        return audioFiles.size();
    }

    public int getSelectedCount() {
        return selectedItems.size();
    }

    public SparseBooleanArray getSelectedItems() {
        return selectedItems;
    }

    public void clearSelection() {
        // Replaces the array without notifying, so checkboxes already on screen keep their state
        // until the next rebind.
        selectedItems = new SparseBooleanArray();
    }

    public void toggleSelection(int position) {
        // Flips the stored state; an absent position reads as false and so becomes selected.
        setItemSelected(position, !selectedItems.get(position));
    }

    /**
     * Receives adapter positions, which count ad rows when ads are shown.
     */
    public interface RecyclerViewClickListener {
        void onItemClick(int position);

        void onItemLongClick(int position);

        void onItemAction(View v, int position);
    }

    class MyViewHolder extends RecyclerView.ViewHolder {
        private LinearLayout adsContainer;
        private LinearLayout recordingBase;
        private TextView titleView;
        private TextView durationView;
        private TextView dateView;
        private TextView sizeView;
        private CheckBox selectionCheckBox;
        private RelativeLayout selectionView;
        private ImageButton pauseButton;
        private TextView timeView;

        MyViewHolder(View itemView) {
            super(itemView);
            adsContainer = itemView.findViewById(R.id.adsNative);
            recordingBase = itemView.findViewById(R.id.recording_base);
            durationView = itemView.findViewById(R.id.recording_duration);
            sizeView = itemView.findViewById(R.id.recording_size);
            timeView = itemView.findViewById(R.id.recording_time);
            dateView = itemView.findViewById(R.id.recording_date);
            titleView = itemView.findViewById(R.id.recording_title);
            selectionCheckBox = itemView.findViewById(R.id.row_selection);
            pauseButton = itemView.findViewById(R.id.recording_pause);
            selectionView = itemView.findViewById(R.id.selection_view);
            itemView.setOnClickListener(v -> onItemClick(v));
            itemView.setOnLongClickListener(v -> onItemLongClick(v));
            pauseButton.setOnClickListener(v -> onPauseClick(v));
            // Tapping the checkbox is routed through the row's own click, so selection changes go
            // through the same onItemClick path as tapping the row.
            selectionCheckBox.setOnClickListener(v -> onCheckClick(v));
        }

        private void onItemClick(View v) {
            if (clickListener != null && getItemViewType() == viewTypeItem)
                clickListener.onItemClick(getAdapterPosition());
        }

        /**
         * Returns true on every long press, ad rows included, so the press is consumed even when
         * nothing is forwarded.
         */
        private boolean onItemLongClick(View v) {
            if (clickListener != null && getItemViewType() == viewTypeItem)
                clickListener.onItemLongClick(getAdapterPosition());
            return true;
        }

        private void onPauseClick(View v) {
            if (clickListener != null && getItemViewType() == viewTypeItem)
                clickListener.onItemAction(v, getAdapterPosition());
        }

        private void onCheckClick(View v) {
            itemView.performClick();
        }
    }

}
