/*
 * Gives UI code asynchronous access to the track history. Each public method starts an AsyncTask
 * that works with TrackDao on a background thread and passes the resulting list to a
 * TrackNumberListener on the main thread. Each task's constructor gets the DAO from the database
 * singleton and stores it in the helper's shared trackDao field, which doInBackground then reads.
 * The listener gets the table in reversed order after insert and getAll, and an empty list after
 * clearAll.
 */
package com.ralrovo.acr.db;

import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;

import com.ralrovo.acr.interfaces.TrackNumberListener;

import java.util.Collections;
import java.util.List;

public class TrackHelper {
    private static TrackHelper instance;


    /**
     * Overwritten by each task's constructor; every value comes from the same database singleton,
     * and every task reads it.
     */
    private TrackDao trackDao;

    public static TrackHelper getInstance() {

        if (instance == null) {
            synchronized (TrackHelper.class) {
                if (instance == null) {
                    try {
                        instance = new TrackHelper();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
        }
        return instance;
    }


    /**
     * The context is used only to reach the database; the listener's callback runs on the main
     * thread after the task finishes.
     */
    public void clearAll(Context context, TrackNumberListener listener) {
        new ClearAllListAsyncTask(context, listener).execute();
    }

    public void getAll(Context context, TrackNumberListener listener) {
        new GetAllListAsyncTask(context, listener).execute();
    }

    public void insert(Context context, TrackHistoryFilter trackFilter, TrackNumberListener listener) {
        new insertTrackNumberAsyncTask(context, trackFilter, listener).execute();
    }

    //Insert Contacts
    private class insertTrackNumberAsyncTask extends AsyncTask<Void, Void, List<TrackHistoryFilter>> {
        private TrackHistoryFilter historyFilter;
        private TrackNumberListener listener;

        private insertTrackNumberAsyncTask(Context context, TrackHistoryFilter historyFilter, TrackNumberListener listener) {
            trackDao = NumberTrackDatabase.getInstance(context).trackDao();
            this.historyFilter = historyFilter;
            this.listener = listener;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected List<TrackHistoryFilter> doInBackground(Void... voids) {

            // Inserts only when no row has this exact contact number, so repeated calls for one
            // number keep a single row. Two inserts of the same number leave the first call's name
            // and times in place.
            List<TrackHistoryFilter> list = trackDao.findByContactNumber(historyFilter.getContactNumber());

            if (list.size() == 0) {
                trackDao.insert(historyFilter);
            }
            Log.d("insertTrackNumberAsync", "Test doInBackground track count..." + list.size() + "  " + trackDao.getAll().size());
            // Newest first, as GetAllListAsyncTask returns them.
            list = trackDao.getAll();
            Collections.reverse(list);
            return list;
        }

        @Override
        protected void onPostExecute(List<TrackHistoryFilter> list) {
            super.onPostExecute(list);
            listener.onTrackFiltersLoaded(list);
        }

    }

    //GetAll Contacts
    private class GetAllListAsyncTask extends AsyncTask<Void, Void, List<TrackHistoryFilter>> {
        private TrackNumberListener listener;

        private GetAllListAsyncTask(Context context, TrackNumberListener listener) {
            trackDao = NumberTrackDatabase.getInstance(context).trackDao();
            this.listener = listener;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected List<TrackHistoryFilter> doInBackground(Void... voids) {
            // Reverses the order that getAll returned before the list reaches the listener.
            List<TrackHistoryFilter> list = trackDao.getAll();
            //Reverse List
            Collections.reverse(list);
            return list;
        }

        @Override
        protected void onPostExecute(List<TrackHistoryFilter> list) {
            super.onPostExecute(list);
            listener.onTrackFiltersLoaded(list);
        }
    }

    //Remove Contacts
    private class ClearAllListAsyncTask extends AsyncTask<Void, Void, List<TrackHistoryFilter>> {
        private TrackNumberListener listener;

        private ClearAllListAsyncTask(Context context, TrackNumberListener listener) {
            trackDao = NumberTrackDatabase.getInstance(context).trackDao();
            this.listener = listener;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected List<TrackHistoryFilter> doInBackground(Void... voids) {
            // Reads every row, then deletes each one by id, one transaction per delete; an empty
            // table makes this a no-op.
            List<TrackHistoryFilter> list = trackDao.getAll();
            for (TrackHistoryFilter filter : list) {
                trackDao.deleteById(filter.getId());
            }
            return list;
        }

        @Override
        protected void onPostExecute(List<TrackHistoryFilter> list) {
            super.onPostExecute(list);
            // The rows returned from doInBackground are dropped here, so the listener always
            // receives an empty list after a clear.
            list.clear();
            listener.onTrackFiltersLoaded(list);
        }
    }

}
