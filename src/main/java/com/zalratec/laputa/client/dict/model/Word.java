/*
 * Carries a word with its explanation, phonetic symbol, example sentence and an optional
 * IWordIndex. Equality ignores case, and hashCode lowercases with a fixed locale so that equal
 * words hash alike. loadWordFromIndex asks the index for data, casts the result to Word, and
 * copies only its explanation.
 */
package com.zalratec.laputa.client.dict.model;

import com.zalratec.laputa.client.dict.interfaces.IWordIndex;

import java.io.Serializable;
import java.util.Locale;

public class Word implements Serializable
{
	private static final long	serialVersionUID	= 4244466110413679999L;
	private String				word;

	private String				phoneticSymbol;
	private String				explain;
	private String				exampleSentence;

	private static String		format				= "";
	private static final String	emptyPrefix			= "";
	private static final String	emptySuffix			= "";
	private String dictionary;
	private IWordIndex	index;
	
	public Word(String word, IWordIndex index)
	{
		this.word = word;
		this.index = index;

		// The text fields start empty rather than null, and phoneticSymbol has no setter, so it
		// stays empty.
		explain = "";
		phoneticSymbol = "";
		exampleSentence = "";
	}
	
	public Word(String word)
	{
		this.word = word;
		this.index = null;

		explain = "";
		phoneticSymbol = "";
		exampleSentence = "";
	}
	
	
	public Word(String word, String exp)
	{
		this.word = word;
		this.index = null;
		explain = exp;
		phoneticSymbol = "";
		exampleSentence = "";
	}
	
	public Object getIndex()
	{
		return index;
	}

	public void setIndex(IWordIndex index)
	{
		this.index = index;
	}

	public void setWord(String word)
	{
		this.word = word;
	}

	public void setExplain(String explain)
	{
		this.explain = explain;
	}

	public void setExampleSentence(String exampleSentence)
	{
		this.exampleSentence = exampleSentence;
	}

	public String getWord()
	{
		return word;
	}

	public String getPhoneticSymbol()
	{
		return phoneticSymbol;
	}

	public String getExplain()
	{
		return explain;
	}

	public String getExampleSentence()
	{
		return exampleSentence;
	}

	@Override
	public boolean equals(Object o)
	{
		if (o instanceof Word)
		{
			return ((Word) o).getWord().equalsIgnoreCase(word);
		}
		else
		{
			return false;
		}
	}
	@Override
	public int hashCode()
	{
		// Locale.ENGLISH keeps the hash independent of the default locale, matching the
		// case-insensitive equals.
		return word.toLowerCase(Locale.ENGLISH).hashCode();
	}
	@Override
	public String toString()
	{
		return word;
	}
	
	public void loadWordFromIndex()
	{
		// Requires a non-null index; the result must be a Word or the cast throws.
		Object word = index.getWordFromIndex();
		this.explain = ((Word)word).getExplain();
	}
	
	public void loadWordFromIndex(String[] dics)
	{
		// Same as the no-argument version, but the dictionary names are passed on to the index.
		Object word = index.getWordFromIndex(dics);		
		this.explain = ((Word)word).getExplain();
	}
}
