/*
 * Tests the event editor, opened from a row of the events list. Clicking a row's common-info part
 * opens the editor on its first page; clicking the participants part opens it on page 2. Tests
 * type into fields, pick dates and times, click answer counters and quick actions. They then check
 * the mailings and participants rows in the provider, the toasts, and the activities and services
 * the app starts. Refused saves and starts are checked as well, and each must leave the stored row
 * as it was.
 */
package ru.ixtenix.oleg.sms.mailerdemo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.TimePickerDialog;
import android.content.Intent;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.EditText;
import android.widget.RadioGroup;
import android.widget.TextView;

import org.junit.Test;

import java.util.Calendar;

public class MailingEditorTest extends AppTestBase {

	/**
	 * Starts the activity afresh and clicks the given part of the named row, so each test sees the
	 * rows its own setup wrote before the start.
	 */
	private void open(String name, int part) {
		start();
		click(row(R.id.mailingItemEventName, name).findViewById(part));
	}

	private void type(int id, String text) {
		((EditText) view(id)).setText(text);
	}

	/** J4: an edited event is saved; an empty SMS text is refused and shows the inquiry tab. */
	@Test
	public void editAndSave() {
		open("Название события 1", R.id.mailingItemCommonInfo);
		type(R.id.mailingEditEventName, "Встреча");
		type(R.id.mailingEditEventNote, "в кафе");
		type(R.id.mailingEditEventPartNeed, "7");
		type(R.id.mailingEditInquiryMessage, "Придёте?");
		((RadioGroup) view(R.id.mailingEditInquiryHowToSend)).check(R.id.mailingEditInquirySendToSMSC);
		// Menu item 0 saves, and the SMSC radio button is stored as how_to_send 1.
		menu(0); // save
		assertEquals("Событие сохранено", toast());
		assertEquals("Встреча", mailing(1, "name"));
		assertEquals("в кафе", mailing(1, "note"));
		assertEquals("7", mailing(1, "part_need"));
		assertEquals("Придёте?", mailing(1, "message"));
		assertEquals("1", mailing(1, "how_to_send"));

		// With the SMS text cleared, the next save is refused. The pager moves to page 1, which
		// holds that text, and the stored message stays "Придёте?".
		type(R.id.mailingEditInquiryMessage, "");
		menu(0);
		assertEquals("Не сохранено: пустой текст SMS", toast());
		assertEquals(1, ((ViewPager) view(R.id.mailEditPager)).getCurrentItem());
		assertEquals("Придёте?", mailing(1, "message"));
	}

	/** J5: the pickers change the fields; an inquiry end after the event is refused and kept. */
	@Test
	public void pickDatesAndTimes() {
		Calendar event = Calendar.getInstance();
		event.set(2030, Calendar.JUNE, 15, 18, 0, 0);
		setMailing(1, "event_begin", event.getTimeInMillis());
		// 86400000 ms is one day, so the inquiry ends at 18:00 on 14 June 2030, the day before the
		// event.
		setMailing(1, "inq_stop", event.getTimeInMillis() - 86400000);
		open("Название события 1", R.id.mailingItemCommonInfo);

		// Setting the event time to 19:30 also moves the inquiry end time to 19:30, as the two
		// time texts show.
		click(view(R.id.mailingEditEventTime));
		((TimePickerDialog) dialog()).updateTime(19, 30);
		press(AlertDialog.BUTTON_POSITIVE);
		assertEquals("19:30", text(R.id.mailingEditEventTimeText));
		assertEquals("19:30", text(R.id.mailingEditInquiryTimeText));

		click(view(R.id.mailingEditInquiryDate));
		((DatePickerDialog) dialog()).updateDate(2030, Calendar.JUNE, 20);
		press(AlertDialog.BUTTON_POSITIVE);
		// 20 June is after the event on the 15th, so the pick is refused and the date text keeps
		// 14.06.2030.
		assertEquals("Опрос должен закончиться до начала события", toast());
		assertTrue(text(R.id.mailingEditInquiryDateText).endsWith("14.06.2030"));

		click(view(R.id.mailingEditInquiryDate));
		((DatePickerDialog) dialog()).updateDate(2030, Calendar.JUNE, 10);
		press(AlertDialog.BUTTON_POSITIVE);
		assertTrue(text(R.id.mailingEditInquiryDateText).endsWith("10.06.2030"));
		menu(0);
		// The saved inq_stop is 10 June 2030 at 19:30, with zero seconds and milliseconds: the
		// picked date joined with the time set above.
		Calendar stop = Calendar.getInstance();
		stop.set(2030, Calendar.JUNE, 10, 19, 30, 0);
		stop.set(Calendar.MILLISECOND, 0);
		assertEquals(Long.toString(stop.getTimeInMillis()), mailing(1, "inq_stop"));
	}

	/** J6: the participants tab counts each answer and filters the list by it. */
	@Test
	public void participantsByAnswer() {
		// Six participants of event 2, one for each answer status. Only Анна has guests, two of
		// them.
		addParticipant(2, "Анна", "1", 1, 2, 0);
		addParticipant(2, "Борис", "2", 0, 0, 0);
		addParticipant(2, "Вера", "3", -3, 0, 0);
		addParticipant(2, "Глеб", "4", -2, 0, 0);
		addParticipant(2, "Дина", "5", -1, 0, 0);
		addParticipant(2, "Егор", "6", -5, 0, 0);
		open("Название события 2", R.id.mailingItemPartInfo);
		assertEquals(2, ((ViewPager) view(R.id.mailEditPager)).getCurrentItem());
		// The total counts people plus guests: six participants and Анна's two guests make 8. The
		// counters map statuses as follows: 1 to yes, 0 to not known, both -3 and -5 to not
		// answered, -2 to unrecognised and -1 to no.
		assertEquals("8", text(R.id.partItemTotalPart));
		assertEquals("1 (+2)", text(R.id.partItemYes));
		assertEquals("1", text(R.id.partItemNotKnowPart));
		assertEquals("2", text(R.id.partItemNotAnswered));
		assertEquals("1", text(R.id.partItemUnrecPart));
		assertEquals("1", text(R.id.partItemNo));
		assertEquals("Анна;Борис;Вера;Глеб;Дина;Егор;", rowTexts(R.id.mailingEditorPartItemName));

		// Clicking a counter filters the list to that answer and sets the list title. "Не
		// ответили" keeps Вера (-3) and Егор (-5).
		click(view(R.id.partItemNotAnswered));
		assertEquals("Не ответили", text(R.id.contactsFragmentListTitle));
		assertEquals("Вера;Егор;", rowTexts(R.id.mailingEditorPartItemName));
		click(view(R.id.partItemYes));
		assertEquals("Анна;", rowTexts(R.id.mailingEditorPartItemName));
	}

	/** J10: an answer set by hand, guests added, and the answer text read. */
	@Test
	public void answerByHand() {
		long anna = addParticipant(2, "Анна", "1", -3, 0, 0);
		// The answer text holds a time line and then the reply; quick action 5 below reads it back
		// unchanged.
		setParticipant(anna, "answer_text", "12:00\nДа, приду");
		open("Название события 2", R.id.mailingItemPartInfo);
		// Clicking the status icon opens a dialog. Checking its yes radio writes answer_status 1
		// at once, with no confirm button.
		click(row(R.id.mailingEditorPartItemName, "Анна").findViewById(R.id.mailingEditorPartItemStatus));
		((RadioGroup) shadowOf(dialog()).getView()).check(R.id.partCardVoiceYes);
		settle();
		assertEquals("1", participant(anna, "answer_status"));

		View image = row(R.id.mailingEditorPartItemName, "Анна").findViewById(R.id.mailingEditorPartItemImage);
		quickAction(image, 3); // +1 guest, sticky
		// The sticky quick action stays open after its click, so the test dismisses it itself
		// before the counts are checked.
		shadowOf(app()).getLatestPopupWindow().dismiss();
		settle();
		assertEquals("1", participant(anna, "guests_voices"));
		// Анна now counts as yes with one guest.
		assertEquals("1 (+1)", text(R.id.partItemYes));

		quickAction(row(R.id.mailingEditorPartItemName, "Анна").findViewById(R.id.mailingEditorPartItemImage), 5);
		assertEquals("12:00\nДа, приду", ((TextView) shadowOf(dialog()).getView().findViewById(R.id.dialogAnsTextMessage)).getText().toString());
	}

	/** J9 from the list: call, SMS by the phone's app, or through a gateway. */
	@Test
	public void callOrSmsOneParticipant() {
		addParticipant(2, "Анна", "89110000001", -5, 0, 0);
		open("Название события 2", R.id.mailingItemPartInfo);
		View image = row(R.id.mailingEditorPartItemName, "Анна").findViewById(R.id.mailingEditorPartItemImage);
		// Quick action 1 starts a dial intent with the phone's tel: URI.
		quickAction(image, 1);
		Intent call = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_DIAL, call.getAction());
		assertEquals("tel:89110000001", call.getDataString());

		// With the seeded send method, quick action 0 opens the phone's SMS app with the event
		// text plus the answer hint.
		quickAction(image, 0);
		Intent sms = shadowOf(activity).getNextStartedActivity();
		assertEquals("sms:89110000001", sms.getDataString());
		assertEquals("Текст сообщения для рассылки 2\nОтветьте: да / нет / не знаю", sms.getStringExtra("sms_body"));

		((RadioGroup) view(R.id.mailingEditInquiryHowToSend)).check(R.id.mailingEditInquirySendToFASTSMS);
		// After the FASTSMS radio is checked, without saving, the same quick action instead starts
		// SmsSendService for this one phone with how_to_send 2.
		quickAction(image, 0);
		Intent service = shadowOf(app()).getNextStartedService();
		assertEquals(SmsSendService.SEND_TO_PERSONAL, service.getIntExtra("send_type", -1));
		assertEquals("89110000001", service.getStringExtra("phone_number"));
		assertEquals(2, service.getIntExtra("how_to_send", -1));
	}

	/** J11 from the editor's home button, and its refusal of an empty text. */
	@Test
	public void startInquiryFromTheEditor() {
		// An end time one hour ahead lets the inquiry start. Анна has already voted yes with one
		// guest.
		setMailing(3, "inq_stop", System.currentTimeMillis() + 3600000);
		long p = addParticipant(3, "Анна", "89110000001", 1, 1, 0);
		open("Название события 3", R.id.mailingItemPartInfo);
		// Item 1 of the home quick action starts the inquiry after confirmation. With an empty
		// text the start is refused and status stays 0.
		type(R.id.mailingEditInquiryMessage, "");
		quickActionFromHome(1);
		press(AlertDialog.BUTTON_POSITIVE);
		assertEquals("Опрос не начат: пустой текст SMS", toast());
		assertEquals("0", mailing(3, "status"));

		type(R.id.mailingEditInquiryMessage, "Придёте?");
		quickActionFromHome(1);
		press(AlertDialog.BUTTON_POSITIVE);
		// A started inquiry sets status 1, saves the typed text and marks the participant active.
		// The started service gets the text with the answer hint appended.
		assertEquals("1", mailing(3, "status"));
		assertEquals("Придёте?", mailing(3, "message"));
		assertEquals("1", participant(p, "active"));
		assertEquals("1", participant(p, "answer_status")); // a planned event keeps the votes
		assertEquals("Придёте?\nОтветьте: да / нет / не знаю",
				shadowOf(app()).getNextStartedService().getStringExtra("message"));

		// While the inquiry runs, the same item 1 finishes it: status becomes 2 and the
		// participant becomes inactive.
		quickActionFromHome(1); // finish
		press(AlertDialog.BUTTON_POSITIVE);
		assertEquals("2", mailing(3, "status"));
		assertEquals("0", participant(p, "active"));
	}

	private void quickActionFromHome(int position) {
		// android.R.id.home is the action bar's home item. The popup it opens is read as the
		// latest popup window.
		menu(android.R.id.home);
		clickQuickActionItem(position);
	}

	/** J3 in the editor: copying and deleting an event are for the full version only. */
	@Test
	public void copyAndDeleteAreOnlyInTheFullVersion() {
		open("Название события 1", R.id.mailingItemCommonInfo);
		// Menu items 3 and 1 each show the unavailable dialog. Closing it with the negative button
		// leaves all four events and event 1's name unchanged.
		menu(3); // copy
		assertEquals("Функция недоступна", shadowOf(dialog()).getTitle());
		press(AlertDialog.BUTTON_NEGATIVE);
		menu(1); // delete
		assertEquals("Функция недоступна", shadowOf(dialog()).getTitle());
		press(AlertDialog.BUTTON_NEGATIVE);
		assertEquals("4", value(MailingsProvider.MAILINGS_URI, "COUNT(*)", null));
		assertEquals("Название события 1", mailing(1, "name"));
	}
}
