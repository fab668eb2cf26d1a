/*
 * Checks that a String is one of the annotation's strArr values, and null always passes.
 * initialize must run first, since it wraps strArr as a list and builds the failure message.
 */
package app.validation;

import app.constraint.ConstraintValidator;

import java.util.Arrays;
import java.util.List;

public class StringListValidator implements ConstraintValidator<app.annotation.AllowedValues, String> {

    public String message;
    public List<String> values;

    @Override
    public String getMessage() {
        return message;
    }

    @Override
    public void initialize(String name, app.annotation.AllowedValues strList) {
        values = Arrays.asList(strList.strArr());
        message = app.util.MessageUtils.resolve(strList.message(), name + " must in strArr:" + Arrays.toString(strList.strArr()));
    }

    @Override
    public boolean isValid(String value) {
        if (value == null) {
            return true;
        }
        // Matching uses equals, so it is exact and case-sensitive; "Red" does not match "red".
        return values.contains(value);
    }
}
