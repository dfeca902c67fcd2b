/*
 * Mutable holder for a word's text, its definition and the defComeFrom string, reachable both as
 * public fields and through getters and setters.
 */
package com.zalratec.laputa.client.dict.model;

/**
 * 单词
 * 
 */
public class StartWord
{
	public String self;
	
	public String definition;
	public String defComeFrom;
	
	
	public String getSelf()
	{
		return self;
	}

	public void setSelf(String self)
	{
		this.self = self;
	}

	public String getDefinition()
	{
		return definition;
	}

	public void setDefinition(String definition)
	{
		this.definition = definition;
	}

	public String getDefComeFrom()
	{
		return defComeFrom;
	}

	public void setDefComeFrom(String defComeFrom)
	{
		this.defComeFrom = defComeFrom;
	}
}
