/*
 * Edits the login, password and sender name stored for one SMS gateway row, addressed by appending
 * the gateway id from the fragment arguments to the gateway content URI. newInstance stores the
 * id, onCreate builds the row URI, onCreateView reads the row into the title and fields, and the
 * save item writes the three fields back to the same URI and leaves the screen. onCreateView
 * relies on gatewayUri, so onCreate must have run first.
 */
package ru.ixtenix.oleg.sms.mailerdemo;

import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import com.actionbarsherlock.app.SherlockFragment;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuInflater;
import com.actionbarsherlock.view.MenuItem;

/**
 * Настройки SMS-шлюза (1 - smsc.ru, 2 - fastsms.pro): логин, пароль и имя отправителя.
 */
public class SMSGatewayOption extends SherlockFragment {

	/**
	 * Only this item id is handled here; any other id goes to the superclass.
	 */
	private static final int MENU_SAVE = 1;

	private Uri gatewayUri;
	private EditText login, password, sender;

	/**
	 * The id travels in the arguments bundle, so it is still there when the system recreates the
	 * fragment.
	 */
	public static SMSGatewayOption newInstance(int gatewayId) {
		SMSGatewayOption frag = new SMSGatewayOption();
		Bundle args = new Bundle();
		args.putInt("gatewayId", gatewayId);
		frag.setArguments(args);
		return frag;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setHasOptionsMenu(true);
		// For gateway id 2, the row URI is SMSGATEWAY_URI with the segment "2" appended.
		gatewayUri = Uri.withAppendedPath(MailingsProvider.SMSGATEWAY_URI,
				Integer.toString(getArguments().getInt("gatewayId")));
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.sms_gateway_option, container, false);
		login = (EditText) view.findViewById(R.id.smsGatewayLogin);
		password = (EditText) view.findViewById(R.id.smsGatewayPassword);
		sender = (EditText) view.findViewById(R.id.smsGatewaySender);

		// The projection order fixes the indexes read below: 0 name, 1 login, 2 password, 3 phone.
		Cursor c = getSherlockActivity().getContentResolver().query(gatewayUri,
				new String[] { "name", "login", "password", "phone" }, null, null, null);
		if (c.moveToFirst()) {
			getSherlockActivity().getSupportActionBar().setTitle(c.getString(0));
			// Stored values fill the fields only on first creation, so a recreated view keeps what
			// the user had typed.
			if (savedInstanceState == null) {
				login.setText(c.getString(1));
				password.setText(c.getString(2));
				sender.setText(c.getString(3));
			}
		}
		c.close();
		return view;
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		super.onCreateOptionsMenu(menu, inflater);
		menu.add(0, MENU_SAVE, 1, R.string.mailingEditMailingSave)
				.setIcon(R.drawable.ic_menu_save)
				.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() != MENU_SAVE) {
			return super.onOptionsItemSelected(item);
		}
		ContentValues values = new ContentValues();
		values.put("login", login.getText().toString());
		values.put("password", password.getText().toString());
		// The sender field is written to the phone column, the same column it was loaded from.
		values.put("phone", sender.getText().toString());
		getSherlockActivity().getContentResolver().update(gatewayUri, values, null, null);
		// After saving, popping the back stack returns to the screen that pushed this one.
		getSherlockActivity().getSupportFragmentManager().popBackStack();
		return true;
	}
}
