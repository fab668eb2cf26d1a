// Stand-in for the mukesh CountryPicker library: shows the ISO countries (java.util.Locale, names in the default locale) in an AlertDialog list and reports the pick to a listener.
package com.mukesh.countrypicker;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.view.ContextThemeWrapper;

import java.text.Collator;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

public class CountryPicker {

    private final Context context;
    private final OnCountryPickerListener listener;
    private final int style;

    private CountryPicker(Builder builder) {
        this.context = builder.context;
        this.listener = builder.listener;
        this.style = builder.style;
    }

    /**
     * Shows the country list over the given activity (the builder's context when null). Picking a
     * row closes the dialog and passes that country to the listener; cancelling passes nothing.
     */
    public void showDialog(Activity activity) {
        Context base = activity != null ? activity : context;
        if (base == null) {
            throw new IllegalStateException("CountryPicker needs an activity or a context to show its dialog");
        }
        Context dialogContext = style != 0 ? new ContextThemeWrapper(base, style) : base;
        final List<Country> countries = countries(Locale.getDefault());
        CharSequence[] names = new CharSequence[countries.size()];
        for (int i = 0; i < names.length; i++) {
            names[i] = countries.get(i).getName();
        }
        // This is a plain name list with no search field or flags, unlike the library's own picker
        // dialog.
        new AlertDialog.Builder(dialogContext)
                .setItems(names, (dialog, which) -> {
                    dialog.dismiss();
                    if (listener != null && which >= 0 && which < countries.size()) {
                        listener.onSelectCountry(countries.get(which));
                    }
                })
                .setNegativeButton(android.R.string.cancel, null)
                .show();
    }

    /** Every ISO 3166 country that has a display name, sorted by that name in the given locale. */
    static List<Country> countries(Locale locale) {
        List<Country> list = new ArrayList<>();
        for (String code : Locale.getISOCountries()) {
            // Countries come from java.util.Locale here, not from the list the library ships with.
            String name = new Locale("", code).getDisplayCountry(locale);
            if (name != null && !name.isEmpty()) {
                list.add(new Country(code, name));
            }
        }
        final Collator collator = Collator.getInstance(locale);
        Collections.sort(list, (a, b) -> collator.compare(a.getName(), b.getName()));
        return list;
    }

    public static class Builder {
        private Context context;
        private OnCountryPickerListener listener;
        private int style;

        public Builder() {
        }

        public Builder with(Context context) {
            this.context = context;
            return this;
        }

        public Builder listener(OnCountryPickerListener listener) {
            this.listener = listener;
            return this;
        }

        /** Style resource laid over the activity's theme when the dialog is built; 0 for none. */
        public Builder style(int style) {
            this.style = style;
            return this;
        }

        public CountryPicker build() {
            return new CountryPicker(this);
        }
    }
}
