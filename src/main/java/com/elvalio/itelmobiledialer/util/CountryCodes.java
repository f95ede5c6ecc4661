/*
 * Maps between countries' ISO codes, dialing codes, English names and flag drawables, held as
 * parallel static arrays in which index i is the same country in every array. Each lookup scans
 * one array for the index of a match, then reads the same index from another array; -1 means no
 * match and becomes UNKNOWN_FLAG, or the input code when a name is asked for. Dialing-code lookups
 * first ask libphonenumber's PhoneNumberUtil for the code's main region and fall back to the first
 * row with that code. getCountryFlagForDialing narrows a shared code by a country name found in
 * free text, in English or through CountryCodesSpanish's rows.
 */
package com.elvalio.itelmobiledialer.util;

import com.elvalio.mobiledialer.dialer.R;
import com.google.i18n.phonenumbers.PhoneNumberUtil;

/**
 * The countries with their English names, ISO codes, international dialing codes (without "+")
 * and flags, in parallel arrays sorted by name (CountryCodesSpanish holds the same rows' Spanish
 * names). Several countries share dialing code 1 and others; lookups by code alone take the
 * code's main country (the United States for 1, the United Kingdom for 44).
 */
public class CountryCodes {

    /**
     * Row order here fixes the index for every parallel array in this class and in
     * CountryCodesSpanish. Inserting or removing a name without the same change in each of them
     * shifts every later flag, code and Spanish name onto the wrong country. The array is public,
     * so callers may list or index it directly.
     */
    public static final String[] countryNames = {
            "Afghanistan", "Åland Islands", "Albania", "Algeria", "American Samoa",
            "Andorra", "Angola", "Anguilla", "Antigua & Barbuda", "Argentina",
            "Armenia", "Aruba", "Ascension Island", "Australia", "Austria",
            "Azerbaijan", "Bahamas", "Bahrain", "Bangladesh", "Barbados",
            "Belarus", "Belgium", "Belize", "Benin", "Bermuda",
            "Bhutan", "Bolivia", "Bosnia & Herzegovina", "Botswana", "Brazil",
            "British Indian Ocean Territory", "British Virgin Islands", "Brunei", "Bulgaria", "Burkina Faso",
            "Burundi", "Cambodia", "Cameroon", "Canada", "Cape Verde",
            "Caribbean Netherlands", "Cayman Islands", "Central African Republic", "Chad", "Chile",
            "China", "Christmas Island", "Cocos (Keeling) Islands", "Colombia", "Comoros",
            "Congo - Brazzaville", "Congo - Kinshasa", "Cook Islands", "Costa Rica", "Côte d’Ivoire",
            "Croatia", "Cuba", "Curaçao", "Cyprus", "Czechia",
            "Denmark", "Djibouti", "Dominica", "Dominican Republic", "Ecuador",
            "Egypt", "El Salvador", "Equatorial Guinea", "Eritrea", "Estonia",
            "Eswatini", "Ethiopia", "Falkland Islands", "Faroe Islands", "Fiji",
            "Finland", "France", "French Guiana", "French Polynesia", "Gabon",
            "Gambia", "Georgia", "Germany", "Ghana", "Gibraltar",
            "Greece", "Greenland", "Grenada", "Guadeloupe", "Guam",
            "Guatemala", "Guernsey", "Guinea", "Guinea-Bissau", "Guyana",
            "Haiti", "Honduras", "Hong Kong SAR China", "Hungary", "Iceland",
            "India", "Indonesia", "Iran", "Iraq", "Ireland",
            "Isle of Man", "Israel", "Italy", "Jamaica", "Japan",
            "Jersey", "Jordan", "Kazakhstan", "Kenya", "Kiribati",
            "Kosovo", "Kuwait", "Kyrgyzstan", "Laos", "Latvia",
            "Lebanon", "Lesotho", "Liberia", "Libya", "Liechtenstein",
            "Lithuania", "Luxembourg", "Macao SAR China", "Madagascar", "Malawi",
            "Malaysia", "Maldives", "Mali", "Malta", "Marshall Islands",
            "Martinique", "Mauritania", "Mauritius", "Mayotte", "Mexico",
            "Micronesia", "Moldova", "Monaco", "Mongolia", "Montenegro",
            "Montserrat", "Morocco", "Mozambique", "Myanmar (Burma)", "Namibia",
            "Nauru", "Nepal", "Netherlands", "New Caledonia", "New Zealand",
            "Nicaragua", "Niger", "Nigeria", "Niue", "Norfolk Island",
            "Northern Mariana Islands", "North Korea", "North Macedonia", "Norway", "Oman",
            "Pakistan", "Palau", "Palestinian Territories", "Panama", "Papua New Guinea",
            "Paraguay", "Peru", "Philippines", "Poland", "Portugal",
            "Puerto Rico", "Qatar", "Réunion", "Romania", "Russia",
            "Rwanda", "Samoa", "San Marino", "São Tomé & Príncipe", "Saudi Arabia",
            "Senegal", "Serbia", "Seychelles", "Sierra Leone", "Singapore",
            "Sint Maarten", "Slovakia", "Slovenia", "Solomon Islands", "Somalia",
            "South Africa", "South Korea", "South Sudan", "Spain", "Sri Lanka",
            "St. Barthélemy", "St. Helena", "St. Kitts & Nevis", "St. Lucia", "St. Martin",
            "St. Pierre & Miquelon", "St. Vincent & Grenadines", "Sudan", "Suriname", "Svalbard & Jan Mayen",
            "Sweden", "Switzerland", "Syria", "Taiwan", "Tajikistan",
            "Tanzania", "Thailand", "Timor-Leste", "Togo", "Tokelau",
            "Tonga", "Trinidad & Tobago", "Tristan da Cunha", "Tunisia", "Turkey",
            "Turkmenistan", "Turks & Caicos Islands", "Tuvalu", "U.S. Virgin Islands", "Uganda",
            "Ukraine", "United Arab Emirates", "United Kingdom", "United States", "Uruguay",
            "Uzbekistan", "Vanuatu", "Vatican City", "Venezuela", "Vietnam",
            "Wallis & Futuna", "Western Sahara", "Yemen", "Zambia", "Zimbabwe",
    };

    /**
     * Lowercase two-letter codes in the same row order as countryNames. They are matched ignoring
     * case, so the upper-case region codes from PhoneNumberUtil still find their row. The array is
     * private and is reached only through the lookups below.
     */
    private static final String[] countryISOCodes = {
            "af", "ax", "al", "dz", "as", "ad", "ao", "ai", "ag", "ar", "am", "aw",
            "ac", "au", "at", "az", "bs", "bh", "bd", "bb", "by", "be", "bz", "bj",
            "bm", "bt", "bo", "ba", "bw", "br", "io", "vg", "bn", "bg", "bf", "bi",
            "kh", "cm", "ca", "cv", "bq", "ky", "cf", "td", "cl", "cn", "cx", "cc",
            "co", "km", "cg", "cd", "ck", "cr", "ci", "hr", "cu", "cw", "cy", "cz",
            "dk", "dj", "dm", "do", "ec", "eg", "sv", "gq", "er", "ee", "sz", "et",
            "fk", "fo", "fj", "fi", "fr", "gf", "pf", "ga", "gm", "ge", "de", "gh",
            "gi", "gr", "gl", "gd", "gp", "gu", "gt", "gg", "gn", "gw", "gy", "ht",
            "hn", "hk", "hu", "is", "in", "id", "ir", "iq", "ie", "im", "il", "it",
            "jm", "jp", "je", "jo", "kz", "ke", "ki", "xk", "kw", "kg", "la", "lv",
            "lb", "ls", "lr", "ly", "li", "lt", "lu", "mo", "mg", "mw", "my", "mv",
            "ml", "mt", "mh", "mq", "mr", "mu", "yt", "mx", "fm", "md", "mc", "mn",
            "me", "ms", "ma", "mz", "mm", "na", "nr", "np", "nl", "nc", "nz", "ni",
            "ne", "ng", "nu", "nf", "mp", "kp", "mk", "no", "om", "pk", "pw", "ps",
            "pa", "pg", "py", "pe", "ph", "pl", "pt", "pr", "qa", "re", "ro", "ru",
            "rw", "ws", "sm", "st", "sa", "sn", "rs", "sc", "sl", "sg", "sx", "sk",
            "si", "sb", "so", "za", "kr", "ss", "es", "lk", "bl", "sh", "kn", "lc",
            "mf", "pm", "vc", "sd", "sr", "sj", "se", "ch", "sy", "tw", "tj", "tz",
            "th", "tl", "tg", "tk", "to", "tt", "ta", "tn", "tr", "tm", "tc", "tv",
            "vi", "ug", "ua", "ae", "gb", "us", "uy", "uz", "vu", "va", "ve", "vn",
            "wf", "eh", "ye", "zm", "zw",
    };

    /**
     * Dialing codes as digit strings in row order. Many codes repeat: 1 for the United States,
     * Canada and many Caribbean rows, 44 for the United Kingdom, Guernsey, Isle of Man and Jersey,
     * and 7 for Kazakhstan and Russia. A code alone therefore does not identify a row, and a plain
     * scan returns the alphabetically first one, for example American Samoa for 1.
     */
    public static final String[] countryDialingCodes = {
            "93", "358", "355", "213", "1", "376", "244", "1", "1", "54", "374", "297",
            "247", "61", "43", "994", "1", "973", "880", "1", "375", "32", "501", "229",
            "1", "975", "591", "387", "267", "55", "246", "1", "673", "359", "226", "257",
            "855", "237", "1", "238", "599", "1", "236", "235", "56", "86", "61", "61",
            "57", "269", "242", "243", "682", "506", "225", "385", "53", "599", "357", "420",
            "45", "253", "1", "1", "593", "20", "503", "240", "291", "372", "268", "251",
            "500", "298", "679", "358", "33", "594", "689", "241", "220", "995", "49", "233",
            "350", "30", "299", "1", "590", "1", "502", "44", "224", "245", "592", "509",
            "504", "852", "36", "354", "91", "62", "98", "964", "353", "44", "972", "39",
            "1", "81", "44", "962", "7", "254", "686", "383", "965", "996", "856", "371",
            "961", "266", "231", "218", "423", "370", "352", "853", "261", "265", "60", "960",
            "223", "356", "692", "596", "222", "230", "262", "52", "691", "373", "377", "976",
            "382", "1", "212", "258", "95", "264", "674", "977", "31", "687", "64", "505",
            "227", "234", "683", "672", "1", "850", "389", "47", "968", "92", "680", "970",
            "507", "675", "595", "51", "63", "48", "351", "1", "974", "262", "40", "7",
            "250", "685", "378", "239", "966", "221", "381", "248", "232", "65", "1", "421",
            "386", "677", "252", "27", "82", "211", "34", "94", "590", "290", "1", "1",
            "590", "508", "1", "249", "597", "47", "46", "41", "963", "886", "992", "255",
            "66", "670", "228", "690", "676", "1", "290", "216", "90", "993", "1", "688",
            "1", "256", "380", "971", "44", "1", "598", "998", "678", "39", "58", "84",
            "681", "212", "967", "260", "263",
    };

    /**
     * Drawable resource ids in row order. Every flag lookup ends by reading this array at an index
     * found in another array, so it must keep the same length and order as countryNames.
     */
    public static final int[] countryFlags = {
            R.drawable.flag_af, R.drawable.flag_ax, R.drawable.flag_al, R.drawable.flag_dz, R.drawable.flag_as, R.drawable.flag_ad,
            R.drawable.flag_ao, R.drawable.flag_ai, R.drawable.flag_ag, R.drawable.flag_ar, R.drawable.flag_am, R.drawable.flag_aw,
            R.drawable.flag_ac, R.drawable.flag_au, R.drawable.flag_at, R.drawable.flag_az, R.drawable.flag_bs, R.drawable.flag_bh,
            R.drawable.flag_bd, R.drawable.flag_bb, R.drawable.flag_by, R.drawable.flag_be, R.drawable.flag_bz, R.drawable.flag_bj,
            R.drawable.flag_bm, R.drawable.flag_bt, R.drawable.flag_bo, R.drawable.flag_ba, R.drawable.flag_bw, R.drawable.flag_br,
            R.drawable.flag_io, R.drawable.flag_vg, R.drawable.flag_bn, R.drawable.flag_bg, R.drawable.flag_bf, R.drawable.flag_bi,
            R.drawable.flag_kh, R.drawable.flag_cm, R.drawable.flag_ca, R.drawable.flag_cv, R.drawable.flag_bq, R.drawable.flag_ky,
            R.drawable.flag_cf, R.drawable.flag_td, R.drawable.flag_cl, R.drawable.flag_cn, R.drawable.flag_cx, R.drawable.flag_cc,
            R.drawable.flag_co, R.drawable.flag_km, R.drawable.flag_cg, R.drawable.flag_cd, R.drawable.flag_ck, R.drawable.flag_cr,
            R.drawable.flag_ci, R.drawable.flag_hr, R.drawable.flag_cu, R.drawable.flag_cw, R.drawable.flag_cy, R.drawable.flag_cz,
            R.drawable.flag_dk, R.drawable.flag_dj, R.drawable.flag_dm, R.drawable.flag_do, R.drawable.flag_ec, R.drawable.flag_eg,
            R.drawable.flag_sv, R.drawable.flag_gq, R.drawable.flag_er, R.drawable.flag_ee, R.drawable.flag_sz, R.drawable.flag_et,
            R.drawable.flag_fk, R.drawable.flag_fo, R.drawable.flag_fj, R.drawable.flag_fi, R.drawable.flag_fr, R.drawable.flag_gf,
            R.drawable.flag_pf, R.drawable.flag_ga, R.drawable.flag_gm, R.drawable.flag_ge, R.drawable.flag_de, R.drawable.flag_gh,
            R.drawable.flag_gi, R.drawable.flag_gr, R.drawable.flag_gl, R.drawable.flag_gd, R.drawable.flag_gp, R.drawable.flag_gu,
            R.drawable.flag_gt, R.drawable.flag_gg, R.drawable.flag_gn, R.drawable.flag_gw, R.drawable.flag_gy, R.drawable.flag_ht,
            R.drawable.flag_hn, R.drawable.flag_hk, R.drawable.flag_hu, R.drawable.flag_is, R.drawable.flag_in, R.drawable.flag_id,
            R.drawable.flag_ir, R.drawable.flag_iq, R.drawable.flag_ie, R.drawable.flag_im, R.drawable.flag_il, R.drawable.flag_it,
            R.drawable.flag_jm, R.drawable.flag_jp, R.drawable.flag_je, R.drawable.flag_jo, R.drawable.flag_kz, R.drawable.flag_ke,
            R.drawable.flag_ki, R.drawable.flag_xk, R.drawable.flag_kw, R.drawable.flag_kg, R.drawable.flag_la, R.drawable.flag_lv,
            R.drawable.flag_lb, R.drawable.flag_ls, R.drawable.flag_lr, R.drawable.flag_ly, R.drawable.flag_li, R.drawable.flag_lt,
            R.drawable.flag_lu, R.drawable.flag_mo, R.drawable.flag_mg, R.drawable.flag_mw, R.drawable.flag_my, R.drawable.flag_mv,
            R.drawable.flag_ml, R.drawable.flag_mt, R.drawable.flag_mh, R.drawable.flag_mq, R.drawable.flag_mr, R.drawable.flag_mu,
            R.drawable.flag_yt, R.drawable.flag_mx, R.drawable.flag_fm, R.drawable.flag_md, R.drawable.flag_mc, R.drawable.flag_mn,
            R.drawable.flag_me, R.drawable.flag_ms, R.drawable.flag_ma, R.drawable.flag_mz, R.drawable.flag_mm, R.drawable.flag_na,
            R.drawable.flag_nr, R.drawable.flag_np, R.drawable.flag_nl, R.drawable.flag_nc, R.drawable.flag_nz, R.drawable.flag_ni,
            R.drawable.flag_ne, R.drawable.flag_ng, R.drawable.flag_nu, R.drawable.flag_nf, R.drawable.flag_mp, R.drawable.flag_kp,
            R.drawable.flag_mk, R.drawable.flag_no, R.drawable.flag_om, R.drawable.flag_pk, R.drawable.flag_pw, R.drawable.flag_ps,
            R.drawable.flag_pa, R.drawable.flag_pg, R.drawable.flag_py, R.drawable.flag_pe, R.drawable.flag_ph, R.drawable.flag_pl,
            R.drawable.flag_pt, R.drawable.flag_pr, R.drawable.flag_qa, R.drawable.flag_re, R.drawable.flag_ro, R.drawable.flag_ru,
            R.drawable.flag_rw, R.drawable.flag_ws, R.drawable.flag_sm, R.drawable.flag_st, R.drawable.flag_sa, R.drawable.flag_sn,
            R.drawable.flag_rs, R.drawable.flag_sc, R.drawable.flag_sl, R.drawable.flag_sg, R.drawable.flag_sx, R.drawable.flag_sk,
            R.drawable.flag_si, R.drawable.flag_sb, R.drawable.flag_so, R.drawable.flag_za, R.drawable.flag_kr, R.drawable.flag_ss,
            R.drawable.flag_es, R.drawable.flag_lk, R.drawable.flag_bl, R.drawable.flag_sh, R.drawable.flag_kn, R.drawable.flag_lc,
            R.drawable.flag_mf, R.drawable.flag_pm, R.drawable.flag_vc, R.drawable.flag_sd, R.drawable.flag_sr, R.drawable.flag_sj,
            R.drawable.flag_se, R.drawable.flag_ch, R.drawable.flag_sy, R.drawable.flag_tw, R.drawable.flag_tj, R.drawable.flag_tz,
            R.drawable.flag_th, R.drawable.flag_tl, R.drawable.flag_tg, R.drawable.flag_tk, R.drawable.flag_to, R.drawable.flag_tt,
            R.drawable.flag_ta, R.drawable.flag_tn, R.drawable.flag_tr, R.drawable.flag_tm, R.drawable.flag_tc, R.drawable.flag_tv,
            R.drawable.flag_vi, R.drawable.flag_ug, R.drawable.flag_ua, R.drawable.flag_ae, R.drawable.flag_gb, R.drawable.flag_us,
            R.drawable.flag_uy, R.drawable.flag_uz, R.drawable.flag_vu, R.drawable.flag_va, R.drawable.flag_ve, R.drawable.flag_vn,
            R.drawable.flag_wf, R.drawable.flag_eh, R.drawable.flag_ye, R.drawable.flag_zm, R.drawable.flag_zw,
    };

    /** Flag shown for a country that is not in the table. */
    static final int UNKNOWN_FLAG = R.drawable.flag_unknown;

    /** Index of the country with this ISO code (any case, e.g. the SIM's "us"), or -1. */
    public static int getIndexOfArrayFromCountryISOCode(String isoCode) {
        // Null input skips the loop. The input is trimmed and compared ignoring case, so " US "
        // finds the United States row, and the first matching row wins.
        if (isoCode != null)
            for (int i = 0; i < countryISOCodes.length; i++)
                if (countryISOCodes[i].equalsIgnoreCase(isoCode.trim()))
                    return i;
        // Returned for null, empty or unknown codes, including the "ZZ" that PhoneNumberUtil gives
        // for a code with no region.
        return -1;
    }

    /** Index of the main country of this dialing code ("+" allowed), or -1. */
    public static int getIndexOfArrayFromCountryDialingCode(String dialingCode) {
        // Null input skips both steps below and returns -1.
        if (dialingCode != null) {
            // Whitespace at the ends and every plus sign are removed, so "+44" and " +44 " both
            // become "44".
            String code = dialingCode.trim().replace("+", "");
            // Only one to three ASCII digits reach PhoneNumberUtil, which keeps Integer.parseInt
            // from failing on empty or non-numeric text and from overflowing.
            if (code.matches("\\d{1,3}")) {
                // PhoneNumberUtil names the code's main region, for example "GB" for 44, and that
                // ISO code picks the row. A plain scan would reach Guernsey first, because its row
                // comes before the United Kingdom's.
                int main = getIndexOfArrayFromCountryISOCode(
                        PhoneNumberUtil.getInstance().getRegionCodeForCountryCode(Integer.parseInt(code)));
                // -1 here means the region is missing from the table or unknown to the library, so
                // the scan below is tried instead.
                if (main != -1)
                    return main;
            }
            // Fallback for input the library could not place: it returns the first row whose code
            // equals the cleaned text exactly. Text longer than three digits, such as "1234",
            // therefore matches no row.
            for (int i = 0; i < countryDialingCodes.length; i++)
                if (countryDialingCodes[i].equals(code))
                    return i;
        }
        // Reached for null input, or when neither step finds a row.
        return -1;
    }

    /**
     * Shared by the English and Spanish tables, so a names array must be row-parallel to
     * countryFlags for the returned index to be usable there. Matching is on the whole name,
     * ignoring case, after the input is trimmed; it is not a substring match.
     */
    static int getIndexOfArrayFromCountryName(String[] names, String name) {
        if (name != null)
            for (int i = 0; i < names.length; i++)
                if (names[i].equalsIgnoreCase(name.trim()))
                    return i;
        // Null, empty or unmatched names give -1.
        return -1;
    }

    /**
     * Flag of a dialing code's main country, for example the United States flag for "+1", or
     * UNKNOWN_FLAG.
     */
    public static int getCountryFlagFromCountryDialingCode(String dialingCode) {
        int index = getIndexOfArrayFromCountryDialingCode(dialingCode);
        // -1 from the lookup is mapped to UNKNOWN_FLAG, so callers get a drawable id and never an
        // index error.
        return index == -1 ? UNKNOWN_FLAG : countryFlags[index];
    }

    /**
     * Flag for a dialled number's country: the country of this dialing code whose name the text
     * names (code 1 is shared by the United States, Canada and the Caribbean), else the first
     * country with the code.
     */
    public static int getCountryFlagForDialing(String dialingCode, String countryName) {
        // Null inputs become empty strings, so the loop needs no null checks. The code is cleaned
        // as in getIndexOfArrayFromCountryDialingCode, but without the digit check.
        String code = dialingCode == null ? "" : dialingCode.trim().replace("+", "");
        // The text is lowercased once so each contains test below ignores case. Accents must still
        // match: text written "Canada" matches only through the English name, because the Spanish
        // name carries an accent.
        String name = countryName == null ? "" : countryName.trim().toLowerCase();
        // best is the chosen row and bestLength is the length of the name that matched there; 0
        // means nothing has matched yet.
        int best = -1, bestLength = 0;
        for (int i = 0; i < countryDialingCodes.length; i++) {
            // Rows with another code are skipped, and an empty name skips every row, which sends
            // the call to the fallback below.
            if (!countryDialingCodes[i].equals(code) || name.length() == 0)
                continue;
            // Both names of row i are tried, so the text may be in English or Spanish. This relies
            // on CountryCodesSpanish.countryNames being row-parallel to this table and at least as
            // long.
            String english = countryNames[i].toLowerCase();
            String spanish = CountryCodesSpanish.countryNames[i].toLowerCase();
            // A row scores the length of the longer of its two names found inside the text, or 0.
            // Example with code 1 and the text "Dominican Republic": Dominica scores 8 and
            // Dominican Republic scores 18, so the longer, more specific name wins.
            int length = Math.max(name.contains(english) ? english.length() : 0,
                    name.contains(spanish) ? spanish.length() : 0);
            // The strict comparison keeps the earlier row on a tie and ignores rows that score 0.
            if (length > bestLength) {
                best = i;
                bestLength = length;
            }
        }
        // A row is chosen only when the name of one of the code's countries appears in the text.
        if (best != -1)
            return countryFlags[best];
        // Otherwise the flag is chosen by getCountryFlagFromCountryDialingCode: the code's main
        // country, else the first row with the code, else UNKNOWN_FLAG. The code passed on is
        // already cleaned.
        return getCountryFlagFromCountryDialingCode(code);
    }

    /** Flag of the country with this English name. */
    public static int getActualCountryFlag(String countryName) {
        // Only English names match here; Spanish names go through
        // CountryCodesSpanish.getActualCountryFlag.
        int index = getIndexOfArrayFromCountryName(countryNames, countryName);
        // Unknown, empty or null names give UNKNOWN_FLAG.
        return index == -1 ? UNKNOWN_FLAG : countryFlags[index];
    }

    /** English name of the country with this ISO code, or the code itself if unknown. */
    public static String getCountryNameFromISOCode(String isoCode) {
        // An unknown code is returned unchanged, so a null input gives null and "zz" gives "zz".
        int index = getIndexOfArrayFromCountryISOCode(isoCode);
        return index == -1 ? isoCode : countryNames[index];
    }
}
