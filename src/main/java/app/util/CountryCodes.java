/*
 * Builds two lookup maps once, when the class loads, from Locale's ISO country list, using display
 * names in the default locale's language. getCountryNames returns those names sorted
 * alphabetically.
 */
package app.util;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/** ISO 3166 two-letter country codes and their display names, from java.util.Locale. */
public final class CountryCodes {
    public static final Map<String, String> codesByName = new HashMap<>();
    public static final Map<String, String> namesByCode = new HashMap<>();

    static {
        for (String code : Locale.getISOCountries()) {
            String name = new Locale("", code).getDisplayCountry();
            // If two codes share a display name, the later code overwrites the earlier one in
            // codesByName.
            codesByName.put(name, code);
            namesByCode.put(code, name);
        }
    }

    private CountryCodes() {
    }

    public static List<String> getCountryNames() {
        List<String> names = new ArrayList<>(codesByName.keySet());
        Collections.sort(names);
        return names;
    }
}
