/*
 * Stores words as a character tree: each character of a word is one WordNode below a root, and the
 * node for the last character carries the word's IWordIndex. addWord walks the tree and creates
 * nodes as needed, while searchWord, searchNode and deleteWord each walk it one character per
 * level. createDictionaryFromFolder recurses through directories and passes each .txt file to
 * createDictionaryFromFile, which reads word and index pairs through FileAdapter. The no-argument
 * constructor uses the static WordNode.rootNode, so every collection built that way shares one
 * tree.
 */
package com.zalratec.laputa.client.dict.interfaces.impl;

import com.zalratec.laputa.client.dict.interfaces.IDictionary;
import com.zalratec.laputa.client.dict.interfaces.IWordIndex;
import com.zalratec.laputa.client.dict.model.WordNode;
import com.zalratec.laputa.client.dict.utils.FileAdapter;

import java.io.File;
import java.io.Serializable;

public class WordCollection implements IDictionary, Serializable
{

	public WordCollection()
	{
		// Shared static root, so adds and deletes here affect every other instance built with this
		// constructor.
		rootNode = WordNode.rootNode;
	}

	public WordCollection(WordNode node)
	{
		rootNode = node;
	}

	public WordNode getRootNode()
	{
		return rootNode;
	}

	public void setRootNode(WordNode rootNode)
	{
		this.rootNode = rootNode;
	}

	private static final long serialVersionUID = 7723000775549421191L;
	private WordNode	rootNode;
	/**
	 * Incremented once per addWord call, duplicate words included; deleteWord leaves it unchanged.
	 */
	private int			wordsCount	= 0;
	private int			maxWordList	= 30;
	
	@Override
	public Object searchWord(String word)
	{
		// Walks one single-character key per level, for example "cat" looks up "c", then "a", then
		// "t". Stored keys are lowercase, and the characters are used as given, so only lowercase
		// input can match.
		WordNode node = rootNode;
		WordNode rst = null;
		
		for (int i = 0; i < word.length(); i++)
		{
			rst = node.findNode(word.substring(i, i + 1));
			if(rst == null)
			{   
				return null;
			}
			else
			{
				node = rst;
			}
		}
		
		// Null when the word exists only as a prefix of longer words; an empty word returns the
		// root's index.
		return node.getIndex();
	}
	
	/**
	 * Same walk as searchWord, but returns the node itself, so a pure prefix also yields a node.
	 */
	public WordNode searchNode(String word)
	{
		WordNode node = rootNode;
		WordNode rst = null;
		
		for (int i = 0; i < word.length(); i++)
		{
			rst = node.findNode(word.substring(i, i + 1));
			if(rst == null)
			{   
				return null;
			}
			else
			{
				node = rst;
			}
		}
		
		return node;
	}

	@Override
	public void deleteWord(String word)
	{
		WordNode node = rootNode;
		WordNode rst = null;
		for(int i = 0; i < word.length(); i++)
		{
			rst = node.findNode(word.substring(i, i + 1));
			if(rst == null)
			{
				return;
			}
			else
			{
				node = rst;
			}
		}
		// A leaf is removed from its parent, and an inner node only loses its index so longer
		// words stay reachable.
		node.delete();
	}

	@Override
	public String[] getWordList(String startChar)
	{

		return null;
	}

	@Override
	public String[] getWordList(String startChar, int wordLimited)
	{

		return null;
	}

	@Override
	public long getWordCount()
	{
		return this.wordsCount;
	}


	@Override
	public String getName()
	{

		return null;
	}
	
	public void createDictionaryFromFile(File fileName)
	{
		try
		{
			// Each pair read gives the word in slot 0 and its index string in slot 1. An exception
			// is printed and stops reading, but the words added so far remain.
			FileAdapter fa = new FileAdapter(fileName.getPath());
			String[] word = null;
			while ((word = fa.readWord()) != null)
			{
				addWord(word[0], new FileIndex(word[1]));
			}
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
	}
	public void createDictionaryFromFolder(File folderName)
	{		
		// A plain file passed here adds nothing.
		if (!folderName.isDirectory())
		{
			return;
		}
		else
		{
			File[] files = folderName.listFiles();
			// Depth-first: subfolders are loaded recursively, and only names ending in ".txt"
			// (case-sensitive) are read.
			for (File file : files)
			{
				if (file.isDirectory())
				{
					createDictionaryFromFolder(file);
				}
				else if (file.getName().endsWith(".txt"))
				{
					createDictionaryFromFile(file);
				}
			}
		}
	}
	
	
	/**
	 * Only the last character's node gets the index, and earlier nodes are passed with null so an
	 * existing word's index on the path survives. Adding "cat" then "car" shares the "c" and "a"
	 * nodes and creates only "r". Returns the final node.
	 */
	public Object addWord(String word, IWordIndex index)
	{
		WordNode node = rootNode;

		for (int i = 0; i < word.length(); i++)
		{
			IWordIndex v = null;
			if (i == word.length() - 1)
			{
				v = index;
			}

			String c = word.substring(i, i + 1);
			if (c == "")
				continue;
			// A fresh node is built for every character, and addNode returns the existing child
			// instead when the key is already present.
			WordNode n = new WordNode(c, v);
			node = node.addNode(n);
		}
		wordsCount ++;
		return node;
	}

	@Override
	public void addWord(String word, Object index)
	{
		// Throws ClassCastException if index is not an IWordIndex.
		this.addWord(word, (IWordIndex) index);
	}

	public String[] getDictionaryList()
	{
		return null;
	}

	public Object[] getWordList(String word, String[] dictionary)
	{
		return null;
	}

	public Object[] getWordList(String word, String[] dictionary, int wordLimited)
	{
		return null;
	}

	public Object searchWord(String word, String[] dictionary)
	{
		return null;
	}

}
