/*
 * Count choice with fifteen entries, 1 to 15 files and no unlimited entry; the chosen value goes
 * to the target's setMaxCount.
 */
package it.medieval.castle.gui.search;

public final class
LargeCountDialog
    extends AbstractChoiceDialog {

    /******************************************************************************/

    @Override
    protected final int getCount () { return 15; }
    @Override
    protected final void applyIndex(final SearchDialog dialog, final int index) { dialog.setMaxCount(index); }
    @Override
    protected final boolean allowsUnlimited () { return false; }

    /******************************************************************************/
}
