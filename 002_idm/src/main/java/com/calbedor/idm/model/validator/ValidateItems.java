/*
 * Ordered list of items to validate. FormValidateService reads it through iterator in insertion
 * order, and a removal through that iterator changes the list itself.
 */
package com.calbedor.idm.model.validator;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * 一次校验的各项, 按加入的顺序校验.
 */
public class ValidateItems {

	private final List<ValidateItem> items = new ArrayList<ValidateItem>();

	public void addItem(ValidateItem item) {
		items.add(item);
	}

	public Iterator<ValidateItem> iterator() {
		return items.iterator();
	}

	public String toString() {
		return items.toString();
	}
}
