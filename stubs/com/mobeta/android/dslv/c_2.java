package com.mobeta.android.dslv;

import android.content.Context;
import android.widget.FrameLayout;

/**
 * Stand-in for the drag-sort list's row wrapper (its first child is the adapter's row). This small
 * list hands the adapter's rows on unwrapped, so adapters see plain rows as recycled views.
 */
public class c_2 extends FrameLayout {

	public c_2(final Context context) {
		super(context);
	}
}
