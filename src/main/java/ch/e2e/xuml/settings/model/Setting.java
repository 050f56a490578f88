/*
 * Models one configurable variable from the substitutions XML: its name, type and default, the
 * current raw value, the value after global {{...}} placeholders are replaced, and the templates
 * that depend on it. The constructor starts from the stored change if one exists, otherwise from
 * the default, and resolves placeholders through GlobalVariables. Later calls to
 * applySettingChange and substituteGlobalVariables change value and replacedValue and report
 * whether anything changed. The output methods mask passwords, write CSV cells, or build one XML
 * reload line per dependent target.
 */
package ch.e2e.xuml.settings.model;

import ch.e2e.util.StringTools;
import ch.e2e.xuml.settings.Settings;
import ch.e2e.xuml.settings.utils.GlobalVariables;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.lang3.StringEscapeUtils;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class Setting implements Reloadable {

    private static final String ATTR_NAME = "name";
    private static final String ATTR_DEFAULT = "default";
    private static final String ATTR_TYPE = "type";
    private static final String NAME_ENUM_VALUE = "EnumValue";
    private static final String TYPE_ENUM = "enum";
    private static final String TYPE_PASSWORD = "password";
    /**
     * Finds "{{" followed by at least one character and a later "}}"; the group is greedy, so
     * "{{a}}-{{b}}" yields "a}}-{{b".
     */
    private static final Pattern GLOBAL_VARIABLE_PATTERN = Pattern.compile("\\{\\{(.+)\\}\\}");
    static final String PASSWORD_PLACEHOLDER = "*******";

    private final String id;
    private final String type;
    private final Dependent[] dependents;
    private final String modelValue;
    private final EnumValue[] enumValues;

    /**
     * After construction value is never null, and replacedValue equals it unless a substitution
     * result was supplied.
     */
    private String value;
    private String replacedValue;

    public Setting(Element variable, Dependent[] dependents, Map<String, ? extends SettingChange> settingChanges, Map<String, String> globalVariables) {
        id = variable.getAttribute(ATTR_NAME);
        type = variable.getAttribute(ATTR_TYPE);
        modelValue = variable.getAttribute(ATTR_DEFAULT);
        // A stored change overrides the default; only its raw value is used here, and placeholders
        // are resolved afresh against globalVariables.
        setValue(modelValue, settingChanges.get(id), globalVariables);
        if (TYPE_ENUM.equalsIgnoreCase(type)) {
            enumValues = enumValues(variable.getElementsByTagName(NAME_ENUM_VALUE));
            // Sorted by label, then value, so callers get an order that does not depend on
            // document order.
            Arrays.sort(enumValues);
        }
        else {
            enumValues = new EnumValue[0];
        }
        // Null becomes an empty array so the loops over dependents never see null; a non-null
        // array is sorted in place, which reorders the caller's array too.
        this.dependents = (dependents == null) ? new Dependent[0] : dependents;
        Arrays.sort(this.dependents);
    }

    private EnumValue[] enumValues(NodeList valueElements) {
        int nValues = valueElements.getLength();
        EnumValue[] enumValues = new EnumValue[nValues];
        for (int i=0; i<nValues; i++) {
            enumValues[i] = new EnumValue((Element)valueElements.item(i));
        }
        return enumValues;
    }

    public String getId() {
        return id;
    }

    public String getType() {
        return type;
    }

    public String getValue() {
        return value;
    }

    public String showValue() {
        // Passwords are masked whatever their content; a value with a placeholder shows both
        // forms, e.g. raw "{{host}}" resolved to "srv1" gives "srv1 ({{host}})".
        if (isPassword()) {
            return PASSWORD_PLACEHOLDER;
        }
        if (isUsingGlobalVariable()) {
            return getReplacedValue() + " (" + getValue() + ")";
        }
        return getReplacedValue();
    }

    public String toCsv(char separator) {
        // Produces two cells: the escaped raw value, then the escaped replaced value only when it
        // differs; a password yields just the separator, leaving both cells empty.
        StringBuilder sb = new StringBuilder();
        if (isPassword()) {
            sb.append(separator);
        }
        else {
            sb.append(Settings.escapeCsv(getValue(), separator)).append(separator);
            if (!getValue().equals(getReplacedValue())) {
                sb.append(Settings.escapeCsv(getReplacedValue(), separator));
            }
        }
        return sb.toString();
    }

    private String getGlobalVariableName(String s) {
        // Returns the text between the first "{{" and the last "}}" that follows it, or null when
        // nothing matches.
        Matcher matcher = GLOBAL_VARIABLE_PATTERN.matcher(s);
        return matcher.find() ? matcher.group(1) : null;
    }

    public boolean isUsingGlobalVariable() {
        return isUsingGlobalVariable(getValue());
    }

    private boolean isUsingGlobalVariable(String s) {
        Matcher matcher = GLOBAL_VARIABLE_PATTERN.matcher(s);
        return matcher.find();
    }

    private void setValue(String value, SettingChange settingChange, Map<String, String> globalVariables) {
        // The change's value wins whenever a change exists, even an empty one.
        setValue(settingChange == null ?  value : settingChange.getValue(), globalVariables);
    }

    private void setValue(String value, Map<String, String> globalVariables) {
        // The replacement is computed from the incoming value, not from the field, before anything
        // is assigned.
        setValue(value, getReplacedValue(value, globalVariables));
    }

    private void setValue(String value, String replacedValue) {
        // This call resets replacedValue to the raw value first, so a non-null replacement must be
        // written after it, and a null one leaves both equal.
        setValue(value);
        if (replacedValue != null) {
            this.replacedValue = replacedValue;
        }
    }

    private void setValue(String value) {
        // Null is stored as the empty string, so getValue never returns null once the constructor
        // has run.
        this.value = value == null ?  "" : value;
        replacedValue = this.value;
    }

    private static String getReplacedValue(String value, Map<String, String> globalVariables) {
        return GlobalVariables.replace(value, globalVariables);
    }

    public String getReplacedValue() {
        return replacedValue;
    }

    public String getModelValue() {
        return modelValue;
    }

    private Dependent[] getDependents() {
        return dependents;
    }

    public boolean hasDependents() {
        return getDependents().length > 0;
    }

    public String getPlaceholderForTemplate(String templateName) {
        for (Dependent dependent : getDependents()) {
            // Dependents are sorted, so when several share a template the first in that order
            // wins; with no match the setting id serves as the placeholder.
            if (dependent.getTemplateName().equals(templateName)) {
                return dependent.getPlaceholder();
            }
        }
        return getId();
    }

    public EnumValue[] getEnumValues() {
        return enumValues;
    }

    public boolean isPassword() {
        // The type is compared ignoring case, so "Password" and "PASSWORD" both mask.
        return TYPE_PASSWORD.equalsIgnoreCase(getType());
    }

    public boolean isModified() {
        // True for a value that differs from the default, and also for one that contains a {{...}}
        // placeholder even when it equals the default.
        return isChanged() || isUsingGlobalVariable(getValue());
    }

    public boolean isChanged() {
        // Compares the raw value with the default attribute only, never the replaced text;
        // serializeChangedSettings stores just the settings this accepts.
        return ! getModelValue().equals(getValue());
    }

    public boolean applySettingChange(SettingChange settingChange, Map<String, String> variables) {
        // Placeholders in the change are resolved first, so a change whose raw value matches but
        // whose resolved text is new still counts.
        SettingChange substitutedSettingChange = settingChange.with(variables);
        boolean change = false;
        // A change for another id is ignored, and false is returned.
        if (substitutedSettingChange.getId().equals(getId())) {
            change = ! substitutedSettingChange.getValue().equals(getValue()) ||
                    (substitutedSettingChange.getReplacedValue() != null && ! substitutedSettingChange.getReplacedValue().equals(getReplacedValue()));
            if (change) {
                // A null replaced value here leaves replacedValue equal to the new raw value.
                setValue(substitutedSettingChange.getValue(), substitutedSettingChange.getReplacedValue());
            }
        }
        return change;
    }

    public boolean substituteGlobalVariables(Map<String, String> variables) {
        String replacedValue = getReplacedValue(getValue(), variables);
        // Counts as replaced only when replace returns a different String object than the value
        // and its text differs from the stored replaced value; otherwise replacedValue stays as it
        // was.
        boolean replaced = (getValue() != replacedValue) && ! replacedValue.equals(getReplacedValue());
        if (replaced) {
            this.replacedValue = replacedValue;
        }
        return replaced;
    }

    public boolean isUsedInTemplate(String templateName) {
        for (Dependent dependent : dependents) {
            if (templateName.equals(dependent.getTemplateName())) {
                return true;
            }
        }
        return false;
    }

    public String reloadCommand() {
        // Each line carries the raw value with its placeholders, not the replaced text.
        List<String> lines = new ArrayList<String>(dependents.length);

        // Each target must start with the tabfiles prefix and one separator, e.g. "tabfiles/a.tab"
        // becomes "a.tab"; a target shorter than nine characters throws
        // StringIndexOutOfBoundsException.
        for (Dependent dependent : dependents) {

            // remove tabfiles directory name
            String target = dependent.getTargetName().substring(TabFile.TABFILES.length() + 1);
            // Looks the placeholder up by template instead of reading this dependent's own one, so
            // dependents sharing a template all get the first one's placeholder.
            String placeholder = getPlaceholderForTemplate(dependent.getTemplateName());
            // The value is escaped for the XML attribute.
            String line = "<Change file=\"" + target + "\" property=\"" + placeholder + "\" value=\"" + StringEscapeUtils.escapeXml10(getValue()) + "\"/>";
            lines.add(line);
        }

        // Lines are separated by a newline and a tab.
        return StringTools.join(lines, "\n\t");
    }

    @Override
    public boolean equals(Object o) {
        if (this == o)
            return true;
        if (o == null || getClass() != o.getClass())
            return false;

        Setting setting = (Setting) o;

        // Compares every field, with dependents and enum values compared element by element in
        // their sorted order; hashCode uses only the id, which equal settings share.
        return getId().equals(setting.getId()) &&
                getType().equals(setting.getType()) &&
                Arrays.equals(getDependents(), setting.getDependents()) &&
                getModelValue().equals(setting.getModelValue()) &&
                Arrays.equals(getEnumValues(), setting.getEnumValues()) &&
                (getValue() == null ? setting.getValue() == null : getValue().equals(setting.getValue())) &&
                (getReplacedValue() == null ? setting.getReplacedValue() == null : getReplacedValue().equals(setting.getReplacedValue()));
    }

    @Override
    public int hashCode() {
        return getId().hashCode();
    }

    @Override
    public String toString() {
        return "Setting{" +
                "id='" + id + '\'' +
                ", type='" + type + '\'' +
                ", modelValue='" + modelValue + '\'' +
                ", value='" + value + '\'' +
                ", replacedValue='" + replacedValue + '\'' +
                '}';
    }

    @Override
    public int compareTo(Reloadable that) {
        // Orders by toString text, which begins with the id for settings; against a TabFile,
        // "Setting{" sorts first because 'S' precedes 'T'.
        return toString().compareTo(that.toString());
    }
}
