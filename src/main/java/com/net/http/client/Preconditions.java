/*
 * Static argument checks. checkNotNull throws IllegalArgumentException with " should not be null!"
 * appended to the message, and checkArgument throws AssertionError when the expression is false.
 */
package com.net.http.client;

class Preconditions {
	
	public static <T> T checkNotNull(T obj,String errorMsg){
		if(obj == null){
			throw new IllegalArgumentException(errorMsg + " should not be null!");
		}
		return obj;
	}
	
	public static void checkArgument(boolean expression, String errorMsg){
		if(!expression){
			throw new AssertionError(errorMsg);
		}
	}
}
