package it.medieval.castle.gui;

import it.medieval.castle.cache.ItemList;
import it.medieval.castle.gui.cache.LutRecord;

public final class LoadResult
{
    // Holds a profile record together with its item list.
    
    public LoadResult(
        final LutRecord profile,
        final ItemList data)
    {
        // The references are stored as given, so the list is shared with the caller.
        this.profile = profile;
        this.data = data;
    }
    
    public final LutRecord profile;
    public final ItemList data;
}
