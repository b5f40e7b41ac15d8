/*
 * Builds and posts the notification that tracks a mailing's inquiry. showNotification starts an
 * AsyncTask that reads the mailing's name, needed count and stop time on a background thread. It
 * also counts confirmed participants plus all guests. onPostExecute then builds and posts the
 * notification on the main thread. Before the stop time it is ongoing and shows the end time and
 * progress; after it, it shows a dismissible finished message.
 */
package ru.ixtenix.oleg.sms.mailerdemo;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.support.v4.app.NotificationCompat;
import android.support.v4.app.TaskStackBuilder;

import java.text.SimpleDateFormat;

public class InquiryNotification {

    /**
     * Every post uses this one id, so a new notification replaces the previous one, and
     * cancelNotification removes it.
     */
    public static final int NOTIFICATION_ID = 333;
    /**
     * Readers of the extra must use this constant, since the key must match character for
     * character.
     */
    public static final String INENT_EXTRA_MAILING_ID = " MAILING_ID";

    private static Notification getNotification(Context cntx, String name, int partYes, int partNeed, long stopTime, long mailingId){

        Intent resultIntent = new Intent(cntx, SmsMailer.class);
        resultIntent.putExtra(INENT_EXTRA_MAILING_ID, mailingId);

        // The stack adds SmsMailer's declared parent activities beneath it, so Back from the
        // opened screen goes to them.
        TaskStackBuilder stackBuilder = TaskStackBuilder.create(cntx);
        stackBuilder.addParentStack(SmsMailer.class);
        stackBuilder.addNextIntent(resultIntent);

        // Request code 0 with FLAG_UPDATE_CURRENT reuses one PendingIntent and replaces its
        // extras, so the latest post decides which mailing id is opened.
        PendingIntent resultPendingIntent = stackBuilder.getPendingIntent(
                0, PendingIntent.FLAG_UPDATE_CURRENT);

        NotificationCompat.Builder mBuilder =
                new NotificationCompat.Builder(cntx)
                        .setSmallIcon(R.drawable.notification_orgr)
                        .setLargeIcon(BitmapFactory.decodeResource(cntx.getResources(), R.drawable.ic_launcher))
                        .setContentTitle(name)
                        .setContentIntent(resultPendingIntent)
                        .setWhen(0);

        // while the inquiry runs, show its end time and progress
        if (System.currentTimeMillis()<stopTime) {
            mBuilder
                    .setOngoing(true)
                    .setContentText(new SimpleDateFormat("HH:mm, EEEE, dd.MM.yyyy").format(stopTime) + "     (" + partYes + "/" + partNeed + ")")
                    .setProgress(partNeed, partYes, partYes == 0);
        }
        else {
            // Once the stop time has passed, the notification can be swiped away and clears itself
            // when tapped. setProgress(0, 0, false) removes the bar.
            mBuilder
                    .setOngoing(false)
                    .setContentText(cntx.getResources().getString(R.string.inquiryNotificationFinished))
                    .setProgress(0, 0, false)
                    .setAutoCancel(true);
        }

        return mBuilder.build();
    }

    public static void showNotification(Context cntx, long mailingId){
        GetNotificationInfo notificationInfo = new GetNotificationInfo(cntx);
        // doInBackground runs on a worker thread; onPostExecute runs on the main thread, where the
        // notification is posted.
        notificationInfo.execute(mailingId);
    }

    public static void cancelNotification(Context cntx){
        NotificationManager mNotifyMgr = (NotificationManager) cntx.getSystemService(Context.NOTIFICATION_SERVICE);
        mNotifyMgr.cancel(NOTIFICATION_ID);
    }

    private static class GetNotificationInfo extends AsyncTask<Long, Void, Object[]> {

        private Context context;

        public GetNotificationInfo(Context cntx) {
            super();
            this.context = cntx;
        }

        @Override
        protected Object[] doInBackground(Long... params) {

            // os stays null when no mailing has this id, so onPostExecute posts nothing.
            Object[] os = null;
            int partYes = 0;
            long mailingId = params[0];
            ContentResolver cr = context.getContentResolver();
            Cursor c = cr.query(MailingsProvider.MAILINGS_URI
                    , new String[]{"name", "part_need", "inq_stop"}
                    , "_id = ?"
                    , new String[]{Long.toString(mailingId)}, null);

            if (c.moveToFirst()) {
                String evName = c.getString(0);
                int partNeed = c.getInt(1);
                long stopTime = c.getLong(2);
                c.close();

                Cursor part = cr.query(MailingsProvider.PARTICIPANTS_URI
                        , new String[]{"answer_status", "guests_voices"}
                        , "mailing_id = ?"
                        , new String[]{Long.toString(mailingId)}, null);

                // count participants who agreed plus the guests they bring
                while (part.moveToNext()) {
                    if (part.getInt(0) == MailingsProvider.ANSWER_STATUS_YES) {
                        partYes++;
                    }
                    // Guests are added for every participant, whatever their answer. A "yes" with
                    // 2 guests plus a non-answering participant with 0 guests gives 3.
                    partYes += part.getInt(1);
                }
                part.close();

                // The values are boxed in this order, and onPostExecute unpacks them by the same
                // indices.
                os = new Object[]{evName, partYes, partNeed, stopTime, mailingId};
            }
            else {
                c.close();
            }
            return os;
        }

        @Override
        protected void onPostExecute(Object[] result) {
            super.onPostExecute(result);
            if (result!=null) {
                String eventName = (String) result[0];
                int partYes = (Integer) result[1];
                int partNeed = (Integer) result[2];
                long stopTime = (Long) result[3];
                long mailingId = (Long) result[4];

                NotificationManager mNotifyMgr = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
                // Builds the notification and issues it.
                mNotifyMgr.notify(NOTIFICATION_ID, getNotification(context, eventName, partYes, partNeed, stopTime, mailingId));
            }
        }
    }
}
