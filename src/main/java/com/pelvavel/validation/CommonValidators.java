/*
 * Validators shared by several forms.
 */
package com.pelvavel.validation;

import com.pelvavel.ApplicationResourcesBundle;

import java.util.ArrayList;
import java.util.List;

public class CommonValidators {

    /**
     * Each call builds a new validator. Its list holds the one emptyFilename message when the text
     * is empty or only whitespace, such as " ", and is empty for a name such as "usage.db". The
     * text must not be null, since isBlank is called on it.
     */
    public static AbstractComponentValidator getEmptyFilenameValidator() {
        return new AbstractComponentValidator() {
            @Override
            public List<String> validate(String fieldValue) {
                List<String> messages = new ArrayList<String>();
                if (fieldValue.isBlank()) {
                    messages.add(ApplicationResourcesBundle.getText("validation.msg.emptyFilename"));
                }
                return messages;
            }
        };
    }
}
