/*
 * Reads and writes a solitaire definition as an XML file that holds one Info and one Rules element
 * under a versioned root. load parses the file with the platform DOM parser and replaces the
 * current info and rules only after both are found. save writes them through XmlBuilder into the
 * home folder: the first save picks a fresh file name, and later saves overwrite that same path.
 * In editable mode, a snapshot of info and rules is refreshed after each load and each successful
 * save, and the next save compares against it to decide whether the demo is kept. The static
 * getAttribute helpers read typed attribute values back in the formats XmlBuilder writes, with
 * defaults for missing or malformed text.
 */
package com.telsafen.android.data;

import com.telsafen.android.solitaires.Utils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.Scanner;
import java.util.Vector;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class RulesFile {
	private static final String ROOT_XML_TAG = "Solitaire";
	
	private static final String ATTR_VERSION = "Version";
	
	/**
	 * Highest file version that load accepts; every saved file is stamped with it.
	 */
	private static final int VERSION = 1;
	
	/**
	 * Fixed at construction. When false, save returns false at once and load does not touch the
	 * snapshots.
	 */
	private final boolean mEditable;
	private GameInfo mInfo = new GameInfo();
	private GameRules mRules = new GameRules();
	
	/**
	 * Snapshot of the last loaded or saved state. It is created only in editable mode and stays
	 * null otherwise.
	 */
	private GameInfo mInitInfo = null;
	private GameRules mInitRules = null;
	private byte[] mDemo = null;
	/**
	 * Set by the first save once a free name is found, even if writing then fails; every later
	 * save reuses it.
	 */
	private String mFilePath = null;

	public RulesFile(boolean editable) {
		mEditable = editable;
		if (editable) {
			mInitInfo = new GameInfo();
			mInitRules = new GameRules();
		}
	}
	
	public GameInfo getInfo() {
		return mInfo;
	}
	
	/**
	 * The setters replace the live objects and leave the snapshots alone, so the next save
	 * compares the new objects against the last loaded or saved state.
	 */
	public void setInfo(GameInfo info) {
		mInfo = info;
	}
	
	public GameRules getRules() {
		return mRules;
	}
	
	public void setRules(GameRules rules) {
		mRules = rules;
	}
	
	public byte[] getDemo() {
		return mDemo;
	}
	
	public void setDemo(byte[] data) {
		mDemo = data;
	}
	
	/**
	 * Returns false when not editable, when the home folder is unavailable, or when writing throws
	 * IOException. On success, both snapshots are copied from the current state.
	 */
	public boolean save() {
		if (!mEditable)
			return false;
		
		// When the rules differ from the snapshot in the way compare() reports as DIFFERENT_RULES,
		// the recorded demo is dropped.
		if ((mInitRules == null) || (mRules.compare(mInitRules) == GameRules.DIFFERENT_RULES))
			mDemo = null;
		
		XmlBuilder builder;
		File file = null;
		File bak_file = null;
		
		try {
		    if (mFilePath == null) {
			    File home = Utils.getHomeFolder();
			    
			    if (home == null)
			    	return false;
		    	
			    String file_name = mInfo.mName.trim();
			    
			    if (file_name.length() > 0) {
			    	// Only spaces are replaced; every other character of the name goes into the
			    	// file name as it is.
			    	file_name = file_name.replaceAll(" ", "_");
			    } else {
			    	file_name = "solitaire";
			    }
			    
			    // An empty name starts the search at "solitaire.xsol". For example, with "My_Game.xsol"
			    // and "My_Game001.xsol" taken, the result is "My_Game002.xsol".
			    file = new File(home, file_name + ".xsol");
			    int n = 0;
			    while (file.exists()) {
			    	n++;
			    	file = new File(home, String.format("%s%03d.xsol", file_name, n));
			    }
			    mFilePath = file.getAbsolutePath();
		    } else {
		    	// An existing file is first renamed to the path plus ".bak" so it can be restored
		    	// if writing fails. The backup stays in place after a successful write.
		    	file = new File(mFilePath);
		    	if (file.exists()) {
		    		bak_file = new File(mFilePath + ".bak");
		    		
		    		file.renameTo(bak_file);
		    		
		    		file = new File(mFilePath);
		    	}
		    
		    }
		    
			// Only info and rules go into the XML; the demo bytes are not passed to the builder.
			builder = new XmlBuilder();
			builder.openTag(ROOT_XML_TAG);
			builder.setAttribute(ATTR_VERSION, VERSION);
			
			mInfo.save(builder);
			mRules.save(builder);
			
			builder.closeTag();
		    
			builder.save(file);
		} catch (IOException ex) {
		    ex.printStackTrace();
		    // A partly written file is removed and the backup moved back, but only when this call
		    // made a backup.
		    if (bak_file != null) {
		    	file.delete();
		    	bak_file.renameTo(file);
		    }
		    return false;
		}
		
		mInitInfo.set(mInfo);
		mInitRules.set(mRules);
				
		return true;
	}
	
	/**
	 * Throws XmlParseException for a missing file, an I/O or parser failure, a wrong root, a newer
	 * version, or a duplicate or missing Info or Rules element. Info and rules are assigned only
	 * after every check passes, so these failures leave the earlier values in place.
	 */
	public void load(String path) throws XmlParseException {
	    DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
    	DocumentBuilder db;
    	FileInputStream is;
    	
    	try {
    		is = new FileInputStream(path);
    	} catch (FileNotFoundException ex) {
    		ex.printStackTrace();
    		throw new XmlParseException(ex.getMessage());
    	}
    	
    	try {
	        try {
	        	// Documents with a DOCTYPE declaration are refused where the parser supports this
	        	// feature; otherwise parsing goes on without the check.
	        	dbf.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
	        } catch (ParserConfigurationException ex) {
	        	// the parser doesn't support this feature
	        }
	        db = dbf.newDocumentBuilder();
	        Document doc = db.parse(is, null);
	        
	        Element root_element = doc.getDocumentElement();

	        if ((root_element == null) || !root_element.getNodeName().equals(ROOT_XML_TAG))
	    		throw new XmlParseException("Invalid root element");
	        
	        int version;
	        try {
	        	// A missing Version attribute comes back as an empty string, which fails to parse
	        	// and is treated as version 1, like any other non-numeric value.
	        	version = Integer.parseInt(root_element.getAttribute(ATTR_VERSION));
	        } catch (java.lang.NumberFormatException ex) {
	        	version = 1;
	        	ex.printStackTrace();
	        }
	        
	        if (version > VERSION)
	    		throw new XmlParseException("Unsupported version");
	        	        
	        NodeList nodes = root_element.getChildNodes();
	        
	        int node_count = nodes.getLength();
	        
	        GameInfo info = null;
	        GameRules rules = null;
	        
	        // Children with other names, such as whitespace text nodes, are ignored.
	        for (int i = 0; i < node_count; i++) {
	        	Node node = nodes.item(i);
	        	String tag = node.getNodeName();
	        	if (tag.equals(GameInfo.XML_TAG)) {
	        		if (info != null)
	            		throw new XmlParseException("Duplicate \"Info\" node");
	        		info = new GameInfo(node);
	        	} else if (tag.equals(GameRules.XML_TAG)) {
	        		if (rules != null)
	            		throw new XmlParseException("Duplicate \"Rules\" node");
	        		rules = new GameRules(node);
	        	}
	        }
	        	
	        // A file without either node is refused.
	        if ((info == null) || (rules == null))
	        	throw new XmlParseException("No \"Info\" or \"Rules\" node");
	        mInfo = info;
	        mRules = rules;
	        
	        // The snapshots come from the parsed objects, so the next save can tell whether the
	        // rules changed since loading.
	        if (mEditable) {
	        	mInitInfo.set(info);
	        	mInitRules.set(rules);
	        }
        } catch (java.io.IOException ex) {
    		ex.printStackTrace();
    		throw new XmlParseException(ex.getMessage());
    	} catch (javax.xml.parsers.ParserConfigurationException ex) {
    		ex.printStackTrace();
    		throw new XmlParseException(ex.getMessage());
    	} catch (org.xml.sax.SAXException ex) {
    		ex.printStackTrace();
    		throw new XmlParseException(ex.getMessage());
    	} finally {
    		// Runs on success and on every failure after the stream opened; a failing close is
    		// only logged.
    		try {
    			is.close();
    		} catch (java.io.IOException ex) {
    			ex.printStackTrace();
    		}
    	}
	}
	
    /**
     * Returns the attribute's text, or an empty string when the attribute is absent, so callers
     * never get null.
     */
    public static String getAttribute(NamedNodeMap attrs, String name) {
    	Node attr_node = attrs.getNamedItem(name);
    	if (attr_node != null) {
    		String text = attr_node.getTextContent(); 
    		if (text != null)
    			return text;
    	}
    	return "";
    }

    /**
     * Falls back to default_value when the attribute is absent or not a decimal int. For example,
     * "12" gives 12, while "x" gives the default and prints a stack trace.
     */
    public static int getAttribute(NamedNodeMap attrs, String name, int default_value) {
    	int result = default_value;

    	Node attr_node = attrs.getNamedItem(name);
    	if (attr_node != null) {
    		String text = attr_node.getTextContent(); 
    		if (text != null) {
    			try {
    				result = Integer.parseInt(text);
    			} catch (java.lang.NumberFormatException ex) {
    				ex.printStackTrace();
    			}
    		}
    	}
    	return result;
    }
    
    /**
     * Accepts "true" or "false" in any letter case; any other text, such as "1", keeps
     * default_value.
     */
    public static boolean getAttribute(NamedNodeMap attrs, String name, boolean default_value) {
    	boolean result = default_value;
    	
    	Node attr_node = attrs.getNamedItem(name);
    	if (attr_node != null) {
    		String text = attr_node.getTextContent(); 
    		if (text != null) {
    			if (text.equalsIgnoreCase("true"))
    				result = true;
    			else if (text.equalsIgnoreCase("false"))
    				result = false;
    		} 
    	}
    	return result;
    }
    
    /**
     * Parses the semicolon-separated form written by XmlBuilder.setAttribute(String, int[]); for
     * example, "3;5;" gives {3, 5}. A token that is not an int becomes 0. An absent or empty
     * attribute gives null, which is also what an empty array reads back as, because empty values
     * are never written.
     */
    @SuppressWarnings("resource")
	public static int[] getIntArrayAttribute(NamedNodeMap attrs, String name) {
    	int[] result = null;
    	
    	String str = getAttribute(attrs, name);
    	
    	if ((str != null) && (str.length() != 0)) {
    		Vector<Integer> data = new Vector<Integer>();
    	    Scanner scan = new Scanner(str);
    	    scan.useDelimiter(";");
    	    while (scan.hasNext()) {
    	    	Integer value;
    	    	try {
    	    		value = new Integer(scan.next());
    	    	} catch (java.lang.NumberFormatException ex) {
    	    		value = new Integer(0);
    	    	}
    	    	data.add(value);
    	    }

    	    if (data.size() != 0) {
    	    	result = new int[data.size()];
    	    	int n = 0;
    	    	for (Integer value : data) {
    	    		result[n] = value;
    	    		n++;
    	    	}
    	    }
    	}
    	return result;
    }
}
