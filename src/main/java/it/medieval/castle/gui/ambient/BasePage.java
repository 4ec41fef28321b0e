package it.medieval.castle.gui.ambient;

import android.os.Bundle;

import it.medieval.castle.gui.A_Ambient;
import it.medieval.castle.gui.BasePageFragment;
import it.medieval.castle.gui.dialog.TypedPreferences;
import it.medieval.castle.gui.worker.BaseFragment;
import it.medieval.castle.gui.worker.BatchCallback;
import it.medieval.castle.gui.worker.OperationType;
import it.medieval.castle.gui.worker.TaskFragmentType;
import it.medieval.castle.gui.worker.WorkerContext;

import java.util.concurrent.atomic.AtomicReference;

/**
 * Stato di una pagina di navigazione.<br />
 * Conserva i riferimenti al <i>worker</i> in corso, all'oggetto da notificare,
 * alla vista, al frammento del task e all'ultimo stato salvato.
 * 
 * @see BasePageFragment
 * @see BaseFragment
 */
public abstract class BasePage
        {
        /**
         * Shared by every page, so the busy check and worker assignment in runTasks happen as one
         * step across all pages of a batch.
         */
        private static final Object LOCK = new Object();

        private final Page descriptor;

        private final Ambient ambient;
        private final Workspace config;

        private final AtomicReference worker;
        private final AtomicReference result;
        private final AtomicReference view;
        private final AtomicReference fragment;
        private final AtomicReference savedState;

        BasePage(final Page descriptor)
        {
        super();

        this.descriptor = descriptor;
        this.ambient = descriptor.getAmbient();
        this.config = descriptor.getWorkspace();
        this.worker = new AtomicReference();
        this.result = new AtomicReference();
        this.view = new AtomicReference();
        this.fragment = new AtomicReference();
        this.savedState = new AtomicReference();
        }

        /**
         * Same as the full form with stackGrow false.
         */
        public static final boolean runTasks(final Page[] pages, final BatchCallback callback, final OperationType type, final TypedPreferences settings)
        {
        return runTasks(pages, callback, type, settings, false);
        }

        /**
         * Avvia un'operazione sulle pagine indicate.<br />
         * Non parte se una delle pagine ha già un'operazione in corso.
         */
        public static final boolean runTasks(final Page[] pages, final BatchCallback callback, final OperationType type, final TypedPreferences settings, final boolean stackGrow)
        {
        WorkerContext           wc;
        int                     ln, xm;
        Page                    pg;

        if ((pages == null) || ((ln = pages.length) <= 0) || (type == null))
          return false;

        synchronized (LOCK)
          {
          // Null entries are skipped here and again when assigning the worker.
          for (xm = 0; xm < ln; xm++)
            if (((pg = pages[xm]) != null) && pg.getState().isRunningNow())
              return false;

          // Created only after every page passed the busy check, so a batch never starts with some
          // pages already working.
          if ((wc = type.createOperation(pages, callback, settings, stackGrow)) == null)
            return false;

          // Every page of the batch shares the same WorkerContext instance.
          for (xm = 0; xm < ln; xm++)
            if ((pg = pages[xm]) != null)
              pg.getState().worker.set(wc);
          }

        return wc.isSilent();
        }

        /**
         * Crea il frammento del task per la pagina indicata, se c'è un
         * <i>worker</i> attivo.
         */
        public final BaseFragment getTaskFor(final Page page)
        {
        final WorkerContext wc;
        if ((wc = (WorkerContext) worker.get()) != null)
          return wc.createFragment(page);
        return null;
        }

        /**
         * Azzera tutti i riferimenti della pagina.
         */
        public final void clearAll()
        {
        this.worker.set(null);
        this.result.set(null);
        this.view.set(null);
        this.fragment.set(null);
        this.savedState.set(null);
        }

        public final void setSavedState(final Bundle state)
        {
        this.savedState.set(state);
        }

        /**
         * Registra la vista verificando che appartenga a questa pagina.
         */
        public final boolean attachView(final BasePageFragment fr)
        {
        if ((fr != null) && this.descriptor.equals(fr.getPage()))
          {
          this.view.set(fr);
          return true;
          }

        return false;
        }

        /**
         * Registra l'oggetto da notificare verificando che appartenga a questa pagina.
         */
        public final boolean attachResult(final PageHost host)
        {
        if ((host != null) && this.descriptor.equals(host.getCurrentPage()))
          {
          this.result.set(host);
          return true;
          }

        return false;
        }

        /**
         * Avvia un'operazione sulla sola pagina corrente.
         */
        public final boolean runTask(final BatchCallback callback, final OperationType type, final TypedPreferences settings)
        {
        return runTasks(new Page[] { this.descriptor }, callback, type, settings);
        }

        /**
         * Registra il frammento del task verificando che appartenga a questa pagina.
         */
        public final boolean attachFragment(final BaseFragment fr)
        {
        if ((fr != null) && this.descriptor.equals(fr.getPage()))
          {
          this.fragment.set(fr);
          return true;
          }

        return false;
        }

        /**
         * Verifica se lo specifico codice operativo (se <i>null</i> verifica
         * la presenza di <u>una qualsiasi</u> operazione) è attualmente attivo
         * sulla pagina.
         */
        public final boolean isTaskActive(final String commaSeparatedOptions)
        {
        final WorkerContext wc;
        if ((wc = (WorkerContext) worker.get()) != null)
          return wc.hasOption(commaSeparatedOptions);
        return false;
        }

        public final it.medieval.castle.gui.A_Ambient getAmbient()
        {
        return A_Ambient.findByKey(this.ambient);
        }

        /**
         * Scollega la vista se è quella registrata.
         */
        public final boolean detachView(final BasePageFragment fr)
        {
        return this.view.compareAndSet(fr, null);
        }

        /**
         * Scollega l'oggetto da notificare se è quello registrato.
         */
        public final boolean detachResult(final PageHost host)
        {
        return this.result.compareAndSet(host, null);
        }

        /**
         * Scollega il frammento del task se è quello registrato.
         */
        public final boolean detachFragment(final BaseFragment fr)
        {
        return this.fragment.compareAndSet(fr, null);
        }

        public final Page getDescriptor()
        {
        return this.descriptor;
        }

        /**
         * The page and task tags differ only in prefix, e.g. "tag_page_" and "tag_task_" followed
         * by the same UUID string, so both fragments of one page can coexist.
         */
        public final String getPageTag()
        {
        return ("tag_page_" + this.descriptor.getUuidString());
        }

        public final String getTaskTag()
        {
        return ("tag_task_" + this.descriptor.getUuidString());
        }

        /**
         * Dati associati (utile sulle classi derivate).<br />
         * Nel caso base il nome della pagina.
         */
        public Object getData()
        {
        return this.descriptor.getName();
        }

        /**
         * Dato aggiuntivo; nel caso base l'icona della pagina.
         */
        public Object getExtra()
        {
        return getIconResId();
        }

        /**
         * Risorsa dell'icona della pagina; 0 se assente.
         */
        public int getIconResId()
        {
        return 0;
        }

        /**
         * Oggetto da notificare.
         */
        public final PageHost getResult()
        {
        return (PageHost) this.result.get();
        }

        /**
         * Frammento che controlla la vista.
         */
        public final BasePageFragment getView()
        {
        return (BasePageFragment) this.view.get();
        }

        /**
         * La vista esiste, è agganciata e appartiene a questa pagina.
         */
        public final boolean isViewReady()
        {
        final BasePageFragment bpf;
        return ((bpf = getView()) != null) && (bpf.isAdded()) && (!bpf.isRemoving()) && this.descriptor.equals(bpf.getPage());
        }

        public final BaseFragment getFragment()
        {
        return (BaseFragment) this.fragment.get();
        }

        /**
         * Il frammento del task esiste, è agganciato e appartiene a questa pagina.
         */
        public final boolean isFragmentReady()
        {
        final BaseFragment bfr;
        return ((bfr = getFragment()) != null) && (bfr.isAdded()) && (!bfr.isRemoving()) && this.descriptor.equals(bfr.getPage());
        }

        public final Bundle getSavedState()
        {
        return (Bundle) this.savedState.get();
        }

        public final boolean hasSavedState()
        {
        return (getSavedState() != null);
        }

        /**
         * Each subclass decides which fragment shows the page, possibly depending on its current
         * state.
         */
        public abstract BasePageFragment createView();

        public final TaskFragmentType getWorker()
        {
        final WorkerContext wc;
        if ((wc = (WorkerContext) this.worker.get()) != null)
          return wc.getSettings();
        return null;
        }

        public boolean shouldReload()
        {
        return false;
        }

        /**
         * True only while a worker is set and reports itself cancelable.
         */
        public final boolean isRunningNow()
        {
        final WorkerContext wc;
        return ((wc = (WorkerContext) worker.get()) != null) && wc.isCancelable();
        }

        public final boolean isDone()
        {
        final WorkerContext wc;
        return ((wc = (WorkerContext) worker.get()) != null) && wc.isReusable();
        }

        /**
         * Null asks whether any operation at all is active.
         */
        public final boolean isAnyTaskActive()
        {
        return isTaskActive(null);
        }
        }
