/*
 * Holds one label and value pair read from the label and value attributes of an XML element.
 * Setting builds an array of these for enum-typed variables and sorts it.
 */
package ch.e2e.xuml.settings.model;

import org.w3c.dom.Element;

public class EnumValue implements Comparable<EnumValue> {

    private final String label;
    private final String value;

    public EnumValue(Element value) {
        // A missing attribute yields the empty string from the DOM rather than null.
        label = value.getAttribute("label");
        this.value = value.getAttribute("value");
    }

    public String getLabel() {
        return label;
    }

    public String getValue() {
        return value;
    }

    @Override
    public String toString() {
        return "{label: " + getLabel() + ", value: " + getValue() + "}";
    }

    @Override
    @SuppressWarnings({
            "SimplifiableIfStatement",
            "RedundantIfStatement"
    })
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        // A plain String counts as equal when it matches the value alone, whatever the label.
        if (o instanceof String) {
            return o.equals(getValue());
        }
        if (o == null || getClass() != o.getClass()) {
            return false;
        }

        EnumValue enumValue = (EnumValue) o;

        return getLabel().equals(enumValue.getLabel()) &&
               getValue().equals(enumValue.getValue());
    }

    @Override
    public int hashCode() {
        return getLabel().hashCode();
    }

    @Override
    public int compareTo(EnumValue o) {
        // Sorts by label first and uses the value only to break ties between equal labels.
        int result = getLabel().compareTo(o.getLabel());

        if (result == 0) {
            result = getValue().compareTo(o.getValue());
        }

        return result;
    }
}
