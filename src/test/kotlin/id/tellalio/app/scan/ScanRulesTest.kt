package id.tellalio.app.scan

import id.tellalio.app.scan.RetailScanGate.Decision
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test

class ScanRulesTest {
    @Test
    fun barcodesNormaliseToTheirEan13FormOrAreRejected() {
        assertEquals("5901234123457", RetailBarcodeNormalizer.normalize(" 5901234123457 ", RetailBarcodeFormat.EAN_13)?.canonicalValue)
        assertEquals("0036000291452", RetailBarcodeNormalizer.normalize("036000291452", RetailBarcodeFormat.UPC_A)?.canonicalValue)
        assertEquals("0042100005264", RetailBarcodeNormalizer.normalize("04252614", RetailBarcodeFormat.UPC_E)?.canonicalValue)
        assertNull(RetailBarcodeNormalizer.normalize("5901234123458", RetailBarcodeFormat.EAN_13)) // check digit
        assertNull(RetailBarcodeNormalizer.normalize("590123412345A", RetailBarcodeFormat.EAN_13))
        assertNull(RetailBarcodeNormalizer.normalize("24252614", RetailBarcodeFormat.UPC_E)) // number system 2
        assertEquals(listOf("0036000291452", "036000291452"), RetailBarcodeNormalizer.storageAliases("0036000291452"))
        assertNull(GlobalBarcodeEligibility.canonicalGtin("2212345012503")) // in-store number
        // UPC-A number system 2 (variable weight), also in its EAN-13 form, is in-store too.
        assertEquals(listOf("0036000291452", null, null), listOf("036000291452", "212345678909", "0212345678909").map(GlobalBarcodeEligibility::canonicalGtin))
    }

    @Test
    fun gateAcceptsAStableBarcodeOnceUntilItHasBeenAwayLongEnough() {
        val gate = ScannerSensitivity.fromWireValue("nonsense").createGate() // BALANCED: 4 frames, 120 ms
        assertEquals(listOf(Decision.None, Decision.None, Decision.None), listOf(0L, 40L, 80L).map { gate.onFrame("A", it) })
        assertEquals(Decision.Accept("A"), gate.onFrame("A", 120))
        assertEquals(Decision.None, gate.onFrame("A", 160)) // locked
        // Two empty frames do not release the lock; a different barcode is accepted meanwhile.
        gate.onFrame(null, 200)
        gate.onFrame(" ", 240)
        assertEquals(listOf(Decision.None, Decision.None, Decision.None, Decision.Accept("B")), listOf(300L, 340L, 380L, 420L).map { gate.onFrame("B", it) })
        // B is released after 3 empty frames spanning 220 ms, then needs a full stable run again.
        listOf(500L, 600L, 720L).forEach { gate.onFrame(null, it) }
        val again = listOf(800L, 810L, 820L, 830L, 920L).map { gate.onFrame("B", it) }
        assertEquals(listOf(Decision.None, Decision.None, Decision.None, Decision.None, Decision.Accept("B")), again)
    }

    @Test
    fun variableWeightBarcodesGiveItemCodeAndKilograms() {
        assertEquals(VariableWeightBarcode("12345", 1.25), VariableWeightBarcodeParser.parse("2212345012503", " 22 "))
        assertNull(VariableWeightBarcodeParser.parse("2212345012503", "21")) // other prefix
        assertNull(VariableWeightBarcodeParser.parse("2212345000005", "22")) // zero weight
        assertNull(VariableWeightBarcodeParser.parse("2212345012504", "22")) // check digit
        assertNull(VariableWeightBarcodeParser.parse("5901234123457", "59")) // not a 2x prefix
    }

    @Test
    fun frameCentreMapsIntoTheFilledPreview() {
        // 640x480 filling 1080x1080: scale 2.25, left -180.
        assertEquals(MappedPoint(540f, 540f), RetailScanRegionMapper.centerCrop(320f, 240f, 640, 480, 1080, 1080))
        assertNull(RetailScanRegionMapper.centerCrop(1f, 1f, 640, 480, 0, 1080))
    }
}
