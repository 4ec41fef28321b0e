package it.medieval.castle.gui.dialog;

public interface EnabledControl {
	boolean isEnabled();

	void setBusy(boolean busy);

	void setEnabled(boolean enabled);

}
