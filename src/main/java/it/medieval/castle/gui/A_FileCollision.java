/*
 * Asks the user how to resolve a name collision between a source item and a target item, showing
 * each side's name, location, date and size. Both items come from a FileCopyModeHandler found in
 * ActivityResultRouter under the "i_reqcode" extra. Each item may be a java.io.File or a FileItem;
 * any other value hides that side's panel. The chosen action is encoded as an integer, then sent
 * to the router handler, which is unregistered first, and also set as the activity result. Back is
 * ignored, so only the buttons end the dialog.
 */
package it.medieval.castle.gui;

import it.medieval.castle.R;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import it.medieval.castle.cache.FileItem;
import it.medieval.castle.cache.ItemType;
import it.medieval.castle.gui.dialog.UiUtils;
import it.medieval.castle.gui.filename.ItemThumbnails;

import java.io.File;
import java.text.DateFormat;
import java.util.Date;

public final class A_FileCollision
	extends A_ThemeActivity
	implements View.OnClickListener {

	/**
	 * Long date and long time style in the default locale, shared by all instances.
	 */
	private static final DateFormat dateFormat = 
		DateFormat.getDateTimeInstance(DateFormat.LONG, DateFormat.LONG);
	
	private int requestCode;
	private Object sourceObject;
	private Object targetObject;
	/**
	 * Defaults to true when the extra is missing; when false, this code does not make the skip
	 * button visible.
	 */
	private boolean canSkip;
	/**
	 * Defaults to false; when false, the apply-to-all panel is hidden and its checkbox is ignored
	 * in onClick, so only the codes 2, 3 and 4 can be returned.
	 */
	private boolean canSave;

	private ViewGroup sourceContainer;
	private ImageView sourceIcon;
	private TextView  sourceTypeLabel;
	private TextView  sourceName;
	private TextView  sourceParent;
	private TextView  sourceDate;
	private TextView  sourceSize;
	
	private ViewGroup targetContainer;
	private ImageView targetIcon;
	private TextView  targetTypeLabel;
	private TextView  targetName;
	private TextView  targetParent;
	private TextView  targetDate;
	private TextView  targetSize;
	
	private ViewGroup savePanel;
	private CheckBox  applyToAllCheck;
	private Button replaceButton;
	private Button skipButton;
	private Button cancelButton;
	
	private ItemType sourceType;
	private ItemType targetType;
	
	/**
	 * A regular file maps to IT_FILE and a directory to IT_PATH. Anything else, such as a path
	 * that does not exist, maps to IT_NONE, and a null file maps to null.
	 */
	private static final ItemType classifyFile(final File f) {
		return (f != null) ?
				(f.isFile() ? ItemType.IT_FILE : (f.isDirectory() ? ItemType.IT_PATH : ItemType.IT_NONE)) : null;
	}
	
	/**
	 * A negative size shows a fixed string resource instead of a number; zero and positive values
	 * go to UiUtils.formatSize.
	 */
	private final String formatSize(final long value) {
		return (value < 0) ?
				getResources().getString(2131296514) : UiUtils.formatSize(value);
	}

	/**
	 * Same rule for dates: a negative value shows a string resource, otherwise the value is
	 * formatted as milliseconds since the epoch.
	 */
	private final String formatDate(final long value) {
		return (value < 0) ?
				getResources().getString(2131296518) : dateFormat.format(new Date(value));
	}

	@Override
	public final void onBackPressed() {
		// Back is ignored: a choice must be made with the buttons
	}

	@Override
	public final void onClick(final View v) {
		if ((v == cancelButton) || (v == skipButton) || (v == replaceButton)) {
			// Unregister this activity from the router and obtain related handler, if any
			final ActivityResultRouter handler =
				ActivityResultRouter.unregister(requestCode);

			int retval = 0;
			if (v == replaceButton) {
				// Replace, skip and cancel return 2, 3 and 4 for this item alone. With the save
				// panel enabled and the checkbox ticked they become 11, 21 and 31; for example,
				// canSave true, box ticked and skip pressed gives 21.
				retval = canSave && applyToAllCheck.isChecked() ? 11 : 2;

			} else if (v == skipButton) {
				retval = canSave && applyToAllCheck.isChecked() ? 21 : 3;

			} else if (v == cancelButton) {
				retval = canSave && applyToAllCheck.isChecked() ? 31 : 4;
			}

			// The handler is null when nothing was registered under requestCode; the activity
			// result is set either way.
			if (handler != null) {
				handler.onActivityResult(null, retval, null);
			}
			setResult(retval);
			finish();
		}		
	}
	
	@Override
	protected final void onCreate(final Bundle savedInstanceState) {		
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_LEFT_ICON);
		
		// Get intent
		final Intent intent = getIntent();

		// Parse intent extras
		if (null != intent) {
			// These are read only when an intent exists; otherwise requestCode stays 0 and the
			// router lookup below uses 0.
			requestCode = intent.getIntExtra("i_reqcode", 0);
			canSave = intent.getBooleanExtra("i_cansave", false);
			canSkip = intent.getBooleanExtra("i_canskip", true);
		}
		
		// Get registered handler
		final ActivityResultRouter registered = ActivityResultRouter.find(requestCode);
		// Anything registered under the code that is not a FileCopyModeHandler is ignored. Both
		// objects then stay null and both side panels are hidden.
		final FileCopyModeHandler value = registered instanceof FileCopyModeHandler ?
				(FileCopyModeHandler)registered : null;
						
		// Get files from handler (if any)
		if (null != value) {
			sourceObject = value.first;
			targetObject = value.second;
		}
		
		// Get controls and set dialog view
		setContentView(R.layout.activity_dialog_collision);

		sourceContainer  = (ViewGroup)findViewById(R.id.aColSrcContainer);
		sourceIcon		 = (ImageView)findViewById(R.id.aColSrcIcon);
		sourceTypeLabel	 = (TextView)findViewById(R.id.aColSrcName);
		sourceName		 = (TextView)findViewById(R.id.aColSrcText);
		sourceParent	 = (TextView)findViewById(R.id.aColSrcLocation);
		sourceDate		 = (TextView)findViewById(R.id.aColSrcDate);
		sourceSize		 = (TextView)findViewById(R.id.aColSrcSize);

		targetContainer  = (ViewGroup)findViewById(R.id.aColDstContainer);
		targetIcon		 = (ImageView)findViewById(R.id.aColDstIcon);
		targetTypeLabel	 = (TextView)findViewById(R.id.aColDstName);
		targetName		 = (TextView)findViewById(R.id.aColDstText);
		targetParent	 = (TextView)findViewById(R.id.aColDstLocation);
		targetDate		 = (TextView)findViewById(R.id.aColDstDate);
		targetSize		 = (TextView)findViewById(R.id.aColDstSize);
		
		savePanel        = (ViewGroup)findViewById(R.id.aColSave);
		applyToAllCheck  = (CheckBox)findViewById(R.id.aColSaveSetting);
		
		getWindow().setFeatureDrawableResource(Window.FEATURE_LEFT_ICON, R.drawable.unselected_collision);
		
		// Save panel settings
		if (!canSave) { savePanel.setVisibility(View.GONE); }
				
		// Fill files properties (if any)
		if (sourceObject instanceof File) {
			final File file = (File)sourceObject;
			sourceType = classifyFile(file);
			sourceIcon.setImageResource(R.drawable.filemgr_default);
			sourceName.setText(file.getName());
			sourceParent.setText(file.getParent());
			sourceDate.setText(formatDate(file.lastModified()));
			sourceSize.setText(formatSize(file.length()));
			
		} else if (sourceObject instanceof FileItem) {
			final FileItem item = (FileItem)sourceObject;
			sourceType = item.getType();
			sourceIcon.setImageDrawable(
			new ItemThumbnails(this, item).getIconForPath(item.getSourceName()));
			sourceName.setText(item.getFullName());
			// A FileItem's location is the string form of its root location, while a File uses
			// getParent.
			sourceParent.setText(item.getRootLocation().toString());
			sourceDate.setText(formatDate(item.getContentDate()));
			sourceSize.setText(formatSize(item.getContentLength()));
		}
		
		if (targetObject instanceof File) {
			final File file = (File)targetObject;
			targetType = classifyFile(file);
			targetIcon.setImageResource(R.drawable.filemgr_default);
			targetName.setText(file.getName());
			targetParent.setText(file.getParent());
			targetDate.setText(formatDate(file.lastModified()));
			targetSize.setText(formatSize(file.length()));
			
		} else if (targetObject instanceof FileItem) {
			final FileItem item = (FileItem)targetObject;
			targetType = item.getType();
			targetIcon.setImageDrawable(
			new ItemThumbnails(this, item).getIconForPath(item.getSourceName()));
			targetName.setText(item.getFullName());
			targetParent.setText(item.getRootLocation().toString());
			targetDate.setText(formatDate(item.getContentDate()));
			targetSize.setText(formatSize(item.getContentLength()));
		}

		// Set labels accordingly with file types
		if (sourceType != null) {
			sourceTypeLabel.setText(sourceType.isLeaf() ? R.string.txFileCopyInSrcNode : R.string.txFileCopyInSrcPath);
		} else {
			sourceContainer.setVisibility(View.GONE);
		}
		if (targetType != null) {
			targetTypeLabel.setText(targetType.isLeaf() ? R.string.txFileCopyInDstNode : R.string.txFileCopyInDstPath);
		} else {
			targetContainer.setVisibility(View.GONE);
		}
		
		// Setup buttons
		replaceButton = (Button)findViewById(R.id.defButtonLeft);
		skipButton = (Button)findViewById(R.id.defButtonMiddle);
		cancelButton = (Button)findViewById(R.id.defButtonRight);
				
		replaceButton.setText(R.string.btCollisionReplace);
		skipButton.setText(R.string.btCollisionSkip);
		
		if (targetType != null) {
			// A leaf target labels the button as cancel-all and any other target as ignore-all;
			// with no target, the button keeps its layout text.
			cancelButton.setText(targetType.isLeaf() ? R.string.btCancelAll : R.string.btIgnoreAll);
		}
		replaceButton.setVisibility(View.VISIBLE);
		if (canSkip) { skipButton.setVisibility(View.VISIBLE); }
		
		// Cancel is shown only when a target type exists and the source type is unknown or equal
		// to it. For example, a file source colliding with a directory target offers only replace
		// and, if allowed, skip.
		if ((targetType != null) && ((sourceType == null) || (sourceType == targetType))) {
			cancelButton.setVisibility(View.VISIBLE);
		}
		
		// Listeners are set on all three buttons even when one is not made visible.
		replaceButton.setOnClickListener(this);
		skipButton.setOnClickListener(this);
		cancelButton.setOnClickListener(this);			
	}
}
