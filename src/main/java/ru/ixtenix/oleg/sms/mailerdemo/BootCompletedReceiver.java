/*
 * Runs when the device finishes booting and the boot broadcast arrives. It looks up the mailing
 * whose inquiry is still running and shows its progress notification again. It then sets a wake-up
 * alarm for the stored inq_stop time, which broadcasts STOP_INQUIRY to InquiryStopReceiver. Only
 * the first matching row is used.
 */
package ru.ixtenix.oleg.sms.mailerdemo;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;

public class BootCompletedReceiver extends BroadcastReceiver {

    private static final String ACTION = "android.intent.action.BOOT_COMPLETED";

    @Override
    public void onReceive(Context context, Intent intent) {
        // Only the boot action is handled; any other action leaves the method without doing
        // anything.
        if (intent.getAction().equals(ACTION)) {

            // the mailing whose inquiry is still running
            Cursor c = context.getContentResolver().query(MailingsProvider.MAILINGS_URI
                    , new String[]{"_id", "inq_stop"}
                    , "status = ?"
                    , new String[]{Integer.toString(MailingsProvider.MAILING_STATUS_INQUIRY)}
                    , null);

            if (c!=null && c.moveToFirst()) {
                InquiryNotification.showNotification(context.getApplicationContext(), c.getLong(0));

                // alarms are lost on reboot, so schedule the inquiry stop again
                AlarmManager manager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
                // The STOP_INQUIRY_RECEIVER request code and the STOP_INQUIRY action identify the
                // PendingIntent. FLAG_UPDATE_CURRENT reuses a matching PendingIntent rather than
                // making a second one.
                PendingIntent pi = PendingIntent.getBroadcast(
                        context, InquiryStopReceiver.STOP_INQUIRY_RECEIVER
                        , new Intent(InquiryStopReceiver.STOP_INQUIRY)
                        , PendingIntent.FLAG_UPDATE_CURRENT);
                // inq_stop is read as epoch milliseconds for RTC_WAKEUP. If that time has already
                // passed, AlarmManager fires the alarm at once, so the inquiry is stopped soon
                // after boot.
                manager.set(AlarmManager.RTC_WAKEUP, c.getLong(1), pi);
            }

            // The cursor is closed whether or not a row was found.
            if(c!=null){
                c.close();
            }
        }
    }
}
