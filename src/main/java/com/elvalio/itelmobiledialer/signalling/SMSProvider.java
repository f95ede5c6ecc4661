/*
 * Declares a public class that has no fields and no methods.
 */
package com.elvalio.itelmobiledialer.signalling;

public class SMSProvider {
}
