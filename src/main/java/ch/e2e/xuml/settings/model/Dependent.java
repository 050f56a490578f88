/*
 * Immutable record linking one template, the target file Model finds for it, and the placeholder
 * name under which a setting's value appears in that template. Setting sorts its array of these
 * with compareTo and reads placeholders and targets from them to build reload commands. All three
 * fields must be non-null for equals, hashCode and compareTo to work.
 */
package ch.e2e.xuml.settings.model;

public class Dependent implements Comparable<Dependent> {

    private final String templateName;
    private final String targetName;
    private final String placeholder;

    public Dependent(String templateName, String targetName, String placeholder) {
        this.templateName = templateName;
        this.targetName = targetName;
        this.placeholder = placeholder;
    }

    public String getTemplateName() {
        return templateName;
    }

    public String getTargetName() {
        return targetName;
    }

    public String getPlaceholder() {
        return placeholder;
    }

    @Override
    public String toString() {
        return "Dependent{" +
                "template='" + templateName + '\'' +
                ", target='" + targetName + '\'' +
                ", placeholder='" + placeholder + '\'' +
                '}';
    }

    @Override
    public boolean equals(Object o) {
        if (this == o)
            return true;
        if (o == null || getClass() != o.getClass())
            return false;

        Dependent dependent = (Dependent) o;

        return getTemplateName().equals(dependent.getTemplateName()) &&
                getTargetName().equals(dependent.getTargetName()) &&
                getPlaceholder().equals(dependent.getPlaceholder());
    }

    @Override
    public int hashCode() {
        // Hashes only template and target, so objects that differ only in placeholder share a
        // hash, and equals still tells them apart.
        int result = getTemplateName().hashCode();
        result = 31 * result + getTargetName().hashCode();
        return result;
    }

    @Override
    public int compareTo(Dependent o) {
        // Orders by template, then target, then placeholder, so ("a", "x", "p") sorts before ("a",
        // "y", "b") because the targets decide.
        int result = getTemplateName().compareTo(o.getTemplateName());
        if (result == 0) {
            result = getTargetName().compareTo(o.getTargetName());
            if (result == 0) {
                result = getPlaceholder().compareTo(o.getPlaceholder());
            }
        }
        return result;
    }
}
