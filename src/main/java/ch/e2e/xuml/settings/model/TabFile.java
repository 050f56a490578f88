/*
 * Represents a table file whose reload command names only the file, without a property or a value.
 * Setting uses the TABFILES constant to strip the same directory prefix from its targets.
 */
package ch.e2e.xuml.settings.model;

public class TabFile implements Reloadable {

    static final String TABFILES = "tabfiles";

    private final String tabFileName;

    public TabFile(String tabFileName) {
        this.tabFileName = tabFileName;
    }

    private String getTabFileNameWithoutTabFilesDir() {
        // Drops "tabfiles" plus one separator, e.g. "tabfiles/codes.tab" gives "codes.tab"; a name
        // shorter than nine characters throws.
        return tabFileName.substring(TABFILES.length() + 1);
    }

    public String reloadCommand() {
        return "<Change file=\"" + getTabFileNameWithoutTabFilesDir() + "\"/>";
    }

    @Override
    public boolean equals(Object o) {
        if (this == o)
            return true;
        if (o == null || getClass() != o.getClass())
            return false;

        TabFile tabFile = (TabFile) o;

        return tabFileName.equals(tabFile.tabFileName);
    }

    @Override
    public int hashCode() {
        return tabFileName.hashCode();
    }

    @Override
    public String toString() {
        return "TabFileSetting{" +
               "tabFileName='" + tabFileName + '\'' +
               '}';
    }

    @Override
    public int compareTo(Reloadable that) {
        // Orders by toString text, so tab files sort among themselves by name and after any
        // Setting.
        return toString().compareTo(that.toString());
    }
}
