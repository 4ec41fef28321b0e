package it.medieval.castle.gui.ambient;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class PageTypeTest {

	@Test
	public void storedTypesReadBackAndKindsMatchTheirFamily() {
		// Page.save writes toString(); Page.load reads it back with parseType.
		for (final PageType type : PageType.values())
			assertEquals(type, PageType.parseType(type.toString()));
		assertEquals(PageType.PT_FILE_NETWORK_FTP, PageType.parseType("[1, 3, 2]"));
		assertEquals(PageType.PT_UNKNOWN, PageType.parseType("[1, 9]"));
		assertEquals(PageType.PT_UNKNOWN, PageType.parseType("[x]"));
		assertEquals(PageType.PT_UNKNOWN, PageType.parseType(null));

		// The page factory picks a state by family: a subtype matches its parents, not its siblings.
		assertTrue(PageType.PT_FILE_BLUETOOTH_PBAP.matches(PageType.PT_FILE_BLUETOOTH));
		assertTrue(PageType.PT_FILE_BLUETOOTH_PBAP.matches(PageType.PT_FILE));
		assertFalse(PageType.PT_FILE_BLUETOOTH_PBAP.matches(PageType.PT_FILE_NETWORK));
		assertFalse(PageType.PT_FILE.matches(PageType.PT_FILE_LOCAL));
		assertFalse(PageType.PT_SEND_BLUETOOTH.matches(PageType.PT_SERVER));
	}
}
