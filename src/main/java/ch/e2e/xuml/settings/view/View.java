/*
 * Builds the whole settings view from a substitutions document: each Category element anywhere in
 * it becomes a category, and the categories are sorted with global ones first, then by label. A
 * flat list of all setting rows is collected once at construction. It goes category by category
 * and section by section in their stored orders, and getSettingRows returns that list directly.
 */
package ch.e2e.xuml.settings.view;

import ch.e2e.xuml.settings.model.Setting;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;
import java.util.Map;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class View
{
	private static final Comparator<Category> CATEGORY_COMPARATOR = new CategoryComparator();

	private final Category[] categories;
	private final List<SettingRow> settingRows;

	public View(Document substitutionsDoc, Map<String, ? extends Setting> settings)
	{
		categories = buildView(substitutionsDoc, settings);
		settingRows = new ArrayList<SettingRow>();
		for (Category category : categories)
		{
			for (Section section : category.getSections())
			{
				settingRows.addAll(section.getSettingRows());
			}
		}
	}

	public Category[] getCategories()
	{
		return categories;
	}

	public List<SettingRow> getSettingRows()
	{
		return settingRows;
	}

	private Category[] buildView(Document substitutionsDoc, Map<String, ? extends Setting> settings)
	{
		NodeList categoryElements = substitutionsDoc.getElementsByTagName(ViewConstants.TAG_CATEGORY);
		int nCategories = categoryElements.getLength();
		Category[] categories = new Category[nCategories];
		for (int i = 0; i < nCategories; i++)
		{
			// All categories share the same settings map, so rows in different categories may
			// refer to the same setting object.
			categories[i] = new Category((Element) categoryElements.item(i), settings);
		}
		sort(categories);
		return categories;
	}

	private static void sort(Category[] categories)
	{
		Arrays.sort(categories, CATEGORY_COMPARATOR);
	}

	/** Global categories first, otherwise ordered by label. */
	private static class CategoryComparator implements Comparator<Category>
	{
		@Override
		public int compare(Category o1, Category o2)
		{
			// Example: labels "Logging", "Global", "Database" sort to Global, Database, Logging,
			// because only Global starts with "global".
			boolean global1 = o1.isGlobalSetting();
			boolean global2 = o2.isGlobalSetting();
			if (global1 && !global2)
			{
				return -1;
			}
			if (global2 && !global1)
			{
				return 1;
			}
			return o1.getLabel().compareTo(o2.getLabel());
		}
	}
}
