/*
 * Checks which files BookFilter lets the chooser show: .pdf, .htm, .html and .xhtml names in any
 * case, and every directory.
 */
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class BookFilterTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@Test
	public void acceptsTheFourExtensionsInAnyCase() {
		BookFilter filter = new BookFilter();
		String [] sources = { "a.pdf", "b.HTM", "c.Html", "d.xHTML" };
		for (int i = 0; i < sources.length; ++i)
			assertTrue(sources[i], filter.accept(new File(tmp.getRoot(), sources[i])));
		// Expected refusals: another extension, no dot, only an extension, a dot with nothing
		// after it, and a book extension followed by another.
		String [] others = { "a.txt", "pdf", ".pdf", "book.", "a.pdf.lrf" };
		for (int i = 0; i < others.length; ++i)
			assertFalse(others[i], filter.accept(new File(tmp.getRoot(), others[i])));
	}

	@Test
	public void acceptsDirectoriesWhateverTheirName() throws Exception {
		assertTrue(new BookFilter().accept(tmp.newFolder("notes.txt")));
	}
}
