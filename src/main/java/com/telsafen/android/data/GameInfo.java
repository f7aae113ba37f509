/*
 * Holds the five descriptive text attributes of a game, read from the attributes of an Info XML
 * element, copied between instances, tested for equality and written back as one Info element
 * under the same attribute names.
 */
package com.telsafen.android.data;

import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;

public class GameInfo {
	public static final String XML_TAG = "Info";		 

	public static final String ATTR_NAME = "Name";
	public static final String ATTR_AUTHOR = "Author";
	public static final String ATTR_EMAIL = "Email";
	public static final String ATTR_HOMEPAGE = "HomePage";
	public static final String ATTR_COMMENT = "Comment";

	public String mName = "";
	public String mAuthor = "";
	public String mEmail = "";
	public String mHomePage = "";
	public String mComment = "";

	public GameInfo() {}

	public GameInfo(GameInfo info) {
		set(info);
	}

	public GameInfo(Node node) throws XmlParseException {		
		NamedNodeMap attrs = node.getAttributes();
		mName = RulesFile.getAttribute(attrs, ATTR_NAME);
		mAuthor = RulesFile.getAttribute(attrs, ATTR_AUTHOR);
		mEmail = RulesFile.getAttribute(attrs, ATTR_EMAIL);
		mHomePage = RulesFile.getAttribute(attrs, ATTR_HOMEPAGE);
		mComment = RulesFile.getAttribute(attrs, ATTR_COMMENT);
	}
	
	public void set(GameInfo info) {
		mName = info.mName;
		mAuthor = info.mAuthor;
		mEmail = info.mEmail;
		mHomePage = info.mHomePage;
		mComment = info.mComment;
	}
	
	/**
	 * Returns 0 only when all five strings are equal and 1 otherwise, so the result signals
	 * equality rather than an ordering; for example, two infos that differ only in mComment give
	 * 1.
	 */
	public int compare(GameInfo info) {
		if ((mName.equals(info.mName)) &&
			(mAuthor.equals(info.mAuthor)) &&
			(mEmail.equals(info.mEmail)) &&
			(mHomePage.equals(info.mHomePage)) &&
			(mComment.equals(info.mComment)))
			return 0;
		else
			return 1;
	}
	
	/**
	 * Writes an element with no children, so openTag and closeTag must stay paired around the
	 * attribute calls.
	 */
	public void save(XmlBuilder xml_builder) {
		xml_builder.openTag(XML_TAG);
		xml_builder.setAttribute(ATTR_NAME, mName);
		xml_builder.setAttribute(ATTR_AUTHOR, mAuthor);
		xml_builder.setAttribute(ATTR_EMAIL, mEmail);
		xml_builder.setAttribute(ATTR_HOMEPAGE, mHomePage);
		xml_builder.setAttribute(ATTR_COMMENT, mComment);
		xml_builder.closeTag();
	}
}
