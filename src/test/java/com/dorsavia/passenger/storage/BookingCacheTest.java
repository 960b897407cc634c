/*
 * Runs BookingCache on a real MapDB store under the app's private folder "a": saving and merging
 * JSON, finding, removing and clearing bookings, reopening with the right or another secret, and a
 * damaged or blocked store location. BookingCache is a singleton holding an open DB, so the @After
 * step closes it by reflection and nulls the instance, letting each test and each restart open the
 * store afresh.
 */
package com.dorsavia.passenger.storage;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.content.Context;

import com.dorsavia.passenger.model.Booking;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.mapdb.DB;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class BookingCacheTest {

    private final Context context = RuntimeEnvironment.getApplication();

    /** Closes the open store and forgets it, as the end of the app's process would. */
    @After
    public void stop() throws Exception {
        Field instance = BookingCache.class.getDeclaredField("instance");
        Field db = BookingCache.class.getDeclaredField("db");
        instance.setAccessible(true);
        db.setAccessible(true);
        // Nothing to close when no cache was opened or a restart already closed it.
        if (instance.get(null) != null) {
            ((DB) db.get(instance.get(null))).close();
            instance.set(null, null);
        }
    }

    /**
     * Acts as a new process: the next getInstance opens the store again with the given secret.
     */
    private BookingCache restart(String secret) throws Exception {
        stop();
        return BookingCache.getInstance(context, secret);
    }

    private static JSONObject json(String s) throws Exception {
        return new JSONObject(s);
    }

    /**
     * Keeps list order, so the assertions also check the order getAllBookings returns.
     */
    private static List<String> ids(List bookings) {
        List<String> ids = new ArrayList<>();
        for (Object b : bookings) {
            ids.add(((Booking) b).getId());
        }
        return ids;
    }

    @Test
    public void saveJsonStoresNewBookingsAndMergesLaterOnes() throws Exception {
        BookingCache cache = BookingCache.getInstance(context, "secret");
        assertTrue(cache.saveJson(json("{id: 'B2', pickup: 'Airport', lastModified: 1000}")));
        assertTrue(cache.saveJson(json("{id: 'B1', pickup: 'Station'}")));
        // Same id as the stored B2, so fields merge: pickup stays, dropoff is added and
        // lastModified becomes a time later than 1000.
        assertTrue(cache.saveJson(json("{id: 'B2', dropoff: 'Harbour'}")));
        // Null and a JSON without an id are both refused and store nothing.
        assertFalse(cache.saveJson(null));
        assertFalse(cache.saveJson(json("{pickup: 'Market'}")));

        assertEquals(List.of("B1", "B2"), ids(cache.getAllBookings()));
        JSONObject b2 = cache.getBooking("B2").toJson(Booking.SERIALIZATION_TARGET.PERSIST_TO_DEVICE);
        assertEquals("Airport", b2.getString("pickup"));
        assertEquals("Harbour", b2.getString("dropoff"));
        assertTrue(b2.getLong("lastModified") > 1000);
    }

    @Test
    public void bookingsAreSavedFoundRemovedAndCleared() throws Exception {
        BookingCache cache = BookingCache.getInstance(context, "secret");
        Booking b1 = Booking.fromJson(json("{id: 'B1', lastModified: 5, seats: 2}"));
        assertTrue(cache.save(b1));
        assertTrue(cache.save(Booking.fromJson(json("{id: 'B3'}"))));
        // A negative lastModified makes save return false.
        assertFalse(cache.save(Booking.fromJson(json("{id: 'B4', lastModified: -1}"))));

        Booking found = cache.getBooking("B1");
        assertEquals(Long.valueOf(5), found.getLastModified());
        assertEquals(2, found.toJson(Booking.SERIALIZATION_TARGET.PERSIST_TO_DEVICE).getInt("seats"));
        // An empty id and an id never stored both give null.
        assertNull(cache.getBooking(""));
        assertNull(cache.getBooking("B2"));

        assertTrue(cache.removeBooking("B1"));
        // Removing an id that is already gone returns false.
        assertFalse(cache.removeBooking("B1"));
        assertEquals(List.of("B3"), ids(cache.getAllBookings()));
        cache.clear();
        assertTrue(cache.getAllBookings().isEmpty());
    }

    @Test
    public void storeSurvivesARestartWithItsSecretOnly() throws Exception {
        BookingCache.getInstance(context, "secret").saveJson(json("{id: 'B1'}"));
        assertEquals("B1", restart("secret").getBooking("B1").getId());

        // Another secret opens an empty store, so B1 is not seen with it.
        assertTrue(restart("another secret").getAllBookings().isEmpty());
        restart("another secret").saveJson(json("{id: 'B2'}"));

        // Overwrites file "c" in the store's folder with bytes that are not a database; the next
        // start still opens, giving an empty store instead of throwing.
        try (FileOutputStream out = new FileOutputStream(new File(context.getDir("a", Context.MODE_PRIVATE), "c"))) {
            out.write("not a database".getBytes());
        }
        assertTrue(restart("another secret").getAllBookings().isEmpty());
    }

    @Test
    public void plainFileInPlaceOfTheFolderStopsTheStart() throws Exception {
        File folder = context.getDir("a", Context.MODE_PRIVATE);
        // Replaces the store's folder with a plain file of the same name, so getInstance must
        // throw IllegalStateException.
        assertTrue(folder.delete() && folder.createNewFile());
        try {
            BookingCache.getInstance(context, "secret");
            fail();
        } catch (IllegalStateException expected) {
        }
    }
}
