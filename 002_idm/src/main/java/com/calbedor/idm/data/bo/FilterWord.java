package com.calbedor.idm.data.bo;

/**
 * A word that user input must not contain.
 */
public class FilterWord {
	private int id;
	private String word;

	public int getId() {
		return id;
	}

	public void setId(int id) {
		this.id = id;
	}

	public String getWord() {
		return word;
	}

	public void setWord(String word) {
		this.word = word;
	}
}
