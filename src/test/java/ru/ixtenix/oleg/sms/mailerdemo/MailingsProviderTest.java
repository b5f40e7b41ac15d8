/*
 * Tests MailingsProvider below the UI: the helper's upgrade of an old database, and how the
 * content URIs route queries, types, deletes and unknown paths. The upgrade test writes a version
 * 19 file by hand and opens it through the helper. The URI test works on the app's seeded
 * database.
 */
package ru.ixtenix.oleg.sms.mailerdemo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.fail;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;

import org.junit.Test;

public class MailingsProviderTest extends AppTestBase {

	/**
	 * Returns the first column of the first row of sql, or null when there are no rows, and closes
	 * the cursor either way.
	 */
	private static String one(SQLiteDatabase db, String sql) {
		Cursor c = db.rawQuery(sql, null);
		try {
			return c.moveToFirst() ? c.getString(0) : null;
		} finally {
			c.close();
		}
	}

	/** J23: a database below version 20 gets the gateways table, the how_to_send column and both gateways. */
	@Test
	public void upgradesAnOldDatabase() {
		SQLiteDatabase old = SQLiteDatabase.openOrCreateDatabase(app().getDatabasePath("old.db"), null);
		old.execSQL("CREATE TABLE mailings (_id INTEGER PRIMARY KEY AUTOINCREMENT, created INTEGER, name TEXT, "
				+ "event_begin INTEGER, part_need INTEGER, note TEXT, status INTEGER, inq_stop INTEGER, "
				+ "add_answer INTEGER, message TEXT)");
		old.execSQL("INSERT INTO mailings (name, status) VALUES ('Старое событие', 2)");
		// A version 19 file with no how_to_send column, opened below at version 21, makes the
		// helper run its upgrade path.
		old.setVersion(19);
		old.close();

		SQLiteDatabase db = new MailingsProvider.mailingsDBHelper(app(), "old.db", null, 21).getWritableDatabase();
		assertEquals("smsc.ru;fastsms.pro", one(db, "SELECT group_concat(name, ';') FROM (SELECT name FROM smsgateway ORDER BY _id)"));
		// Both rows get how_to_send 0: the old event, and the row with _id 2 that the upgrade
		// inserts.
		assertEquals("2", one(db, "SELECT COUNT(*) FROM mailings WHERE how_to_send = 0"));
		assertEquals("Название события ИКС", one(db, "SELECT name FROM mailings WHERE _id = 2"));
		db.close();
	}

	/** The URI cases: one row by id, participants by event id, and refusals of unknown URIs. */
	@Test
	public void uriCases() {
		addParticipant(1, "Анна", "1", -5, 0, 0);
		addParticipant(1, "Борис", "2", -5, 0, 0);
		long vera = addParticipant(2, "Вера", "3", -5, 0, 0);
		assertEquals("Название события 3", value(Uri.withAppendedPath(MailingsProvider.MAILINGS_URI, "3"), "name", null));
		assertEquals("fastsms.pro", value(Uri.withAppendedPath(MailingsProvider.SMSGATEWAY_URI, "2"), "name", null));
		// On participants, an appended id selects by event id rather than row id, so event 1
		// counts two participants.
		assertEquals("2", value(Uri.withAppendedPath(MailingsProvider.PARTICIPANTS_URI, "1"), "COUNT(*)", null));
		assertEquals("vnd.android.cursor.item/vnd.example.sms.mailerdemo",
				resolver().getType(Uri.withAppendedPath(MailingsProvider.DICTIONARIES_URI, "4")));

		// Delete follows the same rule: it removes both of event 1's participants and keeps Вера
		// of event 2.
		assertEquals(2, resolver().delete(Uri.withAppendedPath(MailingsProvider.PARTICIPANTS_URI, "1"), null, null));
		assertEquals("Вера", participant(vera, "name"));
		assertEquals(1, resolver().delete(Uri.withAppendedPath(MailingsProvider.MAILINGS_URI, "4"), null, null));
		assertNull(mailing(4, "name"));

		// A path that matches nothing makes insert throw SQLException and update throw
		// IllegalArgumentException.
		Uri unknown = Uri.parse("content://ru.example.sms.mailerdemo.provider/unknown");
		try {
			resolver().insert(unknown, new ContentValues());
			fail();
		} catch (SQLException expected) {
		}
		try {
			resolver().update(unknown, new ContentValues(), null, null);
			fail();
		} catch (IllegalArgumentException expected) {
		}
	}
}
