package id.tellalio.app.util

import android.app.Application
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class ExportStorageTest {
    @Test
    fun savesUnderDownloadsWithTheExtensionAndRemovesAFailedFile() {
        val context = RuntimeEnvironment.getApplication()
        val saved = ExportStorage.save(context, "Stok Opname", "opname", "application/vnd.ms-excel") { it.write(1) }
        assertEquals("Download/TellaLio/Stok Opname", saved.relativeFolder)
        val resolver = shadowOf(context.contentResolver)
        assertEquals("opname.xls", resolver.insertStatements.single().contentValues.getAsString("_display_name"))
        assertEquals(0, resolver.updateStatements.single().contentValues.getAsInteger("is_pending"))

        assertThrows(IllegalStateException::class.java) {
            ExportStorage.save(context, "backup", "b.zip", "application/zip") { error("disk full") }
        }
        assertEquals("b.zip", resolver.insertStatements.last().contentValues.getAsString("_display_name"))
        assertEquals(1, resolver.deleteStatements.size) // the partial entry of the failed save
    }
}
