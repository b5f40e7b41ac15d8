/*
 * Drives the dictionary editor from the app's menu and checks the screen against the provider's
 * dictionaries table. Each test starts the activity and opens the editor with menu item 2. It then
 * reads either the word lists of the editor's pager tabs or rows of the provider. Both tests rely
 * on the seeded data: twelve phrases spread over three tabs.
 */
package ru.ixtenix.oleg.sms.mailerdemo;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.viewpagerindicator.TabPageIndicator;

import org.junit.Test;

public class DictionaryEditorTest extends AppTestBase {

	private ListView tab(int position) {
		// The word list is looked up through the editor's child fragment manager, under the tag a
		// FragmentPagerAdapter gives its pages (pager id and position). A page the pager has not
		// created yet gives null here.
		Fragment editor = activity.getSupportFragmentManager().findFragmentByTag(DictionaryEditor.TAG);
		Fragment words = editor.getChildFragmentManager()
				.findFragmentByTag("android:switcher:" + R.id.dictEditPager + ":" + position);
		return ((DictionaryEditor.WordsList) words).getListView();
	}

	private static String words(ListView list) {
		StringBuilder words = new StringBuilder();
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			words.append(((TextView) list.getAdapter().getView(i, null, list)).getText()).append(';');
		}
		return words.toString();
	}

	/** J22: three dictionaries of phrases; a tapped phrase is edited and saved. */
	@Test
	public void editAPhrase() {
		start();
		menu(2); // dictionaries
		assertEquals("Словари", activity.getSupportActionBar().getTitle());
		assertEquals("нет;нет, нет;нет, нет, нет;нет, нет, нет, нет;", words(tab(0)));
		assertEquals("да;да, да;да, да, да;да, да, да, да;", words(tab(1)));
		// The first two tabs hold four phrases each, so the twelve rows leave four for the third
		// tab.
		assertEquals(12, tab(0).getAdapter().getCount() + tab(1).getAdapter().getCount() + tab(2).getAdapter().getCount());

		ListView yes = tab(1);
		// Clicking position 1 of the second tab, with its adapter id, opens the edit dialog for
		// "да, да".
		yes.performItemClick(yes.getAdapter().getView(1, null, yes), 1, yes.getAdapter().getItemId(1));
		settle();
		View form = shadowOf(dialog()).getView();
		assertEquals("да, да", ((EditText) form.findViewById(R.id.dialogEditWordPhrase)).getText().toString());
		((EditText) form.findViewById(R.id.dialogEditWordPhrase)).setText("  Конечно  да ");
		((Spinner) form.findViewById(R.id.dialogEditWordDictSelect)).setSelection(2);
		// The click switches the enabled check box off, and the provider stores that as use 0.
		form.findViewById(R.id.dialogEditWordEnabled).performClick();
		settle();
		press(AlertDialog.BUTTON_POSITIVE);
		// The typed "  Конечно  да " is stored trimmed, lower-cased and with a single inner space,
		// so the query finds it as 'конечно да'. Spinner position 2 is stored as type 2.
		assertEquals("2", value(MailingsProvider.DICTIONARIES_URI, "type", "name = 'конечно да'"));
		assertEquals("0", value(MailingsProvider.DICTIONARIES_URI, "use", "name = 'конечно да'"));
		// The moved phrase no longer shows in the second tab, which keeps three rows.
		assertEquals("да;да, да, да;да, да, да, да;", words(tab(1)));
	}

	/** J3 in the dictionaries: adding a phrase is for the full version only. */
	@Test
	public void addingAPhraseIsOnlyInTheFullVersion() {
		start();
		menu(2);
		menu(0); // add
		assertEquals("Функция недоступна", shadowOf(dialog()).getTitle());
		press(AlertDialog.BUTTON_NEGATIVE);
		// The refused add leaves the count at the twelve seeded phrases.
		assertEquals("12", value(MailingsProvider.DICTIONARIES_URI, "COUNT(*)", null));
	}
}
