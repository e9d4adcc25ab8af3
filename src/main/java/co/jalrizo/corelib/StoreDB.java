package co.jalrizo.corelib;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.ArrayList;
import java.util.HashMap;

/**
 * The app's persistent store: accounts, user preferences, config, favourites, call log and
 * messages. Callers always load and save each kind as a whole, so each is kept as the Java
 * serialised form of that whole object (hence the fixed serialVersionUIDs of the stored
 * classes), one column of the single row that insertDummyRow creates; every insert replaces
 * the column's previous value.
 * Used from the main thread and the engine thread (SaveCallLog), so the methods are
 * synchronized and the database stays open until the last open is closed.
 */
public class StoreDB
{
	private static final String TAG = "StoreDB";
	private static final String DATABASE_NAME = "store.db";
	private static final int DATABASE_VERSION = 1;

	private static final String TABLE_STORE = "store";
	private static final String COLUMN_ID = "_id";
	private static final String COLUMN_RECENTS = "recents";
	private static final String COLUMN_MESSAGES = "messages";
	private static final String COLUMN_FAVORITES = "favorites";
	private static final String COLUMN_CONFIG = "config";
	private static final String COLUMN_PROFILES = "profiles";
	private static final String COLUMN_PREFS = "prefs";
	/**
	 * The key of the only row. Every query and update names it, so insertDummyRow must have run
	 * before any Put stores data.
	 */
	private static final String ROW_ID = "1";

	private static class DBHelper extends SQLiteOpenHelper
	{
		DBHelper(Context context)
		{
			super(context, DATABASE_NAME, null, DATABASE_VERSION);
		}

		@Override
		public void onCreate(SQLiteDatabase db)
		{
			db.execSQL("CREATE TABLE " + TABLE_STORE + " (" + COLUMN_ID + " INTEGER PRIMARY KEY, "
					+ COLUMN_RECENTS + " BLOB, " + COLUMN_MESSAGES + " BLOB, " + COLUMN_FAVORITES + " BLOB, "
					+ COLUMN_CONFIG + " BLOB, " + COLUMN_PROFILES + " BLOB, " + COLUMN_PREFS + " BLOB)");
		}

		@Override
		public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion)
		{
		}
	}

	private DBHelper mHelper;
	private SQLiteDatabase mDatabase;
	/**
	 * Number of opens not yet closed, over all threads.
	 */
	private int mOpenCount = 0;

	public StoreDB(Context context)
	{
		mHelper = new DBHelper(context);
	}

	/**
	 * Each open reuses the helper's shared database and adds one to the count; a close must follow
	 * it.
	 */
	public synchronized void openWrite()
	{
		mDatabase = mHelper.getWritableDatabase();
		mOpenCount++;
	}

	public synchronized void openRead()
	{
		mDatabase = mHelper.getReadableDatabase();
		mOpenCount++;
	}

	/**
	 * Every open is paired with a close in a finally block, also on threads that overlap, so
	 * the database is only closed when no one else still has it open.
	 */
	public synchronized void close()
	{
		// A close with no open left does nothing, so the count never drops below zero. Example:
		// two threads open (count 2); the first close leaves 1 and the database open.
		if (mOpenCount > 0 && --mOpenCount == 0) {
			mHelper.close();
			mDatabase = null;
		}
	}

	/** Creates the one row the inserts update, unless an earlier start made it already. */
	public synchronized void insertDummyRow()
	{
		ContentValues values = new ContentValues();
		// ROW_ID as a number, to match the INTEGER PRIMARY KEY column.
		values.put(COLUMN_ID, Integer.valueOf(ROW_ID));
		// CONFLICT_IGNORE makes this a no-op when row 1 exists, so data stored by an earlier start
		// is kept.
		mDatabase.insertWithOnConflict(TABLE_STORE, null, values, SQLiteDatabase.CONFLICT_IGNORE);
	}

	public synchronized void insertRecents(ArrayList<CallSummary> recents) throws Exception
	{
		Put(COLUMN_RECENTS, recents);
	}

	/**
	 * Each getter returns Object; callers cast it to the type the matching insert stored.
	 */
	public synchronized Object getRecents() throws Exception
	{
		return Get(COLUMN_RECENTS);
	}

	public synchronized void insertMessages(ArrayList<MessageSummary> messages) throws Exception
	{
		Put(COLUMN_MESSAGES, messages);
	}

	public synchronized Object getMessages() throws Exception
	{
		return Get(COLUMN_MESSAGES);
	}

	public synchronized void insertFavorites(HashMap<Integer, ImageInfo> favorites) throws Exception
	{
		Put(COLUMN_FAVORITES, favorites);
	}

	public synchronized Object getFavorites() throws Exception
	{
		return Get(COLUMN_FAVORITES);
	}

	public synchronized void insertConfig(Config config) throws Exception
	{
		Put(COLUMN_CONFIG, config);
	}

	public synchronized Object getConfig() throws Exception
	{
		return Get(COLUMN_CONFIG);
	}

	public synchronized void insertSIPProfiles(ArrayList<Profile> profiles) throws Exception
	{
		Put(COLUMN_PROFILES, profiles);
	}

	public synchronized Object getSIPProfiles() throws Exception
	{
		return Get(COLUMN_PROFILES);
	}

	public synchronized void insertPrefs(UserPrefsSettings prefs) throws Exception
	{
		Put(COLUMN_PREFS, prefs);
	}

	public synchronized Object getPreferences() throws Exception
	{
		return Get(COLUMN_PREFS);
	}

	/** Replaces the column's stored object with the serialised form of data (null clears it). */
	private void Put(String column, Object data) throws Exception
	{
		ContentValues values = new ContentValues();
		if (data == null) {
			values.putNull(column);
		} else {
			ByteArrayOutputStream bytes = new ByteArrayOutputStream();
			// writeObject throws unless every object reachable from data is Serializable, and then
			// the column keeps its old value.
			ObjectOutputStream out = new ObjectOutputStream(bytes);
			out.writeObject(data);
			// Closing flushes the stream's buffer; taking the bytes before that could leave out
			// the end of the object.
			out.close();
			values.put(column, bytes.toByteArray());
		}
		// This updates and never inserts: without the row it changes 0 rows, nothing is stored,
		// and the log shows rows=0.
		int rows = mDatabase.update(TABLE_STORE, values, COLUMN_ID + " = ?", new String[] { ROW_ID });
		Log.v(TAG, "Stored " + column + " rows=" + rows);
	}

	/** The column's stored object, or null when nothing was stored yet. */
	private Object Get(String column) throws Exception
	{
		Cursor cursor = mDatabase.query(TABLE_STORE, new String[] { column }, COLUMN_ID + " = ?",
				new String[] { ROW_ID }, null, null, null);
		try {
			// No row, a column never written, and a column cleared by Put(null) all give null.
			if (!cursor.moveToFirst() || cursor.isNull(0))
				return null;
			// readObject throws if the stored class no longer matches, for example after its
			// serialVersionUID changed.
			ObjectInputStream in = new ObjectInputStream(new ByteArrayInputStream(cursor.getBlob(0)));
			try {
				return in.readObject();
			} finally {
				in.close();
			}
		} finally {
			cursor.close();
		}
	}
}
