/*
 * Empty class with no fields or methods; it holds no data.
 */
package com.elvalio.itelmobiledialer.databaseentry;

public class ContactsEntry {
}
