/*
 * Checks the text of one field and returns the messages for what is wrong with it, none when it is
 * valid.
 */
package com.pelvavel.validation;

import java.util.List;

public abstract class AbstractComponentValidator {

    public abstract List<String> validate(String fieldValue);
}
