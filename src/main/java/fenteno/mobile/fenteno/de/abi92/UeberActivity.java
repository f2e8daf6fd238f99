/*
 * Static about screen: shows the activity_ueber layout titled "Über" and turns on the action bar's
 * up arrow.
 */
package fenteno.mobile.fenteno.de.abi92;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;

public class UeberActivity extends AppCompatActivity  {


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_ueber);
        setTitle("Über");

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
    }

}
