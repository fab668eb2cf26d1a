/*
 * Checks that an Integer is one of the annotation's intArr values, and null always passes.
 * initialize must run first, since it copies intArr into a list and builds the failure message.
 */
package app.validation;

import app.constraint.ConstraintValidator;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class IntegerListValidator implements ConstraintValidator<app.annotation.AllowedValues, Integer> {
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
        // Without a custom message, field "mode" with intArr {1, 2} gets the default text "mode
        // must in intArr:[1, 2]".
        message = app.util.MessageUtils.resolve(intList.message(), name + " must in intArr:" + Arrays.toString(intList.intArr()));
    }

    @Override
    public boolean isValid(Integer value) {
        if (value == null) {
            return true;
        }
        return values.contains(value);
    }
}
