/*
 * Keeps the validated fields of a form, each with its validator and the label beside it that shows
 * the validator's messages. The label follows every change of the field's text.
 */
package com.pelvavel.validation;

import java.awt.Color;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.swing.JLabel;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;
import javax.swing.text.JTextComponent;

public class ValidationManager<T extends JTextComponent> {

    private final Map<T, AbstractComponentValidator> validators = new LinkedHashMap<>();
    private final Map<T, JLabel> messageLabels = new LinkedHashMap<>();

    /**
     * Returns the label that shows the field's messages.
     */
    public JLabel addField(final T field, AbstractComponentValidator validator) {
        JLabel messageLabel = new JLabel();
        messageLabel.setForeground(Color.RED);
        validators.put(field, validator);
        messageLabels.put(field, messageLabel);
        field.getDocument().addDocumentListener(new DocumentListener() {
            @Override
            public void insertUpdate(DocumentEvent event) {
                isValid(field);
            }

            @Override
            public void removeUpdate(DocumentEvent event) {
                isValid(field);
            }

            @Override
            public void changedUpdate(DocumentEvent event) {
                isValid(field);
            }
        });
        return messageLabel;
    }

    /**
     * Checks every field, so that each label shows its messages, and tells whether all are valid.
     */
    public boolean isValid() {
        boolean isValid = true;
        for (T field : validators.keySet()) {
            isValid &= isValid(field);
        }
        return isValid;
    }

    public boolean isValid(T field) {
        List<String> messages = validators.get(field).validate(field.getText());
        messageLabels.get(field).setText(String.join(" ", messages));
        return messages.isEmpty();
    }
}
