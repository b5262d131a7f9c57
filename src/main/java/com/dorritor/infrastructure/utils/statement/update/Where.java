/*
 * Where.create only returns a new instance, and the class keeps no state.
 */
package com.dorritor.infrastructure.utils.statement.update;

public class Where {
	
	public static Where create(){
		return new Where();
	}
}
