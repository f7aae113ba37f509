/*
 * Checked exception with a message, which RulesFile.load throws for every failure to read or
 * accept a rules file.
 */
package com.telsafen.android.data;

public class XmlParseException extends Exception {
	private static final long serialVersionUID = 8851416016603460528L;
	
	public XmlParseException(String msg) {
		super(msg);
	}
}
