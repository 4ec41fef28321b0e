/*
 * A server-list row with an icon, a label and an arrow. It is bound either to a ServerType, shown
 * as an italic entry for that type with no arrow, or to a saved NetServer, shown with its name, an
 * icon from IconMapper and an arrow that marks its login state. The bound object is stored as the
 * view tag.
 */
package it.medieval.castle.gui.servers;

import android.content.Context;
import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import it.medieval.castle.R;
import it.medieval.castle.gui.dialog.EnabledControl;
import it.medieval.castle.gui.dialog.ViewEnabler;
import it.medieval.castle.gui.filename.IconMapper;

final class TypedRow extends RelativeLayout implements EnabledControl {
	private final ImageView iconView;
	private final TextView labelView;
	private final ImageView arrowView;

	TypedRow(Context ctx) {
		super(ctx);
		LayoutInflater li = (LayoutInflater)ctx.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		if (li != null)
			li.inflate(R.layout.servers_list_typed_row, this, true);
		iconView = (ImageView)findViewById(R.id.ICON);
		labelView = (TextView)findViewById(R.id.LABEL);
		arrowView = (ImageView)findViewById(R.id.ARROW);
	}

	@Override
	public final void setEnabled(boolean enabled) { ViewEnabler.setViewEnabled(this, enabled); }

	@Override
	public final void setOwnEnabled(boolean enabled) { super.setEnabled(enabled); }

	/**
	 * Only SFTP, Samba and FTP set an icon and a label. Any other type keeps whatever the views
	 * already show, though the tag, the typeface and the hidden arrow are still applied.
	 */
	protected final void bindType(ServerType type) {
		if (type != null) {
			setTag(type);
			labelView.setTypeface(null, Typeface.ITALIC);
			arrowView.setVisibility(View.GONE);
			switch (type) {
				case NST_SFTP : 
					iconView.setImageResource(R.drawable.sn_11);
					labelView.setText(R.string.servers_list_sftp_connection);
					break;
				case NST_SAMBA :
					iconView.setImageResource(R.drawable.sn_7);
					labelView.setText(R.string.servers_list_samba_connection);
					break;
				case NST_FTP :
					iconView.setImageResource(R.drawable.sn_5);
					labelView.setText(R.string.servers_list_ftp_connection);
					break;
				default : break;
			}
		}
	}

	public final void bindItem(NetServer server) {
		if (server != null) {
			setTag(server);
			labelView.setTypeface(null, Typeface.NORMAL);
			labelView.setText(server.getName());
			arrowView.setVisibility(View.VISIBLE);
			// An SFTP entry with a non-empty file path takes precedence. Otherwise AuthServer
			// entries are marked as anonymous, with password or without password, checked in that
			// order. Servers of other classes leave the arrow image unchanged.
			if ((server instanceof SftpConnection) && (((SftpConnection)server).hasFilePath()))
				arrowView.setImageResource(R.drawable.arrow_v);
			else
				if (server instanceof AuthServer) {
					AuthServer as = (AuthServer) server;
					if (as.isAnonymous())
						arrowView.setImageResource(R.drawable.arrow_n);
					else
						if (as.hasPassword())
							arrowView.setImageResource(R.drawable.arrow_f);
						else
							arrowView.setImageResource(R.drawable.arrow_p);
				}
			iconView.setImageResource(IconMapper.iconFor(server));
		}
	}
}
