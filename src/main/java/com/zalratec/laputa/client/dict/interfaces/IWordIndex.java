/*
 * Declares how an index resolves to word data, either with no argument or with a String array.
 */
package com.zalratec.laputa.client.dict.interfaces;

public interface IWordIndex 
{
	public abstract Object getWordFromIndex();
	
	public abstract Object getWordFromIndex(String[] dicList);
}
