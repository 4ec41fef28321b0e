package it.medieval.castle.gui.search;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Fragment;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.RadioGroup;
import android.widget.SeekBar;
import android.widget.TabHost;
import android.widget.TextView;

import it.medieval.castle.R;
import it.medieval.castle.cache.ItemType;
import it.medieval.castle.category.store.ResourceCache;
import it.medieval.castle.gui.MainScreens;
import it.medieval.castle.search.NameMatchType;
import it.medieval.castle.search.SearchOptions;
import it.medieval.castle.search.SearchOptionsList;

import java.io.Serializable;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SearchDialogTest {

	/** The page that opens the dialog, as the file page does with request 0. */
	public static final class Page extends Fragment implements SearchListener {
		String options;

		@Override
		public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle state) {
			return new View(inflater.getContext());
		}

		@Override
		public void onSearch(Serializable tags, String optionsText, boolean books, boolean advanced, int request) {
			options = optionsText;
		}
	}

	private static void click(View view) {
		view.performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void theOptionsSetInTheDialogReachTheSearch() {
		final Activity activity = Robolectric.setupActivity(Activity.class);
		ResourceCache.init(activity);
		final Page page = new Page();
		activity.getFragmentManager().beginTransaction().add(android.R.id.content, page).commitNow();
		SearchDialog.newInstance(null, null, null, null, Boolean.TRUE).showWithTargetAndCode(activity.getFragmentManager(), page, 0);
		final AlertDialog search = MainScreens.latestDialog();

		((EditText) search.findViewById(R.id.searchDialogKeyword)).setText("report");
		((CheckBox) search.findViewById(R.id.searchDialogItemsFolders)).setChecked(false);
		((CheckBox) search.findViewById(R.id.searchDialogItemsFiles)).setChecked(true);

		click(search.findViewById(R.id.searchDialogType));
		final AlertDialog type = MainScreens.latestDialog();
		final ListView choices = type.getListView();
		choices.performItemClick(choices.getChildAt(1), 1, 1);
		click(type.getButton(DialogInterface.BUTTON_POSITIVE));

		// smallest size: the slider dialog opened on the size row writes the smallest size
		click(search.findViewById(R.id.searchDialogStartDate));
		final AlertDialog size = MainScreens.latestDialog();
		((SeekBar) size.findViewById(R.id.search_size_seekbar)).setProgress(2000);
		click(size.getButton(DialogInterface.BUTTON_POSITIVE));

		// earliest date: the date dialog opened on the first date row writes the earliest date
		click(search.findViewById(R.id.searchDialogMinSize));
		final AlertDialog date = MainScreens.latestDialog();
		((TabHost) date.findViewById(android.R.id.tabhost)).setCurrentTabByTag("relative");
		((RadioGroup) date.findViewById(R.id.date_option)).check(R.id.date_beginning);
		click(date.getButton(DialogInterface.BUTTON_POSITIVE));
		assertFalse(((TextView) search.findViewById(R.id.searchDialogMinSize)).getText().toString().isEmpty());

		click(search.getButton(DialogInterface.BUTTON_POSITIVE));
		assertNotNull(page.options);
		final SearchOptions options = (SearchOptions) SearchOptionsList.fromJsonText(page.options).get(0);
		assertEquals("report", options.getNameRegex());
		assertEquals(NameMatchType.SNT_CASESENSITIVE, options.getNameType());
		assertTrue(options.getItemTypes().contains(ItemType.IT_FILE));
		assertFalse(options.getItemTypes().contains(ItemType.IT_PATH));
		assertTrue(options.getSizeMin() > 0);
		assertEquals(-1L, options.getDateMin());
		assertEquals(0L, options.getDateMax());
	}
}
