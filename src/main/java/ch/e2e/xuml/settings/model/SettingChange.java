/*
 * Carries one stored user edit for a setting: its id, its raw value, and optionally the value
 * after global placeholder replacement. SettingChangesFactory reads and writes instances as
 * "default" elements, and Setting.applySettingChange resolves them through with before applying
 * them. Equality covers all three fields, while hashing uses the id alone.
 */
package ch.e2e.xuml.settings.model;

import ch.e2e.xuml.settings.utils.GlobalVariables;

import java.util.Map;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

public class SettingChange {

    private static final String TAG_NAME = "default";
    static final String ATTR_ID = "id";
    static final String ATTR_VALUE = "value";

    private final String id;
    private final String value;
    private final String replacedValue;

    public SettingChange(Element element) {
        this(element.getAttribute(ATTR_ID), element.getAttribute(ATTR_VALUE));
    }

    public SettingChange(String id, String value) {
        this(id, value, null);
    }

    public SettingChange(String id, String value, String replacedValue) {
        this.id = id;
        // Null becomes the empty string, while replacedValue may stay null to mean that no
        // substitution is known.
        this.value = value == null ? "" : value;
        this.replacedValue = replacedValue;
    }

    public String getId() {
        return id;
    }

    public String getValue() {
        return value;
    }

    public String getReplacedValue() {
        return replacedValue;
    }

    public SettingChange with(Map<String, String> variables) {
        String replacedValue = GlobalVariables.replace(value, variables);
        // A new instance is made only when replace returns a different object whose text differs
        // from the stored replaced value; otherwise this same instance is returned.
        boolean replaced = (value != replacedValue) && ! replacedValue.equals(getReplacedValue());
        return (replaced) ? new SettingChange(getId(), getValue(), replacedValue) : this;
    }

    public Element toXml(Document doc) {
        Element element = doc.createElement(TAG_NAME);
        // Only the id and the raw value are written; the replaced value is worked out again from
        // the global variables when a Setting is built.
        element.setAttribute(ATTR_ID, id);
        element.setAttribute(ATTR_VALUE, value);
        return element;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o)
            return true;
        if (o == null || getClass() != o.getClass())
            return false;

        SettingChange change = (SettingChange) o;

        return getId().equals(change.getId()) && getValue().equals(change.getValue()) &&
                (getReplacedValue() == null ? change.getReplacedValue() == null :
                            getReplacedValue().equals(change.getReplacedValue()));
    }

    @Override
    public int hashCode() {
        return getId().hashCode();
    }

    @Override
    public String toString() {
        return "SettingChange{" +
                "id='" + id + '\'' +
                ", value='" + value + '\'' +
                ", replacedValue='" + replacedValue + '\'' +
                '}';
    }
}
