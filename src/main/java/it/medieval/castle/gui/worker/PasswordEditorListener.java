/*
 * Lets the password field submit the login: the keyboard's Done action runs the owning
 * ServerLoginFragment's positive-button handling as if OK were tapped. The protected onButtonClick
 * is reachable because both classes share a package.
 */
package it.medieval.castle.gui.worker;

import android.view.KeyEvent;
import android.view.inputmethod.EditorInfo;
import android.widget.TextView;

final class PasswordEditorListener implements TextView.OnEditorActionListener
{
    // ======================================================================
    // PRIVATE MEMBERS
    // ======================================================================

    final ServerLoginFragment owner;

    // ======================================================================
    // CONSTRUCTOR
    // ======================================================================

    PasswordEditorListener(ServerLoginFragment caller)
    {
        owner = caller;
    }

    // ======================================================================
    // OnEditorActionListener IMPLEMENTATION
    // ======================================================================

    @Override public final boolean onEditorAction(TextView view, int actionId, KeyEvent event)
    {
        // Returns true to consume Done; any other action returns false, so the editor keeps its
        // default behaviour.
        if (actionId == EditorInfo.IME_ACTION_DONE)
        {
            owner.onButtonClick(DialogButton.BTN_POSITIVE);
            return true;
        }
        return false;
    }
}
