/*
 * Lists classmates from the local database once a stored login id of at least 1 exists; otherwise
 * it shows the login prompt. Each change of the search text reruns the query with that text and
 * rebuilds the adapter. Tapping a row opens Details with that row's ID. run() empties the table,
 * refills it through XMLData and then messages the handler, which refreshes the list.
 */
package fenteno.mobile.fenteno.de.abi92;

import android.app.ProgressDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v7.app.AppCompatActivity;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.SimpleAdapter;

import java.util.ArrayList;
import java.util.HashMap;

public class JahrgangActivity extends AppCompatActivity implements Runnable
{	
private ProgressDialog _dialog;
private SimpleAdapter sa;
private ArrayList<HashMap<String, Object>> list = null;
private XMLData xml = null;
private DataHelper dh = null;
private ConnectivityManager connec;
private ListView view = null;
private ArrayAdapter<String> adapter;
public EditText m_Search;
public HashMap<String, Object> item = new HashMap<String, Object>();
private String m_Filter = "";

/**
 * Handles the message sent at the end of run() on the thread that created the activity, so the
 * list view is updated from that thread.
 */
private Handler handler = new Handler()
{
public void handleMessage(Message msg)
{
	_dialog.dismiss();
	getData();
	showData();
}
};

@Override
protected void onCreate(Bundle savedInstanceState)
{
	super.onCreate(savedInstanceState);
	setContentView(R.layout.activity_jahrgang);
	setTitle("Unser Jahrgang");
	getSupportActionBar().setDisplayHomeAsUpEnabled(true);
	
	SharedPreferences pref = getSharedPreferences("abi92", MODE_PRIVATE);
	int id = pref.getInt("id", 0);
	if (id < 1)
	{
		setContentView(R.layout.activity_pleaselogin);
		// Returning here leaves dh null, so the lifecycle methods below skip closing.
		return;
	}
	
	dh = new DataHelper(this);

	view = findViewById(R.id.list);
	view.requestFocus();
	
	getData();
	showData();
	
	view.setOnItemClickListener(new ListView.OnItemClickListener()
	{
			public void onItemClick(AdapterView<?> a, View v, int position, long id)
			{
				Intent detailsPage = new Intent(getApplicationContext(), Details.class);
				// position indexes the same list the current adapter was built from, because
				// showData replaces both together.
				item = list.get(position);
				detailsPage.putExtra("ID", item.get("ID").toString());
				startActivityForResult(detailsPage, 0);
			}
	});

	m_Search = findViewById(R.id.button_search);
	m_Search.addTextChangedListener(new TextWatcher()
	{
		public void afterTextChanged(Editable s)
		{
		}
		
		public void beforeTextChanged(CharSequence s, int start, int count, int after)
		{
		}
		
		public void onTextChanged(CharSequence s, int start, int before, int count)
		{
			// Every keystroke queries the database again, with no delay.
			m_Filter = m_Search.getText().toString();
			getData();
			showData();
		}
	});
}

@Override
public void run()
{
	xml = new XMLData(this, _dialog);
	dh.deleteAll();
	xml.insertData();
	_dialog.dismiss();
	handler.sendEmptyMessage(0);
}

private void getData()
{
	try
	{
		list = dh.getList(m_Filter);
	}
	catch(Exception e)
	{
		System.out.println("####: getData() ERROR!!! " + e.getMessage());
	}
}

private void showData()
{
	// If the first query failed, list is still null and the view gets no adapter.
	if (list == null)
	{
		return;
	}
	
	// Keys map to views by position: CompleteName to R.id.Name, and Klasse, EMail and Mobil to
	// their same-named ids.
	sa = new SimpleAdapter(this, list, R.layout.list_item, new String[]{"CompleteName", "Klasse", "EMail", "Mobil"},
		new int[]{R.id.Name, R.id.Klasse, R.id.EMail, R.id.Mobil});
	
	view.setAdapter(sa);
}

/**
 * onStop closed the database, so a fresh helper is opened on return. The null check stops one from
 * being opened in the logged-out case, where none was created.
 */
@Override
public void onRestart()
{
	super.onRestart();
	if(this.dh != null)
	{
		this.dh = new DataHelper(this);
	}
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
public void onDestroy()
{
	super.onDestroy();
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
