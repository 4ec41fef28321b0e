/*
 * Base activity for an ambient. It registers itself in a static map keyed by its Ambient so other
 * code can find it. It sets up the shared static caches and databases in onCreate, which
 * removeAllFragments resets, and it places each page's view fragment and optional worker fragment
 * in containers the subclass names. To get an answer from the user, it registers a handler with
 * ActivityResultRouter, starts a dialog activity through UiUtils and returns what the handler
 * yields, while onActivityResult hands results back through the same router. Back presses,
 * including an optional long press, go through a subclass hook, any running worker and the page
 * fragment before the default action.
 */
package it.medieval.castle.gui;

import android.app.Fragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.content.Intent;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.HapticFeedbackConstants;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.PopupMenu;

import it.medieval.castle.archive.Crc32Digest;
import it.medieval.castle.cache.CacheSettings;
import it.medieval.castle.cache.FileCache;
import it.medieval.castle.cache.FileItem;
import it.medieval.castle.cache.NameMapper;
import it.medieval.castle.file.MediaStoreHelper;
import it.medieval.castle.filesystem.local.StorageLocations;
import it.medieval.castle.cache2.BookmarkDatabase;
import it.medieval.castle.mime.MimeTypeCache;
import it.medieval.castle.category.store.ResourceCache;
import it.medieval.castle.gui.ambient.Ambient;
import it.medieval.castle.gui.ambient.BasePage;
import it.medieval.castle.gui.ambient.Page;
import it.medieval.castle.gui.cache.LutDatabase;
import it.medieval.castle.gui.dialog.TypedPreferences;
import it.medieval.castle.gui.dialog.UiUtils;
import it.medieval.castle.gui.file_explorer.FileFilters;
import it.medieval.castle.gui.httpd.FileServerFactory;
import it.medieval.castle.gui.thumbnail.ThumbConfig;
import it.medieval.castle.gui.viewsettings.ViewSettingsDatabase;
import it.medieval.castle.gui.worker.BaseFragment;
import it.medieval.castle.gui.worker.BatchCallback;
import it.medieval.castle.gui.worker.FileConflictPolicy;
import it.medieval.castle.gui.worker.FileConflictResolver;
import it.medieval.castle.gui.worker.OperationType;
import it.medieval.castle.gui.worker.TaskFragmentType;
import it.medieval.castle.gui.worker.WakeLockHelper;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.concurrent.atomic.AtomicBoolean;

//-------------------------------------------------------------------------------
// base activity, handles all ambients...
//-------------------------------------------------------------------------------
public abstract class A_Ambient extends A_ThemeActivity implements NameMapper, FileConflictResolver, BatchCallback
{
    // ---- Fields ----
    private static final HashMap   instances = new HashMap();
    /**
     * Static, so every instance waits on and signals this same object: it is both the monitor
     * uninstallPackage waits on and the result flag onActivityResult sets for request code 2.
     */
    private static final AtomicBoolean uninstallDone;
    /**
     * backPending marks a long back press already handled so the next onBackPressed is swallowed;
     * finishHandled keeps onFinishing to one run and survives recreation as state_called;
     * landscape is read once in onCreate; actionBarSwapped asks the next onPrepareOptionsMenu to
     * pad the content.
     */
    private boolean backPending, finishHandled, landscape, actionBarSwapped;
    
    // ---- Class Methods ----
    public static final A_Ambient findByKey(Ambient key)
    {
        // Returns the instance last registered for key in onCreate, or null once it is destroyed;
        // a later instance for the same key replaces the earlier entry.
        synchronized (instances){ return (A_Ambient)instances.get(key); }
    }

    // ---- Constructor ----
    public A_Ambient() { }

    // ----- Inherited Abstract Methods ---- 
    public final FileConflictPolicy resolve(Object name,Object status,boolean permitApplyToAll,boolean permitSkip)
    {
        // The handler is registered under a fresh router code, which is passed to A_FileCollision
        // as i_reqcode; the activity is started through UiUtils.startActivityOnUi, and the policy
        // returned is whatever the handler's awaitResult yields.
        FileCopyModeHandler handler = new FileCopyModeHandler(name,status);
        int code = ActivityResultRouter.register(handler);
        Intent           intent = new Intent(this,A_FileCollision.class);

        intent.putExtra("i_reqcode",code);
        intent.putExtra("i_cansave",permitApplyToAll);
        intent.putExtra("i_canskip",permitSkip);
        UiUtils.startActivityOnUi(this,intent);
        return (FileConflictPolicy)handler.awaitResult();
    }
    
    public final String resolveName(FileItem fileName,String name,int retryCount)
    {
        // Same round trip as resolve: the archive's full name, the entry name and the retry count
        // go to A_ArchivePassword with the router code as i_code, and the string the handler
        // yields is returned.
        StringResultHandler nmh = new StringResultHandler();
        int                code = ActivityResultRouter.register(nmh);
        Intent            intent = new Intent(this,A_ArchivePassword.class);

        intent.putExtra("i_archive_name",fileName.getFullName());
        intent.putExtra("i_entry_name",name);
        intent.putExtra("i_retry",retryCount);
        intent.putExtra("i_code",code);
        UiUtils.startActivityOnUi(this,intent);
        return (String)nmh.awaitResult();
    }

    public void notifyFragments(int code,String res,Boolean startup)
    {
        Page[]   items; 
        Page       cur;

        // Bit 0x20 asks for recreate() first; the loop still reaches the fragments attached now,
        // so for example code 0x21 both recreates and passes 0x21 to every page.
        if ((code & 0x20) != 0) recreate();
        if ((items = getItems()) != null)
        {
            for (int i = 0;i < items.length;i++)
            {
                if ((cur = items[i]) != null)
                {
                    // Only a BasePageFragment in a page's main container gets onPageResult; null
                    // slots and other fragment types are skipped.
                    Fragment frag = getFragmentManager().findFragmentById(getFragmentContainerId(cur));

                    if (frag instanceof BasePageFragment) ((BasePageFragment)frag).onPageResult(code,res,startup);
                }
            }
        }
    }
    
    // ---- Abstract Methods ----
    public abstract int getFragmentContainerId(Page item);
    public abstract Ambient getAmbient();

    // ---- Overridden Methods ----
    @Override
    public final void onBackPressed()
    {
        // A long press already ran handleBackPress(true); this clears the flag and swallows the
        // onBackPressed that follows it.
        if (backPending) backPending = false;
        else             handleBackPress(false);
    }

    @Override
    public boolean onKeyDown(int keyCode,KeyEvent event)
    {
        boolean res = true;
        
        // Needs the subclass opt-in, and fires once per hold, because backPending blocks repeated
        // long-press events until the key goes up; the event is then reported as consumed.
        if (isLongPressBackEnabled() && keyCode == KeyEvent.KEYCODE_BACK && event.isLongPress() && !backPending)
        {
            findViewById(android.R.id.content).performHapticFeedback(HapticFeedbackConstants.LONG_PRESS,HapticFeedbackConstants.FLAG_IGNORE_GLOBAL_SETTING);

            backPending = true;
            handleBackPress(true);
        }
        else { res = super.onKeyDown(keyCode,event); }
        return res;
    }

    @Override
    public boolean onKeyUp(int keyCode,KeyEvent event)
    {
        try
        {
            return super.onKeyUp(keyCode,event);
        }
        finally
        {
            // Cleared in finally, after super.onKeyUp, so the flag is still set if super
            // dispatches onBackPressed for this release, and it is reset for the next press even
            // if super throws.
            if (keyCode == KeyEvent.KEYCODE_BACK)
            {
                backPending = false;
            }
        }
    }
    
    @Override
    protected void onActivityResult(int req,int res,Intent data) 
    { 
        // Any router handler registered under this request code is removed and given the result
        // before the fixed codes below are checked.
        ActivityResultRouter cb = ActivityResultRouter.unregister(req);
        
        if (cb != null) { cb.onActivityResult(this,res,data); }

        switch (req)
        {
            // Request 1 comes from openSettings; a nonzero result is converted by
            // A_Settings.shiftRight and sent to the pages with startup set to true.
            case 1: 
                if (res != 0)
                {
                    notifyFragments(A_Settings.shiftRight(res),"",true);
                }
                break;
        
            case 2:
                // Request 2 comes from uninstallPackage: the flag is set under its monitor before
                // notifyAll, so the waiting thread reads the outcome when it wakes.
                synchronized(uninstallDone) { uninstallDone.set(res == RESULT_OK); uninstallDone.notifyAll(); }
                break;
        }
        super.onActivityResult(req,res,data);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) 
    {
        // Registered before super.onCreate, so findByKey already returns this instance while the
        // rest of creation runs.
        synchronized(instances) { instances.put(getAmbient(),this); }
        super.onCreate(savedInstanceState);
        // Restored so that an instance recreated after onFinishing already ran does not run it
        // again.
        this.finishHandled = ((savedInstanceState == null) ? false : savedInstanceState.getBoolean("state_called",false));
        this.landscape     = getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE;

        Crc32Digest.registerProvider();
        CacheSettings.init(this);
        StorageLocations.initialize(this);
        MediaStoreHelper.init(this);
        WakeLockHelper.init(this);
        FileServerFactory.setAppContext(this);
        LutDatabase.init(this);
        BookmarkDatabase.open(this);
        ViewSettingsDatabase.init(this);
        // The guarded initialisers hold process-wide state, so they run only when nothing has set
        // them up yet or after removeAllFragments has reset them.
        if (!ThumbConfig.isInitialized()) ThumbConfig.init(this);
        if (!FileCache.isInitialized())
        {
            // The size preference is read as a long and shifted by 20, i.e. taken as megabytes:
            // "64" becomes 64 << 20 = 67108864 bytes.
            FileCache.init(Preferences.getParsedInt(this,"cfg_cache_mount","1"),Preferences.getParsedLong(this,"cfg_cache_size","0") << 20);
        }
        if (!FileFilters.isEnabled())
        {
            FileFilters.enableFilter(Preferences.getBoolean(this,"cfg_tree_hidden",false),Preferences.getBoolean(this,"cfg_tree_archive",false));
        }
        if (!ResourceCache.isInitialized()) ResourceCache.init(this);
        if (!MimeTypeCache.isLoaded()) MimeTypeCache.load(this);
    }

    @Override
    protected void onDestroy()
    {
        // The finishing hook is also tried here in case it has not run yet; finishHandled stops a
        // second run.
        notifyFinishing();
        synchronized(instances)
        {
            Object key = getAmbient();

            // The entry is removed only if it still points to this instance, so an old activity
            // destroyed after its replacement was created leaves the new entry in place.
            if (instances.get(key) == this) instances.remove(key);
        }
        super.onDestroy();
    }
    
    @Override
    protected void onPause()
    {
        // Lets the hook fire as soon as a finishing activity pauses, without waiting for
        // onDestroy.
        notifyFinishing();
        super.onPause();
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) 
    {
        super.onPostCreate(savedInstanceState);

        boolean moveActionBars   = Preferences.getBoolean(this,"cfg_bottomab",false);

        // Any failure in the id lookups or the swap is caught and ignored.
        try
        {
            if (moveActionBars)
            {
                View root  = getWindow().getDecorView();

                // From API 18 the top bar and the split action bar swap ids and layout params, so
                // each takes the other's place; the top id is looked up as top_action_bar, falling
                // back to action_bar_container when that lookup gives 0.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2)
                {
                    int  idUpper = 0; try { idUpper = Resources.getSystem().getIdentifier("top_action_bar","id","android"); } catch(Throwable e) {}

                    if (idUpper == 0) idUpper = Resources.getSystem().getIdentifier("action_bar_container","id","android");

                    View viewA = root.findViewById(idUpper);

                    if (viewA != null)
                    {
                        int idLower = Resources.getSystem().getIdentifier("split_action_bar","id","android");
                        View viewB = root.findViewById(idLower);

                        if (viewB != null)
                        {
                            ViewGroup.LayoutParams paramA = viewA.getLayoutParams();
                            ViewGroup.LayoutParams paramB = viewB.getLayoutParams();

                            viewA.setId(idLower); viewB.setId(idUpper); viewA.setLayoutParams(paramB); viewB.setLayoutParams(paramA);
                        }
                    }
                    // Set even when the views were not found, so the next onPrepareOptionsMenu
                    // still pads the content by the bar height.
                    actionBarSwapped = true;
                }
                else
                {
                    // Before API 18 the container is removed and added back to its parent, which
                    // moves it to the end of the parent's child list.
                    View         lowerBar = root.findViewById(Resources.getSystem().getIdentifier("action_bar_container","id","android"));

                    if (lowerBar != null)
                    {
                        ViewGroup parent = (ViewGroup)lowerBar.getParent();

                        parent.removeView(lowerBar); parent.addView(lowerBar);
                    }
                }
            }
        }
        catch(Throwable e) { }
    }
    
    @Override
    public boolean onPrepareOptionsMenu(Menu menu)
    {
        // Runs only on the first menu preparation after the swap, setting the content's bottom
        // padding to the action bar height once.
        if (actionBarSwapped)
        {
            actionBarSwapped = false;
            findViewById(android.R.id.content).setPadding(0,0,0,getActionBar().getHeight());
        }
        return super.onPrepareOptionsMenu(menu);
    }
    
    @Override
    protected void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);
        outState.putBoolean("state_called",finishHandled);
    }

    // ----- Protected Methods -----
    protected boolean shouldInterceptBack(boolean longPress)
    {
        // Returning true skips the worker and page-fragment checks in handleBackPress and goes
        // straight to onBackKeyHandled.
        return false;
    }
    
    public abstract int getSecondaryContainerId(Page item);
    public abstract AmbientDelegate getDelegate();
    
    protected final String orientationTag(String suffix)
    {
        // A null suffix becomes "(null)"; for example "list" gives "list_land" in landscape and
        // "list_port" otherwise.
        if (suffix == null) suffix = "(null)";
        return new StringBuilder(suffix).append(landscape ? "_land" : "_port").toString();
    }
    
    public final void replaceFragment(Page item)
    {
        // The page is replaced only if an added, not-removing BasePageFragment under its tag holds
        // a page equal to item. The new view from createView goes in under the same tag in the
        // same transaction, and if createView returns null the old fragment is simply removed;
        // otherwise an empty transaction is committed.
        if (item != null)
        {
            FragmentManager       fm = getFragmentManager();
            FragmentTransaction    ft = fm.beginTransaction(); 
    
            if (item != null)
            {
                BasePage     pageItem = item.getState();
                String            tag = pageItem.getPageTag();
                Fragment        check = fm.findFragmentByTag(tag);

                if (check instanceof BasePageFragment)
                {
                    if (check.isAdded() && !check.isRemoving())
                    {
                        BasePageFragment v = (BasePageFragment)check;

                        if (item.equals(v.getPage()))
                        {
                            ft.remove(check);
                            v = pageItem.createView(); if (v != null) ft.add(getFragmentContainerId(item),v,tag);
                        }
                    }
                }
            }
            // commitAllowingStateLoss lets this run even after onSaveInstanceState without
            // throwing.
            ft.commitAllowingStateLoss();
        }
    }

    protected final void addFragmentsNow(Page item)
    {
        // Opens and commits its own transaction around addFragments, for callers that have none
        // open.
        FragmentManager       fm = getFragmentManager();
        FragmentTransaction    ft = fm.beginTransaction(); 

        addFragments(item,ft); ft.commitAllowingStateLoss();
    }

    // shows the page popup menu anchored to the given view...
    protected final void showPageMenu(View anchor,Page item,boolean checkBusy)
    {
        if (anchor != null && item != null)
        {
            BasePage     pageItem = item.getState();

            // The menu is offered only when the page is not running and its view is ready, and,
            // with checkBusy, only when the fragment is not dirty.
            if (!pageItem.isRunningNow() && pageItem.isViewReady())
            {
                BasePageFragment frag = pageItem.getView();

                if (frag != null && (!checkBusy || !frag.isDirty()))
                {
                    PopupMenu popup = new PopupMenu(this,anchor);

                    // force icons to be shown in the popup...
                    try
                    {
                        // Reaches PopupMenu's private mPopup helper and calls setForceShowIcon on
                        // it; any failure is ignored and the menu shows without forced icons.
                        Field  field = popup.getClass().getDeclaredField("mPopup");
                        field.setAccessible(true);
                        Object helper = field.get(popup);
                        Method method = helper.getClass().getDeclaredMethod("setForceShowIcon",boolean.class);
                        method.setAccessible(true);
                        method.invoke(helper,true);
                    }
                    catch(Throwable e) { }

                    // The fragment fills the menu and becomes its click and dismiss listener only
                    // if it added visible items; otherwise one entry from a string resource is
                    // added with no listener.
                    frag.showPageHelp(popup.getMenu(),popup.getMenuInflater());
                    if (popup.getMenu().hasVisibleItems())
                    {
                        popup.setOnMenuItemClickListener(frag);
                        popup.setOnDismissListener(frag);
                    }
                    else { popup.getMenu().add(2131296511); }
                    popup.show();
                }
            }
        }
    }

    protected final void addFragments(Page item,FragmentTransaction ft)
    {
        if (item != null)
        {
            FragmentManager   fm = getFragmentManager();
            BasePage     pageItem = item.getState();
            TaskFragmentType type = pageItem.getWorker();
            String            tag = pageItem.getPageTag(); 

            // The page view is added only when no fragment with its tag exists, so calling this
            // again for an attached page adds no duplicate.
            if (fm.findFragmentByTag(tag) == null) { ft.add(getFragmentContainerId(item),pageItem.createView(),tag); }

            // A worker fragment is attached for a TFT_NORMAL task only while it runs, but for a
            // TFT_UNCLOSABLE task also after it stops, until it is done; an unclosable task that
            // stopped but is not done still gets its worker, a normal one does not.
            if ((type == TaskFragmentType.TFT_NORMAL    &&                 pageItem.isRunningNow()) || 
                (type == TaskFragmentType.TFT_UNCLOSABLE && (pageItem.isRunningNow() || !pageItem.isDone())))
            {
                String taskTag = pageItem.getTaskTag();

                if (fm.findFragmentByTag(taskTag) == null)
                {
                    // getTaskFor may return null, in which case no worker is added.
                    BaseFragment worker = pageItem.getTaskFor(item);

                    if (worker != null)
                    {
                        ft.add(getSecondaryContainerId(item),worker,taskTag);
                    }
                }
            }
        }
    }

    protected final void removeFragments(Page item,FragmentTransaction ft)
    {
        if (item != null)
        {
            FragmentManager    fm = getFragmentManager();
            BasePage      pageItem = item.getState();
            Fragment          frag;

            // The worker and the page fragment are each looked up by tag and removed only if
            // present.
            if ((frag = fm.findFragmentByTag(pageItem.getTaskTag())) != null) ft.remove(frag);
            if ((frag = fm.findFragmentByTag(pageItem.getPageTag())) != null) ft.remove(frag);
        }
    }

    public abstract DragPointer  getDragPointer();
    public abstract DragFeedback getDragFeedback();

    /**
     * finish() must come first because notifyFinishing acts only once isFinishing() is true; the
     * finishing hook therefore fires right here instead of waiting for onPause.
     */
    public final void finishWithCleanup()
    {
        // Order matters: finish, the finishing hook while the subclass still holds its resources,
        // the subclass hook that releases them, then fragment removal and the static cache resets.
        finish(); notifyFinishing(); onBeforeFinish(); removeAllFragments();
    }

    public final void finishAndDetach()
    {
        // Each page's fragment saves its state into its Page before finish; unlike
        // finishWithCleanup, fragments stay attached and the static caches are not reset.
        Page[] items = getItems(); Page cur; 
        
        if (items != null)
        {
            for (int i = 0;i < items.length;i++)
            {
                if ((cur = items[i]) != null)
                {
                    Fragment frag = getFragmentManager().findFragmentById(getFragmentContainerId(cur));
    
                    if (frag instanceof BasePageFragment) ((BasePageFragment)frag).savePageState(cur);
                }
            }
        }

        finish();
    }

    // ----- Protected Methods [Optional] ----
    protected void onBeforeFinish() { }
    /**
     * One transaction per page, then the shared caches are reset and the databases released, so
     * the initialisers in onCreate set them up again for the next instance.
     */
    protected void removeAllFragments()
    {
        FragmentManager        fm = getFragmentManager();
        FragmentTransaction    ft;

        for (Page item : getItems())
        {
            if (item != null)
            {
                ft = fm.beginTransaction();
                removeFragments(item,ft); ft.commitAllowingStateLoss();            
            }
        }

        ThumbConfig.reset(); FileCache.reset();
        
        FileFilters.disableFilter(); ResourceCache.reset();
        ViewSettingsDatabase.release(); 
        BookmarkDatabase.closeInstance(); LutDatabase.release();
    }
    /**
     * Subclasses return true so that holding the back key runs handleBackPress(true) from
     * onKeyDown.
     */
    protected boolean isLongPressBackEnabled() { return false; }
    /**
     * Last back hook: returning false on a short press lets the default back action run, while a
     * long press never reaches it.
     */
    protected boolean onBackKeyHandled(boolean longPress) { return false; }
    
    /**
     * Called at most once per finishing instance, through notifyFinishing.
     */
    protected void onFinishing() { }
    
    // Paints the content root with the theme's background colour.
    protected final void applyTheme(int rootViewId)
    {
        View       root = findViewById(rootViewId);
        TypedValue value = new TypedValue();

        // With resolveRefs true, value.data holds the final colour; nothing happens if the view is
        // missing or the attribute does not resolve.
        if (root != null && getTheme().resolveAttribute(android.R.attr.colorBackground,value,true)) root.setBackgroundColor(value.data);
    }

    /**
     * onActivityResult matches request code 1 and sends the changed settings to the pages.
     */
    protected final void openSettings() { startActivityForResult(new Intent(this,A_Settings.class),1); }
    protected final boolean isLandscape() { return landscape; }
    
    // ---- Private Methods ----
    private void handleBackPress(boolean longPress)
    {
        // Unless the subclass intercepts, the current page gets first say over the press.
        if (!shouldInterceptBack(longPress))
        {
            Page item = getCurrentItem();

            if (item != null)
            {
                // is secondary task fragment running...
                Fragment frag =  getFragmentManager().findFragmentById(getSecondaryContainerId(item));
                
                // A running worker in the secondary container consumes the press outright,
                // skipping even onBackKeyHandled.
                if (frag instanceof BaseFragment && ((BaseFragment)frag).isRunning()) return;
                
                // let the page fragment consume the back press...
                frag =  getFragmentManager().findFragmentById(getFragmentContainerId(item));
                if (frag instanceof BasePageFragment)
                {
                    // The page fragment can consume the press the same way by returning true from
                    // isReadOnly(longPress).
                    if (((BasePageFragment)frag).isReadOnly(longPress)) return;
                }
            }
        }
        // Reached when nothing consumed the press; a long press never falls through to
        // super.onBackPressed.
        if (!onBackKeyHandled(longPress) && !longPress) super.onBackPressed();
    }
    
    private final void notifyFinishing()
    {
        // The flag is set in finally, so an onFinishing that throws is not retried from onPause or
        // onDestroy.
        if (isFinishing() && !finishHandled)
        {
            try { onFinishing(); } finally { finishHandled = true; }
        }
    }
    
    /**
     * Both batch callbacks refresh the options menu unless the activity is finishing.
     */
    @Override
    public void onBatchEnd(Page[] pages,OperationType type,TypedPreferences prefs) { if (!isFinishing()) invalidateOptionsMenu(); } 
    
    @Override
    public void onBatchBegin(Page[] pages,OperationType type,TypedPreferences prefs) { if (!isFinishing()) invalidateOptionsMenu(); }

    public abstract Page   getCurrentItem();
    public abstract Page[] getItems();

    /**
     * Blocks until onActivityResult for request 2 sets the flag and calls notifyAll; activity
     * results arrive on the main thread, so this must be called from another thread.
     */
    public final synchronized boolean uninstallPackage(String name)
    {
        boolean       res;
        Uri           uri = Uri.parse("package:" + name);
        Intent     intent = new Intent(Intent.ACTION_UNINSTALL_PACKAGE,uri);

        intent.putExtra(Intent.EXTRA_RETURN_RESULT,true);
        UiUtils.startActivityForResultOnUi(this,intent,2);
        synchronized(uninstallDone)
        {
            // An interrupt ends the wait, restores the thread's interrupt status and returns
            // false.
            try { uninstallDone.wait(); } catch(InterruptedException e) { Thread.currentThread().interrupt(); return false; }
            res = uninstallDone.get();
        }
        return res;
    }

    static { uninstallDone = new AtomicBoolean(); }
}
