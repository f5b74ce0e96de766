/*
 * Checks how Platform handles translation and locale state. Keys pass through with their arguments
 * filled in until a table is set, and a table then translates them. Locale checks follow the
 * locale that was set, and the legacy iw code normalizes to he.
 */
package rs.lib.locale;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.Map;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class PlatformTest {

	@After
	public void restore() {
		// Resets the locale after each test so Platform's static state does not carry into other
		// tests.
		Platform.setLocale(null);
	}

	@Test
	public void keysPassThroughWithArgumentsUntilATableIsSet() {
		assertEquals("Look for eggs in {0} landscape", Platform.translate("Look for eggs in {0} landscape"));
		assertEquals("Do you want to use \"A\" for \"B\"?", Platform.translate("Do you want to use \"{0}\" for \"{1}\"?", "A", "B"));
		assertEquals("Chance 40%", Translator.format("Chance {0}%", "40"));
		assertNull(Platform.findTranslation("Retry"));
		// This id key gives km/h even when no table is set.
		assertEquals("km/h", Platform.translate("id_unit_short_kilometres_per_hour"));

		int[] changes = new int[1];
		Platform.localeChange.add(e -> changes[0]++);
		Platform.setLocale("ru_RU");
		Platform.setTranslations(Map.of("Retry", "Повторить", "Chance {0}%", "Вероятность {0}%"));
		// setLocale and setTranslations each fired localeChange once.
		assertEquals(2, changes[0]);
		assertEquals("Повторить", Platform.translate("Retry"));
		assertEquals("Вероятность 40%", Translator.format("Chance {0}%", "40"));
		assertTrue(Platform.isRussian() && Platform.isRussia());
		assertFalse(Platform.isUsa());

		Platform.setLocale("iw_IL");
		assertEquals("he", Platform.normalizeLanguage(Platform.getLocale()));
		assertTrue(Platform.isRtl);
		// After the switch to iw_IL the Russian table no longer applies, so the key comes back
		// unchanged.
		assertEquals("Retry", Platform.translate("Retry"));
	}
}
