/*
 * Handles the delivery report for a sent SMS. When the result code is RESULT_OK, the participant
 * named by the participant_id extra is set to ANSWER_STATUS_NOT_GET. Any other result code changes
 * nothing.
 */
package ru.ixtenix.oleg.sms.mailerdemo;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;

public class DeliverStatusReceiver extends BroadcastReceiver {

    public static final String DELIVERED_SMS_ACTION = "ru.ixtenix.oleg.sms.mailerdemo.DELIVERED_SMS_ACTION";

    @Override
    public void onReceive(Context context, Intent intent) {
        // getResultCode returns the result attached to this broadcast by its sender, not a value
        // stored in the intent.
        switch (getResultCode()) {
            case Activity.RESULT_OK:{
                // mark the participant's invitation as delivered
                ContentValues values = new ContentValues();
                values.put("answer_status", MailingsProvider.ANSWER_STATUS_NOT_GET);
                // -2 is used when the extra is absent, so the update then filters on _id = -2.
                long participantId = intent.getLongExtra("participant_id", -2);
                context.getContentResolver().update(MailingsProvider.PARTICIPANTS_URI
                        , values
                        , "_id = ?"
                        , new String[]{Long.toString(participantId)});
                break;
            }
        }
    }
}
