/*
 * Serves one SQLite database through an Android content provider, with four tables: mailings,
 * participants, a dictionary of answer words and SMS gateway settings. A static UriMatcher turns
 * each URI into a match code. A URI names either a whole table or a table plus a number. getType,
 * query, insert, update and delete each switch on that code to pick the table and, for numbered
 * URIs, add a condition on the number. The nested helper builds and seeds the schema on first open
 * and migrates older files. The provider's onCreate opens one writable handle, and every later
 * call shares it. Writes notify the content resolver so that cursors tagged in query reload.
 */
package ru.ixtenix.oleg.sms.mailerdemo;

import android.content.ContentProvider;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.database.sqlite.SQLiteQueryBuilder;
import android.net.Uri;
import android.text.TextUtils;

import java.util.Calendar;

/**
 * One provider instance owns mailingsDB; every CRUD method below uses it, so none can run before
 * onCreate has assigned it.
 */
public class MailingsProvider extends ContentProvider {

	/**
	 * Column names are shared by the helper's DDL, the seed inserts and any caller building
	 * ContentValues. Changing a value only alters tables created from scratch; existing files keep
	 * their old columns unless onUpgrade alters them.
	 */
	public static final String MAILINGS_TABLE = "mailings";
	/**
	 * Each table keys on "_id", the column name Android cursor adapters require.
	 */
	public static final String MAILINGS_KEY_ID = "_id";
	public static final String MAILINGS_KEY_CREATED = "created";
	public static final String MAILINGS_KEY_NAME = "name";
	public static final String MAILINGS_KEY_EVENT_BEGIN = "event_begin";
	public static final String MAILINGS_KEY_PART_NEED = "part_need";
	public static final String MAILINGS_KEY_EVENT_NOTE = "note";
	public static final String MAILINGS_KEY_STATUS = "status";
	public static final String MAILINGS_KEY_INQ_STOP_TIME = "inq_stop";
	public static final String MAILINGS_KEY_ADD_ANSWER = "add_answer";
	public static final String MAILINGS_KEY_MESSAGE = "message";
	public static final String MAILINGS_KEY_HOW_TO_SEND = "how_to_send";

	/**
	 * participants.mailing_id holds the _id of a mailings row; the participants/# URI filters on
	 * this column.
	 */
	public static final String PARTICIPANTS_TABLE = "participants";
	public static final String PARTICIPANTS_KEY_ID = "_id";
	public static final String PARTICIPANTS_KEY_MAILING_ID = "mailing_id";
	public static final String PARTICIPANTS_KEY_FUNCTION = "function";
	public static final String PARTICIPANTS_KEY_NAME = "name";
	public static final String PARTICIPANTS_KEY_PHONE = "phone";
	public static final String PARTICIPANTS_KEY_ANSWER_TEXT = "answer_text";
	public static final String PARTICIPANTS_KEY_ANSWER_STATUS = "answer_status";
	public static final String PARTICIPANTS_KEY_GUESTS_VOICES = "guests_voices";
	public static final String PARTICIPANTS_KEY_ACTIVE = "active";

	/**
	 * Dictionary rows carry a word, an integer type and a use flag that takes WORD_USED or
	 * WORD_NOT_USED.
	 */
	public static final String DICTIONARIES_TABLE = "dictionaries";
	public static final String DICTIONARIES_KEY_ID = "_id";
	public static final String DICTIONARIES_KEY_NAME = "name";
	public static final String DICTIONARIES_KEY_TYPE = "type";
	public static final String DICTIONARIES_KEY_USE= "use";

	public static final String SMSGATEWAY_TABLE = "smsgateway";
	public static final String SMSGATEWAY_KEY_ID = "_id";
	public static final String SMSGATEWAY_KEY_NAME = "name";
	public static final String SMSGATEWAY_KEY_PHONE = "phone";
	public static final String SMSGATEWAY_KEY_LOGIN = "login";
	public static final String SMSGATEWAY_KEY_PASSWORD = "password";
	public static final String SMSGATEWAY_KEY_BALANCE = "balance";
	public static final String SMSGATEWAY_KEY_EMAIL = "email";

	/**
	 * Raising DATABASE_VERSION makes SQLiteOpenHelper call onUpgrade with the stored and new
	 * numbers on next open; the branches there test these numbers, so a bump changes which ones
	 * run.
	 */
	public static final String DATABASE_NAME = "mailings.db";
	public static final int DATABASE_VERSION = 21;

	/**
	 * Authority part of every content URI; it must equal the authority the provider is registered
	 * under, or the resolver will not route to this class.
	 */
	private static final String PROVIDER_NAME = "ru.example.sms.mailerdemo.provider";
	public static final Uri MAILINGS_URI = Uri.parse("content://" + PROVIDER_NAME + "/mailings");
	public static final Uri PARTICIPANTS_URI = Uri.parse("content://" + PROVIDER_NAME + "/participants");
	public static final Uri DICTIONARIES_URI = Uri.parse("content://" + PROVIDER_NAME + "/dictionaries");
	public static final Uri SMSGATEWAY_URI = Uri.parse("content://" + PROVIDER_NAME + "/smsgateway");

	/**
	 * Odd codes mean a whole table, and the next even code is the same table with a numeric
	 * segment. For participants the number is a mailing id, not a participant _id.
	 */
	private static final int ALL_MAILINGS = 1;
	private static final int MAILING_ID = 2;
	private static final int ALL_PARTICIPANTS = 3;
	private static final int MAILING_ID_PARTICIPANTS = 4;
	private static final int ALL_WORDS = 5;
	private static final int SINGLE_WORD = 6;
	private static final int ALL_SMSGATEWAY = 7;
	private static final int SMSGATEWAY_ID = 8;

	public static final int WORD_NOT_USED = 0;
	public static final int WORD_USED = 1;


	/**
	 * Built once per process and read by all switch statements below.
	 */
	private static final UriMatcher uriMatcher;
	static {
		// NO_MATCH is returned for any other path: "mailings/abc" or "mailings/1/x" match nothing,
		// because "#" accepts a single segment of digits only.
		uriMatcher = new UriMatcher(UriMatcher.NO_MATCH);
		uriMatcher.addURI(PROVIDER_NAME, "mailings", ALL_MAILINGS);
		uriMatcher.addURI(PROVIDER_NAME, "mailings/#", MAILING_ID);
		uriMatcher.addURI(PROVIDER_NAME, "participants", ALL_PARTICIPANTS);
		uriMatcher.addURI(PROVIDER_NAME, "participants/#", MAILING_ID_PARTICIPANTS);
		uriMatcher.addURI(PROVIDER_NAME, "dictionaries", ALL_WORDS);
		uriMatcher.addURI(PROVIDER_NAME, "dictionaries/#", SINGLE_WORD);
		uriMatcher.addURI(PROVIDER_NAME, "smsgateway", ALL_SMSGATEWAY);
		uriMatcher.addURI(PROVIDER_NAME, "smsgateway/#", SMSGATEWAY_ID);		
	}

	/**
	 * Opened in onCreate and kept for the provider's lifetime; no method here closes it.
	 */
	private SQLiteDatabase mailingsDB;

	/**
	 * Creates the four tables and their seed rows for a new file, and migrates older files in
	 * onUpgrade.
	 */
	public static class mailingsDBHelper extends SQLiteOpenHelper{

		/**
		 * The DDL strings are used only by onCreate, so only new installs get them; onUpgrade
		 * creates smsgateway from its own literal, which must be kept identical.
		 */
		private static final String CREATE_MAILINGS_TABLE = "CREATE TABLE " + MAILINGS_TABLE + " ("
				+ MAILINGS_KEY_ID + " INTEGER PRIMARY KEY AUTOINCREMENT, "
				+ MAILINGS_KEY_CREATED + " INTEGER, "
				+ MAILINGS_KEY_NAME + " TEXT, "
				+ MAILINGS_KEY_EVENT_BEGIN + " INTEGER, "
				+ MAILINGS_KEY_PART_NEED + " INTEGER, "
				+ MAILINGS_KEY_EVENT_NOTE + " TEXT, "
				+ MAILINGS_KEY_STATUS + " INTEGER, "
				+ MAILINGS_KEY_INQ_STOP_TIME + " INTEGER, "
				+ MAILINGS_KEY_ADD_ANSWER + " INTEGER, "
				+ MAILINGS_KEY_MESSAGE + " TEXT, "
				+ MAILINGS_KEY_HOW_TO_SEND + " INTEGER);";

		/**
		 * mailing_id has no FOREIGN KEY clause, so the link to mailings is kept only by the code
		 * that writes rows.
		 */
		private static final String CREATE_PARTICIPANTS_TABLE = "CREATE TABLE " + PARTICIPANTS_TABLE + " ("
				+ PARTICIPANTS_KEY_ID + " INTEGER PRIMARY KEY AUTOINCREMENT, "
				+ PARTICIPANTS_KEY_MAILING_ID + " INTEGER, "
				+ PARTICIPANTS_KEY_FUNCTION + " TEXT, "
				+ PARTICIPANTS_KEY_NAME + " TEXT, "
				+ PARTICIPANTS_KEY_PHONE + " TEXT, "
				+ PARTICIPANTS_KEY_ANSWER_TEXT + " TEXT, "
				+ PARTICIPANTS_KEY_ANSWER_STATUS + " INTEGER, "
				+ PARTICIPANTS_KEY_GUESTS_VOICES + " INTEGER, "
				+ PARTICIPANTS_KEY_ACTIVE + " INTEGER);";

		/**
		 * Dictionary and gateway ids add NOT NULL; with INTEGER PRIMARY KEY the id is assigned
		 * when omitted.
		 */
		private static final String CREATE_DICTIONARIES_TABLE = "CREATE TABLE " + DICTIONARIES_TABLE + " ("
				+ DICTIONARIES_KEY_ID + " INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, "
				+ DICTIONARIES_KEY_NAME + " TEXT, "
				+ DICTIONARIES_KEY_TYPE + " INTEGER, "
				+ DICTIONARIES_KEY_USE + " INTEGER);";

		private static final String CREATE_SMSGATEWAY_TABLE = "CREATE TABLE " + SMSGATEWAY_TABLE + " ("
				+ SMSGATEWAY_KEY_ID + " INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, "
				+ SMSGATEWAY_KEY_NAME + " TEXT, "
				+ SMSGATEWAY_KEY_PHONE + " TEXT, "
				+ SMSGATEWAY_KEY_LOGIN + " TEXT, "
				+ SMSGATEWAY_KEY_PASSWORD + " TEXT, "
				+ SMSGATEWAY_KEY_BALANCE + " INTEGER, "
				+ SMSGATEWAY_KEY_EMAIL + " TEXT);";




		public mailingsDBHelper(Context context, String name, SQLiteDatabase.CursorFactory factory, int version) {
			super(context, name, factory, version);

		}

		@Override
		public void onCreate(SQLiteDatabase _db) {
			// Tables are created before any insert, since the seed inserts below need them.
			_db.execSQL(CREATE_MAILINGS_TABLE);
			_db.execSQL(CREATE_PARTICIPANTS_TABLE);
			_db.execSQL(CREATE_DICTIONARIES_TABLE);
			_db.execSQL(CREATE_SMSGATEWAY_TABLE);

			// One ContentValues is reused for every seed row, and clear() runs between rows so
			// that keys from one row never carry over into the next.
			ContentValues cv = new ContentValues();
			cv.put(SMSGATEWAY_KEY_NAME, "smsc.ru");
			cv.put(SMSGATEWAY_KEY_PHONE, "");
			cv.put(SMSGATEWAY_KEY_LOGIN, "demo");
			cv.put(SMSGATEWAY_KEY_PASSWORD, "demo");
			// balance is declared INTEGER, but "" is not numeric, so SQLite's type affinity keeps
			// it stored as empty text.
			cv.put(SMSGATEWAY_KEY_BALANCE, "");
			cv.put(SMSGATEWAY_KEY_EMAIL, "");
			_db.insert(SMSGATEWAY_TABLE, null, cv);
			cv.clear();
			cv.put(SMSGATEWAY_KEY_NAME, "fastsms.pro");
			cv.put(SMSGATEWAY_KEY_PHONE, "");
			cv.put(SMSGATEWAY_KEY_LOGIN, "username");
			cv.put(SMSGATEWAY_KEY_PASSWORD, "password");
			cv.put(SMSGATEWAY_KEY_BALANCE, "");
			cv.put(SMSGATEWAY_KEY_EMAIL, "");
			_db.insert(SMSGATEWAY_TABLE, null, cv);
			cv.clear();						

			// Three parallel arrays are read by the same index i, so they must stay equal in
			// length (12 each). Type 1 goes with the "да" variants, 0 with "нет" and 2 with "не
			// знаю".
			String[] dict_key_name = {"да", "да, да", "да, да, да", "да, да, да, да",
					"нет", "нет, нет", "нет, нет, нет", "нет, нет, нет, нет",
					"не знаю", "не знаю, не знаю", "не знаю, не знаю, не знаю", "не знаю, не знаю, не знаю, не знаю"};
			int[] dict_key_type =  {1, 1, 1, 1,
					0, 0, 0, 0,
					2, 2, 2, 2};
			// Sized from the name array so the lengths cannot drift; every seed word starts as
			// WORD_USED.
			int[] dict_key_use = new int[dict_key_name.length];			
			for (int i=0; i < dict_key_name.length; i++) {
				dict_key_use[i] = WORD_USED;
			};

			// One insert per index. For example, i = 5 stores "нет, нет" with type 0 and use 1.
			for (int i=0; i < dict_key_name.length; i++) {
				cv.clear();
				cv.put(DICTIONARIES_KEY_NAME, dict_key_name[i]);
				cv.put(DICTIONARIES_KEY_TYPE, dict_key_type[i]);
				cv.put(DICTIONARIES_KEY_USE, dict_key_use[i]);
				_db.insert(DICTIONARIES_TABLE, null, cv);
			}

			// Первоначальные данные для рассылки
			Calendar testTime = Calendar.getInstance();
			// Zeroing seconds and milliseconds makes the stored instant a whole minute, e.g.
			// 10:15:42.317 becomes 10:15:00.000. All four sample mailings share this value for
			// created, event_begin and inq_stop.
			testTime.set(Calendar.MILLISECOND, 0);
			testTime.set(Calendar.SECOND, 0);
			cv.clear();
			cv.put(MAILINGS_KEY_NAME, "Название события 1");
			cv.put(MAILINGS_KEY_CREATED, testTime.getTimeInMillis());
			cv.put(MAILINGS_KEY_EVENT_BEGIN, testTime.getTimeInMillis());
			// how_to_send is not put here, so on a new install the four sample mailings have NULL
			// in that column; the upgrade path instead back-fills MAILINGS_OPSOS.
			cv.put(MAILINGS_KEY_PART_NEED, 0);
			cv.put(MAILINGS_KEY_EVENT_NOTE, "примечание 1");
			// The status and add-answer constants are static fields of the outer class, reachable
			// from this static nested class.
			cv.put(MAILINGS_KEY_STATUS, MAILING_STATUS_PLANED);
			cv.put(MAILINGS_KEY_INQ_STOP_TIME, testTime.getTimeInMillis());
			cv.put(MAILINGS_KEY_MESSAGE, "Текст сообщения для рассылки 1");
			cv.put(MAILINGS_KEY_ADD_ANSWER, MAILING_ADD_ANSWER_TRUE);
			_db.insert(MAILINGS_TABLE, null, cv);
			cv.clear();
			cv.put(MAILINGS_KEY_NAME, "Название события 2");
			cv.put(MAILINGS_KEY_CREATED, testTime.getTimeInMillis());
			cv.put(MAILINGS_KEY_EVENT_BEGIN, testTime.getTimeInMillis());
			cv.put(MAILINGS_KEY_PART_NEED, 0);
			cv.put(MAILINGS_KEY_EVENT_NOTE, "примечание 2");
			cv.put(MAILINGS_KEY_STATUS, MAILING_STATUS_PLANED);
			cv.put(MAILINGS_KEY_INQ_STOP_TIME, testTime.getTimeInMillis());
			cv.put(MAILINGS_KEY_MESSAGE, "Текст сообщения для рассылки 2");
			cv.put(MAILINGS_KEY_ADD_ANSWER, MAILING_ADD_ANSWER_TRUE);
			_db.insert(MAILINGS_TABLE, null, cv);
			cv.clear();
			cv.put(MAILINGS_KEY_NAME, "Название события 3");
			cv.put(MAILINGS_KEY_CREATED, testTime.getTimeInMillis());
			cv.put(MAILINGS_KEY_EVENT_BEGIN, testTime.getTimeInMillis());
			cv.put(MAILINGS_KEY_PART_NEED, 0);
			cv.put(MAILINGS_KEY_EVENT_NOTE, "примечание 3");
			cv.put(MAILINGS_KEY_STATUS, MAILING_STATUS_PLANED);
			cv.put(MAILINGS_KEY_INQ_STOP_TIME, testTime.getTimeInMillis());
			cv.put(MAILINGS_KEY_MESSAGE, "Текст сообщения для рассылки 3");
			cv.put(MAILINGS_KEY_ADD_ANSWER, MAILING_ADD_ANSWER_TRUE);
			_db.insert(MAILINGS_TABLE, null, cv);
			cv.clear();
			cv.put(MAILINGS_KEY_NAME, "Название события 4");
			cv.put(MAILINGS_KEY_CREATED, testTime.getTimeInMillis());
			cv.put(MAILINGS_KEY_EVENT_BEGIN, testTime.getTimeInMillis());
			cv.put(MAILINGS_KEY_PART_NEED, 0);
			cv.put(MAILINGS_KEY_EVENT_NOTE, "примечание 4");
			cv.put(MAILINGS_KEY_STATUS, MAILING_STATUS_PLANED);
			cv.put(MAILINGS_KEY_INQ_STOP_TIME, testTime.getTimeInMillis());
			cv.put(MAILINGS_KEY_MESSAGE, "Текст сообщения для рассылки 4");
			cv.put(MAILINGS_KEY_ADD_ANSWER, MAILING_ADD_ANSWER_TRUE);
			_db.insert(MAILINGS_TABLE, null, cv);
			cv.clear();
		}

		/**
		 * Two independent branches. Files older than 20 get the gateway table, one gateway row, a
		 * sample mailing and the how_to_send column. Any upgrade whose target is 21 adds the
		 * second gateway row. Trace: 19→21 runs both branches; 20→21 runs only the second.
		 */
		@Override
		public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
			if (oldVersion < 20){
				System.out.println("лог: обновление БД с версии < 20");
				System.out.println("лог: обновление БД с версии " + oldVersion + "на версию " + newVersion);
				int oldMailingsCount;
				// COUNT(*) always yields exactly one row; the count is only logged.
				Cursor c1count = db.rawQuery("SELECT COUNT(*) FROM mailings", null);
				if(c1count.moveToFirst()) {
					oldMailingsCount = c1count.getInt(0);
				}
				else {
					oldMailingsCount = c1count.getInt(0);
				}
				c1count.close();

				System.out.println("лог: насчитали в таблице событий: " + oldMailingsCount + " записей");

				ContentValues cv = new ContentValues();
				// Wrapping the steps in one transaction makes the table, inserts, column add and
				// back-fill commit together. If any step throws, endTransaction runs without
				// setTransactionSuccessful and everything rolls back.
				db.beginTransaction();
				try {
					// Same schema as CREATE_SMSGATEWAY_TABLE, written out as a literal.
					db.execSQL("CREATE TABLE smsgateway (_id INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, name TEXT, phone TEXT, login TEXT, password TEXT, balance INTEGER, email TEXT);");

					cv.put(SMSGATEWAY_KEY_NAME, "smsc.ru");
					cv.put(SMSGATEWAY_KEY_PHONE, "");
					cv.put(SMSGATEWAY_KEY_LOGIN, "demo");
					cv.put(SMSGATEWAY_KEY_PASSWORD, "demo");
					cv.put(SMSGATEWAY_KEY_BALANCE, "");
					cv.put(SMSGATEWAY_KEY_EMAIL, "");
					db.insert(SMSGATEWAY_TABLE, null, cv);
					cv.clear();
					System.out.println("лог: начальные данные в таблице смсгетвей");

					// Same minute-rounded instant as in onCreate, used for all three time columns
					// of the sample row.
					Calendar testTime = Calendar.getInstance();
					testTime.set(Calendar.MILLISECOND, 0);
					testTime.set(Calendar.SECOND, 0);
					cv.clear();
					cv.put(MAILINGS_KEY_NAME, "Название события ИКС");
					cv.put(MAILINGS_KEY_CREATED, testTime.getTimeInMillis());
					cv.put(MAILINGS_KEY_EVENT_BEGIN, testTime.getTimeInMillis());
					cv.put(MAILINGS_KEY_PART_NEED, 0);
					cv.put(MAILINGS_KEY_EVENT_NOTE, "примечание к событию ИКС");
					cv.put(MAILINGS_KEY_STATUS, MAILING_STATUS_PLANED);
					cv.put(MAILINGS_KEY_INQ_STOP_TIME, testTime.getTimeInMillis());
					cv.put(MAILINGS_KEY_MESSAGE, "Текст сообщения для рассылки участникам события ИКС");
					cv.put(MAILINGS_KEY_ADD_ANSWER, MAILING_ADD_ANSWER_TRUE);
					db.insert(MAILINGS_TABLE, null, cv);
					cv.clear();

					// The column is added after the sample insert, so that row starts with NULL
					// like the older rows, and the loop below sets it.
					db.execSQL("alter table mailings add column how_to_send integer;");
					System.out.println("добавлен столбец");

					int mailingID;
					String strID;					
					// Reads every mailing id and then updates rows one at a time; the net effect
					// is that every mailing row gets how_to_send = MAILINGS_OPSOS (0).
					String queryString = "SELECT _id FROM mailings";
					Cursor cursor = db.rawQuery(queryString, null); //get our query for the id from events
					while(cursor.moveToNext()){
						// Only _id is selected, so getColumnIndex resolves to column 0.
						mailingID = cursor.getInt(cursor.getColumnIndex("_id"));
						strID = Integer.toString(mailingID);
						cv.clear();
						cv.put(MAILINGS_KEY_HOW_TO_SEND, MAILINGS_OPSOS);
						db.update(MAILINGS_TABLE, cv, "_id = ?", new String[]{strID});						
						System.out.println("лог: Обновлено событие с id: " + mailingID);		
					}
					cursor.close();
										
					db.setTransactionSuccessful();
				}
				finally {
					db.endTransaction();
				}
			}
			// Tests the target version for equality, not the old version, so this runs for any
			// upgrade ending at 21, including one already handled by the branch above.
			if(newVersion == 21){
				db.beginTransaction();
				try {					
				System.out.println("лог: обновление БД версии " + newVersion + " данными о шлюзе fastsms.pro");
				ContentValues cv = new ContentValues();

				cv.put(SMSGATEWAY_KEY_NAME, "fastsms.pro");
				cv.put(SMSGATEWAY_KEY_PHONE, "");
				cv.put(SMSGATEWAY_KEY_LOGIN, "username");
				cv.put(SMSGATEWAY_KEY_PASSWORD, "password");
				cv.put(SMSGATEWAY_KEY_BALANCE, "");
				cv.put(SMSGATEWAY_KEY_EMAIL, "");
				db.insert(SMSGATEWAY_TABLE, null, cv);
				cv.clear();
				System.out.println("лог: добавлена запись о шлюзе fastsms.pro");
				
				db.setTransactionSuccessful();
				}
				finally {
					db.endTransaction();
				}
			}
		}
	}


	// переопределяем обязательные методы
	@Override
	public String getType(Uri uri) {

		// Whole-table URIs and participants/# return dir types because they can yield many rows.
		// Single-row ids return item types, and all eight cases share one subtype.
		String type = null;
		switch (uriMatcher.match(uri)) {
		case ALL_MAILINGS:
			type = "vnd.android.cursor.dir/vnd.example.sms.mailerdemo";
			break;
		case MAILING_ID:
			type = "vnd.android.cursor.item/vnd.example.sms.mailerdemo";
			break;
		case ALL_PARTICIPANTS:
			type = "vnd.android.cursor.dir/vnd.example.sms.mailerdemo";
			break;
		case MAILING_ID_PARTICIPANTS:
			type = "vnd.android.cursor.dir/vnd.example.sms.mailerdemo";
			break;
		case ALL_WORDS:
			type = "vnd.android.cursor.dir/vnd.example.sms.mailerdemo";
			break;
		case SINGLE_WORD:
			type = "vnd.android.cursor.item/vnd.example.sms.mailerdemo";
			break;
		case ALL_SMSGATEWAY:
			type = "vnd.android.cursor.dir/vnd.example.sms.mailerdemo";
			break;
		case SMSGATEWAY_ID:
			type = "vnd.android.cursor.item/vnd.example.sms.mailerdemo";
			break;
		default:
			// Any URI the matcher rejects throws here rather than returning null.
			throw new IllegalArgumentException("Unsupported URI: " + uri);
		}
		return type;

	}

	@Override
	public boolean onCreate() {
		// getWritableDatabase runs onCreate or onUpgrade of the helper on first open, so schema
		// work happens while the provider starts.
		Context context = getContext();
		mailingsDBHelper dbHelper = new mailingsDBHelper(context, DATABASE_NAME,
				null, DATABASE_VERSION);
		mailingsDB = dbHelper.getWritableDatabase();
		return (mailingsDB == null)? false:true;
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs,
			String sortOrder) {
		// The builder gets a table and, for numbered URIs, a fixed condition. SQLiteQueryBuilder
		// ANDs that condition with the caller's selection.
		SQLiteQueryBuilder qb = new SQLiteQueryBuilder(); 
		switch (uriMatcher.match(uri)) { 
		case ALL_MAILINGS:
			qb.setTables(MAILINGS_TABLE);
			// A null or empty sortOrder falls back to "created" for mailings and "name" for the
			// other tables.
			if (TextUtils.isEmpty(sortOrder)) sortOrder = "created";
			break;
		case MAILING_ID:
			qb.setTables(MAILINGS_TABLE);
			// Segment 0 is the table name and segment 1 the digits that "#" matched, so
			// mailings/12 adds "_id=12".
			qb.appendWhere(MAILINGS_KEY_ID + "=" + uri.getPathSegments().get(1));
			if (TextUtils.isEmpty(sortOrder)) sortOrder = "created";
			break;
		case ALL_PARTICIPANTS:
			qb.setTables(PARTICIPANTS_TABLE);
			if (TextUtils.isEmpty(sortOrder)) sortOrder = "name";
			break;
		case MAILING_ID_PARTICIPANTS:
			qb.setTables(PARTICIPANTS_TABLE);
			// Filters on mailing_id, not _id, so participants/3 returns every participant of
			// mailing 3.
			qb.appendWhere(PARTICIPANTS_KEY_MAILING_ID + " = " + uri.getPathSegments().get(1));
			if (TextUtils.isEmpty(sortOrder)) sortOrder = "name";
			break;
		case ALL_WORDS:
			qb.setTables(DICTIONARIES_TABLE);
			if (TextUtils.isEmpty(sortOrder)) sortOrder = "name";
			break;
		case SINGLE_WORD:
			qb.setTables(DICTIONARIES_TABLE); 
			qb.appendWhere(DICTIONARIES_KEY_ID + "=" + uri.getPathSegments().get(1)); 
			if (TextUtils.isEmpty(sortOrder)) sortOrder = "name";
			break;
		case ALL_SMSGATEWAY:
			qb.setTables(SMSGATEWAY_TABLE);
			if (TextUtils.isEmpty(sortOrder)) sortOrder = "name";
			break;
		case SMSGATEWAY_ID:
			qb.setTables(SMSGATEWAY_TABLE); 
			qb.appendWhere(SMSGATEWAY_KEY_ID + "=" + uri.getPathSegments().get(1)); 	
			if (TextUtils.isEmpty(sortOrder)) sortOrder = "name";
			break;			

		default:
		}
		// No groupBy or having is used; projection and selectionArgs pass straight through to
		// SQLite.
		Cursor c = qb.query(
				mailingsDB, projection, selection, 
				selectionArgs, null, null, sortOrder);
		// Tags the cursor with the request URI so that notifyChange calls in insert, update and
		// delete can tell it to reload.
		c.setNotificationUri(getContext().getContentResolver(), uri); 
		return c; 	
	}          	

	/**
	 * Only whole-table URIs are accepted. The new row's URI is built from the returned id: a
	 * mailing inserted as row 7 becomes MAILINGS_URI/7.
	 */
	@Override
	public Uri insert(Uri _uri, ContentValues _initialValues) {

		long rowID;
		Uri _uriRet = null;
		switch (uriMatcher.match(_uri)){

		case ALL_MAILINGS:
			rowID = mailingsDB.insert(MAILINGS_TABLE, "", _initialValues);
			// SQLiteDatabase.insert returns -1 on failure; in that case nothing is notified and
			// the method returns null.
			if (rowID > 0) 
			{ 
				_uriRet = ContentUris.withAppendedId(MAILINGS_URI, rowID); 
				getContext().getContentResolver().notifyChange(_uriRet, null);
			} 
			break;
		case ALL_PARTICIPANTS:
			rowID = mailingsDB.insert(PARTICIPANTS_TABLE, "", _initialValues);
			if (rowID > 0) 
			{ 
				_uriRet = ContentUris.withAppendedId(PARTICIPANTS_URI, rowID); 
				getContext().getContentResolver().notifyChange(_uriRet, null);
			} 
			break;

		case ALL_WORDS:
			rowID = mailingsDB.insert(DICTIONARIES_TABLE, "", _initialValues);
			if (rowID > 0) 
			{ 
				_uriRet = ContentUris.withAppendedId(DICTIONARIES_URI, rowID); 
				ContentResolver cr = getContext().getContentResolver();
				cr.notifyChange(_uriRet, null);
			} 
			break;

		case ALL_SMSGATEWAY:
			rowID = mailingsDB.insert(SMSGATEWAY_TABLE, "", _initialValues);
			if (rowID > 0) 
			{ 
				_uriRet = ContentUris.withAppendedId(SMSGATEWAY_URI, rowID); 
				getContext().getContentResolver().notifyChange(_uriRet, null);
			} 
			break;			
		// Numbered URIs such as mailings/5 fall here, so inserting through them throws.
		default: throw new SQLException("Failed to insert row into " + _uri);
		}
		return _uriRet;
	}

	/**
	 * Numbered URIs fix the row or mailing id and keep the caller's where clause inside
	 * parentheses. For example, mailings/4 with where "status = ?" becomes "_id=4 AND (status =
	 * ?)", and an OR inside the caller's clause cannot widen the id limit. Returns the number of
	 * rows removed.
	 */
	@Override
	public int delete(Uri uri, String where, String[] whereArgs) {

		int count = 0; 
		String ID = "";
		switch (uriMatcher.match(uri)){
		case ALL_MAILINGS: 
			// A null where on a whole-table URI deletes every row of that table.
			count = mailingsDB.delete(MAILINGS_TABLE, where, whereArgs);
			getContext().getContentResolver().notifyChange(uri, null);
			break;
		case MAILING_ID: 
			ID = uri.getPathSegments().get(1); 
			count = mailingsDB.delete(MAILINGS_TABLE, MAILINGS_KEY_ID + "=" + ID + 
					(!TextUtils.isEmpty(where) ? " AND (" + where + ')' : ""), whereArgs); 
			getContext().getContentResolver().notifyChange(uri, null);
			break;	
		case ALL_PARTICIPANTS:
			count = mailingsDB.delete(PARTICIPANTS_TABLE, where, whereArgs);
			getContext().getContentResolver().notifyChange(uri, null);
			break;
		case MAILING_ID_PARTICIPANTS: 
			ID = uri.getPathSegments().get(1);
			// Removes all participants of the given mailing in one call.
			count = mailingsDB.delete(PARTICIPANTS_TABLE, PARTICIPANTS_KEY_MAILING_ID + "=" + ID + 
					(!TextUtils.isEmpty(where) ? " AND (" + where + ')' : ""), whereArgs); 
			getContext().getContentResolver().notifyChange(uri, null);
			break;
		case ALL_WORDS:
			count = mailingsDB.delete(DICTIONARIES_TABLE, where, whereArgs);
			break;
		case SINGLE_WORD: 
			ID = uri.getPathSegments().get(1);
			count = mailingsDB.delete(DICTIONARIES_TABLE, DICTIONARIES_KEY_ID + " = " + ID + 
					(!TextUtils.isEmpty(where) ? " AND (" + where + ')' : ""), whereArgs);
			break;
		case ALL_SMSGATEWAY:
			count = mailingsDB.delete(SMSGATEWAY_TABLE, where, whereArgs);
			getContext().getContentResolver().notifyChange(uri, null);
			break;
		case SMSGATEWAY_ID: 
			ID = uri.getPathSegments().get(1); 
			count = mailingsDB.delete(SMSGATEWAY_TABLE, SMSGATEWAY_KEY_ID + "=" + ID + 
					(!TextUtils.isEmpty(where) ? " AND (" + where + ')' : ""), whereArgs); 
			getContext().getContentResolver().notifyChange(uri, null);
			break;	
		default: throw new IllegalArgumentException("Unsupported URI: " + uri);

		}
		// Runs after the switch for every matched URI, including the dictionary cases that send no
		// notice inside the switch.
		getContext().getContentResolver().notifyChange(uri, null);
		return count;
	}

	/**
	 * Builds its condition like delete: a fixed id or mailing_id test, then the caller's selection
	 * in parentheses. It returns the number of rows changed and notifies the URI once after the
	 * switch.
	 */
	@Override
	public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {

		int count = 0; 
		String ID = "";
		switch (uriMatcher.match(uri)) {
		case ALL_MAILINGS:
			count = mailingsDB.update(MAILINGS_TABLE, values, selection, selectionArgs); 
			break;
		case MAILING_ID: 
			ID = uri.getPathSegments().get(1); 
			count = mailingsDB.update(MAILINGS_TABLE, values, MAILINGS_KEY_ID + "=" + ID + 
					(!TextUtils.isEmpty(selection) ? " AND (" + selection + ')' : ""), selectionArgs); 
			break;	
		case ALL_PARTICIPANTS:
			count = mailingsDB.update(PARTICIPANTS_TABLE, values, selection, selectionArgs); 
			break;
		case MAILING_ID_PARTICIPANTS: 
			ID = uri.getPathSegments().get(1);
			// Updates every participant row of the mailing in the path, e.g. participants/3 with
			// values {active=0} affects all of mailing 3's participants.
			count = mailingsDB.update(PARTICIPANTS_TABLE, values, PARTICIPANTS_KEY_MAILING_ID + " = " + ID + 
					(!TextUtils.isEmpty(selection) ? " AND (" + selection + ')' : ""), selectionArgs);
			break;
		case ALL_WORDS: 
			count = mailingsDB.update(DICTIONARIES_TABLE, values, selection, selectionArgs); 
			break;
		case SINGLE_WORD: 
			ID = uri.getPathSegments().get(1);
			count = mailingsDB.update(DICTIONARIES_TABLE, values, DICTIONARIES_KEY_ID + " = " + ID + 
					(!TextUtils.isEmpty(selection) ? " AND (" + selection + ')' : ""), selectionArgs); 	
			break;
		case ALL_SMSGATEWAY:
			count = mailingsDB.update(SMSGATEWAY_TABLE, values, selection, selectionArgs); 
			break;
		case SMSGATEWAY_ID: 
			ID = uri.getPathSegments().get(1); 
			count = mailingsDB.update(SMSGATEWAY_TABLE, values, SMSGATEWAY_KEY_ID + "=" + ID + 
					(!TextUtils.isEmpty(selection) ? " AND (" + selection + ')' : ""), selectionArgs); 
			break;	
		default: 

			throw new IllegalArgumentException("Unknown URI " + uri);
		}
		// Observers of this exact URI are told to requery even when count is 0.
		getContext().getContentResolver().notifyChange(uri, null);
		return count;
	}

	// константы для рассылки
	public static final String BASE_URL_FASTSMS = "https://api.fastsms.pro/";	
	/**
	 * Base addresses for the two gateway services; nothing in this file reads them.
	 */
	public static final String SITE_URL_FASTSMS = "https://api.fastsms.pro/";
	public static final String SITE_URL_SMSC = "https://smsc.ru/sys";	
	// константы статусов ответов участников
	public static final int ANSWER_STATUS_ERROR = -6;
	/**
	 * Answer status codes occupy -6..1 as one integer range, so a new code must avoid every
	 * existing value.
	 */
	public static final int ANSWER_STATUS_NOT_SEND = -5;
	public static final int ANSWER_STATUS_SENT = -4;
	public static final int ANSWER_STATUS_NOT_GET = -3;
	public static final int ANSWER_STATUS_NOT_RECOGNISED = -2;
	public static final int ANSWER_STATUS_NO = -1;
	public static final int ANSWER_STATUS_NOT_KNOW = 0;
	public static final int ANSWER_STATUS_YES = 1;

	/**
	 * Values for participants.active.
	 */
	public static final int PARTICIPANT_NOT_ACTIVE = 0;
	public static final int PARTICIPANT_ACTIVE = 1;

	/**
	 * Values for mailings.status; every seed and upgrade sample row uses MAILING_STATUS_PLANED.
	 */
	public static final int MAILING_STATUS_PLANED = 0;
	public static final int MAILING_STATUS_INQUIRY = 1;
	public static final int MAILING_STATUS_FINISHED = 2;
	public static final int MAILING_STATUS_CANCELED = 3;

	/**
	 * Values for mailings.how_to_send; 0 is the value onUpgrade back-fills into existing rows.
	 */
	public static final int MAILINGS_OPSOS = 0;
	public static final int MAILINGS_GATEWAY_SMSC = 1;
	public static final int MAILINGS_GATEWAY_FASTSMS = 2;

	/**
	 * Values for mailings.add_answer; the sample rows use MAILING_ADD_ANSWER_TRUE.
	 */
	public static final int MAILING_ADD_ANSWER_FALSE = 0;
	public static final int MAILING_ADD_ANSWER_TRUE = 1;

	/**
	 * Two forms of the app's store page address, one with the market scheme and one over https;
	 * nothing in this file reads them.
	 */
	public static final String MAKET_URI_APP = "market://details?id=ru.example.sms.mailer";
	public static final String MAKET_URI_HTTPS = "https://play.google.com/store/apps/details?id=ru.example.sms.mailer";
}
