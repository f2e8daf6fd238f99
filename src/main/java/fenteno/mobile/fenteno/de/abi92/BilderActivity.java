/*
 * Shows the pictures screen only when a login has stored an id of at least 1 in the private
 * "abi92" preferences. Otherwise it shows the login prompt layout.
 */
package fenteno.mobile.fenteno.de.abi92;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;

public class BilderActivity extends AppCompatActivity
{	
@Override
protected void onCreate(Bundle savedInstanceState)
{
		super.onCreate(savedInstanceState);
		setTitle("Bilder");
		
		SharedPreferences pref = getSharedPreferences("abi92", MODE_PRIVATE);
		// A missing id reads as 0, which counts as logged out.
		int id = pref.getInt("id", 0);
		if (id < 1)
		{
			setContentView(R.layout.activity_pleaselogin);
		}
		else
		{
			setContentView(R.layout.activity_bilder);
		}
   
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
}
}
