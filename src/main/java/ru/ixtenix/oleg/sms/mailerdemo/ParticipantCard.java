/*
 * Shows one mailing participant for editing and writes it to MailingsProvider's participants
 * table. The card is also the place to send that person an SMS, dial them, pick a contact, or
 * delete the record. ParticipantCard gets its inputs from arguments or saved state in onCreate and
 * loads an existing row through cursor loader -201. populateViews then copies the loaded fields
 * into the views, and performSave writes the views back as an insert or an update. AddFromContacts
 * and ConfirmRemoveDialog find the card by the tag "ParticipantCard" and call setNameAndPhone or
 * removeParticipant on it. The answer text is read-only but selectable, and its action mode routes
 * the yes/no/don't-know items to onActItemClick.
 */
package ru.ixtenix.oleg.sms.mailerdemo;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.BaseColumns;
import android.provider.ContactsContract.CommonDataKinds;
import android.provider.ContactsContract.Contacts;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.text.method.NumberKeyListener;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CursorTreeAdapter;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.actionbarsherlock.app.SherlockDialogFragment;
import com.actionbarsherlock.app.SherlockFragment;
import com.actionbarsherlock.view.ActionMode;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuInflater;
import com.actionbarsherlock.view.MenuItem;

import java.util.HashMap;

/**
 * Fragment that edits one participant row. It also serves as the loader callback for that row,
 * under loader id -201 in the activity's loader manager.
 */
public class ParticipantCard extends SherlockFragment implements LoaderManager.LoaderCallbacks<Cursor> {
	
	/**
	 * Item ids for the items added in onCreateOptionsMenu and matched in onOptionsItemSelected.
	 */
	private static final int MENU_SAVE = 1;
	private static final int MENU_DELETE = 2;
	private static final int MENU_ADD_ANOTHER = 3;
	public static final String TAG = "ParticipantCard";	
	/**
	 * Views bound in onCreateView. They are null before that, and onSaveInstanceState uses
	 * function being null to tell whether views exist.
	 */
	private EditText function, name, answerText, phone;
	private RadioGroup voices;
	private TextView voice, guests;
	/**
	 * Field values held while no views exist. They are filled from arguments, saved state or the
	 * loader, and pushed into the views by populateViews.
	 */
	private String functionText, nameText, phoneText, ansText, title;
	/**
	 * An id of -1 marks a participant not yet stored, so performSave inserts it; any other id
	 * names the _id row to update or delete. mailingId is written into every saved row.
	 */
	private long id, mailingId;
	/**
	 * answerStatus holds a MailingsProvider ANSWER_STATUS value and is kept in step with the
	 * checked radio button by setVoicesListTitle. active records whether the last save marked the
	 * participant active, which removeParticipant uses to decide whether to refresh the
	 * notification.
	 */
	private int nGuests, answerStatus,active;
	/**
	 * The plus and minus guest buttons, made visible only for the yes, no and don't-know answers.
	 */
	View guestPlus, guestMinus;
	
	/**
	 * onCreate reads eventName, id and mailingId from these arguments. sms and HowToSendStatus are
	 * read only when the send-message button is pressed.
	 */
	public static ParticipantCard newInstance(String eventName, long id,
			long mailingId, String sms, int HowToSendStatusFromNewInst) {
		ParticipantCard frag = new ParticipantCard();
// Supply inputs as an argument.			
		Bundle args = new Bundle();
		args.putString("eventName", eventName);
		args.putLong("id", id);
		args.putLong("mailingId", mailingId);
		args.putString("sms", sms);
		args.putInt("HowToSendStatus", HowToSendStatusFromNewInst);
		frag.setArguments(args);		
		return frag;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setHasOptionsMenu(true);
		// A fresh card built by newInstance: it takes the ids from the arguments and starts with
		// empty fields. An existing row is filled in later by the loader in onCreateView.
		if (getArguments() != null && savedInstanceState == null) {	//put data from args to vars
			id = getArguments().getLong("id");
			mailingId = getArguments().getLong("mailingId");
			title = getString(R.string.partCardTitle) + " " + getArguments().getString("eventName");
			functionText = "";
			nameText = "";
			phoneText = "";
			ansText = "";
			nGuests = 0;
			answerStatus = MailingsProvider.ANSWER_STATUS_NOT_SEND;
			active = MailingsProvider.PARTICIPANT_NOT_ACTIVE;
		} else {
			// No arguments and no saved state, so the card describes a new participant with no
			// mailing (-1).
			if(savedInstanceState == null){	// Карточка без аргументов: все обнуляем
				id = -1;
				mailingId = -1;
				title = getString(R.string.partCardTitle);
				functionText = "";
				nameText = "";
				phoneText = "";
				ansText = "";
				nGuests = 0;
				answerStatus = MailingsProvider.ANSWER_STATUS_NOT_SEND;
				active = MailingsProvider.PARTICIPANT_NOT_ACTIVE;
			} else {	// Восстанавливаем сохраненное состояние
				// Restores the values that onSaveInstanceState wrote, so edits survive rotation
				// without querying the provider again.
				id = savedInstanceState.getLong("id");			
				mailingId = savedInstanceState.getLong("mailingId");
				title = savedInstanceState.getString("title");
				nGuests = savedInstanceState.getInt("nGuests");
				answerStatus = savedInstanceState.getInt("answerStatus");
				functionText = savedInstanceState.getString("function");
				nameText = savedInstanceState.getString("name");
				phoneText = savedInstanceState.getString("phone");
				ansText = savedInstanceState.getString("answerText");
				active = savedInstanceState.getInt("active");
			}
		}
	};
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {		
		super.onCreateView(inflater, container, savedInstanceState);
		// The view is inflated unattached; the container only supplies layout parameters.
		View root = inflater.inflate(R.layout.participant_card, container,	false);
			
		function = (EditText) root.findViewById(R.id.partCardFunction);
		name = (EditText) root.findViewById(R.id.partCardName);
		phone = (EditText) root.findViewById(R.id.partCardPhone);
		voices = (RadioGroup) root.findViewById(R.id.partCardVoicesList);
		voice = (TextView) root.findViewById(R.id.partCardVoices);		
		guests = (TextView) root.findViewById(R.id.partCardGuests);		
		answerText = (EditText) root.findViewById(R.id.partCardAnswerText); 
// Listener of dictionary editor button
		root.findViewById(R.id.partCardEditDictionaries).setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {	//Open dictionary editor
				// Replaces the whole fragmentsContainer with the dictionary editor and puts the
				// change on the back stack. Back then returns to this card instance, which
				// rebuilds its view.
				FragmentManager fm=getSherlockActivity().getSupportFragmentManager();

				DictionaryEditor newFragment = new DictionaryEditor();

				FragmentTransaction fragmentTransaction = fm.beginTransaction();

						fragmentTransaction.replace(R.id.fragmentsContainer, newFragment , "DictionaryEditor");
						fragmentTransaction.addToBackStack("DictionaryEditor");
						fragmentTransaction.commit();
			}
		});
// Long click on answer text. Display action mode
		answerText.setOnTouchListener(new View.OnTouchListener() {
	        @Override
	        public boolean onTouch(View v, MotionEvent event) {
	            // On touch down the parent is told not to intercept events, and on release it may
	            // again. This keeps the parent from taking over a press inside the answer text
	            // while selecting.
	            if (event.getAction() == MotionEvent.ACTION_DOWN) 
	                v.getParent().requestDisallowInterceptTouchEvent(true);	                
	            if (event.getAction() == MotionEvent.ACTION_UP)
	            	v.getParent().requestDisallowInterceptTouchEvent(false);	                
	            return false;
	        }
	    });		
		// A key listener that accepts no characters and reports TYPE_NULL makes the answer text
		// read-only while still letting it show and select text.
		answerText.setKeyListener(new NumberKeyListener() {			
			@Override
			protected char[] getAcceptedChars() {return new char[]{};	}			
			@Override
			public int getInputType() {return InputType.TYPE_NULL; }
		});
		// On Honeycomb and later the platform's own selection mode is used. Older versions fall
		// back to the long-click listener below and the Sherlock action mode
		// preHcActionModeCallback.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB){	//Check android version: if HC or higher 
			answerText.setTextIsSelectable(true);					//making text selectable
			answerText.setCustomSelectionActionModeCallback(new android.view.ActionMode.Callback() {
				
				@Override
				public void onDestroyActionMode(android.view.ActionMode mode) {}
				
				@Override
				public boolean onCreateActionMode(android.view.ActionMode mode, android.view.Menu menu) {
					mode.setTitle(R.string.partCardActionModeTitle);
					// Relabels the system copy, cut and select-all items as no, don't know and
					// yes. onActItemClick then handles the same ids on both paths.
					menu.findItem(android.R.id.copy).setIcon(R.drawable.no).setTitle(R.string.partCardActionModeNo);
					menu.findItem(android.R.id.cut).setIcon(R.drawable.dont_know).setTitle(R.string.partCardActionModeDontKnow);
					menu.findItem(android.R.id.selectAll).setIcon(R.drawable.yes).setTitle(R.string.partCardActionModeYes);
					// findItem returns null when the menu has no paste item, and the resulting
					// exception is ignored so the mode still opens.
					try {
						menu.findItem(android.R.id.paste).setVisible(false);
					} catch (NullPointerException e){ /* it's ok*/ }
					return true;
				}				
				// Call to allow the menu to refresh its content.
				@Override
				public boolean onPrepareActionMode(android.view.ActionMode mode, android.view.Menu menu) {				
					// Returning false tells the mode that the menu was not changed.
					return false;	
				}
				
				@Override
				public boolean onActionItemClicked(android.view.ActionMode mode, android.view.MenuItem item) {
					// The mode is closed only when onActItemClick reports the id as handled.
					boolean returnValue = onActItemClick(item.getItemId());
					if(returnValue)	mode.finish();
					return returnValue;
				}
			});
		} else answerText.setOnLongClickListener(new View.OnLongClickListener() {			
				@Override
				public boolean onLongClick(View v) {
					// Starts at most one action mode; preHcActionMode is reset to null in
					// onDestroyActionMode, which allows the next long click.
					if(preHcActionMode != null) return false;
					preHcActionMode = getSherlockActivity().startActionMode(preHcActionModeCallback);
					v.setSelected(true);
					return true;
				}
			});
// Listeners of buttons
		final View addParticipant = root.findViewById(R.id.partCardAddFromContacts),	
			sendSms = root.findViewById(R.id.partCardSendMessage),
			makeCall = root.findViewById(R.id.partCardCall);
		guestPlus = root.findViewById(R.id.partCardGuestPlus);
		guestMinus = root.findViewById(R.id.partCardGuestMinus);
		// One listener serves all five buttons and branches on the clicked view's id.
		View.OnClickListener onButtonsClick=new View.OnClickListener() {		
			@Override
			public void onClick(View v) {
				switch (v.getId()) {
				case R.id.partCardAddFromContacts:
					// The current name is passed in as the initial contact filter. The picked
					// contact comes back through setNameAndPhone.
					AddFromContacts frag = AddFromContacts.newInstance(name.getText().toString());
					frag.show(getSherlockActivity().getSupportFragmentManager(), "AddFromContacts");
					break; 
				case R.id.partCardSendMessage:
					//Send message from pushed button
					String phoneNumber=phone.getText().toString();

					// Needs both a typed phone number and the newInstance arguments, since the
					// message text and gateway come from those arguments.
					if(phoneNumber.equals("")||getArguments()==null) {
						Toast.makeText(getSherlockActivity(), R.string.partCardNoPhoneNumberToast, 500).show();
					} else {
						String sms = getArguments().getString("sms");
						int HowToSendStatus = getArguments().getInt("HowToSendStatus");

						// The SMSC and FASTSMS gateways send through SmsSendService with a
						// one-recipient send type. Any other setting opens the device's SMS app
						// with the number and body filled in.
						if(HowToSendStatus==MailingsProvider.MAILINGS_GATEWAY_SMSC||HowToSendStatus==MailingsProvider.MAILINGS_GATEWAY_FASTSMS) {		//queue and mixed send for one number go through the service
							Intent PersonalsmsSend = new Intent(getSherlockActivity(), SmsSendService.class).putExtra("send_type", SmsSendService.SEND_TO_PERSONAL).putExtra("message", sms).putExtra("phone_number", phoneNumber).putExtra("how_to_send", HowToSendStatus);
							getSherlockActivity().startService(PersonalsmsSend);
						} else {		//otherwise open the sms application
							// The sms: URI carries the number, and the sms_body extra prefills the
							// text.
							Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("sms:"+phoneNumber));
							intent.putExtra("sms_body", sms);
							startActivity(intent);
						}
					}
					break;
				case R.id.partCardCall:
					String inputPhone=phone.getText().toString();
					if(inputPhone.equals("")){Toast.makeText(getSherlockActivity(), R.string.partCardNoPhoneNumberToast, 500).show(); break;}
					// ACTION_DIAL only opens the dialer with the number entered; the user still
					// places the call.
					Intent callIntent = new Intent(Intent.ACTION_DIAL);
					callIntent.setData(Uri.parse("tel:" + inputPhone));
					callIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					startActivity(callIntent);
					break;
				case R.id.partCardGuestPlus:
					// Each change refreshes the guest label and the voice title, because the voice
					// count shown there depends on nGuests.
					nGuests += 1;
					guests.setText(getString(R.string.partCardGuests)+" "+nGuests);
					setVoicesListTitle(voices.getCheckedRadioButtonId());
					break;
				case R.id.partCardGuestMinus:
					// The count never goes below zero; at zero a toast is shown and nothing
					// changes.
					if (nGuests >= 1) nGuests -= 1; else {
						Toast.makeText(getSherlockActivity(),R.string.partCardGuestsNumberToast, 500).show();
						break;
					}
					guests.setText(getString(R.string.partCardGuests)+" "+nGuests);
					setVoicesListTitle(voices.getCheckedRadioButtonId());
					break;
				}	
			}
		};
		addParticipant.setOnClickListener(onButtonsClick);
		sendSms.setOnClickListener(onButtonsClick);
		makeCall.setOnClickListener(onButtonsClick);
		guestPlus.setOnClickListener(onButtonsClick);
		guestMinus.setOnClickListener(onButtonsClick);
		
		// The row is queried only for an existing participant on a first creation when no -201
		// loader is alive. If the loader survives, as on return from the dictionary editor, or
		// state was restored, the held fields are shown directly.
		if(id != -1 && savedInstanceState == null	//if item exists (edit the item) and fragment created not after screen rotation
				&& getSherlockActivity().getSupportLoaderManager().getLoader(-201) == null)	//nor back from the dictionaries, where the views keep their edits
		{	//Start cursor loader
			getSherlockActivity().getSupportLoaderManager().restartLoader(
					-201, null, this);			
		} else	populateViews();	// Create views
		return root;				//or switch fields on changed orientation
	}
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);		
		getSherlockActivity().getSupportActionBar().setIcon(R.drawable.ic_launcher);
		// title was built in onCreate as the card title followed by the event name, or restored
		// from saved state.
		getSherlockActivity().getSupportActionBar().setTitle(title);		
	}
	
	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		super.onCreateOptionsMenu(menu, inflater);			
		// The order values 1, 2 and 3 place add-another, save and delete in that order.
		MenuItem miAddAnother = menu.add(Menu.NONE, MENU_ADD_ANOTHER, 1, R.string.partCardMenuAddAnother);
			miAddAnother.setIcon(R.drawable.ic_menu_invite).setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
		MenuItem miSave = menu.add(Menu.NONE, MENU_SAVE, 2, R.string.partCardMenuSave);
			miSave.setIcon(R.drawable.ic_menu_save).setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
		MenuItem miDelete = menu.add(Menu.NONE, MENU_DELETE, 3, R.string.partCardMenuDelete);
			miDelete.setIcon(R.drawable.ic_menu_delete).setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
	}

	@Override
	public final boolean onOptionsItemSelected(MenuItem item) {
		boolean returnValue = true;
		switch (item.getItemId()) {
			case MENU_SAVE:			//Save menu item					
				// The card closes only after a successful save; on failure performSave has already
				// shown a toast and the card stays open.
				if( performSave() )
					getSherlockActivity().getSupportFragmentManager().popBackStack();
				break;
			case MENU_DELETE:			//Delete menu item
				// Deletion happens only after the dialog's positive button calls
				// removeParticipant.
				ConfirmRemoveDialog frag = ConfirmRemoveDialog.newInstance(name.getText().toString());
				frag.show(getSherlockActivity().getSupportFragmentManager(), "ConfirmRemoveDialog");					
				break;
			case MENU_ADD_ANOTHER:		//Add another menu item					
				// After a save, the id is reset to -1 in both the field and the arguments, so the
				// next save inserts a new row. mailingId is kept, so the next participant joins
				// the same mailing.
				if( performSave() ){
					getArguments().putLong("id",-1);
					this.id = -1;
					this.functionText = "";
					this.nameText = "";
					this.phoneText = "";
					this.nGuests = 0;
					this.ansText = "";
					function.setText(functionText);
					name.setText(nameText);
					phone.setText(phoneText);
					guests.setText(getString(R.string.partCardGuests)+" "+nGuests);
					answerText.setText(ansText);
					// Checking not-asked goes through setVoicesListTitle, which also sets
					// answerStatus to not-sent and clears the guest count.
					voices.check(R.id.partCardVoiceNotAsked);
				}
				break;		
			default:
				returnValue = super.onOptionsItemSelected(item);
			break;
		}
		return returnValue;
	}

	@Override
	public void onSaveInstanceState(Bundle savedInstanceState) {
		super.onSaveInstanceState(savedInstanceState);
		// While views exist they hold the user's unsaved edits, so the texts are taken from them.
		// nGuests and answerStatus always come from the fields, which the buttons and radio
		// listener keep current.
		if (function != null){
			savedInstanceState.putString("function", function.getText().toString());
			savedInstanceState.putString("name", name.getText().toString());
			savedInstanceState.putString("phone", phone.getText().toString());
			savedInstanceState.putInt("nGuests", nGuests);
			savedInstanceState.putInt("answerStatus", answerStatus);
			savedInstanceState.putString("answerText", answerText.getText().toString());
			savedInstanceState.putLong("id", id);
			savedInstanceState.putLong("mailingId", mailingId);
			savedInstanceState.putString("title", title);
			savedInstanceState.putInt("active", active);			
		} else {
			// With no view, for example while the card sits on the back stack, the held field
			// values are saved instead.
			savedInstanceState.putString("function",functionText);
			savedInstanceState.putString("name",nameText);
			savedInstanceState.putString("phone",phoneText);
			savedInstanceState.putInt("nGuests",nGuests);
			savedInstanceState.putInt("answerStatus", answerStatus);
			savedInstanceState.putString("answerText",ansText);
			savedInstanceState.putLong("id", id);
			savedInstanceState.putLong("mailingId", mailingId);
			savedInstanceState.putString("title", title);
			savedInstanceState.putInt("active", active);
		}
	}
	
	@Override
	public void onDestroy() {
		super.onDestroy();
		// Drops the participant loader, so a later card starts with no -201 loader and queries its
		// own row.
		getSherlockActivity().getSupportLoaderManager().destroyLoader(-201);		
	}

	/**
	 * Queries the participant row whose _id equals id. The column order here is the order
	 * onLoadFinished reads by index, so both must change together.
	 */
	@Override
	public Loader<Cursor> onCreateLoader(int loaderId, Bundle args) {
		// Creates and returns a new CursorLoader.
		return new CursorLoader(getSherlockActivity(),
				MailingsProvider.PARTICIPANTS_URI, new String[] { "function",
						"name", "phone", "answer_status", "guests_voices",
						"answer_text", "active" }, BaseColumns._ID + " == ?",
				new String[] { Long.toString(id) }, null);
	}
	
	@Override
	public void onLoadFinished(Loader<Cursor> loader, Cursor cursor) {
		// Fields are overwritten only when a row was found for a stored participant. Otherwise
		// populateViews shows the current values.
		if (cursor.moveToFirst() && id != -1) {
			functionText = cursor.getString(0);
			nameText = cursor.getString(1);
			phoneText = cursor.getString(2);
			answerStatus = cursor.getInt(3);
			nGuests = cursor.getInt(4);
			ansText = cursor.getString(5);
			active = cursor.getInt(6);
		}
		populateViews();
	}

	@Override
	public void onLoaderReset(Loader<Cursor> loader) {
	}
	
	public void removeParticipant() {
		// A participant never stored has no row, so the card is only closed.
		if ( id != -1 ) {
			getSherlockActivity().getContentResolver().delete(MailingsProvider.PARTICIPANTS_URI, BaseColumns._ID + " = ?", new String[] {Long.toString(id)});
			// Only an active participant triggers the notification refresh for its mailing.
			if ( active == MailingsProvider.PARTICIPANT_ACTIVE ) InquiryNotification.showNotification(getSherlockActivity().getApplicationContext(), mailingId);	// Show notification to refresh number of participants
		}
		getSherlockActivity().getSupportFragmentManager().popBackStack();
	}

	private void populateViews() {
		// Skips the work when the fragment is no longer attached, for example when a load finishes
		// after the card is gone.
		if (isAdded()) {	
			function.setText(functionText);
			name.setText(nameText);
			phone.setText(phoneText);
			answerText.setText(ansText);
			guests.setText(getString(R.string.partCardGuests)+" "+nGuests);
// Listener of voices list's items
			voices.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
				@Override
				public void onCheckedChanged(RadioGroup group, int checkedId) {
					setVoicesListTitle(checkedId);									
				}
			});
			// Several stored statuses share one button. For example, a loaded ANSWER_STATUS_ERROR
			// checks not-asked, and the listener then sets answerStatus to ANSWER_STATUS_NOT_SEND.
			switch(answerStatus){
			case MailingsProvider.ANSWER_STATUS_ERROR: voices.check(R.id.partCardVoiceNotAsked);		//Not asked
					break;
			case MailingsProvider.ANSWER_STATUS_NOT_SEND:voices.check(R.id.partCardVoiceNotAsked);		//Not asked
					break;
			case MailingsProvider.ANSWER_STATUS_SENT: voices.check(R.id.partCardVoiceNoAnswer);	//No answer
					break;
			case MailingsProvider.ANSWER_STATUS_NOT_GET: voices.check(R.id.partCardVoiceNoAnswer);	//No answer
					break;
			case MailingsProvider.ANSWER_STATUS_NOT_RECOGNISED: voices.check(R.id.partCardVoiceNotRecognized);//Not recognized
					break;
			case MailingsProvider.ANSWER_STATUS_NO: voices.check(R.id.partCardVoiceNo);			//No
					break;
			case MailingsProvider.ANSWER_STATUS_NOT_KNOW: voices.check(R.id.partCardVoiceNotKnow);	//Don't know
					break;
			case MailingsProvider.ANSWER_STATUS_YES: voices.check(R.id.partCardVoiceYes);		//Yes
					break;	
			}
		}
	}
	
	/**
	 * Maps the checked radio id to the voice title, the guest button visibility and answerStatus;
	 * an unknown id changes nothing.
	 */
	private void setVoicesListTitle(int voiceStatusId){
		switch(voiceStatusId){
		case R.id.partCardVoiceYes: guestPlus.setVisibility(View.VISIBLE);
					guestMinus.setVisibility(View.VISIBLE);
					// A yes answer counts the participant plus guests. With nGuests 2 the title
					// shows the voice label, then 3, then in parentheses the short yes label and
					// 2.
					voice.setText(getString(R.string.partCardVoice)+" "+Integer.toString(nGuests+1)+" ("+getString(R.string.partCardVoiceYesShort)+" "+nGuests+")");
					answerStatus = MailingsProvider.ANSWER_STATUS_YES;
					break;
		case R.id.partCardVoiceNo: guestPlus.setVisibility(View.VISIBLE);
					guestMinus.setVisibility(View.VISIBLE);
					voice.setText(getString(R.string.partCardVoice)+" "+nGuests+" ("+getString(R.string.partCardVoiceNoShort)+" "+nGuests+")");
					answerStatus = MailingsProvider.ANSWER_STATUS_NO;
					break;
		case R.id.partCardVoiceNotKnow: guestPlus.setVisibility(View.VISIBLE);
					guestMinus.setVisibility(View.VISIBLE);
					voice.setText(getString(R.string.partCardVoice)+" "+nGuests+" ("+getString(R.string.partCardVoiceNotKnowShort)+" "+nGuests+")");
					answerStatus = MailingsProvider.ANSWER_STATUS_NOT_KNOW;
					break;
		// The answers that carry no attendance reset the guest count to 0 and hide the guest
		// buttons. No-answer stores ANSWER_STATUS_NOT_GET.
		case R.id.partCardVoiceNoAnswer: nGuests = 0;
					guests.setText(getString(R.string.partCardGuests)+" "+nGuests);
					guestPlus.setVisibility(View.INVISIBLE);
					guestMinus.setVisibility(View.INVISIBLE);
					voice.setText(getString(R.string.partCardVoice)+" "+nGuests+" ("+getString(R.string.partCardVoiceNoAnswerShort)+" "+nGuests+")");
					answerStatus = MailingsProvider.ANSWER_STATUS_NOT_GET;
					break;
		case R.id.partCardVoiceNotAsked: nGuests = 0;
					guests.setText(getString(R.string.partCardGuests)+" "+nGuests);
					guestPlus.setVisibility(View.INVISIBLE);
					guestMinus.setVisibility(View.INVISIBLE);
					voice.setText(getString(R.string.partCardVoice)+" "+nGuests+" ("+getString(R.string.partCardVoiceNotAskedShort)+")");
					answerStatus = MailingsProvider.ANSWER_STATUS_NOT_SEND;
					break;
		case R.id.partCardVoiceNotRecognized: nGuests = 0;
					guests.setText(getString(R.string.partCardGuests)+" "+nGuests);
					guestPlus.setVisibility(View.INVISIBLE);
					guestMinus.setVisibility(View.INVISIBLE);
					voice.setText(getString(R.string.partCardVoice)+" "+nGuests+" ("+getString(R.string.partCardVoiceNotRecognizedShort)+")");
					answerStatus = MailingsProvider.ANSWER_STATUS_NOT_RECOGNISED;
					break;
		}		
	}
	
	/**
	 * Called from the contacts dialog. The phone has spaces, hyphens and parentheses removed, so
	 * "(123) 456-78" becomes "12345678", the same form performSave stores.
	 */
	public void setNameAndPhone(String partName, String partPhone) {
		name.setText(partName);
		phone.setText(partPhone.replace(" ", "").replace("-", "").replace("(", "").replace(")", ""));
	}

	/**
	 * Dialog that lists contacts having phone numbers, each expandable to its numbers. Group
	 * loader -202 lists the contacts, and one loader per group, keyed by group position, lists
	 * that contact's numbers.
	 */
	public static class AddFromContacts extends SherlockDialogFragment implements LoaderManager.LoaderCallbacks<Cursor> {
		
		public static final String TAG = "AddFromContacts";
		private ExpandableListView list;
		private ContactsAdapter contactsAdapter;
		private Context context;
		private View progress, emptyText;
		private EditText filter;
		/**
		 * The current name filter, read by onCreateLoader when the group loader is (re)created.
		 */
		private String filterText = "";
		private LoaderManager loaderManager;
		
		public static AddFromContacts newInstance(String name) {
			AddFromContacts dialog = new AddFromContacts();
		    Bundle args = new Bundle();			    	        
		    args.putString("name", name);
		    dialog.setArguments(args);
		    return dialog;
		}
		
		@Override
		public void onCreate(Bundle savedInstanceState) {		
			super.onCreate(savedInstanceState);			
			// Uses the activity's loader manager, so group and child loaders live there and are
			// destroyed explicitly in onDestroy.
			context = getSherlockActivity();			
			loaderManager =  getSherlockActivity().getSupportLoaderManager();			
			contactsAdapter = new ContactsAdapter(context, this, null);	
		}
		
		@Override
		public Dialog onCreateDialog(Bundle savedInstanceState) {
			View view = View.inflate(context, R.layout.dialog_add_from_contacts, null);
			view.setMinimumHeight(150);
			progress = view.findViewById(R.id.addFromContProgress);
			emptyText = view.findViewById(R.id.addFromContEmpty);
			list = (ExpandableListView)view.findViewById(R.id.addFromContList);
			filter = (EditText)view.findViewById(R.id.addFromContFilter);
			
			// The filter starts from the card's current name. It is set before the TextWatcher is
			// added, so this first value does not restart the loader.
			filterText = getArguments()!=null? getArguments().getString("name"):"";
			filter.setText(filterText);				
			list.setFastScrollEnabled(true);					
			list.setAdapter(contactsAdapter);
			list.setCacheColorHint(0);
			AlertDialog.Builder builder = new AlertDialog.Builder(context);
			builder.setTitle(R.string.addFromContactsTitle);
			builder.setView(view);
			list.setOnChildClickListener( new ExpandableListView.OnChildClickListener() {
				@Override
				public boolean onChildClick(ExpandableListView parent,
						View v, int groupPosition, int childPosition, long id) {
					// Column 1 of the group cursor is the display name, and column 1 of the child
					// cursor is the phone number.
					final String name = contactsAdapter.getGroup(groupPosition).getString(1);
					final String phone = contactsAdapter.getChild(groupPosition, childPosition).getString(1);
					ParticipantCard frag = (ParticipantCard) getSherlockActivity().getSupportFragmentManager().findFragmentByTag("ParticipantCard");
					if (frag != null) frag.setNameAndPhone(name, phone);
					dismiss();
					return true;
				}
			});
			// Each edit of the filter restarts the group loader with the new text.
			filter.addTextChangedListener(new TextWatcher() {			
				@Override
				public void onTextChanged(CharSequence s, int start, int before, int count) {}				
				@Override
				public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
				@Override
				public void afterTextChanged(Editable s) {
					filterText = s.toString();
					restartGroupLoader();
				}
			});
			// Only the progress view shows until the first group load decides between the list and
			// the empty text.
			list.setVisibility(View.GONE);
			filter.setVisibility(View.GONE);
			emptyText.setVisibility(View.GONE);
			progress.setVisibility(View.VISIBLE);
			// initLoader reuses an existing -202 loader if one is alive, rather than querying
			// again.
			loaderManager.initLoader(-202, null, this);
			return builder.create();
		}
		
		@Override
		public void onDestroy() {
			super.onDestroy();
			loaderManager.destroyLoader(-202);
			// The group map keys are exactly the child loader ids started by getChildrenCursor, so
			// each one is destroyed here.
			for(int group : contactsAdapter.getGroupMap().keySet()){
				loaderManager.destroyLoader(group);
			}
		}

		@Override
		public Loader<Cursor> onCreateLoader(int groupPosition, Bundle args) {
			CursorLoader loader = null;
			// Any id other than -202 is a group position. Its contact id is looked up in the group
			// map that getChildrenCursor filled.
			if ( groupPosition != -202 ) {	// loader of phone numbers for one contact
				HashMap<Integer, Long> groupMap = contactsAdapter.getGroupMap();
				loader = new CursorLoader( context, CommonDataKinds.Phone.CONTENT_URI,
										new String[] { BaseColumns._ID, CommonDataKinds.Phone.NUMBER },
										CommonDataKinds.Phone.CONTACT_ID + " == ?",
										new String[] { Long.toString(groupMap.get(groupPosition))},
										null );
			} else {
				String filterString = Contacts.HAS_PHONE_NUMBER + " == ?";
				String[] filterArgs;
				// A non-empty filter matches names that start with the text, or with the text with
				// its first letter uppercased, or contain either after a space. For "ann" the
				// arguments are "1", "ann%", "Ann%", "% ann%" and "% Ann%".
				if ( !filterText.equals("") ) {
					filterString	+= " AND (" + Contacts.DISPLAY_NAME + " LIKE ? OR " + Contacts.DISPLAY_NAME + " LIKE ?" +
							" OR " + Contacts.DISPLAY_NAME + " LIKE ?" +
							" OR " + Contacts.DISPLAY_NAME + " LIKE ?" + ")";
					filterArgs = new String[] { "1", filterText + "%",
							filterText.substring(0,1).toUpperCase() + filterText.substring(1, filterText.length()) + "%",
							"% " + filterText + "%",
							"% " + filterText.substring(0, 1).toUpperCase() + filterText.substring(1, filterText.length()) + "%" };
				} else {
					filterArgs = new String[] { "1" };
				}
				// Contacts are sorted by display name with localized collation.
				loader = new CursorLoader( context, Contacts.CONTENT_URI,
									new String[] { BaseColumns._ID, Contacts.DISPLAY_NAME },
									filterString,	filterArgs,
									Contacts.DISPLAY_NAME + " COLLATE LOCALIZED ASC");
			}
				
			return loader;
		}

		@Override
		public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
			final int	groupLoaderId = loader.getId();
			// A null or already closed cursor is ignored.
			if(data == null || data.isClosed()) return;
			if (groupLoaderId != -202) {
				// A child cursor is handed to the adapter's group at the loader's id. An exception
				// from a group no longer in the adapter is ignored.
				try { contactsAdapter.setChildrenCursor(groupLoaderId, data);
				} catch (NullPointerException e) { /* it's ok*/ }			
			} else {
				// Results show the list. An empty result shows the empty text but keeps the filter
				// visible so it can still be changed.
				if ( data.getCount() > 0) {
				contactsAdapter.setGroupCursor(data);
				filter.setVisibility(View.VISIBLE);
				list.setVisibility(View.VISIBLE);
				emptyText.setVisibility(View.GONE);
				progress.setVisibility(View.GONE);	
				} else {
					filter.setVisibility(View.VISIBLE);
					list.setVisibility(View.GONE);
					emptyText.setVisibility(View.VISIBLE);
					progress.setVisibility(View.GONE);	
				}
			}			
		}

		@Override
		public void onLoaderReset(Loader<Cursor> loader) {
			final int groupLoaderId = loader.getId();
			// On reset the adapter drops its reference to the cursor that is about to be closed,
			// for the children or for the group list.
			if (groupLoaderId != -202) {
				try {
					contactsAdapter.setChildrenCursor(groupLoaderId, null);
				} catch (NullPointerException e) {/*it's ok*/} 
			} else contactsAdapter.setGroupCursor(null);
			
		}
		
		/**
		 * restartLoader discards the old query, so the new filterText takes effect.
		 */
		public void restartGroupLoader() {
			loaderManager.restartLoader(-202,
					null, this);
		}
		
		/**
		 * Tree adapter whose children arrive asynchronously. getChildrenCursor starts a loader and
		 * returns nothing, and onLoadFinished later supplies the cursor.
		 */
		private class ContactsAdapter extends CursorTreeAdapter {
			private final LayoutInflater mInflater;
			/**
			 * Maps a group position to its contact _id. It is read by onCreateLoader and by
			 * onDestroy.
			 */
			private final HashMap<Integer, Long> mGroupMap;
			private AddFromContacts mFragment;
			
			public ContactsAdapter(Context context, AddFromContacts frag, Cursor c) {
				super(c, context, false);
				mInflater = LayoutInflater.from(context);
				mGroupMap = new HashMap<Integer, Long>();
				mFragment = frag;
			}
			
			@Override
			protected Cursor getChildrenCursor(Cursor cursor) {
				// children are delivered asynchronously by a loader with the group position as id
				final int groupPos = cursor.getPosition();				
				// Records the contact id before starting the loader, because onCreateLoader reads
				// it from this map.
				mGroupMap.put(groupPos, cursor.getLong(0));
				Loader loader = loaderManager.getLoader(groupPos);
				// A live loader at this position may belong to another contact after the filter
				// changed, so it is restarted to query again. Otherwise a new one is created.
				if (loader != null && !loader.isReset()) {
					loaderManager.restartLoader(groupPos, null, mFragment);
				} else {
					loaderManager.initLoader(groupPos, null, mFragment);
				}
				// null leaves the group without children until onLoadFinished calls
				// setChildrenCursor.
				return null;
			}
			
			@Override
			protected View newGroupView(Context context, Cursor cursor,
					boolean isExpanded, ViewGroup parent) {
				// Group rows use the plain one-line layout, indented 25 pixels.
				TextView view = (TextView) mInflater.inflate(android.R.layout.simple_list_item_1, null);
				view.setPadding(25, 0, 0, 0);				
				return view;
			}
			
			@Override
			protected void bindGroupView(View view, Context context,
					Cursor cursor, boolean isExpanded) {
				TextView textView = ((TextView)view.findViewById(android.R.id.text1));
				textView.setText(cursor.getString(1));
			}
			
			@Override
			protected View newChildView(Context context, Cursor cursor,
					boolean isLastChild, ViewGroup parent) {
				TextView view = (TextView) mInflater.inflate(android.R.layout.simple_list_item_1, null);
				// Number rows are indented further than the names and drawn in gray.
				view.setPadding(35, 0, 0, 0);
				view.setTextColor(Color.GRAY);
				return view;
			}
			
			@Override
			protected void bindChildView(View view, Context context,
					Cursor cursor, boolean isLastChild) {
				TextView textView = ((TextView)view.findViewById(android.R.id.text1));
				textView.setText(cursor.getString(1));				
			}

			public HashMap<Integer, Long> getGroupMap() {
				return mGroupMap;
			}
			
		}
	}

	/**
	 * Asks for confirmation before deleting the participant named in its arguments.
	 */
	public static class ConfirmRemoveDialog extends SherlockDialogFragment {
		public static final String TAG = "ConfirmRemoveDialog";
		public static ConfirmRemoveDialog newInstance(String partName) {
			ConfirmRemoveDialog frag = new ConfirmRemoveDialog();
		    Bundle args = new Bundle();					    	        
		    args.putString("partName", partName);
		    frag.setArguments(args);		    
		    return frag;
		}
		
		@Override
		public Dialog onCreateDialog(Bundle savedInstanceState) {
			String name = "";
			if(getArguments() != null) {
				name = getArguments().getString("partName");
			}
			AlertDialog.Builder builder = new AlertDialog.Builder(getSherlockActivity());		
			// The title wraps the quoted name between two string resources.
			builder.setTitle(getString(R.string.partCardDeleteDialogTitleBegin)
					+ " \"" + name + "\" "
					+ getString(R.string.partCardDeleteDialogTitleEnd))
			.setPositiveButton(R.string.partCardDeleteDialogOkButton, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					// Reaches the card through its "ParticipantCard" tag. removeParticipant
					// deletes the row and closes the card.
					ParticipantCard frag = (ParticipantCard) getSherlockActivity().getSupportFragmentManager().findFragmentByTag("ParticipantCard");
					frag.removeParticipant();
					dismiss();
				}
			})
			.setNegativeButton(R.string.mailingEditConfirmRemoveCancel, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					dismiss();
				}
			});

			return builder.create();
		}
	}
	
	private ActionMode preHcActionMode;
	/**
	 * Action mode used before Honeycomb, started by the long-click listener in onCreateView.
	 */
	private ActionMode.Callback preHcActionModeCallback = new ActionMode.Callback() {
		// Called when the action mode is created; startActionMode() was called
	    @Override
	    public boolean onCreateActionMode(ActionMode mode, Menu menu) {
	    	mode.setTitle(R.string.partCardActionModeTitle);
	    	// Uses the same system ids as the Honeycomb path, so onActItemClick handles both the
	    	// same way.
	    	menu.add(Menu.NONE, android.R.id.selectAll, 1, R.string.partCardActionModeYes)
	    	.setIcon(R.drawable.yes)
	    	.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);	    		    
	    	menu.add(Menu.NONE, android.R.id.copy, 2, R.string.partCardActionModeNo)
	    	.setIcon(R.drawable.no).setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);	    	
	    	menu.add(Menu.NONE, android.R.id.cut, 3, R.string.partCardActionModeDontKnow)
	    	.setIcon(R.drawable.dont_know).setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);	    	
	        return true;
	    }

	    @Override
	    public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
	        return false; // Return false if nothing is done
	    }

	    // Called when the user selects a contextual menu item
	    @Override
	    public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
	    	// The mode is finished only when onActItemClick reports the item as handled.
	    	boolean returnValue = onActItemClick(item.getItemId());
			if(returnValue)	mode.finish();
			return returnValue;
	    }

	    // Called when the user exits the action mode
	    @Override
	    public void onDestroyActionMode(ActionMode mode) {
	    	// Clears the selection and focus, and clears preHcActionMode so a later long click can
	    	// start a new mode.
	    	answerText.setSelection(0,0);
	    	answerText.clearFocus();
	    	preHcActionMode = null;
	    }
	};
	
	/**
	 * Handles the yes, no and don't-know items. It returns true for a handled or refused click,
	 * which finishes the mode, and false for any other id.
	 */
	private boolean onActItemClick(int itemId){
		boolean returnValue = true;
		// The selection may run in either direction, so min and max order its ends. An empty range
		// means nothing is selected.
		if (answerText.getText().subSequence(		//Check if something selected
				Math.min(answerText.getSelectionStart(),answerText.getSelectionEnd()),
				Math.max(answerText.getSelectionStart(),answerText.getSelectionEnd())).toString().
				toLowerCase().equals(""))
		{
			// With nothing selected, a toast is shown and true is returned, which still closes the
			// mode.
			Toast.makeText(getSherlockActivity(), R.string.partCardActionModeNothingSelectedToast, 500).show();
			return true;
		}
		String[] dictionaryFilter = {getString(R.string.dictionaryEditNoName),
				getString(R.string.dictionaryEditYesName),
				getString(R.string.dictionaryEditNotKnowName)};
			ContentResolver contRes=getSherlockActivity().getContentResolver();

		switch (itemId) {
			// Each of the three items opens the same alert dialog. Its neutral button opens a
			// store listing, and the negative button only closes the dialog.
			case android.R.id.selectAll:
				AlertDialog.Builder aboutDialog = new AlertDialog.Builder(getSherlockActivity());
				aboutDialog.setTitle("Функция недоступна");
				aboutDialog.setMessage("Функция будет доступна в полной версии \"Организатор\".\n Перейти к установке?.");
				aboutDialog.setNeutralButton("Перейти", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						try{
							// The market: URI needs a store app. If starting it throws, the same
							// listing is opened as a web URL.
							startActivity(new Intent(Intent.ACTION_VIEW,
									Uri.parse("market://details?id=org.example.sms.mailer")));
						} catch (Exception e) {
							startActivity(new Intent(Intent.ACTION_VIEW,
									Uri.parse("https://play.google.com/store/apps/details?id=org.example.sms.mailer")));
						}
					}
				});
				aboutDialog.setNegativeButton("Отмена", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
					}
				});
				aboutDialog.show();
				break;
			case android.R.id.copy:
				AlertDialog.Builder aboutDialog2 = new AlertDialog.Builder(getSherlockActivity());
				aboutDialog2.setTitle("Функция недоступна");
				aboutDialog2.setMessage("Функция будет доступна в полной версии \"Организатор\".\n Перейти к установке?.");
				aboutDialog2.setNeutralButton("Перейти", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						try{
							startActivity(new Intent(Intent.ACTION_VIEW,
									Uri.parse("market://details?id=org.example.sms.mailer")));
						} catch (Exception e) {
							startActivity(new Intent(Intent.ACTION_VIEW,
									Uri.parse("https://play.google.com/store/apps/details?id=org.example.sms.mailer")));
						}
					}
				});
				aboutDialog2.setNegativeButton("Отмена", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
					}
				});
				aboutDialog2.show();
				break;
			case android.R.id.cut:
				AlertDialog.Builder aboutDialog3 = new AlertDialog.Builder(getSherlockActivity());
				aboutDialog3.setTitle("Функция недоступна");
				aboutDialog3.setMessage("Функция будет доступна в полной версии \"Организатор\".\n Перейти к установке?.");
				aboutDialog3.setNeutralButton("Перейти", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						try{
							startActivity(new Intent(Intent.ACTION_VIEW,
									Uri.parse("market://details?id=org.example.sms.mailer")));
						} catch (Exception e) {
							startActivity(new Intent(Intent.ACTION_VIEW,
									Uri.parse("https://play.google.com/store/apps/details?id=org.example.sms.mailer")));
						}
					}
				});
				aboutDialog3.setNegativeButton("Отмена", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
					}
				});
				aboutDialog3.show();
				break;

			default:
				// Ids other than the three items are not handled, so the mode stays open.
				returnValue=false;
				break;
		}
		return returnValue;
	}

	/**
	 * Saves the views to the provider. It returns false, with a toast, when the phone is empty or
	 * a new participant's number already exists in the mailing; otherwise it returns true.
	 */
	private boolean performSave(){
		if (phone.getText().toString().length() == 0){		//check if phone number isn't empty
			Toast.makeText(getSherlockActivity(), R.string.partCardNoPhoneNumberToast, 500).show();
			return false;
		} else {// putting values from inputs to content values
			ContentResolver cr = getSherlockActivity().getContentResolver();
			ContentValues values = new ContentValues();
			// Normalized the same way as in setNameAndPhone, so the duplicate check and stored
			// value compare like with like.
			String phoneNumber = phone.getText().toString().replace(" ", "").replace("-", "").replace("(", "").replace(")", "");
			values.put("mailing_id",mailingId);
			values.put("function",function.getText().toString());
			values.put("name", name.getText().toString());
			values.put("phone",phoneNumber);
			values.put("answer_status", answerStatus);
			values.put("guests_voices", nGuests);
			// The active flag follows the mailing's status as shown in the MailingEditor pager's
			// first page. It is set only when that page exists and reports MAILING_STATUS_INQUIRY.
			Fragment frag = getSherlockActivity().getSupportFragmentManager().findFragmentByTag("MailingEditor");
			if (frag != null) {
				// "android:switcher:<pager id>:0" is the tag FragmentPagerAdapter gives the page
				// at position 0.
				frag = frag.getChildFragmentManager().findFragmentByTag("android:switcher:" + R.id.mailEditPager + ":0");
				if (frag != null) {
					// The field is updated along with the stored value, so a later
					// removeParticipant knows whether to refresh the notification.
					if (((MailingEditor.EventFragment)frag).getStatus() == MailingsProvider.MAILING_STATUS_INQUIRY) {
						values.put("active", MailingsProvider.PARTICIPANT_ACTIVE);
						active = MailingsProvider.PARTICIPANT_ACTIVE;
					} else {
						values.put("active", MailingsProvider.PARTICIPANT_NOT_ACTIVE);
						active = MailingsProvider.PARTICIPANT_NOT_ACTIVE;
					}
				} else {
					values.put("active", MailingsProvider.PARTICIPANT_NOT_ACTIVE);
					active = MailingsProvider.PARTICIPANT_NOT_ACTIVE;
				}
			} else {
				values.put("active", MailingsProvider.PARTICIPANT_NOT_ACTIVE);
				active = MailingsProvider.PARTICIPANT_NOT_ACTIVE;
			}
			// A new participant is inserted only if no row in the same mailing has this phone, and
			// answer_text starts empty. An existing one is updated by _id, and its answer_text is
			// left as stored because the values leave it out.
			if(id==-1) {			//if id=-1 adding new participant record to database
				Cursor c = cr.query(MailingsProvider.PARTICIPANTS_URI, new String[]{"name"}, "phone = ? AND mailing_id = ?",
						new String[]{phoneNumber, Long.toString(mailingId)}, null);
				// Names the participant already holding this number in the toast and aborts the
				// save.
				if (c.moveToFirst()){
					Toast.makeText(getSherlockActivity(), getString(R.string.partCardPhoneNumberAlreadyExistToast)+" \""+c.getString(0)+"\"", 1000).show();
					c.close();
					return false;
				}
				c.close();
				values.put("answer_text", "");
				cr.insert(MailingsProvider.PARTICIPANTS_URI, values);
			} else cr.update(MailingsProvider.PARTICIPANTS_URI, values, "_id = ?", new String[]{Long.toString(id)});
			// The save went through, either as an insert or as an update.
			return true;
		}	
	}
}
