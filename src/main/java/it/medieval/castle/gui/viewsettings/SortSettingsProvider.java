package it.medieval.castle.gui.viewsettings;

//Callback di querying per ottenere la configurazione della visualizzazione da assegnare al pannello
interface SortSettingsProvider {
    /**
     * May return null. The panel then drops its provider state and skips the refresh.
     */
    public ViewConfig getSettings();
}
