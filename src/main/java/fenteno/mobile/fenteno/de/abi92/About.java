package fenteno.mobile.fenteno.de.abi92;

import android.app.Activity;
import android.os.Bundle;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.Calendar;

public class About extends Activity {
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.about);
		
		ImageView image = findViewById(R.id.image);
		image.setMaxWidth(100);
		image.setImageResource(R.drawable.abi92);

		Calendar nowCal = Calendar.getInstance();	 
		TextView about_copyright = findViewById(R.id.about_copyright);
		about_copyright.setText("V1.4" +"\n" + "\u00a9 " + "2000-" + String.valueOf(nowCal.get(Calendar.YEAR)) + " Erika Beispiel, klassentreffen.example");
	}
}
