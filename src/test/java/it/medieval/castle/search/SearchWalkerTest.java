/*
 * Runs SearchWalker over a folder tree built in internal storage and compares the sorted path keys
 * it finds for each filter. The filters cover name match modes, file types, size and date ranges,
 * hidden items and a recursion limit. It then wraps a filter list in a SearchFolder, reopens that
 * folder from its key string through LinkResolver, and expects the same results.
 */
package it.medieval.castle.search;

import static it.medieval.castle.CoreFixture.file;
import static org.junit.Assert.*;

import android.content.Context;

import it.medieval.castle.CoreFixture;
import it.medieval.castle.cache.FileItem;
import it.medieval.castle.cache.ItemList;
import it.medieval.castle.cache.LinkResolver;

import java.util.LinkedHashSet;
import java.util.TreeSet;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SearchWalkerTest {

	/** Documents and images, as picked in the search dialog. */
	private static SearchOptions options(final String name, final NameMatchType type) {
		// Restricts types to the first prefix of the txt type and of the jpg type; the name is
		// matched by the given mode.
		final SearchOptions so = new SearchOptions();
		final LinkedHashSet types = new LinkedHashSet();
		types.add(FileItem.typeOf("txt").prefixes()[0]);
		types.add(FileItem.typeOf("jpg").prefixes()[0]);
		so.setFileTypes(types);
		so.setNameText(name);
		so.setNameType(type.ordinal());
		return so;
	}

	private static String find(final FileItem task, final SearchOptions so) {
		final SearchOptionsList list = new SearchOptionsList();
		list.add(so);
		// The walker gets a single option set and null for its two other arguments; its results
		// are reduced to sorted keys.
		return names(new SearchWalker(task, list, null, null).search());
	}

	private static String names(final ItemList items) {
		final TreeSet<String> names = new TreeSet<String>();
		// A TreeSet sorts the keys and drops duplicates, so the expected strings do not depend on
		// walk order.
		for (FileItem item : items) names.add(item.getPathKey());
		return names.toString();
	}

	@Test
	public void searchByNameTypeSizeDateHiddenAndDepth() throws Exception {
		final Context ctx = CoreFixture.start();
		final FileItem task = CoreFixture.internal(CoreFixture.localPage(ctx)).openChild("find", FileItem.NO, null);
		file(task, "report.txt", 100);
		// The sizes 100, 10, 1 and 5 and this one fixed timestamp are what the size, date and
		// hidden filters below tell apart.
		file(task, "Report.jpg", 10).getLocalFile().setLastModified(1000000000000L);
		file(task, ".report.txt", 1);
		file(task.openChild("sub", FileItem.NO, null).openChild("deep", FileItem.NO, null), "report.txt", 5);

		// Ignore-case matches all three visible files; .report.txt stays out because hidden items
		// are off unless set.
		assertEquals("[find/Report.jpg, find/report.txt, find/sub/deep/report.txt]", find(task, options("REPORT", NameMatchType.SNT_IGNORECASE)));
		// Case-sensitive Report matches only Report.jpg.
		assertEquals("[find/Report.jpg]", find(task, options("Report", NameMatchType.SNT_CASESENSITIVE)));
		// The pattern matches both report.txt files but not Report.jpg.
		assertEquals("[find/report.txt, find/sub/deep/report.txt]", find(task, options("r.*\\.txt", NameMatchType.SNT_REGULAREXPRESSION)));
		final SearchOptions images = options(null, NameMatchType.SNT_IGNORECASE);
		images.setFileTypes(new LinkedHashSet(java.util.Collections.singleton(FileItem.typeOf("jpg").prefixes()[0])));
		assertEquals("[find/Report.jpg]", find(task, images));
		final SearchOptions sized = options("report", NameMatchType.SNT_IGNORECASE);
		sized.setSizeMin(6);
		sized.setSizeMax(99);
		// Only the 10-byte file lies between 6 and 99; the files of 100 and 5 bytes fall outside.
		assertEquals("[find/Report.jpg]", find(task, sized));
		final SearchOptions dated = options("report", NameMatchType.SNT_IGNORECASE);
		dated.setDateMin(1000000000000L - 1);
		dated.setDateMax(1000000000000L + 1);
		// The window is the jpg's timestamp plus or minus one millisecond.
		assertEquals("[find/Report.jpg]", find(task, dated));
		final SearchOptions hidden = options(".report", NameMatchType.SNT_IGNORECASE);
		assertEquals("[]", find(task, hidden));
		hidden.setHiddenItems(true);
		assertEquals("[find/.report.txt]", find(task, hidden));
		final SearchOptions shallow = options("report", NameMatchType.SNT_IGNORECASE);
		shallow.setLimitRecursion(true);
		shallow.setLimitRecursionLevel(2);
		// A limit of 2 reaches files directly in find but not sub/deep/report.txt, which lies
		// deeper.
		assertEquals("[find/Report.jpg, find/report.txt]", find(task, shallow));

		// The results form a folder whose URI carries the filters and reopens it.
		final SearchOptionsList filters = new SearchOptionsList();
		filters.add(options("report", NameMatchType.SNT_IGNORECASE));
		final String uri = FileItem.itemOf(new SearchFolder(task, filters, null)).getKeyString();
		final FileItem reopened = LinkResolver.openUri(uri, CoreFixture.localPage(ctx), null).lastElement();
		assertEquals("\ufdd0abs-find", reopened.getSourceName());
		assertEquals("[find/Report.jpg, find/report.txt, find/sub/deep/report.txt]", names(reopened.listChildren(false, false, null)));
	}
}
