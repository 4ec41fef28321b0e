package it.medieval.castle.gui.file_explorer.widget;

import android.database.DataSetObserver;
import android.view.View;
import android.widget.TextView;

import it.medieval.castle.R;
import it.medieval.castle.cache.FileItem;

/**
 * Rebuilds the breadcrumb from its PathListAdapter: the first item (the root) goes to the home
 * thumb, each following one gets a crumb tagged with its item, and the row scrolls to its end.
 */
final class CrumbDataObserver extends DataSetObserver
	{
	private final PathBreadCrumb crumb;

	CrumbDataObserver( final PathBreadCrumb crumb )
		{
		this.crumb = crumb;
		}

	@Override
	public final void onChanged()
		{
		final int count = crumb.adapter.getCount();

		crumb.crumbContainer.removeAllViews();
		for ( int i = 0; i < count; i++ )
			{
			final FileItem item = crumb.adapter.getItemAt( i );

			if ( i == 0 )
				{
				crumb.homeThumb.setTag( item );
				if ( item != null )
					crumb.adapter.getThumbLoader().bindThumb( item, crumb.homeThumb );
				}
			else if ( item != null )
				{
				final TextView view = (TextView) crumb.inflater.inflate( R.layout.file_explorer_crumb, crumb.crumbContainer, false );

				view.setText( item.getFullName() );
				view.setTag( item );
				view.setOnClickListener( crumb );
				view.setOnLongClickListener( crumb );
				crumb.crumbContainer.addView( view );
				}
			}

		crumb.scrollView.fullScroll( View.FOCUS_RIGHT );
		}

	@Override
	public final void onInvalidated()
		{
		onChanged();
		}
	}
