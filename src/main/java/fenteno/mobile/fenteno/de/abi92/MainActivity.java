/*
 * Main screen of the app: a toolbar, a navigation drawer whose entries open the other screens, an
 * options menu, and a mail button behind a snackbar. The update menu entry runs only when the
 * "abi92" preferences hold a login id of at least 1. After confirmation it shows a non-cancelable
 * horizontal progress dialog and starts a thread running this activity's run(). That method
 * empties the local store through DataHelper and refills it through XMLData, which advances the
 * dialog. The DataHelper is opened in onCreate and onRestart and closed from onStop, onDestroy and
 * onDetachedFromWindow.
 */
package fenteno.mobile.fenteno.de.abi92;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.StrictMode;
import android.support.design.widget.FloatingActionButton;
import android.support.design.widget.NavigationView;
import android.support.design.widget.Snackbar;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBarDrawerToggle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import java.util.HashMap;

public class MainActivity extends AppCompatActivity implements Runnable, NavigationView.OnNavigationItemSelectedListener {

    /**
     * Local store handle. onStop closes it, so onRestart opens a fresh one before the activity is
     * visible again, and run() needs it open when it clears and refills the data.
     */
    private DataHelper dh = null;
    private XMLData xml = null;
    public EditText m_Search;
    public HashMap<String, Object> item = new HashMap<String, Object>();
    /**
     * Created anew on each confirmed update and handed to XMLData, which sets its maximum to the
     * row count and steps it once per row.
     */
    private ProgressDialog _dialog;
    private ConnectivityManager connec;

    /**
     * Bound to the thread that builds the activity, so the empty message sent at the end of run()
     * is handled there; it ignores the message content and dismisses the progress dialog.
     */
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            _dialog.dismiss();

        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        Toolbar toolbar = findViewById(R.id.toolbar);
        toolbar.requestFocus();
        setSupportActionBar(toolbar);

        setTitle("Abi92-Revival");
        FloatingActionButton fab = findViewById(R.id.fab);
        fab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Snackbar.make(view, "Mail an Max", Snackbar.LENGTH_LONG)
                        .setAction("Mail senden", new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                sendMail();
                            }
                        }).show();
            }
        });

        DrawerLayout drawer = findViewById(R.id.drawer_layout);
        ActionBarDrawerToggle toggle = new ActionBarDrawerToggle(
                this, drawer, toolbar, R.string.navigation_drawer_open, R.string.navigation_drawer_close);
        drawer.setDrawerListener(toggle);
        toggle.syncState();

        NavigationView navigationView = findViewById(R.id.nav_view);
        navigationView.setNavigationItemSelectedListener(this);
        connec = (ConnectivityManager) getSystemService(CONNECTIVITY_SERVICE);
        NetworkInfo mobile = connec.getNetworkInfo(ConnectivityManager.TYPE_MOBILE), wifi = connec.getNetworkInfo(ConnectivityManager.TYPE_WIFI); // null where the device lacks that network
        // Only warns: the connected branch is empty, so with no mobile or Wi-Fi link (neither
        // CONNECTED nor CONNECTING) a toast appears and startup goes on anyway.
        if ((mobile != null && (mobile.getState() == NetworkInfo.State.CONNECTED || mobile.getState() == NetworkInfo.State.CONNECTING)) || (wifi != null && (wifi.getState() == NetworkInfo.State.CONNECTING || wifi.getState() == NetworkInfo.State.CONNECTED))) {
        } else {
            Toast.makeText(getApplicationContext(), "Keine Internetverbindung möglich!", Toast.LENGTH_SHORT).show();
        }

        // Lifts StrictMode's thread checks for the calling thread, so network and disk calls made
        // on it are not reported as policy violations.
        StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
        StrictMode.setThreadPolicy(policy);
        dh = new DataHelper(this);
    }

    /**
     * Offers a chooser of apps that handle a message/rfc822 ACTION_SEND with recipient, subject
     * and body filled in; if no app can take it, a toast says so instead of the activity failing.
     */
    private void sendMail() {
        Intent emailIntent = new Intent(Intent.ACTION_SEND);
        emailIntent.setType("message/rfc822");
        emailIntent.putExtra(Intent.EXTRA_EMAIL, new String[]{"webmaster@klassentreffen.example"}); // recipients
        emailIntent.putExtra(Intent.EXTRA_SUBJECT, "Frage zu Abi92-Revival");
        emailIntent.putExtra(Intent.EXTRA_TEXT, "Her mit eurem Text...");

        try {
            startActivity(Intent.createChooser(emailIntent, "Send mail..."));
        } catch (ActivityNotFoundException ex) {
            Toast.makeText(this, "Kein E-Mail-Client gefunden!", Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Back first closes an open drawer; only with the drawer closed does it leave the activity.
     */
    @Override
    public void onBackPressed() {
        DrawerLayout drawer = findViewById(R.id.drawer_layout);
        if (drawer.isDrawerOpen(GravityCompat.START)) {
            drawer.closeDrawer(GravityCompat.START);
        } else {
            super.onBackPressed();
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.main, menu);
        return true;
    }

    /**
     * Settings opens the login screen, info the about screen, ende closes this activity and update
     * starts the full resync; any other item goes to the default handling.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        int id = item.getItemId();

        if (id == R.id.action_settings) {
            Intent i = new Intent(getApplicationContext(), LoginActivity.class);
            startActivityForResult(i, 0);
            return true;
        } else if (id == R.id.info) {
            Intent i = new Intent(getApplicationContext(), About.class);
            startActivity(i);
        }  else if (id == R.id.ende) {
            finish();
        } else if (id == R.id.update) {

            SharedPreferences shared = getSharedPreferences("abi92", MODE_PRIVATE);
            // A stored id below 1, including the default 0 when nothing was saved, means no valid
            // login, so the update is refused with a toast and false.
            int myid = shared.getInt("id", 0);

            if( myid < 1) {
                Toast.makeText(getApplicationContext(), "Bitte erst die korrekten Anmeldedaten hinterlegen!", Toast.LENGTH_SHORT).show();
                return false;
            }


            new AlertDialog.Builder(this)
                    .setTitle("Update-Bestätigung")
                    .setMessage("Möchten Sie jetzt ein vollständiges Update durchführen?")
                    .setIcon(android.R.drawable.ic_dialog_alert)
                    .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int whichButton) {
                            // Non-cancelable so the user cannot dismiss it while the resync runs;
                            // XMLData fills in its maximum later.
                            _dialog = new ProgressDialog(MainActivity.this);
                            _dialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
                            _dialog.setTitle("Bitte warten...");
                            _dialog.setMessage("Laden...");

                            _dialog.setCancelable(false);
                            _dialog.show();



                            // The thread executes this activity's run() away from the UI thread.
                            Thread thread = new Thread(MainActivity.this);
                            thread.start();
                        }
                    })
                    .setNegativeButton(android.R.string.no, null).show();

            return true;

        }

        return super.onOptionsItemSelected(item);
    }

   /**
    * Each drawer entry starts its screen with request code 0; the drawer is closed afterwards
    * whatever was chosen, and true marks the item as handled.
    */
   @Override
    public boolean onNavigationItemSelected(MenuItem item) {
        // Handle navigation view item clicks here.
        int id = item.getItemId();

        if (id == R.id.nav_jahrgang) {
            Intent i = new Intent(getApplicationContext(), JahrgangActivity.class);
            startActivityForResult(i, 0);

        } else if (id == R.id.nav_meinedaten) {
            Intent i = new Intent(getApplicationContext(), MeineDatenActivity.class);
            startActivityForResult(i, 0);

        } else if (id == R.id.nav_bilder) {
            Intent i = new Intent(getApplicationContext(), BilderActivity.class);
            startActivityForResult(i, 0);

        } else if (id == R.id.nav_ueber) {
            Intent i = new Intent(getApplicationContext(), UeberActivity.class);
            startActivityForResult(i, 0);
        }



        DrawerLayout drawer = findViewById(R.id.drawer_layout);
        drawer.closeDrawer(GravityCompat.START);
        return true;
    }

    /**
     * Order matters: the old local rows are deleted before insertData downloads and inserts the
     * new set, so the store ends up holding only the freshly received rows.
     */
    public void run() {

        xml = new XMLData(this, _dialog);
        dh.deleteAll();
        xml.insertData();

        _dialog.dismiss();
        handler.sendEmptyMessage(0);

    }



    /**
     * onStop closed the store, so a returning activity needs a new DataHelper.
     */
    @Override
    public void onRestart() {
        super.onRestart();
        dh = new DataHelper(this);
    }

    /**
     * All three teardown hooks close the store; the null check covers a store that was never
     * opened.
     */
    @Override
    public void onStop() {
        super.onStop();
        if(dh != null) dh.closeDB();
    }    @Override

    public void onDestroy() {
        super.onDestroy();
        if(dh != null) dh.closeDB();
    }    @Override

    public void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        if(dh != null) dh.closeDB();
    }

}
