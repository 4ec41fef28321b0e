package it.medieval.castle.gui;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.HashMap;
import java.util.Set;
import java.util.concurrent.locks.ReentrantReadWriteLock;

/**
 * Simple wrapper for shared preferences, accessing this class is lock safe
 * and exceptions are thrown hidden.
 */
public final class PrefsStore
{
/*- Private members. -------------------------------------------------------*/
	
	private static final HashMap locks = new HashMap();
	
	private final SharedPreferences prefs;
	/**
	 * One lock per preference file name, shared by every PrefsStore opened on that name, so
	 * writers on the same file take turns even across instances.
	 */
	private final ReentrantReadWriteLock lock;		
	private SharedPreferences.Editor editor;
	
/*- Public constructors. ---------------------------------------------------*/
	
	public PrefsStore(final Context context, final String name)
	{
		prefs = context.getSharedPreferences(name, Context.MODE_PRIVATE);
				
		// Looking the lock up by name makes two stores on the same file share one lock instead of
		// each having its own.
		lock = lockFor(name);
	}

/*- Protected constructors. ------------------------------------------------*/
	
	protected PrefsStore(final SharedPreferences prefs)
	{
		this.prefs = prefs;
		// Every store built from a SharedPreferences object shares the lock kept under the null
		// key, whatever file that object points at.
		this.lock = lockFor(null);
	}

/*- Private methods. -------------------------------------------------------*/
	
	/**
	 * Apply edits, unless a transaction is open. 
	 * 
	 * @param edit The editor to apply.
	 */
	
	private final void applyEditor(final SharedPreferences.Editor edit)
	{
		// While a transaction is open, edits pile up on the shared editor and are applied once by
		// endTransaction rather than here.
		if(isInTransaction() == false)
		{
			if(edit != null)	
				edit.apply();
		}
	}
	
	/**
	 * Get the global locker depending on preferences name.
	 */
	
	private static final ReentrantReadWriteLock lockFor(final String name)
	{
		// The map is guarded so two threads asking for the same name at once still get the same
		// lock object.
		synchronized(locks) {
			ReentrantReadWriteLock lock = (ReentrantReadWriteLock)locks.get(name);
			if(lock == null) locks.put(name, lock = new ReentrantReadWriteLock());
			return(lock);
		}
	}
	
	/**
	 * Check whether we have an open transaction or not.
	 */
	
	private final boolean isInTransaction()
	{
		synchronized(this) {
			return(editor != null);
		}
	}
	
	/**
	 * Get current editor to update/put values.
	 */
	
	private final SharedPreferences.Editor getEditor()
	{
		synchronized(this) {
			if(editor != null) 
				return(editor);
		}
		
		// Outside a transaction each call gets its own editor, so applyEditor commits only that
		// call's change.
		return(prefs.edit());
	}

/*- Public methods. --------------------------------------------------------*/
	
	/**
	 * Assign an integer key-value and commit edits.
	 * 
	 * @param key Integer key.
	 * @param value Integer value.
	 * @return true on success, false otherwise.
	 */
	
	public final boolean putInt(final String key, final int value)
	{
		// The write lock is reentrant, so the thread that opened a transaction can write again
		// without blocking on itself.
		lock.writeLock().lock();
		try {
			final SharedPreferences.Editor edit = getEditor();
			edit.putInt(key, value);
			applyEditor(edit);
			return(true);
		}
		catch(final Throwable t) {
			// Any failure, such as a null prefs object, is reported as false rather than thrown.
			return(false);
		}
		finally {
			lock.writeLock().unlock();
		}
	}
	
	/**
	 * Get an integer value assigned from a key.
	 * 
	 * @param key Integer key.
	 * @return The value assigned or -1 on failure/not found.
	 */
	
	public final int getInt(final String key)
	{
		lock.readLock().lock();
		
		try {
			// -1 is both the missing-key default and the failure value, so a stored -1 cannot be
			// told apart from a missing key.
			return(prefs.getInt(key, -1));
		}
		catch(final Throwable t) {
			return(-1);
		}
		finally {
			lock.readLock().unlock();
		}		
	}
	
	/**
	 * Assign a float key-value and commit edits.
	 * 
	 * @param key Float key.
	 * @param value Float value.
	 * @return true on success, false otherwise.
	 */
	
	public final boolean putFloat(final String key, final float value)	
	{
		lock.writeLock().lock();
		try {
			final SharedPreferences.Editor edit = getEditor();
			edit.putFloat(key, value);
			applyEditor(edit);
			return(true);
		}
		catch(final Throwable t) {
			return(false);
		}
		finally {
			lock.writeLock().unlock();
		}
	}
	
	/**
	 * Get float value assigned from a key.
	 * 
	 * @param key Float key.
	 * @return The value assigned or the default value provided on failure/not found.
	 */
	
	public final float getFloat(final String key, final float def)
	{
		lock.readLock().lock();
		
		try {
			return(prefs.getFloat(key, def));
		}
		catch(final Throwable t) {
			return(def);
		}
		finally {
			lock.readLock().unlock();
		}		
	}
	
	/**
	 * Assign a string key-value and commit edits.
	 * 
	 * @param key String key.
	 * @param value String value.
	 * @return true on success, false otherwise.
	 */
	
	public final boolean putString(final String key, final String value)
	{
		lock.writeLock().lock();
		try {
			final SharedPreferences.Editor edit = getEditor();
			edit.putString(key, value);
			applyEditor(edit);			
			return(true);
		}
		catch(final Throwable t) {
			return(false);
		}
		finally {
			lock.writeLock().unlock();
		}		
	}
	
	/**
	 * Get string value assigned from a key.
	 * 
	 * @param key String key.
	 * @return The value assigned or the default value provided on failure/not found.
	 */
	
	public final String getString(final String key, final String def)
	{
		lock.readLock().lock();
		
		try {
			return(prefs.getString(key, def));
		}
		catch(final Throwable t) {
			return(def);
		}
		finally {
			lock.readLock().unlock();
		}		
	}		
	
	/**
	 * Assign a string-set key-value and commit edits.
	 * 
	 * @param key String key.
	 * @param set String-set value.
	 * @return true on success, false otherwise.
	 */
	
	public final boolean putStringSet(final String key, final Set set)
	{
		lock.writeLock().lock();
		
		try {
			final SharedPreferences.Editor edit = getEditor();
			edit.putStringSet(key, set);
			applyEditor(edit);			
			return(true);
		}
		catch(final Throwable t) {
			return(false);
		}
		finally {
			lock.writeLock().unlock();
		}
	}
	
	/**
	 * Get string set assigned from a key.
	 * 
	 * @param key String key.
	 * @return The value assigned or the default value provided on failure/not found.
	 */
	
	public final Set getStringSet(final String key, final Set def)
	{
		lock.readLock().lock();
		
		try {
			return(prefs.getStringSet(key, def));
		}
		catch(final Throwable t) {
			return(def);
		}
		finally {
			lock.readLock().unlock();
		}		
	}
	
	/**
	 * Assign a boolean key-value and commit edits.
	 * 
	 * @param key Boolean key.
	 * @param value Boolean value.
	 * @return true on success, false otherwise.
	 */
	
	public final boolean putBoolean(final String key, final boolean value)
	{
		lock.writeLock().lock();
		try {
			final SharedPreferences.Editor edit = getEditor();
			edit.putBoolean(key, value);
			applyEditor(edit);
			return(true);
		}
		catch(final Throwable t) {
			return(false);
		}
		finally {
			lock.writeLock().unlock();
		}
	}

	/**
	 * Get boolean value assigned from a key.
	 * 
	 * @param key Boolean key.
	 * @return The value assigned or the default value provided on failure/not found.
	 */
	
	public final boolean getBoolean(final String key, final boolean def)
	{
		lock.readLock().lock();
		
		try {
			return(prefs.getBoolean(key, def));
		}
		catch(final Throwable t) {
			return(def);
		}
		finally {
			lock.readLock().unlock();
		}		
	}
	
	/**
	 * Begin a transaction for one or multiple edits.
	 * 
	 * @return true on success, false if a transaction is already open.
	 */
	
	public final boolean beginTransaction()
	{
		// A second begin fails at once and takes no lock.
		if(isInTransaction() == true)
			return(false);
		
		// The write lock is held from here until endTransaction. The same thread must make that
		// call, because a write lock can only be released by the thread that holds it.
		lock.writeLock().lock();
		
		synchronized(this) {
			editor = prefs.edit();
			return(true);
		}
	}
	
	/**
	 * Finish a transaction for one or multiple edits and apply edits.
	 * You must call beginTransaction() before, otherwise nothing is done.
	 * 
	 * @return true on success, false if no transaction is open.
	 */
	
	public final boolean endTransaction()
	{
		synchronized(this) {
			if(editor == null)
				return(false);
			
			// apply updates memory at once and writes to disk in the background.
			editor.apply();
			
			editor = null;
		}
		
		// Releases the hold taken in beginTransaction.
		lock.writeLock().unlock();
		return(true);
	}
}
