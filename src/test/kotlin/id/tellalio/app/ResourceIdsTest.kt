/*
 * Checks that the R classes and the resource table the tests run on agree. Every int constant in
 * each nested R class is looked up by id, and its entry name and type must match the field name
 * and class name. Ids the table does not know are skipped, and the final assertion keeps the test
 * from passing when nothing was checked.
 */
package id.tellalio.app

import android.app.Application
import android.content.res.Resources
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config

/** The checked-in R.java and the table aapt builds from src/main/res must agree id by id. */
@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class ResourceIdsTest {
    @Test
    fun everyIdWithAResourceNamesThatResource() {
        val resources = RuntimeEnvironment.getApplication().resources
        var checked = 0
        for (type in R::class.java.declaredClasses) {
            for (field in type.declaredFields) {
                // Skips int[] fields, such as styleable arrays, which hold no single id.
                if (field.type != Int::class.javaPrimitiveType) continue
                val id = field.getInt(null)
                // A constant that names no resource, such as a styleable index, throws
                // NotFoundException here and is left out of the count.
                val entry = try {
                    resources.getResourceEntryName(id)
                } catch (_: Resources.NotFoundException) {
                    continue
                }
                // Style names keep their dots in the table (AppTheme.Starting ↔ AppTheme_Starting).
                assertEquals("${type.simpleName}.${field.name}", field.name, entry.replace('.', '_'))
                assertEquals(type.simpleName, resources.getResourceTypeName(id))
                checked++
            }
        }
        // Fails when every constant was skipped, which would otherwise pass without checking
        // anything.
        assertTrue(checked > 0)
    }
}
