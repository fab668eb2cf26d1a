// Stand-in for the mukesh CountryPicker library: one country of the picker's list, an ISO 3166 two-letter code and its display name.
package com.mukesh.countrypicker;

public class Country {

    private final String code;
    private final String name;

    public Country(String code, String name) {
        this.code = code;
        this.name = name;
    }

    /** ISO 3166-1 alpha-2 code, upper case (e.g. "TR"). */
    public String getCode() {
        return code;
    }

    /** Name of the country in the default locale's language (e.g. "Turkey"). */
    public String getName() {
        return name;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof Country)) return false;
        Country other = (Country) o;
        return code.equals(other.code) && name.equals(other.name);
    }

    @Override
    public int hashCode() {
        return code.hashCode() * 31 + name.hashCode();
    }

    @Override
    public String toString() {
        return name + " (" + code + ")";
    }
}
