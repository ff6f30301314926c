/*
 * Builds small PDFs with PDFBox and runs them through BBeBook.main or PageParser.main. It then
 * checks the pages read back by BBeBookTest.readPages, or the text printed to System.out. Each PDF
 * is saved as book.pdf, so main writes book.lrf beside it in each test's own temporary folder.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.util.Arrays;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.pdfbox.pdmodel.PDDocument;
import org.pdfbox.pdmodel.PDPage;
import org.pdfbox.pdmodel.edit.PDPageContentStream;
import org.pdfbox.pdmodel.font.PDType1Font;

public class PageParserTest {

	// Text, an inline image of one grey pixel, and more text.
	private static final String IMAGE_PAGE = "72 700 Td (Before) Tj ET "
			+ "BI /W 1 /H 1 /BPC 8 /CS /G ID x EI BT 72 600 Td (After) Tj ET";

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@Test
	public void convertsEachPdfPageToATextPage() throws Exception {
		// Colour and path operators stand on the first page; the last page is blank.
		File pdf = pdf(new String[] {
			"72 700 Td (Hello) Tj ET 1 0 0 rg 0 0 1 RG 10 10 50 50 re f 10 10 m 60 60 l S",
			"72 700 Td (World) Tj ET", null });
		// Each PDF page gives one framed text page. The colour and path operators add nothing, and
		// the blank page still gives an empty framed page.
		BBeBook.main(new String[] { pdf.getPath() });
		assertEquals(Arrays.asList("\uf5a1\0\0Hello\uf5a2", "\uf5a1\0\0World\uf5a2",
				"\uf5a1\0\0\uf5a2"),
				BBeBookTest.readPages(new File(tmp.getRoot(), "book.lrf")));
	}

	@Test
	public void putsAnInlineImageBetweenTheTextAroundIt() throws Exception {
		// IMAGE_PAGE's BI to EI is an inline 1 by 1, 8-bit grey image whose single sample byte
		// follows ID.
		BBeBook.main(new String[] { pdf(new String[] { IMAGE_PAGE }).getPath() });
		// readPages shows the image only through its stream object, so the list is the text before
		// it, the image and the text after it.
		assertEquals(Arrays.asList("\uf5a1\0\0Before\uf5a2", "IMAGE", "\uf5a1\0\0After\uf5a2"),
				BBeBookTest.readPages(new File(tmp.getRoot(), "book.lrf")));
	}

	@Test
	public void dumpsTheTextOnceAndSkipsInlineImages() throws Exception {
		File pdf = pdf(new String[] { IMAGE_PAGE });
		PrintStream out = System.out;
		ByteArrayOutputStream dump = new ByteArrayOutputStream();
		// The dump goes to System.out, so it is captured here and put back in finally even if main
		// throws.
		System.setOut(new PrintStream(dump, true));
		try {
			PageParser.main(new String[] { pdf.getPath() });
		} finally {
			System.setOut(out);
		}
		String text = dump.toString();
		assertTrue(text, text.contains("x =72.0 'Before'"));
		// The first and last positions match only if 'Before' is printed once.
		assertEquals(text, text.indexOf("'Before'"), text.lastIndexOf("'Before'"));
		assertTrue(text, text.contains("x =72.0 'After'"));
	}

	// Each string is the content of one page, after a text object has begun with Helvetica;
	// null leaves the page with no content stream.
	private File pdf(String [] pages) throws Exception {
		PDDocument document = new PDDocument();
		for (int i = 0; i < pages.length; ++i) {
			PDPage page = new PDPage();
			document.addPage(page);
			if (pages[i] == null)
				continue;
			PDPageContentStream content = new PDPageContentStream(document, page);
			// The page strings are appended after this BT and font, so they start at Td and must
			// close their text with ET.
			content.beginText();
			content.setFont(PDType1Font.HELVETICA, 12);
			content.appendRawCommands(pages[i]);
			content.close();
		}
		File file = new File(tmp.getRoot(), "book.pdf");
		document.save(file.getPath());
		document.close();
		return file;
	}
}
