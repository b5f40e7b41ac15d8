package ru.ixtenix.oleg.sms.mailerdemo;

import android.app.PendingIntent;
import android.content.Context;
import android.telephony.SmsManager;
import android.telephony.SmsMessage;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowSmsManager;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;

/** Where Robolectric's host differs from the phones of the app's era. */
public class HostShadows {

	/** An app targeting SDK 19 gets text toasts with their view (a layout holding the text). */
	@Implements(Toast.class)
	public static class LegacyToast extends ShadowToast {
		/**
		 * The resource form goes through the text form, so both kinds of toast get the layout
		 * view.
		 */
		@Implementation
		protected static Toast makeText(Context context, int resId, int duration) {
			return makeText(context, context.getString(resId), duration);
		}

		@Implementation
		protected static Toast makeText(Context context, CharSequence text, int duration) {
			// The base shadow records the text for ShadowToast.getTextOfLatestToast().
			Toast toast = ShadowToast.makeText(context, text, duration);
			LinearLayout layout = new LinearLayout(context);
			TextView message = new TextView(context);
			message.setText(text);
			layout.addView(message);
			// App code that reads the toast's view finds a layout whose child is a TextView
			// holding the text.
			toast.setView(layout);
			return toast;
		}
	}

	/** A phone with an SMS service: divides messages, and keeps every multipart SMS sent, not only the last. */
	@Implements(SmsManager.class)
	public static class RecordingSmsManager extends ShadowSmsManager {
		/**
		 * Static, so it keeps messages from every instance and every test until something clears
		 * it.
		 */
		public static final List<TextMultipartParams> SENT = new ArrayList<>();

		@Implementation
		protected ArrayList<String> divideMessage(String text) {
			// Uses the platform's real splitting instead of the shadow's default.
			return SmsMessage.fragmentText(text);
		}

		@Implementation
		@Override
		protected void sendMultipartTextMessage(String destinationAddress, String scAddress, ArrayList<String> parts,
				ArrayList<PendingIntent> sentIntents, ArrayList<PendingIntent> deliveryIntents) {
			super.sendMultipartTextMessage(destinationAddress, scAddress, parts, sentIntents, deliveryIntents);
			// The base shadow keeps only the last message, so each one is copied into SENT right
			// after it is sent.
			SENT.add(getLastSentMultipartTextMessageParams());
		}
	}
}
