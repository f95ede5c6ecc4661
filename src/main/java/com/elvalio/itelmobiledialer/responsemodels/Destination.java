package com.elvalio.itelmobiledialer.responsemodels;

/**
 * Fixed-rate destination of the #PFRATES list. GetCountryListTask parses that list as Destination
 * and CallApiTask as DestinationCountry: one payload under two names, so Destination takes the
 * fuller DestinationCountry's elements (Description, Rate, CountryCode, ...).
 */
public class Destination extends DestinationCountry {
}
