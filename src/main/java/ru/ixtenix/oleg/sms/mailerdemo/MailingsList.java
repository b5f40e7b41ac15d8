/*
 * Shows the stored mailings as a list that can be filtered by status and sorted, and lets the user
 * start, finish or cancel a mailing's inquiry from each row. A cursor loader runs one SQL query
 * against the local database; the query is built from the shared filterN and orderBy fields, and
 * the adapter binds result columns by position. The filter panel, the menu dialogs and
 * onOrderChanged change that state and restart the loader. ConfirmChangeStatusDialog writes status
 * changes through the content resolver, sets or cancels the stop alarm and sends the DB_CHANGED
 * broadcast, and DbChangedReceiver turns that broadcast into a reload. The receiver and loader
 * live only between onCreateView and onDestroyView, and the adapter and database helper live from
 * onCreate to onDestroy.
 */
package ru.ixtenix.oleg.sms.mailerdemo;

import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Resources;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.support.v4.widget.CursorAdapter;
import android.telephony.SmsMessage;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.actionbarsherlock.app.SherlockDialogFragment;
import com.actionbarsherlock.app.SherlockListFragment;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuInflater;
import com.actionbarsherlock.view.MenuItem;
import com.commonsware.cwac.loaderex.acl.SQLiteCursorLoader;
import com.flurry.android.FlurryAgent;

import java.text.SimpleDateFormat;
import java.util.HashMap;
import java.util.Map;

import net.londatiga.android.ActionItem;
import net.londatiga.android.QuickAction;

/**
 * List fragment that is also the loader callback for its single cursor loader, so onCreateLoader,
 * onLoadFinished and onLoaderReset below all serve the loader id -100500.
 */
public class MailingsList extends SherlockListFragment implements
		LoaderManager.LoaderCallbacks<Cursor> {

	/**
	 * Item ids that onOptionsItemSelected switches on to route each action bar or menu choice.
	 */
	private static final int MENU_ADD = 1;
	private static final int MENU_DICTIONARIES = 2;
	private static final int MENU_FILTER_LIST = 3;
	private static final int MENU_ORDER_LIST = 4;
	private static final int MENU_FASTSMS_OPTION = 5;
	private static final int MENU_SMSC_OPTION = 6;
	
	/**
	 * Matches the literal tag the filter and sort dialogs pass to findFragmentByTag; if the
	 * fragment is not registered under it, their lookups return null and a new choice is ignored.
	 */
	public static final String TAG = "MailingsList";
	
	/**
	 * Single-choice dialog for the status filter; a choice that differs from the current one is
	 * forwarded to the list fragment through onFilterChanged.
	 */
	public static class FilterDialog extends SherlockDialogFragment {
		
		public static final String TAG = "FilterDialog";
		
		/**
		 * Keeps the current index in the fragment arguments, so a recreated dialog still
		 * preselects it.
		 */
		public static FilterDialog newInstance(int pos) {
			FilterDialog frag = new FilterDialog();
            Bundle args = new Bundle();
            args.putInt("pos", pos);
            frag.setArguments(args);
            return frag;
		}
		
		@Override
	    public Dialog onCreateDialog(Bundle savedInstanceState) {
	        super.onCreateDialog(savedInstanceState);
	        // Serves both as the preselected item and as the value that tells a real change from
	        // tapping the selected item again.
	        final int pos = getArguments().getInt("pos");
	        AlertDialog.Builder builder = new AlertDialog.Builder(getSherlockActivity());
	        builder.setTitle(R.string.mailingsListMenuFilterList);
	        builder.setSingleChoiceItems(R.array.mailingsListFilter, pos,
	        		new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							// Tapping the already selected item only dismisses the dialog, so no
							// reload happens.
							if (pos != which) {
								MailingsList frag = (MailingsList) getSherlockActivity()
										.getSupportFragmentManager().findFragmentByTag("MailingsList");
								if (frag != null)
									frag.onFilterChanged(which);
							}
							dialog.dismiss();
						}
	        });
	        AlertDialog ad = builder.create();
	        ad.requestWindowFeature(Window.FEATURE_NO_TITLE);
	        // Tapping outside the dialog dismisses it and leaves the filter unchanged.
	        ad.setCanceledOnTouchOutside(true);
	        return ad;
	    }

	}
	
	/**
	 * Single-choice dialog for the sort order; a new choice goes to onOrderChanged with
	 * restartLoader true, so the list is queried again at once.
	 */
	public static class SortDialog extends SherlockDialogFragment {
		
		public static final String TAG = "SortDialog";
		
		public static SortDialog newInstance(int pos) {
			SortDialog frag = new SortDialog();
            Bundle args = new Bundle();
            args.putInt("pos", pos);
            frag.setArguments(args);
            return frag;
		}
		
		@Override
	    public Dialog onCreateDialog(Bundle savedInstanceState) {
	        super.onCreateDialog(savedInstanceState);
	        final int pos = getArguments().getInt("pos");
	        AlertDialog.Builder builder = new AlertDialog.Builder(getSherlockActivity());
	        builder.setTitle(R.string.mailingsListMenuOrderList);
	        builder.setSingleChoiceItems(R.array.mailingsListOrder, pos,
	        		new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							// Same guard as the filter dialog: choosing the current order does not
							// reload.
							if (pos != which) {
								MailingsList frag = (MailingsList) getSherlockActivity()
										.getSupportFragmentManager().findFragmentByTag("MailingsList");
								if (frag != null)
									frag.onOrderChanged(which, true);
							}
							dialog.dismiss();
						}
	        });
	        AlertDialog ad = builder.create();
	        ad.requestWindowFeature(Window.FEATURE_NO_TITLE);
	        ad.setCanceledOnTouchOutside(true);
	        return ad;
	    }

	}
	
	/**
	 * SQL fragments indexed by filterN and placed between the join and GROUP BY in onCreateLoader.
	 * Index 0 adds no condition and shows every mailing; indexes 1 to 4 keep status 0 to 3. Each
	 * non-empty entry ends with a space because the next text is appended without one. The same
	 * index picks the entries of listHeaders and emptyTexts.
	 */
	private static final String[] filters = {
		"",
		"WHERE m.status = 0 ",
		"WHERE m.status = 1 ",
		"WHERE m.status = 2 ",
		"WHERE m.status = 3 "
	};
	
	private TextView listHeader;
	private TextView emptyText;
	/**
	 * Header and empty-state texts indexed by filterN, which ranges from 0 to 4, so each resource
	 * array needs at least five entries.
	 */
	private String[] listHeaders;
	private String[] emptyTexts;
	/**
	 * Progress view shown alone while a query runs; onLoadFinished swaps it for the list or the
	 * empty text.
	 */
	private View progress;
	private ListView list;
	private Context context;
	/**
	 * Created in onCreate and closed in onDestroy; the loader runs its raw SQL through this
	 * helper.
	 */
	private MailingsProvider.mailingsDBHelper dbHelper = null;
	private MailingsAdapter mailingsAdapter;
	private View filterPanel;
	/**
	 * True whenever no view exists, starting before the first onCreateView; onLoadFinished checks
	 * it so a late result does not touch views that are gone.
	 */
	private boolean viewDestroyed = true;
	/**
	 * filterN 0 shows all mailings; orderN 2 together with the orderBy below is what
	 * onOrderChanged case 2 gives for that filter.
	 */
	private int filterN = 0, orderN = 2;
	/**
	 * Appended after "ORDER BY m." in the query, so it must be a column of mailings, optionally
	 * followed by a direction.
	 */
	private String orderBy = "event_begin DESC";
	private DbChangedReceiver receiver;
	
	/**
	 * Opens the analytics session here and closes it in onStop, so the two calls stay paired while
	 * the fragment is visible.
	 */
	@Override
	public void onStart() {
		super.onStart();
		FlurryAgent.setReportLocation(false);
		FlurryAgent.setLogEnabled(true);
		FlurryAgent.setLogLevel(Log.DEBUG);
		FlurryAgent.onStartSession(getSherlockActivity(), "YOUR_FLURRY_API_KEY");
	}
	
	 @Override
    public void onStop() {
        super.onStop();
        FlurryAgent.onEndSession(getSherlockActivity());
    }

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Without this call onCreateOptionsMenu is never called for this fragment.
		setHasOptionsMenu(true);
		// Records an analytics event each time the fragment instance is created.
		FlurryAgent.logEvent("Список событий");
		Map<String, String> articleParams = new HashMap<String, String>();
		articleParams.put("Author", "John Q"); // capture author info
		articleParams.put("User_Status", "Registered"); // capture user status
		FlurryAgent.logEvent("Article_Read", articleParams);
		// The activity is kept as the context for the adapter, the loader and registering the
		// receiver.
		context = getSherlockActivity();
		dbHelper = new MailingsProvider.mailingsDBHelper(context, MailingsProvider.DATABASE_NAME, null, MailingsProvider.DATABASE_VERSION);
		// Created with no cursor; onLoadFinished swaps in the query result later.
		mailingsAdapter = new MailingsAdapter(context, null);
		listHeaders = getResources().getStringArray(
				R.array.mailingsListTitles);
		emptyTexts = getResources().getStringArray(
				R.array.mailingsListEmptyTexts);
		// filterN is restored before onOrderChanged runs because case 2 reads it to choose the
		// sort direction. The loader is not restarted here since no view or loader exists yet;
		// onActivityCreated starts it.
		if (savedInstanceState != null) {
			filterN = savedInstanceState.getInt("filterN");
			orderN = savedInstanceState.getInt("orderN");
			onOrderChanged(orderN, false);
		}
		
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		super.onCreateView(inflater, container, savedInstanceState);
		View root = inflater.inflate(R.layout.mailings_list, null);

		listHeader = (TextView) root.findViewById(R.id.mailingsListTitle);
		// Header text without the count; onLoadFinished adds the row count once the query
		// finishes.
		listHeader.setText(listHeaders[filterN]);

		emptyText = (TextView) root.findViewById(android.R.id.empty);
		progress = root.findViewById(R.id.mailingsListProgress);
		list = (ListView) root.findViewById(android.R.id.list);
		// Transparent cache colour hint, so the list does not paint an opaque background behind
		// rows while scrolling.
		list.setCacheColorHint(0);
		
		filterPanel = root.findViewById(R.id.mailingsListFilterPanel);
		final View filterAll = root.findViewById(R.id.mailingsListAllMailings);
		final View filterPlan = root.findViewById(R.id.mailingsListPlanedMailings);
		final View filterInq = root.findViewById(R.id.mailingsListInqMailings);
		final View filterEnd = root.findViewById(R.id.mailingsListFinishedMailings);
		final View filterCancel = root.findViewById(R.id.mailingsListCanceleddMailings);
		
		// Shared handler for the five filter tabs, which map to filterN 0 to 4 in the order All,
		// Planned, Inquiry, Finished, Canceled, matching the filters array. Tapping the current
		// tab does nothing. Any other tab reloads through onFilterChanged, gets the frame
		// background, and the other four go back to the normal item background.
		View.OnClickListener filterClick = new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				switch(v.getId()) {
				case R.id.mailingsListAllMailings: {
					if (filterN != 0) {
						onFilterChanged(0);
						filterAll.setBackgroundResource(R.drawable.frame_bg);
						filterPlan.setBackgroundResource(R.drawable.abs__item_background_holo_dark);
						filterInq.setBackgroundResource(R.drawable.abs__item_background_holo_dark);
						filterEnd.setBackgroundResource(R.drawable.abs__item_background_holo_dark);
						filterCancel.setBackgroundResource(R.drawable.abs__item_background_holo_dark);
					}
					break;
				}
				case R.id.mailingsListPlanedMailings: {
					if (filterN != 1) {
						onFilterChanged(1);
						filterAll.setBackgroundResource(R.drawable.abs__item_background_holo_dark);
						filterPlan.setBackgroundResource(R.drawable.frame_bg);
						filterInq.setBackgroundResource(R.drawable.abs__item_background_holo_dark);
						filterEnd.setBackgroundResource(R.drawable.abs__item_background_holo_dark);
						filterCancel.setBackgroundResource(R.drawable.abs__item_background_holo_dark);
					}
					break;
				}
				case R.id.mailingsListInqMailings: {
					if (filterN != 2) {
						onFilterChanged(2);
						filterAll.setBackgroundResource(R.drawable.abs__item_background_holo_dark);
						filterPlan.setBackgroundResource(R.drawable.abs__item_background_holo_dark);
						filterInq.setBackgroundResource(R.drawable.frame_bg);
						filterEnd.setBackgroundResource(R.drawable.abs__item_background_holo_dark);
						filterCancel.setBackgroundResource(R.drawable.abs__item_background_holo_dark);
					}
					break;
				}
				case R.id.mailingsListFinishedMailings: {
					if (filterN != 3) {
						onFilterChanged(3);
						filterAll.setBackgroundResource(R.drawable.abs__item_background_holo_dark);
						filterPlan.setBackgroundResource(R.drawable.abs__item_background_holo_dark);
						filterInq.setBackgroundResource(R.drawable.abs__item_background_holo_dark);
						filterEnd.setBackgroundResource(R.drawable.frame_bg);
						filterCancel.setBackgroundResource(R.drawable.abs__item_background_holo_dark);
					}
					break;
				}
				case R.id.mailingsListCanceleddMailings: {
					if (filterN != 4) {
						onFilterChanged(4);
						filterAll.setBackgroundResource(R.drawable.abs__item_background_holo_dark);
						filterPlan.setBackgroundResource(R.drawable.abs__item_background_holo_dark);
						filterInq.setBackgroundResource(R.drawable.abs__item_background_holo_dark);
						filterEnd.setBackgroundResource(R.drawable.abs__item_background_holo_dark);
						filterCancel.setBackgroundResource(R.drawable.frame_bg);
					}
					break;
				}
				}
				
			}
		};
		
		filterAll.setOnClickListener(filterClick);
		filterPlan.setOnClickListener(filterClick);
		filterInq.setOnClickListener(filterClick);
		filterEnd.setOnClickListener(filterClick);
		filterCancel.setOnClickListener(filterClick);
		
		// Highlights the tab for the current filterN, for example one restored after rotation; the
		// other tabs keep the background from the layout.
		switch(filterN) {
		case 0: {
			filterAll.setBackgroundResource(R.drawable.frame_bg);
			break;
		}
		case 1: {
			filterPlan.setBackgroundResource(R.drawable.frame_bg);
			break;
		}
		case 2: {
			filterInq.setBackgroundResource(R.drawable.frame_bg);
			break;
		}
		case 3: {
			filterEnd.setBackgroundResource(R.drawable.frame_bg);
			break;
		}
		case 4: {
			filterCancel.setBackgroundResource(R.drawable.frame_bg);
			break;
		}
		
		}

		// From here loader results may update the views.
		viewDestroyed = false;
		
		// Each time the view is built, participant rows linked to mailing id -1 are deleted
		// through the provider.
		getSherlockActivity().getContentResolver().delete(MailingsProvider.PARTICIPANTS_URI, "mailing_id = ?", 
				new String[] { Long.toString(-1) });
		
		// Registered against the activity context and unregistered in onDestroyView, so each view
		// lifetime has one registration that reloads the list when a DB_CHANGED broadcast arrives.
		IntentFilter filter = new IntentFilter(DbChangedReceiver.ACTION);
		receiver = new DbChangedReceiver(this);
        context.registerReceiver(receiver, filter);
		return root;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		setListAdapter(mailingsAdapter);

		// Only the progress view is visible until the first result; onLoadFinished decides between
		// the list and the empty text.
		list.setVisibility(View.GONE);
		emptyText.setVisibility(View.GONE);
		progress.setVisibility(View.VISIBLE);

		// restartLoader instead of initLoader drops any earlier result, so the query always uses
		// the current filter and order. The same id is used by every restart and by destroyLoader.
		getSherlockActivity().getSupportLoaderManager().restartLoader(
				-100500, null, this);
		
		getSherlockActivity().getSupportActionBar().setTitle(
				R.string.app_name);
		getSherlockActivity().getSupportActionBar().setIcon(
				R.drawable.ic_launcher);
	}

	/**
	 * Only the two indexes are saved; onCreate rebuilds orderBy from them through onOrderChanged.
	 */
	@Override
	public void onSaveInstanceState(Bundle savedInstanceState) {
		super.onSaveInstanceState(savedInstanceState);
		savedInstanceState.putInt("filterN", filterN);
		savedInstanceState.putInt("orderN", orderN);
	}
	
	@Override
	public void onDestroyView() {
		super.onDestroyView();
		// Destroying the loader with the view lets onLoaderReset clear the adapter's cursor; the
		// receiver registered in onCreateView is released next and the flag blocks late results.
		getSherlockActivity().getSupportLoaderManager().destroyLoader(-100500);
		context.unregisterReceiver(receiver);
		viewDestroyed = true;
	}
	
	/**
	 * Closes the helper opened in onCreate; any exception from close is swallowed, so teardown
	 * continues.
	 */
	@Override
	public void onDestroy() {
		super.onDestroy();
		try {
			dbHelper.close();
		}catch (Exception e) {
		}
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		// The third argument is the order in the menu, so items appear as add, sort, dictionaries,
		// then the two gateway settings; with IF_ROOM, items that do not fit move to the overflow
		// menu.
		menu.add(0,
				MENU_ADD,
				1,
				R.string.mailingsListMenuAdd)
				.setIcon(R.drawable.ic_menu_add)
				.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
		
		menu.add(0, MENU_ORDER_LIST, 3, R.string.mailingsListMenuOrderList)
				.setIcon(R.drawable.ic_menu_sort)
				.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
		
		menu.add(0, MENU_DICTIONARIES, 4, R.string.mailingsListMenuEditDict)
				.setIcon(R.drawable.ic_menu_edit_dict)
				.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
		
		menu.add(0, MENU_FASTSMS_OPTION, 5, R.string.mailingsListMenuFastSmsGatewayOption)
		.setIcon(R.drawable.ic_action_options)
		.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
		
		menu.add(0, MENU_SMSC_OPTION, 6, R.string.mailingsListMenuSMSСGatewayOption)
				.setIcon(R.drawable.ic_action_options)
				.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
		super.onCreateOptionsMenu(menu, inflater);
	}
	
	/**
	 * Every handled id returns true after its case; unknown ids go to the superclass.
	 */
	@Override
	public final boolean onOptionsItemSelected(com.actionbarsherlock.view.MenuItem item) { 
		switch (item.getItemId()) {
		// Creating a mailing is not available here: the dialog offers the full app's store page
		// and logs which button was chosen.
		case MENU_ADD:
		{
			FlurryAgent.logEvent("Запрос создания события");
			AlertDialog.Builder alertbox = 
					new AlertDialog.Builder(getSherlockActivity());
			 alertbox.setTitle("Функция недоступна"); 
			 alertbox.setMessage("Функция будет доступна в полной версии \"Организатор\".\n Перейти к установке?."); 
			 alertbox.setNeutralButton("Перейти", 
			 new DialogInterface.OnClickListener(){
					@Override
					public void onClick(DialogInterface arg0, int arg1) {
						// The market: scheme needs an app that handles it; if starting it throws,
						// the same listing is opened as a web page instead.
						try {
							startActivity(new Intent(android.content.Intent.ACTION_VIEW, 
						    	    Uri.parse("market://details?id=" + "ru.ixtenix.oleg.sms.mailer")));
						} catch (Exception e) {
							startActivity(new Intent(Intent.ACTION_VIEW,
				                    Uri.parse("https://play.google.com/store/apps/details?id=" + "ru.ixtenix.oleg.sms.mailer")));
						}
						FlurryAgent.logEvent("Запрос создания события: переход в маркет");
					}
	            }); 
			 alertbox.setNegativeButton("Отмена", 
			 new DialogInterface.OnClickListener(){
					@Override
					public void onClick(DialogInterface arg0, int arg1) {
	           			FlurryAgent.logEvent("Запрос создания события: отмена");
					}
	            }); 
			 alertbox.show();
			 break;
		}
		// Replaces the fragment container and adds the change to the back stack, so Back returns
		// to this list.
		case MENU_DICTIONARIES:
		{
			DictionaryEditor dictionaryEditor = new DictionaryEditor();
			getSherlockActivity().getSupportFragmentManager()
				.beginTransaction()
				.replace(R.id.fragmentsContainer, dictionaryEditor, "DictionaryEditor")
				.addToBackStack("DictionaryEditor")
				.commit();
			break;
		}
		case MENU_FILTER_LIST:
		{
			// The dialog preselects the current filter and calls back into onFilterChanged only
			// for a different choice.
			FilterDialog filterDialog = FilterDialog.newInstance(filterN);
			filterDialog.show(getSherlockActivity().getSupportFragmentManager(), FilterDialog.TAG);
			break;
		}
		case MENU_ORDER_LIST:
		{
			SortDialog sortDialog = SortDialog.newInstance(orderN);
			sortDialog.show(getSherlockActivity().getSupportFragmentManager(), SortDialog.TAG);
			break;
		}
		// Both gateway items open the same settings fragment; the constant passed to newInstance
		// selects which gateway it edits.
		case MENU_FASTSMS_OPTION: {
			SMSGatewayOption smsGatewayOption = SMSGatewayOption.newInstance(MailingsProvider.MAILINGS_GATEWAY_FASTSMS);
			getSherlockActivity().getSupportFragmentManager()
				.beginTransaction()
				.replace(R.id.fragmentsContainer, smsGatewayOption, "SMSGatewayOption")
				.addToBackStack("SMSGatewayOption")
				.commit();
			break;
		}
		case MENU_SMSC_OPTION: {
			SMSGatewayOption smsGatewayOption = SMSGatewayOption.newInstance(MailingsProvider.MAILINGS_GATEWAY_SMSC);
			getSherlockActivity().getSupportFragmentManager()
				.beginTransaction()
				.replace(R.id.fragmentsContainer, smsGatewayOption, "SMSGatewayOption")
				.addToBackStack("SMSGatewayOption")
				.commit();
			break;
		}
		default: {
			return super.onOptionsItemSelected(item);
		}
		}
		return true;
	}

	/**
	 * Binds result rows by column index, so the indexes follow the SELECT list in onCreateLoader:
	 * 0 _id, 1 name, 2 event_begin, 3 part_need, 4 status, 5 inq_stop, 6 part_count, 7
	 * not_answered, 8 not_know, 9 not_recognized, 10 total_voices, 11 part_number, 12 message, 13
	 * add_answer, 14 how_to_send. Reordering the query breaks the binding.
	 */
	private class MailingsAdapter extends CursorAdapter {
		
		private static final int QA_SEND_SMS = 1;
		private static final int QA_START = 2;
		private static final int QA_FINISH = 3;
		private static final int QA_CANCEL = 4;

		private final SimpleDateFormat beginTimeFormat;
		private final SimpleDateFormat stopTimeFormat;
		private final Resources resources;

		private final LayoutInflater mInflater;
		
		/**
		 * Details of the row whose icon was tapped last. The icon listener copies them in before
		 * the quick action opens, and qaOnItemClick reads them, so only one row's data is held at
		 * a time.
		 */
		private QuickAction mQuickAction;
		private int status = 0, participantsAll = 0, participantsNotAnswered = 0,
				howtosendmessage = 0;
		private long inquiryStopTime = 0,
				mailingId = -1;
		private String message = "", eventName = "";
		
		public MailingsAdapter(Context context, Cursor c) {
			super(context, c, false);
			mInflater = LayoutInflater.from(context);
			resources = context.getResources();
			// Both formats use the default locale for weekday names; the stop time adds a literal
			// prefix, breaks onto two lines and uses a two-digit year.
			beginTimeFormat = new SimpleDateFormat("HH:mm EE, dd.MM.yyyy");
			stopTimeFormat = new SimpleDateFormat("до HH:mm\nEE, dd.MM.yy");
		}

		/**
		 * Looks up the child views once per inflated row and stores them in a ViewHolder tag, so
		 * bindView on recycled rows skips findViewById.
		 */
		@Override
		public View newView(Context context, Cursor cursor, ViewGroup viewGroup) {
			View view = mInflater.inflate(R.layout.mailings_list_item, viewGroup,
					false);
			ViewHolder holder = new ViewHolder();
			holder.icon = (ImageView) view.findViewById(R.id.mailingItemStatusIcon);
			holder.eventName = (TextView) view.findViewById(R.id.mailingItemEventName);
			holder.eventDate = (TextView) view.findViewById(R.id.mailingItemEventTime);
			holder.partNeed = (TextView) view.findViewById(R.id.mailingItemPart);
			holder.inqStopTime = (TextView) view.findViewById(R.id.mailingItemInqStopTime);
			holder.totalPart = (TextView) view.findViewById(R.id.mailingItemTotalPart);
			holder.notAnsweredPart = (TextView) view.findViewById(R.id.mailingItemNotAnswered);
			holder.notKnowPart = (TextView) view.findViewById(R.id.mailingItemNotKnowPart);
			holder.unrecognizedPart = (TextView) view.findViewById(R.id.mailingItemUnrecPart);
			holder.commonInfo = view.findViewById(R.id.mailingItemCommonInfo);
			holder.partInfo = view.findViewById(R.id.mailingItemPartInfo);
			
			view.setTag(holder);
			return view;
		}

		@Override
		public void bindView(View view, Context context, Cursor cursor) {
			ViewHolder holder = (ViewHolder) view.getTag();
			// Shows "voices | needed" padded for alignment: numbers below 10 get a space, so 7
			// voices of 12 needed reads " 7 | 12" and 12 of 7 reads "12 | 7 ". Numbers of 100 and
			// above get no extra padding.
			int partNeed = cursor.getInt(3), voices = cursor.getInt(10);
			if (voices < 10)
				holder.partNeed.setText(" " + Integer.toString(voices) + " | ");
			else
				holder.partNeed.setText(Integer.toString(voices) + " | ");
			if (partNeed < 10)
				holder.partNeed.append(Integer.toString(partNeed) + " ");
			else
				holder.partNeed.append(Integer.toString(partNeed));
			// Canceled mailings always get the canceled background. Otherwise: enough voices gives
			// the held colour; if voices plus not-answered, not-know and unrecognized participants
			// could still reach the need, possible; else impossible. Example: need 10, voices 6,
			// counts 2, 1 and 0 give 9, which is impossible; one more unanswered participant makes
			// 10, which is possible.
			if (cursor.getInt(4) == MailingsProvider.MAILING_STATUS_CANCELED) {
				holder.partNeed
						.setBackgroundResource(R.drawable.canceled_event_bg);
			} else {
				if (voices >= partNeed) {
					holder.partNeed.setBackgroundResource(R.drawable.held_event_bg);
				}
				else {
					int not_know_and_not_reec_and_totalPart = cursor.getInt(7) + cursor.getInt(8) +
							cursor.getInt(9) + voices;
					if (not_know_and_not_reec_and_totalPart >= partNeed) {
						holder.partNeed
								.setBackgroundResource(R.drawable.possible_event_bg);
					}
					else
						holder.partNeed
								.setBackgroundResource(R.drawable.impossible_event_bg);
				}
			}
			holder.eventName.setText(cursor.getString(1));
			holder.eventDate.setText(beginTimeFormat.format(cursor.getLong(2)));
			holder.inqStopTime.setText(stopTimeFormat.format(cursor.getLong(5)));
			holder.totalPart.setText(cursor.getString(6));
			holder.notAnsweredPart.setText(cursor.getString(7));
			holder.notKnowPart.setText(cursor.getString(8));
			holder.unrecognizedPart.setText(cursor.getString(9));
			setIcon(holder.icon, cursor.getInt(4));
			
			// The row's values are copied into finals because the listeners run later, when the
			// cursor has moved on to other rows.
			final String name = cursor.getString(1); 
			final long id = cursor.getLong(0), inqStopTime = cursor.getLong(5);
			final int mailingStatus = cursor.getInt(4), notAnswered = cursor.getInt(7), 
					all = cursor.getInt(11), howtomessage = cursor.getInt(14);
			// When add_answer equals MAILING_ADD_ANSWER_TRUE, the answer-variants text is appended
			// to the message on a new line; this combined text is what the send and start actions
			// use.
			final String smsText = 
					(cursor.getInt(13) == MailingsProvider.MAILING_ADD_ANSWER_TRUE) ? cursor.getString(12) + "\n" + getString(
					R.string.mailingEditInquiryAnswerVariants) : cursor.getString(12);
			
			// Copies this row into the adapter's shared fields, then builds a new popup because
			// the available actions depend on the row's status.
			holder.icon.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View view) {
					mailingId = id;
					eventName = name;
					inquiryStopTime = inqStopTime;
					status = mailingStatus;
					participantsNotAnswered = notAnswered;
					participantsAll = all;
					message = smsText;
					howtosendmessage = howtomessage;
					quickActionInit();
					mQuickAction.show(view);
				}
			});
			
			// Opens the same editor for this mailing as the participants area below; the two
			// differ only in the second argument to newInstance.
			holder.commonInfo.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View view) {
					getSherlockActivity().getSupportFragmentManager()
						.beginTransaction()
						.replace(R.id.fragmentsContainer, 
								MailingEditor.newInstance(id, 0), "MailingEditor")
						.addToBackStack("MailingEditor")
						.commit();
				}
			});
			
			holder.partInfo.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View view) {
					getSherlockActivity().getSupportFragmentManager()
						.beginTransaction()
						.replace(R.id.fragmentsContainer, 
								MailingEditor.newInstance(id, 2), "MailingEditor")
						.addToBackStack("MailingEditor")
						.commit();
				}
			});
		}
		
		/**
		 * Any status other than planned, inquiry or finished, including canceled, shows the cancel
		 * icon.
		 */
		private void setIcon(ImageView icon, int status) {
			if (status == MailingsProvider.MAILING_STATUS_PLANED)
				icon.setImageDrawable(resources.getDrawable(R.drawable.ev_plan));
			else if (status == MailingsProvider.MAILING_STATUS_INQUIRY)
				icon.setImageDrawable(resources.getDrawable(R.drawable.ev_active));
			else if (status == MailingsProvider.MAILING_STATUS_FINISHED)
				icon.setImageDrawable(resources.getDrawable(R.drawable.ev_finished));
			else
				icon.setImageDrawable(resources.getDrawable(R.drawable.ev_cancel));
		}
		
		/**
		 * Rebuilt on each tap from the shared status field: the compose action is always present;
		 * start appears unless the mailing is already in inquiry; finish and cancel appear only
		 * during an inquiry.
		 */
		private void quickActionInit() {
			//Create quick action component
			mQuickAction = new QuickAction(mContext);

			//Add action items
			mQuickAction.addActionItem(
					new ActionItem(QA_SEND_SMS, resources.getDrawable(R.drawable.ic_menu_compose)));
			if (status != MailingsProvider.MAILING_STATUS_INQUIRY)
				mQuickAction.addActionItem(
						new ActionItem(QA_START, resources.getDrawable(R.drawable.ic_qa_start)));
			else {
				mQuickAction.addActionItem(
						new ActionItem(QA_FINISH, resources.getDrawable(R.drawable.ic_qa_finish)));
				mQuickAction.addActionItem(
						new ActionItem(QA_CANCEL, resources.getDrawable(R.drawable.ic_qa_cancel)));
			}
			//set listener for action item clicked
			mQuickAction.setOnActionItemClickListener(qaOnItemClick);
		}
		
		//Listener for action item clicked
		private QuickAction.OnActionItemClickListener qaOnItemClick = new QuickAction.OnActionItemClickListener() {			
			@Override
			public void onItemClick(QuickAction source, int pos, int actionId) {				
				switch (actionId) {
				case QA_SEND_SMS: {
					// Sending needs a non-empty message and at least one participant row;
					// otherwise a toast names the missing part and nothing is sent.
					if (!message.equals("") && participantsAll > 0) {
						SmsSendDialog smsSendDialog =
								SmsSendDialog.newInstance(mailingId, message,
										participantsAll, 
										participantsNotAnswered, howtosendmessage);
						// The dialog is hosted by this fragment's child manager, so it belongs to
						// the list fragment.
						smsSendDialog.show(
								getChildFragmentManager(), "SmsSendDialog");
					} else {
						if (message.equals("")) {
                            Toast.makeText(getSherlockActivity(),
                                    R.string.smsSendDialogEmptyMessageToast, 500).show();
						} else if (participantsAll == 0) {
							Toast.makeText(getSherlockActivity(),
	                                R.string.smsSendDialogNoParticipantsToast, 500).show();
						}
					}
					break;
				}
				case QA_START: {
					// Starting needs a stop time still in the future and at least one participant.
					// The long factory passes the counts, gateway and current status that the
					// inquiry branch of the dialog needs to show SMS cost and the vote-reset
					// option.
					if (System.currentTimeMillis() < inquiryStopTime && participantsAll > 0) {
			        	ConfirmChangeStatusDialog confirmDialog =
			            		ConfirmChangeStatusDialog.newInstance(mailingId, 
			            				eventName, message, inquiryStopTime, MailingsProvider.MAILING_STATUS_INQUIRY, participantsAll, 
			            				participantsNotAnswered, howtosendmessage,
			            				status);
			            confirmDialog.show(getChildFragmentManager(), ConfirmChangeStatusDialog.TAG);
					} else {
						// Reports a stop time already passed, or else no participants.
						if (System.currentTimeMillis() > inquiryStopTime)
							Toast.makeText(getSherlockActivity(),
	                                R.string.mailingEditInqStopTimeInPast, 1000).show();
						else
							Toast.makeText(getSherlockActivity(),
	                                R.string.mailingEditInqParticipantZero, 1000).show();
					}
					break;
				}
				// Finish and cancel use the short factory; the dialog reads the extra keys only in
				// its inquiry branch.
				case QA_FINISH: {
	        		ConfirmChangeStatusDialog confirmDialog =
		            		ConfirmChangeStatusDialog.newInstance(mailingId, 
		            				eventName, message, inquiryStopTime, MailingsProvider.MAILING_STATUS_FINISHED);
	        		confirmDialog.show(getChildFragmentManager(), ConfirmChangeStatusDialog.TAG);
					break;
				}
				case QA_CANCEL: {
					ConfirmChangeStatusDialog confirmDialog =
							ConfirmChangeStatusDialog.newInstance(mailingId, 
									eventName, message, inquiryStopTime, MailingsProvider.MAILING_STATUS_CANCELED);
					confirmDialog.show(getChildFragmentManager(), ConfirmChangeStatusDialog.TAG);
					break;
				}
				}
			}
		};
	}
	
	/**
	 * Row views cached by newView and read back by bindView through the view tag.
	 */
	private static class ViewHolder {
		ImageView icon;
		TextView eventName, eventDate, partNeed, inqStopTime, 
			totalPart, notAnsweredPart, notKnowPart, unrecognizedPart;
		View commonInfo, partInfo;
	}

	/**
	 * LEFT JOIN keeps mailings that have no participants: part_number comes out 0 for them and
	 * part_count 0.0. part_count counts each participant plus their guests, so two participants
	 * with 0 and 2 guests give 4. answer_status below -2 counts as not answered, 0 as not know, -2
	 * as not recognized, and 1 adds one voice. total_voices adds each participant's guests_voices
	 * whatever their answer, so an answer of 1 with 2 guests gives 3. The id and bundle are not
	 * used.
	 */
	@Override
	public Loader<Cursor> onCreateLoader(int id, Bundle bundle) {
		String sql = "SELECT m._id AS _id, m.name, m.event_begin, m.part_need, " +
				"m.status, m.inq_stop, TOTAL(1 + p.guests_voices) AS part_count, " +
				"SUM(CASE WHEN p.answer_status < -2 THEN 1 ELSE 0 END) AS not_answered, " +
				"SUM(CASE WHEN p.answer_status = 0 THEN 1 ELSE 0 END) AS not_know, " +
				"SUM(CASE WHEN p.answer_status = -2 THEN 1 ELSE 0 END) AS not_recognized, " +
				"TOTAL(p.guests_voices + CASE WHEN p.answer_status = 1 THEN 1 ELSE 0 END) as total_voices, " +
				"COUNT(p.mailing_id) AS part_number, m.message, m.add_answer, " +
				"m.how_to_send " +
				"FROM mailings m LEFT JOIN participants p ON m._id = p.mailing_id " +
				filters[filterN] + "GROUP BY m._id ORDER BY m." + orderBy;
		
		// Runs the raw SQL through the fragment's own helper instead of the content provider.
		return new SQLiteCursorLoader(context, dbHelper, sql, null);
	}

	@Override
	public void onLoadFinished(Loader<Cursor> cursorLoader, Cursor cursor) {
		// Results that arrive after onDestroyView are ignored because the views are gone.
		if (!viewDestroyed) {

			progress.setVisibility(View.GONE);

			// moveToFirst is false for an empty result. In that case the adapter keeps its
			// previous cursor, but the list is hidden and the empty text for the filter shows,
			// with the header reading "(0)".
			if (cursor != null && cursor.moveToFirst()) {
				mailingsAdapter.swapCursor(cursor);
				listHeader.setText(listHeaders[filterN] + " ("
						+ Integer.toString(cursor.getCount()) + ")");
				list.setVisibility(View.VISIBLE);
				emptyText.setVisibility(View.GONE);
			} else {
				listHeader.setText(listHeaders[filterN] + " (0)");
				emptyText.setVisibility(View.VISIBLE);
				emptyText.setText(emptyTexts[filterN]);
				list.setVisibility(View.GONE);
			}
		}
	}

	@Override
	public void onLoaderReset(Loader<Cursor> cursorLoader) {
		// Drops the adapter's reference before the loader closes the cursor.
		mailingsAdapter.swapCursor(null);
	}
	
	/**
	 * Every filter change resets the order to index 2: the planned filter (1) sorts by event_begin
	 * ascending and the others descending. It touches the header and list views, so it needs a
	 * live view, and the reload shows progress first.
	 */
	public void onFilterChanged(int filter) {
		filterN = filter;
		orderN = 2;
		orderBy = "event_begin DESC";
		if (filter == 1)
			orderBy = "event_begin";
		listHeader.setText(listHeaders[filterN]);
		list.setVisibility(View.GONE);
		emptyText.setVisibility(View.GONE);
		progress.setVisibility(View.VISIBLE);
		getSherlockActivity().getSupportLoaderManager().restartLoader(
				-100500, null, this);
	}
	
	/**
	 * Maps a sort index to an ORDER BY column: 0 name, 1 created newest first, 2 event_begin with
	 * its direction set by filterN, 3 inq_stop; any other index falls back to event_begin
	 * descending. Passing false only updates the fields, as onCreate does before a loader exists.
	 */
	public void onOrderChanged(int order, boolean restartLoader) {
		orderN = order;
		switch (order) {
		case 0: {
			orderBy = "name";
			break;
		}
		case 1: {
			orderBy = "created DESC";
			break;
		}
		case 2: {
			orderBy = filterN == 1 ? "event_begin" : "event_begin DESC";
			break;
		}
		case 3: {
			orderBy = "inq_stop";
			break;
		}
		default:
			orderBy = "event_begin DESC";
		}
		if (restartLoader)
			getSherlockActivity().getSupportLoaderManager().restartLoader(
					-100500, null, this);
	}
	
	/**
	 * Confirms a status change for one mailing and applies it. onCreateDialog reads the target
	 * status from the arguments and builds the matching body; the positive button calls
	 * startEvent, stopEvent or cancelEvent. A status with no case gets only the negative button.
	 */
	public static class ConfirmChangeStatusDialog extends SherlockDialogFragment {
		
		public static final String TAG = "ConfirmChangeStatusDialog";
		
		private long id;
		private String message;
		private long inqStop;
		private String name;
		private int status;

		
		/**
		 * Short form for finish and cancel; the inquiry branch falls back to defaults for the keys
		 * it leaves out.
		 */
		public static ConfirmChangeStatusDialog newInstance(long id, 
				String eventName, String message, long inqStop, int newStatus) {
			ConfirmChangeStatusDialog dialog = new ConfirmChangeStatusDialog();
	        Bundle args = new Bundle();
	        args.putLong("id", id);
	        args.putString("message", message);
	        args.putLong("inqStop", inqStop);
	        args.putInt("newStatus", newStatus);
	        args.putString("eventName", eventName);
	        dialog.setArguments(args);
	        return dialog;
		}
		
		public static ConfirmChangeStatusDialog newInstance(long id, 
				String eventName, String message, long inqStop, int newStatus, int allPart,
				int notAnsPart, int howtosend, int oldStatus) {
			ConfirmChangeStatusDialog dialog = new ConfirmChangeStatusDialog();
	        Bundle args = new Bundle();
	        args.putLong("id", id);
	        args.putString("message", message);
	        args.putLong("inqStop", inqStop);
	        args.putInt("newStatus", newStatus);
	        args.putString("eventName", eventName);
	        args.putInt("allPart", allPart);
	        args.putInt("howtosend", howtosend);
	        args.putInt("notAnsPart", notAnsPart);
	        args.putInt("oldStatus", oldStatus);
	        dialog.setArguments(args);
	        return dialog;
		}
		
		/**
		 * Public no-argument constructor, which fragment recreation needs; these defaults hold
		 * when no arguments are set.
		 */
		public ConfirmChangeStatusDialog() {
			id = -1;
			message = "";
			inqStop = 0;
			name = "";
			status = MailingsProvider.MAILING_STATUS_FINISHED;
		}
		
		@Override
	    public Dialog onCreateDialog(Bundle savedInstanceState) {
			if (getArguments() != null) {
				id = getArguments().getLong("id");
				message = getArguments().getString("message");
				inqStop = getArguments().getLong("inqStop");
				name = getArguments().getString("eventName");
				status = getArguments().getInt("newStatus");
		    }
			
			AlertDialog.Builder builder = new AlertDialog.Builder(getSherlockActivity());
	        
	        builder.setTitle(name)
	        	.setNegativeButton(R.string.mailingsListConfirmChangeStatusCancel,
	                   new DialogInterface.OnClickListener() {
	                   public void onClick(DialogInterface dialog, int id) {
	                	   dismiss();
	                   }
	        });
	        // For an inquiry start, smsLength is the number of SMS parts the message needs, and
	        // each recipient option shows its cost in parts. Example: a two-part message with 5
	        // participants shows 10 for all; with 3 not answered it shows 6; nobody always shows
	        // 0.
	        switch(status) {
	        case MailingsProvider.MAILING_STATUS_INQUIRY: {
	        	String message = getArguments().getString("message");
	        	final int howtosend = getArguments().getInt("howtosend", 0);
	        	int allPart = getArguments().getInt("allPart", 0);
	        	int notAnsPart = getArguments().getInt("notAnsPart", 0);
	        	int oldStatus = getArguments().getInt("oldStatus", -9);
	        	int smsLength = 0;
	        	if (message != null && !message.equals(""))
	        		smsLength = SmsMessage.calculateLength(message, false)[0];
	        	View view = View.inflate(getSherlockActivity(), R.layout.dialog_change_status_inq, null); 
	        	((TextView) view.findViewById(R.id.dialogChStatInqQuestion)).setText(R.string.mailingsListConfirmChangeStatusToInq);
	        	((TextView) view.findViewById(R.id.dialogChStatInqSmsTextTitle)).setText(
	        			getString(R.string.mailingEditConfirmChangeStatusToInqMessageTitle) + " (" + smsLength + "):");
	        	((TextView) view.findViewById(R.id.dialogChStatInqSmsText)).setText(message);
	        	final RadioGroup sendTo = (RadioGroup) view.findViewById(R.id.dialogChStatInqSendTo);
	        	((RadioButton) view.findViewById(R.id.dialogChStatInqSendToAll)).setText(
	        			getString(R.string.mailingEditConfirmChangeStatusToInqPartAll) + " (" + allPart * smsLength + ")");
	        	((RadioButton) view.findViewById(R.id.dialogChStatInqSendToNotAns)).setText(
	        			getString(R.string.mailingEditConfirmChangeStatusToInqPartNotAns) + " (" + notAnsPart * smsLength + ")");
	        	((RadioButton) view.findViewById(R.id.dialogChStatInqSendToNobody)).setText(
	        			getString(R.string.mailingEditConfirmChangeStatusToInqPartNobody) + " (0)");
	        	// Only the three known gateway values change the balance line; any other value
	        	// leaves the layout's text.
	        	if (howtosend == MailingsProvider.MAILINGS_OPSOS)
	        		((TextView) view.findViewById(R.id.dialogChStatInqSmsGatewayBalance)).
	        			setText(R.string.mailingEditInquirySendToGSM);
	        	if (howtosend == MailingsProvider.MAILINGS_GATEWAY_SMSC) 
	        		((TextView) view.findViewById(R.id.dialogChStatInqSmsGatewayBalance)).
						setText(R.string.mailingEditInquirySendToSMSC);
	        	if (howtosend == MailingsProvider.MAILINGS_GATEWAY_FASTSMS)
	        		((TextView) view.findViewById(R.id.dialogChStatInqSmsGatewayBalance)).
						setText(R.string.mailingEditInquirySendToFASTSMS);
	        	// Vote reset is checked by default. For a mailing that was planned it is hidden
	        	// and collapsed to zero height while staying checked, so starting still resets
	        	// answers. A missing oldStatus defaults to -9 and keeps it visible.
	        	final CheckBox clearVote = (CheckBox) view.findViewById(R.id.dialogChStatInqClearVote);
	        	clearVote.setChecked(true);
	        	if (oldStatus == MailingsProvider.MAILING_STATUS_PLANED) {
	        		clearVote.setVisibility(View.INVISIBLE);
	        		clearVote.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, 0));
	        	}
	        	
	        	builder
	        		.setView(view)
	        		.setPositiveButton(R.string.mailingEditConfirmChangeStatusOk,
	        			new DialogInterface.OnClickListener() {
		            		public void onClick(DialogInterface dialog, int id) {
							   // Passes the checked radio id, the gateway and the reset flag as
							   // they are when the button is pressed.
							   startEvent(sendTo.getCheckedRadioButtonId(), howtosend,
									   clearVote.isChecked());
							   dismiss();
		            		}
	            		});
	        	break;
	        }
	        case MailingsProvider.MAILING_STATUS_FINISHED: {
	        	builder.setMessage(R.string.mailingsListConfirmChangeStatusToFinish)
	        		.setPositiveButton(R.string.mailingsListConfirmChangeStatusOk,
	        			new DialogInterface.OnClickListener() {
		        			public void onClick(DialogInterface dialog, int id) {
		        				stopEvent();
		        				dismiss();
		        			}
	        		});
	        	
	        	break;
	        }
	        case MailingsProvider.MAILING_STATUS_CANCELED: {
	        	builder.setMessage(R.string.mailingsListConfirmChangeStatusToCancel)
	        		.setPositiveButton(R.string.mailingsListConfirmChangeStatusOk,
	        			new DialogInterface.OnClickListener() {
	        				public void onClick(DialogInterface dialog, int id) {
	        					cancelEvent();
	        					dismiss();
	        				}
	        		});
	        	
	        	break;
	        }
	        }
	        
	        return builder.create();
	    }
		
		/**
		 * Allows only one inquiry at a time: if any mailing already has inquiry status, its name
		 * is shown and nothing changes. With a non-empty message, the mailing becomes an inquiry,
		 * its participants become active with answers optionally reset, a wake-up alarm is set for
		 * the stop time, SMS sending starts for the chosen recipients, and the list is told to
		 * reload. The cursor is closed on every path.
		 */
		private void startEvent(int sendToId, int howtosend, boolean clearVoteChek) {
			FlurryAgent.logEvent("Список событий: старт опроса");
			ContentResolver contentResolver = getSherlockActivity().getContentResolver();
			Cursor mailingsCursor = contentResolver.query(MailingsProvider.MAILINGS_URI, 
            		new String[] { "name" }, 
            		"status = ?", 
            		new String[] { Integer.toString(MailingsProvider.MAILING_STATUS_INQUIRY) }, 
            		null);
			
			if (mailingsCursor != null && mailingsCursor.moveToFirst()) {
				Toast.makeText(getSherlockActivity(), 
						getString(R.string.mailingEditAnotherInqStart) + " \"" +
								mailingsCursor.getString(0) + "\"", 
						1000).show();
			} else if (!message.equals("")) {
					 ContentValues change = new ContentValues();
					 change.put("status", MailingsProvider.MAILING_STATUS_INQUIRY);
					 contentResolver.update(MailingsProvider.MAILINGS_URI, 
							 change, 
							 "_id = ?", 
							 new String[] { Long.toString(id) });
					 change.clear();
					 
					 if (clearVoteChek) {
						 change.put("answer_status", MailingsProvider.ANSWER_STATUS_NOT_SEND);
						 FlurryAgent.logEvent("Сброс голосов при старте");
					 }
					 change.put("active", MailingsProvider.PARTICIPANT_ACTIVE);
					 contentResolver.update(MailingsProvider.PARTICIPANTS_URI, 
							 change, 
							 "mailing_id = ?", 
							 new String[] { Long.toString(id) });
					 change.clear();
					 
					 Context applicationContext = getSherlockActivity().getApplicationContext();
					 AlarmManager alarmManager = (AlarmManager) applicationContext
					    		.getSystemService(android.content.Context.ALARM_SERVICE);
					 // Request code, action and FLAG_UPDATE_CURRENT are the same as in stopEvent
					 // and cancelEvent, so those build an equal PendingIntent whose cancel removes
					 // this alarm, and a new start replaces the old alarm.
					 PendingIntent pendingIntent = PendingIntent.getBroadcast(applicationContext, InquiryStopReceiver.STOP_INQUIRY_RECEIVER, 
						    	new Intent("ru.ixtenix.oleg.sms.mailerdemo.STOP_INQUIRY"), 
						    	PendingIntent.FLAG_UPDATE_CURRENT);
					 alarmManager.set(AlarmManager.RTC_WAKEUP, 
							 inqStop, pendingIntent);
					 
					 // Only the all and not-answered choices start the send service; choosing
					 // nobody, or no checked button (-1), sends nothing but the inquiry still
					 // starts.
					 switch (sendToId) {
					 case R.id.dialogChStatInqSendToAll:
						 Intent smsSender1 = new Intent(getSherlockActivity(), 
								 SmsSendService.class);
						 smsSender1.putExtra("send_type", SmsSendService.SEND_TO_EVERYBODY);
						 smsSender1.putExtra("mailing_id", id);
						 smsSender1.putExtra("message", message);
						 smsSender1.putExtra("how_to_send", howtosend);
						 getSherlockActivity().startService(smsSender1);
						 break;
					 case R.id.dialogChStatInqSendToNotAns:
						 Intent smsSender2 = new Intent(getSherlockActivity(), 
								 SmsSendService.class);
						 smsSender2.putExtra("send_type", SmsSendService.SEND_TO_NO_ANSWER);
						 smsSender2.putExtra("mailing_id", id);
						 smsSender2.putExtra("message", message);
						 smsSender2.putExtra("how_to_send", howtosend);
						 getSherlockActivity().startService(smsSender2);
						 break;
					 case R.id.dialogChStatInqSendToNobody:
						 break;
					 }
					 
					 // Received by DbChangedReceiver, which restarts the list's loader so the new
					 // status shows.
					 applicationContext.sendBroadcast(new Intent(DbChangedReceiver.ACTION));
					 
					 InquiryNotification.showNotification(getSherlockActivity()
							 .getApplicationContext(), id);
					 
					 Toast.makeText(getSherlockActivity(), R.string.mailingEditSuccessfulInqStart, 500).show();
			} else {
						Toast.makeText(getSherlockActivity(), R.string.mailingEditUnSuccessfulInqStart, 
								1000).show();
			}
			if (mailingsCursor != null)
				mailingsCursor.close();
		}
		/**
		 * Marks the mailing finished and its participants inactive, cancels the stop alarm set by
		 * startEvent and the inquiry notification, then broadcasts so the list reloads.
		 */
		private void stopEvent() {
			FlurryAgent.logEvent("Остановка опроса");
			ContentResolver contentResolver = getSherlockActivity().getContentResolver();
			ContentValues change = new ContentValues();
			change.put("status", MailingsProvider.MAILING_STATUS_FINISHED);
			contentResolver.update(MailingsProvider.MAILINGS_URI, 
					change, 
					"_id = ?", 
					new String[] { Long.toString(id) });
			change.clear();
			
			change.put("active", MailingsProvider.PARTICIPANT_NOT_ACTIVE);
			contentResolver.update(MailingsProvider.PARTICIPANTS_URI, 
					change, 
					"mailing_id = ?", 
					new String[] { Long.toString(id) });
			
			Context applicationContext = getSherlockActivity().getApplicationContext();
			AlarmManager alarmManager = (AlarmManager) applicationContext
			    		.getSystemService(android.content.Context.ALARM_SERVICE);
			PendingIntent pendingIntent = PendingIntent.getBroadcast(applicationContext, InquiryStopReceiver.STOP_INQUIRY_RECEIVER, 
				    	new Intent("ru.ixtenix.oleg.sms.mailerdemo.STOP_INQUIRY"), 
				    	PendingIntent.FLAG_UPDATE_CURRENT);
			alarmManager.cancel(pendingIntent);
			 
			InquiryNotification.cancelNotification(getSherlockActivity().getApplicationContext());
		
			applicationContext.sendBroadcast(new Intent(DbChangedReceiver.ACTION));
		}
		/**
		 * Same steps as stopEvent, except the mailing is marked canceled.
		 */
		private void cancelEvent() {
			FlurryAgent.logEvent("Отмена опроса");
			ContentResolver contentResolver = getSherlockActivity().getContentResolver();
			ContentValues change = new ContentValues();
			change.put("status", MailingsProvider.MAILING_STATUS_CANCELED);
			contentResolver.update(MailingsProvider.MAILINGS_URI, 
					change, 
					"_id = ?", 
					new String[] { Long.toString(id) });
			change.clear();
			
			change.put("active", MailingsProvider.PARTICIPANT_NOT_ACTIVE);
			contentResolver.update(MailingsProvider.PARTICIPANTS_URI, 
					change, 
					"mailing_id = ?", 
					new String[] { Long.toString(id) });
			
			Context applicationContext = getSherlockActivity().getApplicationContext();
			AlarmManager alarmManager = (AlarmManager) applicationContext
			    		.getSystemService(android.content.Context.ALARM_SERVICE);
			PendingIntent pendingIntent = PendingIntent.getBroadcast(applicationContext, InquiryStopReceiver.STOP_INQUIRY_RECEIVER, 
				    	new Intent("ru.ixtenix.oleg.sms.mailerdemo.STOP_INQUIRY"), 
				    	PendingIntent.FLAG_UPDATE_CURRENT);
			alarmManager.cancel(pendingIntent);
			
			InquiryNotification.cancelNotification(getSherlockActivity().getApplicationContext());
			
			applicationContext.sendBroadcast(new Intent(DbChangedReceiver.ACTION));
		}
	}
	
	/**
	 * Inner receiver that restarts the list's loader on each DB_CHANGED broadcast sent by the
	 * status dialog. It is registered in onCreateView and unregistered in onDestroyView, so
	 * reloads happen only while the list has a view.
	 */
	public class DbChangedReceiver extends BroadcastReceiver {
        public static final String ACTION = 
        		"ru.ixtenix.oleg.sms.mailerdemo.DB_CHANGED";
        
        /**
         * The fragment passed as the loader callbacks on restart; it is the same fragment that
         * registered this receiver.
         */
        private MailingsList callbacks;        
        
        public DbChangedReceiver(MailingsList frag) {
            callbacks = frag;
        }
        
        @Override
        public void onReceive(Context context, Intent intent) {
        	getSherlockActivity().getSupportLoaderManager().restartLoader(
    				-100500, null, callbacks);
        }
    }
	
}
