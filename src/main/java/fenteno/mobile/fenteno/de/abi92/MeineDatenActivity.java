/*
 * Lets the logged-in member view and edit their own entry. Without a stored login id of at least 1
 * in the "abi92" preferences it only shows a please-login layout. Otherwise it fetches the entry
 * synchronously through XMLData.getSingleXMLEntry and fills twelve text fields from it. The save
 * button checks for a mobile or Wi-Fi connection, then speichern() sends all fields with the id
 * through XMLData.update and reports the result by toast. The XMLData instance, with its
 * DataHelper, is closed when the activity stops, is destroyed or detaches.
 */
package fenteno.mobile.fenteno.de.abi92;

import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.os.StrictMode;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import java.util.HashMap;

public class MeineDatenActivity extends AppCompatActivity {

    /**
     * Assigned only when the entry fetch succeeds; speichern() reads all of them, which is why the
     * save button is disabled when the fetch fails.
     */
    private EditText mName, mVorname, mTitel, mStrasse, mPLZ, mOrt, mTelefon, mTelefax, mMail, mMobil, mBeruf, mFreetext;
    private HashMap<String, String> item = new HashMap<String, String>();
    private XMLData xml;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTitle("Meine Daten");

        SharedPreferences shared = getSharedPreferences("abi92", MODE_PRIVATE);
        int myid = shared.getInt("id", 0);

        // Returning here leaves xml null, so the close hooks below skip it.
        if(myid < 1) { // falscher Login. Usr muss sich neu anmelden
            setContentView(R.layout.activity_pleaselogin);
            return;
        }

        setContentView(R.layout.activity_meine_daten);

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);


        Button btn = findViewById(R.id.button_speichern);
        btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ConnectivityManager connec = (ConnectivityManager) getSystemService(CONNECTIVITY_SERVICE);
                NetworkInfo mobile = connec.getNetworkInfo(ConnectivityManager.TYPE_MOBILE), wifi = connec.getNetworkInfo(ConnectivityManager.TYPE_WIFI); // null where the device lacks that network
                // Save is aborted only when mobile is absent or neither connected nor connecting
                // and Wi-Fi is likewise; e.g. mobile null with Wi-Fi CONNECTED makes the second
                // part false and the save goes ahead.
                if ( !(mobile != null && (mobile.getState() == NetworkInfo.State.CONNECTED || mobile.getState() == NetworkInfo.State.CONNECTING)) && (wifi == null || wifi.getState() != NetworkInfo.State.CONNECTING && wifi.getState() != NetworkInfo.State.CONNECTED)) {
                    Toast.makeText(getApplicationContext(), "Keine Internetverbindung möglich!", Toast.LENGTH_SHORT).show();
                    return;
                }
                speichern();
            }
        });

        StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
        StrictMode.setThreadPolicy(policy);
        // No progress dialog is passed, as only insertData uses one and this screen calls
        // getSingleXMLEntry and update.
        xml = new XMLData(this, null);
        // Blocks until the web service answers; the map holds either all twelve keys read below or
        // the call returns null.
        HashMap<String, String> h = xml.getSingleXMLEntry(myid);
        if( h == null) {
            Toast.makeText(getApplicationContext(), "Fehler beim Ermitteln der eigenen Daten!", Toast.LENGTH_SHORT).show();
            btn.setEnabled(false); // the fields stay unset, there is nothing to save
        } else {

                mName = findViewById(R.id.name);
                mName.setText(h.get("Name"));

                mVorname = findViewById(R.id.vorname);
                mVorname.setText(h.get("Vorname"));

                mTitel = findViewById(R.id.titel);
                mTitel.setText(h.get("Titel"));

                mStrasse = findViewById(R.id.strasse);
                mStrasse.setText(h.get("Strasse"));

                mPLZ = findViewById(R.id.plz);
                mPLZ.setText(h.get("PLZ"));

                mOrt = findViewById(R.id.ort);
                mOrt.setText(h.get("Ort"));

                mTelefon = findViewById(R.id.telefon);
                mTelefon.setText(h.get("Telefon"));

                mTelefax = findViewById(R.id.telefax);
                mTelefax.setText(h.get("Telefax"));

                mMail = findViewById(R.id.email);
                mMail.setText(h.get("eMail"));

                mMobil = findViewById(R.id.mobil);
                mMobil.setText(h.get("Mobil"));

                mBeruf = findViewById(R.id.beruf);
                mBeruf.setText(h.get("Beruf"));

                mFreetext = findViewById(R.id.freetext);
                mFreetext.setText(h.get("Freetext"));


        }


    }

    private void speichern() {

        SharedPreferences shared = getSharedPreferences("abi92", MODE_PRIVATE);
        // The id is read again from the preferences, so the entry saved is the one of the
        // currently stored login.
        int myid = shared.getInt("id", 0);

        int res = xml.update(mName.getText().toString(), mVorname.getText().toString(), mTitel.getText().toString(),
                mStrasse.getText().toString(), mPLZ.getText().toString(), mOrt.getText().toString(),
                mTelefon.getText().toString(), mTelefax.getText().toString(), mMail.getText().toString(),
                mMobil.getText().toString(), mBeruf.getText().toString(), mFreetext.getText().toString(), myid);
        // update returns 1 only when the server reply contains OKDAT; an empty reply from a failed
        // request gives 0 and the error toast.
        if( res > 0) {
            Toast.makeText(getApplicationContext(), "Update erfolgreich!", Toast.LENGTH_SHORT).show();
        } else {
            Toast.makeText(getApplicationContext(), "Fehler beim Update!", Toast.LENGTH_SHORT).show();
        }

    }

    @Override
    public void onStop() {
        super.onStop();
        // close() releases the DataHelper that XMLData opened in its constructor.
        if(xml != null) xml.close();
    }    @Override

    public void onDestroy() {
        super.onDestroy();
        if(xml != null) xml.close();
    }    @Override

    public void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        if(xml != null) xml.close();
    }
}
