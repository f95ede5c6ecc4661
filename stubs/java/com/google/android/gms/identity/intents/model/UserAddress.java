// Stand-in for the Play services wallet (billing): a buyer's address (never returned here).
package com.google.android.gms.identity.intents.model;

/**
 * Every getter returns null, since nothing here ever sets a field.
 */
public final class UserAddress {
    private String name, address1, address2, address3, address4, address5;
    private String locality, administrativeArea, postalCode, countryCode, phoneNumber, emailAddress;

    public String getName() { return name; }
    public String getAddress1() { return address1; }
    public String getAddress2() { return address2; }
    public String getAddress3() { return address3; }
    public String getAddress4() { return address4; }
    public String getAddress5() { return address5; }
    public String getLocality() { return locality; }
    public String getAdministrativeArea() { return administrativeArea; }
    public String getPostalCode() { return postalCode; }
    public String getCountryCode() { return countryCode; }
    public String getPhoneNumber() { return phoneNumber; }
    public String getEmailAddress() { return emailAddress; }
}
