/*
 * Writes an ExportTable as UTF-8 CSV with a byte-order mark, ignoring cell kinds and quoting every
 * field.
 */
package id.tellalio.app.export

import java.io.OutputStream
import java.io.OutputStreamWriter

object CsvWriter {
    fun write(table: ExportTable, output: OutputStream) {
        OutputStreamWriter(output, Charsets.UTF_8).use { writer ->
            writer.write('\uFEFF'.code)
            writer.append(table.headers.joinToString(",") { escape(it) }).append('\n')
            table.rows.forEach { row -> writer.append(row.joinToString(",") { escape(it.value) }).append('\n') }
        }
    }

    /**
     * CR and CRLF become LF and quotes double, so a"b becomes "a""b".
     */
    private fun escape(value: String): String = '"' + value.replace("\r\n", "\n").replace('\r', '\n').replace("\"", "\"\"") + '"'
}
