/*
 * Stand-in for l2fprod's property sheet (com.l2fprod.common.propertysheet), which no registry
 * serves: only what this project calls.
 */
package com.l2fprod.common.propertysheet;

/**
 * プロパティシートの1項目（名前・表示名・型・値と下位の項目）
 */
public interface Property {
	String getName();

	String getDisplayName();

	Class getType();

	Object getValue();

	Property[] getSubProperties();
}
