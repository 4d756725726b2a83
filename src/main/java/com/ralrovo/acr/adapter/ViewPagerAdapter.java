/*
 * Backs a ViewPager whose pages are the recording list, favorites, incoming and outgoing
 * fragments. The fragments are created once in the constructor, and getItem hands back those same
 * instances. finishFragment can therefore reach the page on screen to close its player and finish
 * its action mode.
 */
package com.ralrovo.acr.adapter;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;

import com.ralrovo.acr.fragments.FavoriteFragment;
import com.ralrovo.acr.fragments.IncomingFragment;
import com.ralrovo.acr.fragments.OutgoingFragment;
import com.ralrovo.acr.fragments.RecordingListFragment;

import org.jetbrains.annotations.NotNull;

public class ViewPagerAdapter extends FragmentPagerAdapter {

    private RecordingListFragment recordingFragment;
    private FavoriteFragment favoriteFragment;
    private IncomingFragment incomingFragment;
    private OutgoingFragment outgoingFragment;
    private int pageCount;

    /**
     * The same int is passed to the superclass as its behavior flag and stored as the page count
     * returned by getCount.
     */
    public ViewPagerAdapter(FragmentManager fm, int behavior) {
        super(fm, behavior);
        this.pageCount = behavior;
        recordingFragment = new RecordingListFragment();
        favoriteFragment = new FavoriteFragment();
        incomingFragment = new IncomingFragment();
        outgoingFragment = new OutgoingFragment();
    }

    public void finishFragment(int pagePosition) {
        // Each page first closes or hides its player, then finishes the contextual action mode if
        // one is active. A position outside 0 to 3 does nothing.
        switch (pagePosition) {
            case 0:
                recordingFragment.handleBackPress();
                if (recordingFragment.getActionMode() != null) {
                    recordingFragment.getActionMode().finish();
                }
                break;
            case 1:
                favoriteFragment.closePlayerIfShown();
                if (favoriteFragment.getActionMode() != null) {
                    favoriteFragment.getActionMode().finish();
                }
                break;
            case 2:
                incomingFragment.hidePlayerIfShown();
                if (incomingFragment.getActionMode() != null) {
                    incomingFragment.getActionMode().finish();
                }
                break;
            case 3:
                outgoingFragment.closePlayerIfShown();
                if (outgoingFragment.getActionMode() != null) {
                    outgoingFragment.getActionMode().finish();
                }

        }
    }

    @NotNull
    @Override
    public Fragment getItem(int position) {
        // Positions 0 to 3 map to the four fragments built in the constructor; any other position
        // yields null.
        switch (position) {
            case 0:
                return recordingFragment;
            case 1:
                return favoriteFragment;
            case 2:
                return incomingFragment;
            case 3:
                return outgoingFragment;
            default:
                return null;
        }


    }

    @Override
    public int getCount() {
        return pageCount;
    }
}
