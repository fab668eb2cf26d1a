/*
 * Checks that a Short is one of the annotation's intArr values, and null always passes. initialize
 * must run first, since it copies intArr into an Integer list and builds the failure message.
 */
package app.validation;

import app.constraint.ConstraintValidator;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class ShortListValidator implements ConstraintValidator<app.annotation.AllowedValues, Short> {
    public List<Integer> values;
    public String message;

    @Override
    public String getMessage() {
        return message;
    }

    @Override
    public void initialize(String name, app.annotation.AllowedValues intList) {
        values = new ArrayList<>();
        for (int value : intList.intArr()) {
            values.add(value);
        }
        message = app.util.MessageUtils.resolve(intList.message(), name + " must in intArr:" + Arrays.toString(intList.intArr()));
    }

    @Override
    public boolean isValid(Short value) {
        if (value == null) {
            return true;
        }
        // The Short is widened and boxed as an Integer because a Short never equals an Integer, so
        // contains would otherwise always return false.
        return values.contains(Integer.valueOf(value));
    }
}
