/*
 * Tests the events list screen: its filter panel, its sort dialog, the answer counts and colours
 * of each event, and the quick actions on each row's status icon that start, finish, cancel or
 * resend an inquiry. Tests write rows through the provider before the start. Rows written after
 * the start are followed by a DbChangedReceiver broadcast and settle, so the list reloads them.
 * Results are checked on the rows shown, in the provider, on the alarm manager and in the services
 * the app starts.
 */
package ru.ixtenix.oleg.sms.mailerdemo;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.GradientDrawable;
import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;

public class MailingsListTest extends AppTestBase {

	/** J2: the filter panel shows one status with its empty text; the sort dialog orders by name. */
	@Test
	public void filterAndSort() {
		// Events 1 to 4 get the names Б, А, В, Г and event_begin values of 4000000, 3000000,
		// 2000000 and 1000000 ms. Event 3 also gets status 2.
		String[] names = { "Б", "А", "В", "Г" };
		for (int id = 1; id <= 4; id++) {
			setMailing(id, "name", names[id - 1]);
			setMailing(id, "event_begin", 1000000L * (5 - id));
		}
		setMailing(3, "status", 2);
		start();
		// The unfiltered list shows the events in id order, which here is also latest begin to
		// earliest.
		assertEquals("Б;А;В;Г;", rowTexts(R.id.mailingItemEventName));

		// Status 2 counts as finished: the title shows one event and only В is listed.
		click(view(R.id.mailingsListFinishedMailings));
		assertEquals("Завершённые (1)", text(R.id.mailingsListTitle));
		assertEquals("В;", rowTexts(R.id.mailingItemEventName));
		click(view(R.id.mailingsListCanceleddMailings));
		assertEquals("Отменённые (0)", text(R.id.mailingsListTitle));
		// With no cancelled events, the list shows its empty text.
		assertEquals("Отменённых событий нет", text(android.R.id.empty));

		click(view(R.id.mailingsListAllMailings));
		menu(4); // sort
		// Item 0 of the sort dialog orders the list by name.
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
		settle();
		assertEquals("А;Б;В;Г;", rowTexts(R.id.mailingItemEventName));
		// a filter change puts the date order back; sorting by name again works
		click(view(R.id.mailingsListPlanedMailings));
		// The planned filter drops В and lists Г, А, Б, whose begins 1000000, 3000000 and 4000000
		// rise.
		assertEquals("Г;А;Б;", rowTexts(R.id.mailingItemEventName));
		menu(4);
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
		settle();
		assertEquals("А;Б;Г;", rowTexts(R.id.mailingItemEventName));
	}

	/** J3 from the list: adding an event is for the full version only. */
	@Test
	public void addEventIsOnlyInTheFullVersion() {
		start();
		menu(1); // add
		assertEquals("Функция недоступна", shadowOf(dialog()).getTitle());
		press(AlertDialog.BUTTON_NEGATIVE);
		assertEquals("4", value(MailingsProvider.MAILINGS_URI, "COUNT(*)", null));
	}

	private static int colour(View v) {
		// Reads the solid colour of the box's GradientDrawable background.
		return ((GradientDrawable) v.getBackground()).getColor().getDefaultColor();
	}

	/** The counting SQL per event and the colour of its yes/need box. */
	@Test
	public void countsAndColours() {
		// Every event gets the same five participants, one for each answer status, with 2 guests
		// on the yes and 1 on the don't-know. Only the needed count differs between events.
		int[] need = { 4, 7, 8, 1 };
		for (int id = 1; id <= 4; id++) {
			addParticipant(id, "да", "1" + id, 1, 2, 0);
			addParticipant(id, "не знаю", "2" + id, 0, 1, 0);
			addParticipant(id, "нет ответа", "3" + id, -3, 0, 0);
			addParticipant(id, "не распознан", "4" + id, -2, 0, 0);
			addParticipant(id, "нет", "5" + id, -1, 0, 0);
			setMailing(id, "part_need", need[id - 1]);
		}
		setMailing(4, "status", 3);
		start();
		View held = row(R.id.mailingItemEventName, "Название события 1");
		assertEquals(" 4 | 4 ", ((TextView) held.findViewById(R.id.mailingItemPart)).getText().toString());
		// The total of 8 is five participants plus three guests.
		assertEquals("8", ((TextView) held.findViewById(R.id.mailingItemTotalPart)).getText().toString());
		assertEquals("1", ((TextView) held.findViewById(R.id.mailingItemNotAnswered)).getText().toString());
		assertEquals("1", ((TextView) held.findViewById(R.id.mailingItemNotKnowPart)).getText().toString());
		assertEquals("1", ((TextView) held.findViewById(R.id.mailingItemUnrecPart)).getText().toString());
		// Against the same answers, needs of 4, 7 and 8 give green, amber and red. Event 4, with
		// status 3, is grey although it needs only 1.
		assertEquals(0xFF2E7D32, colour(held.findViewById(R.id.mailingItemPart)));
		assertEquals(0xFFF9A825, colour(row(R.id.mailingItemEventName, "Название события 2").findViewById(R.id.mailingItemPart)));
		assertEquals(0xFFC62828, colour(row(R.id.mailingItemEventName, "Название события 3").findViewById(R.id.mailingItemPart)));
		assertEquals(0xFF616161, colour(row(R.id.mailingItemEventName, "Название события 4").findViewById(R.id.mailingItemPart)));
	}

	/** J11 from the list: the confirmed start runs the inquiry and sends to everybody. */
	@Test
	public void startInquiryFromTheList() throws Exception {
		long stop = System.currentTimeMillis() + 3600000;
		setMailing(1, "inq_stop", stop);
		long p = addParticipant(1, "Иван", "89110000001", 1, 0, 0);
		start();
		// Quick action 1 on a planned event asks to start the inquiry.
		listQuickAction("Название события 1", 1); // start
		press(AlertDialog.BUTTON_POSITIVE);

		assertEquals("1", mailing(1, "status"));
		assertEquals("1", participant(p, "active"));
		// Starting from the list resets the stored yes to -5 and makes the participant active.
		assertEquals("-5", participant(p, "answer_status"));
		AlarmManager am = (AlarmManager) app().getSystemService(Context.ALARM_SERVICE);
		// An alarm is set at the inquiry end. The send service is started with send_type 0 and the
		// event text plus the answer hint.
		assertEquals(stop, shadowOf(am).getNextScheduledAlarm().triggerAtTime);
		Intent send = shadowOf(app()).getNextStartedService();
		assertEquals(0, send.getIntExtra("send_type", -1));
		assertEquals("Текст сообщения для рассылки 1\nОтветьте: да / нет / не знаю", send.getStringExtra("message"));
		assertEquals("Опрос начат", toast());
	}

	/** J11's refusals from the list: the end in the past, no participants, another inquiry running. */
	@Test
	public void startRefusals() {
		start();
		// The seeded end time has already passed, so the start is refused before any dialog
		// appears.
		listQuickAction("Название события 1", 1);
		assertEquals("Время окончания опроса уже прошло", toast());

		setMailing(1, "inq_stop", System.currentTimeMillis() + 3600000);
		setMailing(2, "status", 1);
		// The broadcast makes the list reload after the direct provider writes; event 2 is now
		// running.
		app().sendBroadcast(new Intent(MailingsList.DbChangedReceiver.ACTION));
		settle();
		listQuickAction("Название события 1", 1);
		assertEquals("В событии нет участников", toast());

		addParticipant(1, "Иван", "89110000001", -5, 0, 0);
		app().sendBroadcast(new Intent(MailingsList.DbChangedReceiver.ACTION));
		settle();
		// With a participant present the dialog shows. Confirming it is still refused because
		// event 2 is running, and event 1 stays at status 0.
		listQuickAction("Название события 1", 1);
		press(AlertDialog.BUTTON_POSITIVE);
		assertEquals("Уже идёт опрос события \"Название события 2\"", toast());
		assertEquals("0", mailing(1, "status"));
	}

	/** J19: finishing and cancelling a running inquiry stop it, its participants and its alarm. */
	@Test
	public void finishAndCancel() {
		setMailing(1, "status", 1);
		setMailing(1, "inq_stop", System.currentTimeMillis() + 3600000);
		long p = addParticipant(1, "Иван", "89110000001", 1, 0, 1);
		start();
		// On a running event, quick action 1 finishes the inquiry and quick action 2 cancels it,
		// each after confirmation.
		listQuickAction("Название события 1", 1);
		press(AlertDialog.BUTTON_POSITIVE);
		assertEquals("2", mailing(1, "status"));
		assertEquals("0", participant(p, "active"));
		AlarmManager am = (AlarmManager) app().getSystemService(Context.ALARM_SERVICE);
		// Finishing removes the end alarm, so none is left scheduled.
		assertEquals(null, shadowOf(am).getNextScheduledAlarm());

		setMailing(1, "status", 1);
		app().sendBroadcast(new Intent(MailingsList.DbChangedReceiver.ACTION));
		settle();
		listQuickAction("Название события 1", 2);
		press(AlertDialog.BUTTON_POSITIVE);
		assertEquals("3", mailing(1, "status"));
	}

	/** J12: sending again asks all or not answered, and refuses with no participants or an empty text. */
	@Test
	public void sendAgain() {
		addParticipant(1, "Иван", "89110000001", 1, 0, 0);
		addParticipant(1, "Пётр", "89110000002", -3, 0, 0);
		start();
		// Both participants belong to event 1, so resending for event 2 is refused.
		listQuickAction("Название события 2", 0);
		assertEquals("В событии нет участников", toast());
		setMailing(1, "add_answer", 0);
		setMailing(1, "message", "");
		app().sendBroadcast(new Intent(MailingsList.DbChangedReceiver.ACTION));
		settle();
		// A resend with an empty message is refused.
		listQuickAction("Название события 1", 0);
		assertEquals("Пустой текст SMS", toast());
		setMailing(1, "message", "Придёте?");
		app().sendBroadcast(new Intent(MailingsList.DbChangedReceiver.ACTION));
		settle();

		listQuickAction("Название события 1", 0);
		// The neutral button of the resend dialog sends to event 1's participants who have not
		// answered.
		press(AlertDialog.BUTTON_NEUTRAL);
		Intent send = shadowOf(app()).getNextStartedService();
		assertEquals(SmsSendService.SEND_TO_NO_ANSWER, send.getIntExtra("send_type", -1));
		assertEquals(1, send.getLongExtra("mailing_id", -1));
	}
}
