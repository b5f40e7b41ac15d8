/*
 * Hosts every screen in one fragment container, starting with the mailings list. It also shows
 * SMSSEND_RESPONSE broadcasts as long toasts. When it is launched with a mailing id extra, it
 * pushes the mailing editor over the list right away. The receiver is registered in onResume and
 * unregistered in onPause, so responses that arrive while the activity is paused are not shown.
 */
package ru.ixtenix.oleg.sms.mailerdemo;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.widget.Toast;

import com.actionbarsherlock.app.SherlockFragmentActivity;

/**
 * Главная активность: держит контейнер, в который встают все экраны приложения.
 */
public class SmsMailer extends SherlockFragmentActivity {

	/**
	 * Broadcasts must use exactly this action to match the filter registered in onResume.
	 */
	public static final String SMSSEND_RESPONSE = "ru.ixtenix.oleg.sms.mailerdemo.SMSSEND_RESPONSE";

	// ответы SmsSendService показываем пользователю
	private final BroadcastReceiver sendResponseReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			String code = intent.getStringExtra("99");
			// The code is 1-based: code "3" selects element 2 of smsSendResponses.
			String text = getResources().getStringArray(R.array.smsSendResponses)[Integer.parseInt(code) - 1];
			if (intent.hasExtra("response")) {
				// An optional response text is appended after a space.
				text += " " + intent.getStringExtra("response");
			}
			Toast.makeText(SmsMailer.this, text, Toast.LENGTH_LONG).show();
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.sms_mailer);
		// On recreation the fragment manager restores its fragments itself, and adding the list
		// again would stack a duplicate.
		if (savedInstanceState == null) {
			getSupportFragmentManager().beginTransaction()
					.add(R.id.fragmentsContainer, new MailingsList(), MailingsList.TAG)
					.commit();
			// открыт из уведомления об опросе: сразу показываем ответы участников
			long mailingId = getIntent().getLongExtra(InquiryNotification.INENT_EXTRA_MAILING_ID, -1);
			// -1 means the extra is absent. The editor replaces the list but is on the back stack,
			// so Back returns to the list.
			if (mailingId != -1) {
				getSupportFragmentManager().beginTransaction()
						.replace(R.id.fragmentsContainer, MailingEditor.newInstance(mailingId, 2), MailingEditor.TAG)
						.addToBackStack(MailingEditor.TAG)
						.commit();
			}
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		registerReceiver(sendResponseReceiver, new IntentFilter(SMSSEND_RESPONSE));
	}

	@Override
	protected void onPause() {
		super.onPause();
		unregisterReceiver(sendResponseReceiver);
	}
}
