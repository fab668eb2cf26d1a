/*
 * Checks that a Long is one of the annotation's intArr values, and null always passes. initialize
 * must run first, since it fills the list and builds the failure message from the annotation's
 * message or a default naming the field.
 */
package app.validation;

import app.constraint.ConstraintValidator;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class LongListValidator implements ConstraintValidator<app.annotation.AllowedValues, Long> {
    public List<Long> values;
    public String message;

    @Override
    public String getMessage() {
        return message;
    }

    @Override
    public void initialize(String name, app.annotation.AllowedValues intList) {
        values = new ArrayList<>();
        // Each int is widened to long before boxing, so the list holds Long values that contains
        // can match by value. Integer elements would never equal a Long argument.
        for (long value : intList.intArr()) {
            values.add(value);
        }
        message = app.util.MessageUtils.resolve(intList.message(), name + " must in intArr:" + Arrays.toString(intList.intArr()));
    }

    @Override
    public boolean isValid(Long value) {
        if (value == null) {
            return true;
        }
        return values.contains(value);
    }
}
