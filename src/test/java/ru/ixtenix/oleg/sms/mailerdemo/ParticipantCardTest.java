/*
 * Robolectric tests of the participant card for event 2, entered through openNewCard. The first
 * test saves a participant and checks the stored phone, the empty-phone and duplicate-phone
 * toasts, "add another", editing from the list with a trip through the dictionaries screen, and
 * deleting after confirmation. Others check that a participant saved during a running inquiry is
 * active, that the card is filled from contacts, the call and SMS intents or the send service, and
 * the full-version dialog for marking an answer. count() reads the provider, so the assertions see
 * stored rows rather than what the screen shows.
 */
package ru.ixtenix.oleg.sms.mailerdemo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.Intent;
import android.provider.ContactsContract;
import android.view.ActionMode;
import android.view.Menu;
import android.view.View;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.ListView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.fakes.RoboMenuItem;

import contacts.ContactsStandIn;

public class ParticipantCardTest extends AppTestBase {

	/** Opens the participants of event 2 and the card of a new participant. */
	private void openNewCard() {
		start();
		click(row(R.id.mailingItemEventName, "Название события 2").findViewById(R.id.mailingItemPartInfo));
		menu(2); // add participant
	}

	private void type(int id, String text) {
		((EditText) view(id)).setText(text);
	}

	/**
	 * Counts only event 2's participant rows and returns the count as text, which is why the
	 * assertions compare it with "2" and "3".
	 */
	private String count() {
		return value(MailingsProvider.PARTICIPANTS_URI, "COUNT(*)", "mailing_id = 2");
	}

	/** J7: save, the empty and the duplicate phone, add another, edit from the list, delete. */
	@Test
	public void addEditAndDeleteParticipants() {
		openNewCard();
		type(R.id.partCardName, "Анна");
		type(R.id.partCardPhone, "8 (911) 000-00-01");
		menu(1); // save
		// "8 (911) 000-00-01" is stored as "89110000001": spaces, brackets and dashes are dropped
		// and the leading 8 is kept.
		assertEquals("89110000001", value(MailingsProvider.PARTICIPANTS_URI, "phone", "name = 'Анна'"));
		// Event 2 has no running inquiry here, so the saved participant stays inactive; compare
		// participantAddedDuringTheInquiryIsActive.
		assertEquals("0", value(MailingsProvider.PARTICIPANTS_URI, "active", "name = 'Анна'"));
		assertNull(activity.getSupportFragmentManager().findFragmentByTag(ParticipantCard.TAG));

		menu(2);
		type(R.id.partCardName, "Борис");
		menu(1);
		// A name without a phone is refused with a toast, and the card stays open for the fix.
		assertEquals("Не указан номер телефона", toast());
		type(R.id.partCardPhone, "89110000001");
		menu(1);
		// The duplicate check finds Анна's stored number and names her in the message.
		assertEquals("Этот номер уже есть у участника \"Анна\"", toast());
		type(R.id.partCardPhone, "89110000002");
		// Saves Борис and clears the phone field for the next entry, so the count rises to 2 while
		// the card stays open.
		menu(3); // add another
		assertEquals("2", count());
		assertEquals("", ((EditText) view(R.id.partCardPhone)).getText().toString());
		type(R.id.partCardName, "Вера");
		type(R.id.partCardPhone, "89110000003");
		menu(1);
		assertEquals("3", count());

		ListView list = (ListView) view(android.R.id.list);
		// Row 0 is expected to be Анна, as the name assertion after the click checks.
		list.performItemClick(list.getAdapter().getView(0, null, list), 0, list.getAdapter().getItemId(0));
		settle();
		assertEquals("Анна", ((EditText) view(R.id.partCardName)).getText().toString());
		type(R.id.partCardName, "Анна Петровна");
		click(view(R.id.partCardEditDictionaries));
		// Leaving for the dictionaries editor and popping back must keep the unsaved name typed
		// into the card.
		activity.getSupportFragmentManager().popBackStack();
		settle();
		assertEquals("Анна Петровна", ((EditText) view(R.id.partCardName)).getText().toString());
		menu(1);
		// The phone is unchanged after the rename, so saving an opened card updates its row
		// instead of adding one.
		assertEquals("89110000001", value(MailingsProvider.PARTICIPANTS_URI, "phone", "name = 'Анна Петровна'"));

		list = (ListView) view(android.R.id.list);
		list.performItemClick(list.getAdapter().getView(0, null, list), 0, list.getAdapter().getItemId(0));
		settle();
		menu(2); // delete
		// Deletion waits for the confirmation dialog; only after its positive button does the
		// count fall from 3 to 2.
		press(AlertDialog.BUTTON_POSITIVE);
		assertEquals("2", count());
		assertNull(value(MailingsProvider.PARTICIPANTS_URI, "_id", "name = 'Анна Петровна'"));
	}

	/** A participant saved while the inquiry runs is active, so their SMS answer is recognised. */
	@Test
	public void participantAddedDuringTheInquiryIsActive() {
		setMailing(2, "status", 1);
		// Status 1 with inq_stop an hour ahead (3600000 ms) makes event 2's inquiry run when the
		// card is saved.
		setMailing(2, "inq_stop", System.currentTimeMillis() + 3600000);
		openNewCard();
		type(R.id.partCardName, "Анна");
		type(R.id.partCardPhone, "89110000001");
		menu(1);
		assertEquals("1", value(MailingsProvider.PARTICIPANTS_URI, "active", "name = 'Анна'"));
	}

	/** J8: contacts with phones, filtered by name; a picked phone fills the card. */
	@Test
	public void nameAndPhoneFromContacts() {
		// Registers ContactsStandIn under the contacts authority so the app's Contacts and Phone
		// queries read the rows inserted below.
		Robolectric.setupContentProvider(ContactsStandIn.class, ContactsContract.AUTHORITY);
		// Each pair is a display name and has_phone_number; Вера's "0" is why only 2 groups are
		// listed at first.
		String[][] people = { { "Анна Иванова", "1" }, { "Борис Петров", "1" }, { "Вера", "0" } };
		for (String[] person : people) {
			ContentValues v = new ContentValues();
			v.put("display_name", person[0]);
			v.put("has_phone_number", person[1]);
			// Ids come from a fresh table as 1, 2 and 3, so Борис (id 2) gets "+7 (911)
			// 000-00-02", shown on the card as "+79110000002" with the plus kept.
			long id = Long.parseLong(resolver().insert(ContactsContract.Contacts.CONTENT_URI, v).getLastPathSegment());
			v.clear();
			v.put("contact_id", id);
			v.put("data1", "+7 (911) 000-00-0" + id);
			resolver().insert(ContactsContract.CommonDataKinds.Phone.CONTENT_URI, v);
		}
		openNewCard();
		click(view(R.id.partCardAddFromContacts));
		View content = shadowOf(dialog()).getView();
		ExpandableListView list = (ExpandableListView) content.findViewById(R.id.addFromContList);
		assertEquals(2, list.getExpandableListAdapter().getGroupCount());

		((EditText) content.findViewById(R.id.addFromContFilter)).setText("пет");
		settle();
		assertEquals(1, list.getExpandableListAdapter().getGroupCount());
		list.expandGroup(0);
		settle();
		// Flat position 0 is the expanded group's header, so position 1 is its first phone.
		list.performItemClick(null, 1, 0);
		settle();
		assertEquals("Борис Петров", ((EditText) view(R.id.partCardName)).getText().toString());
		assertEquals("+79110000002", ((EditText) view(R.id.partCardPhone)).getText().toString());
	}

	/** J9 on the card: call, and SMS through the phone's app or a gateway. */
	@Test
	public void callOrSmsFromTheCard() {
		openNewCard();
		type(R.id.partCardPhone, "89110000001");
		click(view(R.id.partCardCall));
		// The call button starts an activity whose data is a tel: URI of the typed number.
		assertEquals("tel:89110000001", shadowOf(activity).getNextStartedActivity().getDataString());
		click(view(R.id.partCardSendMessage));
		Intent sms = shadowOf(activity).getNextStartedActivity();
		assertEquals("sms:89110000001", sms.getDataString());
		// The SMS body is event 2's message text, as the phone's SMS app receives it.
		assertEquals("Текст сообщения для рассылки 2\nОтветьте: да / нет / не знаю", sms.getStringExtra("sms_body"));

		activity.getSupportFragmentManager().popBackStack();
		settle();
		((android.widget.RadioGroup) view(R.id.mailingEditInquiryHowToSend)).check(R.id.mailingEditInquirySendToSMSC);
		menu(2);
		type(R.id.partCardPhone, "89110000001");
		click(view(R.id.partCardSendMessage));
		// With a gateway chosen, the card starts SmsSendService for one person instead of opening
		// the SMS app.
		Intent service = shadowOf(app()).getNextStartedService();
		assertEquals(SmsSendService.SEND_TO_PERSONAL, service.getIntExtra("send_type", -1));
		assertEquals(1, service.getIntExtra("how_to_send", -1));
	}

	/** J3 on the card: marking selected answer text as a dictionary answer is for the full version only. */
	@Test
	public void markingAnAnswerIsOnlyInTheFullVersion() {
		openNewCard();
		EditText answer = (EditText) view(R.id.partCardAnswerText);
		answer.setText("12:00\nДа, приду");
		// Offsets 6 to 8 select "Да", the first word after the 6 characters of "12:00\n".
		answer.setSelection(6, 8);
		ActionMode mode = activity.startActionMode(new ActionMode.Callback() {
			public boolean onCreateActionMode(ActionMode m, Menu menu) { return true; }
			public boolean onPrepareActionMode(ActionMode m, Menu menu) { return false; }
			public boolean onActionItemClicked(ActionMode m, android.view.MenuItem item) { return false; }
			public void onDestroyActionMode(ActionMode m) { }
		});
		// The answer field's own selection callback is driven with a menu item whose id is
		// android.R.id.selectAll, on an action mode started only to have one.
		answer.getCustomSelectionActionModeCallback().onActionItemClicked(mode, new RoboMenuItem(android.R.id.selectAll));
		settle();
		assertEquals("Функция недоступна", shadowOf(dialog()).getTitle());
		// The dictionary table still holds 12 rows, so the refused action added none.
		assertEquals("12", value(MailingsProvider.DICTIONARIES_URI, "COUNT(*)", null));
	}
}
