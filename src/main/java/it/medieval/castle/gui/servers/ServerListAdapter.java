/*
 * Shows the registry's servers in an expandable list, one group per server type; group positions
 * are mapped back to ServerType indices through toSourceIndex. Each group lists its servers
 * followed by one extra row bound to the type alone. Rows are reused when convertView already has
 * the right class.
 */
package it.medieval.castle.gui.servers;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

import it.medieval.castle.R;
import it.medieval.castle.gui.FilterableExpandableAdapter;

public final class ServerListAdapter extends FilterableExpandableAdapter {
    private static final int[] groupIcons =
        new int[] {
            R.drawable.icon_account_multiple,
            R.drawable.icon_folder_network,
            R.drawable.icon_shield
    };

    /**
     * The shared registry is read on every call, so counts and items always reflect its current
     * lists.
     */
    private final ServerRegistry registry = ServerRegistry.getInstance();

    public ServerListAdapter(final Context context, final boolean[] indexMap) {
        super(context, R.array.pref_ftp_accounts);

        this.applyFilterAndNotify(indexMap, false);
    }

    /**
     * Returns null when childPosition is past the last server, which is how the extra type row is
     * recognised.
     */
    public final NetServer getServer(final int groupPosition, final int childPosition) {
        return (this.registry.getServerAt(ServerType.ofIndex(this.toSourceIndex(groupPosition)), childPosition));
    }

    @Override
    public final int[] getChildIndices() {
        return (ServerListAdapter.groupIcons);
    }

    @Override
    public final View createGroupView(final int index, final View convertView, final ViewGroup parent) {
        final TitleRow     row  = ((convertView instanceof TitleRow) ? ((TitleRow)(convertView)) : (new TitleRow(parent.getContext())));

        row.setTitle(this.getLabel(index));
        row.setEnabled(parent.isEnabled());

        return (row);
    }

    @Override
    public final int getChildrenCount(final int groupPosition) {
        // One more than the server count. For example, two FTP servers give children 0 and 1 for
        // the servers and child 2 for the type row.
        return (this.registry.countOf(ServerType.ofIndex(this.toSourceIndex(groupPosition))) + 1);
    }

    @Override
    public final Object getChild(final int groupPosition, final int childPosition) {
        return (this.getServer(groupPosition, childPosition));
    }

    @Override
    public final long getChildId(final int groupPosition, final int childPosition) {
        // The position itself serves as the id, so ids shift when servers are added or removed.
        return (childPosition);
    }

    @Override
    public final View getChildView(final int     groupPosition,
                                   final int     childPosition,
                                   final boolean isLastChild,
                                   final View    convertView,
                                   final ViewGroup parent) {
        if (parent != null) {
            final TypedRow  row  = ((convertView instanceof TypedRow) ? ((TypedRow)(convertView)) : (new TypedRow(parent.getContext())));
            final NetServer serv = this.getServer(groupPosition, childPosition);

            row.setEnabled(parent.isEnabled());

            if (serv == null) {
                row.bindType(ServerType.ofIndex(this.toSourceIndex(groupPosition)));
            }

            else {
                row.bindItem(serv);
            }

            return (row);
        }

        // Without a parent no row is built and convertView is returned unchanged.
        return (convertView);
    }
}
