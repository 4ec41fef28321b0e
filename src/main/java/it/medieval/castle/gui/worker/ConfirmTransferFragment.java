/*
 * Adapts the transfer progress dialog to confirmation steps: states 0 and 1 get their own texts,
 * the neutral button is labelled Yes and the negative one Cancel. Only Cancel is handled here, by
 * calling validate(). onButtonClick is not final, so subclasses can add handling for Yes.
 */
package it.medieval.castle.gui.worker;

import android.os.Bundle;

import it.medieval.castle.R;

// ==========================================================================
// Progress dialog fragment class                                            
// ==========================================================================

public abstract class ConfirmTransferFragment extends TransferStatusFragment
{
    // ======================================================================
    // PRIVATE METHODS
    // ======================================================================

    @Override protected final int stateTextRes(int state)
    {
        switch (state)
        {
            case 0: return R.string.pgd_state_conf1;
            case 1: return R.string.pgd_state_conf2;
        }
        // States other than 0 and 1 return 0 instead of a string id.
        return 0;
    }

    // ======================================================================
    // UI DIALOG                                                             
    // ======================================================================

    @Override public void onActivityCreated(Bundle savedInstanceState)
    {
        super.onActivityCreated(savedInstanceState);

        // Adjust button texts
        setButtonText(DialogButton.BTN_NEUTRAL , R.string.alert_yes);
        setButtonText(DialogButton.BTN_NEGATIVE, R.string.alert_cancel);
    }

    // ======================================================================
    // CALLBACKS
    // ======================================================================

    @Override protected void onButtonClick(DialogButton btn)
    {
        if (btn == DialogButton.BTN_NEGATIVE)
        {
            // Neutral (Yes) and positive clicks take no action in this class.
            validate();
        }
    }
}
