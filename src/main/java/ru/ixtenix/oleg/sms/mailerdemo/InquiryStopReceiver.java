/*
 * Stops the running inquiry when its alarm fires. It finds the mailing in inquiry status, marks it
 * finished and sets each of its participants to not active. It then broadcasts a DB_CHANGED intent
 * so listeners can reload, and refreshes the notification. The notification shows the finished
 * text once the stored stop time has passed.
 */
package ru.ixtenix.oleg.sms.mailerdemo;

import android.content.BroadcastReceiver;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;

public class InquiryStopReceiver extends BroadcastReceiver {

    public static final String STOP_INQUIRY = "ru.ixtenix.oleg.sms.mailerdemo.STOP_INQUIRY";
    /**
     * BootCompletedReceiver also uses this as the PendingIntent request code when it re-arms the
     * alarm.
     */
    public static final int STOP_INQUIRY_RECEIVER = 123;

    @Override
    public void onReceive(Context context, Intent intent) {
        if (intent.getAction().equals(STOP_INQUIRY)){
            ContentResolver cr = context.getContentResolver();

            Cursor cursor = cr.query(MailingsProvider.MAILINGS_URI
                    , new String[]{"_id"}
                    , "status = ?"
                    , new String[]{Integer.toString(MailingsProvider.MAILING_STATUS_INQUIRY)}, null);
            // Only the first mailing in inquiry status is stopped. If none is found, the cursor is
            // just closed.
            if (cursor != null && cursor.moveToFirst()) {
                // The id is kept as a string for the selection arguments and parsed to a long only
                // for the notification.
                String id = cursor.getString(0);
                cursor.close();

                // mark the mailing as finished
                ContentValues values = new ContentValues();
                values.put("status", MailingsProvider.MAILING_STATUS_FINISHED);
                cr.update(MailingsProvider.MAILINGS_URI, values
                        , "_id = ?"
                        , new String[]{id});

                // values is cleared so the mailing's status column is not also written into the
                // participants update.
                values.clear();
                values.put("active", MailingsProvider.PARTICIPANT_NOT_ACTIVE);
                cr.update(MailingsProvider.PARTICIPANTS_URI, values
                        , "mailing_id = ?"
                        , new String[]{id});

                context.sendBroadcast(new Intent("ru.ixtenix.oleg.sms.mailerdemo.DB_CHANGED"));
                InquiryNotification.showNotification(context.getApplicationContext(), Long.parseLong(id));
            }
            else if(cursor!=null){
                cursor.close();
            }
        }
    }
}
