/*
 * Stand-in for l2fprod's property sheet (com.l2fprod.common.propertysheet), which no registry
 * serves: only what this project calls.
 */
package com.l2fprod.common.propertysheet;

import java.util.ArrayList;
import java.util.List;

/**
 * 値を保持するプロパティ
 */
public class DefaultProperty implements Property {
	private String name;
	private String displayName;
	private String shortDescription;
	private Class type;
	private Object value;
	private List subProperties = new ArrayList();

	public void setName(String name) {
		this.name = name;
	}

	public String getName() {
		return name;
	}

	public void setDisplayName(String displayName) {
		this.displayName = displayName;
	}

	public String getDisplayName() {
		return displayName;
	}

	public void setShortDescription(String shortDescription) {
		this.shortDescription = shortDescription;
	}

	public String getShortDescription() {
		return shortDescription;
	}

	public void setType(Class type) {
		this.type = type;
	}

	public Class getType() {
		return type;
	}

	/**
	 * Only stores the value, whereas l2fprod's DefaultProperty also fires a property change event
	 * to its listeners here.
	 */
	public void setValue(Object value) {
		this.value = value;
	}

	public Object getValue() {
		return value;
	}

	public void addSubProperty(Property property) {
		subProperties.add(property);
	}

	public Property[] getSubProperties() {
		return (Property[]) subProperties.toArray(new Property[subProperties.size()]);
	}
}
