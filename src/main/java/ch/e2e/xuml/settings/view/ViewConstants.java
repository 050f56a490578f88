/*
 * Element and attribute names that the view classes look for in the substitutions document; the
 * private constructor keeps the class from being instantiated.
 */
package ch.e2e.xuml.settings.view;

class ViewConstants
{
	static final String TAG_CATEGORY = "Category";
	static final String TAG_GROUP = "Group";
	static final String TAG_OVERRIDE = "Override";
	static final String TAG_SECTION = "Section";
	static final String ATTR_LABEL = "label";
	static final String ATTR_VARIABLE = "variable";

	private ViewConstants()
	{
		
	}
}
