/*
 * Full-screen dialog listing the installed apps that OtherAppHelper.scanForRecordingApps returns,
 * each row showing an icon, a label and two buttons. onViewCreated binds the views and sets the
 * layout manager. Each onResume starts a new scan, and onAppsLoaded installs a fresh adapter: it
 * shows the list, or, when the result is null or empty, shows a toast and dismisses the dialog.
 * Button taps go from ItemViewHolder through the adapter to the fragment's uninstallApp, which
 * sends ACTION_DELETE for the package, or launchApp, which starts the package's launch intent.
 * Both methods bounds-check the position against the fragment's apps list.
 */
package com.ralrovo.acr.fragments;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.DialogFragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.ralrovo.acr.R;
import com.ralrovo.acr.utils.OtherAppHelper;

import java.util.List;

public class OtherAppFragment extends DialogFragment {


    private RecyclerView appList;
    /**
     * The same list reference is handed to the adapter, so adapter positions index straight into
     * it.
     */
    private List<ApplicationInfo> apps;
    private ProgressBar loadingBar;
    private LinearLayout container;

    /**
     * @param pos to launch the app
     */
    private void launchApp(int pos) {
        // Rejects RecyclerView.NO_POSITION (-1) and any position beyond the current list.
        if (apps != null && pos >= 0 && pos < apps.size()) {
            Context context = getContext();
            if (context == null) return;
            PackageManager packageManager = context.getPackageManager();
            if (packageManager == null) return;
            Intent launchIntent = packageManager.getLaunchIntentForPackage(apps.get(pos).packageName);
            if (launchIntent != null) {
                startActivity(launchIntent);//null check in case the package has no launch intent
            }
        }
    }

    /**
     * @param view to bindViews to ui views
     */
    private void bindViews(@NonNull View view) {
        // Must run before onAppsLoaded, which uses appList without a null check.
        appList = view.findViewById(R.id.other_app_recycler_view);
        loadingBar = view.findViewById(R.id.progress_bar);
        container = view.findViewById(R.id.ll_container);
    }

    /**
     * @param apps installed apps to show in the list
     */
    private void onAppsLoaded(List apps) {

        // The raw List is stored in the typed field unchecked; entries are later read as
        // ApplicationInfo.
        this.apps = apps;

        // A new adapter is set even for an empty result, so rows from an earlier scan disappear.
        OtherAppAdapter adapter = new OtherAppAdapter(this, apps);
        appList.setAdapter(adapter);
        if (this.apps != null && this.apps.size() != 0) {

            if (container != null) {
                container.setVisibility(View.VISIBLE);
            }
            if (loadingBar != null) {
                loadingBar.setVisibility(View.GONE);
            }
        } else {
            // getContext() returns null once the fragment is detached, and the catch keeps that
            // case, or a failing dismiss, from ending the app.
            try {
                Toast.makeText(getContext(), getContext().getResources().getString(R.string.scan_complete_toast), Toast.LENGTH_LONG).show();
                dismiss();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

    }


    private void setupLayoutManager() {
        // Without a layout manager the RecyclerView lays out no rows.
        appList.setLayoutManager(new LinearLayoutManager(getActivity()));
    }

    /**
     * @param pos to uninstall the app
     */
    private void uninstallApp(int pos) {
        // Same bounds check as launchApp, so a stale or -1 position does nothing.
        if (apps != null && pos >= 0 && pos < apps.size()) {
            Context context = getContext();
            if (context == null) return;
            // The "package:" URI with ACTION_DELETE asks the system to uninstall that package.
            Uri packageUri = Uri.parse("package:" + apps.get(pos).packageName);
            Intent uninstallIntent = new Intent(Intent.ACTION_DELETE, packageUri);
            context.startActivity(uninstallIntent);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        Log.d("OtherAppFragment", "Test onResume recording..");
        // Scans again on every resume, so returning from the uninstall screen refreshes the list.
        loadApps();
    }

    @Override
    public void onStart() {
        super.onStart();
        Dialog dialog = getDialog();
        if (dialog != null) {
            Window window = dialog.getWindow();
            if (window != null) {
                // Set in onStart because the dialog window exists by then; MATCH_PARENT in both
                // directions plus a transparent background makes the layout fill the screen.
                window.setLayout(ViewGroup.LayoutParams.MATCH_PARENT,
                        ViewGroup.LayoutParams.MATCH_PARENT);
                window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

            }
        }
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        bindViews(view);
        setupLayoutManager();
    }

    /**
     * loads the installed apps to show in the list
     */
    private void loadApps() {
        OtherAppHelper.scanForRecordingApps(getContext(), this::onAppsLoaded);
    }


    /**
     * Public no-argument constructor that the fragment framework uses to recreate the dialog.
     */
    public OtherAppFragment() {
    }

    /**
     * @return new instance of fragment
     */
    public static OtherAppFragment newInstance() {
        return new OtherAppFragment();
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_other_app, container, false);
    }


    /**
     * RecyclerView adapter listing the installed apps
     */
    private static class OtherAppAdapter extends RecyclerView.Adapter {

        private final List<ApplicationInfo> apps;
        private final OtherAppFragment fragment;

        private OtherAppAdapter(OtherAppFragment fragment, List<ApplicationInfo> apps) {
            this.apps = apps;
            this.fragment = fragment;
        }

        @Override
        public int getItemCount() {
            // A null list gives zero rows instead of throwing.
            return this.apps == null ? 0 : this.apps.size();
        }


        /**
         * holder class for loading and viewing the apps
         */
        static class ItemViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {

            private ImageView icon;
            private TextView nameText;
            private final OtherAppAdapter adapter;

            ItemViewHolder(OtherAppAdapter adapter, @NonNull View itemView) {
                super(itemView);
                icon = itemView.findViewById(R.id.app_icon);
                nameText = itemView.findViewById(R.id.app_name);
                Button btnUninstall = itemView.findViewById(R.id.btn_uninstall);
                Button btnDisable = itemView.findViewById(R.id.btn_disable);
                // The holder listens to both buttons and onClick tells them apart by view id.
                btnUninstall.setOnClickListener(this);
                btnDisable.setOnClickListener(this);
                this.adapter = adapter;
            }

            void bind(ApplicationInfo item) {
                Context context = this.icon.getContext();
                String name = item.loadLabel(context.getPackageManager()).toString();
                Drawable image = item.loadIcon(context.getPackageManager());
                this.icon.setImageDrawable(image);
                this.nameText.setText(name);
            }

            @Override
            public void onClick(View v) {
                switch (v.getId()) {
                    case R.id.btn_uninstall:
                        if (this.adapter != null)
                            this.adapter.uninstallAt(this.getAdapterPosition());
                        break;
                    case R.id.btn_disable:
                        if (this.adapter != null)
                            this.adapter.launchAt(this.getAdapterPosition());
                        break;
                }
            }
        }

        /**
         * Created once from the first parent's context and reused for every later row.
         */
        private LayoutInflater inflater;

        /**
         * @param position uninstall app at item position
         */
        private void uninstallAt(int position) {
            if (fragment != null)
                fragment.uninstallApp(position);
        }

        /**
         * @param position launch app at item position
         */
        private void launchAt(int position) {
            if (fragment != null)
                fragment.launchApp(position);
        }

        @Override
        public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
            // onCreateViewHolder creates only ItemViewHolder instances, so this check holds for
            // every holder it makes.
            if (holder instanceof ItemViewHolder) {
                ((ItemViewHolder) holder).bind(apps.get(position));
            }
        }

        @NonNull
        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            if (this.inflater == null) {
                this.inflater = LayoutInflater.from(parent.getContext());
            }
            // The holder keeps this adapter so that its button clicks can reach the fragment.
            return new ItemViewHolder(this, this.inflater.inflate(R.layout.view_other_app_list_item, parent, false));
        }
    }
}
