package ru.ixtenix.oleg.sms.mailerdemo;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.app.Service;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import dalvik.system.CloseGuard;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** Starts the app in Robolectric and drives it the way a user does. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = { HostShadows.LegacyToast.class, HostShadows.RecordingSmsManager.class })
public abstract class AppTestBase {

	// Set by start(); the view, menu and row helpers read this activity.
	protected SmsMailer activity;

	protected static Application app() {
		return RuntimeEnvironment.getApplication();
	}

	protected static ContentResolver resolver() {
		return app().getContentResolver();
	}

	protected SmsMailer start() {
		return start(new Intent(app(), SmsMailer.class));
	}

	// Runs before each test in every subclass, since the app under test never closes its
	// databases.
	@Before
	public void quietLeakWarnings() {
		// the app keeps its databases open for its lifetime
		CloseGuard.setEnabled(false);
		// The no-op reporter drops any leak report that still gets through.
		CloseGuard.setReporter((message, allocationSite) -> { });
	}

	// setup() takes the activity through create, start, resume and visible, and settle() then lets
	// its loaders deliver rows.
	protected SmsMailer start(Intent intent) {
		activity = Robolectric.buildActivity(SmsMailer.class, intent).setup().get();
		settle();
		return activity;
	}

	/** Runs the main looper until it has stayed idle for a while, as background loaders and tasks finish. */
	protected static void settle() {
		// Stops after 25 idle passes in a row, about 150 ms, or after 400 passes, about 2.4 s,
		// whichever comes first.
		for (int i = 0, quiet = 0; i < 400 && quiet < 25; i++) {
			quiet = shadowOf(Looper.getMainLooper()).isIdle() ? quiet + 1 : 0;
			shadowOf(Looper.getMainLooper()).idle();
			try {
				// The sleep gives background threads time to post their results to the main
				// looper.
				Thread.sleep(6);
			} catch (InterruptedException e) {
				throw new AssertionError(e);
			}
		}
	}

	// Returns the new row id, taken from the last path segment of the URI the insert returns.
	protected static long addParticipant(long mailingId, String name, String phone, int answerStatus, int guests,
			int active) {
		// function and answer_text start as empty strings, and the other columns are set as given.
		ContentValues v = new ContentValues();
		v.put("mailing_id", mailingId);
		v.put("function", "");
		v.put("name", name);
		v.put("phone", phone);
		v.put("answer_text", "");
		v.put("answer_status", answerStatus);
		v.put("guests_voices", guests);
		v.put("active", active);
		return Long.parseLong(resolver().insert(MailingsProvider.PARTICIPANTS_URI, v).getLastPathSegment());
	}

	/** Sets one column of the rows of uri that match where. */
	protected static void update(Uri uri, String column, Object value, String where, String... args) {
		ContentValues v = new ContentValues();
		// Every value goes in as its string form, and a null value throws here.
		v.put(column, value.toString());
		resolver().update(uri, v, where, args);
	}

	protected static void setMailing(long id, String column, Object value) {
		update(MailingsProvider.MAILINGS_URI, column, value, "_id = ?", Long.toString(id));
	}

	protected static void setParticipant(long id, String column, Object value) {
		update(MailingsProvider.PARTICIPANTS_URI, column, value, "_id = ?", Long.toString(id));
	}

	/** The first column of the first row, or null. */
	protected static String value(Uri uri, String column, String where, String... args) {
		// The column can be an expression such as COUNT(*), which is passed through as the
		// projection.
		Cursor c = resolver().query(uri, new String[] { column }, where, args, null);
		try {
			// A query with no rows gives null rather than throwing.
			return c.moveToFirst() ? c.getString(0) : null;
		} finally {
			c.close();
		}
	}

	protected static String participant(long id, String column) {
		return value(MailingsProvider.PARTICIPANTS_URI, column, "_id = ?", Long.toString(id));
	}

	protected static String mailing(long id, String column) {
		return value(MailingsProvider.MAILINGS_URI, column, "_id = ?", Long.toString(id));
	}

	protected View view(int id) {
		return activity.findViewById(id);
	}

	protected String text(int id) {
		return ((TextView) view(id)).getText().toString();
	}

	protected void click(View v) {
		v.performClick();
		settle();
	}

	protected void menu(int itemId) {
		shadowOf(activity).clickMenuItem(itemId);
		settle();
	}

	/** The text of the view id in each row of the visible list, each followed by ';'. */
	protected String rowTexts(int id) {
		// Reads the list of the current screen, so call settle() first when the list is filled by
		// a loader.
		ListView list = (ListView) activity.findViewById(android.R.id.list);
		StringBuilder texts = new StringBuilder();
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			// A null convertView makes the adapter build a new row for each item, and that row is
			// never attached to the list.
			View row = list.getAdapter().getView(i, null, list);
			texts.append(((TextView) row.findViewById(id)).getText()).append(';');
		}
		return texts.toString();
	}

	/** The row of the visible list whose view with nameId shows name. */
	protected View row(int nameId, String name) {
		ListView list = (ListView) activity.findViewById(android.R.id.list);
		ListAdapter adapter = list.getAdapter();
		for (int i = 0; i < adapter.getCount(); i++) {
			View row = adapter.getView(i, null, list);
			if (((TextView) row.findViewById(nameId)).getText().toString().equals(name)) {
				return row;
			}
		}
		// Fails the test if no row shows the name, so callers never get null back.
		throw new AssertionError("no row " + name);
	}

	/** Clicks the icon that opens a quick action, then its item at position. */
	protected void quickAction(View anchor, int position) {
		// There is no settle() here; clickQuickActionItem settles after the item is clicked.
		anchor.performClick();
		clickQuickActionItem(position);
	}

	/** Clicks the item at position of the quick action shown last. */
	protected void clickQuickActionItem(int position) {
		PopupWindow popup = shadowOf(app()).getLatestPopupWindow();
		// The position counts the children of the popup's content view.
		click(((ViewGroup) popup.getContentView()).getChildAt(position));
	}

	/** The quick action of an event's status icon in the list. */
	protected void listQuickAction(String event, int position) {
		quickAction(row(R.id.mailingItemEventName, event).findViewById(R.id.mailingItemStatusIcon), position);
	}

	protected static AlertDialog dialog() {
		return (AlertDialog) ShadowDialog.getLatestDialog();
	}

	protected static void press(int button) {
		dialog().getButton(button).performClick();
		settle();
	}

	protected static String toast() {
		return ShadowToast.getTextOfLatestToast();
	}

	/** Runs the service the app started last, as Android would, and returns its intent. */
	@SuppressWarnings("unchecked")
	protected static Intent runStartedService() throws ClassNotFoundException {
		// Takes the intent off the queue, so each started service can be run only once, and it
		// throws if no service was started.
		Intent intent = shadowOf(app()).getNextStartedService();
		Class<? extends Service> service = (Class<? extends Service>) Class.forName(intent.getComponent().getClassName());
		// Flags 0 and start id 1 stand for a first, plain start of the service.
		Robolectric.buildService(service, intent).create().startCommand(0, 1);
		settle();
		return intent;
	}
}
