/*
 * Shows one person's full record. It reads the ID string from the launching intent, loads that row
 * through DataHelper and fills each text view from the returned map. The helper opened in onCreate
 * is closed from onStop, onDestroy and onDetachedFromWindow.
 */
package fenteno.mobile.fenteno.de.abi92;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.widget.TextView;

import java.util.HashMap;

public class Details extends AppCompatActivity
{
	private DataHelper dh;
	String passedID = "";
	private HashMap<String, String> item = new HashMap<String, String>();

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_details);
		setTitle("Details");
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		
		dh = new DataHelper(this);
		
		Bundle extras = this.getIntent().getExtras();
		try
		{
			// Without an extras bundle the exception is swallowed and passedID keeps its initial
			// value.
			passedID = extras.getString("ID");
		}
		catch (Exception e)
		{
		}

		item = dh.getEntryByID(passedID);

		TextView tv;
		tv = findViewById(R.id.textTitel);
		tv.setText(item.get("Titel"));

		tv = findViewById(R.id.textName);
		// Trimming removes the joining space when one name part is empty, so Vorname "" and Name
		// "B" give "B".
		tv.setText((item.get("Vorname") + " " + item.get("Name")).trim());

		tv = findViewById(R.id.textAddress);
		// Street goes on one line and postcode plus town on the next; only the town is trimmed.
		tv.setText(item.get("Strasse") + "\n" + item.get("PLZ") + " " + item.get("Ort").trim());

		tv = findViewById(R.id.labelKlasse);
		tv.setText(item.get("Klasse"));

		tv = findViewById(R.id.textTelefon);
		tv.setText(item.get("Telefon"));

		tv = findViewById(R.id.textTelefax);
		tv.setText(item.get("Telefax"));
		
		tv = findViewById(R.id.textEMail);
		tv.setText(item.get("EMail"));
		
		tv = findViewById(R.id.textMobil);
		tv.setText(item.get("Mobil"));
		
		tv = findViewById(R.id.textBeruf);
		tv.setText(item.get("Beruf"));
		
		tv = findViewById(R.id.textFreetext);
		tv.setText(item.get("Freetext"));
	}
	
	@Override
	public void onDestroy()
	{
		if(this.dh != null)
		{
			this.dh.closeDB();
		}
		super.onDestroy();
	}
	
	@Override
	public void onStop()
	{
		super.onStop();
		if(this.dh != null)
		{
			this.dh.closeDB();
		}
	}
	
	@Override
	public void onDetachedFromWindow()
	{
		 super.onDetachedFromWindow();
		 if(this.dh != null)
		 {
			 this.dh.closeDB();
		 }
	}
}
