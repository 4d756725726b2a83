package app.ads;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.text.TextUtils;

import com.calldorado.CalldoradoApplication;
import com.calldorado.configs.Configs;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

/**
 * Class that manages all the functions for the Stats database.
 */
public class StatsDatabase extends SQLiteOpenHelper {


    /**
     * Single process-wide helper for stats.db, schema version 1, with the tables events and
     * active_users.
     */
    private static StatsDatabase instance = null;
    private static final String TAG = StatsDatabase.class.getSimpleName();
    /**
     * Returns one row per distinct event name with its occurrence count.
     */
    private String countQuery = "select distinct(event), count(event) from events group by event";
    private SQLiteDatabase database;

    private StatsDatabase(Context context) {
        super(context, "stats.db", null, 1);
    }

    /**
     * Gets the instance.
     *
     * @param context the context
     * @return the instance
     */
    public synchronized static StatsDatabase getInstance(Context context) {
        // The helper is built with the context of the first call; contexts passed later are
        // ignored.
        if (instance == null) {
            synchronized (StatsDatabase.class) {
                if (instance == null) {
                    instance = new StatsDatabase(context);
                }
            }
        }

        return instance;
    }

    /**
     * Gets all the event types from the database and putting them with the values in a list.
     *
     * @return Returns a list with the number of events per type.
     */
    public List<CountedEvent> getCountedEvents() {
        Logger.debug(TAG, "testGetCountedEvents");
        try {
            // If opening fails, the field keeps its earlier value. A null value makes rawQuery
            // throw, which is caught, so an empty list is returned.
            database = getReadableDatabase();
        } catch (Exception e) {
            e.printStackTrace();
            Logger.error(TAG, e.toString());
        }

        Cursor c = null;

        try {
            c = database.rawQuery(countQuery, null);
        } catch (Exception e) {
            e.printStackTrace();
            Logger.error(TAG, e.toString());
        }

        List<CountedEvent> countedEventList = new ArrayList<CountedEvent>();

        try {
            if (c != null && c.moveToFirst()) {
                do {
                    // The count column is read as a string.
                    CountedEvent countedEvent = new CountedEvent(c.getString(0), c.getString(1));
                    countedEventList.add(countedEvent);

                    Logger.debug(TAG, "cursor.getString(0) = " + c.getString(0));
                    Logger.debug(TAG, "cursor.getString(1) = " + c.getString(1));
                } while (c.moveToNext());
            }
        } catch (Exception e) {
            e.printStackTrace();
            Logger.error(TAG, e.toString());
        } finally {
            if (c != null) {
                c.close();
            }
        }
        return countedEventList;
    }

    public com.calldorado.stats.AQ6 getEvents(int number) {
        // number goes straight into LIMIT; in SQLite a negative value means no limit. There is no
        // ORDER BY, so the query does not fix which rows are chosen.
        String query = "select _id, event, timestamp, ad_unit, cdo_version from events limit " + number;

        try {
            database = getReadableDatabase();
        } catch (Exception e) {
            e.printStackTrace();
            Logger.error(TAG, e.toString());
        }

        Cursor c = null;

        try {
            c = database.rawQuery(query, null);
        } catch (Exception e) {
            e.printStackTrace();
            Logger.error(TAG, e.toString());
        }

        com.calldorado.stats.AQ6 statsEventList = new com.calldorado.stats.AQ6();

        try {
            // A null cursor throws here and the exception is caught, so an empty list is returned.
            while (c.moveToNext()) {
                StatEvent stEvent = new StatEvent(c.getLong(0), c.getString(1), c.getLong(2), c.getString(3),
                        c.getString(4));
                statsEventList.add(stEvent);
            }

            Logger.debug(TAG, statsEventList.toString());
        } catch (Exception e) {
            e.printStackTrace();
            Logger.error(TAG, e.toString());
        } finally {
            if (c != null) {
                c.close();
            }
        }

        return statsEventList;
    }


    @Override
    public void onCreate(SQLiteDatabase database) {
        // timestamp holds epoch milliseconds, the same unit deleteEventsOlderThan compares
        // against.
        String EVENT_TABLE_CREATE = "create table events(_id integer primary key autoincrement, event text not null, timestamp integer, ad_unit text, cdo_version text);";
        database.execSQL(EVENT_TABLE_CREATE);

        String ACTIVE_USER_TABLE_CREATE = "create table active_users(_id integer primary key, daily_active integer, monthly_active integer, daily_inactive integer, monthly_inactive integer);";
        database.execSQL(ACTIVE_USER_TABLE_CREATE);

        // Seeds the single row that getActiveUserTimestamp reads with "_id = 1". On an empty table
        // the integer primary key gives that row id 1.
        initActiveUsers(database);
    }

    public int getEventCount() {

        int count = 0;

        try {
            database = getReadableDatabase();
        } catch (Exception e) {
            e.printStackTrace();
            Logger.error(TAG, e.toString());
        }

        Cursor cursor = null;
        try {
            if (database == null) {
                return count;
            } else {
                cursor = database.rawQuery("Select COUNT(*) from events", null);
                if (cursor != null && cursor.moveToFirst()) {
                    count = cursor.getInt(0);
                }
            }

        } catch (Exception e) {
            e.printStackTrace();
            Logger.error(TAG, e.toString());
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return count;
    }

    // Inserts the single active_users row with zero values unless it already exists.
    private void initActiveUsers(SQLiteDatabase db) {
        boolean hasElements = false;

        Cursor c = null;
        try {
            if (db != null) {
                c = db.rawQuery("Select * from active_users where _id = 1", null);
                if (c != null && c.getCount() > 0) {
                    hasElements = true;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            Logger.error(TAG, e.toString());
        } finally {
            if (c != null) {
                c.close();
            }
        }
        if (hasElements) {
            Logger.debug(TAG, "Column exists already, returning");
            return;
        }

        Logger.debug(TAG, "Creating one column with 0 data");
        ContentValues values = new ContentValues();

        // All four columns start at 0. Nothing here updates them later.
        Integer dailyActive = 0;
        Integer monthlyActive = 0;
        Integer dailyInactive = 0;
        Integer monthlyInactive = 0;

        values.put("daily_active", dailyActive);
        values.put("monthly_active", monthlyActive);
        values.put("daily_inactive", dailyInactive);
        values.put("monthly_inactive", monthlyInactive);

        if (db != null) {
            try {
                db.insert("active_users", null, values);
            } catch (Exception e) {
                e.printStackTrace();
                Logger.error(TAG, e.toString());
            }
        }
    }

    /**
     * Gets all the events in from the database and puts them in a list.
     *
     * @return Returns a list of the events
     */
    public com.calldorado.stats.AQ6 getAllEvents() {

        try {
            database = getReadableDatabase();
        } catch (Exception e) {
            e.printStackTrace();
            Logger.error(TAG, e.toString());
        }

        Cursor c = null;

        try {
            c = database.rawQuery("select _id, event, timestamp, ad_unit, cdo_version from events", null);
        } catch (Exception e) {
            e.printStackTrace();
            Logger.error(TAG, e.toString());
        }

        com.calldorado.stats.AQ6 statsEventList = new com.calldorado.stats.AQ6();

        try {
            while (c.moveToNext()) {
                StatEvent stEvent = new StatEvent(c.getLong(0), c.getString(1), c.getLong(2), c.getString(3),
                        c.getString(4));
                statsEventList.add(stEvent);
            }

            Logger.debug(TAG, statsEventList.toString());
        } catch (Exception e) {
            e.printStackTrace();
            Logger.error(TAG, e.toString());
        } finally {
            if (c != null) {
                c.close();
            }
        }

        return statsEventList;
    }

    /**
     * Sets the chosen const time stamp to a variable.
     *
     * @param ctx       Context for getting the configs
     * @param userType  Chosen const that determines what variable to save the time stamp in
     * @param timeStamp Time stamp to be saved
     */
    public void setActiveUserTimestamp(Context ctx, int userType, long timeStamp) {
        // userType 0..3 maps to the same four values the getter reads. Any other value is only
        // logged.
        Configs configs = CalldoradoApplication.H(ctx).u();

        switch (userType) {
            case 0:
                configs.f().N1(timeStamp);
                break;
            case 1:
                configs.f().P0(timeStamp);
                break;
            case 2:
                configs.f().W(timeStamp);
                break;
            case 3:
                configs.f().g0(timeStamp);
                break;
            default:
                Logger.warn(TAG, "no type value for active user timestamp");
                break;
        }
    }

    /**
     * Gets the timestamp from the chosen value by const type.
     *
     * @param ctx      Context to get the configs
     * @param userType chosen type that determines what value to use
     * @return Returns the time stamp
     */
    public long getActiveUserTimestamp(Context ctx, int userType) {
        String columnName = null;

        Configs configs = CalldoradoApplication.H(ctx).u();
        long returnLong = 0;
        // A non-zero Configs value wins. The table column is read only when the config holds 0.
        // 0=daily_active, 1=monthly_active, 2=daily_inactive, 3=monthly_inactive.
        switch (userType) {
            case 0:
                returnLong = configs.f().a2();
                if (returnLong != 0) {
                    return returnLong;
                }

                columnName = "daily_active";
                break;
            case 1:
                returnLong = configs.f().L0();
                if (returnLong != 0) {
                    return returnLong;
                }

                columnName = "monthly_active";
                break;
            case 2:
                returnLong = configs.f().D1();
                if (returnLong != 0) {
                    return returnLong;
                }

                columnName = "daily_inactive";
                break;
            case 3:
                returnLong = configs.f().S();
                if (returnLong != 0) {
                    return returnLong;
                }

                columnName = "monthly_inactive";
                break;
            // columnName stays null, so the query becomes "select null from active_users ...".
            // getLong on that NULL gives 0.
            default:
                Logger.warn(TAG, "no type value for active user timestamp");
                break;


        }

        try {
            database = getReadableDatabase();
        } catch (Exception e) {
            e.printStackTrace();
            Logger.error(TAG, e.toString());
        }

        Cursor c = null;

        try {
            c = database.rawQuery("select " + columnName + " from active_users where _id = 1", null);
        } catch (Exception e) {
            e.printStackTrace();
            Logger.error(TAG, e.toString());
        }

        long value = 0;

        try {
            // If row 1 is missing, getLong throws, the exception is caught and 0 is returned.
            c.moveToFirst();
            value = c.getLong(0);

        } catch (Exception e) {
            e.printStackTrace();
            Logger.error(TAG, e.toString());
        } finally {
            if (c != null) {
                c.close();
            }
        }

        return value;
    }

    /**
     * The database gets the inserted event model and deconstructs it so it can
     * be put in a column in an event table.
     *
     * @param eventModel The event to be inserted to the database
     * @return Return the number of the row inserted.
     */
    public long insertEvent(StatEvent eventModel) {
        ContentValues values = new ContentValues();
        values.put("event", eventModel.getEvent());
        values.put("timestamp", eventModel.getTimestamp());
        values.put("ad_unit", eventModel.getAdUnit());
        values.put("cdo_version", eventModel.getCdoVersion());

        long number = -1;

        try {
            // Returns -1 if the insert fails or throws.
            number = getWritableDatabase().insert("events", null, values);
        } catch (Exception e) {
            e.printStackTrace();
            Logger.error(TAG, e.toString());
        }

        return number;
    }

    /**
     * Deletes the events whos ids match the given list.
     *
     * @param statModels Chosen events to be deleted
     */
    public void deleteEvents(com.calldorado.stats.AQ6 statModels) {
        try {
            // Ids from d() are joined, e.g. 3 and 7 give "_id IN (3,7)". An empty list gives "_id
            // IN ()", which SQLite accepts and which matches nothing.
            String where = "_id IN (" + TextUtils.join(",", statModels.d()) + ")";

            int rowsDeleted = getWritableDatabase().delete("events", where, null);
            Logger.info(TAG, "rowsDeleted = " + rowsDeleted);
        } catch (Exception e) {
            e.printStackTrace();
            Logger.error(TAG, e.toString());
        }
    }

    // Deletes the events that have been saved longer than the chosen amount of hours
    public void deleteEventsOlderThan(int hours) {
        // For example, 24 hours gives 86,400,000 ms.
        long maxAgeMillis = TimeUnit.HOURS.toMillis(hours);
        long now = System.currentTimeMillis();
        com.calldorado.stats.AQ6 statsEventList = new com.calldorado.stats.AQ6();

        // Loads every event into memory before picking which to delete.
        for (StatEvent stEvent : getAllEvents()) {
            // if stats event timestamp is newer than now, which should not be possible because the
            // time machine is a hoax, then it will just skip over this and not do anything with it.
            if (stEvent.getTimestamp() >= now) {
                Logger.error(TAG, "deleteEventsOlderThan: recorded timestamp newer than now. "
                        + "Someone tampered with time");
                continue;
            }

            long eventAge = now - stEvent.getTimestamp();
            // Only events strictly older than the limit are deleted.
            if (eventAge > maxAgeMillis) {
                statsEventList.add(stEvent);
            }
        }

        deleteEvents(statsEventList);
    }

    /**
     * @param bytesLimit The chosen length maximum users want to limit the events by
     * @param amount     The amount of events wanted from the database
     * @return A list of events that has been cut by the given length of bytes or event amount
     */
    public com.calldorado.stats.AQ6 getEventsUpToBytes(long bytesLimit, int amount) {
        String query = "select _id, event, timestamp, ad_unit, cdo_version from events limit " + amount;

        try {
            database = getReadableDatabase();
        } catch (Exception e) {
            e.printStackTrace();
            Logger.error(TAG, e.toString());
        }

        Cursor c = null;

        try {
            c = database.rawQuery(query, null);
        } catch (Exception e) {
            e.printStackTrace();
            Logger.error(TAG, e.toString());
        }

        com.calldorado.stats.AQ6 statsEventList = new com.calldorado.stats.AQ6();

        String cdoVersion = null;

        try {
            int sum = 0;

            Logger.debug(TAG, "byteslimit = " + bytesLimit);

            // The first row that brings sum to the limit or beyond is not added, and it ends the
            // loop. With a limit of 100 and rows of 40, 50 and 30 bytes, two rows are returned.
            while (c != null && c.moveToNext() && sum < bytesLimit) {
                if (cdoVersion == null) {
                    // The first non-null cdo_version becomes the reference. Rows with a different
                    // or null version are skipped, but their size still counts toward sum.
                    cdoVersion = c.getString(4);
                }

                StatEvent stEvent = new StatEvent(c.getLong(0), c.getString(1), c.getLong(2), c.getString(3),
                        c.getString(4));

                Logger.debug(TAG, "Statmodel = " + stEvent.toString());

                // Size is that of toString() in the platform default charset, not of the stored
                // row.
                sum += stEvent.toString().getBytes().length;

                if (sum < bytesLimit) {
                    // To make sure that all events have the same cdo version
                    if (stEvent.getCdoVersion() != null && stEvent.getCdoVersion().equals(cdoVersion)) {
                        statsEventList.add(stEvent);
                    }
                }
            }
            Logger.debug(TAG, statsEventList.toString());
        } catch (Exception e) {
            e.printStackTrace();
            Logger.error(TAG, e.toString());
        } finally {
            if (c != null) {
                c.close();
            }
        }

        return statsEventList;
    }

    /**
     * Closes only the connection last kept in the field.
     */
    public void closeDb() {
        try {
            if (database != null && database.isOpen()) {
                database.close();
            } else {
                Logger.info(TAG, "closeDb: not open");
            }
        } catch (Exception e) {
            e.printStackTrace();
            Logger.error(TAG, "closeDb: " + e.getMessage());
        }
    }

    @Override
    public void onUpgrade(SQLiteDatabase sqLiteDatabase, int oldVersion, int newVersion) {
        onCreate(sqLiteDatabase);
    }

}
