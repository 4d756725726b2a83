/*
 * A ListView adapter for call recordings, where each row is either a recording row or an ad banner
 * row, chosen by the record's getValue(). setRecords replaces the list, hands it to RecordingList
 * and resets the per-row selected flags. removeItem also resets those flags. getView binds
 * recording rows in one of two ways: deleted records go straight to bindRecord, and the rest go to
 * FetchData with the row's ViewHolder. That ViewHolder is a ViewHolderListener whose
 * onRecordLoaded rebinds from the adapter's list. The play icon is read from the hosting
 * fragment's playback state. Row taps go to the OnUpdateNumberListener, to AppUtils favourite
 * flags, or to BaseActivity's edit-number dialog.
 */
package com.ralrovo.acr.adapter;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.google.firebase.analytics.FirebaseAnalytics;
import com.ralrovo.acr.R;
import com.ralrovo.acr.base.BaseActivity;
import com.ralrovo.acr.fragments.FavoriteFragment;
import com.ralrovo.acr.fragments.IncomingFragment;
import com.ralrovo.acr.fragments.OutgoingFragment;
import com.ralrovo.acr.fragments.RecordingListFragment;
import com.ralrovo.acr.interfaces.OnUpdateNumberListener;
import com.ralrovo.acr.interfaces.ViewHolderListener;
import com.ralrovo.acr.models.CallRecordInfo;
import com.ralrovo.acr.utils.AppUtils;
import com.ralrovo.acr.utils.FetchData;
import com.ralrovo.acr.utils.RecordDataLoader;
import com.ralrovo.acr.utils.RecordingList;

import engine.app.adshandler.AHandler;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class AppListAdaptor extends BaseAdapter {
    private final LayoutInflater inflater;
    private final Context context;
    /**
     * One flag per index in records. setRecords and removeItem are the only places that allocate
     * it, always all false and sized to the list, so selectAll and selection-mode binding need one
     * of them to have run first.
     */
    public boolean[] selected;
    private List<CallRecordInfo> records;
    /**
     * Changed only through setSelectionMode, which does not redraw; rows show the new mode at
     * their next getView.
     */
    private boolean selectionMode;
    /**
     * Read by setPlayIcon to find which position is playing and whether playback is active.
     */
    private Fragment fragment;
    private OnUpdateNumberListener updateListener;


    /**
     * The context comes from fragment.getContext(), so the fragment must be attached when the
     * adapter is built. That context also supplies the inflater and, for banner rows, is cast to
     * Activity.
     */
    public AppListAdaptor(Fragment fragment, OnUpdateNumberListener updateListener) {
        this.records = new ArrayList<>();
        this.selectionMode = false;
        this.fragment = fragment;
        this.context = fragment.getContext();
        inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        this.updateListener = updateListener;
    }

    /**
     * Only the row at the hosting fragment's playing position may show the stop icon, and only while
     * that fragment reports playing. Every other row is set back to the play icon because row
     * views are recycled and could still carry a stop icon from an earlier position. Fragments of
     * other types leave the icon as it was.
     */
    private void setPlayIcon(int position, ViewHolder holder) {
        if (fragment != null)
            if (fragment instanceof RecordingListFragment) {
                if (((RecordingListFragment) fragment).playingPosition == position) {
                    if (((RecordingListFragment) fragment).isPlayerPlaying()) {
                        holder.playButton.setImageDrawable(context.getResources().getDrawable(R.drawable.ic_stop_24));
                    } else {
                        holder.playButton.setImageDrawable(context.getResources().getDrawable(R.drawable.ic_play_arrow));

                    }
                } else {
                    holder.playButton.setImageDrawable(context.getResources().getDrawable(R.drawable.ic_play_arrow));

                }
            } else if (fragment instanceof FavoriteFragment) {
                if (((FavoriteFragment) fragment).currentPosition == position) {
                    if (((FavoriteFragment) fragment).isPlayerPlaying()) {
                        holder.playButton.setImageDrawable(context.getResources().getDrawable(R.drawable.ic_stop_24));
                    } else {
                        holder.playButton.setImageDrawable(context.getResources().getDrawable(R.drawable.ic_play_arrow));

                    }
                } else {
                    holder.playButton.setImageDrawable(context.getResources().getDrawable(R.drawable.ic_play_arrow));

                }
            } else if (fragment instanceof IncomingFragment) {

                if (((IncomingFragment) fragment).currentPosition == position) {
                    if (((IncomingFragment) fragment).isPlaying()) {
                        holder.playButton.setImageDrawable(context.getResources().getDrawable(R.drawable.ic_stop_24));
                    } else {
                        holder.playButton.setImageDrawable(context.getResources().getDrawable(R.drawable.ic_play_arrow));

                    }
                } else {
                    holder.playButton.setImageDrawable(context.getResources().getDrawable(R.drawable.ic_play_arrow));

                }
            } else if (fragment instanceof OutgoingFragment) {

                if (((OutgoingFragment) fragment).currentPosition == position) {
                    if (((OutgoingFragment) fragment).isPlaying()) {
                        holder.playButton.setImageDrawable(context.getResources().getDrawable(R.drawable.ic_stop_24));
                    } else {
                        holder.playButton.setImageDrawable(context.getResources().getDrawable(R.drawable.ic_play_arrow));

                    }
                } else {
                    holder.playButton.setImageDrawable(context.getResources().getDrawable(R.drawable.ic_play_arrow));

                }
            }
    }

    /**
     * To refresh the favourite list
     *
     * @param context - Context
     */
    private static void sendFavRefresh(Context context) {
        // The action string and extra name must match what the favourite list's receiver listens
        // for. LocalBroadcastManager delivers only inside this app's process.
        Intent intent = new Intent("fav-frag-refresh");
        intent.putExtra("OnFavListRefresh", true);

        // To notify favourite fragment
        LocalBroadcastManager.getInstance(context).sendBroadcast(intent);

    }

    /**
     * Static so ViewHolder.onRecordLoaded can call it with any holder. A null holder, a holder
     * without context, or a null record leaves the row untouched.
     */
    private static void bindRecord(ViewHolder holder, CallRecordInfo cri) {
        if (holder != null) {
            if (holder.context == null || cri == null) {
                return;
            }
            // The record is stored as the tag on all three clickable views, so onClick reads the
            // record the row last showed rather than looking it up by position.
            holder.numberLayout.setTag(cri);
            holder.favButton.setTag(cri);
            holder.playButton.setTag(cri);
            // Favourite state is not a field of the record; it is looked up by the recording
            // file's absolute path.
            if (AppUtils.isFlagSet(cri.file.getAbsolutePath())) {
                holder.favButton.setBackground(holder.context.getResources().getDrawable(R.drawable.ic_favourite_selected));
            } else {
                holder.favButton.setBackground(holder.context.getResources().getDrawable(R.drawable.ic_favourite));

            }
            // A row with an empty durationText hides both secondary lines and clears their icons, so
            // a recycled row does not keep them.
            if (TextUtils.isEmpty(cri.durationText)) {
                holder.dateText.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
                holder.timeText.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
                holder.dateText.setVisibility(View.GONE);
                holder.timeText.setVisibility(View.GONE);

            } else {
                holder.dateText.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_calender, 0, 0, 0);
                holder.dateText.setText(" " + cri.dateText);
                holder.dateText.setVisibility(View.VISIBLE);
                holder.timeText.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_time, 0, 0, 0);
                holder.timeText.setText(" " + cri.timeText);
                holder.timeText.setVisibility(View.VISIBLE);

            }
            if (TextUtils.isEmpty(cri.note)) {
                holder.locationText.setVisibility(View.GONE);
            } else {
                holder.locationText.setVisibility(View.VISIBLE);
                holder.locationText.setText(cri.note);

            }

            // True when a display name exists. In that case the default timer image is hidden
            // (unless a photo exists) and only the avatar in appIcon is seen.
            boolean showTextLetterRect;

            if (TextUtils.isEmpty(cri.displayName)) {
                // For example, no display name and number 5551234 shows "5551234 " with the
                // default image visible; display name "Ann" shows "Ann " with the default image
                // gone.
                holder.number.setText(cri.phoneNumber + " ");
                showTextLetterRect = false;
            } else {
                holder.number.setText(cri.displayName + " ");
                showTextLetterRect = true;
            }
            if (cri.incoming) {
                holder.callTypeIcon.setImageDrawable(holder.context.getResources().getDrawable(R.drawable.ic_communication_call_received));
            } else {
                holder.callTypeIcon.setImageDrawable(holder.context.getResources().getDrawable(R.drawable.ic_communication_call_made));
            }
            holder.appIconDefault.setImageResource(R.drawable.ic_image_timer_auto);

            if (cri.photo != null) {
                holder.appIconDefault.setVisibility(View.VISIBLE);
                holder.appIconDefault.setImageBitmap(cri.photo);

            } else {
                if (showTextLetterRect) {
                    holder.appIconDefault.setVisibility(View.GONE);
                } else {
                    holder.appIconDefault.setVisibility(View.VISIBLE);
                }
                // Without a photo, the avatar drawable from the record fills appIcon; with a
                // photo, appIcon is not touched here.
                holder.appIcon.setImageDrawable(cri.avatar);
            }
        }
    }

    /**
     * Changes only the flags, not the records. The redraw makes each visible row's check box and
     * highlight follow them.
     */
    public void selectAll(boolean b) {
        Arrays.fill(selected, b);

        notifyDataSetChanged();
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // Type 0 is a recording row; any other value is treated as an ad banner row.
        int type = getItemViewType(position);
        if (type == 0) {
            ViewHolder holder = null;

            if (convertView == null) {
                // Inflated without a parent. The holder is created once per new view and kept as
                // its tag so recycled views skip the findViewById calls.
                convertView = inflater.inflate(R.layout.view_call_record_list_item, null);
                holder = new ViewHolder(convertView, context, this);
                convertView.setTag(holder);
            } else {
                // A recycled view with no tag leaves holder null, and the row is returned without
                // binding.
                if (convertView.getTag() != null)
                    holder = (ViewHolder) convertView.getTag();
            }

            if (holder == null) {
                return convertView;
            }

            // Stored before binding so clicks and onRecordLoaded read the position this holder
            // currently shows.
            holder.setPosition(position);
            // An exception while binding, such as an index past the end of records, is printed,
            // and the row is returned with whatever it showed before.
            try {
                CallRecordInfo cri = records.get(position);

                if (cri.getValue() == 0) {
                    // Deleted records are bound at once from the fields already in memory; all
                    // others are passed to FetchData along with this holder as listener.
                    if (cri.deleted) {
                        bindRecord(holder, cri);
                    } else {
                        FetchData.getInstance(context).loadData(holder, cri);
                    }

                    // The direction icon is set here from cri.incoming whichever binding path ran
                    // above.
                    if (context != null) {
                        if (cri.incoming) {
                            holder.callTypeIcon.setImageDrawable(context.getResources().getDrawable(R.drawable.ic_communication_call_received));
                        } else {
                            holder.callTypeIcon.setImageDrawable(context.getResources().getDrawable(R.drawable.ic_communication_call_made));
                        }
                        setPlayIcon(position, holder);
                    }

                    // In selection mode the check box replaces the favourite and play buttons.
                    // INVISIBLE keeps their space so the row layout does not shift. For example,
                    // with selected[3] true, row 3 shows a checked box and a selected highlight.
                    if (selectionMode) {
                        holder.checkBox.setVisibility(View.VISIBLE);
                        holder.favButton.setVisibility(View.INVISIBLE);
                        holder.playButton.setVisibility(View.INVISIBLE);

                        if (selected[position]) {
                            holder.checkBox.setChecked(true);
                        } else {
                            holder.checkBox.setChecked(false);
                        }
                        holder.rowSelector.setVisibility(View.VISIBLE);
                        holder.rowSelector.setSelected(selected[position]);
                    } else {
                        holder.checkBox.setVisibility(View.INVISIBLE);
                        holder.favButton.setVisibility(View.VISIBLE);
                        holder.playButton.setVisibility(View.VISIBLE);
                        // Outside selection mode the highlight is cleared and hidden so a recycled
                        // row does not keep it.
                        holder.rowSelector.setSelected(false);
                        holder.rowSelector.setVisibility(View.GONE);
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            return convertView;
        } else {
            // Banner rows cache their container LinearLayout as the view tag instead of a
            // ViewHolder.
            LinearLayout layout;
            if (convertView == null) {
                convertView = inflater.inflate(R.layout.view_ads, null);
                layout = convertView.findViewById(R.id.adsbanner);
                convertView.setTag(layout);
            } else {
                layout = (LinearLayout) convertView.getTag();
            }
            // Old banner children are removed before a new banner view is added, so a recycled
            // banner row holds one banner.
            if (layout.getChildCount() > 0) {
                layout.removeAllViews();
            }
            layout.addView(AHandler.getInstance().getBannerView((Activity) context));
        }
        return convertView;

    }

    /**
     * Out-of-range positions are ignored. After a removal every selection is cleared: with 5
     * records, removing index 2 leaves 4 records and a fresh array of 4 false flags.
     */
    public void removeItem(int position) {
        if (position >= 0 && position < records.size()) {
            records.remove(position);
            selected = new boolean[records.size()];
            notifyDataSetChanged();
        }
    }

    public void setRecords(List<CallRecordInfo> callRecords) {
        // Throws if callRecords is null, before any state changes.
        Log.d("TAG", "setUpdateList: " + callRecords.size());
        // The adapter keeps its own list object and copies the elements into it, so later changes
        // to callRecords do not reach the adapter.
        this.records.clear();
        records.addAll(callRecords);
        // RecordingList receives the adapter's own list object, the same one getRecords returns.
        RecordingList.getInstance().setLoadedRecordings(records);
        selected = new boolean[records.size()];
        notifyDataSetChanged();
    }

    public void setSelectionMode(boolean selectionMode) {
        this.selectionMode = selectionMode;
    }

    /**
     * Returns the live list, not a copy; changes made through it are not followed by a redraw
     * unless the caller asks for one.
     */
    public List<CallRecordInfo> getRecords() {
        return records;
    }

    @Override
    public int getCount() {
        return records != null ? records.size() : 0;
    }

    @Override
    public Object getItem(int position) {
        return records != null ? records.get(position) : null;
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public int getItemViewType(int position) {
        // Android requires view types from 0 to getViewTypeCount() minus 1, so getValue() must
        // return 0 or 1 here.
        return records.get(position).getValue();
    }

    @Override
    public int getViewTypeCount() {
        return 2;
    }

    /**
     * Holds one recording row's views and handles its clicks. It keeps the adapter position that
     * getView last gave it, plus a weak reference to a data loader. Because the reference is weak,
     * the holder does not keep that loader from being garbage collected.
     */
    public static class ViewHolder implements ViewHolderListener, View.OnClickListener {
        public View rowSelector;

       ImageView appIconDefault;
       ImageView appIcon;

        public CheckBox checkBox;
        private final AppListAdaptor adapter;
        private final Context context;

        private LinearLayout numberLayout;
        private TextView number;
        private WeakReference<RecordDataLoader> dataLoaderRef;
        private int position;
        private TextView locationText;
        private TextView dateText;
        private TextView timeText;
        private ImageView playButton;
        private ImageView favButton;
        private ImageView callTypeIcon;
        private FirebaseAnalytics analytics;

        ViewHolder(View view, Context context, AppListAdaptor adapter) {
            this.context = context;
            this.adapter = adapter;
            // Analytics is created per holder and used only for the favourite and play click
            // events.
            analytics = FirebaseAnalytics.getInstance(context);

            numberLayout = view.findViewById(R.id.ll_number);
            rowSelector = view.findViewById(R.id.row_selector);
            number = view.findViewById(R.id.number);
            appIcon =  view.findViewById(R.id.appicon);

            appIconDefault = view.findViewById(R.id.appIconDefault);
            checkBox = view.findViewById(R.id.checkbox);
            playButton = view.findViewById(R.id.play);
            favButton = view.findViewById(R.id.fav);
            callTypeIcon = view.findViewById(R.id.iv);
            locationText = view.findViewById(R.id.tv_location);
            dateText = view.findViewById(R.id.tv_duration);
            timeText = view.findViewById(R.id.tv_time);

            // Number editing exists only on Pie or later; on earlier versions the number area gets
            // no click listener and the edit icon is hidden.
            if (AppUtils.isPieOrLater()) {
                numberLayout.setOnClickListener(this);
                numberLayout.findViewById(R.id.iv_edit).setVisibility(View.VISIBLE);
            } else {
                numberLayout.findViewById(R.id.iv_edit).setVisibility(View.GONE);
            }

            playButton.setOnClickListener(this);
            favButton.setOnClickListener(this);
        }

        @Override
        public void onRecordLoaded(CallRecordInfo cri) {
            Object object;

            try {
                object = adapter.getItem(position);
            } catch (Exception e) {

                // Position no longer valid: fall back to the last record
                if (adapter.records != null && adapter.records.size() > 0) {
                    // For example, with three records and a stored position of 5, getItem throws
                    // and the record at index 2 is bound.
                    object = adapter.getItem(adapter.records.size() - 1);
                } else
                    object = null;

            }
            if (object instanceof CallRecordInfo) {
                CallRecordInfo currentRecord = (CallRecordInfo) object;
                // Banner entries (non-zero value) are never bound into a recording row.
                if (currentRecord.getValue() == 0)
                    bindRecord(ViewHolder.this, currentRecord);
            }
        }

        @Override
        public void onClick(View view) {
            // Clicks are told apart by view id. The number area is a click target only on Pie or
            // later, since only there does it get this listener.
            if (view.getId() == numberLayout.getId()) {
                Object tag = numberLayout.getTag();
                if (tag instanceof CallRecordInfo) {
                    CallRecordInfo callRecordInfo = (CallRecordInfo) tag;
                    ((BaseActivity) view.getContext()).showEditNumberDialog(callRecordInfo, adapter.updateListener);
                }
            } else if (view.getId() == favButton.getId()) {
                AppUtils.logIntEvent(analytics, "RecordingFragment_ListItem_Favoriteclcik", view.getId(),
                        "AN_Favorite_item_click");

                Object tag = favButton.getTag();
                CallRecordInfo info = (CallRecordInfo) tag;
                if (tag != null) {
                    // Toggles the favourite flag stored by file path. The row's background is
                    // updated at once, and the favourite list is asked to refresh.
                    if (AppUtils.isFlagSet(info.file.getAbsolutePath())) {
                        AppUtils.updateStatusFlag(info, false);
                        favButton.setBackground(context.getResources().getDrawable(R.drawable.ic_favourite));
                        Toast.makeText(context, "Removed to favorite", Toast.LENGTH_SHORT).show();
                        sendFavRefresh(context);
                    } else {
                        AppUtils.updateStatusFlag(info, true);
                        favButton.setBackground(context.getResources().getDrawable(R.drawable.ic_favourite_selected));
                        Toast.makeText(context, "Added to favorite", Toast.LENGTH_SHORT).show();
                        sendFavRefresh(context);
                    }

                } else {
                    AppUtils.updateStatusFlag(info, false);
                    favButton.setBackground(context.getResources().getDrawable(R.drawable.ic_favourite));
                    Toast.makeText(context, "Removed to favorite", Toast.LENGTH_SHORT).show();
                    sendFavRefresh(context);
                }
                // Set after every favourite click, whichever branch ran.
                AppUtils.recordingsChanged = true;

            } else if (view.getId() == playButton.getId()) {

                AppUtils.logIntEvent(analytics, "RecordingFragment_ListItem_playclcik", view.getId(),
                        "AN_CLick_on_recorded_list_item_play_button");

                // Only the holder's position is reported; the play or stop icon is changed by
                // setPlayIcon on a later getView, not here.
                adapter.updateListener.onPositionSelected(position);

            }
        }

        @Override
        public WeakReference<RecordDataLoader> getDataLoader() {
            return dataLoaderRef;
        }

        @Override
        public void setDataLoader(WeakReference<RecordDataLoader> dataLoader) {
            this.dataLoaderRef = dataLoader;
        }

        void setPosition(int position) {
            this.position = position;
        }
    }
}
