/*
 * Records a participant's SMS reply against their mailing. The start intent carries a map from
 * each sender number to its message text. For each sender, it finds an active participant whose
 * phone matches either the "+7" form or the same number with "+7" replaced by "8". It then
 * prepends the timestamped reply to that participant's stored answer history and sets an answer
 * status by matching the whole reply against the dictionary. After each update it broadcasts a
 * DB_CHANGED intent and shows a notification for the mailing, then stops itself once every entry
 * has been processed.
 */
package ru.ixtenix.oleg.sms.mailerdemo;

import android.app.Service;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.os.IBinder;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;

public class SmsRecognizeService extends Service {

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	@SuppressWarnings("unchecked")
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		ContentResolver r = getContentResolver();
		// Each key is a sender number and each value is the text received from it; the cast from
		// Serializable is unchecked, hence the suppression above.
		HashMap<String, String> msg = (HashMap<String, String>) intent
				.getSerializableExtra("msg");
		for (String numto : msg.keySet()) {
			// match both the international (+7) and the domestic (8) number form
			Cursor c = r.query(MailingsProvider.PARTICIPANTS_URI,
					new String[] { "_id", "answer_text", "mailing_id" },
					"active = ? AND (phone = ? OR phone = ?)",
					new String[] { Integer.toString(MailingsProvider.PARTICIPANT_ACTIVE), numto,
							numto.replace("+7", "8") }, null);
			// Only the first matching participant row is updated, even if several active
			// participants share the number.
			if (c != null && c.moveToFirst()) {
				long id = c.getLong(0);
				String oldanswer = c.getString(1);
                // The blank-line separator is added only when history already exists, so the
                // newest reply sits on top and the first reply has no leading blank lines.
                if (!oldanswer.equals("")){
                    oldanswer = "\n\n" + oldanswer;
                }
				SimpleDateFormat sdf = new SimpleDateFormat(
						"HH:mm, EE, dd.MM.yyyy");
				oldanswer = sdf.format(new Date()) + "\n" + msg.get(numto)
						+ oldanswer;
				ContentValues cv = new ContentValues();
				cv.put("answer_text", oldanswer);
				// The reply is lowercased, trimmed and has whitespace runs collapsed to one space,
				// so "  Yes   Sure " is looked up as "yes sure"; it must equal a dictionary name
				// exactly, not just contain it.
				Cursor d = r
						.query(MailingsProvider.DICTIONARIES_URI,
								new String[] { "type" },
								"use = ? AND name = ?",
								new String[] {
										Integer.toString(MailingsProvider.WORD_USED),
										msg.get(numto).toLowerCase().trim()
												.replaceAll("\\s+", " ") }, null);
				if (d != null && d.moveToFirst()) {
					// Both a dictionary type outside the three known ones and no dictionary match
					// at all give ANSWER_STATUS_NOT_RECOGNISED.
					switch (d.getInt(0)) {
					case DictionaryEditor.DICTIONARY_TYPE_NO:
						cv.put("answer_status", MailingsProvider.ANSWER_STATUS_NO);
						break;
					case DictionaryEditor.DICTIONARY_TYPE_YES:
						cv.put("answer_status", MailingsProvider.ANSWER_STATUS_YES);
						break;
					case DictionaryEditor.DICTIONARY_TYPE_NOT_KNOW:
						cv.put("answer_status", MailingsProvider.ANSWER_STATUS_NOT_KNOW);
						break;
					default:
						cv.put("answer_status", MailingsProvider.ANSWER_STATUS_NOT_RECOGNISED);
						break;
					}
				} else {
					cv.put("answer_status", MailingsProvider.ANSWER_STATUS_NOT_RECOGNISED);
				}
				if (d != null) {
					d.close();
				}
				r.update(MailingsProvider.PARTICIPANTS_URI, cv,
						"_id = ?",
						new String[] { Long.toString(id) });
				this.sendBroadcast(new Intent(
						"ru.ixtenix.oleg.sms.mailerdemo.DB_CHANGED"));
				// Column 2 of the participant query is mailing_id, so the notification refers to
				// the mailing this participant belongs to.
				InquiryNotification.showNotification(getApplicationContext(),
						c.getLong(2));
			}
			if (c != null) {
				c.close();
			}
		}
		this.stopSelf();
		// With START_REDELIVER_INTENT, the system delivers the same intent again if the process
		// dies before the service stops.
		return Service.START_REDELIVER_INTENT;
	}

}
