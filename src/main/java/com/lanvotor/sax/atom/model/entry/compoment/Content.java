package com.lanvotor.sax.atom.model.entry.compoment;

public class Content {
	public interface attributs {
		String TYPE = "type";
	}

	private String type;
	/** Starts empty: the parser appends each text chunk to it. */
	private String body = "";

	public void setType(String type) {
		this.type = type;
	}

	public String getBody() {
		return body;
	}

	public void setBody(String body) {
		this.body = body;
	}
}
