/*
 * TextView that draws one text section per TextAlignment value, each with that alignment's
 * gravity, layered on top of one another. Section texts are stored by ordinal and take effect on
 * the next draw.
 */
package it.medieval.castle.gui.file_explorer.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.widget.TextView;

public final class TextInfoView extends TextView {

	private static final it.medieval.castle.gui.file_explorer.widget.TextAlignment[] sections = it.medieval.castle.gui.file_explorer.widget.TextAlignment.values();
	private final String[] sectionTexts;
	private String currentText;
	private int currentGravity;

	public TextInfoView(Context context) {
		super(context);
		this.sectionTexts = new String[sections.length];
	}

	public TextInfoView(Context context, AttributeSet attrs) {
		super(context, attrs);
		this.sectionTexts = new String[sections.length];
	}

	public TextInfoView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		this.sectionTexts = new String[sections.length];
	}

	/**
	 * A null alignment is ignored; storing a text does not invalidate the view.
	 */
	public final void setSectionText(it.medieval.castle.gui.file_explorer.widget.TextAlignment alignment, String text) {
		if (alignment != null) {
			this.sectionTexts[alignment.ordinal()] = text;
		}
	}

	@Override
	protected final void onDraw(Canvas canvas) {
		// Draw all the text sections, one over the other
		for (int i = sections.length - 1; i >= 0; i--) {

				// Sections draw from the last ordinal to the first. Each one sets its text and
				// gravity on this view and lets the superclass draw it. currentText and
				// currentGravity skip the setters when the value is the same as in the previous
				// pass.
				final it.medieval.castle.gui.file_explorer.widget.TextAlignment section = sections[i];
				final int alignment = section.toGravity();
				final String text = this.sectionTexts[section.ordinal()];

				if (text != this.currentText) {
					this.setText(this.currentText = text);
				}
				if (alignment != this.currentGravity) {
					this.setGravity(this.currentGravity = alignment);
				}
				super.onDraw(canvas);
		}
	}
}
