/*
 * Fetches product data for one barcode from the Open Food Facts v3 product API and maps the HTTP
 * outcome to a LookupResult. A 404 becomes NotFound, while 429 and 503 become a retryable Error. A
 * 2xx body is parsed, and any other status becomes an Error that is retryable only for 5xx. Any
 * exception, parsing included, becomes a retryable Error, and the connection is disconnected on
 * every path.
 */
package id.tellalio.app.lookup

import id.tellalio.app.BuildConfig
import java.net.HttpURLConnection
import java.net.URL
import java.net.URLEncoder
import org.json.JSONObject

class OpenFoodFactsProvider : ProductLookupProvider {

    override val id = "open_food_facts"

    override val displayName = "Open Food Facts"

    override val requiresNetwork = true

    override val dataLicense = "ODbL-1.0"

    /**
     * This is the spacing, in milliseconds, that the provider declares between requests: 4_100 is
     * just over four seconds.
     */
    override val minimumIntervalMs: Long = 4_100

    override fun lookup(barcode: String): LookupResult {
        // Encoding keeps reserved characters in the barcode from altering the path or query. The
        // fields parameter narrows the response to the listed fields.
        val encodedBarcode = URLEncoder.encode(barcode, Charsets.UTF_8.name())
        val url = URL(
            "${BuildConfig.OPEN_FOOD_FACTS_BASE_URL}/api/v3/product/" +
                "$encodedBarcode.json?fields=code,product_name,brands,quantity,categories"
        )

        val connection = (url.openConnection() as HttpURLConnection).apply {
            requestMethod = "GET"
            connectTimeout = 4_000
            readTimeout = 5_000
            setRequestProperty("Accept", "application/json")
            setRequestProperty(
                "User-Agent",
                BuildConfig.OPEN_FOOD_FACTS_USER_AGENT
            )
        }

        return try {
            // Reading responseCode sends the request, so connection and timeout failures are
            // thrown here and caught below.
            when (val statusCode = connection.responseCode) {
                HttpURLConnection.HTTP_NOT_FOUND -> LookupResult.NotFound(barcode, displayName)

                // Both statuses are treated as rate limiting, and the message says the data can
                // still be saved and checked later.
                HttpURLConnection.HTTP_UNAVAILABLE,
                429 -> LookupResult.Error(
                    barcode = barcode,
                    source = displayName,
                    message = "Provider sedang membatasi permintaan. Data tetap bisa disimpan dan diperiksa nanti.",
                    retryable = true
                )

                in 200..299 -> {
                    // The whole body is read into memory before it is parsed.
                    val response = connection.inputStream.bufferedReader().use { reader ->
                        reader.readText()
                    }
                    parse(barcode, response)
                }

                else -> LookupResult.Error(
                    barcode = barcode,
                    source = displayName,
                    message = "HTTP $statusCode",
                    retryable = statusCode >= 500
                )
            }
        } catch (error: Exception) {
            // parse runs inside the try, so malformed JSON also ends up here as a retryable Error.
            LookupResult.Error(
                barcode = barcode,
                source = displayName,
                message = error.message ?: "Tidak dapat menghubungi provider",
                retryable = true
            )
        } finally {
            connection.disconnect()
        }
    }

    private fun parse(barcode: String, json: String): LookupResult {
        // A response with no product object counts as NotFound, not as an Error.
        val product = JSONObject(json).optJSONObject("product")
            ?: return LookupResult.NotFound(barcode, displayName)

        // A product with no usable name counts as NotFound even if other fields are present.
        val productName = product.optString("product_name")
            .clean()
            ?: return LookupResult.NotFound(barcode, displayName)
        val brands = product.optString("brands").clean()
        val classified = BrandManufacturerClassifier.classify(brands)

        return LookupResult.Found(
            barcode = barcode,
            name = productName,
            brand = classified.brand,
            manufacturer = classified.manufacturer,
            variant = product.optString("quantity").clean(),
            category = product.optString("categories").clean(),
            source = displayName,
            sourceLicense = dataLicense,
            confidence = "community-data"
        )
    }

    /**
     * org.json's optString returns the text null for a JSON null value and an empty string for a
     * missing key, so both are mapped to Kotlin null here.
     */
    private fun String?.clean(): String? =
        this?.trim()
            ?.takeIf { it.isNotEmpty() && it != "null" }
}
