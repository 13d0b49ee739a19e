/*
 * Checks the store screen under Robolectric in two flows: renaming the store and reading the new
 * name back from the store repository, and inviting staff by QR code, joining from a second
 * installation and revoking it from the owner's. The second installation is made by moving the
 * catalog_api folder out of noBackupFilesDir before opening the screen again, then putting the
 * owner's folder back. Views and dialogs are found by the text they show, taken from string
 * resources.
 */
package id.tellalio.app.ui

import android.app.AlertDialog
import android.graphics.Bitmap
import android.graphics.drawable.BitmapDrawable
import android.widget.EditText
import android.widget.ImageView
import com.google.zxing.BinaryBitmap
import com.google.zxing.RGBLuminanceSource
import com.google.zxing.common.HybridBinarizer
import com.google.zxing.qrcode.QRCodeReader
import id.tellalio.app.R
import id.tellalio.app.allViews
import id.tellalio.app.app
import id.tellalio.app.ok
import id.tellalio.app.registerOwner
import id.tellalio.app.settle
import id.tellalio.app.waitUntil
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowAlertDialog
import java.io.File

@RunWith(RobolectricTestRunner::class)
class StoreActivityTest {
    private fun openStore(): StoreActivity = Robolectric.buildActivity(StoreActivity::class.java).setup().get()

    private fun StoreActivity.root() = window.decorView

    @Test
    fun renamedStoreShowsItsNewName() {
        registerOwner()
        val store = openStore()
        // The synced message must be shown before the rename button is used.
        waitUntil("store loaded") { store.getString(R.string.store_synced) in texts(store.root()) }
        click(store.root(), store.getString(R.string.store_rename_button))
        latestDialogView().allViews().filterIsInstance<EditText>().single().setText("Warung Sinar Baru")
        click(latestDialogView(), store.getString(R.string.save))
        waitUntil("new name shown") { "Warung Sinar Baru" in texts(store.root()) }
        // The new name must also come back from the store, not only from the screen.
        assertEquals("Warung Sinar Baru", ok { app.storeRepository.refreshStore(it) }.name)
    }

    @Test
    fun staffInviteJoinsAnotherInstallationWhichTheOwnerRevokes() {
        registerOwner()
        val owner = openStore()
        waitUntil("store loaded") { owner.getString(R.string.store_synced) in texts(owner.root()) }
        click(owner.root(), owner.getString(R.string.store_add_invite))
        click(latestDialogView(), owner.getString(R.string.invite_staff))
        waitUntil("invite ready") { owner.getString(R.string.invite_ready_title) in texts(latestDialogView()) }
        val qr = latestDialogView().allViews().filterIsInstance<ImageView>().single { it.contentDescription == owner.getString(R.string.invite_qr_content_description) }
        // The QR image is decoded, and the same code must be shown as text in the dialog, since
        // the staff side types that text.
        val code = decodeQr((qr.drawable as BitmapDrawable).bitmap)
        assertTrue(code in texts(latestDialogView()))

        // The second installation: this app with a fresh installation identity.
        val identity = File(app.noBackupFilesDir, "catalog_api")
        val ownerIdentity = File(app.cacheDir, "owner_identity")
        settle()
        // check throws IllegalStateException if the folder cannot be moved, ending the test before
        // the staff part runs with the owner's identity.
        check(identity.renameTo(ownerIdentity))
        val staff = openStore()
        click(staff.root(), staff.getString(R.string.store_enter_invite))
        latestDialogView().allViews().filterIsInstance<EditText>().single().setText(code)
        click(latestDialogView(), staff.getString(R.string.join_button))
        val staffAccess = staff.getString(R.string.store_current_access, staff.getString(R.string.role_staff))
        waitUntil("joined as staff") { texts(staff.root()).containsAll(listOf(staffAccess, staff.getString(R.string.store_synced))) }
        settle()

        // The staff identity is deleted and the owner's moved back, so the next screen acts as the
        // owner again.
        check(identity.deleteRecursively() && ownerIdentity.renameTo(identity))
        val again = openStore()
        val revoke = again.getString(R.string.store_revoke_action)
        waitUntil("staff phone listed") { revoke in texts(again.root()) }
        click(again.root(), revoke)
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        val thisDevice = again.getString(R.string.store_device_this)
        // Done once no revoke action is left and some text carries the this-device label.
        waitUntil("staff phone gone") { texts(again.root()).let { t -> revoke !in t && t.any { thisDevice in it } } }
        // Only one device remains, and it is this installation.
        assertEquals(listOf(true), ok { app.storeRepository.devices(it) }.map { it.thisDevice })
    }

    private fun decodeQr(bitmap: Bitmap): String {
        // Copies every ARGB pixel row by row, with the bitmap width as the stride.
        val pixels = IntArray(bitmap.width * bitmap.height).also { bitmap.getPixels(it, 0, bitmap.width, 0, 0, bitmap.width, bitmap.height) }
        // QRCodeReader throws NotFoundException when it finds no QR code, which fails the test.
        return QRCodeReader().decode(BinaryBitmap(HybridBinarizer(RGBLuminanceSource(bitmap.width, bitmap.height, pixels)))).text
    }
}
