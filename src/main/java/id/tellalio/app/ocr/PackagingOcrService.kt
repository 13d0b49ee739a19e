/*
 * Reports OCR as unavailable: readCandidates calls the callback immediately with a failure holding
 * an UnsupportedOperationException, never producing a Result, and close does nothing.
 */
package id.tellalio.app.ocr

import android.content.Context
import java.io.Closeable

class PackagingOcrService(
    @Suppress("UNUSED_PARAMETER") context: Context
) : Closeable {

    data class Result(
        val rawText: String,
        val brandCandidates: List<String>,
        val productNameCandidates: List<String>,
        val recognizedLineCount: Int
    )

    fun readCandidates(
        filePath: String,
        callback: (kotlin.Result<Result>) -> Unit
    ) {
        callback(
            kotlin.Result.failure(
                UnsupportedOperationException("OCR tidak disertakan pada versi Release.")
            )
        )
    }

    override fun close() = Unit
}
