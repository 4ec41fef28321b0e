/*
 * Shows certificate, subject and issuer details as key/value rows in three tables and lets the
 * user accept, reject or cancel. Each choice ends the activity with its own result code. Each
 * table is filled from a serializable list of entries whose keys are string resource ids and whose
 * values are text. Tapping any value opens a message dialog with a copy-to-clipboard button for
 * that entry. When the "expired" extra is true, a warning row and a check control are added, and
 * accept and reject stay disabled until it is checked.
 */
package it.medieval.castle.gui;

import it.medieval.castle.R;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.TableLayout;
import android.widget.TextView;

import it.medieval.castle.gui.dialog.DialogButtons;
import it.medieval.castle.gui.dialog.MessageDialog;

import java.util.AbstractMap;
import java.util.ArrayList;
import java.util.Map;

public final class A_Certificate
	extends A_ThemeActivity
	implements View.OnClickListener, CompoundButton.OnCheckedChangeListener {
	
	// Private fields
	private Button acceptButton;
	private Button rejectButton;
	private Button cancelButton;

	/**
	 * Value view of the expired warning row; it stays null unless the expired rows were built,
	 * hence the null check in onCheckedChanged.
	 */
	private TextView expiredLabel;
	/**
	 * Copied from the "expired" extra, default false; when false, check changes have no effect.
	 */
	private boolean expired;

	@Override
	public final void onCheckedChanged(final CompoundButton buttonView, final boolean isChecked) {
		// Checking colours the warning green and enables accept and reject; unchecking turns it
		// red and disables both again. Cancel is never affected, so the user can always leave.
		if (expired) {
			if (expiredLabel != null) {
				expiredLabel.setTextColor(isChecked ? 0xff00cc00 : 0xffee0000);
			}
			if (acceptButton != null) {
				acceptButton.setEnabled(isChecked);
			}
			if (rejectButton != null) {
				rejectButton.setEnabled(isChecked);
			}
		}
	}

	@SuppressWarnings("unchecked")
	@Override
	public final void onClick(final View v) {
		// Value views carry their entry as a tag and are tested before the buttons, so a tap on a
		// row opens the detail dialog with that entry's key and value.
		if (v.getTag() instanceof Map.Entry) {
			final Map.Entry<Integer, String> entry = (Map.Entry<Integer, String>)v.getTag();
			final DialogButtons dlgBtns = new DialogButtons();
			dlgBtns.setPositiveButton(R.string.btCopyClipboard, new CertificateCopyListener(this, entry));
			MessageDialog.showDialog(this, entry.getKey(), entry.getValue(), R.drawable.mb_warning_icon, dlgBtns);
			
		} else if (v == acceptButton) {
			// Accept returns RESULT_FIRST_USER, reject +1 and cancel +2, which is 1, 2 and 3; the
			// caller tells the choices apart by these values.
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
				
		// A missing extra gives null here, and the matching table is then left without data rows.
		@SuppressWarnings("unchecked")
		final ArrayList<Map.Entry<Integer, String>> vc = 
		(ArrayList<Map.Entry<Integer, String>>)intent.getSerializableExtra("cert");

		@SuppressWarnings("unchecked")
		final ArrayList<Map.Entry<Integer, String>> vs = 
		(ArrayList<Map.Entry<Integer, String>>)intent.getSerializableExtra("subject");

		@SuppressWarnings("unchecked")
		final ArrayList<Map.Entry<Integer, String>> vi = 
		(ArrayList<Map.Entry<Integer, String>>)intent.getSerializableExtra("issuer");
		
		expired = intent.getBooleanExtra("expired", false);
		
		// Get controls and set layout
		setContentView(R.layout.activity_dialog_certificate);
		getWindow().setFeatureDrawableResource(Window.FEATURE_LEFT_ICON, R.drawable.unselected_certdsa);

		final TableLayout vctable = (TableLayout)findViewById(R.id.vcTable);
		final TableLayout vstable = (TableLayout)findViewById(R.id.vsTable);
		final TableLayout vitable = (TableLayout)findViewById(R.id.viTable);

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
		// Certificate
		if (null != vctable) {
			if (null != vc) {
				for (Map.Entry<Integer, String> pair: vc) {
					if (pair != null) {
						final View table = inflater.inflate(R.layout.ui_info_row, vctable, false);
						final TextView  tvKey = (TextView)table.findViewById(R.id.ui_info_key);
						final TextView  tvVal = (TextView)table.findViewById(R.id.ui_info_val);
						// The tag lets onClick recognise a value tap and show that entry's
						// details.
						tvVal.setTag(pair);
						tvKey.setText(pair.getKey());
						tvVal.setText(pair.getValue());
						tvVal.setOnClickListener(this);
						
						vctable.addView(table);
					}
				}
			}
		}
				
		// Subject
		if (null != vstable) {
			if (null != vs) {
				for (Map.Entry<Integer, String> pair: vs) {
					if (pair != null) {
						final View table = inflater.inflate(R.layout.ui_info_row, vstable, false);
						final TextView  tvKey = (TextView)table.findViewById(R.id.ui_info_key);
						final TextView  tvVal = (TextView)table.findViewById(R.id.ui_info_val);
						tvVal.setTag(pair);
						tvKey.setText(pair.getKey());
						tvVal.setText(pair.getValue());
						tvVal.setOnClickListener(this);
						
						vstable.addView(table);
					}
				}
			}
		}
		
		// Issuer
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
			
		// Add expired row if needed
		if (expired) {
			// Add expired row message
			
			final Resources resources = getResources();
			// The expired row is built with createRow, using the title resource as key and the
			// resolved warning text as value, so it is tappable like any other row.
			final String label = resources.getString(R.string.txCertificateExpired);					
			final View	expiredRow = createRow(inflater, vctable, 
					new AbstractMap.SimpleEntry<Integer, String>(R.string.txCertExMessageTitle, label));
			
			// Kept so onCheckedChanged can recolour it; it starts red (0xffee0000) to match the
			// unchecked colour used there.
			expiredLabel = (TextView)expiredRow.findViewById(R.id.ui_info_val);
			expiredLabel.setTypeface(null, android.graphics.Typeface.BOLD);
			expiredLabel.setTextColor(0xffee0000);
			
			// Add expired row check
			final View expiredCheckRow = inflater.inflate(R.layout.ui_accept_check, vctable, false);
			// The check control comes from its own inflated row; its changes drive
			// onCheckedChanged.
			final CompoundButton expiredCheck = (CompoundButton)expiredCheckRow.findViewById(R.id.ui_expired_accept);
			expiredCheck.setOnCheckedChangeListener(this);
			
			// Add rows
			vctable.addView(expiredRow);
			vctable.addView(expiredCheckRow);
			
			// Disable buttons
			acceptButton.setEnabled(false);
			// Accept and reject stay disabled until onCheckedChanged receives a checked state.
			rejectButton.setEnabled(false);
		} // End expired row handling
	}
	
	/**
	 * Builds one info row the same way as the table loops do: key resource into the key view, and
	 * value text, entry tag and this click listener onto the value view. The caller adds the
	 * returned row to a table.
	 */
	private final View createRow(
			final LayoutInflater inflater, final TableLayout vctable, final Map.Entry<Integer, String> pair) {
		final View table = inflater.inflate(R.layout.ui_info_row, vctable, false);
		final TextView  tvKey = (TextView)table.findViewById(R.id.ui_info_key);
		final TextView  tvVal = (TextView)table.findViewById(R.id.ui_info_val);
		tvVal.setTag(pair);
		tvKey.setText(pair.getKey());
		tvVal.setText(pair.getValue());
		tvVal.setOnClickListener(this);
		return table;
	}
}
