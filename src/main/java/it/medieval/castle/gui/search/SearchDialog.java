/*
 * Shows a search form in an AlertDialog and edits a list of search presets, of which currentParams
 * at currentIndex is bound to the widgets. populateViews copies that preset into the widgets and
 * saveToParams copies the in-place edits back; the copy back must happen before switching presets,
 * saving state or firing the search. Fields with their own editors open child dialogs targeted at
 * this fragment, and the package-private setters store a value and refresh only its label. The
 * positive button serializes the whole list to text and hands it to the target fragment's
 * SearchListener. A static table keyed by a random id lets confirmation listeners reach the
 * registered instance.
 */
package it.medieval.castle.gui.search;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.Fragment;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.Resources;
import android.os.Bundle;
import android.text.Html;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ListPopupWindow;
import android.widget.TextView;
import android.widget.ToggleButton;

import it.medieval.castle.R;
import it.medieval.castle.util.MediaUtils;
import it.medieval.castle.category.store.TreePath;
import it.medieval.castle.cache.ItemType;
import it.medieval.castle.search.NameMatchType;
import it.medieval.castle.search.SearchOptions;
import it.medieval.castle.search.SearchOptionsList;
import it.medieval.castle.gui.SafeDialogFragment;
import it.medieval.castle.gui.ThumbRowHolder;
import it.medieval.castle.gui.dialog.DialogButtons;
import it.medieval.castle.gui.dialog.HintDialogFragment;
import it.medieval.castle.gui.dialog.MessageDialog;
import it.medieval.castle.gui.dialog.ThrowableMessages;
import it.medieval.castle.gui.filename.TextProvider;
import it.medieval.castle.gui.widget.TristateCheckBox;

import java.io.Serializable;
import java.util.Arrays;
import java.util.Hashtable;
import java.util.LinkedHashSet;
import java.util.Random;
import java.util.UUID;
import java.util.regex.Pattern;

/**
 * Acts as its own listener for dialog buttons, view clicks, popup item clicks and checkbox
 * changes, telling sources apart by identity.
 */
public final class SearchDialog extends SafeDialogFragment implements DialogInterface.OnClickListener, View.OnClickListener, AdapterView.OnItemClickListener, CompoundButton.OnCheckedChangeListener {
	
	// dialog instances (for callbacks)
	
	static final Hashtable instances = new Hashtable();
	/**
	 * Registry key from the "search_random" argument or saved state, not the target request code;
	 * zero means the fragment is never put in instances.
	 */
	int requestId;
	
	// search parameters
	
	SearchOptionsList paramsList;
	/**
	 * Adapter for the presets popup; rebuilt whenever the list or selection is replaced, so its
	 * selected row matches currentIndex.
	 */
	LevelAdapter paramsAdapter;
	/**
	 * The preset shown in the widgets; every path that replaces it also sets currentIndex to its
	 * position in paramsList.
	 */
	SearchOptions currentParams;
	/**
	 * Holds the popup only while it is open; reset to null after a selection dismisses it.
	 */
	private ListPopupWindow adapterPopup;
	int currentIndex;
	/**
	 * Taken from the arguments or saved state and passed on to the date dialogs.
	 */
	private String splKey;
	
	// views
	
	private TextProvider iconLoader;
	private Resources resources;
	private AlertDialog dialog;
	private Button positiveButton;
	private Button neutralButton;
	private View headerRow;
	private View footerRow;
	private View advancedRow1;
	private View advancedRow2;
	private View advancedRow3;
	private ToggleButton advancedToggle;
	private CheckBox wholeWordCheck;
	private TextView presetsLabel;
	private TextView typeValue;
	private EditText keywordEdit;
	CheckBox regexCheck;
	private TextView minCountValue;
	private CheckBox maxCountCheck;
	private TextView maxCountValue;
	private CheckBox ignoreCaseCheck;
	private CheckBox ignoreAccentCheck;
	private CheckBox ignorePunctuationCheck;
	private TextView sectionLabel;
	private CheckBox fileCheck;
	private CheckBox pathCheck;
	private TristateCheckBox linkCheck;
	private TextView tagsLabel;
	private TextView tagsValue;
	private TextView startDateLabel;
	private TextView startDateValue;
	private TextView endDateLabel;
	private TextView endDateValue;
	private TextView minSizeLabel;
	private TextView minSizeValue;
	private TextView maxSizeLabel;
	private TextView maxSizeValue;
	
	// fragment constructor
	
	public static final SearchDialog newInstance(Serializable selTags, UUID searchRoot, String optionsText, String splKey, Boolean advOptions) {
		SearchDialog frag;
		Bundle args;
		
		frag = new SearchDialog();
		args = new Bundle();
		// Null inputs are simply left out, so onCreateDialog's containsKey checks fall back to
		// their defaults.
		if (advOptions != null) 
			args.putBoolean("search_parms_adv", advOptions.booleanValue());
		if (splKey != null) 
			args.putString("search_spl_key", splKey);
		if (searchRoot != null) 
			args.putSerializable("search_parms_uuid", searchRoot);
		if (selTags != null) 
			args.putSerializable("search_parms_tag", selTags);
		if (optionsText != null) 
			args.putString("search_parms_list", optionsText);
		// Each new instance gets a fresh random id; onCreateDialog registers the fragment under
		// it.
		args.putInt("search_random", generateRequestId());
		frag.setArguments(args);
		return(frag);
	}
	
	// number conversion
	
	private final void setSizeText(TextView val, long sizeNumber) {
		
		// Negative values are markers: -1 and -2 pick fixed resource strings and any other
		// negative shows "()". Zero shows nothing, and positives go through
		// AbstractDateDialog.formatDateLabel.
		if (sizeNumber < 0) {
			if (sizeNumber == -1) 
				val.setText(R.string.emptySize);
			else if (sizeNumber == -2) 
				val.setText(R.string.unknownSize);
			else 
				val.setText("()");
		} else if (sizeNumber > 0) 
			val.setText(AbstractDateDialog.formatDateLabel(sizeNumber, resources));
		else 
			val.setText("");
	}
	
	/**
	 * Copies every field of currentParams into the widgets; call it after currentParams changes.
	 * The setChecked calls fire onCheckedChanged, which is how the count values get enabled.
	 */
	final void populateViews() {
		
		// update views
		
		if (currentParams.getNameRegex() != null) 
			keywordEdit.setText(currentParams.getNameRegex());
		else 
			keywordEdit.setText("");
		updateTypeLabel();
		ignoreCaseCheck.setChecked(currentParams.isUniquifyItems());
		ignoreAccentCheck.setChecked(currentParams.isHiddenItems());
		ignorePunctuationCheck.setChecked(currentParams.isFollowSymlinks());
		regexCheck.setChecked(currentParams.isInsideArchive());
		maxCountCheck.setChecked(currentParams.isLimitRecursion());
		updateMinCountLabel();
		updateMaxCountLabel();
		// The listener is detached while the state is set, so loading a preset neither writes the
		// value back nor triggers the link hint.
		linkCheck.setOnCheckedChangeListener(null);
		linkCheck.setState(currentParams.getLinkType());
		linkCheck.setOnCheckedChangeListener(this);
		updateTagsLabel();
		
		// set file type
		
		final LinkedHashSet h;
		
		// Setting fileCheck and pathCheck fires onCheckedChanged, which adds or removes the same
		// type already in or out of the set, so the set ends unchanged.
		h = currentParams.getItemTypes();
		fileCheck.setChecked(h.contains(ItemType.IT_FILE));
		pathCheck.setChecked(h.contains(ItemType.IT_PATH));
		
		// enable correct fields
		
		linkCheck.setEnabled(fileCheck.isChecked() || pathCheck.isChecked());
		// Set here as well because onCheckedChanged runs only when a checked state actually
		// changes; tag fields apply only while files are included.
		boolean v = fileCheck.isChecked();
		tagsLabel.setEnabled(v);
		tagsValue.setEnabled(v);
		updateStartDate();
		updateEndDate();
		updateMinSize();
		updateMaxSize();
	}
	
	private final void updateTypeLabel() {
		
		CharSequence txt;
		CharSequence items[];
		
		txt = resources.getText(R.string.dialogSearchType);
		items = resources.getTextArray(R.array.nameMatchList);
		// Fills %1$s in the template with the match-type name at the preset's ordinal; e.g.
		// ordinal 2 picks the third nameMatchList entry. The ordinal must be within that array.
		typeValue.setText(TextUtils.replace(txt, new String[] { "%1$s" }, new CharSequence[] { items[currentParams.getNameTypeOrdinal()] }));
	}
	
	private final String formatQuantity(int quantity) {
		
		// Integer.MIN_VALUE is displayed as the infinity sign instead of a number, but it still
		// drives the plural choice.
		if (quantity == Integer.MIN_VALUE) 
			return(resources.getQuantityString(R.plurals.levelName, quantity, "\u221e"));
		else 
			return(resources.getQuantityString(R.plurals.levelName, quantity, Integer.valueOf(quantity)));
	}
	
	private final void updateMinCountLabel() {
		
		int count;
		
		count = currentParams.getInsideArchiveLevel();
		minCountValue.setText(Html.fromHtml(formatQuantity(count)));
	}
	
	private final void updateMaxCountLabel() {
		
		int count;
		
		count = currentParams.getLimitRecursionLevel();
		maxCountValue.setText(Html.fromHtml(formatQuantity(count)));
	}
	
	private final void updateTagsLabel() {
		
		TreePath cats[];
		CategoryPathFormatter fmt;
		String anyTxt;
		String noneTxt;
		
		cats = currentParams.getFileTypesArray();
		// Sorted so the label lists the categories in a stable order whatever the set order.
		Arrays.sort(cats);
		anyTxt = getResources().getString(R.string.tagsAny);
		noneTxt = getResources().getString(R.string.tagsNone).toUpperCase();
		fmt = new CategoryPathFormatter(currentParams.isFileTypeAdv(), cats, iconLoader, anyTxt, noneTxt);
		tagsValue.setText(fmt.toString());
	}
	
	private final void updateStartDate() {
		// A negative size minimum leaves the field blank; zero and above are formatted by
		// MediaUtils.formatSize.
		if (currentParams.getSizeMin() >= 0L) {
			startDateValue.setText(MediaUtils.formatSize(currentParams.getSizeMin()));
		} else {
			startDateValue.setText("");
		}
	}
	
	private final void updateEndDate() {
		if (currentParams.getSizeMax() >= 0L) {
			endDateValue.setText(MediaUtils.formatSize(currentParams.getSizeMax()));
		} else {
			endDateValue.setText("");
		}
	}
	
	private final void updateMinSize() {
		// The preset's date minimum goes through setSizeText, so its negative markers apply here.
		setSizeText(minSizeValue, currentParams.getDateMin());
	}
	
	private final void updateMaxSize() {
		setSizeText(maxSizeValue, currentParams.getDateMax());
	}
	
	private final String readKeyword() {
		
		String str;
		
		// Whitespace-only input trims to an empty string and becomes null; e.g. "  " gives null,
		// so a blank keyword is stored as no keyword.
		str = keywordEdit.getText().toString().trim();
		return(str.length() <= 0 ? null : str);
	}
	
	/**
	 * Copies only the widgets edited in place; values picked in child dialogs are already written
	 * into currentParams by the setters. Run it before currentParams is replaced or the list is
	 * serialized, or the unsaved edits are lost.
	 */
	private final void saveToParams() {
		currentParams.setNameText(readKeyword());
		currentParams.setLinkType(linkCheck.getState());
		currentParams.setInsideArchive(regexCheck.isChecked());
		currentParams.setLimitRecursion(maxCountCheck.isChecked());
		currentParams.setUniquifyItems(ignoreCaseCheck.isChecked());
		currentParams.setHiddenItems(ignoreAccentCheck.isChecked());
		currentParams.setFollowSymlinks(ignorePunctuationCheck.isChecked());
	}
	
	private static final int generateRequestId() {
		
		Random r;
		int id;
		
		r = new Random();
		for (;;) {
			id = r.nextInt();
			// Retries only while the candidate is nonzero and already registered. Zero is returned
			// as is, and a zero id keeps the fragment out of the registry.
			if (id == 0 || !instances.containsKey(id)) 
				return(id);
		}
	}
	
	// responses to setup dialogs
	
	final void setMinCount(int count) {
		// Only a changed value is stored and relabeled; setMaxCount and setType do the same.
		if (count != currentParams.getInsideArchiveLevel()) {
			currentParams.setInsideArchiveLevel(count);
			updateMinCountLabel();
		}
	}
	
	final void setStartDate(long date) {
		currentParams.setSizeMin(date);
		updateStartDate();
	}
	
	final void setTags(LinkedHashSet tags, boolean adv) {
		// A null set leaves both the tags and the advanced flag untouched.
		if (tags != null) {
			currentParams.setFileTypeAdv(adv);
			currentParams.setFileTypes(tags);
			updateTagsLabel();
		}
	}
	
	final void setMaxCount(int count) {
		if (count != currentParams.getLimitRecursionLevel()) {
			currentParams.setLimitRecursionLevel(count);
			updateMaxCountLabel();
		}
	}
	
	final void setEndDate(long date) {
		currentParams.setSizeMax(date);
		updateEndDate();
	}
	
	final void setType(int ordinal) {
		if (ordinal != currentParams.getNameTypeOrdinal()) {
			currentParams.setNameType(ordinal);
			updateTypeLabel();
		}
	}
	
	final void setMinSize(long size) {
		currentParams.setDateMin(size);
		updateMinSize();
	}
	
	final void setMaxSize(long size) {
		currentParams.setDateMax(size);
		updateMaxSize();
	}
	
	// view events
	
	@Override
	public final void onCheckedChanged(CompoundButton button, boolean checked) {
		
		int vis;
		
		if (button == advancedToggle) {
			// The advanced toggle shows or hides the presets label and all three advanced rows
			// together.
			vis = checked ? View.VISIBLE : View.GONE;
			presetsLabel.setVisibility(vis);
			advancedRow1.setVisibility(vis);
			advancedRow2.setVisibility(vis);
			advancedRow3.setVisibility(vis);
		} else if (button == regexCheck) {
			// Each count value is clickable only while its checkbox is on.
			minCountValue.setEnabled(checked);
		} else if (button == maxCountCheck) {
			maxCountValue.setEnabled(checked);
		} else if (button == linkCheck) {
			// User changes to the tristate box are stored at once, and then
			// HintDialogFragment.showHint is called with the link hint key.
			currentParams.setLinkType(linkCheck.getState());
			HintDialogFragment.showHint(getActivity(), "hint_searchlink");
		} else if (button == fileCheck || button == pathCheck) {
			// Links stay editable only while files or folders are included.
			linkCheck.setEnabled(fileCheck.isChecked() || pathCheck.isChecked());
			final ItemType id;
			final LinkedHashSet h;
			
			// get id and set mask
			
			id = (ItemType)button.getTag();
			if (id != null) {
				h = currentParams.getItemTypes();
				if (checked) 
					h.add(id);
				else 
					h.remove(id);
				currentParams.setItemTypes(h);
				
				// enable/disable file fields
				
				if (id == ItemType.IT_FILE) {
					// Tag fields follow the files box only, not the folders box.
					tagsLabel.setEnabled(checked);
					tagsValue.setEnabled(checked);
				}
			}
		}
	}
	
	@Override
	public final void onClick(DialogInterface dialog, int id) {
		
		final Fragment f;
		
		// get fragment
		
		if (id == DialogInterface.BUTTON_POSITIVE) {
			// Only the positive button acts. The target must implement SearchListener and still be
			// visible; otherwise the search is dropped without notice.
			f = getTargetFragment();
			if (f instanceof SearchListener && f.isVisible()) {
				final Serializable selTags;
				final Bundle args;
				
				// Widgets are saved first, so the serialized list holds the latest edits.
				saveToParams();
				args = getArguments();
				// The tag selection given to newInstance is forwarded unchanged, or null if none
				// was given.
				selTags = args == null || !args.containsKey("search_parms_tag") ? null : args.getSerializable("search_parms_tag");
				((SearchListener)f).onSearch(selTags, paramsList.toString(), wholeWordCheck.isChecked(), advancedToggle.isChecked(), getTargetRequestCode());
			}
		}
	}
	
	@Override
	public final void onClick(final View v) {
		
		// search algorithm preset label clicked
		
		if (v == presetsLabel) {
			// A new popup is built on each click, sized to the keyword field and anchored at the
			// label; item clicks go to onItemClick.
			adapterPopup = new ListPopupWindow(getActivity());
			adapterPopup.setContentWidth(keywordEdit.getWidth());
			adapterPopup.setOnItemClickListener(this);
			adapterPopup.setAdapter(paramsAdapter);
			adapterPopup.setAnchorView(v);
			adapterPopup.show();
			return;
		}
		
		// positive button clicked
		
		if (v == positiveButton) {
			// onResume puts this listener on the positive button in place of AlertDialog's own
			// handler. So when a regular-expression keyword fails to compile, the dialog stays
			// open and the error is shown instead.
			if (currentParams.getNameType() == NameMatchType.SNT_REGULAREXPRESSION) {
				
				final String txt;
				
				txt = readKeyword();
				if (txt != null) {
					try {
						Pattern.compile(txt);
					} catch (final Throwable ex) {
						MessageDialog.showDialog(getActivity(), R.string.title_invalid_regex, R.string.invalid_regex_warning, ThrowableMessages.describeMessage(ex));
						keywordEdit.requestFocus();
						return;
					}
				}
			}
			// Runs the same path as the dialog callback, then dismisses by hand because the
			// automatic dismiss no longer applies.
			onClick(null, DialogInterface.BUTTON_POSITIVE);
			dialog.dismiss();
			return;
		}
		
		// neutral button clicked
		
		if (v == neutralButton) {
			// For target request code 1, the neutral button reloads the presets from the original
			// arguments and selects the first. For any other code it resets only the current
			// preset.
			if (getTargetRequestCode() == 1) {
				paramsList = SearchOptionsList.fromJsonText(getArguments().getString("search_parms_list"));
				currentParams = (SearchOptions)paramsList.get(0);
				currentIndex = 0;
				paramsAdapter = new LevelAdapter(getActivity(), paramsList, currentIndex);
			} else {
				currentParams.resetToDefaults();
			}
			populateViews();
			return;
		}
		
		// field clicked
		
		if (v == typeValue) {
			
			Bundle args;
			int type;
			SingleChoiceDialog f;
			
			// Child dialogs are shown with this fragment as their target; the match-type picker
			// gets the current ordinal as its preselection.
			type = currentParams.getNameTypeOrdinal();
			args = new Bundle();
			args.putInt("arg_selected", type);
			f = new SingleChoiceDialog();
			f.setArguments(args);
			f.showWithTarget(getFragmentManager(), this);
		} else if (v == minCountValue) {
			(new SmallCountDialog()).showWithTarget(getFragmentManager(), this);
		} else if (v == maxCountValue) {
			(new LargeCountDialog()).showWithTarget(getFragmentManager(), this);
		} else if (v == tagsLabel || v == tagsValue) {
			
			LinkedHashSet h;
			boolean adv;
			Bundle args;
			FileTypeDialog f;
			
			h = currentParams.getFileTypes();
			adv = currentParams.isFileTypeAdv();
			args = new Bundle();
			args.putBoolean("toggle_state", adv);
			CategoryAdapter.saveSelectedCategories(args, h);
			f = new FileTypeDialog();
			f.setArguments(args);
			f.showWithTarget(getFragmentManager(), this);
		} else if (v == startDateLabel || v == startDateValue) {
			
			AbstractSizeDialog f;
			
			// Size pickers get their own bound first and the opposite bound second: minimum then
			// maximum here, maximum then minimum below.
			f = SizeSliderDialog.newInstance(currentParams.getSizeMin(), currentParams.getSizeMax());
			f.showWithTarget(getFragmentManager(), this);
		} else if (v == endDateLabel || v == endDateValue) {
			
			AbstractSizeDialog f;
			
			f = SizeDialog.newInstance(currentParams.getSizeMax(), currentParams.getSizeMin());
			f.showWithTarget(getFragmentManager(), this);
		} else if (v == minSizeLabel || v == minSizeValue) {
			
			AbstractDateDialog f;
			
			// Date pickers also get their own bound first and the other second, plus the search
			// root UUID from the arguments and splKey.
			f = UntilDateDialog.newInstance(currentParams.getDateMin(), currentParams.getDateMax(), (UUID)getArguments().getSerializable("search_parms_uuid"), splKey);
			f.showWithTarget(getFragmentManager(), this);
		} else if (v == maxSizeLabel || v == maxSizeValue) {
			
			AbstractDateDialog f;
			
			f = SinceDateDialog.newInstance(currentParams.getDateMax(), currentParams.getDateMin(), (UUID)getArguments().getSerializable("search_parms_uuid"), splKey);
			f.showWithTarget(getFragmentManager(), this);
		} else if (v == regexCheck && regexCheck.isChecked()) {
			
			final DialogButtons btns;
			final int id;
			
			id = requestId;
			btns = new DialogButtons();
			btns.setPositiveButton(R.string.buttonYes, null);
			btns.setNegativeButton(R.string.buttonNo, new ClearOptionListener(this, id));
			// The prompt cannot be cancelled, so the user must answer Yes or No.
			btns.setNotCancelable();
			MessageDialog.showDialog(getActivity(), R.string.title_regularExpressionCount, R.string.title_regularExpressionCountMessage, R.drawable.alert_dialog_icon2, btns);
		}
	}
	
	// activity events
	
	@Override
	public final Dialog onCreateDialog(Bundle savedInstanceState) {
		
		// This local shadows the field. It holds the target request code, which picks the title,
		// the neutral button and the whole-word lock, while this.requestId is the registry key.
		int requestId;
		boolean advOptions;
		LayoutInflater factory;
		View body;
		ThumbRowHolder title;
		AlertDialog.Builder builder;
		
		// get arguments
		
		requestId = getTargetRequestCode();
		advOptions = false;
		// Restored state is used only if it holds the preset list; otherwise the fragment
		// arguments are read, so a first showing starts from the caller's options.
		if (savedInstanceState == null || !savedInstanceState.containsKey("search_parms_list")) 
			savedInstanceState = getArguments();
		if (savedInstanceState != null) {
			if (savedInstanceState.containsKey("search_parms_list")) 
				paramsList = SearchOptionsList.fromJsonText(savedInstanceState.getString("search_parms_list"));
			if (savedInstanceState.containsKey("search_parms_adv")) 
				advOptions = savedInstanceState.getBoolean("search_parms_adv");
			if (savedInstanceState.containsKey("search_random")) 
				this.requestId = savedInstanceState.getInt("search_random", 0);
			if (savedInstanceState.containsKey("search_spl_key")) 
				this.splKey = savedInstanceState.getString("search_spl_key");
			
			// get current item if present
			
			currentIndex = savedInstanceState.getInt("search_cur_index", 0);
		}
		if (paramsList == null) 
			paramsList = new SearchOptionsList();
		// A missing or empty list gets one default preset, so there is always a preset to show at
		// this point.
		if (paramsList.isEmpty()) {
			currentParams = new SearchOptions();
			paramsList.add(currentParams);
		} else {
			currentParams = (SearchOptions)paramsList.get(currentIndex);
		}
		paramsAdapter = new LevelAdapter(getActivity(), paramsList, currentIndex);
		
		// inflate dialog view
		
		factory = (LayoutInflater)getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		body = factory.inflate(R.layout.search_dialog, null);
		
		// create category text provider
		
		iconLoader = new TextProvider(getActivity());
		
		// get views
		
		resources = getActivity().getResources();
		headerRow = body.findViewById(R.id.searchDialogHeaderRow);
		footerRow = body.findViewById(R.id.searchDialogFooterRow);
		advancedRow1 = body.findViewById(R.id.searchDialogAdvancedRow1);
		advancedRow2 = body.findViewById(R.id.searchDialogAdvancedRow2);
		advancedRow3 = body.findViewById(R.id.searchDialogAdvancedRow3);
		wholeWordCheck = (CheckBox)body.findViewById(R.id.searchDialogWholeWord);
		presetsLabel = (TextView)body.findViewById(R.id.searchDialogPresetsLabel);
		typeValue = (TextView)body.findViewById(R.id.searchDialogType);
		keywordEdit = (EditText)body.findViewById(R.id.searchDialogKeyword);
		regexCheck = (CheckBox)body.findViewById(R.id.searchDialogRegularExpressions);
		minCountValue = (TextView)body.findViewById(R.id.searchDialogRegularExpressionsMin);
		maxCountCheck = (CheckBox)body.findViewById(R.id.searchDialogLimitDepth);
		maxCountValue = (TextView)body.findViewById(R.id.searchDialogLimitDepthMax);
		ignoreCaseCheck = (CheckBox)body.findViewById(R.id.searchDialogIgnoreCase);
		ignoreAccentCheck = (CheckBox)body.findViewById(R.id.searchDialogIgnoreAccents);
		ignorePunctuationCheck = (CheckBox)body.findViewById(R.id.searchDialogIgnorePunctuation);
		sectionLabel = (TextView)body.findViewById(R.id.searchDialogItemsLabel);
		fileCheck = (CheckBox)body.findViewById(R.id.searchDialogItemsFiles);
		pathCheck = (CheckBox)body.findViewById(R.id.searchDialogItemsFolders);
		linkCheck = (TristateCheckBox)body.findViewById(R.id.searchDialogItemsSymlinks);
		tagsLabel = (TextView)body.findViewById(R.id.searchDialogTagsLabel);
		tagsValue = (TextView)body.findViewById(R.id.searchDialogTags);
		startDateLabel = (TextView)body.findViewById(R.id.searchDialogStartDateLabel);
		startDateValue = (TextView)body.findViewById(R.id.searchDialogStartDate);
		endDateLabel = (TextView)body.findViewById(R.id.searchDialogEndDateLabel);
		endDateValue = (TextView)body.findViewById(R.id.searchDialogEndDate);
		minSizeLabel = (TextView)body.findViewById(R.id.searchDialogMinSizeLabel);
		minSizeValue = (TextView)body.findViewById(R.id.searchDialogMinSize);
		maxSizeLabel = (TextView)body.findViewById(R.id.searchDialogMaxSizeLabel);
		maxSizeValue = (TextView)body.findViewById(R.id.searchDialogMaxSize);
		
		// other request types always use this option
		
		if (requestId != 0) {
			wholeWordCheck.setEnabled(false);
			wholeWordCheck.setChecked(true);
		}
		
		// setup events
		
		presetsLabel.setOnClickListener(this);
		wholeWordCheck.setOnCheckedChangeListener(this);
		typeValue.setOnClickListener(this);
		minCountValue.setOnClickListener(this);
		maxCountValue.setOnClickListener(this);
		fileCheck.setTag(ItemType.IT_FILE);
		pathCheck.setTag(ItemType.IT_PATH);
		fileCheck.setOnCheckedChangeListener(this);
		pathCheck.setOnCheckedChangeListener(this);
		linkCheck.setOnCheckedChangeListener(this);
		tagsLabel.setOnClickListener(this);
		tagsValue.setOnClickListener(this);
		startDateLabel.setOnClickListener(this);
		startDateValue.setOnClickListener(this);
		endDateLabel.setOnClickListener(this);
		endDateValue.setOnClickListener(this);
		minSizeLabel.setOnClickListener(this);
		minSizeValue.setOnClickListener(this);
		maxSizeLabel.setOnClickListener(this);
		maxSizeValue.setOnClickListener(this);
		// regexCheck needs both listeners: the click listener for the confirmation prompt and the
		// checked listener to enable its count value.
		regexCheck.setOnClickListener(this);
		regexCheck.setOnCheckedChangeListener(this);
		maxCountCheck.setOnCheckedChangeListener(this);
		
		// disable controls
		
		minCountValue.setEnabled(false);
		maxCountValue.setEnabled(false);
		
		// register dialog for callbacks
		
		if (this.requestId != 0) 
			instances.put(this.requestId, this);
		
		// create title bar
		
		final int iconId;
		final int titleId;
		
		iconId = R.drawable.dialog_search;
		// Code 0 is the plain search and 1 the copy-settings variant; any other code passes -1 as
		// the title resource.
		switch (requestId) {
		case 0:
			titleId = R.string.title_search;
			break;
		case 1:
			titleId = R.string.title_copySettings;
			break;
		default:
			titleId = -1;
			break;
		}
		title = ThumbRowHolder.createFrom(factory, Integer.valueOf(titleId), Integer.valueOf(iconId), true);
		advancedToggle = title.getToggle();
		// Called by hand before the listener is attached, so the advanced rows start hidden. The
		// setChecked below then fires the listener and shows them only when advOptions is true.
		onCheckedChanged(advancedToggle, false);
		advancedToggle.setOnCheckedChangeListener(this);
		advancedToggle.setChecked(advOptions);
		
		// create alert dialog
		
		final int btnId;
		
		switch (requestId) {
		case 1:
			btnId = R.string.copySettings;
			break;
		case 0:
			btnId = R.string.resetSettings;
			break;
		default:
			btnId = -1;
			break;
		}
		// The positive listener here is this class's DialogInterface callback. The neutral button
		// gets its real handler in onResume.
		builder = new AlertDialog.Builder(getActivity(), getTheme());
		builder.setPositiveButton(R.string.search, this);
		builder.setNegativeButton(R.string.buttonCancel, null);
		builder.setNeutralButton(btnId, null);
		builder.setCustomTitle(title.getView());
		builder.setView(body);
		dialog = builder.create();
		// Outside touches do not cancel the dialog, so a stray tap does not discard the edits.
		dialog.setCanceledOnTouchOutside(false);
		populateViews();
		return(dialog);
	}
	
	@Override
	public final void onDetach() {
		// Unregisters the fragment so the static table no longer holds it once detached.
		if (requestId != 0) 
			instances.remove(requestId);
		super.onDetach();
	}
	
	@Override
	public final void onItemClick(AdapterView parent, View v, int pos, long id) {
		
		SearchOptions prms;
		
		// select item from list
		
		if (v != null) {
			// Tapping the preset that is already selected offers to delete it, but only when more
			// than one exists, so the list never loses its last preset this way.
			if (currentIndex == pos) {
				if (adapterPopup != null) {
					adapterPopup.dismiss();
					adapterPopup = null;
				}
				if (paramsList.size() > 1) {
					
					final RemoveParamsListener l;
					final DialogButtons btns;
					
					l = new RemoveParamsListener(this);
					btns = new DialogButtons();
					btns.setNegativeButton(R.string.buttonNo);
					btns.setPositiveButton(R.string.buttonYes, l);
					MessageDialog.showDialog(getActivity(), R.string.title_removePreset, R.string.removePresetWarning, R.drawable.alert_dialog_icon2, btns);
				}
			} else {
				// The current preset is saved before switching, so its widget edits are kept.
				saveToParams();
				prms = (SearchOptions)v.getTag();
				// A row without a preset tag adds a new default preset at the end; e.g. with three
				// presets, the new one gets index 3.
				if (prms == null) {
					currentParams = new SearchOptions();
					currentIndex = paramsList.size();
					paramsList.add(currentParams);
				} else {
					currentParams = prms;
					currentIndex = pos;
				}
				paramsAdapter.setSelectedIndex(currentIndex);
				if (adapterPopup != null) {
					adapterPopup.dismiss();
					adapterPopup = null;
				}
				populateViews();
			}
		}
	}
	
	@Override
	public final void onResume() {
		// The buttons exist only once the dialog is shown, so they are fetched here and only once.
		// Setting a click listener replaces AlertDialog's default handler, which would dismiss the
		// dialog without validation.
		if (positiveButton == null) {
			positiveButton = (Button)dialog.findViewById(android.R.id.button1);
			if (positiveButton != null) {
				positiveButton.setOnClickListener(this);
			}
		}
		if (neutralButton == null) {
			neutralButton = (Button)dialog.findViewById(android.R.id.button3);
			if (neutralButton != null) {
				neutralButton.setOnClickListener(this);
			}
		}
		super.onResume();
	}
	
	@Override
	public final void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// The current preset is written from the widgets before serializing. onCreateDialog reads
		// back every key stored here, and the presence of the list key makes it prefer this state
		// over the arguments.
		saveToParams();
		outState.putInt("search_cur_index", currentIndex);
		outState.putInt("search_random", requestId);
		outState.putString("search_parms_list", paramsList.toString());
		outState.putString("search_spl_key", splKey);
		if (advancedToggle != null) 
			outState.putBoolean("search_parms_adv", advancedToggle.isChecked());
	}
}
