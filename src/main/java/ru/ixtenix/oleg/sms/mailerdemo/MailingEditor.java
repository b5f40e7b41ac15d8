package ru.ixtenix.oleg.sms.mailerdemo;

import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.app.PendingIntent;
import android.app.TimePickerDialog;
import android.content.BroadcastReceiver;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Resources;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.support.v4.view.ViewPager;
import android.support.v4.widget.CursorAdapter;
import android.telephony.SmsMessage;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.TimePicker;
import android.widget.Toast;

import com.actionbarsherlock.app.SherlockDialogFragment;
import com.actionbarsherlock.app.SherlockFragment;
import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.actionbarsherlock.app.SherlockListFragment;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuInflater;
import com.actionbarsherlock.view.MenuItem;
import com.flurry.android.FlurryAgent;
import com.viewpagerindicator.TabPageIndicator;

import java.text.SimpleDateFormat;
import java.util.Calendar;

import net.londatiga.android.ActionItem;
import net.londatiga.android.QuickAction;

/**
 * MailingEditor содержит EventFragment(Рассылка), InquiryFragment(Опрос) и ContactsFragment(Список участников). Служит
 * для просмотра и редактирования деталей события.
 *
 */
public class MailingEditor extends SherlockFragment {

    /**
     * Used as a lookup key as well as a log tag: the dialogs, pickers and participant list call
     * findFragmentByTag(MailingEditor.TAG) on the activity's fragment manager, so the editor must
     * be added under exactly this tag or those callbacks cannot reach it.
     */
    public static final String TAG = "MailingEditor";

    /**
     * Created and registered in onCreateView and unregistered in onDestroyView, so it only exists
     * while the editor has a view.
     */
    private InqStopReceiver inqStopReceiver;

    /**
     * Page positions of the three tabs. The same values form the last part of each tab's fragment
     * tag and are passed to the date and time pickers as the target id, so EVENT_START_TIME and
     * INQUIRY_END_TIME mean both a tab and which date is being picked.
     */
    private static final int EVENT_START_TIME = 0;
    private static final int INQUIRY_END_TIME = 1;
    private static final int CONTACTS_LIST = 2;

    /**
     * Menu item ids only; display order comes from the order argument given to menu.add in
     * onCreateOptionsMenu, not from these values.
     */
    private static final int MENU_SAVE = 0;
    private static final int MENU_COPY = 3;
    private static final int MENU_DELETE = 1;
    private static final int MENU_ADD_PARTICIPANT = 2;

    /**
     * Action ids for the popup opened by the Home button; mailingQuickActionInit always adds
     * SEND_SMS, adds START when the mailing is not in inquiry status, and FINISH and CANCEL when
     * it is.
     */
    private static final int QA_SEND_SMS = 1;
    private static final int QA_START = 2;
    private static final int QA_FINISH = 3;
    private static final int QA_CANCEL = 4;
    private QuickAction mailingQuickAction;

    /**
     * Cached copy of the mailing. These fields are filled in onCreate from saved state, the
     * database or defaults, handed to the tabs when the adapter creates them, and refreshed from
     * the tabs by getDataFromFragments before each save and state save. id stays -1 until the
     * mailing is first inserted.
     */
    private int partNeed = 0;
    private long eventTime, id;
    private int status = 0;
    private int HowToSendStatus = 0;
    private long inquiryStopTime;
    private String eventName = "", eventNote = "", smsMessage = "";
    /**
     * When true, every outgoing SMS text is the message plus a newline and the
     * mailingEditInquiryAnswerVariants string; it is also stored in the add_answer column.
     */
    boolean addAns = false;
    private TabPageIndicator indicator;
    private ViewPager pager;
    /**
     * Tab titles from the mailingEditTabs array; the contacts entry carries a " (N)" suffix that
     * updateTabsTitles rewrites with the current participant count.
     */
    private String[] TABS;

    private ContentResolver resolver;
    /**
     * Tab to open first; the page-change listener keeps it equal to the selected tab.
     */
    private int page;
    /**
     * Child fragment manager handed to the pager adapter, so the tab fragments live here and not
     * in the activity's manager.
     */
    private FragmentManager manager;

    /**
     * View the Home quick-action popup is anchored to.
     */
    private View quickActionAnchor;

    /**
     * Возвращает экземпляр класса MailingEditor c аргументами.
     * @param id идентификатор события
     * @param page номер страницы
     * @return экземпляр класса MailingEditor
     */
    public static MailingEditor newInstance(long id, int page) {
        // Values travel in the arguments Bundle so they survive recreation; onCreate reads id and
        // page back and treats a missing Bundle as a new mailing on the first tab.
        MailingEditor frag = new MailingEditor();
        Bundle args = new Bundle();
        args.putLong("id", id);
        args.putInt("page", page);
        frag.setArguments(args);
        return frag;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        FlurryAgent.logEvent("Просмотр события");
        setHasOptionsMenu(true);
        // Fetched before onCreateView, which builds the pager adapter on this manager.
        manager = this.getChildFragmentManager();

        resolver = getSherlockActivity().getContentResolver();
        // Without arguments id becomes -1, which every other method treats as "not yet inserted".
        id = getArguments() != null ? getArguments().getLong("id") : -1;
        page = getArguments() != null ? getArguments().getInt("page") : 0;
        //Проверка состояния
        if (savedInstanceState != null) {
            // Saved state wins over the database and defaults, so edits made before a rotation are
            // not replaced by the stored row; the keys match those written in onSaveInstanceState.
            eventName = savedInstanceState.getString("eventName");
            eventTime = savedInstanceState.getLong("eventTime");
            partNeed = savedInstanceState.getInt("partNeed");
            eventNote = savedInstanceState.getString("eventNote");
            status = savedInstanceState.getInt("status");
            inquiryStopTime = savedInstanceState.getLong("inquiryStopTime");
            smsMessage = savedInstanceState.getString("smsMessage");
            addAns = savedInstanceState.getBoolean("addAns");
            id = savedInstanceState.getLong("id");
            page = savedInstanceState.getInt("page");
            HowToSendStatus = savedInstanceState.getInt("HowToSendStatus");
        }
        //новое событие
        else if (id == -1) {
            // New mailing: event start and inquiry stop both default to the current moment.
            eventTime = System.currentTimeMillis();
            inquiryStopTime = eventTime;
        }
        //существующее событие
        else {
            // Existing mailing: fields come from the provider; if the row is missing,
            // getEventDataFromDb falls back to the new-mailing state.
            getEventDataFromDb();
        }

        TABS = getResources().getStringArray(R.array.mailingEditTabs);
        // The zero suffix guarantees a "(" for updateTabsTitles to cut at; the real count replaces
        // it when the participants loader finishes.
        TABS[CONTACTS_LIST] += " (0)";
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.mailing_editor, container, false);

        indicator = (TabPageIndicator)view.findViewById(R.id.mailEditTabIndicator);
        pager = (ViewPager)view.findViewById(R.id.mailEditPager);

        quickActionAnchor = view.findViewById(R.id.mailEditQuickActionAnchor);

        pager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int i, float v, int i1) {

            }

            @Override
            public void onPageSelected(int i) {
                // Tracks the selected tab so page reflects what the user sees.
                page = i;
                // A menu rebuild lets onCreateOptionsMenu add or drop the add-participant item,
                // which only exists while the contacts tab is current.
                if(i == EVENT_START_TIME || i == INQUIRY_END_TIME || i == CONTACTS_LIST) {
                    getSherlockActivity().invalidateOptionsMenu();
                }
            }

            @Override
            public void onPageScrollStateChanged(int i) {

            }
        });

        // Keeps up to three pages on each side alive, so the tab fragments stay in the child
        // manager and the tag lookups used across this class still find a tab that is off screen.
        pager.setOffscreenPageLimit(3);
        // Because the adapter gets the child manager, every tab lookup in this class goes through
        // manager or getChildFragmentManager, never through the activity's manager directly.
        pager.setAdapter(new FragmentsAdapter(manager));
        indicator.setViewPager(pager);
        // Opens the tab asked for in the arguments or restored from state.
        indicator.setCurrentItem(page);
        inqStopReceiver = new InqStopReceiver(this);
        // Same action as the PendingIntent that startEvent schedules with AlarmManager, so when
        // the stop alarm fires while this view exists, onInquiryFinishedReceived updates the
        // visible status.
        IntentFilter intentFilter = new IntentFilter("ru.ixtenix.oleg.sms.mailerdemo.STOP_INQUIRY");
        getSherlockActivity().registerReceiver(inqStopReceiver, intentFilter);
        // Enables the Home button that opens the status quick-action popup; onDestroyView disables
        // it again.
        getSherlockActivity().getSupportActionBar().setHomeButtonEnabled(true);
        // Sets the action bar icon for the status loaded in onCreate.
        setStatusIcon();

        return view;
    }

    /**
     * Инициализация Flurry для сбора статистики
     */
    @Override
    public void onStart() {
        super.onStart();
        FlurryAgent.setReportLocation(false);
        FlurryAgent.setLogEnabled(true);
        FlurryAgent.setLogLevel(Log.DEBUG);
        // The session opened here is closed in onStop, so each analytics session spans one period
        // in which the fragment is started.
        FlurryAgent.onStartSession(getSherlockActivity(), "YOUR_FLURRY_API_KEY");
    }

    /**
     * Окончание сессии Flurry
     */
    @Override
    public void onStop() {
        super.onStop();
        FlurryAgent.onEndSession(getSherlockActivity());
    }

    @Override
    public void onResume() {
        super.onResume();
        // If the stop time passed while the editor was in the background and the cached status
        // still says inquiry, the shown status switches to finished. Only memory, the icon and the
        // event tab change; nothing is written to the provider here. Example: stop time 12:00,
        // editor resumed at 12:05 in inquiry status, so the icon and status label become finished.
        if(inquiryStopTime < System.currentTimeMillis() && status == MailingsProvider.MAILING_STATUS_INQUIRY) {
            status = MailingsProvider.MAILING_STATUS_FINISHED;
            setStatusIcon();
            // FragmentPagerAdapter tags its page fragments as "android:switcher:" + pager id + ":"
            // + position; the same pattern is rebuilt wherever this class or its nested classes
            // look up a tab.
            Fragment ev = manager.findFragmentByTag("android:switcher:" + R.id.mailEditPager + ":" + EVENT_START_TIME);
            if(ev != null) {
                ((EventFragment)ev).setStatus(status);
            }
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Pulls live values from the tabs first so the saved state holds what the user typed, not
        // what was loaded.
        getDataFromFragments();
        outState.putString("eventName", eventName);
        outState.putLong("eventTime", eventTime);
        outState.putInt("partNeed", partNeed);
        outState.putString("eventNote", eventNote);
        outState.putInt("status", status);
        outState.putLong("inquiryStopTime", inquiryStopTime);
        outState.putString("smsMessage", smsMessage);
        outState.putBoolean("addAns", addAns);
        outState.putLong("id", id);
        outState.putInt("HowToSendStatus", HowToSendStatus);

        // Besides outState, the current values are written into the tabs' own argument Bundles.
        // The fragment manager recreates those fragments with their arguments and their onCreate
        // reads them, so after recreation the tabs start from the edited values instead of the
        // ones the adapter passed originally.
        Fragment ev = manager.findFragmentByTag("android:switcher:" + R.id.mailEditPager + ":" + EVENT_START_TIME);
        Fragment inq = manager.findFragmentByTag("android:switcher:" + R.id.mailEditPager + ":" + INQUIRY_END_TIME);
        if(ev != null) {
            ev.getArguments().putString("name", eventName);
            ev.getArguments().putLong("time", eventTime);
            ev.getArguments().putInt("part", partNeed);
            ev.getArguments().putString("note", eventNote);
            ev.getArguments().putInt("status",status);
        }
        if(inq != null) {
            inq.getArguments().putLong("time", inquiryStopTime);
            inq.getArguments().putString("text", smsMessage);
            inq.getArguments().putBoolean("addAns", addAns);
            inq.getArguments().putInt("HowToSendStatus", HowToSendStatus);
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Paired with onCreateView: undoes setHomeButtonEnabled and unregisters the receiver
        // registered there, so the two callbacks must stay matched.
        getSherlockActivity().getSupportActionBar().setHomeButtonEnabled(false);
        getSherlockActivity().unregisterReceiver(inqStopReceiver);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        // The third argument is the order: save uses 1, copy 2 and delete 3, and add-participant
        // uses 0 so it sorts first when present.
        menu.add(0, MENU_SAVE, 1, R.string.mailingEditMailingSave).setIcon(R.drawable.ic_menu_save).setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
        menu.add(0, MENU_COPY, 2, R.string.mailingEditMailingCopy).setIcon(R.drawable.ic_menu_copy).setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
        menu.add(0, MENU_DELETE, 3, R.string.mailingEditMailingRemove).setIcon(R.drawable.ic_menu_delete).setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
        // pager is null until onCreateView runs; the check lets the menu be built before the view
        // exists.
        if(pager != null) {
            if(pager.getCurrentItem() == CONTACTS_LIST) {
                menu.add(0, MENU_ADD_PARTICIPANT, 0, R.string.mailingEditAddParticipant).setIcon(R.drawable.ic_menu_invite).setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
            }
        }
    }

    @Override
    public final boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            //сохранение в БД
            case MENU_SAVE:
                // saveEventToDb only fails when the SMS text is empty, so on failure the user is
                // sent to the inquiry tab where that text is edited.
                if(saveEventToDb()) {
                    Toast.makeText(getSherlockActivity(), R.string.mailingEditSuccessfulSave, 500).show();
                } else {
                    Toast.makeText(getSherlockActivity(), R.string.mailingEditUnSuccessfulSave, 1000).show();
                    indicator.setCurrentItem(INQUIRY_END_TIME);
                }
                return true;
            //удаление; как и копирование, доступно только в полной версии
            case MENU_DELETE:
                // No break: delete falls into the copy case so both show the same dialog, and the
                // item id check below logs which of the two was chosen.
                FlurryAgent.logEvent("Запрос удаления события");
            case MENU_COPY:
                if(item.getItemId() == MENU_COPY) FlurryAgent.logEvent("Запрос копирования события");
                // Both items only show a dialog offering to open the store page of another
                // package, with a cancel button that just logs.
                AlertDialog.Builder alertbox = new AlertDialog.Builder(getSherlockActivity());
                alertbox.setTitle("Функция недоступна");
                alertbox.setMessage("Функция будет доступна в полной версии \"Организатор\".\n Перейти к установке?.");
                alertbox.setNeutralButton("Перейти", new DialogInterface.OnClickListener() {
                    // Здесь обрабатываем нажатие клавиши
                    public void onClick(DialogInterface arg0, final int arg1) {
                        final String packagename = "com.example.organizer";
                        // The market: scheme is handled by a store app; when no activity handles
                        // it startActivity throws, and the same package is opened through the web
                        // page instead.
                        try {
                            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + packagename)));
                        } catch (Exception ex) {
                            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=" + packagename)));
                        }
                        FlurryAgent.logEvent("Переход в маркет");
                    }
                });
                alertbox.setNegativeButton("Отмена", new DialogInterface.OnClickListener() {
                    // Здесь обрабатываем нажатие клавиши
                    public void onClick(DialogInterface arg0, final int arg1) {
                        FlurryAgent.logEvent("Отмена платной функции");
                    }
                });
                alertbox.show();
                return true;
            case MENU_ADD_PARTICIPANT:
                FlurryAgent.logEvent("Добавить участника");
                // Composes the text the inquiry would send, message plus answer variants when
                // enabled, along with the chosen send method; both stay at their empty and zero
                // defaults when the inquiry tab cannot be found.
                String dataFromFragment = "";
                int HowToSendStatusforPartiCard = 0;
                // The editor finds itself through the activity's manager by TAG and then looks in
                // its child manager; this only works when it was added under MailingEditor.TAG.
                Fragment ev = getSherlockActivity().getSupportFragmentManager().findFragmentByTag(MailingEditor.TAG);
                Fragment inq;
                if(ev != null) {
                    inq = ev.getChildFragmentManager().findFragmentByTag("android:switcher:" + R.id.mailEditPager + ":" + INQUIRY_END_TIME);
                    if (inq != null) {
                        dataFromFragment = ((InquiryFragment)inq).getSmsMessage();
                        if (((InquiryFragment)inq).getAddAns()) {
                            dataFromFragment += "\n" + getString(R.string.mailingEditInquiryAnswerVariants);
                        }
                        HowToSendStatusforPartiCard = ((InquiryFragment)inq).getSendVia();
                    }
                }
                // Passes the action bar title, which the event tab keeps equal to the event name,
                // -1 as participant id, the current mailing id, the composed SMS and the send
                // method; the card replaces the container and goes on the back stack so Back
                // returns here.
                ParticipantCard participantCard = ParticipantCard.newInstance(getSherlockActivity().getSupportActionBar().getTitle().toString(), -1, id, dataFromFragment, HowToSendStatusforPartiCard);
                getSherlockActivity().getSupportFragmentManager().beginTransaction()
                    .replace(R.id.fragmentsContainer, participantCard, "ParticipantCard")
                    .addToBackStack("ParticipantCard")
                    .commit();
                return true;
            //выпадающий по кнопке HOME список
            case android.R.id.home:
                // Rebuilt on every press because the offered items depend on the status at that
                // moment.
                mailingQuickActionInit();
                mailingQuickAction.show(quickActionAnchor);
                return true;
            default:
                    return super.onOptionsItemSelected(item);
        }
    }

    /**
     * Обновление количества участников в названии вкладки
     * @param participantsCount количество участников
     */
    public void updateTabsTitles(int participantsCount) {
        // Keeps everything up to and including the first "(" and appends the new count and ")".
        // Example: "Participants (0)" with 7 becomes "Participants (7)". notifyDataSetChanged
        // makes the indicator read getPageTitle again.
        TABS[CONTACTS_LIST] = TABS[CONTACTS_LIST].substring(0, TABS[CONTACTS_LIST].indexOf("(") + 1) + participantsCount + ")";
        indicator.notifyDataSetChanged();
    }

    /**
     * Получение данных из фрагментов
     */
    private void getDataFromFragments() {
        // A tab may not exist yet in the child manager; the cached fields then keep their previous
        // values. The tab getters themselves fall back to their argument values when the tab's
        // view is not built.
        EventFragment ev = (EventFragment) manager.findFragmentByTag("android:switcher:" + R.id.mailEditPager + ":" + EVENT_START_TIME);
        if(ev != null) {
            eventName = ev.getEventName();
            eventTime = ev.getDateAndTime();
            partNeed = ev.getPartNeed();
            eventNote = ev.getEventNote();
            status = ev.getStatus();
        }
        InquiryFragment inq = (InquiryFragment) manager.findFragmentByTag("android:switcher:" + R.id.mailEditPager + ":" + INQUIRY_END_TIME);
        if(inq != null) {
            inquiryStopTime = inq.getDateAndTime();
            smsMessage = inq.getSmsMessage();
            addAns = inq.getAddAns();
            HowToSendStatus = inq.getSendVia();
        }
    }

    /**
     * Установка значка в зависимоти от статуса события
     */
    private void setStatusIcon() {
        // A NullPointerException from a missing activity or action bar is swallowed, so the icon
        // update is skipped instead of crashing.
        try {
            if(status == MailingsProvider.MAILING_STATUS_PLANED) {
                getSherlockActivity().getSupportActionBar().setIcon(R.drawable.ev_plan);
            }
            else if(status == MailingsProvider.MAILING_STATUS_INQUIRY) {
                getSherlockActivity().getSupportActionBar().setIcon(R.drawable.ev_active);
            }
            else if(status == MailingsProvider.MAILING_STATUS_FINISHED) {
                getSherlockActivity().getSupportActionBar().setIcon(R.drawable.ev_finished);
            }
            else {
                getSherlockActivity().getSupportActionBar().setIcon(R.drawable.ev_cancel);
            }
        }
        catch (NullPointerException e) {

        }
    }

    /**
     * Извлечение данных события из Базы Данных
     */
    private void getEventDataFromDb() {
        // Reads one row by _id; values below are taken by column index, so the projection order
        // must match indexes 0 to 8.
        Cursor cursor = resolver.query(MailingsProvider.MAILINGS_URI,
            new String[]{"name", "event_begin", "part_need", "note", "status", "inq_stop", "message", "add_answer",
            "how_to_send"}, "_id = " + id, null, null);
        if(cursor.moveToFirst()) {
            eventName = cursor.getString(0);
            eventTime = cursor.getLong(1);
            partNeed = cursor.getInt(2);
            eventNote = cursor.getString(3);
            status = cursor.getInt(4);
            inquiryStopTime = cursor.getLong(5);
            smsMessage = cursor.getString(6);
            // add_answer is stored as an integer flag, and only MAILING_ADD_ANSWER_TRUE counts as
            // true.
            addAns = (cursor.getInt(7) == MailingsProvider.MAILING_ADD_ANSWER_TRUE);
            HowToSendStatus = cursor.getInt(8);
        }
        else {
            // No row for this id: the editor resets to the new-mailing state, so a later save
            // inserts a fresh row instead of updating a missing one.
            id = -1;
            eventTime = System.currentTimeMillis();
            inquiryStopTime = eventTime;
        }
        // Closed in both branches once the fields are copied.
        cursor.close();
    }

    /**
     * Сохранение события в Базу Данных
     * @return true - если SMS-опрос имеет допустимые параметры
     */
    private boolean saveEventToDb() {
        // Pulls the tabs' values first so the save writes the current screen state.
        getDataFromFragments();
        // An empty message is the only rejection: nothing is written and the caller reports
        // failure. Other fields, such as an empty name, are saved as they are.
        if(smsMessage.equals("")) {
            return false;
        }
        ContentValues values  = new ContentValues();
        // created is set only on the first insert, so later updates keep the original creation
        // time.
        if(id == -1) values.put("created", System.currentTimeMillis());
        values.put("name", eventName);
        values.put("event_begin", eventTime);
        values.put("part_need", partNeed);
        values.put("note", eventNote);
        values.put("status", status);
        values.put("inq_stop", inquiryStopTime);
        values.put("message", smsMessage);
        values.put("add_answer", addAns ? MailingsProvider.MAILING_ADD_ANSWER_TRUE : MailingsProvider.MAILING_ADD_ANSWER_FALSE);
        values.put("how_to_send", HowToSendStatus);

        //новое событие
        if(id == -1) {
            // The insert returns the new row's URI and parseId takes its trailing number; from
            // here on id is the real row id and later saves take the update branch.
            id = ContentUris.parseId(resolver.insert(MailingsProvider.MAILINGS_URI, values));
            values.clear();
            values.put("mailing_id", id);
            // Participants added before the first save are stored under mailing_id -1; they are
            // moved to the new id so they belong to this mailing.
            resolver.update(MailingsProvider.PARTICIPANTS_URI, values, "mailing_id = ?", new String[]{"-1"});

            // The contacts tab was created with mailingId -1; its arguments are changed and its
            // loaders restarted so its queries select the new id.
            ContactsFragment part = (ContactsFragment)manager.findFragmentByTag("android:switcher:" + R.id.mailEditPager + ":" + CONTACTS_LIST);
            if(part != null) {
                part.getArguments().putLong("mailingId", id);
                part.restartLoaders();
            }
        }
        //существующее событие
        else {
            // Existing mailings are updated through the row URI with the id appended, so no
            // selection is passed.
            resolver.update(Uri.withAppendedPath(MailingsProvider.MAILINGS_URI, Long.toString(id)),
                values, null, null);
        }
        // Saving while the inquiry runs refreshes the notification with the saved data.
        if(status == MailingsProvider.MAILING_STATUS_INQUIRY) {
            InquiryNotification.showNotification(getSherlockActivity().getApplicationContext(), id);
        }
        return true;
    }

    /**
     * Копирование события
     */
    private void copyEvent() {
        getDataFromFragments();

        // The copy is dated today: event start and inquiry stop keep their time of day but take
        // today's year, month and day. Example: a start at 18:30 on an earlier day becomes 18:30
        // today, and created is the current moment.
        Calendar date = Calendar.getInstance();
        Calendar eventDate = Calendar.getInstance();
        Calendar inqStop = Calendar.getInstance();
        eventDate.setTimeInMillis(eventTime);
        eventDate.set(Calendar.YEAR, date.get(Calendar.YEAR));
        eventDate.set(Calendar.MONTH, date.get(Calendar.MONTH));
        eventDate.set(Calendar.DAY_OF_MONTH, date.get(Calendar.DAY_OF_MONTH));
        inqStop.setTimeInMillis(inquiryStopTime);
        inqStop.set(Calendar.YEAR, date.get(Calendar.YEAR));
        inqStop.set(Calendar.MONTH, date.get(Calendar.MONTH));
        inqStop.set(Calendar.DAY_OF_MONTH, date.get(Calendar.DAY_OF_MONTH));

        ContentValues values = new ContentValues();
        values.put("created", date.getTimeInMillis());
        values.put("name", eventName);
        values.put("event_begin", eventDate.getTimeInMillis());
        values.put("part_need", partNeed);
        values.put("note", eventNote);
        // The copy always starts as planned, whatever the source status.
        values.put("status", MailingsProvider.MAILING_STATUS_PLANED);
        values.put("inq_stop", inqStop.getTimeInMillis());
        values.put("message", smsMessage);
        values.put("add_answer", addAns ? MailingsProvider.MAILING_ADD_ANSWER_TRUE : MailingsProvider.MAILING_ADD_ANSWER_FALSE);
        values.put("how_to_send", HowToSendStatus);

        // The new row's id links the copied participants below.
        long newId = ContentUris.parseId(resolver.insert(MailingsProvider.MAILINGS_URI, values));

        // Each participant of the source mailing is copied with function, name and phone; answer
        // status, guests and answer text are reset and the copy is inactive, so the new mailing
        // starts with no responses.
        Cursor c = resolver.query(MailingsProvider.PARTICIPANTS_URI,
            new String[]{"function", "name", "phone"},
            "mailing_id = ?", new String[]{Long.toString(id)}, null);
        while(c.moveToNext()) {
            values.clear();
            values.put("mailing_id", newId);
            values.put("function", c.getString(0));
            values.put("name", c.getString(1));
            values.put("phone", c.getString(2));
            values.put("answer_status", MailingsProvider.ANSWER_STATUS_NOT_SEND);
            values.put("guests_voices", 0);
            values.put("answer_text", "");
            values.put("active", MailingsProvider.PARTICIPANT_NOT_ACTIVE);
            resolver.insert(MailingsProvider.PARTICIPANTS_URI, values);
        }
        c.close();
        Toast.makeText(getSherlockActivity(), R.string.mailingEditSuccessfulCopy, 500).show();
    }

    /**
     * Удаление события из Базы Данных
     */
    private void removeEvent() {
        // An unsaved mailing (id -1) has no rows to delete, so only the screen is closed.
        if(id != -1) {
            if(status == MailingsProvider.MAILING_STATUS_INQUIRY) {
                Context context = getSherlockActivity().getApplicationContext();
                AlarmManager alarms = (AlarmManager)context.getSystemService(Context.ALARM_SERVICE);
                // Built with the same request code and action as in startEvent; AlarmManager
                // matches PendingIntents by those, so this cancels the scheduled stop alarm.
                PendingIntent pendingIntent = PendingIntent.getBroadcast(context, InquiryStopReceiver.STOP_INQUIRY_RECEIVER,
                    new Intent("ru.ixtenix.oleg.sms.mailerdemo.STOP_INQUIRY"), PendingIntent.FLAG_UPDATE_CURRENT);
                alarms.cancel(pendingIntent);
                InquiryNotification.cancelNotification(context);
            }
            // Deletes the mailing row and then the participant rows addressed through the
            // participants URI with the mailing id appended.
            resolver.delete(Uri.withAppendedPath(MailingsProvider.MAILINGS_URI, Long.toString(id)), null, null);
            resolver.delete(Uri.withAppendedPath(MailingsProvider.PARTICIPANTS_URI, Long.toString(id)), null, null);
        }
        // The editor leaves the back stack whether or not anything was deleted.
        getSherlockActivity().getSupportFragmentManager().popBackStack();
    }

    /**
     * Инициализация QuickAction по нажатию на кнопку HOME
     */
    private void mailingQuickActionInit() {
        Resources r = getResources();
        // A fresh popup each time, since the items depend on status.
        mailingQuickAction= new QuickAction(getSherlockActivity());
        mailingQuickAction.addActionItem(new ActionItem(QA_SEND_SMS, (r.getDrawable(R.drawable.ic_menu_compose))));
        // START only when no inquiry is running; otherwise FINISH and CANCEL.
        if(status != MailingsProvider.MAILING_STATUS_INQUIRY) {
            mailingQuickAction.addActionItem(new ActionItem(QA_START, (r.getDrawable(R.drawable.ic_qa_start))));
        }
        else {
            mailingQuickAction.addActionItem(new ActionItem(QA_FINISH, (r.getDrawable(R.drawable.ic_qa_finish))));
            mailingQuickAction.addActionItem(new ActionItem(QA_CANCEL, (r.getDrawable(R.drawable.ic_qa_cancel))));
        }

        mailingQuickAction.setOnActionItemClickListener(new QuickAction.OnActionItemClickListener() {
            @Override
            public void onItemClick(QuickAction quickAction, int pos, int actionId) {
                switch (actionId) {
                    case QA_SEND_SMS:
                        FlurryAgent.logEvent("Cобытие: повтор СМС");
                        int all = 0;
                        int notAnswered = 0;
                        String smsText;
                        // Message, answer flag and send method come from the inquiry tab when it
                        // exists, so unsaved edits are what gets sent; otherwise the cached fields
                        // are used.
                        Fragment inq = manager.findFragmentByTag("android:switcher:" + R.id.mailEditPager + ":" + INQUIRY_END_TIME);
                        if(inq != null) {
                            smsMessage = ((InquiryFragment)inq).getSmsMessage();
                            addAns = ((InquiryFragment)inq).getAddAns();
                            HowToSendStatus = ((InquiryFragment)inq).getSendVia();
                        }
                        if(addAns) {
                            smsText = smsMessage + "\n" + getString(R.string.mailingEditInquiryAnswerVariants);
                        } else {
                            smsText = smsMessage;
                        }
                        // Counts come from the contacts tab's last count load; they stay 0 when
                        // the tab is missing, which blocks sending.
                        Fragment cont = manager.findFragmentByTag("android:switcher:" + R.id.mailEditPager + ":" + CONTACTS_LIST);
                        if(cont != null) {
                            all = ((ContactsFragment) cont).getParticipantsCount();
                            notAnswered = ((ContactsFragment) cont).getNotAnsweredCount();
                        }
                        // Sends only with a nonempty message and at least one participant; when
                        // both fail, the empty-message toast wins. Example: message filled but 0
                        // participants gives the no-participants toast. The check uses the bare
                        // message, so the answer variants alone never count as text.
                        if(!smsMessage.equals("") && all > 0) {
                            // The dialog gets the mailing id, the full text, the total and
                            // not-answered counts and the send method, and is shown in the child
                            // manager.
                            SmsSendDialog dialog = SmsSendDialog.newInstance(id, smsText, all, notAnswered, HowToSendStatus);
                            dialog.show(manager, "SmsSendDialog");
                        }
                        else if(smsMessage.equals("")){
                            Toast.makeText(getSherlockActivity(), R.string.smsSendDialogEmptyMessageToast, 500).show();
                        }
                        else if(all == 0) {
                            Toast.makeText(getSherlockActivity(), R.string.smsSendDialogNoParticipantsToast, 500).show();
                        }
                        break;
                    case QA_START:
                        FlurryAgent.logEvent("Cобытие: cтарт опроса");
                        String message;
                        int allParticipant = 0;
                        int notAnsweredParticipant = 0;
                        // The stop time is read too, since starting requires it to lie in the
                        // future.
                        Fragment inquiry = manager.findFragmentByTag("android:switcher:" + R.id.mailEditPager + ":" + INQUIRY_END_TIME);
                        if(inquiry != null) {
                            inquiryStopTime = ((InquiryFragment)inquiry).getDateAndTime();
                            smsMessage = ((InquiryFragment)inquiry).getSmsMessage();
                            addAns = ((InquiryFragment)inquiry).getAddAns();
                            HowToSendStatus = ((InquiryFragment)inquiry).getSendVia();
                        }
                        if(addAns) {
                            message = smsMessage + "\n" + getString(R.string.mailingEditInquiryAnswerVariants);
                        } else {
                            message = smsMessage;
                        }
                        Fragment contacts = manager.findFragmentByTag("android:switcher:" + R.id.mailEditPager + ":" + CONTACTS_LIST);
                        if(contacts != null) {
                            allParticipant = ((ContactsFragment)contacts).getParticipantsCount();
                            notAnsweredParticipant = ((ContactsFragment)contacts).getNotAnsweredCount();
                        }
                        // Starting needs a stop time still ahead, at least one participant and
                        // nonempty text, the answer variants included when enabled. Failures are
                        // reported in this order: stop time in the past, empty text, no
                        // participants, each switching to the tab where it can be fixed.
                        if(System.currentTimeMillis() < inquiryStopTime && allParticipant > 0 && !message.equals("")) {
                            // The long form carries the title, the text used for the SMS part
                            // count, the counts used for the cost figures, the send method, and
                            // the current status, which decides whether the clear-answers box is
                            // offered.
                            ConfirmChangeStatusDialog dialog = ConfirmChangeStatusDialog.newInstance(
                                getSherlockActivity().getSupportActionBar().getTitle().toString(), ConfirmChangeStatusDialog.STATUS_INQUIRY, message, allParticipant, notAnsweredParticipant, HowToSendStatus, status);
                            dialog.show(manager, ConfirmChangeStatusDialog.TAG);
                        }
                        else if(System.currentTimeMillis() > inquiryStopTime) {
                            Toast.makeText(getSherlockActivity(), R.string.mailingEditInqStopTimeInPast, 1000).show();
                            indicator.setCurrentItem(INQUIRY_END_TIME);
                        }
                        else if(message.equals("")) {
                            Toast.makeText(getSherlockActivity(), R.string.mailingEditUnSuccessfulInqStart, 1000).show();
                            indicator.setCurrentItem(INQUIRY_END_TIME);
                        }
                        else {
                            Toast.makeText(getSherlockActivity(), R.string.mailingEditInqParticipantZero, 1000).show();
                            indicator.setCurrentItem(CONTACTS_LIST);
                        }
                        break;
                    case QA_FINISH:
                        FlurryAgent.logEvent("Cобытие: остановка опроса");
                        // Finish and cancel use the short form; the dialog only asks for
                        // confirmation and then calls stopEvent or cancelEvent.
                        ConfirmChangeStatusDialog dialog = ConfirmChangeStatusDialog.newInstance(getSherlockActivity().getSupportActionBar().getTitle().toString(), ConfirmChangeStatusDialog.STATUS_FINISHED);
                        dialog.show(manager, ConfirmChangeStatusDialog.TAG);
                        break;
                    case QA_CANCEL:
                        FlurryAgent.logEvent("Cобытие: отмена опроса");
                        ConfirmChangeStatusDialog dialog1 = ConfirmChangeStatusDialog.newInstance(getSherlockActivity().getSupportActionBar().getTitle().toString(), ConfirmChangeStatusDialog.STATUS_CANCELED);
                        dialog1.show(manager, ConfirmChangeStatusDialog.TAG);
                        break;
                    default:
                        break;
                }
            }
        });
    }

    /**
     * Запуск опроса, установка статуса "Опрос", отправка СМС
     * @param sendToId кому отправить
     * @param HowToSendStatus через какой шлюз отправлять
     * @param clearVoteChek обнулять ли данные об ответах
     */
    private void startEvent(int sendToId, int HowToSendStatus, boolean clearVoteChek) {
        FlurryAgent.logEvent("Событие: тарт опроса");
        // Only one mailing may be in inquiry status at a time: the query covers all mailings, and
        // if any row already has that status its name is shown and nothing changes.
        Cursor c = resolver.query(MailingsProvider.MAILINGS_URI, new String[]{"name"}, "status = ?", new String[]{Integer.toString(MailingsProvider.MAILING_STATUS_INQUIRY)}, null);
        if(c != null && c.moveToFirst()) {
            Toast.makeText(getSherlockActivity(), getString(R.string.mailingEditAnotherInqStart) + " \"" + c.getString(0) + "\"", 1000).show();
        }
        else {
            // Kept so status can be restored if the save below fails.
            int oldStatus = status;
            // Status must also reach the event tab: saveEventToDb calls getDataFromFragments,
            // which takes status from that tab, so without setStatus on the tab the save would
            // write the old status.
            status = MailingsProvider.MAILING_STATUS_INQUIRY;
            setStatusIcon();
            Fragment ev = getChildFragmentManager().findFragmentByTag("android:switcher:" + R.id.mailEditPager + ":" + EVENT_START_TIME);
            if(ev != null) {
                ((EventFragment) ev).setStatus(status);
            }
            if(saveEventToDb()) {
                ContentValues values = new ContentValues();
                // With clearVoteChek every participant's answer_status goes back to not sent;
                // without it earlier answers stay. All participants of this mailing become active
                // either way.
                if(clearVoteChek) {
                    values.put("answer_status", MailingsProvider.ANSWER_STATUS_NOT_SEND);
                }
                values.put("active", MailingsProvider.PARTICIPANT_ACTIVE);
                resolver.update(MailingsProvider.PARTICIPANTS_URI, values, "mailing_id = ?", new String[]{Long.toString(id)});
                values.clear();

                Context context = getSherlockActivity().getApplicationContext();
                AlarmManager alarms = (AlarmManager)context.getSystemService(Context.ALARM_SERVICE);
                // Request code and action identify this alarm; stopEvent, cancelEvent and
                // removeEvent build the same PendingIntent to cancel it, and FLAG_UPDATE_CURRENT
                // reuses an existing one. RTC_WAKEUP fires at the wall-clock stop time even while
                // the device sleeps.
                PendingIntent pendingIntent = PendingIntent.getBroadcast(context, InquiryStopReceiver.STOP_INQUIRY_RECEIVER,
                    new Intent("ru.ixtenix.oleg.sms.mailerdemo.STOP_INQUIRY"), PendingIntent.FLAG_UPDATE_CURRENT);
                alarms.set(AlarmManager.RTC_WAKEUP, inquiryStopTime, pendingIntent);

                String smsText;
                if(addAns) {
                    smsText = smsMessage + "\n" + getString(R.string.mailingEditInquiryAnswerVariants);
                } else {
                    smsText = smsMessage;
                }
                // The radio checked in the confirmation dialog picks the recipients: everyone or
                // only non-responders. Any other id, such as the nobody option, sends no SMS while
                // the inquiry still starts.
                switch (sendToId) {
                    case R.id.dialogChStatInqSendToAll:
                        Intent smsSender = new Intent(getSherlockActivity(), SmsSendService.class)
                            .putExtra("send_type", SmsSendService.SEND_TO_EVERYBODY)
                            .putExtra("mailing_id", id)
                            .putExtra("message", smsText)
                            .putExtra("how_to_send", HowToSendStatus);
                        getSherlockActivity().startService(smsSender);
                        break;
                    case R.id.dialogChStatInqSendToNotAns:
                        Intent smsSender1 = new Intent(getSherlockActivity(), SmsSendService.class)
                            .putExtra("send_type", SmsSendService.SEND_TO_NO_ANSWER)
                            .putExtra("mailing_id", id)
                            .putExtra("message", smsText)
                            .putExtra("how_to_send", HowToSendStatus);
                        getSherlockActivity().startService(smsSender1);
                        break;

                    default:
                        break;
                }

                // saveEventToDb already showed the notification since status is inquiry; this call
                // shows it again after the participants were updated.
                InquiryNotification.showNotification(getSherlockActivity().getApplicationContext(), id);
                Toast.makeText(getSherlockActivity(), R.string.mailingEditSuccessfulInqStart, 500).show();
            }
            else {
                // The save failed because the text was empty: status, icon and event tab return to
                // the value before the attempt.
                status = oldStatus;
                setStatusIcon();
                if(ev != null) {
                    ((EventFragment) ev).setStatus(status);
                }
                Toast.makeText(getSherlockActivity(), R.string.mailingEditUnSuccessfulInqStart, 1000).show();
                indicator.setCurrentItem(INQUIRY_END_TIME);
            }
        }
        // The cursor is closed in both branches.
        if(c != null) {
            c.close();
        }
    }

    /**
     * Установка статуса "Завершён", отмена отправки оповещений
     */
    private void stopEvent() {
        FlurryAgent.logEvent("Событие: остановка опроса");
        // Memory, icon and event tab are set to finished before the provider is updated.
        status = MailingsProvider.MAILING_STATUS_FINISHED;
        setStatusIcon();
        Fragment ev = getChildFragmentManager().findFragmentByTag("android:switcher:" + R.id.mailEditPager + ":" + EVENT_START_TIME);
        if(ev != null) {
            ((EventFragment) ev).setStatus(status);
        }
        // Only the status column is written, unlike saveEventToDb, so other unsaved edits in the
        // tabs are not stored by this step.
        ContentValues values = new ContentValues();
        values.put("status", MailingsProvider.MAILING_STATUS_FINISHED);
        resolver.update(MailingsProvider.MAILINGS_URI, values, "_id = ?", new String[]{Long.toString(id)});
        values.clear();
        // Participants of this mailing become inactive.
        values.put("active", MailingsProvider.PARTICIPANT_NOT_ACTIVE);
        resolver.update(MailingsProvider.PARTICIPANTS_URI, values, "mailing_id = ?", new String[]{Long.toString(id)});
        Context context = getSherlockActivity().getApplicationContext();
        AlarmManager alarms = (AlarmManager)context.getSystemService(Context.ALARM_SERVICE);
        // Same request code and action as the PendingIntent built in startEvent, so this cancels
        // that stop alarm; the notification is removed too.
        PendingIntent pendingIntent = PendingIntent.getBroadcast(context, InquiryStopReceiver.STOP_INQUIRY_RECEIVER,
            new Intent("ru.ixtenix.oleg.sms.mailerdemo.STOP_INQUIRY"), PendingIntent.FLAG_UPDATE_CURRENT);
        alarms.cancel(pendingIntent);
        InquiryNotification.cancelNotification(context);
    }

    /**
     * Установка статуса "Отменён", отмена отправки оповещений
     */
    private void cancelEvent() {
        FlurryAgent.logEvent("Событие: отмена опроса");
        // Same steps as stopEvent but with the cancelled status: status columns, inactive
        // participants, alarm and notification.
        status = MailingsProvider.MAILING_STATUS_CANCELED;
        setStatusIcon();
        EventFragment ev = (EventFragment) manager.findFragmentByTag("android:switcher:" + R.id.mailEditPager + ":" + EVENT_START_TIME);
        if(ev != null) {
            ev.setStatus(status);
        }
        ContentValues values = new ContentValues();
        values.put("status", MailingsProvider.MAILING_STATUS_CANCELED);
        resolver.update(MailingsProvider.MAILINGS_URI, values, "_id = ?", new String[]{Long.toString(id)});
        values.clear();
        values.put("active", MailingsProvider.PARTICIPANT_NOT_ACTIVE);
        resolver.update(MailingsProvider.PARTICIPANTS_URI, values, "mailing_id = ?", new String[]{Long.toString(id)});
        Context context = getSherlockActivity().getApplicationContext();
        AlarmManager alarms = (AlarmManager)context.getSystemService(Context.ALARM_SERVICE);
        PendingIntent pendingIntent = PendingIntent.getBroadcast(context, InquiryStopReceiver.STOP_INQUIRY_RECEIVER,
            new Intent("ru.ixtenix.oleg.sms.mailerdemo.STOP_INQUIRY"), PendingIntent.FLAG_UPDATE_CURRENT);
        alarms.cancel(pendingIntent);
        InquiryNotification.cancelNotification(context);
    }

    /**
     * Вызывает InqStopReceiver. Остановка опроса.
     */
    public void onInquiryFinishedReceived() {
        // Runs when the stop broadcast arrives while the view exists; it changes only memory, the
        // icon, the event tab and the notification and writes nothing to the provider.
        status = MailingsProvider.MAILING_STATUS_FINISHED;
        setStatusIcon();
        Fragment ev = getChildFragmentManager().findFragmentByTag("android:switcher:" + R.id.mailEditPager + ":" + EVENT_START_TIME);
        if(ev != null) {
            ((EventFragment) ev).setStatus(status);
        }
        InquiryNotification.cancelNotification(getSherlockActivity().getApplicationContext());
    }

    /**
     * Обновление сообщения в notification bar.
     */
    public void updateNotification() {
        // Called by the contacts tab after each list load; the check uses the event tab's status,
        // and the notification is refreshed only while an inquiry runs.
        Fragment frag = getChildFragmentManager().findFragmentByTag("android:switcher:" + R.id.mailEditPager + ":" + EVENT_START_TIME);
        if(frag != null) {
            if(((EventFragment)frag).getStatus() == MailingsProvider.MAILING_STATUS_INQUIRY) {
                InquiryNotification.showNotification(getSherlockActivity().getApplicationContext(), id);
            }
        }
    }

    /**
     * Creates each tab from the cached fields at the moment the pager asks for it; later edits
     * live in the tabs until getDataFromFragments copies them back. The page count equals the
     * number of titles in TABS.
     */
    private class FragmentsAdapter extends FragmentPagerAdapter {

        public FragmentsAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public Fragment getItem(int i) {
            // Position EVENT_START_TIME gives the event tab, INQUIRY_END_TIME the inquiry tab, and
            // any other position the contacts tab for the current id, which is -1 before the first
            // save.
            return i == EVENT_START_TIME ? EventFragment.newInstance(eventName, eventTime, partNeed, eventNote, status) :
                (i == INQUIRY_END_TIME ? InquiryFragment.newInstance(inquiryStopTime, smsMessage, addAns, HowToSendStatus) :
                    ContactsFragment.newInstance(id));
        }

        @Override
        public CharSequence getPageTitle(int position) {
            // Titles are shown upper-cased; TABS itself keeps the original case, which
            // updateTabsTitles relies on.
            return TABS[position].toUpperCase();
        }

        @Override
        public int getCount() {
            return TABS.length;
        }
    }

    /**
     * Forwards the stop broadcast to the editor it was built with; it is registered in code, not
     * in the manifest, so it only receives while registered.
     */
    private class InqStopReceiver extends BroadcastReceiver {

        private MailingEditor mME;

        public InqStopReceiver(MailingEditor frag) {
            mME = frag;
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            mME.onInquiryFinishedReceived();
        }
    }

    /**
     * Фрагмент, отображающий планируемое время события и детали.
     *
     */
    public static class EventFragment extends SherlockFragment  {

        /**
         * Event date and time, cut to whole minutes in onCreate; setDate and setTime each change
         * only their own fields of it.
         */
        private Calendar start;
        private TextView eventTime, eventDate, statuses;
        private EditText eventName, eventNote, eventPartNeed;
        private SimpleDateFormat dateFormat, timeFormat;

        /**
         * Values taken from the arguments, used to fill the views and returned by the getters
         * while the views do not exist; eventPartNeedText is also the last valid number typed.
         */
        private String eventNameText = "", eventNoteText = "";
        private int status = 0;
        private int eventPartNeedText = 0;

        /**
         * Возвращает экземпляр класса EventFragment c аргументами.
         * @param name название события
         * @param time время события
         * @param part необходмое количество участников
         * @param note заметка
         * @param status статус события
         * @return экземпляр класса EventFragment
         */
        public static EventFragment newInstance(String name, long time, int part, String note, int status) {
            EventFragment event = new EventFragment();
            Bundle args = new Bundle();
            args.putString("name", name);
            args.putLong("time", time);
            args.putInt("part", part);
            args.putString("note", note);
            args.putInt("status", status);
            event.setArguments(args);
            return event;
        }

        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            // Without arguments start stays at the current moment.
            start = Calendar.getInstance();
            if(getArguments() != null) {
                eventNameText = getArguments().getString("name");
                start.setTimeInMillis(getArguments().getLong("time"));
                eventPartNeedText = getArguments().getInt("part");
                eventNoteText = getArguments().getString("note");
                status = getArguments().getInt("status");
            }
            // Seconds and milliseconds are cleared so stored times are whole minutes. Example:
            // 18:30:42.500 becomes 18:30:00.000.
            start.set(Calendar.SECOND, 0);
            start.set(Calendar.MILLISECOND, 0);

            // Patterns follow the default locale for the day-of-week name.
            dateFormat = new SimpleDateFormat("EE, dd.MM.yyyy");
            timeFormat = new SimpleDateFormat("HH:mm");
        }

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
            View view = inflater.inflate(R.layout.mailing_editor_event, container, false);

            eventName = (EditText)view.findViewById(R.id.mailingEditEventName);
            eventNote = (EditText)view.findViewById(R.id.mailingEditEventNote);
            eventTime = (TextView)view.findViewById(R.id.mailingEditEventTimeText);
            eventDate = (TextView)view.findViewById(R.id.mailingEditEventDateText);
            eventPartNeed = (EditText)view.findViewById(R.id.mailingEditEventPartNeed);
            statuses = (TextView)view.findViewById(R.id.mailingEditStatuses);

            // Keeps the action bar title equal to the event name; the dialogs and the participant
            // card read that title as the mailing name.
            eventName.addTextChangedListener(new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

                }

                @Override
                public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {

                }

                @Override
                public void afterTextChanged(Editable editable) {
                    // Also runs for the setText below, so the title shows the loaded name as soon
                    // as the view is built.
                    getSherlockActivity().getSupportActionBar().setTitle(editable.toString());
                }
            });

            eventName.setText(eventNameText);
            eventNote.setText(eventNoteText);
            eventTime.setText(timeFormat.format(start.getTimeInMillis()));
            eventDate.setText(dateFormat.format(start.getTimeInMillis()));
            eventPartNeed.setText(Integer.toString(eventPartNeedText));
            // Added after the initial setText, so loading the stored value does not run the
            // validation.
            eventPartNeed.addTextChangedListener(new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

                }

                @Override
                public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {

                }

                @Override
                public void afterTextChanged(Editable editable) {
                    try {
                        // Integer.parseInt throws NumberFormatException, a subclass of
                        // IllegalArgumentException, for non-numeric or out-of-range text, so such
                        // input lands in the second catch.
                        eventPartNeedText = Integer.parseInt(editable.toString());
                    }
                    catch (NullPointerException e) {
                        eventPartNeedText = 0;
                    }
                    catch (IllegalArgumentException e) {
                        // Nonempty invalid text shows a toast and restores the last valid number,
                        // or clears the field when that number is 0; the caret goes to the end.
                        // Example: "12" followed by typing "a" gives "12a", which fails and
                        // becomes "12" again. Empty text simply means 0.
                        if(!editable.toString().equals("")) {
                            final Toast toast = Toast.makeText(getSherlockActivity(), R.string.mailingEditEventParticipantsToast, 500);
                            ((TextView)((LinearLayout) toast.getView()).getChildAt(0)).setGravity(Gravity.CENTER_HORIZONTAL);
                            toast.show();
                            if(eventPartNeedText != 0) {
                                // setText runs this watcher again; the text is now a valid number,
                                // so the second pass only parses it and stops.
                                eventPartNeed.setText(Integer.toString(eventPartNeedText));
                                eventPartNeed.setSelection(Integer.toString(eventPartNeedText).length());
                            }
                            else {
                                eventPartNeed.setText("");
                            }
                        }
                        else {
                            eventPartNeedText = 0;
                        }
                    }
                    // Negative numbers are flipped with a toast. Example: "-5" becomes "5". A lone
                    // "-" fails to parse and is handled by the catch above.
                    if(eventPartNeedText < 0) {
                        final Toast toast = Toast.makeText(getSherlockActivity(), R.string.mailingEditEventParticipantsToast, 500);
                        ((TextView)((LinearLayout) toast.getView()).getChildAt(0)).setGravity(Gravity.CENTER_HORIZONTAL);
                        toast.show();
                        eventPartNeedText = Math.abs(eventPartNeedText);
                        eventPartNeed.setText(Integer.toString(eventPartNeedText));
                        eventPartNeed.setSelection(Integer.toString(eventPartNeedText).length());
                    }
                }
            });
            eventPartNeed.setOnFocusChangeListener(new View.OnFocusChangeListener() {
                @Override
                public void onFocusChange(View view, boolean b) {
                    // Losing focus writes the number back, so an empty field shows "0"; gaining
                    // focus clears a "0" so typing starts fresh, or moves the caret to the end.
                    if(!b) {
                        eventPartNeed.setText(Integer.toString(eventPartNeedText));
                    }
                    else {
                        if(eventPartNeedText == 0) {
                            eventPartNeed.setText("");
                        }
                        else {
                            eventPartNeed.setSelection(eventPartNeed.getText().toString().length());
                        }
                    }
                }
            });
            // status is used as an index into mailingEditEventStatuses, so each status value must
            // have an entry there.
            statuses.setText(getResources().getStringArray(R.array.mailingEditEventStatuses)[status]);

            view.findViewById(R.id.mailingEditEventDate).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // The picker starts at the current date and carries EVENT_START_TIME; the
                    // chosen date comes back through DatePickerFragment.onDateSet, which finds
                    // this tab by its pager tag.
                    DialogFragment newFragment = DatePickerFragment.newInstance(start.get(Calendar.YEAR),
                        start.get(Calendar.MONTH), start.get(Calendar.DAY_OF_MONTH), EVENT_START_TIME);
                    newFragment.show(getSherlockActivity().getSupportFragmentManager(), "datePicker");
                }
            });
            view.findViewById(R.id.mailingEditEventTime).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Opens in 24-hour mode with EVENT_START_TIME as target;
                    // TimePickerFragment.onTimeSet applies the result here and to the inquiry
                    // stop.
                    DialogFragment newFragment = TimePickerFragment.newInstance(start.get(Calendar.HOUR_OF_DAY),
                        start.get(Calendar.MINUTE), true, EVENT_START_TIME);
                    newFragment.show(getSherlockActivity().getSupportFragmentManager(), "timePicker");
                }
            });

            return view;
        }

        /**
         * Назначение времени
         * @param hourOfDay час
         * @param minute минуты
         */
        public void setTime(int hourOfDay, int minute) {
            // Changes hour and minute only; the date part of start is kept.
            start.set(Calendar.HOUR_OF_DAY, hourOfDay);
            start.set(Calendar.MINUTE, minute);
            eventTime.setText(timeFormat.format(start.getTimeInMillis()));
        }

        /**
         * Назначение даты
         * @param year год
         * @param month месяц
         * @param day день
         */
        public void setDate(int year, int month, int day) {
            // Changes the date only; the time of day is kept. month is zero-based, as Calendar and
            // the date picker use it.
            start.set(Calendar.YEAR, year);
            start.set(Calendar.MONTH, month);
            start.set(Calendar.DAY_OF_MONTH, day);
            eventDate.setText(dateFormat.format(start.getTimeInMillis()));
        }

        /**
         * Назначение статуса
         * @param newStatus новый статус
         */
        public void setStatus(int newStatus) {
            status = newStatus;
            // Also written into the arguments so a recreated tab shows the new status; the label
            // is updated directly, so onCreateView must already have run.
            getArguments().putInt("status", status);
            statuses.setText(getResources().getStringArray(R.array.mailingEditEventStatuses)[status]);
        }


        /**
         * Возвращает название события
         * @return название события
         */
        public String getEventName() {
            // Reads the field while the view exists, otherwise the value from the arguments.
            return eventName != null ? eventName.getText().toString() : eventNameText;
        }

        /**
         * Возвращает время события в милисекундах
         * @return время события
         */
        public long getDateAndTime() {
            // start is always set, so this has a value even before the view is built.
            return start.getTimeInMillis();
        }

        /**
         * Возвращает количество необходимых участников
         * @return количество необходимых участников
         */
        public int getPartNeed() {
            return eventPartNeedText;
        }

        /**
         * Возвращает заметку
         * @return заметка
         */
        public String getEventNote() {
            return eventNote != null ? eventNote.getText().toString() : eventNoteText;
        }

        /**
         * Возвращает статус
         * @return статус
         */
        public int getStatus() {
            return status;
        }
    }

    /**
     * Диалоговое окно уточнения
     *
     */
    public static class ConfirmChangeStatusDialog extends SherlockDialogFragment {

        public static final String TAG = "ConfirmChangeStatusDialog";

        /**
         * This dialog's own codes for the requested change, separate from MailingsProvider's
         * status values; onCreateDialog switches on them.
         */
        private static final int STATUS_INQUIRY = 1;
        private static final int STATUS_FINISHED = 2;
        private static final int STATUS_CANCELED = 3;

        /**
         * Возвращает экземпляр класса ConfirmChangeStatusDialog c аргументами.
         * @param eventName название опроса
         * @param newStatus новый статус
         * @return экземпляр класса ConfirmChangeStatusDialog
         */
        public static ConfirmChangeStatusDialog newInstance(String eventName, int newStatus) {
            // Short form for finish and cancel: only title and requested change are needed.
            ConfirmChangeStatusDialog dialog = new ConfirmChangeStatusDialog();
            Bundle args = new Bundle();
            args.putInt("newStatus", newStatus);
            args.putString("eventName", eventName);
            dialog.setArguments(args);
            return dialog;
        }

        /**
         * Возвращает экземпляр класса ConfirmChangeStatusDialog c аргументами.
         * @param eventName название опроса
         * @param newStatus новый статус
         * @param message текст СМС
         * @param allPart количество участников
         * @param notAnsPart количество не ответивших учатников
         * @param HowToSendStatus через какой шлюз отправлять
         * @param oldStatus старый статус
         * @return экземпляр класса ConfirmChangeStatusDialog
         */
        public static ConfirmChangeStatusDialog newInstance(String eventName, int newStatus, String message, int allPart, int notAnsPart, int HowToSendStatus, int oldStatus) {
            // Long form for starting an inquiry; the extra values feed the SMS count, the cost
            // figures, the send-method label and the clear-answers box.
            ConfirmChangeStatusDialog dialog = new ConfirmChangeStatusDialog();
            Bundle args = new Bundle();
            args.putInt("newStatus", newStatus);
            args.putString("eventName", eventName);
            args.putString("message", message);
            args.putInt("allPart", allPart);
            args.putInt("notAnsPart", notAnsPart);
            args.putInt("HowToSendStatus", HowToSendStatus);
            args.putInt("oldStatus", oldStatus);
            dialog.setArguments(args);
            return dialog;
        }

        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            // Without arguments the dialog falls back to the finish confirmation with an empty
            // title.
            int status = STATUS_FINISHED;
            String name = "";
            if(getArguments() != null) {
                name = getArguments().getString("eventName");
                status = getArguments().getInt("newStatus");
            }
            // The negative button only dismisses; each case below adds its own positive button.
            AlertDialog.Builder builder = new AlertDialog.Builder(getSherlockActivity())
                .setTitle(name)
                .setNegativeButton(R.string.mailingEditConfirmChangeStatusCancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        dismiss();
                    }
                });
            switch (status) {
                case STATUS_INQUIRY:
                    final String message = getArguments().getString("message");
                    int allPart = getArguments().getInt("allPart", 0);
                    int notAnsPart = getArguments().getInt("notAnsPart", 0);
                    int n = 0;
                    // Fallback values are used when the short form was used or an argument is
                    // absent.
                    final int HowToSendStatus = getArguments().getInt("HowToSendStatus", -3);
                    final int oldStatus = getArguments().getInt("oldStatus", -9);
                    if(message != null && (!message.equals(""))) {
                        // calculateLength returns the number of SMS parts at index 0; n stays 0
                        // for an empty or missing message.
                        n = SmsMessage.calculateLength(message, false)[0];
                    }
                    View view = View.inflate(getSherlockActivity(), R.layout.dialog_change_status_inq, null);
                    ((TextView)view.findViewById(R.id.dialogChStatInqQuestion)).setText(R.string.mailingEditConfirmChangeStatusToInq);
                    ((TextView)view.findViewById(R.id.dialogChStatInqSmsTextTitle)).setText(getString(R.string.mailingEditConfirmChangeStatusToInqMessageTitle) + " (" + n + "):");
                    ((TextView)view.findViewById(R.id.dialogChStatInqSmsText)).setText(message);
                    // Each recipient option shows participants times SMS parts. Example: a 2-part
                    // message with 5 participants, 3 of them not answered, shows (10) for
                    // everyone, (6) for non-responders and (0) for nobody.
                    final RadioGroup sendTo = (RadioGroup)view.findViewById(R.id.dialogChStatInqSendTo);
                    ((RadioButton)view.findViewById(R.id.dialogChStatInqSendToAll)).setText(getString(R.string.mailingEditConfirmChangeStatusToInqPartAll) + " (" + (allPart * n) + ")");
                    ((RadioButton)view.findViewById(R.id.dialogChStatInqSendToNotAns)).setText(getString(R.string.mailingEditConfirmChangeStatusToInqPartNotAns) + " (" + (notAnsPart * n) + ")");
                    ((RadioButton)view.findViewById(R.id.dialogChStatInqSendToNobody)).setText(getString(R.string.mailingEditConfirmChangeStatusToInqPartNobody) + " (0)");
                    // Shows which route will send; any unknown value falls back to the phone
                    // label.
                    switch (HowToSendStatus){
                         case MailingsProvider.MAILINGS_OPSOS:
                             ((TextView)view.findViewById(R.id.dialogChStatInqSmsGatewayBalance)).setText(R.string.mailingEditInquirySendToGSM);
                            break;
                         case MailingsProvider.MAILINGS_GATEWAY_SMSC:
                             ((TextView)view.findViewById(R.id.dialogChStatInqSmsGatewayBalance)).setText(R.string.mailingEditInquirySendToSMSC);
                            break;
                         case MailingsProvider.MAILINGS_GATEWAY_FASTSMS:
                             ((TextView)view.findViewById(R.id.dialogChStatInqSmsGatewayBalance)).setText(R.string.mailingEditInquirySendToFASTSMS);
                            break;
                         default:
                             ((TextView)view.findViewById(R.id.dialogChStatInqSmsGatewayBalance)).setText(R.string.mailingEditInquirySendToGSM);
                    }
                    final CheckBox clearVote = (CheckBox)view.findViewById(R.id.dialogChStatInqClearVote);
                    // The clear-answers box starts checked; for a planned mailing it is hidden,
                    // given zero height and unchecked, so startEvent keeps answer statuses.
                    clearVote.setChecked(true);
                    if(oldStatus == MailingsProvider.MAILING_STATUS_PLANED) {
                        clearVote.setVisibility(View.INVISIBLE);
                        clearVote.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, 0));
                        clearVote.setChecked(false);
                    }
                    builder.setView(view)
                        .setPositiveButton(R.string.mailingEditConfirmChangeStatusOk, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int i) {
                                // Looks the editor up by TAG and passes the checked radio id, the
                                // send method and the checkbox state to startEvent.
                                MailingEditor frag = (MailingEditor)getSherlockActivity().getSupportFragmentManager().findFragmentByTag(MailingEditor.TAG);
                                frag.startEvent(sendTo.getCheckedRadioButtonId(), HowToSendStatus, clearVote.isChecked());
                                dismiss();
                            }
                        });

                    break;
                case STATUS_FINISHED:
                    builder.setMessage(R.string.mailingEditConfirmChangeStatusToFinish)
                        .setPositiveButton(R.string.mailingEditConfirmChangeStatusOk, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int i) {
                                MailingEditor frag = (MailingEditor)getSherlockActivity().getSupportFragmentManager().findFragmentByTag(MailingEditor.TAG);
                                // stopEvent writes the finished status and removes the alarm and
                                // notification.
                                frag.stopEvent();
                                dismiss();
                            }
                        });
                    break;
                case STATUS_CANCELED:
                    builder.setMessage(R.string.mailingEditConfirmChangeStatusToCancel)
                        .setPositiveButton(R.string.mailingEditConfirmChangeStatusOk, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int i) {
                                MailingEditor frag = (MailingEditor)getSherlockActivity().getSupportFragmentManager().findFragmentByTag(MailingEditor.TAG);
                                // cancelEvent does the same with the cancelled status.
                                frag.cancelEvent();
                                dismiss();
                            }
                        });
                    break;
                default:
                    break;
            }
            return builder.create();
        }
    }

    /**
     * Фрагмент обработки опроса
     *
     */
    public static class InquiryFragment extends SherlockFragment  {

        private boolean addAns = false;
        private String smsText = "";
        /**
         * Inquiry stop date and time, cut to whole minutes in onCreate.
         */
        private Calendar stop;
        private TextView stopTime, stopDate, messagesNeed, charLeft;
        private EditText smsMessage;
        private CheckBox addAnswers;
        private Button buttonSmscSetting;
        private Button buttonFastSmsSetting;
        private RadioGroup HowToSend;
        private SimpleDateFormat dateFormat, timeFormat;
        private int HowToSendStatus = 0; //0 = sendViaPhone, 1 = sendViaSMSC, 2 = FastSMS

        /**
         * Возвращает экземпляр класса InquiryFragment c аргументами.
         * @param time время окончания опроса
         * @param text текст СМС-опроса
         * @param addAns признак добавления вариантов ответа
         * @param HowToSendStatus способ отправки
         * @return экземпляр класса InquiryFragment
         */
        public static InquiryFragment newInstance(long time, String text, boolean addAns, int HowToSendStatus) {
            InquiryFragment inquiry = new InquiryFragment();
            Bundle args = new Bundle();
            args.putLong("time", time);
            args.putString("text", text);
            args.putBoolean("addAns", addAns);
            args.putInt("HowToSendStatus", HowToSendStatus);
            inquiry.setArguments(args);
            return inquiry;
        }

        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            // Without arguments stop stays at the current moment; seconds and milliseconds are
            // cleared as in the event tab.
            stop = Calendar.getInstance();
            if(getArguments() != null) {
                stop.setTimeInMillis(getArguments().getLong("time"));
                smsText = getArguments().getString("text");
                addAns = getArguments().getBoolean("addAns");
                HowToSendStatus = getArguments().getInt("HowToSendStatus");
            }
            stop.set(Calendar.SECOND, 0);
            stop.set(Calendar.MILLISECOND, 0);

            dateFormat = new SimpleDateFormat("EE, dd.MM.yyyy");
            timeFormat = new SimpleDateFormat("HH:mm");
        }

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
            View view = inflater.inflate(R.layout.mailing_editor_inquiry, container, false);

            stopTime = (TextView)view.findViewById(R.id.mailingEditInquiryTimeText);
            stopDate = (TextView)view.findViewById(R.id.mailingEditInquiryDateText);
            messagesNeed = (TextView)view.findViewById(R.id.mailingEditInquiryMessageTitle);
            charLeft = (TextView)view.findViewById(R.id.mailingEditInquiryMessageCharLeft);
            smsMessage = (EditText)view.findViewById(R.id.mailingEditInquiryMessage);
            addAnswers = (CheckBox)view.findViewById(R.id.mailingEditInquiryMessageAddAnswers);
            HowToSend = (RadioGroup)view.findViewById(R.id.mailingEditInquiryHowToSend);
            buttonSmscSetting =(Button)view.findViewById(R.id.mailingEditInquiryButtonSmscSetting);
            buttonFastSmsSetting =(Button)view.findViewById(R.id.mailingEditInquiryButtonFastSmsSetting);
            stopTime.setText(timeFormat.format(stop.getTimeInMillis()));
            stopDate.setText(dateFormat.format(stop.getTimeInMillis()));

            // Recounts SMS parts after each edit, including the answer variants when the box is
            // checked.
            smsMessage.addTextChangedListener(new TextWatcher() {
                private int[] n;

                @Override
                public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

                }

                @Override
                public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {

                }

                @Override
                public void afterTextChanged(Editable editable) {
                    if(addAnswers.isChecked()) {
                        // calculateLength gives parts at index 0 and code units left in the
                        // current part at index 2. Example: 150 plain GSM characters, variants
                        // unchecked, give 1 part with 10 left.
                        n = SmsMessage.calculateLength(editable.toString() + "\n" + getString(R.string.mailingEditInquiryAnswerVariants), false);
                    }
                    else {
                        n = SmsMessage.calculateLength(editable.toString(), false);
                    }
                    messagesNeed.setText(getString(R.string.mailingEditInquirySmsText) + " (" + n[0] + ")");
                    charLeft.setText(getString(R.string.mailingEditInquiryCharLeft) + " " + n[2]);
                }
            });

            // The box label shows the exact variants text that will be appended.
            addAnswers.setText(getString(R.string.mailingEditInquiryAddAnswers) + " (" + getString(R.string.mailingEditInquiryAnswerVariants) + ")");
            addAnswers.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Setting the same text again fires the watcher, so the counts switch between
                    // with and without variants at once.
                    smsMessage.setText(smsMessage.getText());
                }
            });

            view.findViewById(R.id.mailingEditInquiryDate).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    DialogFragment newFragment = DatePickerFragment.newInstance(stop.get(Calendar.YEAR),
                        stop.get(Calendar.MONTH), stop.get(Calendar.DAY_OF_MONTH), INQUIRY_END_TIME);
                    newFragment.show(getSherlockActivity().getSupportFragmentManager(), "datePicker");
                }
            });
            view.findViewById(R.id.mailingEditInquiryTime).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    DialogFragment newFragment = TimePickerFragment.newInstance(stop.get(Calendar.HOUR_OF_DAY),
                        stop.get(Calendar.MINUTE), true, INQUIRY_END_TIME);
                    newFragment.show(getSherlockActivity().getSupportFragmentManager(), "timePicker");
                }
            });
            // The checkbox is set before the text so the watcher's first run counts with the right
            // suffix.
            addAnswers.setChecked(addAns);
            smsMessage.setText(smsText);
            // Runs after the radio group field is assigned, since it checks a button in it.
            showHowToSendStatus();

            buttonSmscSetting.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    Log.d(MailingEditor.TAG, "onClickButtonSmscSetting");
                    // Opens the settings for the chosen gateway in place of the editor, with Back
                    // returning here; FastSMS below works the same way.
                    SMSGatewayOption smsGatewayOption = SMSGatewayOption.newInstance(MailingsProvider.MAILINGS_GATEWAY_SMSC);
                    getSherlockActivity().getSupportFragmentManager().beginTransaction()
                            .replace(R.id.fragmentsContainer, smsGatewayOption, "SMSGatewayOption")
                            .addToBackStack("SMSGatewayOption")
                            .commit();
                }
            });

            buttonFastSmsSetting.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    Log.d(MailingEditor.TAG, "onClickButtonFastSmsSetting.");
                    SMSGatewayOption smsGatewayOption = SMSGatewayOption.newInstance(MailingsProvider.MAILINGS_GATEWAY_FASTSMS);
                    getSherlockActivity().getSupportFragmentManager().beginTransaction()
                            .replace(R.id.fragmentsContainer, smsGatewayOption, "SMSGatewayOption")
                            .addToBackStack("SMSGatewayOption")
                            .commit();
                }
            });

            return view;
        }

        /**
         * Назначение времени
         * @param hourOfDay час
         * @param minute минуты
         * @param evTime время события (0 - без проверки)
         */
        public void setTime(int hourOfDay, int minute, long evTime) {
            // The previous stop is kept so a rejected change can be undone. With evTime nonzero,
            // the stop may not be later than the event start. Example: event at 18:00, picking
            // 19:00 restores the old time with a toast, picking 17:00 is accepted. evTime 0 skips
            // the check.
            long oldTime = stop.getTimeInMillis();
            stop.set(Calendar.HOUR_OF_DAY, hourOfDay);
            stop.set(Calendar.MINUTE, minute);
            if(stop.getTimeInMillis() > evTime && evTime != 0) {
                stop.setTimeInMillis(oldTime);
                final Toast toast = Toast.makeText(getSherlockActivity(), R.string.mailingEditInquiryWrongDate, 1000);
                ((TextView)((LinearLayout) toast.getView()).getChildAt(0)).setGravity(Gravity.CENTER_HORIZONTAL);
                toast.show();
            }
            else {
                stopTime.setText(timeFormat.format(stop.getTimeInMillis()));
            }
        }

        /**
         * Назначение даты
         * @param year год
         * @param month месяц
         * @param day день
         * @param evDate время события (0 - без проверки)
         */
        public void setDate(int year, int month, int day, long evDate) {
            // Same rule as setTime for the date: with evDate nonzero a stop after the event start
            // is undone and reported; 0 applies the date unchecked.
            long oldDate = stop.getTimeInMillis();
            stop.set(Calendar.YEAR, year);
            stop.set(Calendar.MONTH, month);
            stop.set(Calendar.DAY_OF_MONTH, day);
            if(stop.getTimeInMillis() > evDate && evDate != 0) {
                stop.setTimeInMillis(oldDate);
                final Toast toast = Toast.makeText(getSherlockActivity(), R.string.mailingEditInquiryWrongDate, 1000);
                ((TextView)((LinearLayout) toast.getView()).getChildAt(0)).setGravity(Gravity.CENTER_HORIZONTAL);
                toast.show();
            }
            else {
                stopDate.setText(dateFormat.format(stop.getTimeInMillis()));
            }
        }

        /**
         * Возвращает время окончания опроса
         * @return время окончания опроса
         */
        public long getDateAndTime() {
            return stop.getTimeInMillis();
        }

        /**
         * Возвращает текст сообщения
         * @return текст сообщения
         */
        public String getSmsMessage() { return smsMessage != null ? smsMessage.getText().toString() : smsText; }

        /**
         * Выясняет добавлять ли варианты ответов в сообщение
         * @return добавлять ли варианты ответов в сообщение
         */
        public boolean getAddAns() { return addAnswers != null ? addAnswers.isChecked() : addAns; }

        /**
         * Проставить в HowToSend сохранённый статус
         */
        private void showHowToSendStatus(){
            // Only runs while attached. The listener is set before the check, so the programmatic
            // check also updates HowToSendStatus through setSendVia; an unknown stored value
            // leaves no button checked.
            if (isAdded()){
                HowToSend.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
                    public void onCheckedChanged(RadioGroup group, int id) {
                        setSendVia(id);
                    }
                });
                switch (HowToSendStatus) {
                    case MailingsProvider.MAILINGS_OPSOS:
                        HowToSend.check(R.id.mailingEditInquirySendToGSM);
                        break;
                    case MailingsProvider.MAILINGS_GATEWAY_SMSC:
                        HowToSend.check(R.id.mailingEditInquirySendToSMSC);
                        break;
                    case MailingsProvider.MAILINGS_GATEWAY_FASTSMS:
                        HowToSend.check(R.id.mailingEditInquirySendToFASTSMS);
                        break;
                }
            }
        }

        /**
         * Сохраняем то что пользователь выбрал в HowToSend
         *
         * @param SendViaStatusId идентификатор выбранного пункта
         */
        private void setSendVia(int SendViaStatusId){
            // Any other id, including -1 for no selection, leaves HowToSendStatus unchanged.
            switch (SendViaStatusId) {
                case R.id.mailingEditInquirySendToGSM:
                    HowToSendStatus = MailingsProvider.MAILINGS_OPSOS;
                    break;
                case R.id.mailingEditInquirySendToSMSC:
                    HowToSendStatus = MailingsProvider.MAILINGS_GATEWAY_SMSC;
                    break;
                case R.id.mailingEditInquirySendToFASTSMS:
                    HowToSendStatus = MailingsProvider.MAILINGS_GATEWAY_FASTSMS;
                    break;
            }
        }

        /**
         * Возвращает выбранный способ отправки
         *
         * @return способ отправки
         */
        public int getSendVia() {
            // With a view, the stored value is refreshed from the checked button; without one it
            // is the value from the arguments.
            if (HowToSend != null){
                setSendVia(HowToSend.getCheckedRadioButtonId());
                return HowToSendStatus;
           } else {
                return HowToSendStatus;
            }
        }
    }

    /**
     * Класс диалогового окна выбора времени
     *
     */
    public static class TimePickerFragment extends SherlockDialogFragment implements TimePickerDialog.OnTimeSetListener  {

        /**
         * Target tab, EVENT_START_TIME or INQUIRY_END_TIME, read from the arguments in
         * onCreateDialog.
         */
        private int id = 0;

        /**
         * Возвращает экземпляр класса TimePickerFragment c аргументами.
         * @param h часы
         * @param m минуты
         * @param is24 признак 24-часового формата
         * @param id для какого фрагмента выбирается время
         * @return экземпляр класса TimePickerFragment
         */
        public static TimePickerFragment newInstance(int h, int m, boolean is24, int id) {
            TimePickerFragment frag = new TimePickerFragment();

            Bundle args = new Bundle();
            args.putInt("id", id);
            args.putInt("hours", h);
            args.putInt("minutes", m);
            args.putBoolean("is24", is24);

            frag.setArguments(args);
            return frag;
        }

        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            int hours = 0, minutes = 0;
            boolean is24hour = true;
            if(getArguments() != null) {
                id = getArguments().getInt("id");
                hours = getArguments().getInt("hours");
                minutes = getArguments().getInt("minutes");
                is24hour = getArguments().getBoolean("is24");
            }
            // This fragment is the listener, so the result arrives in onTimeSet.
            return new TimePickerDialog(getActivity(), this, hours, minutes, is24hour);
        }

        @Override
        public void onTimeSet(TimePicker view, int hourOfDay, int minute) {
            // The result is routed by finding the editor by TAG and the tab by its pager tag;
            // nothing happens when the editor is gone.
            Fragment frag = getSherlockActivity().getSupportFragmentManager().findFragmentByTag(MailingEditor.TAG);
            if(frag != null) {
                FragmentManager manager = frag.getChildFragmentManager();
                switch (id) {
                    // A new event time also moves the inquiry stop to the same clock time,
                    // unchecked because 0 is passed as the bound.
                    case EVENT_START_TIME:
                        EventFragment e = (EventFragment) manager.findFragmentByTag("android:switcher:" + R.id.mailEditPager + ":" + EVENT_START_TIME);
                        if(e != null) {
                            e.setTime(hourOfDay, minute);
                        }
                        InquiryFragment inqq = (InquiryFragment) manager.findFragmentByTag("android:switcher:" + R.id.mailEditPager + ":" + INQUIRY_END_TIME);
                        if(inqq != null) {
                            inqq.setTime(hourOfDay, minute, 0);
                        }
                        break;
                    case INQUIRY_END_TIME:
                        // Stays 0 when the event tab is missing, which disables the bound check.
                        long time = 0;
                        EventFragment ev = (EventFragment) manager.findFragmentByTag("android:switcher:" + R.id.mailEditPager + ":" + EVENT_START_TIME);
                        if(ev != null) {
                            time = ev.getDateAndTime();
                        }
                        InquiryFragment inq = (InquiryFragment) manager.findFragmentByTag("android:switcher:" + R.id.mailEditPager + ":" + INQUIRY_END_TIME);
                        if(inq != null) {
                            inq.setTime(hourOfDay, minute, time);
                        }
                        break;
                    default:
                        break;
                }
            }
        }
    }

    /**
     * Класс диалогового окна выбора даты
     *
     */
    public static class DatePickerFragment extends SherlockDialogFragment implements DatePickerDialog.OnDateSetListener  {

        /**
         * Target tab, read from the arguments in onCreateDialog.
         */
        private int id = 0;

        /**
         * Возвращает экземпляр класса DatePickerFragment c аргументами
         * @param y год
         * @param m месяц
         * @param d день
         * @param id для какого фрагмента выбирается дата
         * @return экземпляр класса DatePickerFragment
         */
        public static DatePickerFragment newInstance(int y, int m, int d, int id) {
            DatePickerFragment frag = new DatePickerFragment();

            Bundle args = new Bundle();
            args.putInt("id", id);
            args.putInt("year", y);
            args.putInt("month", m);
            args.putInt("day", d);

            frag.setArguments(args);
            return frag;
        }

        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            // month is zero-based, as Calendar passes it in newInstance.
            int year = 0, month = 0, day = 0;
            if(getArguments() != null) {
                id = getArguments().getInt("id");
                year = getArguments().getInt("year");
                month = getArguments().getInt("month");
                day = getArguments().getInt("day");
            }
            return new DatePickerDialog(getActivity(), this, year, month, day);
        }

        @Override
        public void onDateSet(DatePicker view, int year, int month, int day) {
            // Routed the same way as in TimePickerFragment: editor by TAG, then tab by pager tag.
            Fragment frag = getSherlockActivity().getSupportFragmentManager().findFragmentByTag(MailingEditor.TAG);
            if(frag != null) {
                FragmentManager manager = frag.getChildFragmentManager();
                switch (id) {
                    // A new event date also moves the inquiry stop to that date without the bound
                    // check.
                    case EVENT_START_TIME:
                        EventFragment e = (EventFragment) manager.findFragmentByTag("android:switcher:" + R.id.mailEditPager + ":" + EVENT_START_TIME);
                        if(e != null) {
                            e.setDate(year, month, day);
                        }
                        InquiryFragment inqq = (InquiryFragment) manager.findFragmentByTag("android:switcher:" + R.id.mailEditPager + ":" + INQUIRY_END_TIME);
                        if(inqq != null) {
                            inqq.setDate(year, month, day, 0);
                        }
                        break;
                    case INQUIRY_END_TIME:
                        // Stays 0 when the event tab is missing, which disables the bound check.
                        long time = 0;
                        EventFragment ev = (EventFragment) manager.findFragmentByTag("android:switcher:" + R.id.mailEditPager + ":" + EVENT_START_TIME);
                        if(ev != null) {
                            time = ev.getDateAndTime();
                        }
                        InquiryFragment inq = (InquiryFragment) manager.findFragmentByTag("android:switcher:" + R.id.mailEditPager + ":" + INQUIRY_END_TIME);
                        if(inq != null) {
                            inq.setDate(year, month, day, time);
                        }
                        break;
                    default:
                        break;
                }
            }
        }
    }

    /**
     * Класс фрагмента со списком участников
     *
     */
    public static class ContactsFragment extends SherlockListFragment implements LoaderManager.LoaderCallbacks<Cursor>  {

        /**
         * Loader ids. The loaders live in the activity's LoaderManager, so these ids must not
         * clash with other users of it, and they are destroyed in onDestroyView.
         */
        private static final int CONTACTS_LIST_LOADER = -200;
        private static final int PARTICIPANTS_COUNT = -203;

        private ContactsAdapter contactsAdapter;
        private ListView listView;
        private TextView listHeader;
        private TextView  totalPart, yesPart, dontKnowPart, notAnsweredPart, notRecPart, noPart;
        private ProgressBar progress;
        private TextView empty;
        private View filterPanel;
        private LoaderManager loaderManager;
        /**
         * Selection, arguments and header text built by setFilter from filterN and read by
         * onCreateLoader.
         */
        private String[] filterArgs;
        private String filterString, listTitle;
        private long mailingId;
        private Context context;
        /**
         * View id of the selected filter cell; it is also the key setFilter switches on and
         * survives recreation through saved state.
         */
        private int filterN;
        /**
         * Results of the last count load; the editor reads them before sending or starting an
         * inquiry, and they stay 0 until the first load.
         */
        private int notAnsweredCount = 0;
        private int allPartCount = 0;

        /**
         * Возвращает экземпляр класса ContactsFragment c аргументами
         * @param mailingId идентификатор события
         * @return экземпляр класса ContactsFragment
         */
        public static ContactsFragment newInstance(long mailingId) {
            ContactsFragment frag = new ContactsFragment();
            Bundle args = new Bundle();
            args.putLong("mailingId", mailingId);
            frag.setArguments(args);
            return frag;
        }

        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            setHasOptionsMenu(true);
            context = getSherlockActivity();
            // The activity's loader manager, shared beyond this fragment.
            loaderManager = getSherlockActivity().getSupportLoaderManager();
            Bundle args = this.getArguments();
            if(args != null) {
                // -1 for an unsaved mailing, the same id its participants are stored under until
                // the first save.
                mailingId = this.getArguments().getLong("mailingId");
            }
            else {
                mailingId = -1;
            }

            if(savedInstanceState != null) {
                filterN = savedInstanceState.getInt("filterN");
            }
            else {
                filterN = R.id.partItemTotalPart;
            }
            // Starts without a cursor; the list loader supplies one.
            contactsAdapter = new ContactsAdapter(context, null, false);
        }

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
                View view = inflater.inflate(R.layout.mailing_editor_participants, container, false);

                listView = (ListView)view.findViewById(android.R.id.list);
                progress = (ProgressBar)view.findViewById(R.id.contactsFragmentProgress);
                empty = (TextView)view.findViewById(android.R.id.empty);
                listHeader = (TextView)view.findViewById(R.id.contactsFragmentListTitle);
                totalPart = (TextView)view.findViewById(R.id.partItemTotalPart);
                yesPart = (TextView)view.findViewById(R.id.partItemYes);
                dontKnowPart = (TextView)view.findViewById(R.id.partItemNotKnowPart);
                notAnsweredPart = (TextView)view.findViewById(R.id.partItemNotAnswered);
                notRecPart = (TextView)view.findViewById(R.id.partItemUnrecPart);
                noPart = (TextView)view.findViewById(R.id.partItemNo);
                filterPanel = view.findViewById(R.id.contactsFragmentFilterPanel);

                listView.setCacheColorHint(0);

                View.OnClickListener filterClick = new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // The clicked cell becomes the filter: selection is rebuilt and only the
                        // list loader restarts, since the counts do not depend on the filter. The
                        // clicked cell is framed and the others get the plain background.
                        filterN = view.getId();
                        setFilter();
                        restartLoader(CONTACTS_LIST_LOADER);
                        view.setBackgroundResource(R.drawable.frame_bg);
                        if(totalPart.getId() != filterN) {
                            totalPart.setBackgroundResource(R.drawable.abs__item_background_holo_dark);
                        }
                        if(yesPart.getId() != filterN) {
                            yesPart.setBackgroundResource(R.drawable.abs__item_background_holo_dark);
                        }
                        if(dontKnowPart.getId() != filterN) {
                            dontKnowPart.setBackgroundResource(R.drawable.abs__item_background_holo_dark);
                        }
                        if(notRecPart.getId() != filterN) {
                            notRecPart.setBackgroundResource(R.drawable.abs__item_background_holo_dark);
                        }
                        if(notAnsweredPart.getId() != filterN) {
                            notAnsweredPart.setBackgroundResource(R.drawable.abs__item_background_holo_dark);
                        }
                        if(noPart.getId() != filterN) {
                            noPart.setBackgroundResource(R.drawable.abs__item_background_holo_dark);
                        }
                    }
                };
                totalPart.setOnClickListener(filterClick);
                yesPart.setOnClickListener(filterClick);
                dontKnowPart.setOnClickListener(filterClick);
                notAnsweredPart.setOnClickListener(filterClick);
                notRecPart.setOnClickListener(filterClick);
                noPart.setOnClickListener(filterClick);

                // Restores the frame on the saved filter cell after recreation.
                view.findViewById(filterN).setBackgroundResource(R.drawable.frame_bg);

                return view;
        }

        @Override
        public void onActivityCreated(Bundle savedInstanceState) {
            super.onActivityCreated(savedInstanceState);
            // Shows only the progress bar until the first list load arrives.
            listView.setVisibility(View.GONE);
            listHeader.setVisibility(View.GONE);
            filterPanel.setVisibility(View.GONE);
            empty.setVisibility(View.GONE);
            progress.setVisibility(View.VISIBLE);
            listView.setAdapter(contactsAdapter);
            // setFilter must run before initLoader, because onCreateLoader reads the selection it
            // builds.
            setFilter();
            loaderManager.initLoader(CONTACTS_LIST_LOADER, null, this);
            loaderManager.initLoader(PARTICIPANTS_COUNT, null, this);
        }

        @Override
        public void onSaveInstanceState(Bundle savedInstanceState) {
            super.onSaveInstanceState(savedInstanceState);
            savedInstanceState.putInt("filterN", filterN);
            // Writes a pending guest count when a row was tapped and its count changed; the
            // adapter normally does this when its popup closes, and this covers state being saved
            // while it is open.
            if(contactsAdapter.getId() != 0) {
                if(contactsAdapter.getOldNumGuests() != contactsAdapter.getNumGuests()) {
                    ContentValues values = new ContentValues();
                    values.put("guests_voices", contactsAdapter.getNumGuests());
                    getSherlockActivity().getContentResolver().update(MailingsProvider.PARTICIPANTS_URI, values, "_id = ?",
                        new String[]{Long.toString(contactsAdapter.getId())});
                }
            }
        }

        @Override
        public void onDestroyView() {
            super.onDestroyView();
            // Loaders live in the activity's manager, so they are destroyed here to stop callbacks
            // into a fragment without views.
            loaderManager.destroyLoader(CONTACTS_LIST_LOADER);
            loaderManager.destroyLoader(PARTICIPANTS_COUNT);
        }

        @Override
        public void onListItemClick(ListView l, View v, int position, long partId) {
            // Composes the same SMS text and send method as the editor's add-participant item;
            // partId is the row's _id from the adapter.
            String sms = "";
            int HowToSendStatusforPartiCard = 0;
            Fragment ev = getSherlockActivity().getSupportFragmentManager().findFragmentByTag(MailingEditor.TAG);
            if(ev != null) {
                Fragment inq = ev.getChildFragmentManager().findFragmentByTag("android:switcher:" + R.id.mailEditPager + ":" + INQUIRY_END_TIME);
                if(inq != null) {
                    sms = ((InquiryFragment)inq).getSmsMessage();
                    if (((InquiryFragment)inq).getAddAns()) {
                        sms += "\n" + getString(R.string.mailingEditInquiryAnswerVariants);
                    }
                    HowToSendStatusforPartiCard = ((InquiryFragment) inq).getSendVia();
                }
            }
            System.out.println("МаилингЭдитор: проверка наличия ховтусенд " + HowToSendStatusforPartiCard);
            // Opens the card for the tapped participant of this mailing, replacing the container
            // with Back returning here.
            ParticipantCard participantCard = ParticipantCard.newInstance(getSherlockActivity().getSupportActionBar().getTitle().toString(), partId, mailingId, sms, HowToSendStatusforPartiCard);
            getSherlockActivity().getSupportFragmentManager().beginTransaction()
                .replace(R.id.fragmentsContainer, participantCard, "ParticipantCard")
                .addToBackStack("ParticipantCard")
                .commit();
        }

        @Override
        public Loader<Cursor> onCreateLoader(int id, Bundle args) {
            CursorLoader cl = null;
            switch (id) {
                case CONTACTS_LIST_LOADER:
                    // Participants matching the current filter, sorted by name with localized
                    // collation.
                    cl = new CursorLoader(context, MailingsProvider.PARTICIPANTS_URI,
                        new String[]{"_id", "name", "function", "guests_voices", "answer_status", "answer_text", "phone"},
                        filterString, filterArgs, "name COLLATE LOCALIZED ASC");
                    break;
                case PARTICIPANTS_COUNT:
                    // Counts always cover every participant of the mailing, independent of the
                    // filter.
                    cl = new CursorLoader(context, MailingsProvider.PARTICIPANTS_URI, new String[]{"guests_voices", "answer_status"}, "mailing_id = ?", new String[]{Long.toString(mailingId)}, null);
                    break;
                default:
                    break;
            }
            return cl;
        }

        @Override
        public void onLoadFinished(Loader<Cursor> cursorLoader, Cursor data) {
            switch (cursorLoader.getId()) {
                case CONTACTS_LIST_LOADER:
                    // A nonempty result shows the list; an empty one keeps the header and filter
                    // panel visible with the empty view, so the user can pick another filter.
                    // Nothing is touched once the view is gone.
                    if (data != null && data.moveToFirst() && listView != null) {
                        contactsAdapter.swapCursor(data);
                        listView.setVisibility(View.VISIBLE);
                        listHeader.setVisibility(View.VISIBLE);
                        filterPanel.setVisibility(View.VISIBLE);
                        empty.setVisibility(View.GONE);
                        progress.setVisibility(View.GONE);
                        listHeader.setText(listTitle);
                    }
                    else {
                        if(listView != null) {
                            listView.setVisibility(View.GONE);
                            listHeader.setVisibility(View.VISIBLE);
                            filterPanel.setVisibility(View.VISIBLE);
                            empty.setVisibility(View.VISIBLE);
                            progress.setVisibility(View.GONE);
                            listHeader.setText(listTitle);
                            contactsAdapter.swapCursor(data);
                        }
                    }
                    //обновление notification bar по старту опроса
                    Fragment ev = ((SherlockFragmentActivity)context).getSupportFragmentManager().findFragmentByTag(MailingEditor.TAG);
                    // After each list load the editor refreshes the notification, which it only
                    // shows while an inquiry runs.
                    if(ev != null) {
                        ((MailingEditor)ev).updateNotification();
                    }
                    break;
                case PARTICIPANTS_COUNT:
                    notAnsweredCount = 0;
                    // Row count without guests; this is what the editor passes as the participant
                    // count.
                    allPartCount = data.getCount();
                    int yes = 0;
                    int dontKnow = 0;
                    int notRec = 0;
                    int no = 0;
                    int guests = 0;
                    if(data != null && data.moveToFirst() && totalPart != null) {
                        do {
                            guests += data.getInt(data.getColumnIndex("guests_voices"));
                            // ERROR, NOT_SEND, SENT and NOT_GET all count as not answered; a
                            // status outside the listed ones is counted nowhere.
                            switch (data.getInt(data.getColumnIndex("answer_status"))) {
                                case MailingsProvider.ANSWER_STATUS_ERROR:
                                    notAnsweredCount++;
                                    break;
                                case MailingsProvider.ANSWER_STATUS_NOT_SEND:
                                    notAnsweredCount++;
                                    break;
                                case MailingsProvider.ANSWER_STATUS_SENT:
                                    notAnsweredCount++;
                                    break;
                                case MailingsProvider.ANSWER_STATUS_NOT_GET:
                                    notAnsweredCount++;
                                    break;
                                case MailingsProvider.ANSWER_STATUS_NOT_RECOGNISED:
                                    notRec++;
                                    break;
                                case MailingsProvider.ANSWER_STATUS_NO:
                                    no++;
                                    break;
                                case MailingsProvider.ANSWER_STATUS_NOT_KNOW:
                                    dontKnow++;
                                    break;
                                case MailingsProvider.ANSWER_STATUS_YES:
                                    yes++;
                                    break;
                            }
                        } while (data.moveToNext());
                    }
                    if(totalPart != null) {
                        // Total is rows plus guests. Example: 4 participants, 2 of them yes, 3
                        // guests in all: total "7", yes "2 (+3)", and the tab title becomes "(7)".
                        totalPart.setText(Integer.toString(data.getCount() + guests ));
                        yesPart.setText(Integer.toString(yes) + " (+" + Integer.toString(guests) + ")");
                        dontKnowPart.setText(Integer.toString(dontKnow));
                        notAnsweredPart.setText(Integer.toString(notAnsweredCount));
                        notRecPart.setText(Integer.toString(notRec));
                        noPart.setText(Integer.toString(no));
                        MailingEditor frag = (MailingEditor)getSherlockActivity().getSupportFragmentManager().findFragmentByTag(MailingEditor.TAG);
                        if(frag != null) {
                            frag.updateTabsTitles(data.getCount()+guests);
                        }
                    }
                    break;
                default:
                    break;
            }
        }

        @Override
        public void onLoaderReset(Loader<Cursor> cursorLoader) {
            switch (cursorLoader.getId()) {
                case CONTACTS_LIST_LOADER:
                    // Releases the list cursor; the count cursor is not held beyond
                    // onLoadFinished.
                    contactsAdapter.swapCursor(null);
                    break;
                case PARTICIPANTS_COUNT:
                    break;
                default:
                    break;
            }
        }

        /**
         * Обновление курсоров
         */
        public void restartLoaders() {
            // Re-reads mailingId, which saveEventToDb changes in the arguments after the first
            // insert, before rebuilding the selection.
            mailingId = this.getArguments().getLong("mailingId");
            setFilter();
            loaderManager.restartLoader(CONTACTS_LIST_LOADER, null, this);
            loaderManager.restartLoader(PARTICIPANTS_COUNT, null, this);
        }

        /**
         * Обновление конкретного курсора по идентификатору
         * @param id cursor id
         */
        public void restartLoader(int id) {
            // Restarts one loader with the current selection.
            loaderManager.restartLoader(id, null, this);
        }

        /**
         * Применение фильтра
         */
        private void setFilter() {
            switch (filterN){
                case R.id.partItemTotalPart:
                    filterString = "mailing_id = ?";
                    filterArgs = new String[]{Long.toString(mailingId)};
                    listTitle = getString(R.string.mailingEditContactsTitleAll);
                    break;
                case R.id.partItemYes:
                    filterString = "mailing_id = ? AND answer_status = ?";
                    filterArgs = new String[]{Long.toString(mailingId), Integer.toString(MailingsProvider.ANSWER_STATUS_YES)};
                    listTitle = getString(R.string.mailingEditContactsTitleYes);
                    break;
                case R.id.partItemNotKnowPart:
                    filterString = "mailing_id = ? AND answer_status = ?";
                    filterArgs = new String[]{Long.toString(mailingId), Integer.toString(MailingsProvider.ANSWER_STATUS_NOT_KNOW)};
                    listTitle = getString(R.string.mailingEditContactsTitleNotKnow);
                    break;
                case R.id.partItemNotAnswered:
                    // Uses "<" rather than "=", selecting every status ordered below
                    // NOT_RECOGNISED as the not-answered group.
                    filterString = "mailing_id = ? AND answer_status < ?";
                    filterArgs = new String[]{Long.toString(mailingId), Integer.toString(MailingsProvider.ANSWER_STATUS_NOT_RECOGNISED)};
                    listTitle = getString(R.string.mailingEditContactsTitleNoAnswer);
                    break;
                case R.id.partItemUnrecPart:
                    filterString = "mailing_id = ? AND answer_status = ?";
                    filterArgs = new String[]{Long.toString(mailingId), Integer.toString(MailingsProvider.ANSWER_STATUS_NOT_RECOGNISED)};
                    listTitle = getString(R.string.mailingEditContactsTitleNotRecognized);
                    break;
                case R.id.partItemNo:
                    filterString = "mailing_id = ? AND answer_status = ?";
                    filterArgs = new String[]{Long.toString(mailingId), Integer.toString(MailingsProvider.ANSWER_STATUS_NO)};
                    listTitle = getString(R.string.mailingEditContactsTitleNo);
                    break;
                default:
                    // An unknown filter id falls back to all participants.
                    filterString = "mailing_id = ?";
                    filterArgs = new String[]{Long.toString(mailingId)};
                    listTitle = getString(R.string.mailingEditContactsTitleAll);
                    break;
            }
        }

        /**
         * Изменение количества голосов
         * @param add на сколько меняется
         */
        private void guestsVoicesChanged(int add) {
            // Parses the guest count between "(+" and ")" in the yes label and adds to it and to
            // the total. Example: "2 (+3)" with add 1 gives "2 (+4)", and total "7" becomes "8".
            // Relies on the label format written in onLoadFinished.
            String yes = yesPart.getText().toString();
            int guests = Integer.parseInt(yes.substring(yes.indexOf("(+") + 2, yes.indexOf(")")));
            guests += add;
            yesPart.setText(yes.substring(0, yes.indexOf("(+") + 2) + guests + ")");

            int total = Integer.parseInt(totalPart.getText().toString()) + add;
            totalPart.setText(Integer.toString(total));
            MailingEditor frag = (MailingEditor)getSherlockActivity().getSupportFragmentManager().findFragmentByTag(MailingEditor.TAG);
            if(frag != null) {
                frag.updateTabsTitles(total);
            }
        }

        /**
         * Возвращает количество участников
         * @return количество участников
         */
        public int getParticipantsCount() {
            // Participant rows only, guests excluded.
            return allPartCount;
        }

        /**
         * Возвращает количество неответивших
         * @return количество неответивших
         */
        public int getNotAnsweredCount() {
            return notAnsweredCount;
        }

        /**
         * Binds participant rows and runs one quick-action popup for the row whose image was
         * tapped last.
         */
        private class ContactsAdapter extends CursorAdapter {

            /**
             * Popup action ids; VOICE_PLUS and VOICE_MINUS are only added for answered statuses.
             */
            private static final int SEND_SMS = 0;
            private static final int MAKE_CALL = 1;
            private static final int ADD_ANS = 2;
            private static final int VOICE_PLUS = 3;
            private static final int VOICE_MINUS = 4;
            private static final int READ_ANS = 5;

            /**
             * State of the last tapped row, set in bindView's image listener and used by the popup
             * listeners; id 0 means no row has been tapped, which
             * ContactsFragment.onSaveInstanceState checks.
             */
            private long id = 0;
            private int ansStatus, numGuests, oldNumGuests;
            private String partName, phoneNumber, ansText;
            private TextView tw;

            private Context mContext;
            private QuickAction mQuickAction;

            private QuickAction.OnActionItemClickListener qaOnItemClick;
            private QuickAction.OnDismissListener qaOnDismiss;

            public ContactsAdapter(Context context, Cursor c, boolean autoRequery) {
                super(context, c, autoRequery);
                mContext = context;

                // Built once per adapter; it acts on whichever row's values are in the fields when
                // an item is clicked.
                qaOnItemClick = new QuickAction.OnActionItemClickListener() {
                    @Override
                    public void onItemClick(QuickAction quickAction, int pos, int actionId) {
                        switch (actionId) {
                            case SEND_SMS:
                                String sms = "";
                                int HowToSendStatusforPatic = 0;
                                 Fragment ev = ((SherlockFragmentActivity) mContext).getSupportFragmentManager().findFragmentByTag(MailingEditor.TAG);
                                if(ev != null) {
                                    Fragment inq = ev.getChildFragmentManager().findFragmentByTag("android:switcher:" + R.id.mailEditPager + ":" + INQUIRY_END_TIME);
                                    if (inq != null) {
                                        sms = ((InquiryFragment)inq).getSmsMessage();
                                        HowToSendStatusforPatic = ((InquiryFragment)inq).getSendVia();
                                        if (((InquiryFragment)inq).getAddAns()) {
                                            sms += "\n" + mContext.getString(R.string.mailingEditInquiryAnswerVariants);
                                        }
                                    }
                                }
                                // SMSC or FastSMS sends through SmsSendService to this one number;
                                // any other method opens a messaging app with the number and text
                                // filled in.
                                if((HowToSendStatusforPatic==MailingsProvider.MAILINGS_GATEWAY_SMSC)||(HowToSendStatusforPatic==MailingsProvider.MAILINGS_GATEWAY_FASTSMS))
                                {
                                    System.out.println("mailingeditor: персональная отправка SMS участнику через шлюз №: " + HowToSendStatusforPatic);
                                    Intent PersonalsmsSend = new Intent(ContactsFragment.this.getSherlockActivity(), SmsSendService.class)
                                        .putExtra("send_type", SmsSendService.SEND_TO_PERSONAL)
                                        .putExtra("message", sms)
                                        .putExtra("phone_number", phoneNumber)
                                        .putExtra("how_to_send", HowToSendStatusforPatic);
                                    getSherlockActivity().startService(PersonalsmsSend);
                                } else
                                {
                                    Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("sms:" + phoneNumber));
                                    intent.putExtra("sms_body", sms);
                                    mContext.startActivity(intent);
                                }
                                break;
                            case MAKE_CALL:
                                FlurryAgent.logEvent("Звонок контакту");
                                Intent callIntent = new Intent(Intent.ACTION_DIAL);
                                callIntent.setData(Uri.parse("tel:" + phoneNumber));
                                // Starting from the adapter's Context, the new-task flag lets the
                                // dialer start even when that Context is not an activity.
                                callIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                mContext.startActivity(callIntent);
                                break;
                            case ADD_ANS:
                                // Edits the tapped participant's answer in AnswerChooseDialog.
                                AnswerChooseDialog dialog = AnswerChooseDialog.newInstance(id, ansStatus, partName);
                                dialog.show(((SherlockFragmentActivity) mContext).getSupportFragmentManager(), AnswerChooseDialog.TAG);
                                break;
                            case VOICE_PLUS:
                                FlurryAgent.logEvent("Добавление гостя");
                                // The count changes in memory, in the row label and in the
                                // fragment's counters; the database write waits until the popup is
                                // dismissed.
                                numGuests++;
                                setStatusText(tw, ansStatus, numGuests);
                                Fragment frag = ((SherlockFragmentActivity)mContext).getSupportFragmentManager().findFragmentByTag(MailingEditor.TAG);
                                if(frag != null) {
                                    frag = frag.getChildFragmentManager().findFragmentByTag("android:switcher:" + R.id.mailEditPager + ":" + CONTACTS_LIST);
                                    if(frag != null) {
                                        ((ContactsFragment)frag).guestsVoicesChanged(1);
                                    }
                                }
                                break;
                            case VOICE_MINUS:
                                FlurryAgent.logEvent("Удаление гостя");
                                // The count never goes below zero; at zero a toast is shown
                                // instead.
                                if(numGuests < 1) {
                                    Toast.makeText(mContext, R.string.partCardGuestsNumberToast, 500).show();
                                }
                                else {
                                    numGuests--;
                                    setStatusText(tw, ansStatus, numGuests);
                                    frag = ((SherlockFragmentActivity)mContext).getSupportFragmentManager().findFragmentByTag(MailingEditor.TAG);
                                    if(frag != null) {
                                        frag = frag.getChildFragmentManager().findFragmentByTag("android:switcher:" + R.id.mailEditPager + ":" + CONTACTS_LIST);
                                        if(frag != null) {
                                            ((ContactsFragment)frag).guestsVoicesChanged(-1);
                                        }
                                    }
                                }
                                break;
                            case READ_ANS:
                                FlurryAgent.logEvent("Просмотр ответа");
                                // An empty answer text gives a toast naming the participant
                                // instead of the dialog.
                                if(!ansText.equals("")) {
                                    AnswerTextDialog dialog1 = AnswerTextDialog.newInstance(ansText, partName);
                                    dialog1.show(((SherlockFragmentActivity) mContext).getSupportFragmentManager(), AnswerTextDialog.TAG);
                                }
                                else {
                                    String toast = mContext.getString(R.string.mailingEditContactsNoAnswerTextToastBegin) + " \"" + partName + "\" " + mContext.getString(R.string.mailingEditContactsNoAnswerTextToastEnd);
                                    Toast.makeText(mContext, toast, 500).show();
                                }
                                break;
                        }
                    }
                };
                // On dismiss the guest count is written once if it changed and the baseline is
                // reset, so a later dismiss without changes writes nothing.
                qaOnDismiss = new QuickAction.OnDismissListener() {
                    @Override
                    public void onDismiss() {
                        if(oldNumGuests != numGuests) {
                            ContentValues values = new ContentValues();
                            values.put("guests_voices", numGuests);
                            mContext.getContentResolver().update(MailingsProvider.PARTICIPANTS_URI, values, "_id = ?", new String[]{Long.toString(id)});
                            oldNumGuests = numGuests;
                        }
                    }
                };
            }

            @Override
            public View newView(Context context, Cursor cursor, ViewGroup viewGroup) {
                return LayoutInflater.from(mContext).inflate(R.layout.mailing_editor_participants_item_list, viewGroup, false);
            }

            @Override
            public void bindView(View view, Context context, Cursor cursor) {
                // Column values are read into finals that the click listeners capture, so each
                // listener acts on the row as it was at this binding.
                final String pNumber = cursor.getString(cursor.getColumnIndex("phone"));
                final String pName = cursor.getString(cursor.getColumnIndex("name"));
                final int aStatus = cursor.getInt(cursor.getColumnIndex("answer_status"));
                final long pId = cursor.getLong(cursor.getColumnIndex("_id"));
                final int nGuests = cursor.getInt(cursor.getColumnIndex("guests_voices"));
                final String answerText = cursor.getString(cursor.getColumnIndex("answer_text"));

                final TextView name = (TextView) view.findViewById(R.id.mailingEditorPartItemName);
                final TextView function = (TextView)view.findViewById(R.id.mailingEditorPartItemFunction);
                final TextView status = (TextView)view.findViewById(R.id.mailingEditorPartItemStatus);
                // Tapping the status label opens the answer dialog for this row directly.
                status.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        AnswerChooseDialog dialog = AnswerChooseDialog.newInstance(pId, aStatus, pName);
                        dialog.show(((SherlockFragmentActivity) mContext).getSupportFragmentManager(), AnswerChooseDialog.TAG);
                    }
                });

                name.setText(pName);
                function.setText(cursor.getString(cursor.getColumnIndex("function")));
                setStatusText(status, aStatus, nGuests);
                View image = view.findViewById(R.id.mailingEditorPartItemImage);
                image.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // Copies this row into the adapter fields before the popup is built, so
                        // every popup action applies to this row; tw is this row's status label,
                        // which the guest buttons update.
                        phoneNumber = pNumber;
                        ansStatus = aStatus;
                        partName = pName;
                        id = pId;
                        numGuests = nGuests;
                        oldNumGuests = numGuests;
                        tw = status;
                        ansText = answerText;

                        quickActionInit();
                        mQuickAction.show(view);
                    }
                });
            }

            /**
             * The guest suffix is added only for yes, not know and no; the four no-answer statuses
             * share one label. Example: YES with 2 guests shows the yes text followed by " + 2".
             */
            private void setStatusText(TextView tw, int aStatus, int nGuests) {
                switch (aStatus) {
                    case MailingsProvider.ANSWER_STATUS_YES:
                        tw.setText(R.string.mailingEditContactsYes);
                        if(nGuests > 0) {
                            tw.append(" + " + nGuests);
                        }
                        break;
                    case MailingsProvider.ANSWER_STATUS_NOT_KNOW:
                        tw.setText(R.string.mailingEditContactsNotKnow);
                        if(nGuests > 0) {
                            tw.append(" + " + nGuests);
                        }
                        break;
                    case MailingsProvider.ANSWER_STATUS_NO:
                        tw.setText(R.string.mailingEditContactsNo);
                        if(nGuests > 0) {
                            tw.append(" + " + nGuests);
                        }
                        break;
                    case MailingsProvider.ANSWER_STATUS_NOT_RECOGNISED:
                        tw.setText(R.string.mailingEditContactsNotRecognized);
                        break;
                    case MailingsProvider.ANSWER_STATUS_NOT_SEND:
                        tw.setText(R.string.mailingEditContactsNoAnswer);
                        break;
                    case MailingsProvider.ANSWER_STATUS_ERROR:
                        tw.setText(R.string.mailingEditContactsNoAnswer);
                        break;
                    case MailingsProvider.ANSWER_STATUS_SENT:
                        tw.setText(R.string.mailingEditContactsNoAnswer);
                        break;
                    case MailingsProvider.ANSWER_STATUS_NOT_GET:
                        tw.setText(R.string.mailingEditContactsNoAnswer);
                        break;
                }
            }

            private void quickActionInit() {
                Resources r = mContext.getResources();
                mQuickAction= new QuickAction(mContext);
                mQuickAction.addActionItem(new ActionItem(SEND_SMS, (r.getDrawable(R.drawable.ic_menu_compose))));
                mQuickAction.addActionItem(new ActionItem(MAKE_CALL, (r.getDrawable( R.drawable.ic_menu_call))));
                mQuickAction.addActionItem(new ActionItem(ADD_ANS, (r.getDrawable(R.drawable.ic_menu_add_ans))));
                // Guest buttons appear only for statuses ordered above NOT_RECOGNISED and are
                // marked sticky; the count is saved when the popup closes.
                if(ansStatus > MailingsProvider.ANSWER_STATUS_NOT_RECOGNISED) {
                    mQuickAction.addActionItem(new ActionItem(VOICE_PLUS, (r.getDrawable(R.drawable.plus))).setSticky(true));
                    mQuickAction.addActionItem(new ActionItem(VOICE_MINUS, (r.getDrawable(R.drawable.minus))).setSticky(true));
                }
                mQuickAction.addActionItem(new ActionItem(READ_ANS, (r.getDrawable(R.drawable.ic_menu_read_ans))));

                mQuickAction.setOnActionItemClickListener(qaOnItemClick);
                mQuickAction.setOnDismissListener(qaOnDismiss);
            }

            /**
             * Read together with getNumGuests and getId by ContactsFragment.onSaveInstanceState to
             * decide whether an unsaved count exists.
             */
            public int getOldNumGuests() {
                return oldNumGuests;
            }

            public int getNumGuests() {
                return numGuests;
            }

            public long getId() {
                return id;
            }
        }
    }

    /**
     * Фрагмент редактирования ответа
     *
     */
    public static class AnswerChooseDialog extends SherlockDialogFragment {

        public static final String TAG = "AnswerChooseDialog";

        private long id;
        private int answer;
        private String name;

        /**
         * Возвращает экземпляр класса AnswerChooseDialog c аргументами
         * @param id идентификатор участника
         * @param answer ответ
         * @param name имя участника
         * @return экземпляр класса AnswerChooseDialog
         */
        public static AnswerChooseDialog newInstance(long id, int answer, String name) {
            AnswerChooseDialog frag = new AnswerChooseDialog();
            Bundle args = new Bundle();
            args.putLong("id", id);
            args.putInt("answer", answer);
            args.putString("name", name);
            frag.setArguments(args);
            return frag;
        }

        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            // Defaults are used when the dialog has no arguments.
            name = "";
            id = -1;
            answer = MailingsProvider.ANSWER_STATUS_NOT_SEND;
            if(getArguments() != null) {
                name = getArguments().getString("name");
                answer = getArguments().getInt("answer");
                id = getArguments().getLong("id");
            }
            RadioGroup layout = (RadioGroup)View.inflate(getSherlockActivity(), R.layout.dialog_add_ans, null);
            // Pre-selects the current answer; NOT_SEND and ERROR share one option, and SENT and
            // NOT_GET share another.
            switch (answer) {
                case MailingsProvider.ANSWER_STATUS_YES:
                    layout.check(R.id.partCardVoiceYes);
                    break;
                case MailingsProvider.ANSWER_STATUS_NOT_KNOW:
                    layout.check(R.id.partCardVoiceNotKnow);
                    break;
                case MailingsProvider.ANSWER_STATUS_NO:
                    layout.check(R.id.partCardVoiceNo);
                    break;
                case MailingsProvider.ANSWER_STATUS_NOT_RECOGNISED:
                    layout.check(R.id.partCardVoiceNotRecognized);
                    break;
                case MailingsProvider.ANSWER_STATUS_NOT_SEND:
                    layout.check(R.id.partCardVoiceNotAsked);
                    break;
                case MailingsProvider.ANSWER_STATUS_ERROR:
                    layout.check(R.id.partCardVoiceNotAsked);
                    break;
                case MailingsProvider.ANSWER_STATUS_SENT:
                    layout.check(R.id.partCardVoiceNoAnswer);
                    break;
                case MailingsProvider.ANSWER_STATUS_NOT_GET:
                    layout.check(R.id.partCardVoiceNoAnswer);
                    break;
            }

            // Set after the pre-selection, so the initial check does not write to the provider.
            layout.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(RadioGroup radioGroup, int checkedId) {
                    ContentValues values = new ContentValues();
                    switch (checkedId) {
                        case R.id.partCardVoiceYes:
                            values.put("answer_status", MailingsProvider.ANSWER_STATUS_YES);
                            break;
                        case R.id.partCardVoiceNo:
                            values.put("answer_status", MailingsProvider.ANSWER_STATUS_NO);
                            break;
                        case R.id.partCardVoiceNotKnow:
                            values.put("answer_status", MailingsProvider.ANSWER_STATUS_NOT_KNOW);
                            break;
                        case R.id.partCardVoiceNoAnswer:
                            // Choosing no answer also clears guests_voices.
                            values.put("answer_status", MailingsProvider.ANSWER_STATUS_NOT_GET);
                            values.put("guests_voices", 0);
                            break;
                        case R.id.partCardVoiceNotAsked:
                            values.put("answer_status", MailingsProvider.ANSWER_STATUS_NOT_SEND);
                            break;
                        case R.id.partCardVoiceNotRecognized:
                            values.put("answer_status", MailingsProvider.ANSWER_STATUS_NOT_RECOGNISED);
                            break;
                        default:
                            break;
                    }
                    // Writes the choice to the participant row by id and closes the dialog.
                    getSherlockActivity().getContentResolver().update(MailingsProvider.PARTICIPANTS_URI, values, "_id = ?", new String[]{Long.toString(id)});
                    dismiss();
                }
            });
            AlertDialog dialog = new AlertDialog.Builder(getSherlockActivity())
                .setTitle(getString(R.string.mailingEditAnswerDialogTitle) + " \"" + name + "\":")
                .setView(layout)
                .create();
            // A tap outside closes the dialog without changes.
            dialog.setCanceledOnTouchOutside(true);
            return dialog;
        }
    }

    /**
     * Диалог текста ответа
     *
     */
    public static class AnswerTextDialog extends SherlockDialogFragment {

        public static final String TAG = "AnswerTextDialog";

        private String answer;
        private String name;

        /**
         * Возвращает экземпляр класса AnswerTextDialog c аргументами
         * @param answer текст ответа
         * @param name имя участника
         * @return экземпляр класса AnswerTextDialog
         */
        public static AnswerTextDialog newInstance(String answer, String name) {
            AnswerTextDialog frag = new AnswerTextDialog();
            Bundle args = new Bundle();
            args.putString("answer", answer);
            args.putString("name", name);
            frag.setArguments(args);
            return frag;
        }

        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            // Defaults are used when the dialog has no arguments.
            name = "";
            answer = "";
            if(getArguments() != null) {
                name = getArguments().getString("name");
                answer = getArguments().getString("answer");
            }
            View view = View.inflate(getSherlockActivity(), R.layout.dialog_show_answer_text, null);
            ((TextView)view.findViewById(R.id.dialogAnsTextMessage)).setText(answer);
            // Opens DictionaryEditor in place of the editor, with Back returning here, and closes
            // the dialog.
            view.findViewById(R.id.dialogAnsTextEditDictionaries).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    getSherlockActivity().getSupportFragmentManager().beginTransaction()
                        .replace(R.id.fragmentsContainer, new DictionaryEditor(), "DictionaryEditor")
                        .addToBackStack("DictionaryEditor")
                        .commit();
                    dismiss();
                }
            });

            AlertDialog dialog = new AlertDialog.Builder(getSherlockActivity())
                .setTitle(getString(R.string.mailingEditAnswerDialogTitle) + " \"" + name + "\":")
                .setView(view)
                .create();
            // A tap outside closes the dialog.
            dialog.setCanceledOnTouchOutside(true);
            return dialog;
        }
    }
}
