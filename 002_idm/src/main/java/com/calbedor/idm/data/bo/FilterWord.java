/*
 * Holds one forbidden word and its id; plain accessors only, with no matching logic here.
 */
package com.calbedor.idm.data.bo;

/**
 * 用户输入中不允许出现的词.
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
