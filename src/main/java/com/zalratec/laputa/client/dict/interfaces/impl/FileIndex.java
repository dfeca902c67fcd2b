/*
 * Wraps one index string and resolves it through FileAdapter.getWordFromIndex; the overload that
 * takes a String array returns null and ignores its argument.
 */
package com.zalratec.laputa.client.dict.interfaces.impl;

import com.zalratec.laputa.client.dict.interfaces.IWordIndex;
import com.zalratec.laputa.client.dict.utils.FileAdapter;

public class FileIndex implements IWordIndex 
{
	private String index;
	
	public FileIndex(String index)
	{
		this.index = index;
	}

	@Override
	public Object getWordFromIndex() 
	{
		return FileAdapter.getWordFromIndex(index);
	}

	@Override
	public Object getWordFromIndex(String[] dic) 
	{
		return null;
	}
}
