package ru.ixtenix.oleg.sms.mailerdemo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;
import android.widget.EditText;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowSmsManager.TextMultipartParams;

import java.util.ArrayList;
import java.util.List;

import gateway.SmsGatewayStandIn;

public class SmsSendingTest extends AppTestBase {

	private static final String TEXT = "Текст сообщения для рассылки 1\nОтветьте: да / нет / не знаю";
	private SmsGatewayStandIn gateway;
	private long anna, boris, vera;

	@Before
	public void participants() {
		// SENT is static and outlives a test, so it is emptied first and the indices below start
		// at 0.
		HostShadows.RecordingSmsManager.SENT.clear();
		anna = addParticipant(1, "Анна", "89110000001", -5, 0, 0);
		boris = addParticipant(1, "Борис", "89110000002", 1, 0, 0);
		vera = addParticipant(1, "Вера", "89110000003", -3, 0, 0);
	}

	@After
	public void stopGateway() {
		// Tests that send by the phone start no gateway; stopping it frees port 443 for the next
		// test.
		if (gateway != null) {
			gateway.stop();
		}
	}

	/** Starts event 1's inquiry from the list to everybody, and runs the send service it starts. */
	private void startInquiry(int howToSend) throws Exception {
		setMailing(1, "inq_stop", System.currentTimeMillis() + 3600000);
		setMailing(1, "how_to_send", howToSend);
		start();
		listQuickAction("Название события 1", 1);
		press(AlertDialog.BUTTON_POSITIVE);
		runStartedService();
	}

	/** Waits for the send service's answers, as codes (and responses). */
	private List<String> responses(String lastCode) throws InterruptedException {
		List<String> codes = new ArrayList<>();
		// Polls up to 400 times with 25 ms sleeps, about ten seconds, because the codes follow a
		// real HTTPS round trip. Each pass recounts every SMSSEND_RESPONSE broadcast so far, and
		// on timeout the partial list is returned for the assertion to show.
		for (int i = 0; i < 400 && !codes.contains(lastCode); i++) {
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(25);
			codes.clear();
			for (Intent intent : shadowOf(app()).getBroadcastIntents()) {
				if (SmsMailer.SMSSEND_RESPONSE.equals(intent.getAction())) {
					codes.add(intent.getStringExtra("99"));
				}
			}
		}
		return codes;
	}

	private List<String> numbers(String gatewayName) {
		List<String> numbers = new ArrayList<>();
		// Every SMS must name this gateway and carry the full text.
		for (SmsGatewayStandIn.Sms sms : gateway.outbox) {
			assertEquals(gatewayName, sms.gateway);
			assertEquals(TEXT, sms.text);
			numbers.add(sms.number);
		}
		return numbers;
	}

	/** J13: by the phone, one multipart SMS per participant with sent and delivered intents; J16: delivery;
	 * a personal SMS by the phone. */
	@Test
	public void sendByThePhone() throws Exception {
		startInquiry(0);
		List<TextMultipartParams> sent = HostShadows.RecordingSmsManager.SENT;
		// One multipart SMS for each of the three participants.
		assertEquals(3, sent.size());
		assertEquals("89110000001", sent.get(0).getDestinationAddress());
		assertEquals(TEXT, String.join("", sent.get(0).getParts()));
		// One delivery intent per part.
		assertEquals(sent.get(0).getParts().size(), sent.get(0).getDeliveryIntents().size());

		Intent delivered = shadowOf(sent.get(2).getDeliveryIntents().get(0)).getSavedIntent();
		// Sent ordered with RESULT_OK as its starting code, so the receiver's result code reads as
		// a success.
		app().sendOrderedBroadcast(delivered, null, null, null, Activity.RESULT_OK, null, null);
		settle();
		assertEquals("-3", participant(vera, "answer_status"));

		// The personal SMS lands fourth in SENT, after the three from the inquiry.
		Robolectric.buildService(SmsSendService.class, new Intent().putExtra("send_type", 5).putExtra("message", TEXT)
				.putExtra("phone_number", "89110000009").putExtra("how_to_send", 0)).create().startCommand(0, 1);
		assertEquals("89110000009", sent.get(3).getDestinationAddress());
	}

	/** SmsSendService's not-answered selection: only those with no answer get the SMS again. */
	@Test
	public void sendAgainToTheNotAnswered() throws Exception {
		// Анна at -4 and Вера at -3 count as not answered while Борис at 1 has answered, so only
		// those two are sent to, in that order.
		setParticipant(anna, "answer_status", -4);
		start();
		listQuickAction("Название события 1", 0);
		press(AlertDialog.BUTTON_NEUTRAL);
		runStartedService();
		List<TextMultipartParams> sent = HostShadows.RecordingSmsManager.SENT;
		assertEquals(2, sent.size());
		assertEquals("89110000001", sent.get(0).getDestinationAddress());
		assertEquals("89110000003", sent.get(1).getDestinationAddress());
	}

	/** J14 through smsc.ru: the numbers, the text and the login reach the gateway; its answer is shown. */
	@Test
	public void sendThroughSmsc() throws Exception {
		// Port 443 because the gateways are called over HTTPS; stubs/hosts points both names at
		// 127.0.0.1.
		gateway = new SmsGatewayStandIn(443);
		startInquiry(1);
		// The service's codes in the order sent; the wait ends once "4" arrives.
		assertEquals(List.of("3", "4"), responses("4"));
		assertEquals(List.of("89110000001", "89110000002", "89110000003"), numbers("smsc.ru"));
		assertEquals("demo", gateway.outbox.get(0).login);
		assertEquals("demo", gateway.outbox.get(0).password);
		assertEquals("Ответ шлюза: OK - 3 SMS, ID - 1", toast());
	}

	/** J15 and J14 through fastsms.pro: the settings saved on the screen are the ones sent, the password as md5;
	 * a number with its + arrives whole. */
	@Test
	public void gatewaySettingsAreUsedToSend() throws Exception {
		gateway = new SmsGatewayStandIn(443);
		start();
		menu(5); // fastsms.pro settings
		assertEquals("fastsms.pro", activity.getSupportActionBar().getTitle());
		assertEquals("username", ((EditText) view(R.id.smsGatewayLogin)).getText().toString());
		((EditText) view(R.id.smsGatewayLogin)).setText("club");
		((EditText) view(R.id.smsGatewayPassword)).setText("secret");
		((EditText) view(R.id.smsGatewaySender)).setText("Club");
		menu(1); // save
		// Row 2 of the gateway table holds the fastsms.pro settings.
		assertEquals("club", value(MailingsProvider.SMSGATEWAY_URI, "login", "_id = 2"));

		// A number stored with its "+" must reach the gateway unchanged.
		setParticipant(anna, "phone", "+79110000001");
		startInquiry(2);
		assertEquals(List.of("3", "4"), responses("4"));
		assertEquals(List.of("+79110000001", "89110000002", "89110000003"), numbers("fastsms.pro"));
		assertEquals("club", gateway.outbox.get(0).login);
		// The password arrives as its md5 hex, not as typed.
		assertEquals("5eb65d433a752f20d1da4eb86c784c8a", gateway.outbox.get(0).password);
		assertEquals("Club", gateway.outbox.get(0).sender);
	}

	/** J14: a gateway that can't be reached gives the failure answer. */
	@Test
	public void unreachableGatewayFails() throws Exception {
		// No gateway is started, so the connection fails and the last code is "5".
		startInquiry(1);
		assertEquals(List.of("3", "5"), responses("5"));
		assertTrue(toast(), toast().startsWith("Шлюз недоступен:"));
	}
}
