package com.elvalio.itelmobiledialer.signalling;

/**
 * The Class STUNProvider.
 */
public class STUNProvider {
}
