/*
 * One node of a character tree whose lowercase character is the key in its parent's Hashtable of
 * children. That table is created on the first added child. When a node is attached, its full path
 * string is built from the parent's path plus its own character, and a non-null index marks the
 * node as the end of a stored word. listWords gathers words depth-first up to a limit, and delete
 * either detaches a leaf or clears an inner node's index. The static rootNode, with an empty
 * character, is the shared default root.
 */
package com.zalratec.laputa.client.dict.model;

import com.zalratec.laputa.client.dict.interfaces.IWordIndex;

import java.io.Serializable;
import java.util.Collection;
import java.util.Hashtable;

public class WordNode implements Serializable
{
    private static final long serialVersionUID = 4271339591081686237L;
    private String charactor;
    private WordNode parent;
    /**
     * Null until the first child is added, and isLeaf tests exactly this. Removing children later
     * leaves an empty table, so such a node is no longer a leaf.
     */
    private Hashtable<String,WordNode> nextNodes = null;
    private IWordIndex index;
    /**
     * Set only in setParent, so the root keeps the empty string.
     */
    private String word = "";
    public static WordNode rootNode = new WordNode("", null);

    public WordNode(String value, IWordIndex index)
    {
        this.setCharactor(value);
        this.setIndex(index);
    }

    /**
     * Returns the existing child for the node's character if there is one, otherwise attaches and
     * returns the given node. Callers must continue from the returned node, not the argument.
     */
    public WordNode addNode(WordNode node)
    {
    	WordNode n;
    	
        if (nextNodes == null)
        {
            nextNodes = new Hashtable<String,WordNode>();
        }
        if (nextNodes.containsKey(node.getCharactor()))
        {
            n = nextNodes.get(node.getCharactor());
            // keep an existing word's index when only passing through
            if (node.getIndex() != null)
            {
                n.setIndex(node.getIndex());
            }
        }
        else
        {
            // The parent link is set before storing, and this also fixes the node's path string at
            // attach time.
            node.setParent(this);
            String s = node.getCharactor();
			nextNodes.put(s, node);
			n = node;
        }
        return n;
    }

    public boolean containsNode(WordNode node)
    {
        return (findNode(node) != null);
    }

    /**
     * The limit is checked on entry before one word at most is added, so the result never grows
     * beyond wordLimited when it starts below it. Order follows Hashtable iteration, not the
     * alphabet.
     */
    public void listWords(Collection<Word> result, int wordLimited)
    {
        if (result.size() >= wordLimited)
        {
            return;
        }
        if (isWord())
        {
            result.add(new Word(word,index));
        }
        if (nextNodes != null)
        {
            for (WordNode node : nextNodes.values())
            {
                node.listWords(result, wordLimited);
            }
        }
    }

    public WordNode findNode(WordNode node)
    {
        return findNode(node.getCharactor());
    }

    public WordNode findNode(String value)
    {
        if (nextNodes == null)
        {
            return null;
        }
        // Null when there is no child for that key; keys are stored lowercase.
        WordNode result = nextNodes.get(value);
        return result;
    }

    public void delete()
    {
        //word not used anymore
        if (isLeaf())
        {
            // Only this node is detached, and its ancestors stay in the tree.
            getParent().getNextNodes().remove(getCharactor());
        }
        else
        {
            //word no more exists
            this.setIndex(null);
        }
    }
    
    public boolean isLeaf()
    {
        return nextNodes == null;
    }

    public boolean isWord()
    {
        return index != null;
    }

    // Property
    public String getCharactor()
    {
        return charactor;
    }

    public void setCharactor(String charactor)
    {
        // Lowercased with the default locale, so stored keys are always lowercase.
        this.charactor = charactor.toLowerCase();
    }

    public WordNode getParent()
    {
        return parent;
    }

    public void setParent(WordNode parent)
    {
        this.parent = parent;
        // Requires a non-null parent; for example, a parent path "ca" plus "t" gives "cat".
        word = parent.word + charactor;
    }

    public Hashtable<String, WordNode> getNextNodes()
    {
        return nextNodes;
    }

    public void setNextNodes(Hashtable<String, WordNode> nextNodes)
    {
        this.nextNodes = nextNodes;
    }

    public IWordIndex getIndex()
    {
        return index;
    }

    public void setIndex(IWordIndex index)
    {
        this.index = index;
    }
}
