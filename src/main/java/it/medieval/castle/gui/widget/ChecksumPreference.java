/*
 * A multi-select preference whose entries and values are the name of every MessageDigest algorithm
 * offered by the installed security providers. Its summary shows the selected names sorted, and it
 * is refreshed whenever the values change. The default comes from Preferences.checksumAlgorithms,
 * and the dialog gains a neutral reset button.
 */
package it.medieval.castle.gui.widget;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.TypedArray;
import android.preference.MultiSelectListPreference;
import android.util.AttributeSet;

import it.medieval.castle.R;
import it.medieval.castle.gui.Preferences;

import java.security.Provider;
import java.security.Security;
import java.util.Set;
import java.util.TreeSet;

public final class ChecksumPreference extends MultiSelectListPreference implements DialogInterface.OnClickListener
{
   /**
    * Shared by all instances and filled on the first call to getAlgorithms.
    */
   private static String[] cachedAlgorithms=null;
   
   
   
   public ChecksumPreference(final Context context) { super(context); setEntries(getAlgorithms()); setEntryValues(getAlgorithms()); setSummary(getSummaryText()); setDefaultValue(Preferences.checksumAlgorithms); }
   public ChecksumPreference(final Context context,final AttributeSet attrs) { super(context,attrs); setEntries(getAlgorithms()); setEntryValues(getAlgorithms()); setSummary(getSummaryText()); setDefaultValue(Preferences.checksumAlgorithms); }
   
   
   /**
    * The TreeSet sorts the names. For example, {SHA-256, MD5} becomes "[MD5, SHA-256]". No values
    * gives "[]".
    */
   private final String getSummaryText() { final Set values=getValues(); return ((values==null) ? "[]" : new TreeSet(values).toString()); }
   
   
   /**
    * Synchronized on the class, so the cache is filled only once. Providers added after that first
    * call are not listed.
    */
   private static final synchronized String[] getAlgorithms()
          {
             final Provider[] providers;
             String[] tmp;
             final TreeSet set;
             
             if (cachedAlgorithms==null)
             {
                set=new TreeSet();
                
                for (final Provider provider : (providers=Security.getProviders()))
                {
                   // The TreeSet drops algorithms that several providers offer and keeps the names
                   // sorted.
                   for (final Provider.Service service : provider.getServices()) if ("MessageDigest".equals(service.getType())) set.add(service.getAlgorithm());
                }

                cachedAlgorithms=(String[])set.toArray(new String[0]);
             }
             
             tmp=cachedAlgorithms;
             
             return tmp;
          }
   
   
   @Override
   protected final Object onGetDefaultValue(final TypedArray a,final int index) { return Preferences.checksumAlgorithms; }
   
   
   @Override
   protected final void onPrepareDialogBuilder(final AlertDialog.Builder builder)
   {
      // The neutral button is added before the superclass builds the rest of the dialog.
      builder.setNeutralButton(R.string.reset,new ChecksumResetListener(this));
      super.onPrepareDialogBuilder(builder);
   }
   
   
   @Override
   public final void setValues(final Set values)
   {
      super.setValues(values);
      // Keeps the summary in step with every change to the values, including the reset.
      setSummary(getSummaryText());
   }
}
