package ru.ixtenix.oleg.sms.mailerdemo;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.provider.Telephony;
import android.telephony.SmsMessage;

import java.util.HashMap;

/**
 * Принимает входящие SMS и передаёт их SmsRecognizeService: номер отправителя -> текст.
 */
public class SmsReceiver extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {
		HashMap<String, String> msg = new HashMap<String, String>();
		// части одного длинного сообщения склеиваем по порядку
		for (SmsMessage part : Telephony.Sms.Intents.getMessagesFromIntent(intent)) {
			String from = part.getOriginatingAddress();
			String text = msg.containsKey(from) ? msg.get(from) : "";
			msg.put(from, text + part.getMessageBody());
		}
		context.startService(new Intent(context, SmsRecognizeService.class).putExtra("msg", msg));
	}
}
