/*
 * Spanish country names laid out in exactly the row order of CountryCodes, so index i here is the
 * same country as index i in CountryCodes' names, codes and flags.
 * CountryCodes.getCountryFlagForDialing reads this table by index to match Spanish text. This
 * class's flag lookup scans the table with CountryCodes' shared name search and reads the flag at
 * the index it finds.
 */
package com.elvalio.itelmobiledialer.util;

/**
 * Spanish names of the countries of CountryCodes, row for row, for the screens and server lists in
 * Spanish.
 */
public class CountryCodesSpanish {

    /**
     * The order follows the English names, not the Spanish alphabet (Alemania sits at Germany's
     * row), so the array is not sorted by its own contents and lookups scan it in full. Adding,
     * removing or reordering a name here without the same change in CountryCodes puts flags on the
     * wrong countries. A shorter array also makes getCountryFlagForDialing read past its end.
     */
    public static final String[] countryNames = {
            "Afganistán", "Islas Aland", "Albania", "Argelia", "Samoa Americana",
            "Andorra", "Angola", "Anguila", "Antigua y Barbuda", "Argentina",
            "Armenia", "Aruba", "Isla de la Ascensión", "Australia", "Austria",
            "Azerbaiyán", "Bahamas", "Baréin", "Bangladés", "Barbados",
            "Bielorrusia", "Bélgica", "Belice", "Benín", "Bermudas",
            "Bután", "Bolivia", "Bosnia y Herzegovina", "Botsuana", "Brasil",
            "Territorio Británico del Océano Índico", "Islas Vírgenes Británicas", "Brunéi", "Bulgaria", "Burkina Faso",
            "Burundi", "Camboya", "Camerún", "Canadá", "Cabo Verde",
            "Caribe neerlandés", "Islas Caimán", "República Centroafricana", "Chad", "Chile",
            "China", "Isla de Navidad", "Islas Cocos", "Colombia", "Comoras",
            "Congo", "República Democrática del Congo", "Islas Cook", "Costa Rica", "Côte d’Ivoire",
            "Croacia", "Cuba", "Curazao", "Chipre", "Chequia",
            "Dinamarca", "Yibuti", "Dominica", "República Dominicana", "Ecuador",
            "Egipto", "El Salvador", "Guinea Ecuatorial", "Eritrea", "Estonia",
            "Esuatini", "Etiopía", "Islas Malvinas", "Islas Feroe", "Fiyi",
            "Finlandia", "Francia", "Guayana Francesa", "Polinesia Francesa", "Gabón",
            "Gambia", "Georgia", "Alemania", "Ghana", "Gibraltar",
            "Grecia", "Groenlandia", "Granada", "Guadalupe", "Guam",
            "Guatemala", "Guernesey", "Guinea", "Guinea-Bisáu", "Guyana",
            "Haití", "Honduras", "RAE de Hong Kong (China)", "Hungría", "Islandia",
            "India", "Indonesia", "Irán", "Irak", "Irlanda",
            "Isla de Man", "Israel", "Italia", "Jamaica", "Japón",
            "Jersey", "Jordania", "Kazajistán", "Kenia", "Kiribati",
            "Kosovo", "Kuwait", "Kirguistán", "Laos", "Letonia",
            "Líbano", "Lesoto", "Liberia", "Libia", "Liechtenstein",
            "Lituania", "Luxemburgo", "RAE de Macao (China)", "Madagascar", "Malaui",
            "Malasia", "Maldivas", "Mali", "Malta", "Islas Marshall",
            "Martinica", "Mauritania", "Mauricio", "Mayotte", "México",
            "Micronesia", "Moldavia", "Mónaco", "Mongolia", "Montenegro",
            "Montserrat", "Marruecos", "Mozambique", "Myanmar (Birmania)", "Namibia",
            "Nauru", "Nepal", "Países Bajos", "Nueva Caledonia", "Nueva Zelanda",
            "Nicaragua", "Níger", "Nigeria", "Niue", "Isla Norfolk",
            "Islas Marianas del Norte", "Corea del Norte", "Macedonia del Norte", "Noruega", "Omán",
            "Pakistán", "Palaos", "Territorios Palestinos", "Panamá", "Papúa Nueva Guinea",
            "Paraguay", "Perú", "Filipinas", "Polonia", "Portugal",
            "Puerto Rico", "Catar", "Reunión", "Rumanía", "Rusia",
            "Ruanda", "Samoa", "San Marino", "Santo Tomé y Príncipe", "Arabia Saudí",
            "Senegal", "Serbia", "Seychelles", "Sierra Leona", "Singapur",
            "Sint Maarten", "Eslovaquia", "Eslovenia", "Islas Salomón", "Somalia",
            "Sudáfrica", "Corea del Sur", "Sudán del Sur", "España", "Sri Lanka",
            "San Bartolomé", "Santa Elena", "San Cristóbal y Nieves", "Santa Lucía", "San Martín",
            "San Pedro y Miquelón", "San Vicente y las Granadinas", "Sudán", "Surinam", "Svalbard y Jan Mayen",
            "Suecia", "Suiza", "Siria", "Taiwán", "Tayikistán",
            "Tanzania", "Tailandia", "Timor-Leste", "Togo", "Tokelau",
            "Tonga", "Trinidad y Tobago", "Tristán de Acuña", "Túnez", "Turquía",
            "Turkmenistán", "Islas Turcas y Caicos", "Tuvalu", "Islas Vírgenes de EE. UU.", "Uganda",
            "Ucrania", "Emiratos Árabes Unidos", "Reino Unido", "Estados Unidos", "Uruguay",
            "Uzbekistán", "Vanuatu", "Ciudad del Vaticano", "Venezuela", "Vietnam",
            "Wallis y Futuna", "Sáhara Occidental", "Yemen", "Zambia", "Zimbabue",
    };

    /** Flag of the country with this Spanish name. */
    public static int getActualCountryFlag(String countryName) {
        // Reuses CountryCodes' whole-name, case-insensitive search on this array. Text that
        // differs in accents gives -1, for example "Mexico" for "México", and so does English
        // text.
        int index = CountryCodes.getIndexOfArrayFromCountryName(countryNames, countryName);
        // The index found here is read from CountryCodes.countryFlags, which is correct only
        // because both tables share row order. -1 maps to the same unknown flag as the English
        // lookup.
        return index == -1 ? CountryCodes.UNKNOWN_FLAG : CountryCodes.countryFlags[index];
    }
}
