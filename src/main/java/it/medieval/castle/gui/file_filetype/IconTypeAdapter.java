/*
 * Lists the hot-category labels from the ma_apti array, where position 0 means none and position n
 * means HotCategory.values()[n-1].
 */
package it.medieval.castle.gui.file_filetype;

import android.content.Context;
import android.graphics.Typeface;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import it.medieval.castle.R;
import it.medieval.castle.category.store.HotCategory;

final class IconTypeAdapter extends ArrayAdapter<CharSequence> {
	public IconTypeAdapter(Context context) {
		super(context, android.R.layout.simple_list_item_1, context.getResources().getTextArray(R.array.ma_apti));
	}

	@Override
	public final View getView(int position, View convertView, ViewGroup parent) {
		View view = super.getView(position, convertView, parent);

		if ((A_FileType.catalog != null) && (view instanceof TextView)) {
			// A label whose hot value no category holds yet is shown bold italic. Position 0 stays
			// normal, and a null catalog leaves the typeface untouched.
			HotCategory htype = (position > 0) ? HotCategory.values()[position - 1] : null;
			((TextView) view).setTypeface(null,
					((position > 0) && (A_FileType.catalog.root.findByHot(htype) == null)) ? Typeface.BOLD_ITALIC
							: Typeface.NORMAL);
		}

		return view;
	}
}
