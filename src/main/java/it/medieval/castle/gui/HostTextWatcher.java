package it.medieval.castle.gui;

import android.text.Editable;
import android.text.TextWatcher;

/**
 * Update buttons according to the host text field
 */
final class HostTextWatcher implements TextWatcher
{
    /// Parent dialog
    final FtpServerEditDialog owner;
    
    /**
     * Construct the host text watcher
     * 
     * @param parent
     *            dialog that owns this handler
     */
    HostTextWatcher(final FtpServerEditDialog parent)
    {
        // Each edit passes the new host text to updateSaveButtons, which reads the port from its
        // field, so the test button follows the typing at once.
        this.owner = parent;
    }
    
    /**
     * {@inheritDoc}
     */
    @Override
    public final void afterTextChanged(final Editable editable)
    {
        // Ignored
    }
    
    /**
     * {@inheritDoc}
     */
    @Override
    public final void beforeTextChanged(final CharSequence s, final int start, final int count, final int after)
    {
        // Ignored
    }
    
    /**
     * {@inheritDoc}
     */
    @Override
    public final void onTextChanged(final CharSequence s, final int start, final int before, final int count)
    {
        // Update buttons according to the entered text
        this.owner.updateSaveButtons(s, null);
    }
}
