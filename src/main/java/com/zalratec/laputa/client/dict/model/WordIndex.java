package com.zalratec.laputa.client.dict.model;

import java.io.Serializable;

public class WordIndex implements Serializable
{
	private static final long	serialVersionUID	= 1L;
}
