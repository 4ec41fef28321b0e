package it.medieval.castle.gui;

import android.text.Editable;
import android.text.TextWatcher;

/**
 * Update buttons according to the port text field
 */
final class PortTextWatcher implements TextWatcher
{
    /// Parent dialog
    final FtpServerEditDialog owner;
    /// Last text field
    private CharSequence lastText;
    
    /**
     * Construct the port text watcher
     * 
     * @param parent
     *            dialog that owns this handler
     */
    PortTextWatcher(final FtpServerEditDialog parent)
    {
        // lastText is set in beforeTextChanged. afterTextChanged compares against it, so a setText
        // with identical text leaves portEdited alone.
        this.owner = parent;
    }
    
    /**
     * {@inheritDoc}
     */
    @Override
    public final void afterTextChanged(final Editable editable)
    {
        // If the string was changed, perform port change detection
        if (!editable.toString().equals(this.lastText))
        {
            // Fetch current port number
            int portNumber = -1;
            try
            {
                // The flag is recomputed on every real change, so typing the default back clears
                // it. With position 0, "2121" or an empty field marks the port edited and "21"
                // clears it; with position 1 the default is 990.
                portNumber = Integer.parseInt(editable.toString());
            }
            catch(Throwable th)
            {
                // Assume the port number is invalid and so ignore parse exceptions
            }
            
            // The port counts as edited if it's invalid or not the default port (990 for the first protocol, else 21)
            this.owner.portEdited = (portNumber <= 0
                    || (this.owner.protocolSpinner.getSelectedItemPosition() != 1 && portNumber != 21)
                    || (this.owner.protocolSpinner.getSelectedItemPosition() == 1 && portNumber != 990));
        }
    }
    
    /**
     * {@inheritDoc}
     */
    @Override
    public final void beforeTextChanged(final CharSequence s, final int start, final int count, final int after)
    {
        // Remember the previous text
        this.lastText = s.toString();
    }
    
    /**
     * {@inheritDoc}
     */
    @Override
    public final void onTextChanged(final CharSequence s, final int start, final int before, final int count)
    {
        // Update buttons according to the entered text
        this.owner.updateSaveButtons(null, s);
    }
}
