/*
 * Spinner adapter for icon choices that holds either drawable resource ids or bitmaps, drawing
 * each as an ImageView from the si_icon layout; drop-down rows use the same view. The bitmap
 * constructor puts the ic_nomd drawable at position 0, ahead of the bitmaps, so bitmap i sits at
 * position i+1.
 */
package it.medieval.castle.gui.file_filetype;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;

import it.medieval.castle.R;
import it.medieval.castle.gui.dialog.ViewEnabler;

final class IconChoiceAdapter extends ArrayAdapter<Object> {
	private final LayoutInflater inflater;

	public IconChoiceAdapter(Context context, int[] prototypes) {
		super(context, 0, toIntegers(prototypes));
		inflater = LayoutInflater.from(context);
	}

	public IconChoiceAdapter(Context context, Bitmap[] prototypes) {
		super(context, 0, withDefaultItem(prototypes));
		inflater = LayoutInflater.from(context);
	}

	@Override
	public View getDropDownView(int position, View convertView, ViewGroup parent) {
		return getView(position, convertView, parent);
	}

	/**
	 * A null array gives just the single default item.
	 */
	private final static Object[] withDefaultItem(Bitmap[] prototypes) {
		int dest = (prototypes == null) ? (0) : (prototypes.length);
		Object[] array = new Object[1 + dest];
		if (prototypes != null)
			System.arraycopy(prototypes, 0, array, 1, prototypes.length);
		array[0] = Integer.valueOf(R.drawable.ic_nomd);
		return array;
	}

	/**
	 * A null array gives an empty list.
	 */
	private final static Integer[] toIntegers(int[] prototypes) {
		Integer[] array = (prototypes == null) ? (new Integer[0]) : (new Integer[prototypes.length]);
		for (int i = 0; i < array.length; i++)
			array[i] = Integer.valueOf(prototypes[i]);
		return array;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		Object item;
		ImageView view;

		view = (ImageView) ((convertView != null) ? (convertView) : (inflater.inflate(R.layout.si_icon, parent, false)));
		// Each icon follows the spinner's enabled state, so a disabled spinner shows disabled
		// icons.
		ViewEnabler.setViewEnabled((View) view, parent.isEnabled());
		item = getItem(position);

		// Ids are drawn as resources and bitmaps directly; any other item leaves the recycled
		// view's old image.
		if (item instanceof Integer) {
			view.setImageResource(((Integer) item).intValue());
		}
		else if (item instanceof Bitmap) {
			view.setImageBitmap((Bitmap) item);
		}

		return view;
	}
}
