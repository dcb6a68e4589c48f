/*
 * Styles in which a value can be presented.
 */
package com.zalrizo.util;

public enum ValueStyle
{
	VALUE,
	DESCRIPTION,
	PRESENTATION
}
