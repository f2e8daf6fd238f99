/*
 * Wraps one writable SQLite database with a people table and a log table. The connection is opened
 * in the constructor and shared by every method until closeDB or deleteDB closes it. Rows come
 * back as maps keyed by column-like names. The loesch flag supports a reload: setMarked flags the
 * current rows, new inserts carry 0, and then deleteMarked drops the old set or fallbackMarked
 * drops the new one. Log entries are timestamped text read back newest first.
 */
package fenteno.mobile.fenteno.de.abi92;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteOpenHelper;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;

public class DataHelper
{
	private static final String DATABASE_NAME = "abi92db.db";
	private static final int DATABASE_VERSION = 1;
	private static final String TABLE_NAME = "abi92";
	
	private ArrayList<HashMap<String, Object>> list = null;
	/**
	 * Scratch map that getList fills for each row and replaces after each add, so consecutive rows
	 * get separate maps.
	 */
	public HashMap<String, Object> item = new HashMap<String, Object>();
	private SQLiteDatabase db;
	private Context context;
	
	private static class OpenHelper extends SQLiteOpenHelper
	{
		OpenHelper(Context context)
		{
			super(context, DATABASE_NAME, null, DATABASE_VERSION);
		}

		@Override
		public void onCreate(SQLiteDatabase db)
		{			
			String sql = "CREATE TABLE " + TABLE_NAME + " (id INTEGER PRIMARY KEY AUTOINCREMENT," +
					"Name TEXT,Vorname TEXT,Titel TEXT,Klasse TEXT,Strasse TEXT,PLZ TEXT,Ort TEXT,Telefon " +
					"TEXT,Telefax TEXT,EMail TEXT,Mobil TEXT,Beruf TEXT,Freetext TEXT,Datum TEXT, loesch INTEGER)";
			db.execSQL(sql);
			sql = "CREATE TABLE abi92log (datum DATE, entry TEXT)";
			db.execSQL(sql);
		}

		@Override
		public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion)
		{
		}
	}
	
	/**
	 * getWritableDatabase creates or opens the file here, running OpenHelper.onCreate on first
	 * use, so both tables exist before any other method runs.
	 */
	public DataHelper(Context context)
	{
		this.context = context;
		OpenHelper openHelper = new OpenHelper(this.context);
		db = openHelper.getWritableDatabase();
	}
	
	public void closeDB()
	{
		db.close();
	}
	
	/**
	 * Recreates the people table empty and leaves the log table alone. It then closes the
	 * connection, so a new DataHelper is needed before any further query.
	 */
	public void deleteDB()
	{
		String sql = "DROP TABLE IF EXISTS " + TABLE_NAME;
		db.execSQL(sql);
		sql = "CREATE TABLE " + TABLE_NAME + " (id INTEGER PRIMARY KEY AUTOINCREMENT," +
				"Name TEXT,Vorname TEXT,Titel TEXT,Klasse TEXT,Strasse TEXT,PLZ TEXT,Ort TEXT,Telefon " +
				"TEXT,Telefax TEXT,EMail TEXT,Mobil TEXT,Beruf TEXT,Freetext TEXT,Datum TEXT,loesch INTEGER)";
		db.execSQL(sql);
		this.closeDB();
	}
	
	/**
	 * Flags every current row with 1. Rows inserted afterwards carry 0, which is how deleteMarked
	 * and fallbackMarked tell old rows from new ones.
	 */
	public void setMarked()
	{
		db.execSQL("UPDATE abi92 SET loesch = 1");
	}
	
	public void deleteMarked()
	{
		db.execSQL("DELETE FROM abi92 WHERE loesch = 1");
	}
	
	/**
	 * Drops rows inserted since setMarked and unflags the older ones. The order matters: resetting
	 * the flags first would make the DELETE remove every row.
	 */
	public void fallbackMarked()
	{
		db.execSQL("DELETE FROM abi92 WHERE loesch = 0");
		db.execSQL("UPDATE abi92 SET loesch = 0");
	}
	
	/**
	 * Binds all values as parameters, so quotes in them need no escaping. SQL errors are printed
	 * and swallowed, not thrown.
	 */
	public long insert(String Name, String Vorname, String Titel, String Klasse, String Strasse, String PLZ, String Ort, String Telefon,
			String Telefax, String EMail, String Mobil, String Beruf, String Freetext, String Datum)
	{
		String sql = "Insert into " + TABLE_NAME + " (Name, Vorname, Titel, Klasse, Strasse, PLZ, Ort, Telefon, Telefax, EMail, Mobil, Beruf, Freetext, Datum, loesch)" +
				" Values (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, 0)";
		
		try{db.execSQL(sql, new Object[]{Name, Vorname, Titel, Klasse, Strasse, PLZ, Ort, Telefon, Telefax, EMail, Mobil, Beruf, Freetext, Datum});} catch(Exception e){System.out.println("########### Error: " + e.getMessage());}
		return 0;
	}
	
	public void deleteAll()
	{
		try
		{
			db.delete(TABLE_NAME, null, null);
		}
		catch(SQLiteException e)
		{
			System.out.println("####### SQLiteException: " + e.getMessage());
		}
		catch(Exception e)
		{
			System.out.println("####### Exception: " + e.getMessage());
		}
	}

	/**
	 * searchstr must not be null, and an empty string selects all rows. Otherwise "ann", for
	 * example, becomes "%ann%" and matches rows whose first name, surname, class or mobile field
	 * contains it. Like SQLite LIKE by default, the match ignores case for ASCII letters.
	 */
	public ArrayList<HashMap<String, Object>> getList(String searchstr)
	{
		String[] args = null;
		String selection = null;
		String likeargs = null;
		
		if (!searchstr.equals(""))
		{
			likeargs = "%" + searchstr + "%";
			selection = "(Vorname like ? OR Name like ? OR Klasse like ? or Mobil like ?)";
		}
		
		list = new ArrayList<HashMap<String, Object>>();
		
		if (likeargs != null)
		{
			args = new String[]{likeargs, likeargs, likeargs, likeargs}; // one per placeholder; the text may hold commas
		}
	
		try
		{
			// The column order fixes the indexes below: 0 ID, 1 Vorname, 2 Name, 3 Klasse, 4
			// EMail, 5 Mobil. Rows are sorted by class, then surname, then first name.
			Cursor c = db.query(TABLE_NAME, new String[]{"ID", "Vorname", "Name", "Klasse", "EMail", "Mobil"}, selection, args, null, null, "Klasse, Name, Vorname");
			if (c.moveToFirst())
			{
				do
				{
					item.put("ID", c.getInt(0));
					// Surname comes first, so Name "A" and Vorname "B" give "A, B".
					item.put("CompleteName", c.getString(2) + ", " + c.getString(1));
					item.put("Klasse", c.getString( 3));
					item.put("EMail", c.getString(4));
					item.put("Mobil", c.getString(5));
					list.add(item);
					item = new HashMap<String, Object>();
				}
				while(c.moveToNext());
			}
			
			if (c != null && !c.isClosed())
			{
				c.close();
			}
		}
		catch (Exception e)
		{
			System.out.println("######## getListFunction: ERROR: " + e.getMessage());
		}
		
		return list;
	}
	
	/**
	 * Returns the row's fields keyed by column name, or an empty map when no row has that id. The
	 * indexes follow the SELECT order, so Mobil is 9 and EMail is 10.
	 */
	public HashMap<String, String> getEntryByID(String id)
	{
		HashMap<String, String> r = new HashMap<String, String>();
		String sql = "SELECT Vorname, Name, Titel, Klasse, Strasse, PLZ, Ort, Telefon, Telefax, Mobil, EMail, Beruf, Freetext, Datum from " + TABLE_NAME;
		sql += " where ID = ?";
		Cursor c = db.rawQuery(sql, new String[] {id});
		if (c.moveToFirst())
		{
			try
			{
				r.put("Vorname", c.getString(0));
				r.put("Name", c.getString(1));
				r.put("Titel", c.getString(2));
				r.put("Klasse", c.getString(3));
				r.put("Strasse", c.getString(4));
				r.put("PLZ", c.getString(5));
				r.put("Ort", c.getString(6));
				r.put("Telefon", c.getString(7));
				r.put("Telefax", c.getString(8));
				r.put("Mobil", c.getString(9));
				r.put("EMail", c.getString(10));
				r.put("Beruf", c.getString(11));
				r.put("Freetext", c.getString(12));
				r.put("Datum", c.getString(13));
			}
			catch(Exception x){}
		}
		c.close();
		return r;
	}
	
	public void clearLog()
	{
		String sql = "DELETE FROM abi92log";
		db.execSQL(sql);
	}
	
	/**
	 * The fixed-width, year-first text sorts the same way as time, which getLogList relies on for
	 * its newest-first order.
	 */
	public void insertLog(String entry)
	{
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		Date d = new Date();
		String sql = "Insert into abi92log (datum, entry) Values (?, ?)";
		db.execSQL(sql, new Object[]{sdf.format(d), entry});
	}
	
	public ArrayList<HashMap<String, String>> getLogList()
	{
		SimpleDateFormat sdf = new SimpleDateFormat("dd.MM.yyyy HH:mm:ss");
		SimpleDateFormat sdf2 = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		ArrayList<HashMap<String, String>> list = new ArrayList<HashMap<String, String>>();
		HashMap<String, String> item = new HashMap<String, String>();
		Date d = new Date();
		Cursor c = null;
		
		try
		{
			// "datum, entry" is pasted into the SELECT list, so it still yields two columns: index
			// 0 datum and index 1 entry.
			c = db.query("abi92log", new String[]{"datum, entry"}, null, null, null, null, "datum desc");
			c.moveToFirst();
			
			while (c.isAfterLast() == false)
			{
				try
				{
					// If parsing fails, d keeps its last value, so the row shows the previous
					// row's time, or the time of this call for the first row.
					d = sdf2.parse(c.getString(0));	    		
				}
				catch(Exception e)
				{
					System.out.println("######## getLogListFunction: Error: " + e.getMessage());
				}
				// The year-first stored form is rewritten as day.month.year with the same time.
				item.put("Datum", sdf.format(d));
				item.put("Entry", c.getString(1));
				list.add(item);
				item = new HashMap<String, String>();
				c.moveToNext();
			}
		}
		catch(Exception e)
		{
			System.out.println("######## getLogList: Error: " + e.getMessage());
		}
		
		if (c != null && !c.isClosed())
		{
			c.close();
		}
		
		return list;
	}
}
