/*
 * Draws one category row for CategoryAdapter: an indent spacer, an icon, and a checkbox whose
 * label lists the category's ancestor names. bind fills the row from a category and the adapter's
 * selection. Checkbox changes go back to the adapter through setSelected, and clicks on the icon
 * or spacer toggle the checkbox. Unchecked rows get a grey icon filter and the theme's secondary
 * text colour. setProviders must run before bind, because bind reads both providers.
 */
package it.medieval.castle.gui.search;

import android.content.Context;
import android.graphics.PorterDuff;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.Space;

import it.medieval.castle.R;
import it.medieval.castle.category.store.Category;
import it.medieval.castle.category.store.TreePath;
import it.medieval.castle.gui.filename.DrawableProvider;
import it.medieval.castle.gui.filename.TextProvider;

final class CategoryRowView extends RelativeLayout implements View.OnClickListener, CompoundButton.OnCheckedChangeListener
{
    private CategoryAdapter owner;
    private TextProvider formatter;
    private DrawableProvider iconProvider;
    private CheckBox checkBox;
    private Space indentSpace;
    private ImageView iconView;
    /**
     * Resolved once from the theme attributes during construction.
     */
    private final int primaryTextColor;
    private final int secondaryTextColor;

    public CategoryRowView(final Context context, final CategoryAdapter owner)
    {
        super(context);
        this.owner = owner;

        TypedValue value;

        value = new TypedValue();

        context.getTheme().resolveAttribute(android.R.attr.textColorPrimary, value, true);
        primaryTextColor = context.getResources().getColor(value.resourceId);

        context.getTheme().resolveAttribute(android.R.attr.textColorSecondary, value, true);
        secondaryTextColor = context.getResources().getColor(value.resourceId);

        ((LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.category_row, this);

        indentSpace = (Space)findViewById(R.id.category_row_indent_space);
        iconView = (ImageView)findViewById(R.id.category_row_icon);
        checkBox = (CheckBox)findViewById(R.id.category_row_check);
        checkBox.setOnCheckedChangeListener(this);
        iconView.setOnClickListener(this);
        indentSpace.setOnClickListener(this);

        // Rows start in the unchecked look until bind applies the real state.
        applyCheckedStyle(false);
    }

    private final void applyCheckedStyle(final boolean checked)
    {
        if (checked)
        {
            iconView.clearColorFilter();
            checkBox.setTextColor(primaryTextColor);
        }
        else
        {
            iconView.setColorFilter(0xFF505050, PorterDuff.Mode.SRC_ATOP);
            checkBox.setTextColor(secondaryTextColor);
        }
    }

    final void bind(final Category category, final boolean flat)
    {
        if (category != null)
        {
            // Stores the category as the tag so onCheckedChanged can report it back to the
            // adapter.
            setTag(category);

            final StringBuilder sb;
            final int depth;
            RelativeLayout.LayoutParams spaceParams, viewParams;

            sb = new StringBuilder();
            depth = category.depth();

            if (depth > 1)
            {
                spaceParams = (RelativeLayout.LayoutParams)indentSpace.getLayoutParams();
                viewParams = (RelativeLayout.LayoutParams)iconView.getLayoutParams();

                // The spacer spans one icon width per level below the first, plus one left margin
                // per gap between those icons. Example: icon width 40, margin 8, depth 3 gives
                // 40*2 + 8*1 = 88.
                spaceParams.width = (viewParams.width * (depth - 1)) + (viewParams.leftMargin * (depth - 2));

                indentSpace.setLayoutParams(spaceParams);
                indentSpace.setVisibility(VISIBLE);

                // Prefix the label with the names of all ancestors below the root
                for (TreePath path = category.parent(); path.hasParent(); path = path.parent())
                {
                    sb.insert(0, formatter.getKeyText(path) + " :: ");
                }
            }
            else
            {
                indentSpace.setVisibility(GONE);
            }

            sb.append(formatter.getKeyText(category));

            // In flat mode a parent row appears alongside its children, so its label gets the
            // suggestions note.
            if ((owner.isFlat()) && (category.hasChildren()))
            {
                sb.append(" (");
                sb.append(getResources().getString(R.string.fs_node_suggestions));
                sb.append(")");
            }

            checkBox.setEllipsize((flat) ? TextUtils.TruncateAt.START : TextUtils.TruncateAt.MIDDLE);
            checkBox.setText(sb.toString());

            iconView.setImageDrawable(iconProvider.getKeyDrawable(category));

            if (owner != null)
            {
                // The listener is removed while the stored state is set, so binding a recycled row
                // does not write back into the adapter's selection.
                checkBox.setOnCheckedChangeListener(null);

                final boolean checked;

                checked = owner.isSelected(category);
                checkBox.setChecked(checked);
                applyCheckedStyle(checked);

                checkBox.setOnCheckedChangeListener(this);
            }
        }
    }

    final void setProviders(final TextProvider formatter, final DrawableProvider icons)
    {
        this.formatter = formatter;
        iconProvider = icons;
    }

    /**
     * A bound row's Category tag passes the TreePath check and is reported to the adapter; a row
     * with no such tag only restyles itself.
     */
    @Override
    public final void onCheckedChanged(final CompoundButton view, final boolean checked)
    {
        applyCheckedStyle(checked);

        if (owner != null)
        {
            final Object tag = getTag();

            if (tag instanceof TreePath)
            {
                owner.setSelected((TreePath)tag, checked);
            }
        }
    }

    @Override
    public final void onClick(final View view)
    {
        checkBox.toggle();
    }
}
