package com.elvalio.itelmobiledialer.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;

import com.elvalio.mobiledialer.dialer.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Country look-ups of the sign-up, rate, top-up, local-number and wallet screens. */
@RunWith(RobolectricTestRunner.class)
public class CountryCodesTest {

    private static String codeOfSim(String iso) {
        int i = CountryCodes.getIndexOfArrayFromCountryISOCode(iso);
        return i == -1 ? null : CountryCodes.countryDialingCodes[i];
    }

    @Test
    public void lookupsByIsoCodeDialingCodeAndName() {
        // the rows line up, in both languages (the pickers and getCountryNameInEnglish index across them)
        assertEquals(CountryCodes.countryNames.length, CountryCodes.countryDialingCodes.length);
        assertEquals(CountryCodes.countryNames.length, CountryCodes.countryFlags.length);
        assertEquals(CountryCodes.countryNames.length, CountryCodesSpanish.countryNames.length);
        // the SIM's country gives the sign-up dialing code
        assertEquals("880", codeOfSim("bd"));
        assertEquals("1", codeOfSim("us"));
        assertEquals("44", codeOfSim("GB"));
        assertEquals(null, codeOfSim("zz"));
        // a code shared by several countries shows its main country's flag
        assertEquals(R.drawable.flag_us, CountryCodes.countryFlags[CountryCodes.getIndexOfArrayFromCountryDialingCode("+1")]);
        assertEquals(R.drawable.flag_gb, CountryCodes.getCountryFlagFromCountryDialingCode("44"));
        assertEquals(R.drawable.flag_ru, CountryCodes.getCountryFlagFromCountryDialingCode("7"));
        assertEquals(R.drawable.flag_bd, CountryCodes.getCountryFlagFromCountryDialingCode("880"));
        assertEquals(R.drawable.flag_unknown, CountryCodes.getCountryFlagFromCountryDialingCode("999"));
        // *UTTCTRATE: the country named in the reply picks among the countries of its code
        assertEquals(R.drawable.flag_ca, CountryCodes.getCountryFlagForDialing("1", "Canada"));
        assertEquals(R.drawable.flag_ca, CountryCodes.getCountryFlagForDialing("1", "Canadá"));
        assertEquals(R.drawable.flag_us, CountryCodes.getCountryFlagForDialing("1", "Somewhere"));
        assertEquals(R.drawable.flag_mx, CountryCodes.getCountryFlagForDialing("52", "Mexico"));
        // names in the app's language, and ISO codes as the wallet gives them
        assertEquals(R.drawable.flag_de, CountryCodes.getActualCountryFlag("Germany"));
        assertEquals(R.drawable.flag_de, CountryCodesSpanish.getActualCountryFlag("Alemania"));
        assertEquals(R.drawable.flag_unknown, CountryCodes.getActualCountryFlag("Atlantis"));
        assertEquals("Germany", CountryCodes.getCountryNameFromISOCode("DE"));
        assertEquals("Germany", Util.getCountryNameInEnglish("Alemania"));
        // the sign-up's and the profile's country lists show each country's flag
        for (int list : new int[] {R.array.CountryName, R.array.CountryNameNew})
            for (String name : RuntimeEnvironment.getApplication().getResources().getStringArray(list))
                assertNotEquals(name, R.drawable.flag_unknown, CountryCodes.getActualCountryFlag(name));
    }
}
