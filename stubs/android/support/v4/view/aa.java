package android.support.v4.view;

import android.view.View;
import android.view.ViewGroup;

/**
 * Stand-in for the support library's pager adapter, under the names the app calls: a() the page
 * count, a(int) the page (a view) at an index, a(View,Object) whether a view is that page,
 * a(ViewGroup,int,Object) removes a page.
 */
public abstract class aa {

	public abstract int a();

	public abstract Object a(int index);

	public abstract boolean a(View view, Object object);

	public void a(final ViewGroup container, final int index, final Object object) {
		container.removeView((View) object);
	}
}
