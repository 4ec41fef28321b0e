/*
 * Keeps a named, UUID-identified, ordered list of pages for one project and stores it in a private
 * SharedPreferences file called "workspace_" plus that UUID. save writes a version, the uuid, the
 * name, one "data_N" entry per page holding that page's UUID, and the count, and it asks each page
 * to save itself. load reads the same keys back, checks that the stored UUID matches the one
 * requested, and rebuilds each page through Page.load in saved order. Every access to the page
 * list locks on the list itself, and any loading failure reaches the caller as an unchecked throw
 * through sneakyThrow.
 */
package it.medieval.castle.gui.ambient;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.ArrayList;
import java.util.UUID;

public final class Workspace
{
   /**
    * Identity of the workspace: it names the preferences file, and equals compares only this
    * value.
    */
   private final UUID uuid;
   
   private String name;
   
   private final Ambient project;
   
   /**
    * The order matters, because a page's position becomes the N in the "data_N" key that save
    * writes and load reads back.
    */
   private final ArrayList<Page> pages;
   
   
   /**
    * Passing null makes the private constructor draw a fresh random UUID, so each workspace
    * created this way gets a new identity.
    */
   Workspace(final Ambient project,final String name) { this(project,name,null); }
   
   
   private Workspace(final Ambient project,final String name,final UUID parmUuid)
   {
      // load passes the stored UUID here, so a reloaded workspace keeps the identity and
      // preferences file it was saved under.
      uuid=(parmUuid==null) ? UUID.randomUUID() : parmUuid;
      
      this.name=name;
      this.project=project;
      
      pages=new ArrayList();
   }
   
   
   /**
    * Returns null if any argument is null or if the file has no "version" key, for example when it
    * was never saved. Otherwise it returns a fully populated workspace or throws. It never returns
    * a partial workspace, because every failure inside escapes through the outer catch.
    */
   public static final synchronized Workspace load(final Context context,final Ambient project,final UUID uuid)
   {
      try
      {
         Workspace workspace=null;
         
         if ((context!=null)&&(project!=null)&&(uuid!=null))
         {
            // Uses the same file name as save, so a UUID that was never saved yields an empty file
            // and the contains check below fails.
            final SharedPreferences preferences=context.getSharedPreferences("workspace_"+uuid.toString(),Context.MODE_PRIVATE);
            String s; final int version; final String sUuid,sName; final int numPages; UUID xUuid,xData; Page page;

            if (preferences.contains("version"))
            {
               // The only check on the version is that it is not negative, so any stored value of
               // zero or more is accepted.
               version=preferences.getInt("version",-1);
               
               if (version<0) throw new Exception("Workspace::loadDB> ["+project.getName()+" \u00bb "+uuid.toString()+"] Invalid version number found: "+Integer.toString(version));
               
               if ((sUuid=preferences.getString("uuid",null))==null) throw new Exception("Workspace::loadDB> ["+project.getName()+" \u00bb "+uuid.toString()+"] Can't read the uuid value.");
               if ((sName=preferences.getString("name",null))==null) throw new Exception("Workspace::loadDB> ["+project.getName()+" \u00bb "+uuid.toString()+"] Can't read the name value.");
               
               // The -1 default turns a missing "count" into an error, while a stored count of 0
               // gives a workspace with no pages.
               if ((numPages=preferences.getInt("count",-1))<0) throw new Exception("Workspace::loadDB> ["+project.getName()+" \u00bb "+uuid.toString()+"] Invalid number of pages found: "+Integer.toString(numPages));
               
               // The labelled do/while(false) runs the body exactly once, and the break at its end
               // leaves it.
               bareb0ne:
               do
               {
                  try
                  {
                     // UUID.fromString throws on malformed text; the catch wraps that failure in a
                     // message that includes the raw stored string.
                     if ((xUuid=UUID.fromString(sUuid))==null) throw new Exception("r_uuid is null.");
                  }
                  catch (final Throwable failure)
                  {
                     throw new Exception("Workspace::loadDB> ["+project.getName()+" \u00bb "+uuid.toString()+"] Can't format the uuid value (\""+sUuid+"\").\n\nReason:\n"+failure.getMessage());
                  }
                  
                  // The UUID stored inside the file must equal the requested one; a mismatch is
                  // reported as invalid at the else branch.
                  if (uuid.equals(xUuid))
                  {
                     workspace=new Workspace(project,sName,xUuid);
                     
                     // Pages are read from index 0 up to count-1, so they come back in saved
                     // order. A missing or unparsable "data_N" entry aborts the whole load.
                     for (int x=0;x<numPages;x++)
                     {
                        if ((s=preferences.getString("data_"+Integer.toString(x),null))==null) throw new Exception("Workspace::loadDB> ["+project.getName()+" \u00bb "+uuid.toString()+"] Can't get data value for page "+Integer.toString(x));
                        
                        try
                        {
                           if ((xData=UUID.fromString(s))==null) throw new Exception("r_data is null.");
                        }
                        catch (final Throwable failure)
                        {
                           throw new Exception("Workspace::loadDB> ["+project.getName()+" \u00bb "+uuid.toString()+"] Can't format the data value (\""+s+"\") for page "+Integer.toString(x)+".\n\nReason:\n"+failure.getMessage());
                        }
                        
                        try
                        {
                           // Page.load receives the workspace under construction. Adding to the
                           // list without its lock is done before the object is returned to
                           // anyone.
                           if ((page=Page.load(context,workspace,xData))==null) throw new Exception("loaded_page is null.");
                           
                           workspace.pages.add(page);
                        }
                        catch (final Throwable failure)
                        {
                           throw new Exception("Workspace::loadDB> ["+project.getName()+" \u00bb "+uuid.toString()+"] Can't load page "+Integer.toString(x)+".\n\nReason:\n"+failure.getMessage());
                        }
                     }
                  }
                  else
                  {
                     throw new Exception("Workspace::loadDB> ["+project.getName()+" \u00bb "+uuid.toString()+"] Invalid uuid value loaded (\""+sUuid+"\")");
                  }
                  
                  break bareb0ne;
               }
               while (false);
            }
         }
         
         return workspace;
      }
      catch (final Throwable failure)
      {
         // sneakyThrow never returns; the throw keyword only satisfies the compiler that this path
         // ends.
         throw sneakyThrow(failure);
      }
   }
   
   
   /**
    * Returns the first page whose equals accepts x, so what x may be depends on Page.equals.
    * Returns null when nothing matches.
    */
   private final Page findPage(final Object x)
   {
      synchronized (pages)
      {
         for (final Page page : pages) if (page.equals(x)) return page;
      }
      
      return null;
   }
   
   
   public final Ambient    getProject             () { return project;           }
   /**
    * A null argument returns null without scanning the list.
    */
   public final Page       getPage                (final Object x) { return (x==null) ? null : findPage(x); }
   /**
    * Delegates to addPage with no UUID and no extra data.
    */
   public final Page       createPage             (final String x,final PageType page_type) { return addPage(null,x,page_type,null); }
   /**
    * Returns null and adds nothing when the name or the type is null. A checked exception from the
    * Page constructor is rethrown unchecked. The new page is appended without any duplicate check,
    * and it is not persisted until save runs.
    */
   public final Page       addPage                (final UUID page_uuid,final String name,final PageType page_type,final String page_extra)
                          {
                             Page page;
                             
                             if ((name!=null)&&(page_type!=null))
                             {
                                try { page=new Page(this,page_uuid,name,page_type,page_extra); }
                                catch (final Exception failure) { throw sneakyThrow(failure); }
                                
                                synchronized (pages)
                                {
                                   pages.add(page);
                                }
                             }
                             else
                             {
                                page=null;
                             }
                             
                             return page;
                          }
   
   
   /**
    * Returns false for a null context; otherwise returns the result of the commit.
    */
   public final synchronized boolean    save               (final Context context)
                 {
                    boolean ok;
                    
                    if (context!=null)
                    {
                       final SharedPreferences preferences=context.getSharedPreferences("workspace_"+uuid.toString(),Context.MODE_PRIVATE);
                       final SharedPreferences.Editor editor=preferences.edit();
                       int x,numPages; Page page;
                       
                       // Clearing first removes "data_N" keys left from an earlier save with more
                       // pages. Without it, a shrinking workspace would keep stale entries past
                       // the new count.
                       editor.clear();
                       // load only requires this value to be zero or more.
                       editor.putInt("version",256);
                       editor.putString("uuid",uuid.toString());
                       editor.putString("name",name);
                       
                       synchronized (pages)
                       {
                          // Each page is saved with its own context call while the list is locked,
                          // and before this workspace's commit, so the page files are written
                          // ahead of the index that refers to them.
                          for (x=0,numPages=pages.size();x<numPages;x++) { page=(Page)pages.get(x); editor.putString("data_"+Integer.toString(x),page.getUuidString()); page.save(context); }
                          // Written after the loop, so the count always equals the number of
                          // "data_N" entries just written.
                          editor.putInt("count",numPages);
                       }
                       
                       // commit writes synchronously and reports whether the write succeeded.
                       ok=editor.commit();
                    }
                    else
                    {
                       ok=false;
                    }
                    
                    return ok;
                 }
   
   
   
   public final UUID       getUuid         () { return uuid;               }
   public final String     getUuidString   () { return uuid.toString();    }
   public final String     getName         () { return name;               }
   
   
   @SuppressWarnings("unchecked")
   public final ArrayList  getPages        () { synchronized (pages) { return (ArrayList)pages.clone(); } }
   
   
   @Override
   public final boolean equals(final Object x)
   {
      // Accepts another Workspace, a UUID, or a String converted with Ambient.parseUuid, and
      // compares each by UUID. Any other type is unequal.
      return ( (x==this) ? true : ( (x==null) ? false : ( (x instanceof Workspace) ? uuid.equals(((Workspace)x).uuid) : ((x instanceof UUID) ? uuid.equals((UUID)x) : ((x instanceof String) ? uuid.equals(Ambient.parseUuid((String)x)) : false) ) ) ) );
   }
   
   
   public final boolean  isEmpty  () { synchronized (pages) { return pages.isEmpty(); } }
   
   
   /**
    * Releases every non-null page before emptying the list. The stored file is untouched until
    * save runs again.
    */
   public final void     clear    ()
          {
             synchronized (pages)
             {
                for (final Page page : pages) if (page!=null) page.release();
                pages.clear();
             }
          }
   
   
   
   @Override
   public final String toString() { return name; }
   
   
   // Rethrows a checked exception without declaring it.
   @SuppressWarnings("unchecked")
   private static <T extends Throwable> RuntimeException sneakyThrow(final Throwable thrown) throws T
   {
      // The cast to T is unchecked and erased, so the original throwable is thrown as-is, without
      // wrapping.
      throw (T)thrown;
   }
}
