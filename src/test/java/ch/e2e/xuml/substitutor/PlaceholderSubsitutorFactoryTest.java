package ch.e2e.xuml.substitutor;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertSame;

import org.junit.jupiter.api.Test;

class PlaceholderSubsitutorFactoryTest {

	@Test
	void picksSubstitutorByFileName() {
		assertEquals(XmlPlaceholderSubstitutor.class, PlaceholderSubsitutorFactory.getSubstitutor("tabfiles/a.tab").getClass());
		assertEquals(IniPlaceholderSubstitutor.class, PlaceholderSubsitutorFactory.getSubstitutor("a.ini").getClass());
		assertEquals(IniPlaceholderSubstitutor.class, PlaceholderSubsitutorFactory.getSubstitutor("a.cfg").getClass());
		assertEquals(IniPlaceholderSubstitutor.class, PlaceholderSubsitutorFactory.getSubstitutor("a.properties").getClass());
		assertEquals(YamlPlaceholderSubstitutor.class, PlaceholderSubsitutorFactory.getSubstitutor("a.yaml").getClass());
		assertSame(PlaceholderSubsitutorFactory.getDefaultSubstitutor(), PlaceholderSubsitutorFactory.getSubstitutor("a.yml"));
	}
}
