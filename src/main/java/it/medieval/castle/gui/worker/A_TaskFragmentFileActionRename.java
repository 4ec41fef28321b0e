/*
 * Lets the user type a rename mask, shows a live preview with its tokens highlighted, and runs
 * FileRenameLoader as loader 0 over the file listing and mapping held by a WorkerRegistry entry.
 * Each edit goes through afterTextChanged, which clears the old highlights and calls
 * highlightPlaceholders again. The run menu item packs the mask and worker UUID into a Bundle for
 * onCreateLoader. onLoadFinished then either stores the mask in the activity's preferences and
 * finishes with RESULT_OK, or shows the error and drops the loader. Stored masks are read back in
 * onCreate, newest first, as autocomplete suggestions.
 */
package it.medieval.castle.gui.worker;

import android.app.LoaderManager;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.Loader;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.os.Bundle;
import android.text.Editable;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextWatcher;
import android.text.style.ForegroundColorSpan;
import android.view.Menu;
import android.view.MenuItem;
import android.webkit.WebView;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.TextView;

import it.medieval.castle.R;
import it.medieval.castle.cache.ItemList;
import it.medieval.castle.gui.A_ThemeActivity;
import it.medieval.castle.gui.dialog.ThrowableMessages;
import it.medieval.castle.gui.dialog.Toasts;
import it.medieval.castle.gui.dialog.ViewEnabler;

import java.lang.reflect.Field;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.TreeMap;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class A_TaskFragmentFileActionRename extends A_ThemeActivity implements LoaderManager.LoaderCallbacks, TextWatcher
{
	// Highlights the tags in the specified editable object.
	private final void highlightPlaceholders( final Editable text )
	{
		final Matcher matcher;
		final SpannableString mask;
		int start, end;

		// A token is '%', an optional case letter from c, l, u or i, then one type letter. For
		// example "%uF_%p" gives two matches, "%uF" at 0–3 and "%p" at 4–6. FileRenameLoader
		// compiles the same pattern, so what is highlighted here is what gets replaced.
		matcher = Pattern.compile( "%[clui]?[apPneEbBFftdmy]" ).matcher( text.toString( ) );
		// The preview is a separate copy, so TagFormatSpan objects go only to the preview and the
		// color spans only to the input.
		mask = new SpannableString( text );

		while ( matcher.find( ) )
		{
			start = matcher.start( );
			end = matcher.end( );

			// SPAN_EXCLUSIVE_EXCLUSIVE keeps the color from spreading to characters typed just
			// before or after the token.
			text.setSpan( new ForegroundColorSpan( 0xFF0055FF ), start, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE );
			mask.setSpan( new TagFormatSpan( this ), start, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE );
		}

		// An empty mask shows the instruction text instead of a blank preview.
		if ( mask.length( ) == 0 )
			this.previewView.setText( R.string.caption_mask_instructions );
		else
			this.previewView.setText( mask );
	}

	// Switches the 'busy' state of the activity.
	private final void setBusy( final boolean busy )
	{
		final Resources resources;

		// Disabling the decor view tree blocks input in every view of the window while the rename
		// runs.
		ViewEnabler.setViewEnabled( getWindow( ).getDecorView( ), !busy );

		if ( busy )
		{
			resources = getResources( );
			// The dialog is indeterminate and not cancelable. Its reference is kept so
			// setBusy(false) or onDestroy can dismiss it.
			this.progressDialog = ProgressDialog.show( this, resources.getText( R.string.title_rename_multi ), resources.getText( R.string.caption_busy_renaming_files ), true, false );
		}
		else if ( this.progressDialog != null )
		{
			// Clearing the field makes a repeated setBusy(false) or a later onDestroy a no-op.
			this.progressDialog.dismiss( );
			this.progressDialog = null;
		}
	}

	// -------------------------------------------------------------------------
	// Interface TextWatcher
	// -------------------------------------------------------------------------

	// @see TextWatcher.afterTextChanged(Editable)
	@Override
	public final void afterTextChanged( final Editable text )
	{
		final Object[ ] oo;

		// Only ForegroundColorSpan objects are removed. Without this, text from a deleted or
		// broken token would stay colored.
		oo = text.getSpans( 0, text.length( ), ForegroundColorSpan.class );

		for ( Object o : oo )
			text.removeSpan( o );

		highlightPlaceholders( text );
	}

	// @see TextWatcher.beforeTextChanged(CharSequence, int, int, int)
	@Override
	public final void beforeTextChanged( final CharSequence text, final int start, final int count, final int after )
	{
	}

	// @see TextWatcher.onTextChanged(CharSequence, int, int, int)
	@Override
	public final void onTextChanged( final CharSequence text, final int start, final int before, final int count )
	{
	}

	// -------------------------------------------------------------------------
	// Interface LoaderCallbacks
	// -------------------------------------------------------------------------

	// @see LoaderManager.LoaderCallbacks.onLoadFinished(Loader, Object)
	@Override
	public final void onLoadFinished( final Loader loader, final Object result )
	{
		final FileRenameLoader task;
		final Throwable error;
		final String mask;

		// The loader returns null on success and the Throwable on failure, so the result is cast
		// straight to Throwable.
		if ( ( error = (Throwable) result ) == null )
		{
			if ( loader instanceof FileRenameLoader )
			{
				task = (FileRenameLoader) loader;
				mask = task.getMask( );

				// Empty masks and the default caption are never added to the history.
				if ( ( mask != null ) && !mask.isEmpty( ) && !mask.equals( this.defaultName ) )
				{
					// Masks already in the history are skipped by value. The key is the current
					// time in milliseconds, which onCreate parses back with Long.valueOf to order
					// entries.
					if ( !this.history.containsValue( mask ) )
					{
						final SharedPreferences.Editor editor;

						editor = getPreferences( 0 ).edit( );
						editor.putString( Long.toString( System.currentTimeMillis( ) ), mask );
						editor.apply( );
					}
				}
			}

			setBusy( false );
			setResult( RESULT_OK );
			finish( );
		}
		else
		{
			Toasts.showToast( this, R.string.title_rename_multi, ThrowableMessages.describe( error ), R.drawable.ic_error );
			// initLoader reuses an existing loader with id 0 and ignores new arguments, so it is
			// destroyed here to let the next run build a loader with the new mask.
			getLoaderManager( ).destroyLoader( 0 );
			setBusy( false );
		}
	}

	// @see LoaderManager.LoaderCallbacks.onLoaderReset(Loader)
	@Override
	public final void onLoaderReset( final Loader loader )
	{
	}

	// @see LoaderManager.LoaderCallbacks.onCreateLoader(int, Bundle)
	@Override
	public final Loader onCreateLoader( final int id, final Bundle args )
	{
		final HashMap mapping;
		final ItemList listing;
		final String mask;
		final WorkerRegistry registry;

		// Returns null when the arguments, the registry entry or the mask is missing. The
		// reconnect in onCreate passes null arguments, but only when loader 0 already exists, so
		// this method is not called then.
		if ( args != null )
		{
			mask = args.getString( "arg_mask" );

			if ( ( registry = WorkerRegistry.find( (UUID) args.getSerializable( "arg_wid" ) ) ) != null )
			{
				if ( ( mask != null ) && !mask.isEmpty( ) )
				{
					// The loader writes the new names into this map, which belongs to the registry
					// entry, so the worker reads the results from the same object.
					mapping = (HashMap) registry.values.get( "file_mapping" );
					listing = (ItemList) registry.values.get( "file_listing" );
					return new FileRenameLoader( this, mask, listing, mapping );
				}
			}
		}

		return null;
	}

	// -------------------------------------------------------------------------
	// Activity
	// -------------------------------------------------------------------------

	// @see Activity.onCreateOptionsMenu(Menu)
	@Override
	public final boolean onCreateOptionsMenu( final Menu menu )
	{
		// The item is kept so onOptionsItemSelected can compare it by identity.
		this.runItem = menu.add( 0, MENU_ACTION_RUN, 0, R.string.caption_task_proceed );
		this.runItem.setShowAsAction( MenuItem.SHOW_AS_ACTION_ALWAYS );
		this.runItem.setIcon( R.drawable.ic_action_proceed );
		return super.onCreateOptionsMenu( menu );
	}

	// @see Activity.onOptionsItemSelected(MenuItem)
	@Override
	public final boolean onOptionsItemSelected( final MenuItem item )
	{
		final Bundle args;
		final String mask;

		// Any item other than the run item goes to the superclass.
		if ( ( item == null ) || ( item != this.runItem ) || ( item.getItemId( ) != MENU_ACTION_RUN ) )
			return super.onOptionsItemSelected( item );

		// When the worker data was not found in onCreate or the mask is empty, nothing starts, but
		// true is still returned.
		if ( ( this.workerId != null ) && ( this.listing != null ) && ( this.fileMapping != null ) )
		{
			// Grab the mask.
			mask = this.maskInput.getText( ).toString( );

			if ( !mask.isEmpty( ) )
			{
				setBusy( true );

				args = new Bundle( );
				args.putString( "arg_mask", mask );
				args.putSerializable( "arg_wid", this.workerId );

				// initLoader alone does not make an AsyncTaskLoader do background work, so
				// forceLoad starts renameFiles.
				getLoaderManager( ).initLoader( 0, args, this ).forceLoad( );
			}
		}

		return true;
	}

	// @see Activity.onCreate(Bundle)
	@Override
	protected final void onCreate( final Bundle savedInstance )
	{
		final LoaderManager loaders;
		final Loader renamer;
		final Intent intent;
		final SharedPreferences preferences;
		final ArrayAdapter<String> adapter;
		final WorkerRegistry registry;
		final String[ ] mx;
		final Field threshold;
		Object value;
		Long date;

		// Fetches the worker slot ID.
		intent = getIntent( );
		// With no intent or extra, workerId stays null and the run action will not start.
		this.workerId = ( intent == null ? null : (UUID) intent.getSerializableExtra( "worker_uuid" ) );

		// Fills the local cache with required task data.
		if ( ( registry = WorkerRegistry.find( this.workerId ) ) != null )
		{
			this.fileMapping = (HashMap) registry.values.get( "file_mapping" );
			this.listing = (ItemList) registry.values.get( "file_listing" );
		}

		// The default caption is kept only so onLoadFinished can leave it out of the history.
		this.defaultName = getResources( ).getString( R.string.caption_mask_default );

		// Loads the previously used masks, newest first.
		this.history = new TreeMap<Long, String>( Collections.reverseOrder( ) );

		// Mode 0 opens the activity's private preferences file, the same one onLoadFinished writes
		// to.
		preferences = getPreferences( 0 );

		for ( final Map.Entry<String, ?> e : preferences.getAll( ).entrySet( ) )
		{
			if ( ( value = e.getValue( ) ) instanceof String )
			{
				try
				{
					// A key that is not a number throws and is skipped by the empty catch. So only
					// timestamp-keyed string entries, such as "1700000000000" mapped to "%n_%p",
					// become history.
					date = Long.valueOf( e.getKey( ) );
					this.history.put( date, (String) value );
				}
				catch ( Throwable ex )
				{
				}
			}
		}

		super.onCreate( savedInstance );
		setContentView( R.layout.fragment_layout_rename_files );

		this.maskInput = (AutoCompleteTextView) findViewById( R.id.file_rename_mask );
		this.previewView = (TextView) findViewById( R.id.file_rename_preview );
		this.helpView = (WebView) findViewById( R.id.file_rename_help );

		this.maskInput.addTextChangedListener( this );
		this.helpView.loadUrl( "file:///android_res/raw/batch_rename.html" );

		// Values come out in key order, and the map is in reverse order, so the most recent mask
		// is the first suggestion.
		mx = this.history.values( ).toArray( new String[ 0 ] );
		adapter = new ArrayAdapter<String>( this, android.R.layout.simple_spinner_dropdown_item, mx );
		this.maskInput.setAdapter( adapter );

		// Shows the suggestions even when the input is empty.
		try
		{
			// The private field is looked up on the runtime class only. If it is not found there,
			// the exception is swallowed and the default threshold stays.
			threshold = this.maskInput.getClass( ).getDeclaredField( "mThreshold" );
			threshold.setAccessible( true );
			threshold.setInt( this.maskInput, 0 );
		}
		catch ( Throwable ignored )
		{
		}

		loaders = getLoaderManager( );
		renamer = loaders.getLoader( 0 );

		// A loader still running after the activity is recreated is reattached with this activity
		// as its callback, and the busy dialog is shown again.
		if ( ( renamer != null ) && renamer.isStarted( ) )
		{
			loaders.initLoader( 0, null, this );
			setBusy( true );
		}
	}

	// @see Activity.onPostCreate(Bundle)
	@Override
	protected final void onPostCreate( final Bundle savedInstance )
	{
		super.onPostCreate( savedInstance );

		// A fresh start has no text change to trigger the watcher, so this call fills the preview
		// with the instructions or the initial text.
		if ( ( savedInstance == null ) )
			highlightPlaceholders( this.maskInput.getText( ) );
	}

	// @see Activity.onDestroy()
	@Override
	protected final void onDestroy( )
	{
		// A dialog still showing when the activity is destroyed would outlive its window, so it is
		// dismissed here as well.
		if ( this.progressDialog != null )
		{
			this.progressDialog.dismiss( );
			this.progressDialog = null;
		}

		super.onDestroy( );
	}

	// ----> STATIC FIELDS <----
	private static final int MENU_ACTION_RUN = 1;

	// ----> TEMPORARY FIELDS <----
	private AutoCompleteTextView maskInput;
	/**
	 * Maps save time in milliseconds to the mask; the order is newest first.
	 */
	private TreeMap<Long, String> history;
	private String defaultName;
	private MenuItem runItem;
	private WebView helpView;
	private ProgressDialog progressDialog;
	private TextView previewView;

	// ----> PRIVATE DATA <----
	private UUID workerId;
	/**
	 * This stays null when no registry entry is found, and the run action then does nothing.
	 */
	private HashMap fileMapping;
	private ItemList listing;
}
