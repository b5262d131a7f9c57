/*
 * Returns whether value, read from the named field of object, is valid.
 */
package com.dorritor.infrastructure.validation;

public interface ValidationFunction {
	boolean apply(Object object,String field,Object value);
}
