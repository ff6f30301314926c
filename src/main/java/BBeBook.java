/*
 * Builds a BBeB book in memory as finished object bytes and writes it to disk as an .lrf file. A
 * parser frames each text page with startPage, addTextToPage and endPage, which fill outBuf and
 * turn it into Text, Block and Page objects, or it calls addBufferedImage for an image page. Each
 * object is kept with its id at the same index in objects and objectIds. write must come after
 * every page: it adds the shared attribute, page tree and table of contents objects, works out the
 * offsets and writes the header, metadata, objects and index. main picks the source, the parser
 * and the output name.
 */
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.zip.Deflater;

import javax.imageio.ImageIO;
import javax.swing.JFileChooser;

/**
 * A Sony BBeB e-book. The parsers append a page's text stream to the output buffer and hand it
 * on as a page, or hand on images; write puts the pages out as an .lrf file.
 */
public class BBeBook {

	// Ids of the objects that every book has once; pages and their parts are numbered on from
	// nextId.
	private static final int BOOK_ATR = 1, PAGE_TREE = 2, PAGE_ATR = 3, BLOCK_ATR = 4,
			TEXT_ATR = 5, TOC = 6;

	// The LRF object types.
	private static final int TYPE_PAGE_TREE = 0x01, TYPE_PAGE = 0x02, TYPE_PAGE_ATR = 0x05,
			TYPE_BLOCK = 0x06, TYPE_BLOCK_ATR = 0x07, TYPE_TEXT = 0x0a, TYPE_TEXT_ATR = 0x0b,
			TYPE_IMAGE = 0x0c, TYPE_IMAGE_STREAM = 0x11, TYPE_BOOK_ATR = 0x1c, TYPE_TOC = 0x1e;

	private static final int SCREEN_WIDTH = 600, SCREEN_HEIGHT = 800, MARGIN = 20;

	// The text stream of the page being built, as 16-bit little-endian values.
	private byte [] outBuf = new byte[4096];
	/**
	 * Counts bytes, not values: each outAppend adds 2, so it stays even, and addOutBufAsTextPage
	 * sets it back to 0 once the page is taken.
	 */
	int outBufOffset = 0;

	/**
	 * Starts past the fixed ids 1 to 6. A text page takes three ids (text 7, block 8, page 9 in a
	 * new book) and an image page takes four.
	 */
	private int nextId = 7;
	// Each object's bytes from its start tag to its end tag, with its id at the same index.
	private ArrayList objects = new ArrayList();
	private ArrayList objectIds = new ArrayList();
	/**
	 * Ids of Page objects in the order they were added, which write copies into the page tree as
	 * the reading order.
	 */
	private ArrayList pageIds = new ArrayList();

	/**
	 * Writes the low 16 bits of c little-endian and drops any higher bits. The buffer doubles
	 * first when two more bytes would not fit: 4096 bytes hold 2048 values, and the 2049th grows
	 * the buffer to 8192.
	 */
	void outAppend(int c) {
		if (outBufOffset + 2 > outBuf.length) {
			byte [] bigger = new byte[outBuf.length * 2];
			System.arraycopy(outBuf, 0, bigger, 0, outBufOffset);
			outBuf = bigger;
		}
		outBuf[outBufOffset++] = (byte)c;
		outBuf[outBufOffset++] = (byte)(c >> 8);
	}

	/**
	 * The buffer becomes the compressed stream of a Text object, shown by a block on a page of
	 * its own; the buffer then starts empty.
	 */
	void addOutBufAsTextPage() {
		ByteArrayOutputStream tags = new ByteArrayOutputStream();
		tag(tags, 0xf503, TEXT_ATR, 4);
		// compress takes only the first outBufOffset bytes, so bytes left past them from an
		// earlier, longer page never reach the stream.
		stream(tags, 0x100, compress(outBuf, outBufOffset));
		int textId = addObject(nextId++, TYPE_TEXT, tags);
		// Reset before the block and page are built so the next startPage begins a fresh stream;
		// the text is already held, compressed, in the Text object.
		outBufOffset = 0;

		tags = new ByteArrayOutputStream();
		tag(tags, 0xf503, BLOCK_ATR, 4);
		addPage(addBlock(tags, textId));
	}

	void addBufferedImage(BufferedImage image) throws IOException {
		ByteArrayOutputStream png = new ByteArrayOutputStream();
		// The image is re-encoded as PNG whatever its source was, to match the 0x12 flag on its
		// stream.
		ImageIO.write(image, "png", png);
		ByteArrayOutputStream tags = new ByteArrayOutputStream();
		// The low byte of the flags gives the image format: 0x12 is PNG.
		stream(tags, 0x12, png.toByteArray());
		int streamId = addObject(nextId++, TYPE_IMAGE_STREAM, tags);

		int width = image.getWidth();
		int height = image.getHeight();
		tags = new ByteArrayOutputStream();
		// The whole image is shown: the rectangle from 0,0 to its size, then the size.
		tag(tags, 0xf54a, 0, 4);
		put(tags, width, 2);
		put(tags, height, 2);
		tag(tags, 0xf54b, width, 2);
		put(tags, height, 2);
		// Links the image to the stream object added just before, so the stream's id is always the
		// lower one.
		tag(tags, 0xf54c, streamId, 4);
		int imageId = addObject(nextId++, TYPE_IMAGE, tags);

		tags = new ByteArrayOutputStream();
		tag(tags, 0xf503, BLOCK_ATR, 4);
		// The block repeats the image's size in its own width and height tags.
		tag(tags, 0xf531, width, 2);
		tag(tags, 0xf532, height, 2);
		addPage(addBlock(tags, imageId));
	}

	// These frame a text page as HtmlParser's startPage and endPage do.
	void startPage() {
		// 62881 and 62882 are 0xf5a1 and 0xf5a2, the values the tests expect to open each page's
		// stream, followed by two zeros, and to close it.
		outAppend(62881);
		outAppend(0);
		outAppend(0);
	}

	void addTextToPage(String text, int x, int y, int width, int fontSize) {
		// Each char becomes one 16-bit value, so the stream is UTF-16LE text; the position, width
		// and font size arguments do not reach it.
		for (int i = 0; i < text.length(); ++i)
			outAppend(text.charAt(i));
	}

	void endPage() {
		outAppend(62882);
		// Closing and flushing happen together, so a startPage without its endPage leaves its
		// values in the stream of the next page.
		addOutBufAsTextPage();
	}

	// The block's stream links to what it shows.
	private int addBlock(ByteArrayOutputStream tags, int contentId) {
		ByteArrayOutputStream content = new ByteArrayOutputStream();
		tag(content, 0xf503, contentId, 4);
		stream(tags, 0, content.toByteArray());
		// The block takes its id after its content's, and the page after the block's.
		return addObject(nextId++, TYPE_BLOCK, tags);
	}

	// A page holds one block and follows the pages before it in the page tree.
	private void addPage(int blockId) {
		ByteArrayOutputStream tags = new ByteArrayOutputStream();
		tag(tags, 0xf503, PAGE_ATR, 4);
		tag(tags, 0xf57c, PAGE_TREE, 4);
		// A count of 1 and then the block's id, the same count-then-ids shape the page tree uses
		// for its pages.
		tag(tags, 0xf50b, 1, 2);
		put(tags, blockId, 4);
		ByteArrayOutputStream content = new ByteArrayOutputStream();
		tag(content, 0xf503, blockId, 4);
		// The page's stream links the same block again with a 0xf503 tag.
		stream(tags, 0, content.toByteArray());
		pageIds.add(new Integer(addObject(nextId++, TYPE_PAGE, tags)));
	}

	/**
	 * Returns the id it was given, so callers can use it straight away as a link in the next
	 * object's tags.
	 */
	private int addObject(int id, int type, ByteArrayOutputStream tags) {
		ByteArrayOutputStream object = new ByteArrayOutputStream();
		tag(object, 0xf500, id, 4);
		put(object, type, 2);
		byte [] body = tags.toByteArray();
		object.write(body, 0, body.length);
		tag(object, 0xf501, 0, 0);
		// Objects are kept in call order, and write lays them out and indexes them in that same
		// order.
		objects.add(object.toByteArray());
		objectIds.add(new Integer(id));
		return id;
	}

	/**
	 * Writes the header, the compressed metadata, every object and the object index that gives
	 * each object's id, offset and size.
	 */
	void write(File file, String title) throws IOException {
		// Added only now, after every page, so these objects follow the pages in the file and the
		// page tree sees the final pageIds.
		ByteArrayOutputStream tags = new ByteArrayOutputStream();
		tag(tags, 0xf57b, PAGE_TREE, 4);
		addObject(BOOK_ATR, TYPE_BOOK_ATR, tags);

		tags = new ByteArrayOutputStream();
		// A count, then each page id in 4 bytes, in the order the pages were added.
		tag(tags, 0xf55c, pageIds.size(), 2);
		for (int i = 0; i < pageIds.size(); ++i)
			put(tags, ((Integer)pageIds.get(i)).intValue(), 4);
		addObject(PAGE_TREE, TYPE_PAGE_TREE, tags);

		tags = new ByteArrayOutputStream();
		tag(tags, 0xf521, MARGIN, 2); // top margin
		tag(tags, 0xf522, 0, 2); // header height
		tag(tags, 0xf523, 0, 2); // header separation
		tag(tags, 0xf524, MARGIN, 2); // odd side margin
		tag(tags, 0xf52c, MARGIN, 2); // even side margin
		// With a 20-pixel margin on each side the text area is 560 wide and 760 high.
		tag(tags, 0xf525, SCREEN_HEIGHT - 2*MARGIN, 2); // text height
		tag(tags, 0xf526, SCREEN_WIDTH - 2*MARGIN, 2); // text width
		tag(tags, 0xf527, 0, 2); // footer space
		tag(tags, 0xf528, 0, 2); // footer height
		addObject(PAGE_ATR, TYPE_PAGE_ATR, tags);

		tags = new ByteArrayOutputStream();
		tag(tags, 0xf531, SCREEN_WIDTH - 2*MARGIN, 2); // block width
		tag(tags, 0xf532, SCREEN_HEIGHT - 2*MARGIN, 2); // block height
		tag(tags, 0xf533, 0x14, 2); // fixed width
		tag(tags, 0xf535, 0x34, 2); // left to right, top to bottom
		addObject(BLOCK_ATR, TYPE_BLOCK_ATR, tags);

		tags = new ByteArrayOutputStream();
		tag(tags, 0xf511, 100, 2); // font size in tenths of a point
		tag(tags, 0xf515, 400, 2); // font weight
		String font = "Dutch801 Rm BT Roman";
		// The font tag's value is the name's length in bytes, two per char, and the UTF-16LE chars
		// follow: these 20 chars give 40.
		tag(tags, 0xf516, font.length() * 2, 2);
		for (int i = 0; i < font.length(); ++i)
			put(tags, font.charAt(i), 2);
		tag(tags, 0xf517, 0, 4); // black text
		tag(tags, 0xf518, 0xffffffffL, 4); // on no background
		tag(tags, 0xf51b, 120, 2); // baseline skip
		tag(tags, 0xf51c, 10, 2); // line space
		tag(tags, 0xf53c, 1, 2); // aligned to the line's head
		addObject(TEXT_ATR, TYPE_TEXT_ATR, tags);

		// The table of contents has no entries: a count of 0 in its stream.
		tags = new ByteArrayOutputStream();
		stream(tags, 0x51, new byte[4]);
		addObject(TOC, TYPE_TOC, tags);

		// & is replaced before <, so the & of a new &lt; is not escaped a second time.
		String xml = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<Info version=\"1.1\">\n"
			+ "<BookInfo><Title>" + title.replaceAll("&", "&amp;").replaceAll("<", "&lt;")
			+ "</Title></BookInfo>\n<DocInfo></DocInfo>\n</Info>\n";
		byte [] xmlBytes = xml.getBytes("UTF-8");
		byte [] info = compress(xmlBytes, xmlBytes.length);

		// The objects follow the header and the metadata, which starts at 0x54 with its size.
		long offset = 0x54 + info.length;
		long [] offsets = new long[objects.size()];
		long tocOffset = 0;
		for (int i = 0; i < objects.size(); ++i) {
			offsets[i] = offset;
			// The table of contents is added late but found by id, because the header needs its
			// offset.
			if (((Integer)objectIds.get(i)).intValue() == TOC) tocOffset = offset;
			offset += ((byte [])objects.get(i)).length;
		}

		ByteArrayOutputStream header = new ByteArrayOutputStream();
		String signature = "LRF\0";
		for (int i = 0; i < signature.length(); ++i)
			put(header, signature.charAt(i), 2);
		put(header, 999, 2); // version
		put(header, 0, 2); // no scrambling key
		put(header, BOOK_ATR, 4); // root object
		put(header, objects.size(), 8);
		// offset has by now run past the last object, so the index begins right after the objects.
		put(header, offset, 8); // object index
		put(header, 0, 4);
		put(header, 1, 2); // bound on the left
		put(header, 1600, 4); // dpi
		put(header, SCREEN_WIDTH, 2);
		put(header, SCREEN_HEIGHT, 2);
		put(header, 24, 2); // colour depth
		put(header, 0, 20);
		put(header, TOC, 4);
		put(header, tocOffset, 4);
		put(header, info.length, 2);
		put(header, 0, 2); // no thumbnail
		put(header, 0, 4);
		header.write(info, 0, info.length);

		OutputStream os = new FileOutputStream(file);
		header.writeTo(os);
		ByteArrayOutputStream index = new ByteArrayOutputStream();
		// Each index entry is 16 bytes (id, offset, size and a zero) in object order, so entry i
		// describes the object at offsets[i].
		for (int i = 0; i < objects.size(); ++i) {
			byte [] object = (byte [])objects.get(i);
			os.write(object);
			put(index, ((Integer)objectIds.get(i)).intValue(), 4);
			put(index, offsets[i], 4);
			put(index, object.length, 4);
			put(index, 0, 4);
		}
		index.writeTo(os);
		os.close();
	}

	// A stream is its flags, its size and its bytes between the stream start and end tags.
	private static void stream(ByteArrayOutputStream out, int flags, byte [] data) {
		tag(out, 0xf554, flags, 2);
		tag(out, 0xf504, data.length, 4);
		// Tags of size 0 write only their 2-byte code, marking where the data starts and ends.
		tag(out, 0xf505, 0, 0);
		out.write(data, 0, data.length);
		tag(out, 0xf506, 0, 0);
	}

	// A compressed stream is its uncompressed size followed by the zlib data.
	private static byte [] compress(byte [] data, int length) {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		// The prefix is the uncompressed length, so a reader can size its inflate buffer. Empty
		// input still gives a 4-byte zero and a complete zlib stream.
		put(out, length, 4);
		Deflater deflater = new Deflater();
		deflater.setInput(data, 0, length);
		deflater.finish();
		byte [] chunk = new byte[4096];
		// Each deflate call fills at most 4096 bytes, so the loop runs until finished reports that
		// all output, trailer included, has been taken.
		while (!deflater.finished()) {
			out.write(chunk, 0, deflater.deflate(chunk));
		}
		// end frees the Deflater's native memory at once instead of waiting for garbage
		// collection.
		deflater.end();
		return out.toByteArray();
	}

	/**
	 * The 2-byte tag code comes first, then value in size bytes; size 0 writes the code alone.
	 */
	private static void tag(ByteArrayOutputStream out, int tag, long value, int size) {
		put(out, tag, 2);
		put(out, value, size);
	}

	// Every value in the file is little-endian; sizes past 8 bytes are only used for zeros.
	private static void put(ByteArrayOutputStream out, long value, int size) {
		// Byte i holds bits 8i to 8i+7, so 0xf500 is written as 00 f5.
		for (int i = 0; i < size; ++i)
			out.write((int)(value >> (8 * i)));
	}

	/**
	 * The source file is args[0], or chosen in a file chooser when there is none. A PDF goes to
	 * PageParser, anything else to HtmlParser, and the book is written beside the source with the
	 * extension .lrf.
	 */
	public static void main(String[] args) throws Exception {
		File source;
		if (args.length > 0) {
			source = new File(args[0]);
		} else {
			JFileChooser chooser = new JFileChooser();
			chooser.setFileFilter(new BookFilter());
			if (chooser.showOpenDialog(null) != JFileChooser.APPROVE_OPTION) {
				// Cancelling the dialog ends the program without writing a book.
				System.exit(0);
			}
			source = chooser.getSelectedFile();
		}

		BBeBook book = new BBeBook();
		String name = source.getName();
		// Only the name picks the parser: "a.PDF" goes to PageParser, while "a.html" or any other
		// name goes to HtmlParser.
		if (name.toLowerCase().endsWith(".pdf")) {
			new PageParser(book, source.getPath()).parsePages();
		} else {
			new HtmlParser(book, source.getPath()).parsePages();
		}

		int dot = name.lastIndexOf('.');
		// dot > 0 keeps a name whose only dot is its first char whole: "book.html" gives "book",
		// and ".pdf" stays ".pdf".
		String title = dot > 0 ? name.substring(0, dot) : name;
		// getAbsoluteFile comes first because a bare relative name has no parent of its own.
		File lrf = new File(source.getAbsoluteFile().getParentFile(), title + ".lrf");
		book.write(lrf, title);
		System.out.println("Wrote " + lrf.getPath());
		// The chooser's event thread would keep the program running.
		if (args.length == 0) {
			System.exit(0);
		}
	}
}
