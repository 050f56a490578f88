/*
 * Builds the setting model from a parsed substitutions document in three passes: map each File
 * template to its target, group Dependent templates under the setting named by each Depending
 * element, then create one Setting per Variable from its dependents, any stored change and the
 * global variables. The constructor runs the passes in that order because each one reads the
 * previous pass's map. Both lookups throw TemplateProcessingException, when a template has no
 * target or when a variable has no Depending entry.
 */
package ch.e2e.xuml.settings.model;

import ch.e2e.xuml.template.TemplateProcessingException;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class Model {

    private final Document substitutionsDoc;
    private final Map<String, Setting> settings;
    private final Map<String, String> template2target;

    public Model(Document substitutionsDoc, Map<String, ? extends SettingChange> settingChanges, Map<String, String> globalVariables) throws TemplateProcessingException {
        this.substitutionsDoc = substitutionsDoc;
        // Must be assigned before variable2templates runs, since that pass resolves each
        // dependent's target through this map.
        template2target = template2target();
        Map<String, Dependent[]> variable2templates = variable2templates(template2target);
        settings = variables(variable2templates, settingChanges, globalVariables);
    }

    public Map<String, Setting> getSettings() {
        // Read-only view of a map that nothing changes after construction, though the Setting
        // objects inside stay mutable.
        return Collections.unmodifiableMap(settings);
    }

    public Map<String, String> getTemplateToTarget() {
        return Collections.unmodifiableMap(template2target);
    }

    private Map<String, String> template2target() {
        // Returns every File element in document order, at any depth.
        NodeList files = substitutionsDoc.getElementsByTagName("File");

        Map<String,String> fileMapping = new HashMap<String, String>();
        for (int i=0; i<files.getLength(); i++) {
            Element file = (Element) files.item(i);
            // A repeated template attribute keeps the later target, and a missing attribute
            // becomes an empty-string key.
            fileMapping.put(file.getAttribute("template"), file.getAttribute("target"));
        }

        return fileMapping;
    }

    private Map<String, Dependent[]> variable2templates(Map<String, String> template2target) throws TemplateProcessingException {
        NodeList dependencies = substitutionsDoc.getElementsByTagName("Depending");

        int nDependencies = dependencies.getLength();
        // One entry per Depending element, unless two share an on attribute, in which case the
        // later one replaces the earlier.
        Map<String,Dependent[]> variable2templates = new HashMap<String, Dependent[]>(nDependencies);

        for (int i=0; i<nDependencies; i++) {
            Element dependency = (Element) dependencies.item(i);

            String settingId = dependency.getAttribute("on");
            String placeholder = placeholder(dependency);
            // Searches only below this Depending element, so each dependent found gets this
            // element's placeholder.
            NodeList elements = dependency.getElementsByTagName("Dependent");
            int nDependents = elements.getLength();
            List<Dependent> dependents = new ArrayList<Dependent>();
            for (int j=0; j<nDependents; j++) {
                Element item = (Element)elements.item(j);
                String template = item.getAttribute("template");
                String target = template2target.get(template);
                // Every dependent template must be declared by a File element; a Dependent naming
                // a.xml with no File for a.xml aborts the whole model.
                if (target == null) {
                    throw new TemplateProcessingException("Missing target for template '" + template + "'.");
                }
                dependents.add(new Dependent(template, target, placeholder));
            }

            // A Depending element without Dependent children stores an empty array, which still
            // passes the null check in variables.
            variable2templates.put(settingId, dependents.toArray(new Dependent[dependents.size()]));
        }
        return variable2templates;
    }

    private String placeholder(Element dependency) {
        String variableName = dependency.getAttribute("on");
        String placeholder = dependency.getAttribute("as");
        // An absent or empty as attribute falls back to the setting name, so on="port" alone gives
        // the placeholder "port".
        if (placeholder.isEmpty()) {
            placeholder = variableName;
        }
        return placeholder;
    }

    private Map<String, Setting> variables(Map<String, ? extends Dependent[]> variable2templates, Map<String, ? extends SettingChange> settingChanges, Map<String, String> globalVariables) throws TemplateProcessingException {
        NodeList variableElements = substitutionsDoc.getElementsByTagName("Variable");

        int nVariables = variableElements.getLength();
        Map<String,Setting> variables = new HashMap<String, Setting>(nVariables);
        for (int i=0; i<nVariables; i++) {
            Element variableElement = (Element)variableElements.item(i);
            String variableName = variableElement.getAttribute("name");
            Dependent[] dependents = variable2templates.get(variableName);
            // Every Variable needs a Depending entry for its name, even one with no dependents.
            if (dependents == null) {
                throw new TemplateProcessingException("Missing dependents for variable '" + variableName + ".");
            }
            Setting setting = new Setting(variableElement, dependents, settingChanges, globalVariables);
            // Keyed by Setting.getId, which reads the same name attribute, so a repeated name
            // keeps the last Setting.
            variables.put(setting.getId(), setting);
        }
        return variables;
    }
}
