package it.medieval.castle.gui.viewsettings;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.TextView;

import it.medieval.castle.R;
import it.medieval.castle.gui.dialog.ViewEnabler;
import it.medieval.castle.gui.widget.TristateCheckBox;

// Pannello di configurazione dell'ordinamento e delle modalita' di visualizzazione e di esplorazione
final class SortPanel extends ScrollView implements View.OnClickListener, AdapterView.OnItemSelectedListener, CompoundButton.OnCheckedChangeListener {

    // Regole di riordino predefinite per tutte le "modalita'"
    private static final SortConfig DEFAULT_RULES = new SortConfig();

    // Regola di riordino in uso
    private SortConfig      rules;
    // Riferimento alla provider delle impostazioni
    private final SortSettingsProvider provider;
    // Chiave del pannello con le impostazioni
    private final String key;
    // Impostazioni correnti fornite dal provider
    private ViewConfig state;
    // Modalita' corrente di riordino
    private SortMode currentMode;

    // Righe con i criteri di ordinamento e i pulsanti predefiniti
    private final ViewGroup criteriaContainer;
    private final ImageButton addButton;
    // Altri controlli
    private final CheckBox autoCheckBox;
    private final CheckBox customCheckBox;
    private final TextView hintTop;
    private final TextView hintBottom;
    private final TextView emptyText;
    private final Spinner  modeSpinner;
    private final RadioButton listRadio;
    private final RadioButton gridRadio;
    private final LinearLayout viewModeLayout;
    private final TristateCheckBox folderTristate;
    private final TristateCheckBox fileTristate;

    // Costruisce il pannello
    public SortPanel(Context context, String panelKey, SortSettingsProvider settingsProvider) {
        // Inizializzazioni di base
        super(context);
        key  = panelKey;
        // rules starts as the shared DEFAULT_RULES sentinel, which is only ever compared by
        // reference. Before anything writes criteria, the sentinel is replaced by a fresh
        // SortConfig, so the shared instance is never filled. After applyState, null means
        // automatic: the rows show the provider's defaults.
        rules = DEFAULT_RULES;
        provider = settingsProvider;
        LayoutInflater.from(context).inflate(R.layout.dialog_viewsettings_sort, this);
        // Esamina i componenti per le successive inizializzazioni
        addButton  = (ImageButton) findViewById(R.id.dvs_sort_addbtn);
        autoCheckBox = (CheckBox) findViewById(R.id.dvs_sort_auto);
        modeSpinner = (Spinner) findViewById(R.id.dvs_sort_mode);
        hintTop = (TextView) findViewById(R.id.dvs_sort_hint);
        emptyText = (TextView) findViewById(R.id.dvs_sort_emptytxt);
        criteriaContainer = (ViewGroup) findViewById(R.id.dvs_sort_crits);
        customCheckBox = (CheckBox) findViewById(R.id.dvs_sort_custom);
        hintBottom = (TextView) findViewById(R.id.dvs_sort_disabled);
        viewModeLayout = (LinearLayout) findViewById(R.id.dvs_sort_optmodes);
        listRadio  = (RadioButton) findViewById(R.id.dvs_sort_optlist);
        gridRadio  = (RadioButton) findViewById(R.id.dvs_sort_optgrid);
        folderTristate = (TristateCheckBox) findViewById(R.id.dvs_sort_optshowfolders);
        fileTristate = (TristateCheckBox) findViewById(R.id.dvs_sort_optshowfiles);
        // Assegna allo spinner della modalita' lo sfondo del pulsante di aggiunta
        modeSpinner.setBackgroundDrawable(addButton.getBackground().getConstantState().newDrawable(context.getResources()));
        // Adapter per la selezione della modalita' di ordinamento
        modeSpinner.setAdapter(new SortModeAdapter(context));
        // Compone il contenuto in base alla tipologia
        if (ViewSettingsDialog.isGlobalTab(panelKey)) {
            // Estremi globali (comuni) di configurazione
            autoCheckBox.setChecked(false);
            // Disabled so the user cannot toggle it in the global tab. applyState can still check
            // it from a stored config.
            autoCheckBox.setEnabled(false);
            // Scritte informative
            hintTop.setVisibility(VISIBLE);
            hintBottom.setVisibility(VISIBLE);
            // Disabilita le opzioni personalizzate
            customCheckBox.setChecked(false);
            customCheckBox.setEnabled(false);
        } else {
            // Testi di Default, i "TriState" sono indeterminati e si impostano le diciture relative
            autoCheckBox.setText(R.string.dvs_sort_auto);
            customCheckBox.setText(R.string.dvs_sort_custom);
            autoCheckBox.setVisibility(VISIBLE);
            customCheckBox.setVisibility(VISIBLE);
            // Tristate mode and the listener exist only outside the global tab, so only there does
            // toggling refresh the suffix text.
            folderTristate.enableTristate();
            fileTristate.enableTristate();
            folderTristate.setOnCheckedChangeListener(this);
            fileTristate.setOnCheckedChangeListener(this);
        }
        // Proprieta' del controllo
        listRadio.setTag(ViewMode.VM_LIST);
        // These tags are read back in onCheckedChanged to know which view mode a radio selects.
        gridRadio.setTag(ViewMode.VM_GRID);
        // Assegna i gestori degli eventi
        addButton.setOnClickListener(this);
        // Listeners are attached after the initial setChecked calls above, so those calls run no
        // handler.
        modeSpinner.setOnItemSelectedListener(this);
        autoCheckBox.setOnCheckedChangeListener(this);
        customCheckBox.setOnCheckedChangeListener(this);
        listRadio.setOnCheckedChangeListener(this);
        gridRadio.setOnCheckedChangeListener(this);
    }

    // Aggiunge una riga per l'editing della voce di ordinamento, al massimo 5 righe
    private SortCriterionRow addRow(boolean toStart) {
        // Controlla il numero di righe disponibili e in caso negativo esce
        int nrows = criteriaContainer.getChildCount();
        // At most 5 rows. When the list is full this returns null and callers must skip the
        // criterion.
        if (nrows >= 5)
            return null;
        // Componi una riga per l'editing del criterio di ordinamento
        SortCriterionRow crit = new SortCriterionRow(getContext());
        // Every remove button shares this panel's onClick. The buttons are told apart by the
        // Integer row index in their tag.
        crit.removeButton.setOnClickListener(this);
        // The add button inserts at the top. Loading appends, so stored criteria keep their order.
        if (toStart)
             criteriaContainer.addView(crit, 0);
        else criteriaContainer.addView(crit);
        // Ridisegna le righe disponibili
        nrows++; refreshRows(nrows);
        return crit;
    }

    // Riattiva i pulsanti predefiniti e ridisegna i pulsanti di rimozione per n righe
    private void refreshRows(int nrows) {
        // Rows are disabled while automatic is checked, because they then show provider defaults.
        boolean disable = autoCheckBox.isChecked();
        applyRowState(nrows, disable);
    }

    // Imposta lo stato delle righe per definire le regole specifiche o predefinite
    private void applyRowState(int nrows, boolean disable) {
        // Controlla la tipologia di selezione - Testo indicativo per il caso predefinito
        emptyText.setEnabled(!disable);
        // Controlla la tipologia di selezione - Righe di definizione delle regole
        ViewEnabler.setViewEnabled(criteriaContainer, !disable);
        // Controlla la tipologia di selezione e la disponibilita' di spazio - Pulsanti di aggiunta e rimozione standard
        ViewEnabler.setViewEnabled((View) addButton, !disable && nrows < 5);
        // The add button is enabled only when not automatic and with fewer than 5 rows. The empty
        // text shows only with zero rows.
        emptyText.setVisibility(nrows > 0 ? GONE : VISIBLE);
        // Ridisegna i pulsanti sulle singole righe
        for (int i = 0; i < nrows; i++) {
            // Every row is renumbered after an insert or removal, because onClick uses the tag as
            // the child index. Example: removing row 1 of 3 turns the old row 2 into row 1.
            SortCriterionRow   crit = (SortCriterionRow) criteriaContainer.getChildAt(i);
            crit.setPosition(i);
        }
    }

    // Sostituisce il contenuto della lista con i criteri letti dalle righe
    private void collectCriteria(SortCriteriaList criteria) {
        // A null list is ignored. Otherwise the list is cleared and refilled in place, so the
        // SortConfig that owns it sees the new criteria.
        if (criteria != null) {
            // Estrae i singoli criteri
            SortCriteriaList  sort = new SortCriteriaList();
            criteria.clear();
            for (int i = 0; i < criteriaContainer.getChildCount(); i++) {
                // Estrae il criterio dalla riga e lo appende all'ordinamento
                SortCriterionRow  line = (SortCriterionRow) criteriaContainer.getChildAt(i);
                SortCriterion crit = line.getCriterion();
                sort.add(crit);
            }
            criteria.addAll(sort);
        }
    }

    // Ritorna la modalita' di ordinamento correntemente selezionata
    public final SortMode getSortMode() {
        // Individua la "Modalita'" correntemente selezionata
        SortMode[] modes = SortMode.values();
        // With no selection the position is -1 and the mode falls back to SM_BOTH. The position
        // maps to SortMode by ordinal, so the spinner entries must follow the enum order.
        int modeIndex = modeSpinner.getSelectedItemPosition();
        SortMode   mode = (modeIndex >= 0 && modeIndex < modes.length) ? modes[modeIndex] : null;
        return (mode != null) ? mode : SortMode.SM_BOTH;
    }

    // Seleziona la modalita' di visualizzazione
    private final void setViewMode(ViewMode viewMode) {
        // Seleziona in base al valore
        listRadio.setChecked(viewMode == ViewMode.VM_LIST);
        // Null unchecks both. Setting both explicitly keeps the two radios mutually exclusive.
        gridRadio.setChecked(viewMode == ViewMode.VM_GRID);
    }

    // Imposta il testo della casella dalla risorsa indicata nel tag ("?<id>")
    private final void setTristateText(TristateCheckBox box, Boolean state) {
        // Works only when the tag is a String of '?' followed by a decimal string resource id.
        // Otherwise the text is left unchanged.
        if (box.getTag() instanceof String) {
            // Il tag contiene l'identificativo della stringa preceduto da '?'
            String regExp = (String) box.getTag();
            if (!regExp.isEmpty() && regExp.charAt(0) == '?') {
                try {
                    // Imposta il nuovo testo
                    int strRes = Integer.parseInt(regExp.substring(1));
                    // A non-numeric id or an unknown resource throws, the exception is swallowed,
                    // and the text may stay as it was.
                    box.setText(strRes);
                    // The suffix is added only in the indeterminate state: exc when the provider
                    // value is TRUE, exi when it is FALSE or null.
                    if (box.isTristate() && box.isIndeterminate()) {
                       // Imposta i suffissi per le esclusioni relative
                       box.append(getResources().getText(state == Boolean.TRUE ? R.string.dvs_opts_exc : R.string.dvs_opts_exi));
                    }
                } catch (Throwable ignored) { /* Nulla */ }
            }
        }
    }

    // Carica i criteri di ordinamento, aggiunge lo spazio opportuno in relazione al ridisegno e abilita o meno le caselle
    private void loadCriteria(SortCriteriaList crits) {
        boolean isDefault = false;
        // Individua gli elementi da caricare
        if (crits == null) {
            // Usa i criteri predefiniti
            if (state == null) return;
            // A null list means "use the provider defaults for the current mode". With no provider
            // state or no default criteria, the existing rows are left untouched.
            if (state.sort == null) crits = null;
                               else crits = state.sort.getForKind(getSortMode());
            if (crits == null) return;
            // Valori predefiniti da usare
            isDefault  = true;
        }
        // Rimuovi le righe esistenti
        criteriaContainer.removeAllViews();
        // Aggiungi una riga per ciascun criterio di ordinamento e imposta i singoli valori
        for (SortCriterion crit : crits) {
            if (crit == null) continue;
            // Criteria beyond the fifth are dropped here, because addRow returns null.
            SortCriterionRow     row = addRow(false);
            if (row == null) continue;
            row.setCriterion(crit);
        }
        // Disegna le singole righe
        updateRowState(isDefault);
    }

    // Disegna la regola di ordinamento
    private void updateRowState(boolean isDefault) {
        // Rows are disabled only when they were loaded from the provider defaults.
        int nrows = criteriaContainer.getChildCount();
        applyRowState(nrows, isDefault);
    }

    // Imposta lo stato del pannello, forzando la modalita' di ordinamento corretta o arbitraria
    protected final void applyStateWithMode(ViewConfig resetState, SortMode resetMode) {
        if (resetState != null) {
            // La "Modalita'" dovrebbe essere corretta per inizializzazione
            if (resetMode == null) {
                // Cerca la prima "Modalita'" con criteri configurati
                if (resetState.sort != null) {
                    // Picks the first mode in enum order that has criteria. If none has any, the
                    // spinner keeps its current selection.
                    for (SortMode mode : SortMode.values()) {
                        if (!resetState.sort.getForKind(mode).isEmpty()) {
                            resetMode = mode;
                            break;
                        }
                    }
                }
            }
            // Se e' stata determinata la "Modalita'" la seleziona senza notifiche
            if (resetMode != null)
                modeSpinner.setSelection(resetMode.ordinal(), false);
            // Applica lo stato
            applyState(resetState);
        }
    }

    // Imposta lo stato del pannello
    protected final void applyState(ViewConfig resetState) {
        if (resetState != null) {
            // Ricopia le regole correnti o quelle predefinite
            rules = (resetState.sort == null) ? null : new SortConfig(resetState.sort);
            currentMode = getSortMode();
            loadCriteria((rules == null) ? null : rules.getForKind(currentMode));
            // Imposta le opzioni predefinite
            autoCheckBox.setOnCheckedChangeListener(null);
            autoCheckBox.setChecked(rules == null);
            autoCheckBox.setOnCheckedChangeListener(this);
            // A null view mode means "follow the provider". The custom box is then checked and the
            // radios are disabled.
            ViewEnabler.setViewEnabled(viewModeLayout, resetState.viewMode != null);
            customCheckBox.setOnCheckedChangeListener(null);
            customCheckBox.setChecked(resetState.viewMode == null);
            customCheckBox.setOnCheckedChangeListener(this);
            // Without its own view mode the panel shows the provider's view mode, when one is
            // known.
            setViewMode((resetState.viewMode != null || state == null) ? resetState.viewMode : state.viewMode);
            // Imposta gli stati dei "TriState"
            folderTristate.setState(resetState.optsHidden);
            fileTristate.setState(resetState.optsFileExt);
        }
    }

    // Carica le impostazioni dal provider
    protected final void loadFromProvider() {
        // A null provider or a null result clears state, and nothing else is refreshed.
        state = (provider == null) ? null : provider.getSettings();
        // Only the parts that follow the provider are refreshed: the rows while automatic, the
        // radios while custom, and the tristate suffixes.
        if (state != null) {
            // Carica i criteri di riordino
            if (autoCheckBox.isChecked())
                loadCriteria(null);
            // La modalita' di visualizzazione
            if (customCheckBox.isChecked())
                setViewMode(state.viewMode);
            // Estremi globali per le opzioni (TriState)
            setTristateText(folderTristate, state.optsHidden);
            setTristateText(fileTristate, state.optsFileExt);
        }
    }

    // Ricopia le impostazioni correnti in un oggetto "ViewConfig"
    protected final ViewConfig buildState() {
        // Imposta le regole globali
        ViewConfig   config = new ViewConfig();
        // A null sort tells the consumer to use the provider defaults.
        if (autoCheckBox.isChecked()) {
             config.sort = null;
        } else {
            // Definisce i criteri di ordinamento
            if (rules == null || rules == DEFAULT_RULES) rules = new SortConfig();
            // The visible rows are saved into the current mode first. Calling buildState therefore
            // also updates rules.
            collectCriteria(rules.getForKind(getSortMode()));
            config.sort = new SortConfig(rules);
        }
        // Individua la modalita' di visualizzazione
        ViewMode viewMode = null;
        // The view mode stays null when custom is checked or when neither radio is checked.
        if (!customCheckBox.isChecked()) {
            if (listRadio.isChecked()) viewMode = ViewMode.VM_LIST;
            else if (gridRadio.isChecked()) viewMode = ViewMode.VM_GRID;
        }
        config.viewMode = viewMode;
        // Imposta le proprieta' indicate e ritorna la configurazione costruita
        config.optsHidden = folderTristate.getState();
        config.optsFileExt = fileTristate.getState();
        return config;
    }

    // Callbacks di utilizzo del controllo
    @Override
    public final void onClick(View view) {
        if (view == addButton) {
            // Aggiungi una riga per il criterio relativo e basta
            addRow(true);
        } else if (view instanceof ImageButton) {
            // Controlla se e' un rimuovi e in caso negativo ritorna
            ImageButton btn = (ImageButton) view;
            // Other ImageButtons without an Integer tag are ignored.
            if (!(btn.getTag() instanceof Integer))
                return;
            // Cerca la riga relativa e rimuovila
            Integer idx = (Integer) btn.getTag();
            int nrows = criteriaContainer.getChildCount();
            // The range check discards a tag that no longer matches a child.
            if (idx != null && idx >= 0 && idx < nrows) {
                criteriaContainer.removeViewAt(idx);
                refreshRows(nrows - 1);
            }
        }
    }
    @Override
    public final void onCheckedChanged(CompoundButton btn, boolean checked) {
        // Controlla la casella di selezione
        if (btn == autoCheckBox) {
            if (checked) {
                 // Turning automatic on discards the custom rules and shows the disabled defaults.
                 rules = null;
                 loadCriteria(null);
            } else {
                 // Turning automatic off starts from empty rules. Once a mode was selected,
                 // onItemSelected copies the default rows still shown into those rules, so the
                 // defaults become the starting point for editing.
                 if (rules == null || rules == DEFAULT_RULES) rules = new SortConfig();
                 onItemSelected(null, null, 0, 0);
                 updateRowState(false);
            }
        }
        // Controlla le modalita' di visualizzazione
        else if (btn == customCheckBox) {
            // While custom is checked the radios are locked and show the provider's view mode.
            ViewEnabler.setViewEnabled(viewModeLayout, !checked);
            if (checked && state != null)
                setViewMode(state.viewMode);
        }
        else if (checked && btn instanceof RadioButton && btn.getTag() instanceof ViewMode) {
            // Only "checked" events act. The uncheck caused by setViewMode falls through to the
            // next branch, which ignores radios.
            RadioButton rb = (RadioButton) btn;
            setViewMode((ViewMode) rb.getTag());
        }
        //Controlla i modificatori alla modalita' di ordinamento
        else if (state != null) {
            // Reached only by the tristates, because their listener exists only outside the global
            // tab.
            if (btn == folderTristate) setTristateText(folderTristate, state.optsHidden);
            if (btn == fileTristate) setTristateText(fileTristate, state.optsFileExt);
        }
    }
    /**
     * Ignored until applyState replaces the sentinel. This is also called directly from
     * onCheckedChanged, and the parameters are not used.
     */
    @Override
    public final void onItemSelected(AdapterView parent, View view, int position, long id) {
        // Controlla presenza delle regole
        if (rules == DEFAULT_RULES)
            return;
        // Salva i criteri di ordinamento e ricaricali
        if (currentMode != null && rules != null)
            collectCriteria(rules.getForKind(currentMode));
        // The old mode's rows are saved first, so each mode keeps its own edits. Rows reload only
        // when the mode actually changes.
        SortMode newMode = getSortMode();
        if (currentMode != newMode) {
            currentMode = newMode;
            loadCriteria((rules == null) ? null : rules.getForKind(currentMode));
        }
    }
    @Override
    public final void onNothingSelected(AdapterView parent) { /* Nulla */ }
}
