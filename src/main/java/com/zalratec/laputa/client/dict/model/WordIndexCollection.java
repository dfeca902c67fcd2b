/*
 * Serializable Vector of WordIndex entries that adds no behavior of its own.
 */
package com.zalratec.laputa.client.dict.model;

import java.io.Serializable;
import java.util.Vector;

public class WordIndexCollection extends Vector<WordIndex> implements Serializable
{
	private static final long	serialVersionUID	= 4183848173579193535L;
}
