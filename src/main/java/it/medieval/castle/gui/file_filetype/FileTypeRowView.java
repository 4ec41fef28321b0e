/*
 * One row of the category list, made of an indent spacer, an icon with a status badge, a label and
 * two move buttons. The adapter calls setLoaders and then bind for each row. bind takes the icon
 * and the text from those providers, tags the row and both buttons with the category, and wires
 * the buttons to the given listener. setLoaders must run before bind, or the providers are null.
 */
package it.medieval.castle.gui.file_filetype;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Space;
import android.widget.TextView;

import it.medieval.castle.R;
import it.medieval.castle.gui.filename.DrawableProvider;
import it.medieval.castle.gui.filename.TextProvider;
import it.medieval.castle.category.store.Category;
import it.medieval.castle.category.store.TreePath;

final class FileTypeRowView extends LinearLayout {
	// Status icon alpha levels
	private final float opaqueAlpha = 1.0f;
	private final float halfAlpha = 0.5f;
	private final float clearAlpha = 0.0f;
	// Children views
	private final Space spacer;
	private final FrameLayout iconContainer;
	private final ImageView iconView;
	private final ImageView statusIcon;
	private final TextView label;
	private final ImageButton leftButton;
	private final ImageButton rightButton;
	private TextProvider imageLoader;
	private DrawableProvider bitmapLoader;

	public FileTypeRowView(Context context) {
		super(context);

		// Set orientation
		setOrientation(HORIZONTAL);

		// Inflate the layout
		LayoutInflater.from(context).inflate(R.layout.ly_type, this);

		// Find children views once
		spacer = (Space) findViewById(R.id.spa_type);
		iconContainer = (FrameLayout) findViewById(R.id.fl_type);
		iconView = (ImageView) findViewById(R.id.iv_type);
		statusIcon = (ImageView) findViewById(R.id.ivs_type);
		label = (TextView) findViewById(R.id.tv_type);
		leftButton = (ImageButton) findViewById(R.id.btv_left);
		rightButton = (ImageButton) findViewById(R.id.btv_right);

		// Keep content descendants unfocusable
		setDescendantFocusability(LinearLayout.FOCUS_BLOCK_DESCENDANTS);

		// Use the selector attribute of the row itself
		TypedArray ta = context.obtainStyledAttributes(new int[] { android.R.attr.activatedBackgroundIndicator });

		// The theme's activated background makes a checked row in the list show as selected.
		Drawable selector = ta.getDrawable(0);
		if (selector != null)
			setBackgroundDrawable(selector);

		ta.recycle();
	}

	/**
	 * A null type leaves the row as it was.
	 */
	final void bind(Category selected, Category type, View.OnClickListener on) {
		if (type == null)
			return;

		setTag(type);

		int depth = type.depth();
		if (depth > 1) {
			LinearLayout.LayoutParams spaParams = (LinearLayout.LayoutParams) spacer.getLayoutParams();
			LinearLayout.LayoutParams iconParams = (LinearLayout.LayoutParams) iconContainer.getLayoutParams();

			// The indent is one icon width per level past the first plus one left margin between
			// levels. For example, depth 3 with width 40 and margin 8 gives 40*2 + 8*1 = 88. Depth
			// 1 or less hides the spacer.
			spaParams.width = (iconParams.width * (depth - 1)) + (iconParams.leftMargin * (depth - 2));
			spacer.setLayoutParams(spaParams);
			spacer.setVisibility(View.VISIBLE);
		}
		else {
			spacer.setVisibility(View.GONE);
		}

		iconView.setImageDrawable(bitmapLoader.getKeyDrawable(type));
		label.setText(imageLoader.getKeyText(type));

		leftButton.setTag(type);
		rightButton.setTag(type);
		leftButton.setOnClickListener(on);
		rightButton.setOnClickListener(on);

		// Hide the move buttons at the ends of the sibling list, or when the parent can't be resolved
		Category node, parent;

		// Left is hidden for the first child and right for the last, each found again by looking
		// up the category and its parent path under selected.
		leftButton.setVisibility(
				((selected == null) || (type == null)
						|| ((node = selected.findByPath((TreePath) type)) == null)
						|| ((parent = selected.findByPath(node.parent())) == null)
						|| type.equals(parent.firstChild())) ? View.INVISIBLE
						: View.VISIBLE);
		rightButton.setVisibility(
				((selected == null) || (type == null)
						|| ((node = selected.findByPath((TreePath) type)) == null)
						|| ((parent = selected.findByPath(node.parent())) == null)
						|| type.equals(parent.lastChild())) ? View.INVISIBLE
						: View.VISIBLE);

		// An opaque badge means the category itself holds a hot value. A half-transparent badge
		// means TypeTreeUtils.findMatchingType finds a match for it under selected. Otherwise the
		// badge is hidden and cleared, so a reused row keeps no old image.
		if (type.hasHot()) {
			statusIcon.setImageResource(R.drawable.ic_attach);
			statusIcon.setVisibility(View.VISIBLE);
			statusIcon.setAlpha(opaqueAlpha);
		}
		else if (TypeTreeUtils.findMatchingType(selected, type) != null) {
			statusIcon.setImageResource(R.drawable.ic_attach);
			statusIcon.setVisibility(View.VISIBLE);
			statusIcon.setAlpha(halfAlpha);
		}
		else {
			statusIcon.setVisibility(View.GONE);
			statusIcon.setImageDrawable(null);
			statusIcon.setAlpha(clearAlpha);
		}
	}

	final void setLoaders(TextProvider img, DrawableProvider draw) {
		this.imageLoader = img;
		this.bitmapLoader = draw;
	}
}
