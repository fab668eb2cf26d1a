// Stand-in for the mukesh CountryPicker library: callback receiving the country the user picked in the dialog.
package com.mukesh.countrypicker;

public interface OnCountryPickerListener {
    void onSelectCountry(Country country);
}
