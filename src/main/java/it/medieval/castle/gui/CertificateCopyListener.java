/*
 * Copies one certificate field to the system clipboard as plain text when a dialog button is
 * clicked, using the entry's key for the label and its value for the text.
 */
package it.medieval.castle.gui;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;

import java.util.Map;

/**
 * Used to handle clipboard copy.
 */

final class CertificateCopyListener 
	implements DialogInterface.OnClickListener 
{							
/*- Public members. --------------------------------------------------------*/
	
	final A_Certificate activity;
			
/*- Private members. -------------------------------------------------------*/
	
	private final Map.Entry entry;
	
/*- Public constructors. ---------------------------------------------------*/
	
	CertificateCopyListener(final A_Certificate activity, final Map.Entry entry) 
	{
		// The activity supplies both the clipboard system service and the resources that resolve
		// the label.
		this.activity = activity;
		// The key must be an Integer string resource id and the value a CharSequence, or the casts
		// in onClick throw ClassCastException.
		this.entry    = entry;
	}

/*- Public methods. --------------------------------------------------------*/
	
	/* (non-Javadoc)
	 * @see android.content.DialogInterface.OnClickListener#onClick(android.content.DialogInterface, int)
	 */
	
	@Override
	public final void onClick(DialogInterface dialog, int which) 
	{						    
		((ClipboardManager)this.activity.getSystemService(Context.CLIPBOARD_SERVICE)).setPrimaryClip(
		  ClipData.newPlainText(this.activity.getResources().getText((Integer)this.entry.getKey()),
		  (CharSequence)this.entry.getValue()));
	}
}
