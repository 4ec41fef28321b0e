/*
 * Lets the user decide what to do with one FileItem: keep it as is, file it under a MIME
 * major-type folder, give a typed path, pack it into an archive or compute a checksum, with an
 * overwrite flag. newInstance parks the item in a static table under a random string key and
 * passes only that key and the ServiceChannel in the arguments. onCreate reads the item back and
 * builds the folder lists, onCreateDialog fills the controls from the item, and onDismiss removes
 * the table entry. onCheckedChanged keeps the five radio buttons exclusive, and onClick reports
 * the choice to the target fragment when it implements ItemActionListener.
 */
package it.medieval.castle.gui;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.Fragment;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.RadioButton;
import android.widget.Spinner;
import android.widget.TextView;

import it.medieval.castle.R;
import it.medieval.castle.bluetooth.model.ServiceChannel;
import it.medieval.castle.category.store.Category;
import it.medieval.castle.category.store.TreePath;
import it.medieval.castle.category.store.HotCategory;
import it.medieval.castle.category.store.ResourceCache;
import it.medieval.castle.cache.FileItem;
import it.medieval.castle.archive2.ArchiveType;
import it.medieval.castle.archive2.ArchiveTypes;
import it.medieval.castle.mime.MimeTypeCache;
import it.medieval.castle.gui.cache.BrowserSession;
import it.medieval.castle.gui.filename.ItemThumbnails;
import it.medieval.castle.gui.thumbnail.ThumbManager;
import it.medieval.castle.gui.widget.ThumbView;

import java.util.Hashtable;
import java.util.TreeSet;
import java.util.UUID;

public final class ItemActionDialog2 extends SafeDialogFragment implements DialogInterface.OnClickListener, CompoundButton.OnCheckedChangeListener {
	/**
	 * The FileItem never goes into the Bundle; registerItem keeps it in pendingItems and only its
	 * string key travels under arg_key, next to the ServiceChannel under arg_cid.
	 */
	public  static final ItemActionDialog2 newInstance (FileItem item, ServiceChannel collectionKey) {
		
		ItemActionDialog2		frag = null;
		Bundle					args;
		
		
		args = new Bundle ();
		args.putSerializable ("arg_cid", collectionKey);
		args.putString ("arg_key", registerItem (item));

		frag = new ItemActionDialog2 ();
		frag.setArguments (args);
		
		return (frag);
	}
	/**
	 * Stores the item under a new random UUID string while holding the table's lock and returns
	 * that key; onCreate looks the item up by it and onDismiss removes it.
	 */
	private static final String registerItem (FileItem item) {
		
		String		key;
		
		
		synchronized (pendingItems) {
			do {
				key = UUID.randomUUID ().toString ();
			}
			while (pendingItems.contains (key));
			pendingItems.put (key, item);
		}
		
		return (key);
	}
	/**
	 * Matches the MIME type against each major-type name followed by a slash. Example: with
	 * folderNames {"audio", "image", "video"}, "image/png" matches at i = 1 and selects position
	 * 2, because position 0 holds the generic label. A null type or no match leaves the selection
	 * unchanged.
	 */
	private final void selectFolderPath (String mimetype) {
		
		String		path;
		
		
		if (mimetype != null) {
			for (int i = 0; i < folderNames.length; i++) {
				path = folderNames[i] + '/';
				if (mimetype.startsWith (path)) {
					folderSpinner.setSelection (i + 1);
					break;
				}
			}
		}
	}
	// ==================================================================================================================
	@Override
	public final void onCheckedChanged (CompoundButton button, boolean selected) {
		
		// Only checking events act. The setChecked(false) calls below call back here with selected
		// false and are ignored, so they cause no further work.
		if (selected) {
			if (button == singleRadio) {
				folderRadio.setChecked (false);
				pathRadio.setChecked (false);
				archiveRadio.setChecked (false);
				checksumRadio.setChecked (false);
				// In single mode only the label is enabled; onCreateDialog sets it to the item's
				// MIME type.
				folderLabel.setEnabled (true);
				folderSpinner.setEnabled (false);
				pathInput.setEnabled (false);
				archiveSpinner.setEnabled (false);
				checksumSpinner.setEnabled (false);
			}
			if (button == folderRadio) {
				singleRadio.setChecked (false);
				pathRadio.setChecked (false); 
				archiveRadio.setChecked (false);
				checksumRadio.setChecked (false);
				folderLabel.setEnabled (false);
				folderSpinner.setEnabled (true);
				pathInput.setEnabled (false);
				archiveSpinner.setEnabled (false);
				checksumSpinner.setEnabled (false);
			}
			if (button == pathRadio) {
				singleRadio.setChecked (false);
				folderRadio.setChecked (false);
				archiveRadio.setChecked (false);
				checksumRadio.setChecked (false);
				folderLabel.setEnabled (false);
				folderSpinner.setEnabled (false);
				pathInput.setEnabled (true);
				archiveSpinner.setEnabled (false);
				checksumSpinner.setEnabled (false);
			}
			if (button == archiveRadio) {
				singleRadio.setChecked (false);
				folderRadio.setChecked (false);
				pathRadio.setChecked (false);
				checksumRadio.setChecked (false);
				folderLabel.setEnabled (false);
				folderSpinner.setEnabled (false);
				pathInput.setEnabled (false);
				archiveSpinner.setEnabled (true);
				checksumSpinner.setEnabled (false);
			}
			if (button == checksumRadio) {
				singleRadio.setChecked (false);
				folderRadio.setChecked (false);
				pathRadio.setChecked (false);
				archiveRadio.setChecked (false);
				folderLabel.setEnabled (false);
				folderSpinner.setEnabled (false);
				pathInput.setEnabled (false);
				archiveSpinner.setEnabled (false);
				checksumSpinner.setEnabled (true);
			}
		}
	}
	// ==================================================================================================================
	@Override
	public final void onClick (DialogInterface dialog, int which) {
		
		Category				category;
		Fragment				target;
		Boolean					overwrite;
		ItemActionListener		listener;
		
		
		// Overwrite is either null or TRUE and is never FALSE, so a listener must treat null as
		// "not requested".
		target = getTargetFragment ();
		overwrite = null;
		if (overwriteCheck.isChecked ()) {
			overwrite = Boolean.valueOf (true);
		}
		
		listener = null;
		// Without a listening target fragment the choice is silently dropped.
		if (target instanceof ItemActionListener) {
			listener = (ItemActionListener) target;
		}
		
		if (which == DialogInterface.BUTTON_POSITIVE) {
			if (listener != null) {
				if (this.item != null) {
					// These are independent ifs. onCheckedChanged keeps the radios exclusive, so
					// normally only one branch calls the listener.
					if (singleRadio.isChecked ()) {
						listener.onSelected (this.item, null, overwrite, null);
					}
					if (folderRadio.isChecked ()) {
						which = folderSpinner.getSelectedItemPosition () - 1;
						listener.onSelected (this.item, ((which >= 0) && (which < folderNames.length)) ? (folderNames[which] + "/*") : (null), overwrite, null);
					}
					if (pathRadio.isChecked ()) {
						// The typed path is only trimmed; it may reach the listener empty.
						listener.onSelected (this.item, pathInput.getText ().toString ().trim (), overwrite, null);
					}
					if (archiveRadio.isChecked ()) {
						category = null;
						// Positions 0 to 3 map to ZIP, TAR, GZIP and BZIP2, the same order
						// onCreateDialog uses for preselection. Any other position leaves the
						// category null, and it is still reported.
						switch (archiveSpinner.getSelectedItemPosition ()) {
							case 0: category = ResourceCache.getInstance ().root.findByHot (HotCategory.HOT_ARCHIVE_ZIP); break;
							case 1: category = ResourceCache.getInstance ().root.findByHot (HotCategory.HOT_ARCHIVE_TAR); break;
							case 2: category = ResourceCache.getInstance ().root.findByHot (HotCategory.HOT_ARCHIVE_GZIP); break;
							case 3: category = ResourceCache.getInstance ().root.findByHot (HotCategory.HOT_ARCHIVE_BZIP2); break;
						}
						listener.onSelected (this.item, null, overwrite, category);
					}
					if (checksumRadio.isChecked ()) {
						category = null;
						// Positions 0 to 2 map to CRC, MD5 and SHA, matching the preselection in
						// onCreateDialog.
						switch (checksumSpinner.getSelectedItemPosition ()) {
							case 0: category = ResourceCache.getInstance ().root.findByHot (HotCategory.HOT_CHECKSUM_CRC); break;
							case 1: category = ResourceCache.getInstance ().root.findByHot (HotCategory.HOT_CHECKSUM_MD5); break;
							case 2: category = ResourceCache.getInstance ().root.findByHot (HotCategory.HOT_CHECKSUM_SHA); break;
						}
						listener.onSelected (this.item, null, overwrite, category);
					}
				}
			}
		}
	}
	// ==================================================================================================================
	@Override
	public final void onCreate (Bundle state) {
		
		Bundle					args;
		TreeSet<String>			categories;
		
		
		// Fwd
		super.onCreate (state);
		
		// Mh
		categories = new TreeSet<String> ();
		// The TreeSet sorts and deduplicates the major types. folderLabels is one entry longer,
		// with the generic label first and each name capitalised, so "image" becomes "Image". Null
		// or empty names leave their label null.
		MimeTypeCache.collectMajorTypes (categories);
		folderNames = categories.toArray (new String[0]);
		folderLabels = new String[folderNames.length + 1];
		folderLabels[0] = getResources ().getString (R.string.lbl_item_action_folder);
		for (int i = 0; i < folderNames.length; i++) {
			if ((folderNames[i] != null) && (!folderNames[i].isEmpty ())) {
				folderLabels[i + 1] = Character.toUpperCase (folderNames[i].charAt (0)) + folderNames[i].substring (1, folderNames[i].length ());
			}
		}
		
		// Mk
		try {
			args = getArguments ();
			// Any failure here, such as missing arguments, is swallowed and leaves item null. The
			// dialog then shows no item details, and onClick reports nothing.
			this.item = pendingItems.get (args.get ("arg_key"));
			this.collectionKey = (ServiceChannel) args.get ("arg_cid");
		}
		catch (Throwable th) {
		}
	}
	@Override
	public final Dialog onCreateDialog (Bundle args) {

		LayoutInflater			inflater;
		View					layout;
		AlertDialog.Builder		builder;
		ArrayAdapter<String>	adapter;
		BrowserSession			session;
		ThumbManager			resources;
		ItemThumbnails			itemInfo;
		TreePath			category;
		ArchiveType				archive;
		ChecksumType			checksum;
		TreeSet<String>			categories;
		int						i;
		
		
		// Mh
		inflater = (LayoutInflater) getActivity ().getSystemService (Context.LAYOUT_INFLATER_SERVICE);
		// The layout is inflated without a parent because the AlertDialog hosts it through
		// setView.
		layout = inflater.inflate (R.layout.item_action_dialog, null);
		
		// Locate
		thumbView = (ThumbView) layout.findViewById (R.id.item_action_thumb);
		titleView = (TextView) layout.findViewById (R.id.item_action_title);
		overwriteCheck = (CheckBox) layout.findViewById (R.id.item_action_owrite);
		singleRadio = (RadioButton) layout.findViewById (R.id.item_action_plain);
		folderRadio = (RadioButton) layout.findViewById (R.id.item_action_folder);
		pathRadio = (RadioButton) layout.findViewById (R.id.item_action_path);
		archiveRadio = (RadioButton) layout.findViewById (R.id.item_action_archive);
		checksumRadio = (RadioButton) layout.findViewById (R.id.item_action_checksum);
		folderLabel = (TextView) layout.findViewById (R.id.item_action_folder2);
		folderSpinner = (Spinner) layout.findViewById (R.id.item_action_folder3);
		pathInput = (AutoCompleteTextView) layout.findViewById (R.id.item_action_path2);
		archiveSpinner = (Spinner) layout.findViewById (R.id.item_action_archive2);
		checksumSpinner = (Spinner) layout.findViewById (R.id.item_action_checksum2);
		
		// Prepare
		adapter = new ArrayAdapter<String> (getActivity (), android.R.layout.simple_spinner_item, folderLabels);
		adapter.setDropDownViewResource (android.R.layout.simple_spinner_dropdown_item);
		folderSpinner.setAdapter (adapter);
		singleRadio.setOnCheckedChangeListener (this);
		folderRadio.setOnCheckedChangeListener  (this);
		pathRadio.setOnCheckedChangeListener    (this);
		archiveRadio.setOnCheckedChangeListener    (this);
		checksumRadio.setOnCheckedChangeListener    (this);
		// Applies the single-mode enable pattern and unchecks the other radios before any item
		// data is loaded. It does not itself check singleRadio.
		onCheckedChanged (singleRadio, true);
		
		// Load
		if (this.item != null) {

			// With no session for the channel, bindThumb receives null resources.
			session = BrowserSession.findSession (this.collectionKey);
			resources = session == null ? null : session.resources;
			itemInfo = new ItemThumbnails (getActivity (), this.item);
			titleView.setText (this.item.getFullName ());
			itemInfo.bindThumb (this.item, resources, thumbView);
			
			// savedPath is the item's MIME type and feeds the folder label, the folder spinner
			// preset and the path text.
			this.savedPath = this.item.getMimeType ();
			category = this.item.getSourceType ();
			if (category != null) {
				archive = ArchiveTypes.getHotArchiveType (category);
				if (archive != null) {
					// Positions follow the order onClick reads: ZIP 0, TAR 1, GZIP 2, BZIP2 3. The
					// false argument selects without animation.
					i = -1;
					switch (archive) {
						case AFT_ZIP  : i = 0; break;
						case AFT_TAR  : i = 1; break;
						case AFT_GZIP : i = 2; break;
						case AFT_BZIP2: i = 3; break;
						default: break;
					}
					archiveSpinner.setSelection (i, false);
				}
				// Positions follow the order onClick reads: CRC 0, MD5 1, SHA 2.
				checksum = ChecksumType.detect (category);
				if (checksum != null) {
					i = -1;
					switch (checksum) {
						case CFT_CRC: i = 0; break;
						case CFT_MD5: i = 1; break;
						case CFT_SHA: i = 2; break;
						default: break;
					}
					checksumSpinner.setSelection (i, false);
				}
			}
			if (this.savedPath != null) {
				folderLabel.setText (this.savedPath);
				selectFolderPath (this.savedPath);
				pathInput.setText (this.savedPath);
			}
		}
		categories = new TreeSet<String> ();
		// Path suggestions are every known MIME type in sorted order, whether or not an item was
		// found.
		MimeTypeCache.collectAllTypes (categories);
		pathInput.setAdapter (new ArrayAdapter<String> (getActivity (), android.R.layout.simple_spinner_dropdown_item, categories.toArray (new String[] {})));
		
		// Sh
		builder = new AlertDialog.Builder (getActivity (), getTheme ());
		// A negative button with a null listener only closes the dialog; the positive button
		// routes to onClick.
		builder.setNegativeButton (2131296504, null);
		builder.setPositiveButton (R.string.btn_execute, this);
		builder.setTitle (R.string.msg_normal_title);
		builder.setIcon (2130837546);
		builder.setView (layout);
		
		// Ok
		return (builder.create ());
	}
	/**
	 * Drops the pending entry so the static table stops holding the item once the dialog closes.
	 * This happens only while the fragment is still added.
	 */
	@Override
	public final void onDismiss (DialogInterface dialog) {
		
		Bundle		args;
		
		
		// Fwd
		super.onDismiss (dialog);
		
		// Mk
		if (isAdded ()) {
			args = getArguments ();
			if (args != null) {
				if (args.containsKey ("arg_key")) {
					pendingItems.remove (args.getString ("arg_key"));
				}
			}
		}
	}
	// ==================================================================================================================
	private static final Hashtable<String, FileItem>		pendingItems = new Hashtable<String, FileItem> ();
	private ThumbView										thumbView;
	private TextView										titleView;
	private CheckBox										overwriteCheck;
	private RadioButton										singleRadio;
	private RadioButton										folderRadio;
	private RadioButton										pathRadio;
	private RadioButton										archiveRadio;
	private RadioButton										checksumRadio;
	private TextView										folderLabel;
	private Spinner											folderSpinner;
	private AutoCompleteTextView							pathInput;
	private Spinner											archiveSpinner;
	private Spinner											checksumSpinner;
	/**
	 * Used only to find the BrowserSession whose thumbnail resources draw the item.
	 */
	private ServiceChannel									collectionKey;
	private String											savedPath;
	private FileItem										item;
	/**
	 * Spinner position p corresponds to folderNames[p - 1]; position 0 is the generic label.
	 */
	private String[]										folderNames;
	private String[]										folderLabels;
}
