/*
 * Checks PlateDatabaseHelper against a copy of its bundled database. Before each test, the Dash1
 * table is emptied, and tests refill it with rows that reuse one real image blob. The tests cover
 * how names and info become item descriptions, null results from empty reads, image decoding and
 * scaling, the JPEG files written to external storage, and decoded images being kept and shared by
 * later reads and searches.
 */
package doug.nasc.placas;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Environment;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class PlateDatabaseHelperTest {

    private PlateDatabaseHelper helper;
    private byte[] png;

    /**
     * A copy of the bundled database, emptied, for rows of each test's own. The helper closes the
     * database after each read, so each write opens it again.
     */
    @Before
    public void emptyTheTable() {
        helper = new PlateDatabaseHelper(RuntimeEnvironment.getApplication());
        // Opening and closing once makes the helper put the bundled database in place before it is
        // written to.
        helper.openDatabase().close();
        SQLiteDatabase db = helper.getWritableDatabase();
        // Takes the first stored image so that test rows carry a decodable picture; this needs the
        // bundled table to have at least one row.
        try (Cursor c = db.rawQuery("SELECT image FROM Dash1 LIMIT 1", null)) {
            c.moveToFirst();
            png = c.getBlob(0);
        }
        db.execSQL("DELETE FROM Dash1");
    }

    private void add(int id, String name, String info) {
        // The category is fixed at 1, and ids are explicit so tests can use special ones such as
        // 104.
        helper.getWritableDatabase().execSQL("INSERT INTO Dash1 (_id, image, nome, info, categoria) VALUES (?, ?, ?, ?, 1)",
                new Object[]{id, png, name, info});
    }

    private static List<String> descriptions(List<DashboardItem> items) {
        List<String> result = new ArrayList<>();
        for (DashboardItem item : items) result.add(item.description);
        return result;
    }

    /**
     * A description is the upper-cased name, a blank line, then the trimmed info. The info is
     * dropped when it is the text "null", a null value or the name in any case, and a trailing
     * "Why?" is removed.
     */
    @Test
    public void infoIsCleanedInTheListAndInSearch() {
        add(1, "Horn", "null");
        add(2, "Fog", null);
        add(3, "Fan", "fan");
        add(4, "Lamp", "Bulb out. Why?");
        add(5, "Seat", "Why?");
        add(6, "Door", " Door open. ");

        assertEquals(List.of("HORN\n\n", "FOG\n\n", "FAN\n\n", "LAMP\n\nBulb out.", "SEAT\n\n",
                "DOOR\n\nDoor open."), descriptions(helper.getAllItems()));
        // Searching "A" returns Fan, Lamp and Seat, the rows with an a in either case, in table
        // order and with the same cleaning.
        assertEquals(List.of("FAN\n\n", "LAMP\n\nBulb out.", "SEAT\n\n"),
                descriptions(helper.searchItems("A")));
    }

    /**
     * An empty table and a search with no match both give null rather than an empty list.
     */
    @Test
    public void noRowsGiveNull() {
        assertNull(helper.getAllItems());
        add(1, "Horn", "Sounds.");
        assertNull(helper.searchItems("zzz"));
    }

    /**
     * The image of row 7 keeps a width of 96, while id 104 is scaled to 163 by 163; both are saved
     * as a_ plus the id plus .jpg in the app's external Files folder.
     */
    @Test
    public void imagesAreDecodedOnceScaledForId104AndSaved() {
        add(7, "Horn", "Sounds.");
        add(104, "Fan", "Turns.");

        List<DashboardItem> first = helper.getAllItems();
        assertEquals(96, first.get(0).image.getWidth());
        assertEquals(163, first.get(1).image.getWidth());
        assertEquals(163, first.get(1).image.getHeight());
        File files = new File(Environment.getExternalStorageDirectory(),
                "Android/data/setget.cardashboard/Files");
        assertTrue(new File(files, "a_7.jpg").exists());
        assertTrue(new File(files, "a_104.jpg").exists());

        // A second full read and a search both return the very same Bitmap for id 104, so the
        // decoded image is kept across calls.
        List<DashboardItem> second = helper.getAllItems();
        assertSame(first.get(1).image, second.get(1).image);
        assertSame(first.get(1).image, helper.searchItems("fan").get(0).image);
    }
}
