/*
 * Lets the user sign in, with the username and password fields prefilled from the private "abi92"
 * preferences. The button calls run() directly on the click thread, which asks XMLData.login for
 * an id. A positive id stores user, password and id. Any other result keeps the user, blanks the
 * password and stores id 0, which the other screens read as logged out.
 */
package fenteno.mobile.fenteno.de.abi92;

import android.app.ProgressDialog;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

public class LoginActivity extends AppCompatActivity implements Runnable
{
	private TextView mUserView;
	private EditText mPasswordView;
	private ProgressDialog _dialog;
	private XMLData xml;

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_login);
		
		// Set up the login form.
		SharedPreferences pref = getSharedPreferences("abi92", MODE_PRIVATE);
		mUserView = findViewById(R.id.username);
		mPasswordView = findViewById(R.id.password);
		
		Button mSignInButton = findViewById(R.id.button_anmelden);
		mSignInButton.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View view)
			{
				run();
			}
		});
		
		mUserView.setText(pref.getString("user", ""));
		mPasswordView.setText(pref.getString("password", ""));
	}
	
	private Handler handler = new Handler()
	{
		public void handleMessage(Message msg)
		{
		}
	};
	
	@Override
	public void run()
	{
		xml = new XMLData(this, _dialog);
		int id = 0;
		SharedPreferences.Editor editor;
		id = xml.login(mUserView.getText().toString(), mPasswordView.getText().toString());
		if(id > 0)
		{
			Toast.makeText(getApplicationContext(), "Anmeldung erfolgreich!", Toast.LENGTH_SHORT).show();
			editor = getSharedPreferences("abi92", MODE_PRIVATE).edit();
			editor.putString("user", mUserView.getText().toString());
			editor.putString("password", mPasswordView.getText().toString());
			editor.putInt("id", id);
			// commit writes before returning, so screens opened afterwards read the new id.
			editor.commit();
		}
		else
		{
			Toast.makeText(getApplicationContext(), "Fehler bei der Anmeldung!", Toast.LENGTH_SHORT).show();
			editor = getSharedPreferences("abi92", MODE_PRIVATE).edit();
			editor.putString("user", mUserView.getText().toString());
			editor.putString("password", "");
			editor.putInt("id", 0);
			editor.commit();
		}
		handler.sendEmptyMessage(0);
	}
	
	/**
	 * Releases the XMLData created by the last login attempt; none exists if the button was never
	 * pressed.
	 */
	@Override
	public void onStop()
	{
		super.onStop();
		if(this.xml != null)
		{
			this.xml.close();
		}
	}
	
	@Override
	public void onDestroy()
	{
		super.onDestroy();
		if(this.xml != null)
		{
			this.xml.close();
		}
	}
	
	@Override
	public void onDetachedFromWindow()
	{
		 super.onDetachedFromWindow();
		 if(this.xml != null)
		 {
			 this.xml.close();
		 }
	}
}
