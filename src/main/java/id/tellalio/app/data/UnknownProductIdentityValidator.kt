/*
 * Trims the name and brand and treats blank input as absent. It returns Indonesian error messages
 * when the name is missing, or when no brand is given and the product is not marked brandless.
 */
package id.tellalio.app.data

object UnknownProductIdentityValidator {
    data class Result(
        val name: String?,
        val brand: String?,
        val nameError: String? = null,
        val brandError: String? = null,
    ) {
        val isValid: Boolean get() = nameError == null && brandError == null && name != null
    }

    fun validate(name: String?, brand: String?, explicitlyBrandless: Boolean): Result {
        val cleanName = name?.trim()?.takeIf { it.isNotBlank() }
        val cleanBrand = brand?.trim()?.takeIf { it.isNotBlank() }
        val nameError = if (cleanName == null) "Nama barang wajib diisi sebelum melanjutkan scan" else null
        val brandError = if (!explicitlyBrandless && cleanBrand == null) "Isi merek atau pilih Produk tanpa merek" else null
        // A brandless choice drops any typed brand, so "  Acme " with explicitlyBrandless true
        // gives brand null and no error.
        return Result(cleanName, if (explicitlyBrandless) null else cleanBrand, nameError, brandError)
    }
}
