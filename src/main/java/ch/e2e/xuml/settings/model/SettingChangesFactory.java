/*
 * Static entry points create a short-lived instance whose constructor first migrates a legacy
 * overrides file when no changes file exists. Reading then opens the changes file, or an encrypted
 * empty stub when there is none, decrypts it, parses the XML and maps each "default" element's id
 * to a SettingChange in an unmodifiable map. Writing goes the other way: only settings whose value
 * differs from their default become elements under a fresh stub root, serialized through the same
 * cipher. Every read and write looks up one named cipher through CryptographyFactory.
 */
package ch.e2e.xuml.settings.model;

import ch.e2e.crypto.CryptographyFactory;
import ch.e2e.crypto.Decrypt;
import ch.e2e.crypto.Encrypt;
import ch.e2e.dom.DomUtilities;
import ch.e2e.xuml.settings.SettingsException;
import ch.e2e.xuml.settings.utils.OverridesConverter;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.TransformerException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

/**
 * This class is responsible to read and write setting changes from or to an encrypted xml file
 * named "changedSettings.xml", which contains a list of elements.
 * An existing "overrides.xml" file is converted into this file and then deleted.
 */
public class SettingChangesFactory {

    private static final String OVERRIDES_FILENAME = "overrides.xml";
    public static final String CHANGED_SETTINGS_FILENAME = "changedSettings.xml";
    private static final String TAG_DEFAULT = "default";
    /**
     * Fixed at construction to the changes file inside the service home directory; the file may
     * not exist yet.
     */
    private final File changedSettingsFile;

    public static Map<String, SettingChange> getSettingChanges(File serviceHomeDir) throws SettingsException {
        // Constructing the factory may already convert and delete an overrides file before
        // anything is read.
        SettingChangesFactory factory = new SettingChangesFactory(serviceHomeDir);
        InputStream settingChangesStream = null;
        try {
            // When no changes file exists, a serialized empty document is parsed instead. That
            // stub is encrypted like the file.
            settingChangesStream  = factory.getSettingChangesStream();
            return getSettingChanges(settingChangesStream);
        }
        catch (IOException e) {
            throw new SettingsException(e);
        }
        finally {
            // Closes the stream this method opened whether parsing succeeded or not, and swallows
            // a close failure so it cannot hide the result or an earlier exception.
            if (settingChangesStream != null) {
                try {
                    settingChangesStream.close();
                }
                catch (IOException ignored) {
                    // nothing to do
                }
            }
        }
    }

    /**
     * This method does not close the stream, and its content must be encrypted with the same
     * cipher used here.
     */
    public static Map<String, SettingChange> getSettingChanges(InputStream input) throws SettingsException {
        try {
            // The stream is decrypted before parsing, so getSettingChangesStream hands on the file
            // as stored.
            Document changedSettingsDoc = DomUtilities.parse(getDecryptedInputStream(input), false, false, false);
            return parseChangedSettingsDocument(changedSettingsDoc);
        }
        catch (IOException e) {
            throw new SettingsException(e);
        }
        catch (ParserConfigurationException e) {
            throw new SettingsException(e);
        }
        catch (SAXException e) {
            throw new SettingsException(e);
        }
    }

    public static void serializeChangedSettings(File serviceHomeDir, Iterable<? extends Setting> settings) throws SettingsException {
        // Starts from the same stub root as the empty stream, so a model with no changed settings
        // writes a document without entries.
        Document changedSettingsDoc = createDocumentStub();
        Element root = changedSettingsDoc.getDocumentElement();
        for (Setting setting : settings) {
            // Only values that differ from the default are stored, so a setting reset to its
            // default drops out of the file.
            if (setting.isChanged()) {
                // The replaced value is passed on, but toXml writes only the id and the value.
                SettingChange settingChange = new SettingChange(setting.getId(), setting.getValue(), setting.getReplacedValue());
                Element element = settingChange.toXml(changedSettingsDoc);
                root.appendChild(element);
            }
        }
        try {
            OutputStream out = getEncryptedOutputStream(new File(serviceHomeDir, CHANGED_SETTINGS_FILENAME));
            DomUtilities.serialize(out, changedSettingsDoc, true, true);
        }
        catch (IOException e) {
            throw new SettingsException(e);
        }
        catch (TransformerException e) {
            throw new SettingsException(e);
        }
    }

    private InputStream getSettingChangesStream() throws IOException {
        // Checked at read time, so a file created by migration in the constructor is picked up.
        if (existsChangedSettingsFile()) {
            return new FileInputStream(changedSettingsFile);
        }
        return emptyInputStream();
    }

    private void convertToChangedSettingsFile(File overridesFile) throws IOException, SAXException, TransformerException, ParserConfigurationException {
        InputStream source = null;
        try {
            // The overrides file must be encrypted with the same cipher as the changes file.
            source  = getDecryptedInputStream(overridesFile);
            Document changedSettingsDoc = new OverridesConverter().convert(source);
            OutputStream target = getEncryptedOutputStream(changedSettingsFile);
            DomUtilities.serialize(target, changedSettingsDoc, true, true);
            // Deletion comes only after the new file has been serialized; any earlier exception
            // skips it and leaves the overrides file in place.
            overridesFile.delete();
        }
        finally {
            if (source != null) {
                try {
                    source.close();
                }
                catch (IOException ignored) {
                    // nothing to do
                }
            }
        }
    }

    private SettingChangesFactory(File serviceHomeDir) throws SettingsException {
        changedSettingsFile = new File(serviceHomeDir, CHANGED_SETTINGS_FILENAME);
        // Migration runs only when no changes file exists; once one exists, an overrides file is
        // left untouched.
        if (! changedSettingsFile.exists()) {
            File overridesFile = new File(serviceHomeDir, OVERRIDES_FILENAME);
            if (overridesFile.exists()) {
                try {
                    convertToChangedSettingsFile(overridesFile);
                }
                catch (IOException e) {
                    // Each checked failure of the migration is wrapped in SettingsException, so
                    // construction fails with a single exception type.
                    throw new SettingsException(e);
                }
                catch (SAXException e) {
                    throw new SettingsException(e);
                }
                catch (TransformerException e) {
                    throw new SettingsException(e);
                }
                catch (ParserConfigurationException e) {
                    throw new SettingsException(e);
                }
            }
        }
    }

    private boolean existsChangedSettingsFile() {
        return changedSettingsFile.exists();
    }

    private static Map<String, SettingChange> parseChangedSettingsDocument(Document changedSettingsDoc) {
        // Matches "default" elements at any depth in document order; a later element with the same
        // id replaces an earlier one in the map.
        NodeList elements = changedSettingsDoc.getElementsByTagName(TAG_DEFAULT);
        int nElements = elements.getLength();
        Map<String, SettingChange> settingChanges = new HashMap<String, SettingChange>(nElements);
        for (int i=0; i<nElements; i++) {
            SettingChange settingChange = new SettingChange((Element) elements.item(i));
            settingChanges.put(settingChange.getId(), settingChange);
        }
        // Read-only for callers; with no elements the map is empty, not null.
        return Collections.unmodifiableMap(settingChanges);
    }

    private static InputStream getDecryptedInputStream(File file) throws IOException {
        // Uses the same cipher name as the encryption helpers, so files written here can be read
        // back.
        Decrypt decrypt = CryptographyFactory.getDecryption("e2ecrypt01");
        return decrypt.getCipherInputStream(file);
    }

    private static InputStream getDecryptedInputStream(InputStream stream) throws IOException {
        Decrypt decrypt = CryptographyFactory.getDecryption("e2ecrypt01");
        return decrypt.getCipherInputStream(stream);
    }

    private static OutputStream getEncryptedOutputStream(File file) throws IOException {
        Encrypt encrypt = CryptographyFactory.getEncryption("e2ecrypt01");
        return encrypt.getCipherOutputStream(file);
    }

    private static OutputStream getEncryptedOutputStream(OutputStream stream) throws IOException {
        Encrypt encrypt = CryptographyFactory.getEncryption("e2ecrypt01");
        return encrypt.getCipherOutputStream(stream);
    }

    private static Document createDocumentStub() {
        // The root is named "overrides" and carries a version attribute, for both the empty stream
        // and the file written by serializeChangedSettings.
        Document changedSettingsDoc = DomUtilities.newDocument("overrides");
        changedSettingsDoc.getDocumentElement().setAttribute("version", "2.0");
        return changedSettingsDoc;
    }

    public static InputStream emptyInputStream() {
        // A new stream for each call, each reading the shared encrypted bytes from the start.
        return new EmptyInputStream();
    }

    private static class EmptyInputStream extends ByteArrayInputStream {

        /**
         * The serialized stub is built once, encrypted like a stored file, and shared. Each stream
         * starts reading from position zero.
         */
        private static final byte[] BYTES = bytes();

        private EmptyInputStream() {
            super(BYTES);
        }

        private static byte[] bytes() {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            try {
                // Encrypts into memory instead of a file, so the stub goes through the same
                // decrypting parse path as a stored file.
                DomUtilities.serialize(getEncryptedOutputStream(out), createDocumentStub(), false, true);
            }
            catch (TransformerException ignored) {
                // serializing the document stub is not expected to fail
            }
            catch (IOException ignored) {
                // nor is encrypting it into memory
            }
            return out.toByteArray();
        }
    }
}
