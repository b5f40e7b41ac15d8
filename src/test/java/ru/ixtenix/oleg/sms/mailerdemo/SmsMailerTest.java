/*
 * Robolectric tests of the main activity. They print and check the first screen's event list,
 * check the running inquiry's ongoing notification and the editor page its tap opens, and check
 * that the send service's response broadcasts are shown as toasts while the activity is in front.
 */
package ru.ixtenix.oleg.sms.mailerdemo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;

public class SmsMailerTest extends AppTestBase {

	/**
	 * The columns of a list row, in the order each row is printed.
	 */
	private static final int[] ROW_TEXTS = { R.id.mailingItemEventName, R.id.mailingItemEventTime,
			R.id.mailingItemInqStopTime, R.id.mailingItemPart, R.id.mailingItemTotalPart,
			R.id.mailingItemNotAnswered, R.id.mailingItemNotKnowPart, R.id.mailingItemUnrecPart };

	/** J1, and the README's start example: prints the first screen as the list shows it. */
	@Test
	public void startListsTheSeededEvents() {
		start();
		StringBuilder screen = new StringBuilder(activity.getSupportActionBar().getTitle() + "\n"
				+ text(R.id.mailingsListTitle) + "\n");
		ListView list = (ListView) view(android.R.id.list);
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			View row = list.getAdapter().getView(i, null, list);
			for (int id : ROW_TEXTS) {
				// Newlines inside a field become spaces, so each row prints on one line with
				// fields split by " | ".
				screen.append(((TextView) row.findViewById(id)).getText().toString().replace('\n', ' ')).append(" | ");
			}
			screen.append('\n');
		}
		System.out.print(screen);

		assertEquals("Организатор", activity.getSupportActionBar().getTitle());
		assertEquals("Все события (4)", text(R.id.mailingsListTitle));
		for (int n = 1; n <= 4; n++) {
			// Matching the name followed by " | " keeps, for example, "Название события 1" from
			// matching inside a longer name.
			assertTrue(screen.toString(), screen.indexOf("Название события " + n + " | ") >= 0);
		}
	}

	/** J20: the notification tells the end time and yes/need, and its tap opens that event's answers. */
	@Test
	public void inquiryNotificationOpensTheEventsParticipants() {
		setMailing(2, "status", 1);
		setMailing(2, "part_need", 5);
		setMailing(2, "inq_stop", System.currentTimeMillis() + 3600000);
		// Only Иван counts toward the "(3/5)": status 1 with 2 in the next argument gives 3, while
		// Пётр's -1 is the status a "нет" answer gets.
		addParticipant(2, "Иван", "89110000001", 1, 2, 1);
		addParticipant(2, "Пётр", "89110000002", -1, 0, 1);
		InquiryNotification.showNotification(app(), 2);
		settle();

		NotificationManager nm = (NotificationManager) app().getSystemService(Context.NOTIFICATION_SERVICE);
		Notification n = shadowOf(nm).getNotification(InquiryNotification.NOTIFICATION_ID);
		assertEquals("Название события 2", shadowOf(n).getContentTitle());
		assertTrue(shadowOf(n).getContentText().toString().endsWith("(3/5)"));
		assertTrue(shadowOf(n).isOngoing());

		Intent[] stack = shadowOf(n.contentIntent).getSavedIntents();
		// The tap holds a stack of intents; the last one is the screen that opens, here event 2's
		// editor.
		start(stack[stack.length - 1]);
		MailingEditor editor = (MailingEditor) activity.getSupportFragmentManager().findFragmentByTag(MailingEditor.TAG);
		assertEquals(2, editor.getArguments().getLong("id"));
		// Page 2 of the editor pager is where the tap lands.
		assertEquals(2, ((ViewPager) view(R.id.mailEditPager)).getCurrentItem());

		// Once inq_stop has passed, refreshing the notification shows the finished text instead of
		// the counter.
		setMailing(2, "inq_stop", System.currentTimeMillis() - 1000);
		InquiryNotification.showNotification(app(), 2);
		settle();
		n = shadowOf(nm).getNotification(InquiryNotification.NOTIFICATION_ID);
		assertEquals("Опрос завершён", shadowOf(n).getContentText());
	}

	/** The gateway's answers reach the user while the app is in front. */
	@Test
	public void sendResponsesAreShown() {
		start();
		// The result code travels under the extra "99"; an OK code shows the gateway's own
		// response after "Ответ шлюза: ".
		app().sendBroadcast(new Intent(SmsMailer.SMSSEND_RESPONSE).putExtra("99", SmsSendService.RESPOND_SERVICE_RESPONSE_OK)
				.putExtra("response", "OK - 2 SMS, ID - 1"));
		settle();
		assertEquals("Ответ шлюза: OK - 2 SMS, ID - 1", toast());
		// A code without a response text gets a fixed message.
		app().sendBroadcast(new Intent(SmsMailer.SMSSEND_RESPONSE).putExtra("99", SmsSendService.RESPOND_NOT_FIND_PARAM_SHLUSE));
		settle();
		assertEquals("Не найдены настройки шлюза", toast());
	}
}
