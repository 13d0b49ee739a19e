/*
 * Turns CSV text, or rows already split from a spreadsheet, into a Document, then turns that
 * Document's rows into catalog rows or stocktake rows. inspect reads the whole reader, detects the
 * delimiter, splits each line with parseLine and hands the rows to inspectRows. inspectRows picks
 * the header row by score and suggests a ColumnMapping from the header alias sets. A caller may
 * pass that mapping, or its own, to parseCatalog or parseStocktake; parse chains inspect and
 * parseStocktake. The object keeps no mutable state, only the alias sets.
 */
package id.tellalio.app.export

import id.tellalio.app.data.PosCatalogImportRow
import id.tellalio.app.data.PosImportPurpose
import id.tellalio.app.lookup.PosInventoryImportRow

import java.io.BufferedReader
import java.io.Reader

object PosCsvImporter {
    /**
     * Aliases are compared with headers after normalizeHeader, so "Kode Barcode" matches
     * "kodebarcode". "datakodebarang" is in both the barcode and item code sets, so one column can
     * fill both fields.
     */
    private val BARCODE_HEADERS = setOf("barcode", "kodebarcode", "kodebatang", "ean", "ean13", "upc", "datakodebarang")
    private val QUANTITY_HEADERS = setOf(
        "stok",
        "stock",
        "qty",
        "quantity",
        "jumlah",
        "saldo",
        "systemquantity",
        "stoksistem",
        "stokawal",
        "datastok",
    )
    private val ITEM_CODE_HEADERS = setOf("kodeitem", "itemcode", "kodebarang", "sku", "kode", "datakodebarang")
    private val EXTERNAL_ID_HEADERS = setOf("idpos", "posid", "externalposid", "productid", "idbarang")
    private val UNIT_HEADERS = setOf("satuan", "unit", "unitcode", "satuandasar")
    private val NAME_HEADERS = setOf("nama", "namabarang", "namaitem", "productname", "itemname", "barang", "datanamabarang")
    private val BRAND_HEADERS = setOf("merek", "merk", "brand")
    private val MANUFACTURER_HEADERS = setOf("produsen", "manufacturer", "pabrikan")
    private val CATEGORY_HEADERS = setOf("kategori", "category", "kelompok", "jenis")

    /**
     * Each field is a column index into Document.headers and each row; -1 means unmapped, and
     * cleanAt then yields null for that field.
     */
    data class ColumnMapping(
        val barcode: Int = -1,
        val itemCode: Int = -1,
        val quantity: Int = -1,
        val name: Int = -1,
        val brand: Int = -1,
        val manufacturer: Int = -1,
        val category: Int = -1,
        val unit: Int = -1,
        val externalId: Int = -1,
    )

    /**
     * headerRowNumber is 1-based; rows excludes the header, everything above it and blank rows,
     * and is capped at the row limit.
     */
    data class Document(
        val headers: List<String>,
        val rows: List<List<String>>,
        val headerRowNumber: Int,
        val delimiter: Char,
        val sourceLabel: String,
        val suggestedMapping: ColumnMapping,
        val truncated: Boolean = false,
    )

    data class Result(
        val rows: List<PosInventoryImportRow>,
        val skippedRows: Int,
        val truncated: Boolean = false,
        val message: String? = null,
        val document: Document? = null,
        val mapping: ColumnMapping? = null,
    )

    data class CatalogResult(
        val rows: List<PosCatalogImportRow>,
        val skippedRows: Int,
        val truncated: Boolean = false,
        val message: String? = null,
        val document: Document,
        val mapping: ColumnMapping,
    )

    /**
     * The whole input is read into memory; maxRows only caps the rows kept, clamped to 1..100000.
     * Each physical line is split on its own.
     */
    fun inspect(reader: Reader, maxRows: Int = 50_000): Document {
        val safeLimit = maxRows.coerceIn(1, 100_000)
        val lines = reader.buffered().readLines()
        // With no lines, every mapping index is -1, so either parse method returns its "choose
        // columns" message.
        if (lines.isEmpty()) return Document(emptyList(), emptyList(), 0, ',', "CSV", ColumnMapping())
        val delimiter = detectDelimiter(lines.take(12))
        val parsedLines = lines.mapIndexed { index, rawLine ->
            val line = if (index == 0) rawLine.removePrefix("\uFEFF") else rawLine
            parseLine(line, delimiter)
        }
        return inspectRows(parsedLines, safeLimit, delimiter)
    }

    fun inspectRows(
        parsed: List<List<String>>,
        maxRows: Int = 50_000,
        delimiter: Char = '\u0000',
    ): Document {
        val safeLimit = maxRows.coerceIn(1, 100_000)
        if (parsed.isEmpty()) return Document(emptyList(), emptyList(), 0, delimiter, "Spreadsheet", ColumnMapping())
        // The header row is the best-scoring of the first 15 rows; ties go to the widest row.
        val headerIndex = parsed.take(15).indices.maxWithOrNull(
            compareBy<Int> { headerScore(parsed[it]) }.thenBy { parsed[it].size },
        ) ?: 0
        val headers = parsed.getOrNull(headerIndex).orEmpty().map { it.trim() }
        // Blank rows are dropped before the limit is applied, so they never count toward
        // truncation.
        val rows = parsed.drop(headerIndex + 1).filter { row ->
            row.any { it.isNotBlank() }
        }
        return Document(
            headers = headers,
            rows = rows.take(safeLimit),
            headerRowNumber = headerIndex + 1,
            delimiter = delimiter,
            sourceLabel = detectSource(headers),
            suggestedMapping = suggestMapping(headers),
            truncated = rows.size > safeLimit,
        )
    }

    /**
     * Uses the same weights as headerScore, so documents can be compared by which key columns were
     * recognised.
     */
    fun documentScore(document: Document): Int = mappingScore(document.suggestedMapping)

    /**
     * Weights are barcode 8, item code 5, quantity 5, name 3 and unit 1, for a maximum of 22;
     * brand, manufacturer, category and external id add nothing.
     */
    fun mappingScore(mapping: ColumnMapping): Int {
        var score = 0
        if (mapping.barcode >= 0) score += 8
        if (mapping.itemCode >= 0) score += 5
        if (mapping.quantity >= 0) score += 5
        if (mapping.name >= 0) score += 3
        if (mapping.unit >= 0) score += 1
        return score
    }

    fun parseCatalog(document: Document, mapping: ColumnMapping = document.suggestedMapping): CatalogResult {
        // Both required indices must fall within the header range; -1 or a stale index from
        // another document fails here.
        if (mapping.barcode !in document.headers.indices || mapping.itemCode !in document.headers.indices) {
            return CatalogResult(
                rows = emptyList(),
                skippedRows = 0,
                truncated = document.truncated,
                message = "Pilih kolom barcode dan kode item untuk impor katalog.",
                document = document,
                mapping = mapping,
            )
        }
        val rows = mutableListOf<PosCatalogImportRow>()
        // Barcodes are deduplicated case-sensitively, while item codes are lowercased first, so
        // "A1" and "a1" clash.
        val seenBarcodes = HashSet<String>()
        val seenItemCodes = HashSet<String>()
        var skipped = 0
        document.rows.forEach { row ->
            val barcode = cleanAt(row, mapping.barcode).orEmpty()
            val itemCode = cleanAt(row, mapping.itemCode).orEmpty()
            // Because of short-circuiting, a row rejected for a blank or repeated barcode does not
            // reserve its item code. Example: with rows (111, X) and (111, Y), the second row is
            // skipped and Y stays free for a later row.
            if (barcode.isBlank() || itemCode.isBlank() || !seenBarcodes.add(barcode) || !seenItemCodes.add(itemCode.lowercase())) {
                skipped += 1
            } else rows += PosCatalogImportRow(
                barcode = barcode,
                itemCode = itemCode,
                name = cleanAt(row, mapping.name),
                brand = cleanAt(row, mapping.brand),
                manufacturer = cleanAt(row, mapping.manufacturer),
                category = cleanAt(row, mapping.category),
                unit = cleanAt(row, mapping.unit),
                externalPosId = cleanAt(row, mapping.externalId),
            )
        }
        return CatalogResult(
            rows = rows,
            skippedRows = skipped,
            truncated = document.truncated,
            message = when {
                // When truncated, the rows are still returned and only the message reports it.
                document.truncated -> "File melebihi batas baris sehingga impor katalog tidak dijalankan."
                skipped > 0 -> "$skipped baris kosong, barcode ganda, atau kode item ganda tidak aman untuk digabung. Perbaiki file dahulu."
                else -> null
            },
            document = document,
            mapping = mapping,
        )
    }

    fun parseStocktake(document: Document, mapping: ColumnMapping = document.suggestedMapping): Result {
        // A missing barcode or quantity column returns no rows and zero skipped rows.
        if (mapping.barcode !in document.headers.indices || mapping.quantity !in document.headers.indices) {
            return Result(emptyList(), 0, document.truncated, "Pilih kolom barcode dan stok/qty untuk impor stok opname.", document, mapping)
        }
        val rows = mutableListOf<PosInventoryImportRow>()
        val seenBarcodes = HashSet<String>()
        var skipped = 0
        document.rows.forEach { row ->
            val barcode = cleanAt(row, mapping.barcode).orEmpty()
            // Quantity is read from the raw cell rather than through cleanAt, and is parsed by
            // parseNumber.
            val quantity = parseNumber(row.getOrNull(mapping.quantity).orEmpty())
            // Zero is accepted and negatives are rejected. An invalid quantity does not reserve
            // the barcode, so a later valid row with that barcode is still kept.
            if (barcode.isBlank() || quantity == null || quantity < 0.0 || !seenBarcodes.add(barcode)) skipped++
            else {
                rows += PosInventoryImportRow(
                    barcode = barcode,
                    systemQuantity = quantity,
                    itemCode = cleanAt(row, mapping.itemCode),
                    externalPosId = cleanAt(row, mapping.externalId),
                    unit = cleanAt(row, mapping.unit),
                    name = cleanAt(row, mapping.name),
                    brand = cleanAt(row, mapping.brand),
                    manufacturer = cleanAt(row, mapping.manufacturer),
                    category = cleanAt(row, mapping.category),
                )
            }
        }
        return Result(
            rows = rows,
            skippedRows = skipped,
            truncated = document.truncated,
            message = when {
                document.truncated -> "File melebihi batas baris sehingga snapshot stok tidak diganti."
                skipped > 0 -> "$skipped baris memiliki barcode/jumlah tidak valid atau barcode ganda."
                else -> null
            },
            document = document,
            mapping = mapping,
        )
    }

    fun parse(reader: Reader, maxRows: Int = 50_000): Result = parseStocktake(inspect(reader, maxRows))

    /**
     * Checks only the suggested mapping, not a mapping the caller chose.
     */
    fun requiredColumnsPresent(purpose: PosImportPurpose, document: Document): Boolean = when (purpose) {
        PosImportPurpose.CATALOG -> document.suggestedMapping.barcode >= 0 && document.suggestedMapping.itemCode >= 0
        PosImportPurpose.STOCKTAKE -> document.suggestedMapping.barcode >= 0 && document.suggestedMapping.quantity >= 0
    }

    /**
     * Each field takes the first header matching its alias set, and several fields may point at
     * the same column.
     */
    private fun suggestMapping(headers: List<String>): ColumnMapping {
        val normalized = headers.map(::normalizeHeader)
        return ColumnMapping(
            barcode = findHeader(normalized, BARCODE_HEADERS),
            itemCode = findHeader(normalized, ITEM_CODE_HEADERS),
            quantity = findHeader(normalized, QUANTITY_HEADERS),
            name = findHeader(normalized, NAME_HEADERS),
            brand = findHeader(normalized, BRAND_HEADERS),
            manufacturer = findHeader(normalized, MANUFACTURER_HEADERS),
            category = findHeader(normalized, CATEGORY_HEADERS),
            unit = findHeader(normalized, UNIT_HEADERS),
            externalId = findHeader(normalized, EXTERNAL_ID_HEADERS),
        )
    }

    /**
     * Example: the row [Barcode, Nama, Qty] scores 8+3+5=16, while a title row such as [Laporan
     * Stok] scores 0.
     */
    private fun headerScore(row: List<String>): Int {
        val normalized = row.map(::normalizeHeader)
        var score = 0
        if (findHeader(normalized, BARCODE_HEADERS) >= 0) score += 8
        if (findHeader(normalized, ITEM_CODE_HEADERS) >= 0) score += 5
        if (findHeader(normalized, QUANTITY_HEADERS) >= 0) score += 5
        if (findHeader(normalized, NAME_HEADERS) >= 0) score += 3
        if (findHeader(normalized, UNIT_HEADERS) >= 0) score += 1
        return score
    }

    private fun detectSource(headers: List<String>): String {
        val names = headers.map(::normalizeHeader).toSet()
        // The 24-column test must come first, because a narrower file with the same three headers
        // falls through to the plain label.
        if (setOf("kodeitem", "kodebarcode", "namaitem").all { it in names } && headers.size >= 24) return "iPos 5"
        if (setOf("kodeitem", "kodebarcode", "namaitem").all { it in names }) return "iPos"
        if (names.any { it.startsWith("datakodebarang") }) return "Kasir Pintar"
        return "CSV umum"
    }

    /**
     * Returns null for an out-of-range or -1 index, or for a cell that is blank after trimming and
     * after one pair of surrounding quotes is removed.
     */
    private fun cleanAt(row: List<String>, index: Int): String? = row.getOrNull(index)
        ?.trim()
        ?.removeSurrounding("\"")
        ?.takeIf { it.isNotBlank() }

    private fun detectDelimiter(lines: List<String>): Char =
        listOf(',', ';', '\t').maxBy { candidate -> lines.sumOf { countOutsideQuotes(it, candidate) } }

    private fun countOutsideQuotes(line: String, delimiter: Char): Int {
        var count = 0
        var quoted = false
        var index = 0
        while (index < line.length) {
            val char = line[index]
            if (char == '"') {
                // Inside quotes, a doubled quote is an escaped quote, so it is skipped without
                // closing the field.
                if (quoted && index + 1 < line.length && line[index + 1] == '"') index++
                else quoted = !quoted
            } else if (char == delimiter && !quoted) count++
            index++
        }
        return count
    }

    /**
     * Quotes only toggle quoting and are not copied into the field, except a doubled quote inside
     * quotes, which yields one quote. Example: a,"b,c","""" splits into a, b,c and ".
     */
    private fun parseLine(line: String, delimiter: Char): List<String> {
        val out = mutableListOf<String>()
        val field = StringBuilder()
        var quoted = false
        var index = 0
        while (index < line.length) {
            val char = line[index]
            when {
                char == '"' && quoted && index + 1 < line.length && line[index + 1] == '"' -> {
                    field.append('"')
                    index++
                }
                char == '"' -> quoted = !quoted
                char == delimiter && !quoted -> {
                    out += field.toString(); field.setLength(0)
                }
                else -> field.append(char)
            }
            index++
        }
        // The last field is always added, so n delimiters give n+1 fields, and "a," gives ["a",
        // ""].
        out += field.toString()
        return out
    }

    // The separator that appears last is taken as the decimal separator.
    private fun parseNumber(value: String): Double? {
        // Examples: "1.234,5" gives 1234.5, "1,234.5" gives 1234.5, and "12,5" gives 12.5. With
        // only dots, "1.234" stays 1.234, and "1 000" gives 1000 because spaces are removed.
        var clean = value.trim().replace(" ", "")
        if (clean.isEmpty()) return null
        if ("," in clean && "." in clean) clean = if (clean.lastIndexOf(',') > clean.lastIndexOf('.')) {
            clean.replace(".", "").replace(',', '.')
        } else clean.replace(",", "")
        else if ("," in clean) clean = clean.replace(',', '.')
        return clean.toDoubleOrNull()
    }

    private fun normalizeHeader(value: String): String =
        value.removePrefix("\uFEFF").trim().lowercase().replace(Regex("[^a-z0-9]+"), "")

    private fun findHeader(headers: List<String>, aliases: Set<String>): Int =
        headers.indexOfFirst { it in aliases }
}
