/*
 * Checks that BBeBook.main turns a small HTML file into an .lrf whose one text page holds the
 * expected stream. readPages, which PageParserTest also uses, reads a written book back through
 * its header and object index.
 */
import static org.junit.Assert.assertEquals;

import java.io.File;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.zip.Inflater;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class BBeBookTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@Test
	public void convertsHtmlToLrf() throws Exception {
		File html = tmp.newFile("book.html");
		Files.write(html.toPath(), "<html><body><p>The <i>quick</i> fox</p></body></html>".getBytes());
		// Passing a path keeps main from opening the chooser and from calling System.exit, which
		// would end the test run.
		BBeBook.main(new String[] { html.getPath() });

		File lrf = new File(tmp.getRoot(), "book.lrf");
		byte [] bytes = Files.readAllBytes(lrf.toPath());
		// The signature is four 16-bit chars, so it fills the first 8 bytes.
		assertEquals("LRF\0", new String(bytes, 0, 8, StandardCharsets.UTF_16LE));
		// Paragraph start, indent, words with italic start and end, two line breaks, paragraph end.
		assertEquals(Collections.singletonList("\uf5a1\0\0\uf5ca\u00b4 The\uf581 quick\uf582 fox\uf5d2\uf5d2\uf5a2"),
				readPages(lrf));
	}

	/**
	 * The book's pages in the object index's order: each Text object's stream inflated, and
	 * "IMAGE" for each image stream.
	 */
	static List<String> readPages(File lrf) throws Exception {
		ByteBuffer buf = ByteBuffer.wrap(Files.readAllBytes(lrf.toPath())).order(ByteOrder.LITTLE_ENDIAN);
		List<String> pages = new ArrayList<String>();
		// The object count and the index offset are the 8-byte header fields at 0x10 and 0x18.
		int count = (int)buf.getLong(0x10);
		int index = (int)buf.getLong(0x18);
		for (int i = 0; i < count; ++i) {
			// Index entries are 16 bytes with the offset second. The type sits after the object's
			// 2-byte start tag and 4-byte id.
			int offset = buf.getInt(index + 16 * i + 4);
			int type = buf.getShort(offset + 6);
			if (type == 0x11) {
				pages.add("IMAGE");
			} else if (type == 0x0a) {
				// Start tag, style link and stream flags come first, then the stream size tag;
				// the stream is the uncompressed size and the zlib data.
				int size = buf.getInt(offset + 20);
				// For a text object the stream size sits at 20, the uncompressed size at 26 and
				// the zlib data at 30, and the data's length is the size less that 4-byte prefix.
				Inflater inflater = new Inflater();
				inflater.setInput(buf.array(), offset + 30, size - 4);
				byte [] text = new byte[buf.getInt(offset + 26)];
				inflater.inflate(text);
				pages.add(new String(text, StandardCharsets.UTF_16LE));
			}
		}
		return pages;
	}
}
