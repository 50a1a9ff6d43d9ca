/*
 * Asks the user to accept terms and remembers the answer in a private preferences file.
 * checkConsent runs half a second later on the handler's thread and either opens the menu at once,
 * when the stored flag is true, or shows a dialog built from a raw text resource. The dialog's
 * buttons write the flag through setAcceptedTerms and then either finish the activity or, if
 * asked, open the menu.
 */
package doug.nasc.placas;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Handler;
import android.text.SpannableString;
import android.text.method.LinkMovementMethod;
import android.text.util.Linkify;
import android.view.Gravity;
import android.widget.TextView;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;

import setget.cardashboard.R;

public class ConsentManager {

    /**
     * Created with no Looper argument, so it posts to the thread that builds this object;
     * MainActivity builds it in onCreate, so the delayed check runs on the main thread, where
     * dialogs may be shown.
     */
    Handler handler = new Handler();
    MainActivity activity;

    /**
     * Lists each country twice, as its two-letter and then its three-letter code.
     */
    ArrayList<String> countryCodes = new ArrayList<String>(
            Arrays.asList("AT", "AUT",
                    "BE", "BEL",
                    "BG", "BGR",
                    "HR", "HRV",
                    "CY", "CYP",
                    "CZ", "CZE",
                    "DK", "DNK",
                    "EE", "EST",
                    "FI", "FIN",
                    "FR", "FRA",
                    "DE", "DEU",
                    "GR", "GRC",
                    "HU", "HUN",
                    "IS", "ISL",
                    "IE", "IRL",
                    "IT", "ITA",
                    "LV", "LVA",
                    "LI", "LIE",
                    "LT", "LTU",
                    "LU", "LUX",
                    "MT", "MLT",
                    "NL", "NLD",
                    "NO", "NOR",
                    "PL", "POL",
                    "PT", "PRT",
                    "RO", "ROU",
                    "SK", "SVK",
                    "SI", "SVN",
                    "ES", "ESP",
                    "SE", "SWE",
                    "GB", "GBR")
    );

    public ConsentManager(MainActivity activity) {
        this.activity = activity;
    }

    /**
     * Reads OKTERMO from the GDPR preferences file, falling back to false when it was never
     * written.
     */
    public boolean hasAcceptedTerms() {
        SharedPreferences preferences = activity.getSharedPreferences("GDPR", Context.MODE_PRIVATE);

        return preferences.getBoolean("OKTERMO", false);
    }

    public void setAcceptedTerms(boolean flag) {
        SharedPreferences preferences = activity.getSharedPreferences("GDPR", Context.MODE_PRIVATE);

        SharedPreferences.Editor editor = preferences.edit();

        editor.putBoolean("OKTERMO", flag);

        // commit writes synchronously, so the flag is stored before the button handler goes on to
        // finish the activity or open the menu.
        editor.commit();
    }

    /**
     * showMenuOnAccept is true on first launch, where accepting must open the menu. The menu's
     * revoke button passes false because the menu is already showing.
     */
    public void showConsentDialog(String negativeButtonText, String positiveButtonText, boolean showMenuOnAccept) {

        // Any failure while reading the text or building the dialog lands in the empty catch, so
        // no dialog appears and neither button path runs.
        try {
            InputStream is = activity.getResources().openRawResource(R.raw.consent);
            byte[] buffer = new byte[is.available()];
            is.read(buffer);
            is.close();

            String input = new String(buffer);
            AlertDialog.Builder alertDialog = new AlertDialog.Builder(activity,
                    AlertDialog.THEME_HOLO_LIGHT);
            alertDialog.setTitle(activity.getString(R.string.app_name));

            // Not cancelable, so Back and touches outside cannot dismiss it; only the two buttons
            // close the dialog.
            alertDialog.setCancelable(false);

            TextView tv = new TextView(activity);

            tv.setPadding(5, 0, 4, 0);
            tv.setGravity(Gravity.CENTER);
            tv.setText(input);

            final SpannableString s = new SpannableString(input);
            Linkify.addLinks(s, Linkify.WEB_URLS);
            tv.setText(s);
            // Linkify only marks web URLs as spans; LinkMovementMethod is what makes taps on those
            // spans open the links.
            tv.setMovementMethod(LinkMovementMethod.getInstance());

            alertDialog.setView(tv);

            alertDialog.setNegativeButton(negativeButtonText,
                    new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            setAcceptedTerms(false);

                            activity.finish();
                        }
                    });

            alertDialog.setPositiveButton(positiveButtonText,
                    new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            setAcceptedTerms(true);
                            if (showMenuOnAccept) {
                                activity.showMenu();
                            }
                        }
                    });
            alertDialog.show();

        } catch (Exception e) {
        }
    }

    public void checkConsent() {
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                // A stored true skips the dialog entirely; on first launch the flag is missing and
                // reads as false.
                if (hasAcceptedTerms() == false) {
                    showConsentDialog("NO, Leave.", "YES, Continue.", true);
                } else activity.showMenu();
            }
        }, 500);

    }
}
