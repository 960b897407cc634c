/*
 * Keeps bookings on the device in an encrypted MapDB file, under keys of (booking id,
 * last-modified timestamp) with the booking's device JSON as value. getInstance builds the single
 * instance on the first call, opening the database or recreating it if it cannot be opened; later
 * calls return that instance and ignore their arguments. saveJson merges incoming JSON into a
 * stored booking or creates a new one, and save first removes every entry for the id, so each id
 * normally has one key. Lookups scan the key range for one id, and every write locks on db and
 * commits at once.
 */
package com.dorsavia.passenger.storage;

import android.content.Context;
import android.text.TextUtils;

import com.dorsavia.passenger.model.Booking;
import com.dorsavia.passenger.util.ErrorLogger;

import java.io.File;
import java.io.IOError;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentNavigableMap;

import org.json.JSONException;
import org.json.JSONObject;
import org.mapdb.DB;
import org.mapdb.DBMaker;
import org.mapdb.Fun;

import brimedor.Logger;

public class BookingCache {

    /**
     * Volatile so the double-checked locking in getInstance publishes a fully built instance.
     */
    private static volatile BookingCache instance = null;

    private DB db;
    /**
     * Tree map ordered by id then timestamp, which lets one id's entries be found with a single
     * subMap range.
     */
    private ConcurrentNavigableMap bookings;

    Context context = null;

    private BookingCache(Context context, String dbSecret) {
        this.context = context;
        openDatabase(dbSecret);
    }

    /**
     * context and dbSecret only take effect on the first call; later arguments are ignored.
     */
    public static BookingCache getInstance(Context context, String dbSecret) {
        if (instance == null) {
            synchronized (BookingCache.class) {
                if (instance == null) {
                    instance = new BookingCache(context, dbSecret);
                }
            }
        }
        return instance;
    }

    private void openDatabase(String dbSecret) {
        // A plain file at the directory's path cannot be used, so that case throws instead of
        // continuing.
        File f = context.getDir("a", Context.MODE_PRIVATE);
        if (f.exists() && f.isFile()) {
            Logger.logError("invalid state, cannot recover");
            throw new IllegalStateException("Internal file structure corrupted.");
        } else if (!f.exists()) {
            if (!f.mkdirs()) {
                Logger.logError("cannot create a directory, cannot recover");
                throw new IllegalStateException("Cannot create directory.");
            }
        }

        File dbFile = new File(f, "c");
        try {
            db = DBMaker.newFileDB(dbFile)
                    .encryptionEnable(dbSecret)
                    .checksumEnable()
                    .snapshotEnable() // enable MVCC
                    .closeOnJvmShutdown()
                    .cacheLRUEnable()
                    .make();
        } catch (Exception | IOError e) {
            // something wrong with the previous db file
            Logger.logError("app files corrupted, cannot use previous db with current secret, trying db file deletion...");
            // IOError is caught as well as Exception, since opening can fail with either when the
            // file is damaged or was written with another secret.
            ErrorLogger.report(e, "app files corrupted, cannot use previous db with current secret, trying db file deletion...");
            db = null;
        }

        // The fallback deletes the old file, so all stored bookings are lost. This second attempt
        // is not caught, so a failure here propagates out of getInstance.
        if (null == db) {
            // try to delete the previous db file and create new one
            dbFile.delete();
            // retry
            db = DBMaker.newFileDB(new File(f, "c"))
                    .encryptionEnable(dbSecret)
                    .checksumEnable()
                    .snapshotEnable() // enable MVCC
                    .closeOnJvmShutdown()
                    .cacheLRUEnable()
                    .make();
            Logger.logInfo("new empty db created successfully");
        }

        bookings = db.getTreeMap("a");
    }

    private static Fun.Tuple2 bookingKey(Booking b) {
        // Because the timestamp is part of the key, a changed lastModified produces a different
        // key for the same booking.
        return createKey(b.getId(), b.getLastModified());
    }

    private static Fun.Tuple2 createKey(String bookingId, Long ts) {
        // Null or empty ids and null or negative timestamps throw; inside save this is caught and
        // save returns false.
        if (null == bookingId || bookingId.length() == 0 || null == ts || ts < 0) {
            Logger.logError("Invalid booking object, bookingId=" + bookingId + "lastModifiedTs=" + ts);
            throw new IllegalArgumentException("invalid parameter");
        }

        return new Fun.Tuple2(bookingId, ts);
    }

    /**
     * Returns true only when a booking was written; null JSON, JSON without an id, a merge that
     * reports no change, or a failed save all return false.
     */
    public boolean saveJson(JSONObject json) {
        if (null == json) {
            Logger.logError("invalid parameter");
            return false;
        }

        boolean result = false;
        String id = Booking.getIdFromJson(json);
        if (null == id) {
            Logger.logDebug("invalid json");
            // continue to return false
        } else {
            try {
                // Holding db across read, merge and write keeps other writers that lock on db from
                // interleaving; getBooking and save lock it again, which Java monitors allow.
                synchronized (db) {
                    Booking previous = getBooking(id);
                    if (previous != null) {
                        long currentTs = System.currentTimeMillis();
                        // The current time is handed to the booking; if updateFromJson returns
                        // false nothing is written.
                        if (previous.updateFromJson(json, currentTs)) {
                            // save the updated booking data into db
                            if (save(previous)) {
                                result = true;
                            }
                        }
                    } else {
                        Booking b = Booking.fromJson(json);
                        if (b != null && save(b)) {
                            result = true;
                        }
                    }
                }
            } catch (Exception e) {
                // catch all errors as the db might have closed out of sync
                Logger.logError("operation failed, e = " + e.getMessage());
            }
        }

        return result;
    }

    public boolean save(Booking b) {
        boolean result = false;
        try {
            synchronized (db) {
                // Old entries must go first because the new key may carry a new timestamp.
                // Example: stored (B1, 100) and saved lastModified 200 removes (B1, 100), then
                // inserts (B1, 200).
                removeBooking(b.getId());
                bookings.put(bookingKey(b), b.toJson(Booking.SERIALIZATION_TARGET.PERSIST_TO_DEVICE).toString());
                // removeBooking has already committed, so a failed put leaves the booking removed.
                db.commit();
                result = true;
            }
        } catch (Exception e) {
            // catch all errors as the db might have closed out of sync
            Logger.logError("operation failed, e = " + e.getMessage());
        }
        return result;
    }

    public Booking getBooking(String id) {
        Booking b = null;

        if (TextUtils.isEmpty(id)) {
            // failed
        } else {
            String s = null;
            synchronized (db) {
                // The range spans every non-negative timestamp for the id; the upper bound itself
                // is excluded.
                Map<Fun.Tuple2, String> subMap = bookings.
                        subMap(Fun.t2(id, Long.MIN_VALUE),
                                Fun.t2(id, Long.MAX_VALUE));
                if (null == subMap || subMap.isEmpty()) {
                    // not found
                } else {
                    // With duplicates the first key in order, the smallest timestamp, is the one
                    // returned.
                    if (subMap.size() > 1) {
                        // something unintended
                        Logger.logError("database corrupted, should have only single object per id, found " + subMap.size());
                    }
                    Set<Fun.Tuple2> keys = subMap.keySet();
                    Iterator<Fun.Tuple2> it = keys.iterator();
                    if (it.hasNext())
                        s = (String) bookings.get(it.next());
                }
            }
            // Returns null both when no entry exists and when the stored JSON cannot be parsed.
            if (null == s) {
                Logger.logInfo("booking not found with id " + id);
            } else {
                try {
                    JSONObject json = new JSONObject(s);
                    b = Booking.fromJson(json);
                } catch (JSONException e) {
                    // failed to de-serialize
                    Logger.logError("failed in de-serialization");
                    ErrorLogger.report(e, "failed in de-serialization");
                    b = null;
                }
            }
        }

        return b;
    }

    public List getAllBookings() {
        List bookingList = new ArrayList();

        Collection values;
        synchronized (db) {
            values = bookings.values();
        }
        if (null != values) {
            // Null entries and entries that fail to parse are skipped, so the list can be shorter
            // than the map.
            for (Object entry : values) {
                Booking b = null;
                if (null != entry) {
                    try {
                        String s = (String) entry;
                        JSONObject json = new JSONObject(s);
                        b = Booking.fromJson(json);
                    } catch (JSONException e) {
                        // failed to de-serialize
                        Logger.logError("failed in de-serialization");
                        b = null;
                    }
                }
                if (null != b) {
                    bookingList.add(b);
                }
            }
        }

        return bookingList;
    }

    /**
     * Returns true if at least one key for the id was removed; commits only when a match was
     * found.
     */
    public boolean removeBooking(String bookingId) {
        boolean result = false;
        synchronized (db) {
            Map<Fun.Tuple2, String> subMap = bookings.
                    subMap(Fun.t2(bookingId, Long.MIN_VALUE),
                            Fun.t2(bookingId, Long.MAX_VALUE));
            if (null == subMap || subMap.isEmpty()) {
                // not found
            } else {
                if (subMap.size() > 1) {
                    // something unintended
                    Logger.logError("database corrupted, should have only single object per id, found " + subMap.size());
                }
                Set<Fun.Tuple2> keys = subMap.keySet();
                for (Fun.Tuple2 key : keys) {
                    if (null != bookings.remove(key)) {
                        result = true;
                    }
                }
                db.commit();
            }
        }

        if (!result) {
            Logger.logInfo("failed in removing booking with id " + bookingId + ", possibly already removed");
        }
        return result;
    }

    public void clear() {
        Logger.logDebug("");
        synchronized (db) {
            // Drops the whole collection, recreates it empty, and compacts the file to reclaim the
            // space.
            db.delete("a");
            db.commit();
            bookings = db.getTreeMap("a");
            db.commit();
            db.compact();
        }
    }
}
