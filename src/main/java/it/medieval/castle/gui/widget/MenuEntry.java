package it.medieval.castle.gui.widget;

/**
 * One entry of a MenuRequest: its tag, icon, titles (plain and in the list) and, for a disabled
 * entry, the subtitle telling why.
 */
final class MenuEntry {
    final Object tag;
    final int iconRes;
    final int titleRes;
    final int selectedTitleRes;
    final Integer subtitleRes;

    MenuEntry(final Object tag, final int iconRes, final int titleRes, final int selectedTitleRes, final Integer subtitleRes) {
        this.tag = tag;
        this.iconRes = iconRes;
        this.titleRes = titleRes;
        this.selectedTitleRes = selectedTitleRes;
        this.subtitleRes = subtitleRes;
    }
}
