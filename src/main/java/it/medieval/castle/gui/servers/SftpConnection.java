/*
 * Holds the settings of one SFTP server entry on top of the shared AuthServer fields: a file path,
 * a charset and an optional certificate. Each overridden hook first calls the parent and then
 * handles these extra fields, covering the connection string, the digest, JSON storage and
 * equality. The port starts at 22.
 */
package it.medieval.castle.gui.servers;

import android.util.Base64;

import java.security.MessageDigest;
import java.util.UUID;

import org.json.JSONException;
import org.json.JSONObject;

public final class SftpConnection extends AuthServer {
   private String filePath;
	private String charset;
	private byte[] certificate;

	public SftpConnection() { this(null); }

	SftpConnection(UUID uid) {
		super(ServerType.NST_SFTP, uid);
		setPort(22);
	}

	@Override
	public final String mapString(String password) {
		return "sftp://" + buildHostPart(password);
	}
	
	/**
	 * The certificate is not fed into the digest, so changing only the certificate leaves the
	 * digest unchanged.
	 */
	@Override
	protected final void updateDigest(MessageDigest md) {
		super.updateDigest(md);
		md.update(stringBytes(filePath));
		md.update(stringBytes(charset));
	}

	/**
	 * Only keys that are present and not null overwrite a field, so absent keys keep the current
	 * values; cert is Base64 text decoded into bytes.
	 */
	@Override
	protected final void readJson(JSONObject json) throws JSONException {
		super.readJson(json);
		if (json != null) {
			if (json.isNull("file") == false)
				filePath = json.getString("file");
			if (json.isNull("char") == false)
				charset = json.getString("char");
			if (json.isNull("cert") == false)
				certificate = Base64.decode(json.getString("cert"), Base64.DEFAULT);
		}
	}

	@Override
	protected final void writeJson(JSONObject json) throws JSONException {
		super.writeJson(json);
		// file and char are always written, even when null, while cert is written only when a
		// certificate exists.
		if (json != null) {
			json.put("file", filePath);
			json.put("char", charset);
			if (hasCertificate())
				json.put("cert", Base64.encodeToString(certificate, Base64.DEFAULT));
		}
	}

	/**
	 * The casts run only after super.equals returned true; the certificate takes no part in the
	 * comparison.
	 */
	@Override
	public final boolean equals(Object src) {
		if (src == this)
			return true;
		if (super.equals(src) == false)
			return false;			
		if (equalsNullable(filePath, ((SftpConnection)src).filePath, false) == false)
			return false;
		if (equalsNullable(charset, ((SftpConnection)src).charset, true) == false)
			return false;
		return true;
	}

	@Override
	public final boolean isDefaultPort() { return (getPort() == 22); }

	@Override
	public final boolean isUserCaseSensitive() { return true; }

	public final void setCharset(String charset) { this.charset = charset; }

	public final String getFilePath() { return filePath; }

	public final boolean hasFilePath() { return ((filePath != null) && (filePath.isEmpty() == false)); }

	public final String getCharset() { return charset; }

	public final boolean hasCharset() { return (charset != null);  }

	public final byte[] getCertificate() { return certificate; }

	public final boolean hasCertificate() { return (certificate != null); }

	public final void setCertificate(byte[] pc) { certificate = pc; }

	public final void setFilePath(String filePath) { this.filePath = filePath; }
}
