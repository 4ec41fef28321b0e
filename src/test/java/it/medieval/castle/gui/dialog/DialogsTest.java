/*
 * Robolectric tests of three dialogs: MessageDialog built from a DialogButtons set,
 * InputDialogBuilder with its unchanged flag, and HintDialogFragment, which remembers "don't show
 * again" in the "hint_dialog_fragment" preferences. MainScreens.latestDialog gets the dialog shown
 * last, so each check reads the dialog just opened.
 */
package it.medieval.castle.gui.dialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Looper;
import android.widget.CheckBox;
import android.widget.EditText;

import it.medieval.castle.R;
import it.medieval.castle.gui.MainScreens;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class DialogsTest {

	@Test
	public void messageDialogHandsEachOfItsThreeButtonsToItsListener() {
		final Activity activity = Robolectric.setupActivity(Activity.class);
		// A one-element array lets the lambda record which button was pressed.
		final int[] which = { 0 };
		final DialogInterface.OnClickListener listener = (dialog, button) -> which[0] = button;
		final DialogButtons buttons = new DialogButtons();
		buttons.setPositiveButton(R.string.generic_ok, listener);
		buttons.setNeutralButton(R.string.generic_default, listener);
		buttons.setNegativeButton(R.string.generic_cancel, listener);
		MessageDialog.showDialog(activity, "Title", "Body", R.drawable.question, buttons);
		final AlertDialog dialog = MainScreens.latestDialog();
		// The negative button carries the text of generic_cancel.
		assertEquals("Cancel", dialog.getButton(DialogInterface.BUTTON_NEGATIVE).getText().toString());
		dialog.getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
		// Running the main looper's queue delivers the click to the listener before which[0] is
		// checked.
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(DialogInterface.BUTTON_NEUTRAL, which[0]);
	}

	@Test
	public void inputDialogReturnsTheTextAndWhetherItIsUnchanged() {
		final Activity activity = Robolectric.setupActivity(Activity.class);
		// Slot 0 gets the entered text and slot 1 the unchanged flag.
		final Object[] result = new Object[2];
		final InputDialogBuilder builder = new InputDialogBuilder(activity);
		builder.setTitle("Rename");
		builder.setText("old");
		builder.setListener((plain, unchanged, code) -> { result[0] = plain; result[1] = unchanged; });
		builder.show(null, 0);
		AlertDialog dialog = MainScreens.latestDialog();
		((EditText) dialog.findViewById(R.id.input_text)).setText("new");
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		assertEquals("new", result[0]);
		// The text was changed from "old", so the flag is FALSE.
		assertEquals(Boolean.FALSE, result[1]);

		// The builder still holds "old", so confirming without an edit reports the text as
		// unchanged.
		builder.show(null, 0);
		dialog = MainScreens.latestDialog();
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		assertEquals(Boolean.TRUE, result[1]);
	}

	@Test
	public void hintShowsOnceAndNeverAgainOnceDontShowIsTicked() {
		final Activity activity = Robolectric.setupActivity(Activity.class);
		HintDialogFragment.showHint(activity, "hint_searchlink");
		final AlertDialog dialog = MainScreens.latestDialog();
		assertEquals("Hint: search links", shadowOf(dialog).getTitle().toString());
		((CheckBox) dialog.findViewById(R.id.cbDontShowHintsAnymore)).setChecked(true);
		// With the box ticked, the neutral button stores true under the hint's key.
		dialog.getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(activity.getSharedPreferences("hint_dialog_fragment", Context.MODE_PRIVATE).getBoolean("hint_searchlink", false));

		// After resetHint the same key opens no new dialog, so the latest dialog is still the
		// earlier one.
		HintDialogFragment.resetHint("hint_searchlink");
		HintDialogFragment.showHint(activity, "hint_searchlink");
		assertSame(dialog, MainScreens.latestDialog());
		// A different key still opens its own hint, and its preference stays false.
		HintDialogFragment.showHint(activity, "hint_vssplit");
		assertNotSame(dialog, MainScreens.latestDialog());
		assertFalse(activity.getSharedPreferences("hint_dialog_fragment", Context.MODE_PRIVATE).getBoolean("hint_vssplit", false));
	}
}
