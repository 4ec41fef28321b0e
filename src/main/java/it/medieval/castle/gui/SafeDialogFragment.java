package it.medieval.castle.gui;

import android.app.DialogFragment;
import android.app.Fragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;

/**
 * Showing a dialog never throws; any failure is swallowed and the dialog simply is not shown.
 */
public class SafeDialogFragment extends DialogFragment {
	
	public final void showDialog(FragmentManager host) {
		// The class name is the tag, so every instance of one dialog class shares a tag.
		show(host, getClass().getName());
	}
	
	/**
	 * Closes a dialog whose data is gone, such as one restored after the process ended: it is
	 * removed without onCreateDialog being called.
	 */
	protected final void dismissUnbuilt() {
		setShowsDialog(false);
		dismissAllowingStateLoss();
	}
	
	public final void showWithTarget(FragmentManager host, Fragment targetFragment) {
		setTargetFragment(targetFragment, 0);
		showDialog(host);
	}
	
	public final void showWithTargetAndCode(FragmentManager host, Fragment targetFragment, int requestCode) {
		setTargetFragment(targetFragment, requestCode);
		showDialog(host);
	}
	
	/* (non-Javadoc)
	 * @see android.app.DialogFragment#show(android.app.FragmentTransaction, java.lang.String)
	 */
	@Override
	public final int show(FragmentTransaction transaction, String tag) {
		// Returns -1 instead of a back stack id when showing fails.
		int result = -1;
		try {
			result = super.show(transaction, tag);
		} catch (Throwable thr) {
			// NO OP
		}
		return result;
	}
	
	/* (non-Javadoc)
	 * @see android.app.DialogFragment#show(android.app.FragmentManager, java.lang.String)
	 */
	@Override
	public final void show(FragmentManager host, String tag) {
		try {
			super.show(host, tag);
		} catch (Throwable thr) {
			// NO OP
		}
	}
	
}
