/*
 * Shows the entries of the "hostinfo" extra as tappable key/value rows and asks the user to
 * accept, reject or cancel. It finishes with result RESULT_FIRST_USER, +1 or +2 respectively. Keys
 * are string resource ids and values are text. Tapping a value opens a message dialog offering to
 * copy that entry to the clipboard. There is no expiry check here, so all three buttons are
 * enabled together.
 */
package it.medieval.castle.gui;

import it.medieval.castle.R;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.TableLayout;
import android.widget.TextView;

import it.medieval.castle.gui.dialog.DialogButtons;
import it.medieval.castle.gui.dialog.MessageDialog;

import java.util.ArrayList;
import java.util.Map;

public final class A_CertificateSFTP
	extends A_ThemeActivity
	implements View.OnClickListener {

	// Private fields
	private Button acceptButton;
	private Button rejectButton;
	private Button cancelButton;

	@SuppressWarnings("unchecked")
	@Override
	public final void onClick(final View v) {
		// Tagged value views are tested before the buttons; no tag is set on the buttons here.
		if (v.getTag() instanceof Map.Entry) {
			final Map.Entry<Integer, String> entry = (Map.Entry<Integer, String>)v.getTag();
			final DialogButtons dlgBtns = new DialogButtons();
			dlgBtns.setPositiveButton(R.string.btCopyClipboard, new CertificateSftpCopyListener(this, entry));
			MessageDialog.showDialog(this, entry.getKey(), entry.getValue(), R.drawable.mb_warning_icon, dlgBtns);

		} else if (v == acceptButton) {
			// With RESULT_FIRST_USER equal to 1, accept returns 1, reject 2 and cancel 3, the same
			// codes as the certificate dialog.
			setResult(RESULT_FIRST_USER);
			finish();			

		} else if (v == rejectButton) {
			setResult(RESULT_FIRST_USER + 1);
			finish();

		} else if (v == cancelButton) {
			setResult(RESULT_FIRST_USER + 2);
			finish();
		}
	}

	@Override
	protected final void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Show title bar as icon only
		requestWindowFeature(Window.FEATURE_LEFT_ICON);		

		// Parse intent extras
		final Intent intent = getIntent();

		@SuppressWarnings("unchecked")
		final ArrayList<Map.Entry<Integer, String>> vi = 
		(ArrayList<Map.Entry<Integer, String>>)intent.getSerializableExtra("hostinfo");

		// Get controls and set layout
		setContentView(R.layout.activity_dialog_certsftp);
		getWindow().setFeatureDrawableResource(Window.FEATURE_LEFT_ICON, R.drawable.unselected_certdsa);
		
		// The table is looked up by a literal id rather than an R constant; if no such view
		// exists, the null check below leaves the dialog without rows.
		final TableLayout vitable = (TableLayout)findViewById(2131230755);
		acceptButton = (Button)findViewById(R.id.defButtonRight);
		rejectButton = (Button)findViewById(R.id.defButtonMiddle);
		cancelButton = (Button)findViewById(R.id.defButtonLeft);

		// Setup buttons
		acceptButton.setText(R.string.btCertificateAccept);
		rejectButton.setText(R.string.btCertificateReject);
		cancelButton.setText(R.string.btCertificateCancel);

		acceptButton.setVisibility(View.VISIBLE);
		rejectButton.setVisibility(View.VISIBLE);
		cancelButton.setVisibility(View.VISIBLE);

		acceptButton.setOnClickListener(this);
		rejectButton.setOnClickListener(this);
		cancelButton.setOnClickListener(this);

		// Layout inflater to create rows
		final LayoutInflater inflater = (LayoutInflater)getSystemService(LAYOUT_INFLATER_SERVICE);

		// Populate table layouts
		// Host info
		if (null != vitable) {
			if (null != vi) {
				for (Map.Entry<Integer, String> pair: vi) {
					if (pair != null) {
						final View table = inflater.inflate(R.layout.ui_info_row, vitable, false);
						final TextView  tvKey = (TextView)table.findViewById(R.id.ui_info_key);
						final TextView  tvVal = (TextView)table.findViewById(R.id.ui_info_val);
						tvVal.setTag(pair);
						tvKey.setText(pair.getKey());
						tvVal.setText(pair.getValue());
						tvVal.setOnClickListener(this);

						vitable.addView(table);
					}
				}
			}
		}
	}
}
