/*
 * Dialog fragment for picking an icon, either from the built-in drawables or from custom bitmaps
 * held in the shared A_FileType.catalog cache; it can also import a new bitmap from an image file.
 * The choice is carried as one int. A default-list position p becomes -(p+1), and a custom-list
 * position is passed as is, where custom position 0 is the added no-icon item. onCreate reads the
 * catalog and the initial index, and onCreateDialog inflates the views and sets the adapters.
 * onActivityCreated then sets the radio and spinner state, and the positive button reports the
 * result to the hosting activity.
 */
package it.medieval.castle.gui.file_filetype;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.graphics.Point;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.ImageButton;
import android.widget.RadioButton;
import android.widget.Spinner;

import it.medieval.castle.R;
import it.medieval.castle.gui.A_AmbientSelectFile;
import it.medieval.castle.gui.SafeDialogFragment;
import it.medieval.castle.gui.dialog.ThrowableMessages;
import it.medieval.castle.gui.dialog.Toasts;
import it.medieval.castle.gui.dialog.ViewEnabler;
import it.medieval.castle.util.MediaUtils;
import it.medieval.castle.category.store.ResourceCache;

public final class FileTypeIconDialog extends SafeDialogFragment
		implements DialogInterface.OnClickListener, View.OnClickListener, CompoundButton.OnCheckedChangeListener {
	// Argument key, request code and icon size limit
	private final static String ARG_ICON = "arg_icon"; //$NON-NLS-1$
	private final static int ACTION_REQUEST_IMAGE_FILE = 118;
	/**
	 * An imported bitmap wider or taller than this many pixels is scaled down to fit a square of
	 * this size.
	 */
	private final static int BMP_MAX_SIZE = 100;

	// Initial icon from the arguments
	private int iconIndex;

	// Instance references
	private ResourceCache iconCatalog;

	// Children views
	private RadioButton defaultRadio;
	private Spinner defaultSpinner;
	private RadioButton customRadio;
	private Spinner customSpinner;
	private ImageButton browseButton;

	public FileTypeIconDialog() {
		super();
	}

	/**
	 * A null current leaves the argument unset, so onCreate reads 0 and the dialog opens on the
	 * custom list without changing its selection.
	 */
	public static final FileTypeIconDialog newInstance(Integer current) {
		Bundle args = new Bundle();
		if (current != null)
			args.putInt(ARG_ICON, current.intValue());

		FileTypeIconDialog fragment = new FileTypeIconDialog();
		fragment.setArguments(args);
		return fragment;
	}

	/**
	 * Rebuilds the custom spinner's adapter from the cache's current bitmaps, so an imported
	 * bitmap shows up. It needs customSpinner, so it only works after onCreateDialog has run.
	 */
	private final void refreshCustomAdapter() {
		if (iconCatalog != null) {
			IconChoiceAdapter customAdapter = new IconChoiceAdapter(getActivity(), iconCatalog.getBitmaps());
			customSpinner.setAdapter(customAdapter);
		}
	}

	/**
	 * On a fresh start the stored index picks the radio. For example, -3 checks the default list
	 * and selects position 2, 4 checks the custom list and selects position 4, and 0 checks the
	 * custom list without changing the selection. After recreation, the restored radio states
	 * decide which controls are enabled.
	 */
	@Override
	public final void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		if (savedInstanceState == null) {
			if (iconIndex >= 0) {
				ViewEnabler.setViewEnabled(defaultSpinner, false);
				ViewEnabler.setViewEnabled(customSpinner, true);
				ViewEnabler.setViewEnabled((View) browseButton, true);
				customRadio.setChecked(true);
			}
			else {
				ViewEnabler.setViewEnabled(defaultSpinner, true);
				ViewEnabler.setViewEnabled(customSpinner, false);
				ViewEnabler.setViewEnabled((View) browseButton, false);
				defaultRadio.setChecked(true);
			}

			if (iconIndex != 0) {
				if (iconIndex < 0)
					defaultSpinner.setSelection(Math.abs(iconIndex) - 1);
				else
					customSpinner.setSelection(iconIndex);
			}
		}
		else {
			ViewEnabler.setViewEnabled(defaultSpinner, defaultRadio.isChecked());
			ViewEnabler.setViewEnabled(customSpinner, customRadio.isChecked());
			ViewEnabler.setViewEnabled((View) browseButton, customRadio.isChecked());
		}
	}

	/**
	 * Imports the image whose path comes back in the file_path extra. A bounds-only decode reads
	 * the size, a power-of-two sample size shrinks the real decode, and a result still over
	 * BMP_MAX_SIZE is scaled into a new bitmap. A Throwable from any step is shown as a toast
	 * instead of propagating.
	 */
	@Override
	public final void onActivityResult(int requestCode, int resultCode, Intent data) {
		if ((iconCatalog != null) && (requestCode == ACTION_REQUEST_IMAGE_FILE) && (resultCode == Activity.RESULT_OK)
				&& (data != null)) {
			int sampleSize, width, height;
			BitmapFactory.Options bounds, opts;
			String path = null;
			Throwable error = null;
			Bitmap bmp = null, fal = null;
			Matrix matrix = null;
			Point point;
			int assigned;

			try {
				if (data.hasExtra("file_path")) //$NON-NLS-1$
					path = data.getStringExtra("file_path"); //$NON-NLS-1$

				if (path != null) {
					bounds = new BitmapFactory.Options();
					bounds.inJustDecodeBounds = true;
					BitmapFactory.decodeFile(path, bounds);

					// A zero width or height means the file could not be read as an image, and
					// nothing is added.
					if ((bounds.outWidth > 0) && (bounds.outHeight > 0)) {
						sampleSize = (int) MediaUtils.logScale(bounds.outWidth, bounds.outHeight);

						opts = new BitmapFactory.Options();
						// The value from logScale is used as a shift. For example, 3 gives
						// inSampleSize 8, which decodes at one eighth of each side; 0 or less
						// decodes at full size.
						if (sampleSize > 0)
							opts.inSampleSize = 1 << sampleSize;

						bmp = BitmapFactory.decodeFile(path, opts);

						if (bmp != null) {
							width = bmp.getWidth();
							height = bmp.getHeight();

							if ((width > 0) && (height > 0)) {
								if ((width > BMP_MAX_SIZE) || (height > BMP_MAX_SIZE)) {
									// The sampled bitmap is kept in fal so it is recycled once the
									// scaled copy exists, even if createBitmap throws.
									fal = bmp;
									matrix = new Matrix();
									point = MediaUtils.scaleToFit(matrix, bounds.outWidth, bounds.outHeight, width,
											height, BMP_MAX_SIZE, BMP_MAX_SIZE);
									try {
										bmp = Bitmap.createBitmap(fal, 0, 0, point.x, point.y, matrix, true);
									}
									finally {
										fal.recycle();
									}
								}

								assigned = iconCatalog.addBitmap(bmp);
								// The list is refreshed and that position selected only when
								// addBitmap returns a value above 0.
								if (assigned > 0) {
									refreshCustomAdapter();
									customSpinner.setSelection(assigned);
								}
							}
						}
					}
				}
			}
			catch (Throwable err) {
				error = err;
			}
			finally {
				if (error != null)
					Toasts.showToast(getActivity(), R.string.ttl_ermn, ThrowableMessages.describe(error),
							R.drawable.ic_error);
			}
		}
	}

	/**
	 * Each spinner, and the browse button with the custom one, follows its radio. This fires for
	 * both the radio being checked and the one being unchecked.
	 */
	@Override
	public final void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
		if (buttonView == defaultRadio)
			ViewEnabler.setViewEnabled(defaultSpinner, isChecked);
		if (buttonView == customRadio) {
			ViewEnabler.setViewEnabled(customSpinner, isChecked);
			ViewEnabler.setViewEnabled((View) browseButton, isChecked);
		}
	}

	/**
	 * Encodes the choice: default position 2 gives -3, and custom position 4 gives 4. Nothing is
	 * reported when the catalog was null at onCreate.
	 */
	@Override
	public final void onClick(DialogInterface dialog, int which) {
		int selected;

		if (iconCatalog != null) {
			// The default list counts only when its radio is checked and the custom one is not; in
			// every other state the custom position is used.
			if (defaultRadio.isChecked() && !customRadio.isChecked()) {
				selected = -(defaultSpinner.getSelectedItemPosition() + 1);
			}
			else {
				selected = customSpinner.getSelectedItemPosition();
			}

			// The choice reaches only an activity implementing IndexSelectionListener; any other
			// activity gets nothing.
			if (getActivity() instanceof IndexSelectionListener)
				((IndexSelectionListener) getActivity()).onIndexRemoved(selected);
		}
	}

	/**
	 * Clicking a radio checks it and unchecks the other, keeping the two exclusive. The browse
	 * button opens the file picker limited to the listed image extensions, and its result arrives
	 * in onActivityResult under ACTION_REQUEST_IMAGE_FILE.
	 */
	@Override
	public final void onClick(View v) {
		if (v == defaultRadio) {
			defaultRadio.setChecked(true);
			customRadio.setChecked(false);
		}
		if (v == customRadio) {
			defaultRadio.setChecked(false);
			customRadio.setChecked(true);
		}
		if (v == browseButton) {
			startActivityForResult(A_AmbientSelectFile.createIntent(getActivity(), "jpeg|jpg|gif|ico|png|bmp|webp", null), //$NON-NLS-1$
					ACTION_REQUEST_IMAGE_FILE);
		}
	}

	/**
	 * The static catalog is read once here; if it is null, importing and confirming both do
	 * nothing.
	 */
	@Override
	public final void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Assign instance refs
		iconCatalog = A_FileType.catalog;

		Bundle args = getArguments();
		if (args != null) {
			// Restore arguments
			iconIndex = args.getInt(ARG_ICON, 0);
		}
	}

	/**
	 * The view fields are assigned here, before onActivityCreated uses them. The default spinner
	 * gets no adapter when there are no drawable ids, and the negative button only closes the
	 * dialog.
	 */
	@Override
	public final Dialog onCreateDialog(Bundle savedInstanceState) {
		AlertDialog dlg = null;
		View view;
		LayoutInflater inflater;
		AlertDialog.Builder builder;
		int[] icons;
		IconChoiceAdapter defaultAdapter;

		// Inflate the view
		inflater = LayoutInflater.from(getActivity());
		view = inflater.inflate(R.layout.dl_icon, null);

		// Save references
		defaultRadio = (RadioButton) view.findViewById(R.id.rd_default);
		defaultSpinner = (Spinner) view.findViewById(R.id.sp_default);
		customRadio = (RadioButton) view.findViewById(R.id.rd_custom);
		customSpinner = (Spinner) view.findViewById(R.id.sp_custom);
		browseButton = (ImageButton) view.findViewById(R.id.ivb_browse);

		// Assign default icons spinner model
		icons = ResourceCache.getDrawableResIds();
		if ((icons != null) && (icons.length > 0)) {
			defaultAdapter = new IconChoiceAdapter(getActivity(), icons);
			defaultSpinner.setAdapter(defaultAdapter);
		}

		// Assign custom icons spinner model
		refreshCustomAdapter();

		// Save listeners
		defaultRadio.setOnCheckedChangeListener(this);
		customRadio.setOnCheckedChangeListener(this);
		defaultRadio.setOnClickListener(this);
		customRadio.setOnClickListener(this);
		browseButton.setOnClickListener(this);

		// Build the dialog
		builder = new AlertDialog.Builder(getActivity(), getTheme());
		builder.setPositiveButton(R.string.btn_okay, this);
		builder.setNegativeButton(R.string.btn_clos, null);
		builder.setTitle(R.string.act_epdi);
		builder.setIcon(R.drawable.ic_dl_icon);
		builder.setView(view);
		dlg = builder.create();

		return dlg;
	}
}
