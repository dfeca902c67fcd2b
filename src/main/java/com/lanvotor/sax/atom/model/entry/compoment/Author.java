package com.lanvotor.sax.atom.model.entry.compoment;

public class Author {
	private String name;
	private String uri;
	private String email;

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getUri() {
		return uri;
	}

	public void setUri(String uri) {
		this.uri = uri;
	}

	public void setEmail(String email) {
		this.email = email;
	}
}
