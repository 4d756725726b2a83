/*
 * Provides one process-wide Room database for the track history table and hands out its TrackDao.
 * Callers go through getInstance, which builds the database on first use with double-checked
 * locking, so concurrent first calls create only one instance.
 */
package com.ralrovo.acr.db;

import android.content.Context;

import androidx.room.Database;
import androidx.room.Room;
import androidx.room.RoomDatabase;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

@Database(entities = {TrackHistoryFilter.class}, version = 1, exportSchema = false)
public abstract class NumberTrackDatabase extends RoomDatabase {
    private static volatile NumberTrackDatabase instance;
    // Fixed pool of four worker threads that any class in this package can reach.
    static final ExecutorService executor = Executors.newFixedThreadPool(4);

    private static String databaseName = "M24_Mobile_Num_Track_History";
    //Create singleton Instance
    public static NumberTrackDatabase getInstance(Context context) {
        if (instance == null) {
            synchronized (NumberTrackDatabase.class) {
                if (instance == null) {
                    // Uses the application context so the singleton does not hold an activity. A
                    // schema version change with no migration drops and recreates the table, which
                    // loses the stored rows.
                    instance = Room.databaseBuilder(context.getApplicationContext(),
                            NumberTrackDatabase.class, databaseName)
                            .fallbackToDestructiveMigration().build();
                }
            }
        }
        return instance;
    }


    public abstract TrackDao trackDao();
}
