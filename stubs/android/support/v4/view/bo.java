package android.support.v4.view;

/**
 * Stand-in for the support library's page change listener, under the names the app calls:
 * a(int) a page was selected, a(int,float) the pager scrolled, b(int) the scroll state changed.
 */
public interface bo {

	void a(int position);

	void a(int position, float offset);

	void b(int state);
}
