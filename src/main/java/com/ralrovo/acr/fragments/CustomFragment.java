/*
 * Provides an Activity-bound page that is not an Android Fragment. createView inflates the
 * subclass's layout and passes it to setupViews. Context, resources, title and intent launching
 * all delegate to the held activity, and the menu and lifecycle hooks are empty defaults for
 * subclasses to override. hideKeyboard requires the activity to be a BaseActivity.
 */
package com.ralrovo.acr.fragments;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;

import com.ralrovo.acr.base.BaseActivity;

public abstract class CustomFragment {
    private final Activity activity;
    private View rootView;

    CustomFragment(Activity activity) {
        this.activity = activity;
    }

    public View createView() {
        // Inflated with no parent, so the layout's root layout params are not applied; the root is
        // kept for refreshView.
        rootView = LayoutInflater.from(getActivity()).inflate(getLayoutResId(), null, false);
        setupViews(rootView);
        return rootView;
    }

    protected Activity getActivity() {
        return activity;
    }

    protected Context getContext() {
        return getActivity();
    }

    protected abstract int getLayoutResId();

    protected Resources getResources() {
        return getActivity().getResources();
    }

    public CharSequence getTitle() {
        return getActivity().getTitle();
    }

    protected View getRootView() {
        return rootView;
    }

    protected void hideKeyboard(View view) {
        ((BaseActivity) getActivity()).hideKeyBoard(view);
    }

    protected abstract void setupViews(View view);

    protected void startIntent(Intent intent) {
        getActivity().startActivity(intent);
    }

    public void onCreateMenu(Menu menu, MenuInflater menuInflater) {
    }

    public void onStart() {
    }

    public boolean onMenuItemSelected(MenuItem menuItem) {
        return false;
    }

    public void onPause() {
    }

    /**
     * Reruns setupViews on the existing root and needs createView to have run first, because
     * before that the root is null.
     */
    public void refreshView() {
        setupViews(getRootView());
    }
}
