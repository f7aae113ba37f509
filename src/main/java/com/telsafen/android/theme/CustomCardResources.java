/*
 * Reads a zipped card theme. The constructor requires a manifest.xml entry and parses it with SAX,
 * using this object as the handler, to record the theme's metadata and the entry names of its suit
 * and card pictures. It then creates the built-in resources and two lazy CustomCardImages, one per
 * card size, which read those names and the archive back through the getters here. Suit images
 * come from the custom images, border and angle from the built-in resources, and the joker and
 * picture methods return null or 0.
 */
package com.telsafen.android.theme;

import android.content.Context;
import android.graphics.Bitmap;

import com.telsafen.android.solitaires.CardSize;

import java.io.File;
import java.io.IOException;
import java.io.StringReader;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.Attributes;
import org.xml.sax.ContentHandler;
import org.xml.sax.EntityResolver;
import org.xml.sax.InputSource;
import org.xml.sax.Locator;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;

public class CustomCardResources implements CardResources, ContentHandler {
	private final Context mContext;
	private final File mFile;
	private static final String MANIFEST_FILE = "manifest.xml";
	/**
	 * Created only after parsing and after mBuildinCardResources is set, since their builds read
	 * both.
	 */
	private final CustomCardImages mSmallCards;
	private final CustomCardImages mNormalCards;
	private final BuildinCardResources mBuildinCardResources;

	/**
	 * Any size other than SMALL gets the normal images.
	 */
	@Override
	public Bitmap getSuitImages(CardSize cardSize) {
		return cardSize == CardSize.SMALL ? mSmallCards.getSuitImages() :
			mNormalCards.getSuitImages();
	}

	@Override
	public Bitmap getJokerImage(CardSize cardSize) {
		return null;
	}

	@Override
	public Bitmap getPictureImages(CardSize cardSize) {
		return null;
	}

	@Override
	public int getPictureImageHeight(CardSize cardSize) {
		return 0;
	}

	@Override
	public int[] getPictureData(CardSize cardSize) {
		return null;
	}

	@Override
	public int getBorder(CardSize cardSize) {
		return mBuildinCardResources.getBorder(cardSize);
	}

	@Override
	public int getAngle(CardSize cardSize) {
		return mBuildinCardResources.getAngle(cardSize);
	}

	private static final int SUIT_COUNT = 4, VALUE_COUNT = 13;
	private static final String TAG_DESK = "desk";
	private static final String TAG_JOKER = "joker";
	private static final String TAG_SUBSTRATE = "substrate";
	private static final String TAG_AUTHOR = "author";
	private static final String TAG_EMAIL = "email";
	private static final String TAG_HOMEPAGE = "home";
	private static final String TAG_SUIT = "suit";
	private static final String TAG_TITLE = "title";
	private static final String TAG_ACE = "ace";
	private static final String TAG_KING = "king";
	private static final String TAG_QUEEN = "queen";
	private static final String TAG_JACK = "jack";
	private static final String TAG_TEN = "ten";
	private static final String TAG_NINE = "nine";
	private static final String TAG_EIGHT = "eight";
	private static final String TAG_SEVEN = "seven";
	private static final String TAG_SIX = "six";
	private static final String TAG_FIVE = "five";
	private static final String TAG_FOUR = "four";
	private static final String TAG_THREE = "three";
	private static final String TAG_TWO = "two";

	private static final String TAG_CLUBS = "clubs";
	private static final String TAG_DIAMONDS = "diamonds";
	private static final String TAG_HEARTS = "hearts";
	private static final String TAG_SPADES = "spades";
	/**
	 * Array order fixes the indices used everywhere: ace to king are 0 to 12, and spades, clubs,
	 * diamonds, hearts are 0 to 3.
	 */
	private static final String [] VALUE_TAGS = {TAG_ACE, TAG_TWO, TAG_THREE,
		TAG_FOUR, TAG_FIVE, TAG_SIX, TAG_SEVEN, TAG_EIGHT, TAG_NINE, TAG_TEN,
		TAG_JACK, TAG_QUEEN, TAG_KING};
	private static final String [] SUIT_TAGS = {TAG_SPADES, TAG_CLUBS,
		TAG_DIAMONDS, TAG_HEARTS};

	private String mAuthor, mEmail, mHomePage, mTitle;
	/**
	 * Entry names by [suit][value], null where the manifest gives none; a repeated element
	 * overwrites earlier names.
	 */
	private final String[][] mValueFile = new String[SUIT_COUNT][VALUE_COUNT];
	private final String[] mSuitFile = new String[SUIT_COUNT];
	private String mSubstrateFile = null;
	private String mJokerFile = null;

	public CustomCardResources(Context context, File file) throws
	Exception {
		mContext = context;
		mFile = file;
		// Opened only to read the manifest; image builds reopen the file through getFile().
		ZipFile zip_file = new ZipFile(file);
		try {
			ZipEntry manifest = zip_file.getEntry(MANIFEST_FILE);
			// A missing manifest or a parse error escapes the constructor, so no instance exists
			// for an unreadable theme.
			if (manifest == null)
				throw new Exception(MANIFEST_FILE + " not found.");

			SAXParserFactory factory = SAXParserFactory.newInstance();
			// startElement matches local names, which only a namespace-aware parser reports.
			factory.setNamespaceAware(true);
			SAXParser parser = factory.newSAXParser();
			XMLReader reader = parser.getXMLReader();
			// external entities are never resolved
			reader.setEntityResolver(new EntityResolver() {
				@Override
				public InputSource resolveEntity(String publicId, String systemId) {
					return new InputSource(new StringReader(""));
				}
			});
			reader.setContentHandler(this);
			reader.parse(new InputSource(zip_file.getInputStream(manifest)));
			mBuildinCardResources = new BuildinCardResources(context);
		} finally {
			try {
				zip_file.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}

		mSmallCards = new CustomCardImages(this, CardSize.SMALL);
		mNormalCards = new CustomCardImages(this, CardSize.NORMAL);
	}

	@Override
	public void characters(char[] ch, int start, int length)
			throws SAXException {}

	@Override
	public void endDocument() throws SAXException {
	}

	@Override
	public void endElement(String namespaceURI, String localName, String qName)
			throws SAXException {
	}

	@Override
	public void endPrefixMapping(String prefix) throws SAXException {}

	@Override
	public void ignorableWhitespace(char[] ch, int start, int length)
			throws SAXException {}

	@Override
	public void processingInstruction(String target, String data)
			throws SAXException {}

	@Override
	public void setDocumentLocator(Locator locator) {}

	@Override
	public void skippedEntity(String name) throws SAXException {}

	@Override
	public void startDocument() throws SAXException {}

	/**
	 * Element names are matched case-insensitively. A desk element supplies the metadata and the
	 * joker and substrate names. A suit element supplies its suit picture and up to thirteen value
	 * pictures. Other elements are ignored, and absent attributes leave earlier values unchanged.
	 */
	@Override
	public void startElement(String namespaceURI, String localName,
			String qName, Attributes atts) throws SAXException {
		if (localName.equalsIgnoreCase(TAG_DESK)) {
			int index = atts.getIndex(TAG_JOKER);
			if (index >= 0)
				mJokerFile = atts.getValue(index);
			index = atts.getIndex(TAG_SUBSTRATE);
			if (index >= 0)
				mSubstrateFile = atts.getValue(index);
			index = atts.getIndex(TAG_AUTHOR);
			if (index >= 0)
				mAuthor = atts.getValue(index);
			index = atts.getIndex(TAG_EMAIL);
			if (index >= 0)
				mEmail = atts.getValue(index);
			index = atts.getIndex(TAG_HOMEPAGE);
			if (index >= 0)
				mHomePage = atts.getValue(index);
			index = atts.getIndex(TAG_TITLE);
			if (index >= 0)
				mTitle = atts.getValue(index);
		} else {
			for (int i = 0; i < SUIT_COUNT; i++) {
				if (localName.equalsIgnoreCase(SUIT_TAGS[i])) {
					int index = atts.getIndex(TAG_SUIT);
					if (index >= 0)
						mSuitFile[i] = atts.getValue(index);
					for (int j = 0; j < VALUE_COUNT; j++) {
						index = atts.getIndex(VALUE_TAGS[j]);
						if (index >= 0)
							mValueFile[i][j] = atts.getValue(index);
					}
					// Only the first matching suit tag is handled.
					break;
				}
			}
		}
	}

	@Override
	public void startPrefixMapping(String prefix, String uri)
			throws SAXException {}

	public String getAuthor() {
		return mAuthor;
	}

	public String getEmail() {
		return mEmail;
	}

	public String getHomePage() {
		return mHomePage;
	}

	public String getTitle() {
		return mTitle;
	}

	/**
	 * Callers get the array the parser filled.
	 */
	public String[][] getValueFile() {
		return mValueFile;
	}

	/**
	 * Index must be 0 to 3 in SUIT_TAGS order.
	 */
	public String getSuitFile(int index) {
		return mSuitFile[index];
	}

	public String getJokerFile() {
		return mJokerFile;
	}

	public String getSubstrateFile() {
		return mSubstrateFile;
	}

	public BuildinCardResources getBuildinCardResources() {
		return mBuildinCardResources;
	}

	public Context getContext() {
		return mContext;
	}

	public File getFile() {
		return mFile;
	}
}
