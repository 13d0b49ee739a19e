/*
 * Reads an uploaded table file into memory under size caps, decides whether it is CSV, XLS or
 * XLSX, and turns each sheet into string rows that PosCsvImporter inspects for headers and data.
 * inspect is the entry point: it buffers the bytes, picks a format from the leading bytes or else
 * from the file name and MIME type, and dispatches to one of three paths. XLS goes through the jxl
 * Workbook. XLSX is unzipped, and its workbook, relationship, shared-string, style and worksheet
 * XML parts are parsed by SAX handlers that keep their state in local variables. Sheets with
 * neither headers nor rows are dropped, and one sheet is suggested only when a single one clearly
 * scores best.
 */
package id.tellalio.app.export

import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import java.io.InputStream
import java.io.InputStreamReader
import java.util.zip.ZipInputStream
import javax.xml.parsers.SAXParserFactory
import jxl.Workbook
import kotlin.text.Charsets
import org.xml.sax.Attributes
import org.xml.sax.helpers.DefaultHandler

object PosFileImporter {
    /**
     * The three byte caps apply to the raw upload, to each decompressed zip entry, and to the
     * running sum of the zip entries that are kept.
     */
    private const val MAX_FILE_BYTES = 25 * 1024 * 1024
    private const val MAX_ENTRY_BYTES = 50 * 1024 * 1024
    private const val MAX_UNZIPPED_BYTES = 100L * 1024 * 1024
    /**
     * In readSheetRows, XLSX cells at column index 512 or higher are discarded, so a row holds at
     * most 512 cells.
     */
    private const val MAX_COLUMNS = 512
    /**
     * detectFormat compares the first eight bytes of the file against this signature to select XLS
     * whatever the file is named.
     */
    private val OLE_MAGIC = byteArrayOf(0xD0.toByte(), 0xCF.toByte(), 0x11, 0xE0.toByte(), 0xA1.toByte(), 0xB1.toByte(), 0x1A, 0xE1.toByte())

    data class Sheet(
        val name: String,
        val document: PosCsvImporter.Document,
    )

    /**
     * suggestedSheetIndex points into sheets and is null when no single sheet stands out.
     */
    data class Inspection(
        val format: String,
        val sheets: List<Sheet>,
        val suggestedSheetIndex: Int?,
    )

    fun inspect(
        input: InputStream,
        fileName: String?,
        mimeType: String?,
        maxRows: Int = 50000,
    ): Inspection {
        // The whole input is buffered because detection reads the leading bytes and each parser
        // then reads again from the start.
        val bytes = readLimited(input, MAX_FILE_BYTES, "File terlalu besar. Batas impor 25 MB.")
        if (bytes.isEmpty()) throw IllegalStateException("File kosong.")
        return when (detectFormat(bytes, fileName, mimeType)) {
            Format.CSV -> {
                // CSV bytes are decoded as UTF-8, and the whole file becomes one sheet named
                // "CSV".
                val document = PosCsvImporter.inspect(InputStreamReader(ByteArrayInputStream(bytes), Charsets.UTF_8), maxRows)
                Inspection(format = "CSV", sheets = listOf(Sheet("CSV", document)), suggestedSheetIndex = 0)
            }
            Format.XLS -> inspectXls(bytes, maxRows)
            Format.XLSX -> inspectXlsx(bytes, maxRows)
        }
    }

    private fun inspectXls(bytes: ByteArray, maxRows: Int): Inspection {
        val workbook = Workbook.getWorkbook(ByteArrayInputStream(bytes))
        return try {
            val sheets = workbook.sheets.mapIndexedNotNull { index, sheet ->
                val rowLimit = minOf(sheet.rows, maxRows + 16)
                val rows = ArrayList<List<String>>(rowLimit)
                for (rowIndex in 0 until rowLimit) {
                    rows.add(buildList<String> {
                        // Each row spans sheet.columns cells, so XLS rows are all the same width
                        // and null contents become empty strings.
                        for (column in 0 until sheet.columns) {
                            add(sheet.getCell(column, rowIndex).contents.orEmpty())
                        }
                    })
                }
                // The fallback uses the position before filtering, so a blank third sheet name
                // becomes "Sheet 3".
                val name = sheet.name.ifBlank { "Sheet ${index + 1}" }
                Sheet(name, PosCsvImporter.inspectRows(rows, maxRows))
            }.filter { it.document.headers.isNotEmpty() || it.document.rows.isNotEmpty() }
            // Unlike the XLSX path, this list may be empty, and suggestedSheet then returns null.
            Inspection(format = "XLS", sheets = sheets, suggestedSheetIndex = suggestedSheet(sheets))
        } finally {
            // The workbook is closed even when reading a sheet throws.
            workbook.close()
        }
    }

    private fun inspectXlsx(bytes: ByteArray, maxRows: Int): Inspection {
        // Shared strings and styles are read before any sheet because cell decoding needs both.
        val parts = unzipRelevant(bytes)
        val sharedStrings = parts["xl/sharedStrings.xml"]?.let(::readSharedStrings).orEmpty()
        // Without styles.xml, EMPTY makes applyZeroFormat return every value unchanged.
        val numberFormats = parts["xl/styles.xml"]?.let(::readNumberFormats) ?: NumberFormats.EMPTY
        val relationships = parts["xl/_rels/workbook.xml.rels"]?.let(::readRelationships).orEmpty()
        val workbookSheets = parts["xl/workbook.xml"]?.let(::readWorkbookSheets).orEmpty()
        if (workbookSheets.isEmpty()) {
            throw IllegalStateException("Workbook XLSX tidak memiliki lembar kerja yang dapat dibaca.")
        }

        val sheets = workbookSheets.mapNotNull { workbookSheet ->
            val target = relationships[workbookSheet.relationshipId] ?: return@mapNotNull null
            val path = resolveWorkbookTarget(target)
            val sheetXml = parts[path] ?: return@mapNotNull null
            val rows = readSheetRows(sheetXml, sharedStrings, numberFormats, maxRows + 16)
            Sheet(workbookSheet.name, PosCsvImporter.inspectRows(rows, maxRows))
        }.filter { it.document.headers.isNotEmpty() || it.document.rows.isNotEmpty() }

        if (sheets.isEmpty()) {
            throw IllegalStateException("Tidak ada lembar XLSX yang berisi tabel yang dapat dibaca.")
        }
        return Inspection(format = "XLSX", sheets = sheets, suggestedSheetIndex = suggestedSheet(sheets))
    }

    /**
     * With one sheet the answer is 0. Otherwise the top score must be at least 8 and held by
     * exactly one sheet: scores [3, 9] give 1, while [5, 12, 12] or [2, 7] give null.
     */
    private fun suggestedSheet(sheets: List<Sheet>): Int? {
        if (sheets.size == 1) return 0
        val scores = sheets.map { PosCsvImporter.documentScore(it.document) }
        val best = scores.maxOrNull() ?: return null
        if (best < 8 || scores.count { it == best } != 1) return null
        return scores.indexOf(best)
    }

    private fun detectFormat(bytes: ByteArray, fileName: String?, mimeType: String?): Format {
        // The lambda compares a prefix of the file with a signature, and it is false when the file
        // is shorter than that signature.
        val starts = { magic: ByteArray -> bytes.size >= magic.size && bytes.copyOfRange(0, magic.size).contentEquals(magic) }
        return when {
            // Content signatures are checked first, so a ZIP file named ".csv" is still handled as
            // XLSX.
            starts(OLE_MAGIC) -> Format.XLS
            bytes.size >= 4 && bytes[0] == 'P'.code.toByte() && bytes[1] == 'K'.code.toByte() -> Format.XLSX
            else -> {
                // A name with no dot gives "", and a null name gives null, so the decision then
                // falls to the MIME type.
                val extension = fileName?.substringAfterLast('.', "")?.lowercase()
                when {
                    extension == "xls" || mimeType == "application/vnd.ms-excel" -> Format.XLS
                    extension == "xlsx" || mimeType?.contains("spreadsheetml") == true -> Format.XLSX
                    extension in setOf("csv", "txt", "tsv") || mimeType?.startsWith("text/") == true -> Format.CSV
                    else -> throw IllegalStateException("Format file tidak dikenali. Gunakan CSV, XLS, atau XLSX yang tidak terenkripsi.")
                }
            }
        }
    }

    /**
     * Only the parts that inspectXlsx looks up are kept, and every other entry is skipped without
     * being read.
     */
    private fun unzipRelevant(bytes: ByteArray): Map<String, ByteArray> {
        val result = LinkedHashMap<String, ByteArray>()
        var total = 0L
        ZipInputStream(ByteArrayInputStream(bytes)).use { zip ->
            while (true) {
                val entry = zip.nextEntry ?: break
                // Leading slashes are removed and backslashes become forward slashes, so lookups
                // by "xl/..." keys match.
                val name = entry.name.trimStart('/').replace('\\', '/')
                val relevant = name == "xl/workbook.xml" ||
                    name == "xl/sharedStrings.xml" ||
                    name == "xl/styles.xml" ||
                    name == "xl/_rels/workbook.xml.rels" ||
                    (name.startsWith("xl/worksheets/") && name.endsWith(".xml"))
                if (relevant) {
                    // ZipInputStream signals end-of-stream at the end of the current entry, so
                    // this reads one entry only.
                    val value = readLimited(zip, MAX_ENTRY_BYTES, "Isi XLSX terlalu besar atau rusak.")
                    total += value.size
                    // Only kept entries count toward the total, and the check runs before the
                    // entry is stored.
                    if (total > MAX_UNZIPPED_BYTES) {
                        throw IllegalStateException("Isi XLSX terlalu besar atau tidak aman untuk dibuka.")
                    }
                    // If two entries normalise to the same name, the later one replaces the
                    // earlier.
                    result[name] = value
                }
                zip.closeEntry()
            }
        }
        return result
    }

    private fun readWorkbookSheets(xml: ByteArray): List<WorkbookSheet> {
        val sheets = ArrayList<WorkbookSheet>()
        parseXml(xml, object : DefaultHandler() {
            override fun startElement(uri: String?, localName: String?, qName: String?, attributes: Attributes) {
                if (elementName(localName, qName) != "sheet") return
                // The fallback number counts only sheets already accepted, so a skipped sheet does
                // not use up a number.
                val name = attribute(attributes, "name").ifBlank { "Sheet ${sheets.size + 1}" }
                // This also matches a prefixed attribute such as "r:id", because attribute
                // compares the part after the colon.
                val relationship = attribute(attributes, "id")
                if (relationship.isNotBlank()) sheets += WorkbookSheet(name, relationship)
            }
        })
        return sheets
    }

    private fun readRelationships(xml: ByteArray): Map<String, String> {
        val result = LinkedHashMap<String, String>()
        parseXml(xml, object : DefaultHandler() {
            override fun startElement(uri: String?, localName: String?, qName: String?, attributes: Attributes) {
                if (elementName(localName, qName) != "Relationship") return
                val id = attribute(attributes, "Id")
                val target = attribute(attributes, "Target")
                // Entries with a blank Id or Target are ignored, and a repeated Id keeps its last
                // Target.
                if (id.isNotBlank() && target.isNotBlank()) result[id] = target
            }
        })
        return result
    }

    /**
     * Each si element yields one string in document order, which is the index that "s" cells use.
     * All t text inside an si is joined, so rich-text runs form a single string.
     */
    private fun readSharedStrings(xml: ByteArray): List<String> {
        val result = ArrayList<String>()
        var inItem = false
        var inText = false
        var current = StringBuilder()
        parseXml(xml, object : DefaultHandler() {
            override fun startElement(uri: String?, localName: String?, qName: String?, attributes: Attributes) {
                when (elementName(localName, qName)) {
                    "si" -> {
                        inItem = true
                        current = StringBuilder()
                    }
                    "t" -> if (inItem) inText = true
                }
            }

            override fun characters(ch: CharArray, start: Int, length: Int) {
                // SAX may deliver one text node in several chunks, so text is appended rather than
                // assigned.
                if (inItem && inText) current.appendRange(ch, start, start + length)
            }

            override fun endElement(uri: String?, localName: String?, qName: String?) {
                when (elementName(localName, qName)) {
                    "t" -> inText = false
                    "si" -> {
                        result += current.toString()
                        inItem = false
                    }
                }
            }
        })
        return result
    }

    /**
     * customCodes maps numFmtId to formatCode. styleFormatIds lists the numFmtId of each xf inside
     * cellXfs in order, so a cell's s attribute indexes it. An xf outside cellXfs is ignored, and
     * an xf with no id gets 0.
     */
    private fun readNumberFormats(xml: ByteArray): NumberFormats {
        val custom = LinkedHashMap<Int, String>()
        val styleFormats = ArrayList<Int>()
        var inCellFormats = false
        parseXml(xml, object : DefaultHandler() {
            override fun startElement(uri: String?, localName: String?, qName: String?, attributes: Attributes) {
                when (elementName(localName, qName)) {
                    "numFmt" -> {
                        val id = attribute(attributes, "numFmtId").toIntOrNull() ?: return
                        custom[id] = attribute(attributes, "formatCode")
                    }
                    "cellXfs" -> inCellFormats = true
                    "xf" -> if (inCellFormats) {
                        styleFormats += attribute(attributes, "numFmtId").toIntOrNull() ?: 0
                    }
                }
            }

            override fun endElement(uri: String?, localName: String?, qName: String?) {
                if (elementName(localName, qName) == "cellXfs") inCellFormats = false
            }
        })
        return NumberFormats(styleFormats, custom)
    }

    /**
     * This is a SAX state machine: a c element resets the cell state, v or inline t text collects
     * into raw, and the end of c writes the decoded value into the current row at the cell's
     * column.
     */
    private fun readSheetRows(
        xml: ByteArray,
        sharedStrings: List<String>,
        numberFormats: NumberFormats,
        rowLimit: Int,
    ): List<List<String>> {
        val rows = ArrayList<List<String>>()
        var currentRow = ArrayList<String>()
        var inCell = false
        var inValue = false
        var inInlineText = false
        var cellType = ""
        var cellStyle = -1
        var cellColumn = 0
        var raw = StringBuilder()
        parseXml(xml, object : DefaultHandler() {
            override fun startElement(uri: String?, localName: String?, qName: String?, attributes: Attributes) {
                when (elementName(localName, qName)) {
                    "row" -> currentRow = ArrayList()
                    "c" -> {
                        inCell = true
                        cellType = attribute(attributes, "t")
                        cellStyle = attribute(attributes, "s").toIntOrNull() ?: -1
                        // A missing r attribute gives "", which columnIndex maps to column 0.
                        cellColumn = columnIndex(attribute(attributes, "r"))
                        raw = StringBuilder()
                    }
                    "v" -> if (inCell) inValue = true
                    "t" -> if (inCell && cellType == "inlineStr") inInlineText = true
                }
            }

            override fun characters(ch: CharArray, start: Int, length: Int) {
                if (inCell && (inValue || inInlineText)) raw.appendRange(ch, start, start + length)
            }

            override fun endElement(uri: String?, localName: String?, qName: String?) {
                when (elementName(localName, qName)) {
                    "v" -> inValue = false
                    "t" -> inInlineText = false
                    "c" -> {
                        // The row is padded with empty strings up to the cell's column so that
                        // skipped cells become gaps. For example, a first cell at C1 gives ["",
                        // "", value]. Padding stops at index 511.
                        while (currentRow.size <= cellColumn.coerceAtMost(MAX_COLUMNS - 1)) currentRow += ""
                        // Cells at column 512 or beyond still pad the row to 512 cells but store
                        // nothing.
                        if (cellColumn in 0 until MAX_COLUMNS) {
                            currentRow[cellColumn] = decodeCell(raw.toString(), cellType, cellStyle, sharedStrings, numberFormats)
                        }
                        inCell = false
                    }
                    "row" -> if (rows.size < rowLimit) rows += currentRow.toList()
                }
            }
        })
        return rows
    }

    private fun decodeCell(
        raw: String,
        type: String,
        style: Int,
        sharedStrings: List<String>,
        numberFormats: NumberFormats,
    ): String = when (type) {
        "s" -> raw.toIntOrNull()?.let(sharedStrings::getOrNull).orEmpty()
        "str", "inlineStr" -> raw
        "b" -> if (raw == "1") "TRUE" else "FALSE"
        else -> applyZeroFormat(raw, style, numberFormats)
    }

    /**
     * Integer values get zero padding when the cell's custom format is made only of zeros. With
     * format code "[Blue]00000;..." the first section loses its bracketed part, leaving "00000",
     * so raw "42" becomes "00042" and raw "7.9" becomes "00007". Built-in format ids that have no
     * custom code return the raw text.
     */
    private fun applyZeroFormat(raw: String, style: Int, numberFormats: NumberFormats): String {
        val formatId = numberFormats.styleFormatIds.getOrNull(style) ?: return raw
        val code = numberFormats.customCodes[formatId] ?: return raw
        val firstSection = code.substringBefore(';').trim()
        // This removes bracketed sections, double quotes and backslashes before the zeros-only
        // test.
        val withoutPlaceholders = Regex("""\[[^\]]*]|["\\]""").replace(firstSection, "")
        if (!Regex("0+").matches(withoutPlaceholders)) return raw
        val numeric = raw.substringBefore('.').toLongOrNull() ?: return raw
        return numeric.toString().padStart(withoutPlaceholders.length, '0')
    }

    // Converts the letter part of a cell reference (e.g. "AB12") to a zero-based column index.
    internal fun columnIndex(reference: String): Int {
        // Letters stop at the first non-letter. "AB12" gives 1*26+2 = 28, which becomes 27, and an
        // empty reference becomes 0.
        val letters = reference.takeWhile(Char::isLetter)
        return letters.fold(0) { value, char -> value * 26 + (char.uppercaseChar() - 'A' + 1) }.minus(1).coerceAtLeast(0)
    }

    private fun resolveWorkbookTarget(target: String): String {
        // Relative targets resolve against "xl/", and absolute ones lose their leading slash. For
        // example, "worksheets/sheet1.xml" becomes "xl/worksheets/sheet1.xml".
        val path = if (target.startsWith("/")) target.trimStart('/') else "xl/$target"
        val parts = ArrayList<String>()
        path.split('/').forEach { part ->
            when (part) {
                "", "." -> Unit
                ".." -> if (parts.isNotEmpty()) parts.removeAt(parts.lastIndex)
                else -> parts += part
            }
        }
        return parts.joinToString("/")
    }

    private fun parseXml(xml: ByteArray, handler: DefaultHandler) {
        val factory = SAXParserFactory.newInstance().apply {
            // Namespace awareness fills localName, which elementName prefers.
            isNamespaceAware = true
            // Workbook XML comes from user files; never resolve external entities.
            setFeature("http://xml.org/sax/features/external-general-entities", false)
            setFeature("http://xml.org/sax/features/external-parameter-entities", false)
        }
        factory.newSAXParser().parse(ByteArrayInputStream(xml), handler)
    }

    /**
     * The local name is used when present. Otherwise the prefix is stripped from the qualified
     * name, so "x:row" becomes "row".
     */
    internal fun elementName(localName: String?, qName: String?): String = localName
        ?.takeIf(String::isNotBlank)
        ?: qName.orEmpty().substringAfter(':')

    /**
     * The first attribute whose local name, qualified name or unprefixed qualified name matches is
     * returned. A missing attribute yields "".
     */
    internal fun attribute(attributes: Attributes, name: String): String {
        for (index in 0 until attributes.length) {
            if (attributes.getLocalName(index) == name || attributes.getQName(index) == name ||
                attributes.getQName(index).substringAfter(':') == name
            ) return attributes.getValue(index).orEmpty()
        }
        return ""
    }

    /**
     * The total is checked before each chunk is written, so reading stops once the limit is
     * passed, and a stream of exactly limit bytes is accepted.
     */
    private fun readLimited(input: InputStream, limit: Int, message: String): ByteArray {
        val buffer = ByteArrayOutputStream(minOf(limit, 65536))
        val chunk = ByteArray(16384)
        var total = 0
        while (true) {
            val count = input.read(chunk)
            if (count < 0) break
            total += count
            if (total > limit) throw IllegalStateException(message)
            buffer.write(chunk, 0, count)
        }
        return buffer.toByteArray()
    }

    private enum class Format { CSV, XLS, XLSX }
    private data class WorkbookSheet(val name: String, val relationshipId: String)
    /**
     * styleFormatIds is indexed by a cell's style number, and customCodes is keyed by format id.
     */
    internal data class NumberFormats(val styleFormatIds: List<Int>, val customCodes: Map<Int, String>) {
        companion object {
            val EMPTY = NumberFormats(emptyList(), emptyMap())
        }
    }
}
