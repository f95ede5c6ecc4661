/*
 * Single-method callback through which report loading passes an integer status code to its
 * listener.
 */
package com.elvalio.itelmobiledialer.dialer;

public interface ReportInterface {
	 void callback(int value); 
}
