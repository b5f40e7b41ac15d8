/*
 * Robolectric tests of the app's broadcast receivers. An incoming SMS is built as 3GPP PDUs,
 * broadcast as SMS_RECEIVED, and the service it starts is run by hand; the tests check that the
 * answer is matched, and that the list row and notification counters change. Other tests end an
 * inquiry by firing the scheduled alarm or by sending STOP_INQUIRY straight to an open editor, and
 * check that a boot broadcast restores the notification and the end alarm.
 */
package ru.ixtenix.oleg.sms.mailerdemo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlarmManager;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.Date;

public class ReceiversTest extends AppTestBase {

	/** A GSM SMS-DELIVER PDU in UCS-2 from a number. */
	private static byte[] pdu(String from, String text) {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		// The address length counts digits only, so a leading "+" is removed before counting.
		String digits = from.replace("+", "");
		out.write(0x00); // no SMSC address
		out.write(0x04); // SMS-DELIVER
		out.write(digits.length());
		// 0x91 marks an international number and 0x81 one of unknown type, so "+7…" and "8…"
		// senders both reach the app.
		out.write(from.startsWith("+") ? 0x91 : 0x81);
		// Digits are packed two per byte, low nibble first; an odd count is padded with F, so
		// "79110000001" ends with the byte 0x1F and starts with 0x97.
		String padded = digits.length() % 2 == 1 ? digits + "F" : digits;
		for (int i = 0; i < padded.length(); i += 2) {
			out.write(Character.digit(padded.charAt(i + 1), 16) << 4 | Character.digit(padded.charAt(i), 16));
		}
		out.write(0x00); // protocol
		out.write(0x08); // UCS-2
		out.writeBytes(new byte[] { 0x62, 0x21, 0x01, 0x21, 0x00, 0x00, 0x00 });
		// UCS-2 text is written as UTF-16BE, and its length byte counts octets, so a part must
		// stay within 255 bytes.
		byte[] body = text.getBytes(StandardCharsets.UTF_16BE);
		out.write(body.length);
		out.writeBytes(body);
		return out.toByteArray();
	}

	/** An SMS arrives from a number, in parts, and the service it starts runs. */
	private void receive(String from, String... parts) throws Exception {
		Object[] pdus = new Object[parts.length];
		// Each part becomes its own PDU in one "pdus" array, so "Д" and "а" reach the app as one
		// message "Да".
		for (int i = 0; i < parts.length; i++) {
			pdus[i] = pdu(from, parts[i]);
		}
		app().sendBroadcast(new Intent("android.provider.Telephony.SMS_RECEIVED").putExtra("pdus", pdus)
				.putExtra("format", "3gpp"));
		settle();
		// The receiver only starts a service, so answers are recorded only once that service is
		// run here.
		runStartedService();
	}

	private static Notification notification() {
		NotificationManager nm = (NotificationManager) app().getSystemService(Context.NOTIFICATION_SERVICE);
		return shadowOf(nm).getNotification(InquiryNotification.NOTIFICATION_ID);
	}

	/**
	 * The part column reads " yes | need ", for example " 0 | 2 " before any answer.
	 */
	private String rowPart(String event) {
		View row = row(R.id.mailingItemEventName, event);
		return ((TextView) row.findViewById(R.id.mailingItemPart)).getText().toString();
	}

	/** J17: an answer by SMS from the +7 form of a stored 8 number is recognised by the dictionary. */
	@Test
	public void answersBySms() throws Exception {
		setMailing(1, "status", 1);
		setMailing(1, "inq_stop", System.currentTimeMillis() + 3600000);
		setMailing(1, "part_need", 2);
		long anna = addParticipant(1, "Анна", "89110000001", -4, 0, 1);
		long boris = addParticipant(1, "Борис", "89110000002", -4, 0, 1);
		long vera = addParticipant(1, "Вера", "89110000003", -4, 0, 1);
		long gleb = addParticipant(1, "Глеб", "89110000004", -4, 0, 1);
		// Дина belongs to event 2 and is added with 0 in the last argument, so her SMS at the end
		// must leave her status at -4.
		long dina = addParticipant(2, "Дина", "89110000005", -4, 0, 0);
		setParticipant(gleb, "answer_text", "вчера");
		// With the "нет, нет" dictionary entry switched off, Глеб's message matches nothing and
		// gets -2.
		update(MailingsProvider.DICTIONARIES_URI, "use", 0, "name = ?", "нет, нет");
		start();
		assertEquals(" 0 | 2 ", rowPart("Название события 1"));

		receive("+79110000001", "Д", "а");
		assertEquals("1", participant(anna, "answer_status"));
		String answer = participant(anna, "answer_text");
		// A recognised answer is stored as a local timestamp "HH:mm, EE, dd.MM.yyyy", a newline
		// and the text.
		assertEquals(new SimpleDateFormat("HH:mm, EE, dd.MM.yyyy").format(new Date()) + "\nДа", answer);
		assertEquals(" 1 | 2 ", rowPart("Название события 1"));
		assertTrue(shadowOf(notification()).getContentText().toString().endsWith("(1/2)"));

		// Extra spaces and upper case still match "не знаю", giving status 0.
		receive("+79110000002", "  Не   ЗНАЮ ");
		assertEquals("0", participant(boris, "answer_status"));
		// Вера's number arrives in its 8 form and matches directly; "нет" gives -1.
		receive("89110000003", "нет");
		assertEquals("-1", participant(vera, "answer_status"));
		receive("+79110000004", "нет, нет");
		assertEquals("-2", participant(gleb, "answer_status"));
		// An unrecognised answer goes on top, with a blank line before the earlier text "вчера".
		assertTrue(participant(gleb, "answer_text").endsWith("\nнет, нет\n\nвчера"));
		receive("+79110000005", "да");
		assertEquals("-4", participant(dina, "answer_status"));
	}

	/** J18: the inquiry's end alarm finishes it, frees its participants and refreshes the list. */
	@Test
	public void inquiryEndsByItself() {
		setMailing(1, "inq_stop", System.currentTimeMillis() + 3600000);
		long anna = addParticipant(1, "Анна", "89110000001", -5, 0, 0);
		start();
		listQuickAction("Название события 1", 1);
		((android.widget.RadioGroup) shadowOf(dialog()).getView().findViewById(R.id.dialogChStatInqSendTo))
				.check(R.id.dialogChStatInqSendToNobody);
		// Choosing to send to nobody starts the inquiry without any SMS, so only the alarm and the
		// counters are exercised.
		press(AlertDialog.BUTTON_POSITIVE);
		click(view(R.id.mailingsListInqMailings));
		assertEquals("Идёт опрос (1)", text(R.id.mailingsListTitle));

		setMailing(1, "inq_stop", System.currentTimeMillis() - 1000); // the time has come
		AlarmManager am = (AlarmManager) app().getSystemService(Context.ALARM_SERVICE);
		// Robolectric does not fire alarms by itself, so the scheduled PendingIntent's saved
		// intent is broadcast after moving inq_stop into the past.
		app().sendBroadcast(shadowOf(shadowOf(am).getNextScheduledAlarm().operation).getSavedIntent());
		settle();
		assertEquals("2", mailing(1, "status"));
		assertEquals("0", participant(anna, "active"));
		assertEquals("Идёт опрос (0)", text(R.id.mailingsListTitle));
		assertEquals("Опрос завершён", shadowOf(notification()).getContentText());
	}

	/** J18 in the editor: its own receiver shows the inquiry finished. */
	@Test
	public void inquiryEndsWhileTheEditorIsOpen() {
		setMailing(1, "status", 1);
		setMailing(1, "inq_stop", System.currentTimeMillis() + 3600000);
		start();
		click(row(R.id.mailingItemEventName, "Название события 1").findViewById(R.id.mailingItemCommonInfo));
		assertEquals("Идёт опрос", text(R.id.mailingEditStatuses));
		// STOP_INQUIRY is sent directly; the editor's own receiver must update its status label
		// without reopening.
		app().sendBroadcast(new Intent(InquiryStopReceiver.STOP_INQUIRY));
		settle();
		assertEquals("Завершено", text(R.id.mailingEditStatuses));
		assertEquals("2", mailing(1, "status"));
	}

	/** J21: after a reboot the running inquiry's notification and end alarm come back. */
	@Test
	public void afterReboot() {
		long stop = System.currentTimeMillis() + 3600000;
		setMailing(3, "status", 1);
		setMailing(3, "inq_stop", stop);
		app().sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
		settle();
		assertEquals("Название события 3", shadowOf(notification()).getContentTitle());
		AlarmManager am = (AlarmManager) app().getSystemService(Context.ALARM_SERVICE);
		ShadowAlarmManager.ScheduledAlarm alarm = shadowOf(am).getNextScheduledAlarm();
		// The restored alarm fires exactly at inq_stop, not at the moment of boot.
		assertEquals(stop, alarm.triggerAtTime);
		assertEquals(InquiryStopReceiver.STOP_INQUIRY, shadowOf(alarm.operation).getSavedIntent().getAction());
	}
}
