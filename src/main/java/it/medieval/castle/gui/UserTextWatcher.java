package it.medieval.castle.gui;

import android.text.Editable;
import android.text.TextWatcher;

/**
 * Update password state according to the username text field
 */
final class UserTextWatcher implements TextWatcher
{
    /// Parent dialog
    final FtpServerEditDialog owner;
    
    /**
     * Construct the user text watcher
     * 
     * @param parent
     *            dialog that owns this handler
     */
    UserTextWatcher(final FtpServerEditDialog parent)
    {
        // Each change reruns updatePasswordState with the new text, so clearing the user name
        // disables the password inputs at once.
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
        this.owner.updatePasswordState(s);
    }
}
