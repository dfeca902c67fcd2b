/*
 * Plain holder of book properties that UMDBook's second constructor copies.
 */
package org.geometerplus.fbreader.formats.umd;

class Property {
	public String Author;
	public String BookName;
	public String BookPath;
	public String Conver;
	public String Maker;
}
