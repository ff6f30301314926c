import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.TreeSet;
import java.util.Vector;

import org.pdfbox.exceptions.CryptographyException;
import org.pdfbox.exceptions.InvalidPasswordException;
import org.pdfbox.pdmodel.PDDocument;
import org.pdfbox.pdmodel.PDPage;
import org.pdfbox.pdmodel.graphics.xobject.PDInlinedImage;
import org.pdfbox.util.ImageParameters;
import org.pdfbox.util.PDFOperator;
import org.pdfbox.util.PDFStreamEngine;
import org.pdfbox.util.ResourceLoader;
import org.pdfbox.util.TextPosition;

/**
 * This class will take a pdf document and pass its text and inline
 * images on to a book, page by page.
 */

public class PageParser extends PDFStreamEngine {

	private final boolean debugPDF = false;

	private BBeBook book;
	private PDDocument document;
	private PDPage page;

	private List pageArticles = null;

	private Vector charactersByArticle = new Vector();

	TreeSet textTree;

	/**
	 * Instantiate a new PageParser object.
	 * @param inbook The book receiving the output, or null to just dump the text.
	 * @param filename The PDF file to load.
	 *
	 * @throws IOException If there is an error loading the properties or the document.
	 */
	public PageParser(BBeBook inbook, String filename)
			throws IOException {
		super( ResourceLoader.loadProperties(
			"Resources/PDFTextStripper.properties" ) );
		book = inbook;
		document = PDDocument.load(filename);
		if( document.isEncrypted() ){
			try{
				// Either decryption failure becomes an unchecked RuntimeException.
				document.decrypt( "" );
			}
			catch( CryptographyException e ){
				e.printStackTrace();
				document.close();
				throw new RuntimeException( "Error: The document is encrypted." );
			}
			catch( InvalidPasswordException e ){
				document.close();
				throw new RuntimeException( "Error: The document is encrypted." );
			}
		}
	}

	/**
	 * Processes every page of the loaded document.
	 *
	 * @throws IOException if something went wrong when parsing the document.
	 */
	protected void parsePages() throws IOException
	{
		List allPages = document.getDocumentCatalog().getAllPages();
		for( int processedPageNumber = 0; processedPageNumber < allPages.size();
				processedPageNumber++ ){
			page = (PDPage)allPages.get( processedPageNumber );

			pageArticles = page.getThreadBeads();
			// There is one section per bead plus the gaps around them: 3 beads give 7 sections.
			int numberOfArticleSections = 1 + pageArticles.size() * 2;
			int oldNumberOfArticleSections = charactersByArticle.size();
			// setSize pads with nulls when growing, so then every slot gets a new list; when
			// shrinking it truncates, and the surviving lists are cleared and reused.
			charactersByArticle.setSize(numberOfArticleSections);
			for( int currentSection=0; currentSection
					< numberOfArticleSections; currentSection++ ) {
				if(numberOfArticleSections < oldNumberOfArticleSections)
					((List)charactersByArticle.get(currentSection)).clear();
				else
					charactersByArticle.set(currentSection, new ArrayList());
			}

			// Each page starts with an empty tree, which flushText writes out after the stream is
			// processed.
			textTree = new TreeSet();

			// A blank page may have no content stream at all; it still becomes an empty page.
			if (page.getContents() != null)
				processStream(page, page.findResources(), page.getContents().getStream());

			flushText();
			System.out.print("Processed PDF page " + (processedPageNumber+1)
				+ " of " + allPages.size() + "\r");
		}

		// Closing removes the document's scratch file.
		document.close();
	}

	/**
	 * Current page being processed.
	 * @param curPage The page we are currently processing.
	 */
	public void parsePage( PDPage curPage )
	{
		page = curPage;

	}

	/**
	 * A method provided as an event interface to allow a subclass to perform
	 * some specific functionality when text needs to be processed.
	 *
	 * @param text The text to be processed.
	 */
	protected void showCharacter( TextPosition text )
	{

		int currentArticleType = -1;
		int nextGeneralBead = -1;
		int nextArticleBead = -1;
		int lastArticleBead = -1;
		int currentArticleBead = 0;

		/* determine to which article this character belongs */
		int currentTextSection;

		if ( currentArticleBead != -1 )
			currentTextSection = currentArticleBead;
		else if (nextGeneralBead != -1)
			currentTextSection = nextGeneralBead;
		else if ( nextArticleBead != -1 )
			currentTextSection = nextArticleBead;
		else if ( lastArticleBead != -1 )
			currentTextSection = lastArticleBead;

		/* ... or between some beads. Feed the character to the last section */
		else
			currentTextSection = charactersByArticle.size()-1;

		((List)charactersByArticle.get(currentTextSection)).add( text );

		// The TreeSet keeps one entry per (y, x) pair; a second character at exactly the same
		// position is discarded.
		textTree.add(new TextWrapper(text));
	}

	class TextWrapper implements Comparable {
		TextPosition text;
		float x,y;

		TextWrapper(TextPosition text) {
			this.text = text;
			this.x = text.getX();
			this.y = text.getY();
		}
		/**
		 * Ordering by y then x makes iteration go down the page row by row and left to right
		 * within a row.
		 */
		public int compareTo(Object o) {
			TextWrapper other = (TextWrapper)o;
			if (this.y > other.y) return 1;
			if (this.y < other.y) return -1;
			if (this.x > other.x) return 1;
			if (this.x < other.x) return -1;
			return 0;
		}
	}

	private void dumpTree() {
		Iterator iter = textTree.iterator();
		while (iter.hasNext()) {
			TextWrapper word = (TextWrapper)iter.next();
			TextPosition text = word.text;
			System.out.println("Flushing: y ="
					+ text.getY()
					+ " x =" + text.getX()
					+ " '" + text.getCharacter() + "'");
		}
	}

	protected void flushPositionedText() throws IOException
	{
		if (book == null) {
			dumpTree();
			return;
		}
		book.startPage();

		Iterator iter = textTree.iterator();
		while (iter.hasNext()) {
			TextWrapper word = (TextWrapper)iter.next();
			TextPosition text = word.text;
			book.addTextToPage(text.getCharacter(),
					(int)text.getX(),
					(int)text.getY(),
					(int)text.getWidth(),
					(int)text.getFontSize());
		}
		book.endPage();
	}
	protected void flushText() throws IOException
	{

		TextPosition line = null;
		TextPosition text;
		String textString;
		float lastFontSize = -1;
		float lastY = -1;
		float lastEndOfLineXPosition = -1;
		float averageSpaceSize = -1, lastSpaceSize = -1;

		if (book == null) {
			dumpTree();
			return;
		}
		Iterator iter = textTree.iterator();

		// This uses the same page framing as HtmlParser's startPage and endPage.
		book.outAppend(62881);
		book.outAppend(0);
		book.outAppend(0);

		while (iter.hasNext()) {
			TextWrapper word = (TextWrapper)iter.next();
			text = word.text;
			textString = text.getCharacter();

			float spaceSize = text.getWidthOfSpace();
			// A zero space width falls back to the character's own width.
			if (spaceSize == 0) {
				spaceSize = text.getWidth();
			}
			float expectedXPosition;
			if (lastSpaceSize <= 0) {
				// This is the gap past which a space is inserted. With no previous space size it
				// is half the current one; otherwise it is a quarter of the two summed, so spaces
				// of 4 and 6 put it 2.5 past the last character's end.
				expectedXPosition = lastEndOfLineXPosition + spaceSize/2;
			} else {
				expectedXPosition = lastEndOfLineXPosition
						+ (spaceSize + lastSpaceSize)/2 * 0.5f;
			}
			lastSpaceSize = spaceSize;

			// new line?

			int upward = 1;
			if (lastFontSize < 0 || text.getFontSize() < 0) {
				upward = -1;
			}
			// A new line starts when y leaves the band around the last line: lastY 100 with font
			// 10 breaks below 91 or above 109. A lastY of -1 means no line yet, so no break is
			// emitted then.
			if (lastY != -1
			&& (text.getY() < lastY - 0.9f*lastFontSize*upward
				|| text.getY() > lastY + 0.9f*text.getFontSize()*upward)) {
				book.outAppend(62930);
				System.out.println("NewLine");
				lastEndOfLineXPosition = -1;
				// Clearing the expected position keeps a space from starting the new line.
				expectedXPosition = -1;
				lastY = -1;
				lastFontSize = -1;
			}

			// define a word followed by a space.
			if( expectedXPosition != -1
			&& expectedXPosition < text.getX()
			&& line != null && line.getCharacter() != null
			&& !line.getCharacter().endsWith(" ")) {
				book.outAppend(' ');
			}

			if (lastY == -1) lastY = text.getY();
			// The font size is taken only from characters exactly at the y of the line's first
			// character.
			if (lastY == text.getY()) lastFontSize = text.getFontSize();
			lastEndOfLineXPosition = text.getX() + text.getWidth();

			if (textString != null) {
				System.out.println("Flushing: y ="
						+ text.getY()
						+ " x =" + text.getX()
						+ " '" + textString + "'");
				for (int i=0; i<textString.length(); ++i)
					book.outAppend(textString.charAt(i));
			}

			line = text;
		}
		book.outAppend(62882);
		book.addOutBufAsTextPage();
	}


	/**
	 * This method is used to process an operator in the page
	 * stream.
	 *
	 * @param operator The operator to execute.
	 * @param arguments List
	 *
	 * @throws IOException If an error occurs while processing the operator.
	 */
	protected void processOperator( PDFOperator operator, List arguments ) throws IOException
	{
		// The base engine runs first so its state is current before the inline image is built.
		super.processOperator( operator, arguments );
		String operation = operator.getOperation();

		if( operation.equals( "BI" ) ){
			ImageParameters params = operator.getImageParameters();
			PDInlinedImage image = new PDInlinedImage();
			image.setImageParameters( params );
			image.setImageData( operator.getImageData() );
			try{
				// Text gathered so far goes out first so that it precedes the image in the book,
				// and the tree starts empty again so that the page's end does not repeat it.
				flushText();
				textTree = new TreeSet();
				if (book != null)
					book.addBufferedImage(image.createImage());
			}
			catch( IOException ioe ){
				ioe.printStackTrace();
			}
		}
		else if( operation.equals( "Do" ) ){

		}
	}

	/**
	 * @param args The command line arguments.
	 *
	 * @throws Exception If there is an error parsing the document.
	 */
	public static void main( String[] args ) throws Exception
	{
		new PageParser(null, args[0]).parsePages();
	}

}
