/*
 * Reads an HTML file into memory and converts its body into the book's output stream, appending
 * characters, formatting codes and line and page breaks through book.outAppend. The constructor
 * loads the whole file into buf, and parsePages then scans it once, byte by byte, with a small
 * state machine: in tag, in entity, in body, in word. Output is grouped into pages: startPage
 * opens one, endPage closes it and hands the buffer to book.addOutBufAsTextPage, and breakLine
 * switches to a new page once book.outBufOffset passes 48000. Only text between the opening and
 * closing body tags is emitted.
 */
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;

public class HtmlParser {

	private final boolean debugHTML = false;

	private BBeBook book;
	private byte [] buf;

	/**
	 * Reads the whole file at once; parsePages must be called afterwards to produce any output.
	 */
	public HtmlParser (BBeBook book, String textFileName)
			throws IOException {
		this.book = book;
		buf = readWholeFile(textFileName);
	}

	/**
	 * Sizes the buffer from file.length() and expects one read to fill it; a short read or any
	 * exception prints a message and ends the process with status 1.
	 */
	byte[] readWholeFile(String textFileName) {
		File file = new File(textFileName);
		byte buf [] = new byte[(int)file.length()];
		try{
			InputStream is = new FileInputStream(file);
			if (is.read(buf) != buf.length) {
				System.err.println("Error reading file: " + file);
				System.exit(1);
			}
			is.close();
			is = null;
			return buf;
		}
		catch(Exception e){
			System.err.println("Error loading LRF file: " + file +
				" message: " + e.getMessage());
			e.printStackTrace();
			System.exit(1);
			// Not reached after System.exit, but the compiler needs a return on this path.
			return null;
		}
	}

	// Lexical structure

	protected void parsePages() throws IOException {
		// inTag and inEntity collect text until '>' or ';', inBody gates all output, and inWord
		// decides whether a space precedes the next printable character.
		int bufOff = 0;
		boolean inTag = false;
		boolean inEntity = false;
		boolean inBody = false;
		boolean inWord = false;
		StringBuffer tag = new StringBuffer(32);
		StringBuffer entity = new StringBuffer(32);

		// Opening the first page here and closing the last one after the loop puts every emitted
		// code inside a page, even for a file with no body.
		startPage();
		while (bufOff < buf.length) {
			// Masking keeps bytes 0x80 to 0xFF positive: byte 0xE9 becomes char 0xE9 rather than
			// 0xFFE9. Each byte becomes one char, so multi-byte encodings are not combined.
			char c = (char)(buf[bufOff++] & 0xff);
			if (inTag) {
				// Inside a tag; collect its text until we
				// see >. Look for relevant tags.
				if (c == '>') {
					inTag = false;
					// Tag text is lowercased and includes attributes, so the single-letter checks
					// below match only bare tags: "<p>" gives "p" and starts a paragraph, while
					// "<p class=x>" gives a longer string and starts none.
					if (inBody) {
						// Look for tags in the body.
						if (tag.length() > 0 && tag.charAt(0) == '/') {
							if (tag.length() == 2) {
								if (tag.charAt(1) == 'p') {
									endParagraph();
								} else if (tag.charAt(1) == 'i') {
									book.outAppend(62850); // end italic
								} else if (tag.charAt(1) == 'b') {
								}
							}
							// These checks compare prefixes, so they match "</body>", "</sup>",
							// "</sub>" and "</pre>", and also any closing tag that begins with the
							// same letters.
							if (tag.length() >= 5
							&& "body".equals(tag.substring(1, 5))) {
								inBody = false;
							} else if (tag.length() >= 4) {
								if ("sup".equals(tag.substring(1, 4))) {
									book.outAppend(END_SUP);
								} else if ("sub".equals(tag.substring(1, 4))) {
									book.outAppend(END_SUB);
								} else if ("pre".equals(tag.substring(1, 4))) {
									endParagraph();
								}
							}
						} else {
							if (tag.length() == 1) {
								if (tag.charAt(0) == 'p') {
									startParagraph();
								} else if (tag.charAt(0) == 'i') {
									book.outAppend(62849); // start italic
								} else if (tag.charAt(0) == 'b') {
								}
							}
							if (tag.length() >= 3) {
								if ("sup".equals(tag.substring(0, 3))) {
									book.outAppend(START_SUP);
								} else if ("sub".equals(tag.substring(0, 3))) {
									book.outAppend(START_SUB);
								} else if ("pre".equals(tag.substring(0, 3))) {
									startParagraph();
								}
							}
							// Prefix match, so "<br>", "<br/>" and "<br />" all break the line.
							if (tag.length() >= 2
							&& "br".equals(tag.substring(0, 2))) {
								breakLine();
							}
						}
					} else {
						// Outside the body only an opening tag starting with "body" matters; all
						// other tags and text, including head content, are skipped until then.
						if (tag.length() >= 4
						&& "body".equals(tag.substring(0, 4))) {
							inBody = true;
						}
					}
				} else {
					tag.append(Character.toLowerCase(c));
				}
			} else if (inEntity) {
				if (c == ';') {
					inEntity = false;
					// Numeric entities are read as decimal, so "&#233;" appends 233; a hex form
					// such as "&#xE9;" fails to parse and is reported instead of emitted.
					if (entity.charAt(0) == '#') {
						try {
							int ch = Integer.parseInt(entity.substring(1));
							// Ignore nbsp and soft hyphen.
							if (ch != 160 && ch != 173) {
								book.outAppend(ch);
							}
						}
						catch (NumberFormatException nfe) {
							System.err.println("Bad entity # value: " + entity);
						}
					} else {
						// A named entity that is not in the map produces no output.
						Character c2 = (Character)entityToCharacter.get(entity.toString());
						if (c2 != null) {
							book.outAppend(c2.charValue());
						}
					}
				} else {
					entity.append(c);
				}
			} else if (c == '<') {
				// Entering a tag does not reset inWord, so "x<i>y</i>" stays one word with no
				// space between x and y.
				inTag = true;
				tag.setLength(0);
			} else if (inBody) {
				if (c == '&') {
					inEntity = true;
					entity.setLength(0);
				} else if (Character.isISOControl(c)) {
					inWord = false;
				} else if (Character.isWhitespace(c)) {
					inWord = false;
				} else {
					// A space goes before the first character of every word, including the first
					// word of a paragraph: "a  b" comes out as " a b".
					if (!inWord) {
						book.outAppend(32);
					}
					book.outAppend(c);
					inWord = true;
				}
			}
		}
		endPage();
	}

	/**
	 * <p> and <pre> both open with this pair of codes, and endParagraph closes them with two line
	 * breaks.
	 */
	void startParagraph() {
		book.outAppend(62922);
		book.outAppend(180);
	}

	void endParagraph() {
		breakLine();
		breakLine();
	}

	/**
	 * The size check runs only at line breaks, so a page closes at a line or paragraph boundary,
	 * never in the middle of a word. Once outBufOffset exceeds 48000, a page break replaces the
	 * line-break code.
	 */
	private void breakLine() {
		// Start a new page once the output buffer gets large.
		if (book.outBufOffset > 48000) {
			breakPage();
		} else {
			book.outAppend(62930);
		}
	}

	private void startPage() {
		book.outAppend(62881);
		book.outAppend(0);
		book.outAppend(0);
	}

	/**
	 * Closing and reopening keeps the page bracketing that parsePages set up, so the text after
	 * the break lands in a fresh page.
	 */
	private void breakPage() {
		endPage();
		startPage();
	}

	/**
	 * The closing code goes into the buffer before the book takes that buffer as one text page.
	 */
	private void endPage() {
		book.outAppend(62882);
		book.addOutBufAsTextPage();
	}

	/**
	 * Delegates to BBeBook.main with the same arguments.
	 */
	public static void main(String[] args) throws Exception {
		BBeBook.main(args);
	}

	/**
	 * parsePages appends the superscript and subscript pairs on opening and closing sup and sub
	 * tags.
	 */
	static final char START_BOLD = (char)0xf5c1;
	static final char   END_BOLD = (char)0xf5c2;
	static final char START_SUP = (char)0xf5b7;
	static final char   END_SUP = (char)0xf5b8;
	static final char START_SUB = (char)0xf5b9;
	static final char   END_SUB = (char)0xf5ba;
	
	/**
	 * Looked up with the exact text between '&' and ';', so names are case-sensitive: "&Eacute;"
	 * and "&eacute;" map to different characters.
	 */
	static final HashMap entityToCharacter;

    static {
        // Keys are exact entity names mapped to characters 0xA0 to 0xFF. 0xAD is absent, so
        // "&shy;" is dropped like an unknown name.
        entityToCharacter = new HashMap(384);
		entityToCharacter.put ("nbsp", new Character ((char)0x00A0));
		entityToCharacter.put ("iexcl", new Character ((char)0x00A1));
		entityToCharacter.put ("cent", new Character ((char)0x00A2));
		entityToCharacter.put ("pound", new Character ((char)0x00A3));
		entityToCharacter.put ("curren", new Character ((char)0x00A4));
		entityToCharacter.put ("yen", new Character ((char)0x00A5));
		entityToCharacter.put ("brvbar", new Character ((char)0x00A6));
		entityToCharacter.put ("sect", new Character ((char)0x00A7));
		entityToCharacter.put ("uml", new Character ((char)0x00A8));
		entityToCharacter.put ("copy", new Character ((char)0x00A9));
		entityToCharacter.put ("ordf", new Character ((char)0x00AA));
		entityToCharacter.put ("laquo", new Character ((char)0x00AB));
		entityToCharacter.put ("not", new Character ((char)0x00AC));
		entityToCharacter.put ("reg", new Character ((char)0x00AE));
		entityToCharacter.put ("macr", new Character ((char)0x00AF));
		entityToCharacter.put ("deg", new Character ((char)0x00B0));
		entityToCharacter.put ("plusmn", new Character ((char)0x00B1));
		entityToCharacter.put ("sup2", new Character ((char)0x00B2));
		entityToCharacter.put ("sup3", new Character ((char)0x00B3));
		entityToCharacter.put ("acute", new Character ((char)0x00B4));
		entityToCharacter.put ("micro", new Character ((char)0x00B5));
		entityToCharacter.put ("para", new Character ((char)0x00B6));
		entityToCharacter.put ("middot", new Character ((char)0x00B7));
		entityToCharacter.put ("cedil", new Character ((char)0x00B8));
		entityToCharacter.put ("sup1", new Character ((char)0x00B9));
		entityToCharacter.put ("ordm", new Character ((char)0x00BA));
		entityToCharacter.put ("raquo", new Character ((char)0x00BB));
		entityToCharacter.put ("frac14", new Character ((char)0x00BC));
		entityToCharacter.put ("frac12", new Character ((char)0x00BD));
		entityToCharacter.put ("frac34", new Character ((char)0x00BE));
		entityToCharacter.put ("iquest", new Character ((char)0x00BF));
		entityToCharacter.put ("Agrave", new Character ((char)0x00C0));
		entityToCharacter.put ("Aacute", new Character ((char)0x00C1));
		entityToCharacter.put ("Acirc", new Character ((char)0x00C2));
		entityToCharacter.put ("Atilde", new Character ((char)0x00C3));
		entityToCharacter.put ("Auml", new Character ((char)0x00C4));
		entityToCharacter.put ("Aring", new Character ((char)0x00C5));
		entityToCharacter.put ("AElig", new Character ((char)0x00C6));
		entityToCharacter.put ("Ccedil", new Character ((char)0x00C7));
		entityToCharacter.put ("Egrave", new Character ((char)0x00C8));
		entityToCharacter.put ("Eacute", new Character ((char)0x00C9));
		entityToCharacter.put ("Ecirc", new Character ((char)0x00CA));
		entityToCharacter.put ("Euml", new Character ((char)0x00CB));
		entityToCharacter.put ("Igrave", new Character ((char)0x00CC));
		entityToCharacter.put ("Iacute", new Character ((char)0x00CD));
		entityToCharacter.put ("Icirc", new Character ((char)0x00CE));
		entityToCharacter.put ("Iuml", new Character ((char)0x00CF));
		entityToCharacter.put ("ETH", new Character ((char)0x00D0));
		entityToCharacter.put ("Ntilde", new Character ((char)0x00D1));
		entityToCharacter.put ("Ograve", new Character ((char)0x00D2));
		entityToCharacter.put ("Oacute", new Character ((char)0x00D3));
		entityToCharacter.put ("Ocirc", new Character ((char)0x00D4));
		entityToCharacter.put ("Otilde", new Character ((char)0x00D5));
		entityToCharacter.put ("Ouml", new Character ((char)0x00D6));
		entityToCharacter.put ("times", new Character ((char)0x00D7));
		entityToCharacter.put ("Oslash", new Character ((char)0x00D8));
		entityToCharacter.put ("Ugrave", new Character ((char)0x00D9));
		entityToCharacter.put ("Uacute", new Character ((char)0x00DA));
		entityToCharacter.put ("Ucirc", new Character ((char)0x00DB));
		entityToCharacter.put ("Uuml", new Character ((char)0x00DC));
		entityToCharacter.put ("Yacute", new Character ((char)0x00DD));
		entityToCharacter.put ("THORN", new Character ((char)0x00DE));
		entityToCharacter.put ("szlig", new Character ((char)0x00DF));
		entityToCharacter.put ("agrave", new Character ((char)0x00E0));
		entityToCharacter.put ("aacute", new Character ((char)0x00E1));
		entityToCharacter.put ("acirc", new Character ((char)0x00E2));
		entityToCharacter.put ("atilde", new Character ((char)0x00E3));
		entityToCharacter.put ("auml", new Character ((char)0x00E4));
		entityToCharacter.put ("aring", new Character ((char)0x00E5));
		entityToCharacter.put ("aelig", new Character ((char)0x00E6));
		entityToCharacter.put ("ccedil", new Character ((char)0x00E7));
		entityToCharacter.put ("egrave", new Character ((char)0x00E8));
		entityToCharacter.put ("eacute", new Character ((char)0x00E9));
		entityToCharacter.put ("ecirc", new Character ((char)0x00EA));
		entityToCharacter.put ("euml", new Character ((char)0x00EB));
		entityToCharacter.put ("igrave", new Character ((char)0x00EC));
		entityToCharacter.put ("iacute", new Character ((char)0x00ED));
		entityToCharacter.put ("icirc", new Character ((char)0x00EE));
		entityToCharacter.put ("iuml", new Character ((char)0x00EF));
		entityToCharacter.put ("eth", new Character ((char)0x00F0));
		entityToCharacter.put ("ntilde", new Character ((char)0x00F1));
		entityToCharacter.put ("ograve", new Character ((char)0x00F2));
		entityToCharacter.put ("oacute", new Character ((char)0x00F3));
		entityToCharacter.put ("ocirc", new Character ((char)0x00F4));
		entityToCharacter.put ("otilde", new Character ((char)0x00F5));
		entityToCharacter.put ("ouml", new Character ((char)0x00F6));
		entityToCharacter.put ("divide", new Character ((char)0x00F7));
		entityToCharacter.put ("oslash", new Character ((char)0x00F8));
		entityToCharacter.put ("ugrave", new Character ((char)0x00F9));
		entityToCharacter.put ("uacute", new Character ((char)0x00FA));
		entityToCharacter.put ("ucirc", new Character ((char)0x00FB));
		entityToCharacter.put ("uuml", new Character ((char)0x00FC));
		entityToCharacter.put ("yacute", new Character ((char)0x00FD));
		entityToCharacter.put ("thorn", new Character ((char)0x00FE));
		entityToCharacter.put ("yuml", new Character ((char)0x00FF));
    }
}
