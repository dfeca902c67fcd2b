package com.lanvotor.sax.atom.model.entry.compoment;

public class Category {
	public interface attributs {
		String TERM = "term";
		String LABEL = "label";
	}

	private String term;
	private String label;

	public String getTerm() {
		return term;
	}

	public void setTerm(String term) {
		this.term = term;
	}

	public String getLabel() {
		return label;
	}

	public void setLabel(String label) {
		this.label = label;
	}
}
