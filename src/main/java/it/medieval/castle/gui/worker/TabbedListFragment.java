package it.medieval.castle.gui.worker;

import android.content.res.Resources;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TabHost;

import it.medieval.castle.R;
import it.medieval.castle.gui.dialog.DialogButtons;
import it.medieval.castle.gui.dialog.MessageDialog;
import it.medieval.castle.gui.dialog.TypedPreferences;

import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.UUID;

/**
 * An abstract tabbed fragment with a list of items in each tab.
 * Data keys of the form "priority;tab;type" add items to the list of the given tab;
 * items with a long[] value only update the progress bar of their view.
 * A String array posted with the key "tab_list" adds the listed tabs.
 * The boolean key "done" shows a status image in the header, the boolean key
 * "state" hides the loading view.
 */
public abstract class TabbedListFragment extends BaseFragment
   implements AdapterView.OnItemClickListener,TabHost.OnTabChangeListener,TabHost.TabContentFactory
{
   // ======================================================================
   // SINGLETON DATA
   // ======================================================================
   static        String                        title      = null;
   /**
    * Keyed by task id and static, so a task's adapters and items outlive a recreated fragment;
    * onButtonClick drops the entry unless the page settings keep data.
    */
   static final  HashMap<UUID,SelectionMap>    stateCache = new HashMap<UUID,SelectionMap>();
   /**
    * Tab tag remembered per task id when the view is destroyed, and cleared by addTabs once that
    * tab has been selected again.
    */
   static final  HashMap<UUID,String>          savedTabs  = new HashMap<UUID,String>();
   protected     Resources                     resources;
   // ======================================================================
   // INSTANCE DATA
   // ======================================================================
   private       SelectionMap            adapters;
   private       TabHost                 tabHost;
   private       View                    emptyView, loadingView;
   private       ViewGroup               container;
   /**
    * Null until a "done" value is seen or restored; from then on every setData shows a header
    * image, reusing this value when a batch lacks the key.
    */
   private       Boolean                 lastDone;
   private       ImageView               doneView;
   // ======================================================================
   // PRIVATE METHODS
   // ======================================================================
   /** Internal helper used to add tabs to this fragment */
   private final void addTabs(String key[]) {
      if (key != null) {
         // Remembered before adding tabs so the selection can be put back afterwards.
         String c = tabHost.getCurrentTabTag();
         // Sorts the caller's array in place, as strings, so a tag "10" comes before "9".
         Arrays.sort(key);
         for (String k : key)
            if (k != null) {
               // An adapter must exist before the tab is added, because createTabContent looks it
               // up by tag.
               if (!adapters.containsKey(k))
                  adapters.put(k,new ActionListAdapter(getActivity(),getItemLayout()));
               final TabHost.TabSpec x = tabHost.newTabSpec(k);
               // A numeric tag is used as a string resource id for the label; any other tag, or an
               // unknown id, falls back to the tag text.
               try { x.setIndicator(resources.getString(Integer.parseInt(k))); }
               catch (Throwable t) { x.setIndicator(k); }
               x.setContent(this);
               tabHost.addTab(x);
            }
         try {
            final String s;
            // A saved tab wins over the previous selection and is dropped only once it is actually
            // current, so a tab arriving in a later batch can still be restored.
            if ((s = savedTabs.get(getTaskId())) != null) {
               tabHost.setCurrentTabByTag(s);
               if (s.equals(tabHost.getCurrentTabTag()))
                  savedTabs.remove(getTaskId());
            } else if (c != null) {
               tabHost.setCurrentTabByTag(c);
            }
         } catch (Throwable t) { }
      }
   }
   // ======================================================================
   // INTERFACE Fragment
   // ======================================================================
   @Override
   public final Float inflateContent(LayoutInflater inflater, ViewGroup parent, ViewGroup container, Bundle state) {
      this.container = (ViewGroup)parent.findViewById(R.id.dialog_buttons_complements);
      this.loadingView = inflater.inflate(R.layout.dialog_loading,this.container,false);
      this.container.addView(this.loadingView);
      // Inflate the main area of this dialog...
      this.tabHost = (TabHost)inflater.inflate(R.layout.dialog_layout_tabs_list,container,true).findViewById(android.R.id.tabhost);
      this.emptyView = tabHost.findViewById(android.R.id.message);
      this.tabHost.setOnTabChangedListener(this); this.tabHost.setup();
      return this.getResources().getDimension(R.dimen.dialog_files_list_height);
   }
   // ======================================================================
   /** Internal helper used to set the data into this dialog. AND make the auto updates */
   @Override
   @SuppressWarnings({"unchecked"})
   protected final void setData(TypedPreferences data, boolean initialize) {
      super.setData(data,initialize);
      // Once any "done" has been seen, later batches without it still add an image from the last
      // value.
      if ((this.lastDone != null) || data.containsKey("done")) {
         ImageView view = (ImageView)LayoutInflater.from(this.getActivity()).inflate(R.layout.dialog_image,this.container,false);
         if (this.lastDone=data.getBooleanOrDefault("done",(this.lastDone == null) ? false : this.lastDone)) {
            view.setImageResource(R.drawable.dialog_completed);
         } else {
            view.setImageResource(R.drawable.dialog_incompleted);
         }
         if (this.doneView != null) this.container.removeView(this.doneView);
         this.container.addView(this.doneView = view);
      }
      if (data.getBooleanOrDefault("state",false)) {
         // Marks the cached adapters so that a recreated fragment hides its loading view in
         // onActivityCreated.
         this.adapters.dirty.set(true);
         this.hideLoadingView();
      }
      // A batch holding only "tab_list" just adds tabs; in any other batch that key has no two ';'
      // and is skipped like other malformed keys.
      if ((data.size() != 1) || !data.containsKey("tab_list")) {
         final HashSet<String> chaged=new HashSet<String>(), tabs=new HashSet<String>();
         for (Map.Entry<String,Object> ent : data.entrySet()) {
            // Example "5;3;42": priority 5, tab "3", type 42; a later item with priority 5 in tab
            // "3" replaces it.
            // The split stops at the third part, so a name holding ';' stays whole in the last one.
            final String[] ks = ent.getKey().split(";", 3);
            if ((ks != null) && (ks.length == 3)) try {
               final String pri = ks[0], grp = ks[1], tId = ks[2],
                            key = pri + grp; final int pos = Integer.parseInt(pri); ActionListAdapter lis;
               // Only tabs first seen in this batch are collected for addTabs.
               if ((lis = this.adapters.get(grp)) == null) { this.adapters.put(grp,lis=new ActionListAdapter(this.getActivity(),this.getItemLayout())); tabs.add(grp); }
               final Object val = ent.getValue(); final boolean updDir = (val instanceof long[]);
               // A numeric type builds the item with an int; otherwise the raw text is kept.
               ActionItem act; try { lis.items.put(pos,act=new ActionItem(key,Integer.parseInt(tId),val)); }
               catch (Throwable t) { lis.items.put(pos,act=new ActionItem(key,tId,val)); }
               // Progress values update the shown bar in place and do not mark the tab changed; if
               // no view carries the item as its tag nothing is redrawn.
               if (updDir) {
                  final View store = this.tabHost.findViewWithTag(act); if (store != null) {
                  final ProgressBar bar = (ProgressBar)store.findViewById(R.id.task_log_progress_visual);
                  if (bar != null) act.updateProgress(bar); }
               } else chaged.add(grp);
            } catch (Throwable t) { /* malformed keys are skipped */ }
         }
         // On initialize, every cached tab is added as well, so a recreated view shows tabs for
         // items received earlier.
         if (initialize) tabs.addAll(this.adapters.keySet());
         this.addTabs(tabs.toArray(new String[0]));
         // Refresh the current tab only if its items changed
         try {
            final String group = this.tabHost.getCurrentTabTag();
            // Only the visible tab is refreshed here; onTabChanged refreshes the others when they
            // are selected.
            if (chaged.contains(group)) {
               final ActionListAdapter adapter = this.adapters.get(group);
               if (adapter != null) adapter.notifyDataSetChanged();
            }
         } catch (Throwable t) { }
      } else {
         Object x = data.get("tab_list");
         if (x instanceof String[]) addTabs((String[])x);
      }
   }
   /** Internal helper used to process the content of a message... */
   @Override
   protected void onButtonClick(DialogButton b) {
      // A button closes the page, so the saved tab is forgotten and the cached items too unless
      // the settings keep data.
      savedTabs.remove(this.getTaskId());
      if (!(this.getPage().getSettings().isDataKept())) stateCache.remove(this.getTaskId());
   }
   // ======================================================================
   // INTERFACE TabContentFactory
   // ======================================================================
   /** Internal helper used to format and build a content view for the specified tabbed list.. */
   @Override
   public final View createTabContent(String tabTag) {
      final ListView lis = new ListView(this.getActivity());
      lis.setOnItemClickListener(this);
      // Every tab shares the single empty view found in inflateContent.
      lis.setAdapter(this.adapters.get(tabTag));
      lis.setDividerHeight(0);
      lis.setEmptyView(this.emptyView);
      lis.setDivider(null);
      return lis;
   }
   // ======================================================================
   // INTERNAL HELPERS
   // ======================================================================
   /** Helper used to hide or remove the loading view if any */
   protected void hideLoadingView() { if (this.loadingView != null) { this.container.removeView(this.loadingView); this.loadingView.setVisibility(View.INVISIBLE); } }
   /** Internal helper used to get the layout resource of the list items. */
   protected abstract int getItemLayout();
   // ======================================================================
   // OVERRIDES Fragment
   // ======================================================================
   @Override
   public void onActivityCreated(Bundle state) { if (this.adapters.dirty.get()) this.hideLoadingView(); super.onActivityCreated(state); }
   /** Internal helper used to process the creation of a built dialog context(usually from a bundle). */
   @Override
   public final void onCreate(Bundle state) {
      super.onCreate(state);
      // ========================
      // SINGLETON LOAD HERE
      // ========================
      this.resources= this.getResources();
      // Reuses the adapters cached for this task so items survive recreation.
      this.adapters = TabbedListFragment.stateCache.get(this.getTaskId());
      // Static, so each onCreate overwrites the value for all instances.
      title         = this.resources.getString(R.string.page_files_title);
      if (this.adapters == null) {
         this.adapters = new SelectionMap();
         TabbedListFragment.stateCache.put(this.getTaskId(),this.adapters);
      }
      // ========================
      // INSTANCE LOAD HERE
      // ========================
      if ((state != null) && state.containsKey("lastdone")) this.lastDone = state.getBoolean("lastdone");
   }
   /** Internal helper used to process the destroy of a dialog... */
   @Override
   public final void onDestroyView() {
      // The tab is remembered unless the settings ask for a reset; addTabs restores it.
      if (!(this.getPage().getSettings().isTabReset())) savedTabs.put(this.getTaskId(),this.tabHost.getCurrentTabTag());
      else savedTabs.remove(this.getTaskId());
      super.onDestroyView();
   }
   /** Internal helper used to process a click on a list item with CopyClickListener. */
   @Override
   public final void onItemClick(AdapterView<?> parent, View view, int position, long id) {
      if (view != null) {
         final Object tag = view.getTag();
         // Only rows tagged with an item open the copy dialog.
         if (tag instanceof ActionItem) {
            final ActionItem act=(ActionItem)tag; final DialogButtons btn = new DialogButtons();
            btn.setNegativeButton(2131296504,null);
            btn.setPositiveButton(R.string.copy_item,new CopyClickListener(this,act));
            MessageDialog.showDialog(this.getActivity(),act.resolveLabel(this.resources),act.getDescription(),R.drawable.dialog_copy,btn);
         }
      }
   }
   /** Internal helper used to save the instance. Call super as well */
   @Override
   public final void onSaveInstanceState(Bundle outState) {
      // Written only when set, so a restored fragment without a "done" value keeps null and adds
      // no image.
      if (this.lastDone != null) outState.putBoolean("lastdone",this.lastDone);
      super.onSaveInstanceState(outState);
   }
   /** Internal helper used to force the dialog to notify an update */
   @Override
   public final void onTabChanged(String tabId) {
      // Changes to hidden tabs were not notified in setData, so the selected tab's adapter is
      // refreshed here.
      this.setAnimateLayout(true);
      final ActionListAdapter adapter = this.adapters.get(tabId);
      if (adapter != null) adapter.notifyDataSetChanged();
   }
}
