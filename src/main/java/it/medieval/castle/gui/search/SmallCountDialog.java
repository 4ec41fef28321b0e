/*
 * Count choice with four entries, 1 to 4 files, plus an unlimited entry that yields
 * Integer.MIN_VALUE; the value goes to the target's setMinCount.
 */
package it.medieval.castle.gui.search;

public final class
SmallCountDialog
    extends AbstractChoiceDialog {

    /******************************************************************************/

    @Override
    protected final int      getCount        () { return 4; }
    @Override
    protected final void     applyIndex(final SearchDialog dialog, final int index) { dialog.setMinCount(index); }
    @Override
    protected final boolean  allowsUnlimited () { return true; }

    /******************************************************************************/
}
