/*
 * Drives MainActivity under Robolectric through consent, the menu, the splash-to-grid load,
 * searching, back navigation with its interstitial, revoking consent and sharing. The helpers set
 * up each scenario. start can store consent in shared preferences before it builds the activity.
 * waitFor alternates sleeping with draining the main looper so background work can post its
 * results. press clicks a dialog button, then drains the looper so the listener runs. Tests
 * observe the outcome through view ids appearing or vanishing, the latest dialog or toast, the
 * stored consent flag, and the activity fields screenState and interstitialPending.
 */
package doug.nasc.placas;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.android.gms.ads.AdView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.function.BooleanSupplier;

import setget.cardashboard.R;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    /**
     * Reads the flag the consent dialog writes; it is false when nothing has been stored.
     */
    private static boolean consent() {
        return RuntimeEnvironment.getApplication()
                .getSharedPreferences("GDPR", Context.MODE_PRIVATE).getBoolean("OKTERMO", false);
    }

    /** Starts the app as its host does; with consent stored it waits for the menu. */
    private static MainActivity start(boolean consented) {
        // Only the consented case writes the flag; otherwise the preferences start empty for each
        // Robolectric test, so the consent dialog appears.
        if (consented) {
            // commit writes synchronously, so the flag is already stored when the activity is
            // built on the next step.
            RuntimeEnvironment.getApplication().getSharedPreferences("GDPR", Context.MODE_PRIVATE)
                    .edit().putBoolean("OKTERMO", true).commit();
        }
        // setup takes the activity through create, start, resume and visible.
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Runs 500 ms of main-looper time so posts delayed during startup have run before the test
        // inspects the screen.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        return activity;
    }

    /** Runs the main looper until the condition holds, while AsyncTasks work on their own threads. */
    private static void waitFor(BooleanSupplier condition) throws InterruptedException {
        // Allows up to 200 rounds of 50 ms, about ten seconds of wall time; idling the looper each
        // round lets results posted from worker threads reach the views.
        for (int i = 0; i < 200 && !condition.getAsBoolean(); i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
        // Fails the test if the condition still does not hold after the last round.
        assertTrue(condition.getAsBoolean());
    }

    /** The dialog hands a button's click to its listener through the main looper. */
    private static void press(AlertDialog dialog, int button) {
        dialog.getButton(button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Returns only once the grid layout exists, so callers can go straight to its rows.
     */
    private static MainActivity startGrid() throws InterruptedException {
        MainActivity activity = start(true);
        activity.findViewById(R.id.btStart).performClick();
        waitFor(() -> activity.findViewById(R.id.layMain) != null);
        return activity;
    }

    /**
     * Counts buttons as the children of each row, so every child of the grid must itself be a
     * ViewGroup or the cast fails.
     */
    private static int buttons(MainActivity activity) {
        ViewGroup grid = activity.findViewById(R.id.layMain);
        int count = 0;
        for (int i = 0; i < grid.getChildCount(); i++) {
            count += ((ViewGroup) grid.getChildAt(i)).getChildCount();
        }
        return count;
    }

    /**
     * Without stored consent, the dialog shows the app name, a message with a link and a refusal
     * button; accepting stores the flag and reveals the menu.
     */
    @Test
    public void freshStartAsksForConsent() {
        MainActivity activity = start(false);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(dialog.isShowing());
        assertEquals(activity.getString(R.string.app_name), shadowOf(dialog).getTitle().toString());
        // getUrls returns the message's URL spans, so the text must carry a real link, not just
        // show an address.
        assertTrue(((TextView) shadowOf(dialog).getView()).getUrls().length > 0);
        assertEquals("NO, Leave.", dialog.getButton(DialogInterface.BUTTON_NEGATIVE).getText().toString());

        press(dialog, DialogInterface.BUTTON_POSITIVE);
        assertTrue(consent());
        assertNotNull(activity.findViewById(R.id.btStart));
    }

    /**
     * Refusing leaves the flag false and finishes the activity.
     */
    @Test
    public void refusingConsentStoresItAndCloses() {
        MainActivity activity = start(false);
        press(ShadowAlertDialog.getLatestAlertDialog(), DialogInterface.BUTTON_NEGATIVE);
        assertFalse(consent());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void storedConsentOpensTheMenu() {
        MainActivity activity = start(true);
        // The latest dialog is null only when none was created during this test.
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
        assertNotNull(activity.findViewById(R.id.btStart));
    }

    /**
     * On the menu screen, back finishes the activity instead of going anywhere else.
     */
    @Test
    public void backOnTheMenuCloses() {
        MainActivity activity = start(true);
        activity.onBackPressed();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void closeButtonCloses() {
        MainActivity activity = start(true);
        activity.findViewById(R.id.btFechar).performClick();
        assertTrue(activity.isFinishing());
    }

    /**
     * The click replaces the menu with a splash at once, so neither the menu nor the grid exists
     * until loading finishes.
     */
    @Test
    public void startShowsTheSplashThenTheGrid() throws InterruptedException {
        MainActivity activity = start(true);
        activity.findViewById(R.id.btStart).performClick();
        assertNull(activity.findViewById(R.id.btStart));
        assertNull(activity.findViewById(R.id.layMain));

        waitFor(() -> activity.findViewById(R.id.layMain) != null);
        // The load must have left d.db in the app's database directory.
        assertTrue(activity.getDatabasePath("d.db").exists());
        LinearLayout grid = activity.findViewById(R.id.layMain);
        // Eight items are laid out in two rows of four.
        assertEquals(2, grid.getChildCount());
        assertEquals(4, ((ViewGroup) grid.getChildAt(0)).getChildCount());
        assertEquals(8, buttons(activity));
        assertTrue(((ViewGroup) activity.findViewById(R.id.adMob)).getChildAt(0) instanceof AdView);

        // Two more seconds of looper time let the posted sizing run; the last button must then be
        // square with a positive width.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        View last = ((ViewGroup) grid.getChildAt(1)).getChildAt(3);
        assertTrue(last.getLayoutParams().width > 0);
        assertEquals(last.getLayoutParams().width, last.getLayoutParams().height);
    }

    /**
     * The first button of the first row opens a dialog whose description starts with the
     * upper-cased name, a blank line and then the info text.
     */
    @Test
    public void tappingALightShowsItsDialog() throws InterruptedException {
        MainActivity activity = startGrid();
        ViewGroup firstRow = (ViewGroup) ((ViewGroup) activity.findViewById(R.id.layMain)).getChildAt(0);
        firstRow.getChildAt(0).performClick();

        TextView desc = ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.txtDesc);
        assertTrue(desc.getText().toString().startsWith("OIL PRESSURE\n\nEngine oil pressure is too low."));
    }

    /**
     * Each text change starts a search that finishes asynchronously, hence waitFor. "Brake" leaves
     * one button, "xyz" leaves none and shows a toast, and an empty query brings back all eight.
     */
    @Test
    public void searchFiltersTheGrid() throws InterruptedException {
        MainActivity activity = startGrid();
        EditText search = activity.findViewById(R.id.edit1);

        search.setText("Brake");
        waitFor(() -> buttons(activity) == 1);

        search.setText("xyz");
        waitFor(() -> buttons(activity) == 0);
        assertEquals("No results fot xyz", ShadowToast.getTextOfLatestToast());

        search.setText("");
        waitFor(() -> buttons(activity) == 8);
    }

    @Test
    public void backFromTheGridShowsTheInterstitialOnceThenTheMenu() throws InterruptedException {
        MainActivity activity = startGrid();
        AdView banner = (AdView) ((ViewGroup) activity.findViewById(R.id.adMob)).getChildAt(0);

        activity.onBackPressed();
        // The first back press from the grid enters state 3 instead of returning straight to the
        // menu.
        assertEquals(3, activity.screenState);
        activity.onBackPressed();
        // A repeated back press while in state 3 changes nothing.
        assertEquals(3, activity.screenState);
        waitFor(() -> activity.findViewById(R.id.btStart) != null);
        // Once the interstitial has closed and the menu is back, the pending flag is cleared.
        assertFalse(activity.interstitialPending);

        activity.findViewById(R.id.btStart).performClick();
        waitFor(() -> activity.findViewById(R.id.layMain) != null);
        // Reopening the grid keeps the same banner view rather than adding a new one.
        assertSame(banner, ((ViewGroup) activity.findViewById(R.id.adMob)).getChildAt(0));
        // Back before a typed search has run, then back while the grid is still loading.
        ((EditText) activity.findViewById(R.id.edit1)).setText("Oil");
        activity.onBackPressed();
        waitFor(() -> activity.findViewById(R.id.btStart) != null);

        activity.findViewById(R.id.btStart).performClick();
        // State 2 with no grid yet is the moment back is pressed; the menu must still come back.
        waitFor(() -> activity.screenState == 2);
        assertNull(activity.findViewById(R.id.layMain));
        activity.onBackPressed();
        waitFor(() -> activity.findViewById(R.id.btStart) != null);
    }

    /**
     * Revoke reopens the consent choice. Accepting keeps the flag true and the activity open,
     * while the negative button, labelled REVOKE, clears the flag and finishes.
     */
    @Test
    public void revokeStoresTheChoice() {
        MainActivity activity = start(true);
        activity.findViewById(R.id.revokeButton).performClick();
        press(ShadowAlertDialog.getLatestAlertDialog(), DialogInterface.BUTTON_POSITIVE);
        assertTrue(consent());
        assertFalse(activity.isFinishing());

        activity.findViewById(R.id.revokeButton).performClick();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("REVOKE", dialog.getButton(DialogInterface.BUTTON_NEGATIVE).getText().toString());
        press(dialog, DialogInterface.BUTTON_NEGATIVE);
        assertFalse(consent());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void shareOffersTheAppLink() {
        MainActivity activity = start(true);
        activity.findViewById(R.id.btShare).performClick();

        // The share button starts a chooser that wraps a plain-text send intent carrying the app's
        // subject and message.
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("text/plain", send.getType());
        assertEquals("Car Dashboard Light", send.getStringExtra(Intent.EXTRA_SUBJECT));
        assertTrue(send.getStringExtra(Intent.EXTRA_TEXT).startsWith("Try Car Dashboard Light App."));
    }
}
