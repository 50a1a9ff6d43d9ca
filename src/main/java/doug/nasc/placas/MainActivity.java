/*
 * Drives every screen of the app from one activity by swapping content views, with screenState
 * recording which is up: 1 menu, 2 grid, 3 splash. onCreate hands off to ConsentManager, whose
 * acceptance calls showMenu; the menu's Start runs AdTask, which shows the splash, waits and calls
 * showMainScreen to start LoadTask, which fills the grid from PlateDatabaseHelper. Typing in the
 * search field starts a SearchTask that waits for input to settle and then regroups the buttons
 * LoadTask stored in buttonsById. Back from the grid runs AdTask again, leading to the
 * interstitial or straight to the menu.
 */
package doug.nasc.placas;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.InterstitialAd;
import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.ads.RequestConfiguration;

import java.util.ArrayList;
import java.util.HashMap;

import setget.cardashboard.R;

public class MainActivity extends Activity {

    /**
     * Maps each item's row id to the button LoadTask made for it, so SearchTask can move existing
     * buttons between rows instead of building new ones; it is null before the first load and
     * after Back leaves the grid.
     */
    HashMap<Integer, ImageButton> buttonsById;
    InterstitialAd interstitialAd = null;
    /**
     * Cleared just before the first interstitial is shown and never set again in this class, so
     * each activity instance shows the interstitial at most once.
     */
    boolean interstitialPending = true;
    /**
     * True from the keystroke that starts a SearchTask until that task's onPostExecute ends; while
     * it is true, further keystrokes only move lastInputTime.
     */
    boolean searching = false;
    long lastInputTime = 0;
    /**
     * 1 menu, 2 grid, 3 splash; onBackPressed chooses by it and AdTask reads it once when
     * constructed.
     */
    public int screenState = 1;
    AdView bannerAd;
    Handler handler = new Handler();
    PlateDatabaseHelper database;
    LinearLayout adContainer;
    ConsentManager consentManager;

    class LoadTask extends AsyncTask<String, Void, String> {


        /**
         * Runs on the thread that creates the task, the main thread in showMainScreen, and
         * replaces the helper each time, so its bitmap cache starts empty on every grid load.
         */
        public LoadTask() {
            database = new PlateDatabaseHelper(MainActivity.this);
        }

        @Override
        protected void onPreExecute() {
        }

        @Override
        protected String doInBackground(String... params) {
            try {
                Thread.sleep(800);
            } catch (InterruptedException e) {
            }

            // On first run this copies the bundled database before opening it. The queries open
            // their own connection, so this one is closed at once.
            database.openDatabase().close();
            return null;
        }

        @Override
        protected void onPostExecute(String result) {

            setContentView(R.layout.activity_main2);
            adContainer = findViewById(R.id.adMob);

            // The banner may still be the child of the container from an earlier grid, and addView
            // throws for a view that already has a parent; in that case it is detached and a fresh
            // G-rated ad is requested.
            if (bannerAd.getParent() != null) {
                ((LinearLayout) bannerAd.getParent()).removeView(bannerAd);

                AdRequest.Builder builder = new AdRequest.Builder();

                builder.setMaxAdContentRating("G");

                bannerAd.loadAd(builder.build());
            }

            adContainer.addView(bannerAd);
            ArrayList<DashboardItem> items = database.getAllItems();

            if (buttonsById == null) buttonsById = new HashMap<>();

            LinearLayout scrollLayout = findViewById(R.id.layMain);

            scrollLayout.removeAllViews();
            LinearLayout row;
            DashboardItem item;
            // One LayoutParams object is shared by every button: width MATCH_PARENT with weight 1
            // splits each row evenly, and the delayed runnable below later edits this same object.
            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);

            lp.weight = 1.0f;
            lp.setMargins(5, 5, 5, 5);

            final ArrayList<ImageButton> buttons = new ArrayList<ImageButton>();

            if (items != null) {
                int size = items.size();

                // Rows of four buttons; the inner loop advances i for each extra button in the row
                for (int i = 0; i < size; i++) {

                    row = new LinearLayout(MainActivity.this);

                    for (int j = 0; j < 4; j++) {
                        if (i < size) {
                            item = items.get(i);

                            ImageButton button = new ImageButton(MainActivity.this);
                            button.setLayoutParams(lp);
                            button.setBackgroundColor(Color.BLACK);
                            button.setImageBitmap(item.image);
                            row.addView(button);

                            final DashboardItem innerItem = item;
                            button.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    showItemDialog(innerItem);
                                }
                            });

                            // Worked case with 10 items: row one takes indexes 0 to 3, ending with
                            // i at 3 so the outer i++ gives 4; row three takes 8 and 9, the last
                            // two j passes fail i < size, and the outer loop ends at 11.
                            if (j < 3) i++;

                            buttons.add(button);
                            buttonsById.put(item.id, button);
                        }

                    }
                    scrollLayout.addView(row);
                }
            }

            final EditText searchInput = findViewById(R.id.edit1);

            searchInput.addTextChangedListener(new TextWatcher() {

                @Override
                public void afterTextChanged(Editable s) {
                    // The time is stamped before the flag check, so a SearchTask already waiting
                    // sees this newer time and keeps sleeping.
                    lastInputTime = System.currentTimeMillis();
                    if (!searching) {
                        searching = true;
                        new SearchTask(searchInput).execute("");
                    }
                }

                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                }

                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {
                }
            });
            // SearchTask returns early without clearing the flag when the grid is gone, so it is
            // reset here; otherwise typing on the new grid would never start a search.
            searching = false;

            // Once laid out, make every button square using the first button's width
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    for (int i = 0; i < buttons.size(); i++) {

                        ImageButton b = buttons.get(i);

                        if (i == 0) {

                            int w = b.getWidth();

                            // Copies the first button's laid-out width into both dimensions of the
                            // shared params, so a first button 250 px wide makes every button 250
                            // by 250 px.
                            lp.width = w;
                            lp.height = w;
                        }

                        b.setLayoutParams(lp);
                    }
                }
            }, 2000);
        }
    }

    private class SearchTask extends AsyncTask<String, Void, String> {

        EditText searchField;

        public SearchTask(EditText editText) {
            searchField = editText;
        }

        @Override
        protected String doInBackground(String... params) {
            searching = true;

            // Wait until the input has been idle for at least 800 ms
            while (true) {
                // With the last key at 1000 ms and a first check at 1300, the difference 300
                // triggers an 800 ms sleep; at 2100 it is 1100 and the loop exits, so a search
                // runs 800 to about 1600 ms after the last key.
                long timeDiff = System.currentTimeMillis() - lastInputTime;
                if (timeDiff < 800)
                    try {
                        Thread.sleep(800);
                    } catch (InterruptedException e) {
                    }
                else
                    break;
            }

            return null;
        }

        @Override
        protected void onPostExecute(String result) {

            LinearLayout scrollLayout = findViewById(R.id.layMain);

            // Back may have left the main screen while the search waited: its grid and map are gone.
            if (scrollLayout == null || buttonsById == null) return;

            scrollLayout.removeAllViews();

            String filtro = searchField.getText().toString();
            ArrayList<DashboardItem> items;

            if (filtro.length() == 0) {
                items = database.getAllItems();
            } else {
                items = database.searchItems(filtro);
                // searchItems returns null for no match, and the rows were already removed above,
                // so the grid stays empty under the toast.
                if (items == null) {
                    Toast.makeText(MainActivity.this, "No results fot " + filtro,
                            Toast.LENGTH_SHORT).show();
                }
            }
            LinearLayout row;
            DashboardItem item;

            if (items != null) {
                int size = items.size();
                LinearLayout.LayoutParams lin = new LinearLayout.LayoutParams(
                        LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);

                lin.weight = 1.0f;
                lin.setMargins(5, 5, 5, 5);

                for (int i = 0; i < size; i++) {

                    row = new LinearLayout(MainActivity.this);

                    for (int j = 0; j < 4; j++) {
                        if (i < size) {
                            item = items.get(i);

                            // Every id searchItems returns must have a button from LoadTask in the
                            // map; a missing id gives null and the getParent call below throws.
                            ImageButton button = buttonsById.get(item.id);

                            // A view can have only one parent, and the old rows still hold their
                            // buttons after removeAllViews, so each button is detached first.
                            if (button.getParent() != null) {
                                LinearLayout parent = (LinearLayout) button.getParent();

                                parent.removeView(button);
                            }

                            row.addView(button);

                            if (j < 3) i++;

                            final DashboardItem innerItem = item;
                            button.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    showItemDialog(innerItem);
                                }
                            });
                        }
                    }
                    scrollLayout.addView(row);
                }
            }

            searching = false;
        }
    }

    /**
     * Inflates the sample layout with the item's bitmap and description; the empty OK listener is
     * enough, since AlertDialog dismisses itself when one of its buttons is pressed.
     */
    public void showItemDialog(DashboardItem item) {
        AlertDialog.Builder alertDialog = new AlertDialog.Builder(MainActivity.this);
        View alertView = LayoutInflater.from(MainActivity.this).inflate(R.layout.sample, null);
        ImageView dialogImageView = alertView.findViewById(R.id.dialog_imageview);
        dialogImageView.setImageBitmap(item.image);
        TextView txtDesc = alertView.findViewById(R.id.txtDesc);
        txtDesc.setText(item.description);

        alertDialog.setView(alertView);
        alertDialog.setNegativeButton(" OK ",
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                    }
                });

        alertDialog.show();
    }

    public void showMainScreen() {
        // State 2 is set before loading starts, so Back during the load already takes the grid
        // branch, where buttonsById may still be null.
        screenState = 2;
        new LoadTask().execute("");
    }

    public void showMenu() {
        // Both ads are built only on the first call; later calls, such as after the interstitial
        // closes, just rebuild the menu view.
        if (bannerAd == null) {
            RequestConfiguration.Builder configBuilder = MobileAds.getRequestConfiguration().toBuilder();
            configBuilder.setMaxAdContentRating("G");
            MobileAds.setRequestConfiguration(configBuilder.build());
            bannerAd = new AdView(this);
            // The AdView exists at once so LoadTask can attach it, while its size, unit id and
            // first load wait for the initialization callback.
            MobileAds.initialize(this, status -> {
                bannerAd.setAdSize(AdSize.BANNER);
                bannerAd.setAdUnitId("YOUR_BANNER_AD_UNIT_ID");
                bannerAd.loadAd(new AdRequest.Builder().build());
            });
        }
        if (this.interstitialAd == null) {
            interstitialAd = new InterstitialAd(this);
            interstitialAd.setAdUnitId("YOUR_INTERSTITIAL_AD_UNIT_ID");
            // Closing the interstitial is how the grid-to-menu path ends when the ad was shown,
            // since AdTask then skips showMenu.
            interstitialAd.setAdListener(new AdListener() {
                @Override
                public void onAdClosed() {
                    // Closing the interstitial rebuilds the menu.
                    MainActivity.this.showMenu();
                }
            });

            interstitialAd.loadAd(new AdRequest.Builder().build());
        }
        screenState = 1;
        setContentView(R.layout.menu);

        Button revokeButton = findViewById(R.id.revokeButton);
        revokeButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                consentManager.showConsentDialog("REVOKE", "YES, Continue.", false);
            }
        });

        Button btStart = findViewById(R.id.btStart);
        btStart.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                new AdTask().execute("");
            }
        });
        Button btClose = findViewById(R.id.btFechar);
        btClose.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // finish closes the activity, and the framework then calls onDestroy once.
                finish();
            }
        });

        Button btShare = findViewById(R.id.btShare);
        btShare.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                Intent sharingIntent = new Intent(Intent.ACTION_SEND);
                sharingIntent.setType("text/plain");
                String shareBody = "Try Car Dashboard Light App. \nhttps://play.google.com/store/apps/details?id=setget.cardashboard";
                sharingIntent.putExtra(Intent.EXTRA_SUBJECT, "Car Dashboard Light");
                sharingIntent.putExtra(Intent.EXTRA_TEXT, shareBody);
                startActivity(Intent.createChooser(sharingIntent,
                        "https://play.google.com/store/apps/details?id=setget.cardashboard"));
            }
        });
    }

    public void showSplashScreen() {
        this.screenState = 3;
        setContentView(R.layout.loading);
    }

    @Override
    public void onBackPressed() {
        // In state 3, during the splash or while the interstitial is up, neither branch runs and
        // super.onBackPressed is never called, so Back is ignored.
        if (this.screenState == 1) {
            this.finish();
        } else if (this.screenState == 2) {
            // The map is dropped so the next LoadTask builds fresh buttons. The AdTask then shows
            // the splash, followed by either the interstitial or the menu. While the grid is still
            // loading, LoadTask has not made the map yet.
            if (this.buttonsById != null) this.buttonsById.clear();
            this.buttonsById = null;
            new AdTask().execute("");
        }

    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // A window feature has to be requested before any content is set; every setContentView
        // here comes later, from showMenu or the tasks.
        requestWindowFeature(Window.FEATURE_NO_TITLE);

        this.consentManager = new ConsentManager(this);

        this.consentManager.checkConsent();
    }

    @Override
    protected void onDestroy() {
        Runtime.getRuntime().gc();
        super.onDestroy();
        super.finish();
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    class AdTask extends AsyncTask<String, Void, String> {
        /**
         * Copied from screenState in the constructor because onPreExecute's showSplashScreen
         * changes screenState to 3 before doInBackground runs.
         */
        public int mode = 1;

        public AdTask() {
            mode = screenState;
        }

        @Override
        protected void onPreExecute() {
            showSplashScreen();
        }

        @Override
        protected String doInBackground(String... params) {
            try {
                Thread.sleep(mode == 1 ? 1200 : 2000);
            } catch (InterruptedException e) {
            }
            return null;
        }

        @Override
        protected void onPostExecute(String result) {
            if (mode == 1) {
                MainActivity.this.showMainScreen();
            } else {
                // The interstitial is shown instead of the menu only while it is still pending and
                // loaded. Otherwise the menu is shown directly.
                if (interstitialPending && interstitialAd.isLoaded()) {
                    interstitialPending = false;
                    // screenState stays 3 while the ad is up, so Back is ignored until onAdClosed
                    // calls showMenu.
                    interstitialAd.show();
                } else {
                    showMenu();
                }
            }
        }
    }
}
