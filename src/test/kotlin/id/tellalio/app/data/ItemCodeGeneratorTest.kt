package id.tellalio.app.data

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test

class ItemCodeGeneratorTest {
    @Test
    fun codesFromBrandNameAndSize() {
        assertEquals("INDM-MGRA85-7", ItemCodeGenerator.suggest("Indomie", "Indomie Mi Goreng Rasa Ayam 85g", null, 7))
        assertEquals("THBTL-SSR450ML-14", ItemCodeGenerator.suggest(null, "Teh Botol Sosro 450 ML", null, 14))
        // A separate size with a comma decimal, "1,5 kg", becomes "1.5KG" in the code.
        assertEquals("SRRT-TK1.5KG-21", ItemCodeGenerator.suggest("Sari Roti", "Sari Roti Tawar Kupas", "1,5 kg", 21))
        assertEquals("CFNND-LTT2.5L-42", ItemCodeGenerator.suggest(null, "Café Ñandú Latte 2.50 L", null, 42))
        // A name made only of digits yields no letter part, so the code falls back to the
        // "S2C-<id>" form.
        assertEquals("S2C-35", ItemCodeGenerator.suggest(null, "12345", null, 35))
    }

    @Test
    fun legacyAutoCodes() {
        // Case and surrounding spaces are ignored when a legacy code is recognised, and null is
        // never one.
        assertTrue(ItemCodeGenerator.isLegacyAutoCode(" s2c-42 "))
        assertTrue(ItemCodeGenerator.isLegacyAutoCode(ItemCodeGenerator.fromId(9)))
        assertFalse(ItemCodeGenerator.isLegacyAutoCode("INDM-MGRA85-7"))
        assertFalse(ItemCodeGenerator.isLegacyAutoCode(null))
    }
}
