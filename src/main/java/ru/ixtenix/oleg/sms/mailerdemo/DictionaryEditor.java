/*
 * A screen for viewing and editing three phrase dictionaries stored behind DICTIONARIES_URI. The
 * outer fragment hosts a ViewPager with one WordsList page per dictionary type. Each page loads
 * the rows of its type through a CursorLoader, and tapping a row opens an EditWord dialog filled
 * from that row. EditWord keeps the phrase, type and enabled flag in fields that follow the
 * widgets and survive recreation. On save it stores the phrase in a normalised form, updating the
 * row or inserting a new one after a duplicate check. The add menu item shows only a dialog
 * offering a store page.
 */
package ru.ixtenix.oleg.sms.mailerdemo;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.database.Cursor;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.support.v4.view.ViewPager;
import android.support.v4.widget.CursorAdapter;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.actionbarsherlock.app.SherlockDialogFragment;
import com.actionbarsherlock.app.SherlockFragment;
import com.actionbarsherlock.app.SherlockListFragment;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuInflater;
import com.actionbarsherlock.view.MenuItem;
import com.viewpagerindicator.TabPageIndicator;

public class DictionaryEditor extends SherlockFragment {
    public static final String TAG = "DictionaryEditor";

    private ViewPager pager;

    /**
     * These values are used as tab positions, spinner positions, loader ids and the stored "type"
     * column, so all four must keep this same numbering.
     */
    public static final int DICTIONARY_TYPE_NO = 0;
    public static final int DICTIONARY_TYPE_YES = 1;
    public static final int DICTIONARY_TYPE_NOT_KNOW = 2;
    /**
     * Index i holds the title of dictionary type i, so the order here must match the type
     * constants.
     */
    private String[] TABS;

    private static final int MENU_ADD = 0;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without this, onCreateOptionsMenu is not called for this fragment and the add item never
        // appears.
        setHasOptionsMenu(true);

        Resources r = getResources();
        TABS = new String[] {r.getString(R.string.dictionaryEditNoName)
                , r.getString(R.string.dictionaryEditYesName)
                , r.getString(R.string.dictionaryEditNotKnowName)};
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.dictionary_editor, container, false);

            TabPageIndicator indicator = (TabPageIndicator)view.findViewById(R.id.dictEditTabIndicator);
        pager = (ViewPager)view.findViewById(R.id.dictEditPager);
        // A limit of 3 covers all three pages, so none of them is destroyed and reloaded while the
        // user swipes between tabs.
        pager.setOffscreenPageLimit(3);

        // Pages are nested inside this fragment, so they are managed by the child fragment manager
        // rather than the activity's.
        DictionariesAdapter mAdapter = new DictionariesAdapter(getChildFragmentManager());
        pager.setAdapter(mAdapter);
        indicator.setViewPager(pager);

            getSherlockActivity().getSupportActionBar().setTitle(R.string.dictionaryEditTitle);
        return view;
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // The item id MENU_ADD is the value that onOptionsItemSelected switches on.
        menu.add(0, MENU_ADD, 1, R.string.dictionaryEditAddToDictionary)
                .setIcon(R.drawable.ic_menu_add)
                .setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM | MenuItem.SHOW_AS_ACTION_WITH_TEXT);
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public final boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case MENU_ADD:{
                // adding words is only offered in the full version
                AlertDialog.Builder alertbox = new AlertDialog.Builder(getSherlockActivity());
                alertbox.setTitle("Функция недоступна");
                alertbox.setMessage("Функция будет доступна в полной версии \"Организатор\".\n Перейти к установке?.");

                alertbox.setNeutralButton("Перейти"
                        , new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        // If no app handles the store's own URI scheme, startActivity throws. The
                        // same page is then opened as a web address, and that second call is not
                        // guarded.
                        try {
                            startActivity(new Intent(Intent.ACTION_VIEW
                                    , Uri.parse("market://details?id=ru.ixtenix.oleg.sms.mailer")));
                        } catch (Exception e) {
                            startActivity(new Intent(Intent.ACTION_VIEW
                                    , Uri.parse("https://play.google.com/store/apps/details?id=ru.ixtenix.oleg.sms.mailer")));
                    }
                    }
                });

                // The handler is empty because AlertDialog already dismisses itself when one of
                // its buttons is clicked.
                alertbox.setNegativeButton("Отмена"
                        , new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                    }
                });

                alertbox.show();
                break;
            }
        }

        return true;
    }

    /**
     * Page position equals dictionary type: position 1 builds a WordsList for DICTIONARY_TYPE_YES
     * and is titled TABS[1].
     */
    private class DictionariesAdapter extends FragmentPagerAdapter {

        public DictionariesAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public Fragment getItem(int position) {
            return WordsList.newInstance(position);
        }

        @Override
        public CharSequence getPageTitle(int position) {
            return TABS[position].toUpperCase();
        }

        @Override
        public int getCount() {
            return TABS.length;
        }
    }

    public static class WordsList extends SherlockListFragment implements LoaderManager.LoaderCallbacks<Cursor> {
        private WordsAdapter wordsAdapter;
        private int dictionaryType;

        /**
         * The type is kept in the arguments Bundle rather than a field, so it is still there when
         * the system recreates the fragment.
         */
        public static WordsList newInstance(int dictionaryType) {
            WordsList wordsList = new WordsList();
            Bundle args = new Bundle();
            args.putInt("dictionaryType", dictionaryType);
            wordsList.setArguments(args);
            return wordsList;
        }

        @Override
        public void onActivityCreated(Bundle savedInstanceState) {
            super.onActivityCreated(savedInstanceState);

            // Falls back to the "no" dictionary when the fragment has no arguments.
            dictionaryType = DICTIONARY_TYPE_NO;
            if (getArguments()!=null) {
                dictionaryType = getArguments().getInt("dictionaryType");
            }

            wordsAdapter = new WordsAdapter(getSherlockActivity(), null, false);

            setEmptyText(getResources().getString(R.string.dictionaryEditEmptyDictionary));
            // Shows the progress indicator until onLoadFinished reveals the list.
            setListShown(false);
            setListAdapter(wordsAdapter);

            // The loader lives in the activity's LoaderManager with the dictionary type as its id,
            // so the three pages use ids 0, 1 and 2 and do not collide. restartLoader drops any
            // earlier loader with that id and starts a fresh query bound to this instance's
            // callbacks.
            getSherlockActivity().getSupportLoaderManager().restartLoader(dictionaryType, null, this);
        }

        @Override
        public void onListItemClick(ListView l, View v, int position, long id) {
            // The id passed to onListItemClick comes from the cursor's _id column, so appending it
            // gives the URI of the tapped row.
            Uri uri = Uri.withAppendedPath(MailingsProvider.DICTIONARIES_URI
                    , Long.toString(id));
            Cursor cursor = getSherlockActivity().getContentResolver().query(uri
                    , new String[]{"name", "type", "use"}
                    , null
                    , null, null);

            // These defaults are used if the row is not found: an empty phrase in the current
            // page's dictionary, marked as used.
            int enabled = MailingsProvider.WORD_USED;
            int type = dictionaryType;
            String name = "";

            if (cursor.moveToFirst()){
                name = cursor.getString(0);
                type = cursor.getInt(1);
                enabled = cursor.getInt(2);
            }
            cursor.close();

            FragmentManager fm = getChildFragmentManager();
            // Passing the row's URI makes the dialog update that row instead of inserting a new
            // one.
            EditWord.newInstance(uri.toString(), name, type, enabled).show(fm, "EditWordDialog");
        }

        @Override
        public Loader<Cursor> onCreateLoader(int id, Bundle args) {
            // Column order matters: bindView reads the name at index 1 and the use flag at index
            // 2. CursorAdapter needs _id at index 0. Rows are sorted by name.
            return new CursorLoader(getSherlockActivity().getApplicationContext()
                    , MailingsProvider.DICTIONARIES_URI
                    , new String[] {"_id", "name", "use"}
                    , "type = ?"
                    , new String[] {Integer.toString(dictionaryType)}
                    , "name");
        }

        @Override
        public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
            if (data!=null){
                wordsAdapter.swapCursor(data);
            }
            // The reveal is animated only while the fragment is resumed; otherwise the list
            // appears at once.
            if (isResumed()) {
                setListShown(true);
            } else {
                setListShownNoAnimation(true);
            }
        }

        @Override
        public void onLoaderReset(Loader<Cursor> data) {
            // The adapter must stop referring to the cursor before the loader closes it.
            wordsAdapter.swapCursor(null);
        }

        @Override
        public void onDestroy() {
            super.onDestroy();
            // The loader belongs to the activity's LoaderManager, so it would outlive this page
            // unless it is destroyed here.
            getSherlockActivity().getSupportLoaderManager().destroyLoader(dictionaryType);
        }

        private class WordsAdapter extends CursorAdapter {
            private Context mContext;

            public WordsAdapter(Context context, Cursor c, boolean autoRequery) {
                super(context, c, autoRequery);
                mContext = context;
            }

            @Override
            public View newView(Context context, Cursor cursor, ViewGroup viewGroup) {
                TextView textView = new TextView(mContext);
                textView.setLayoutParams(new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT
                        , AbsListView.LayoutParams.WRAP_CONTENT));
                textView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 20);
                textView.setPadding(10, 10, 10, 10);
                return textView;
            }

            @Override
            public void bindView(View view, Context context, Cursor cursor) {
                // Rows alternate by cursor position: row 0 gets the dark colour, row 1 the light
                // one, row 2 dark again.
                if (cursor.getPosition()%2 == 0) {
                    view.setBackgroundColor(getResources().getColor(R.color.darkRow));
                }
                else {
                    view.setBackgroundColor(getResources().getColor(R.color.lightRow));
                }
                ((TextView)view).setText(cursor.getString(1));
                // disabled words are greyed out
                if (cursor.getInt(2) == MailingsProvider.WORD_USED) {
                    ((TextView) view).setTextColor(Color.WHITE);
                }
                else {
                    ((TextView) view).setTextColor(Color.GRAY);
                }
            }
        }
    }

    /**
     * A dialog for editing one dictionary phrase. The uri, name, type and enabled fields are the
     * single source for both saving and onSaveInstanceState.
     */
    public static class EditWord extends SherlockDialogFragment {
        private Uri uri;
        private String name;
        private int type;
        private int enabled;

        public static EditWord newInstance(String uri, String name, int type, int enabled) {
            EditWord editWord = new EditWord();
            Bundle args = new Bundle();
            args.putString("uri", uri);
            args.putString("name", name);
            args.putInt("type", type);
            args.putInt("enabled", enabled);
            editWord.setArguments(args);
            return editWord;
        }

        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            super.onCreateDialog(savedInstanceState);

            // Saved state is used only when all four keys are present. Otherwise the arguments are
            // used, and if those are missing too, the defaults describe a new phrase.
            if (savedInstanceState!=null
                    && savedInstanceState.containsKey("uri")
                    && savedInstanceState.containsKey("name")
                    && savedInstanceState.containsKey("type")
                    && savedInstanceState.containsKey("enabled")){
                uri = Uri.parse(savedInstanceState.getString("uri"));
                name = savedInstanceState.getString("name");
                type = savedInstanceState.getInt("type");
                enabled = savedInstanceState.getInt("enabled");
            }
            else {
                // Uri.EMPTY marks a phrase that has no row yet; the save handler checks for it to
                // choose insert over update.
                uri = Uri.EMPTY;
                name = "";
                type = DICTIONARY_TYPE_NO;
                enabled = MailingsProvider.WORD_USED;

                if (getArguments() != null){
                    Bundle args = getArguments();
                    uri = Uri.parse(args.getString("uri"));
                    name = args.getString("name");
                    type = args.getInt("type");
                    enabled = args.getInt("enabled");
                }
            }

            View view = View.inflate(getSherlockActivity(), R.layout.dialog_edit_word, null);
            final EditText phrase = (EditText) (view.findViewById(R.id.dialogEditWordPhrase));
            final Spinner dictSelect = (Spinner) view.findViewById(R.id.dialogEditWordDictSelect);
            final CheckBox use = (CheckBox) view.findViewById(R.id.dialogEditWordEnabled);
            final Resources r = getResources();

            phrase.setText(name);
            // The spinner entries follow the type constants, so a spinner position can be stored
            // directly as a type.
            String[] dicts = {
                    r.getString(R.string.dictionaryEditNoName)
                    , r.getString(R.string.dictionaryEditYesName)
                    , r.getString(R.string.dictionaryEditNotKnowName)};

            ArrayAdapter<CharSequence> dictSelectAdapter = new ArrayAdapter<CharSequence>(getSherlockActivity(), android.R.layout.simple_spinner_item, dicts);
            dictSelectAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
            dictSelect.setAdapter(dictSelectAdapter);
            // Passing true animates the spinner to the preselected dictionary.
            dictSelect.setSelection(type, true);

            dictSelect.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                @Override
                public void onItemSelected(AdapterView<?> adapterView, View view, int position, long l) {
                    // The selected position becomes the type that will be saved.
                    type = position;
                }

                @Override
                public void onNothingSelected(AdapterView<?> adapterView) {
                }
            });

            // The box is ticked only for WORD_USED. Each click maps the new checked state back to
            // WORD_USED or WORD_NOT_USED.
            use.setChecked(enabled==MailingsProvider.WORD_USED);
            use.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    enabled = ((CheckBox) view).isChecked() ? MailingsProvider.WORD_USED : MailingsProvider.WORD_NOT_USED;
                }
            });

            AlertDialog.Builder builder = new AlertDialog.Builder(getSherlockActivity());
            builder.setView(view)
                    .setCancelable(true)
                    .setTitle(R.string.dictionaryEditDialogTitle)
                    .setPositiveButton(R.string.dictionaryEditDialogSave, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            ContentResolver cr = getSherlockActivity().getContentResolver();
                            // Every save path stores the phrase lowercased, trimmed and with each
                            // run of whitespace collapsed to one space, so "  Big   Cat " becomes
                            // "big cat". The duplicate check searches for that same form. An empty
                            // URI takes the insert path.
                            if (uri.equals(Uri.EMPTY)) {
                                // a new phrase must not already be in any dictionary
                                Cursor cursor = cr.query(MailingsProvider.DICTIONARIES_URI
                                        , new String[] {"type"}
                                        , "name = ?"
                                        , new String[] {name.toLowerCase().trim().replaceAll("\\s+", " ")}
                                        , null);
                                // The existing row's type indexes the spinner entries to name its
                                // dictionary: a type of 1 names the second entry. In that case
                                // nothing is inserted.
                                if (cursor.moveToFirst()) {
                                    String message = r.getString(R.string.dictionaryEditDialogExist)
                                            + " \"" + dictSelect.getItemAtPosition(cursor.getInt(0)) + "\"";
                                    Toast.makeText(getSherlockActivity(), message, Toast.LENGTH_LONG).show();
                                }
                                else {
                                    ContentValues values = new ContentValues();
                                    values.put("name", name.toLowerCase().trim().replaceAll("\\s+", " "));
                                    values.put("type", type);
                                    values.put("use", enabled);
                                    cr.insert(MailingsProvider.DICTIONARIES_URI, values);
                                    dismiss();
                                }
                                cursor.close();
                            } else {
                                // An existing row is rewritten through its own URI, and this path
                                // does no duplicate check.
                                ContentValues values = new ContentValues();
                                values.put("name", name.toLowerCase().trim().replaceAll("\\s+", " "));
                                values.put("type", type);
                                values.put("use", enabled);
                                cr.update(uri, values, null, null);
                                dismiss();
                            }
                        }
                    })
                    .setNeutralButton(R.string.dictionaryEditDialogCancel, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.cancel();
                        }
                    });
            // The dialog is created before the text watcher is added so the watcher can reach the
            // dialog's positive button.
            final AlertDialog dialog = builder.create();

            phrase.addTextChangedListener(new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence charSequence, int i, int i2, int i3) {
                }
                @Override
                public void onTextChanged(CharSequence charSequence, int i, int i2, int i3) {
                }
                @Override
                public void afterTextChanged(Editable editable) {
                    // The name field follows every edit. A phrase made only of spaces disables
                    // saving.
                    name = phrase.getText().toString();
                    if (name.replace(" ", "").equals("")) {
                        dialog.getButton(AlertDialog.BUTTON_POSITIVE).setEnabled(false);
                    } else {
                        dialog.getButton(AlertDialog.BUTTON_POSITIVE).setEnabled(true);
                    }
                }
            });

            return dialog;
        }

        @Override
        public void onResume() {
            super.onResume();
            // AlertDialog buttons exist only once the dialog is shown, and the watcher fires only
            // on edits. So the save button for an initially blank phrase is disabled here.
            if (name.replace(" ", "").equals("")) {
                ((AlertDialog) getDialog()).getButton(AlertDialog.BUTTON_POSITIVE).setEnabled(false);
            }
        }

        @Override
        public void onSaveInstanceState(Bundle savedInstanceState) {
            // The keys written here are the ones onCreateDialog checks before restoring.
            savedInstanceState.putString("uri", uri.toString());
            savedInstanceState.putString("name", name);
            savedInstanceState.putInt("type", type);
            savedInstanceState.putInt("enabled", enabled);
        }
    }
}
