/*
 * Holds a wubi code table as two parallel lists, where words[i] belongs to codes[i], and reads it
 * from tab- or space-separated lines.
 */
package app.ui

import java.io.BufferedReader

/** Wubi code table: [codes] ascending, [words] of each code in its order. */
class CodeTable(val codes: List<String>, val words: List<List<String>>)

object CodeTableParser {
    /** Reads wubi86.tsv lines "code<TAB>word word ...". */
    @JvmStatic
    fun parse(reader: BufferedReader): CodeTable {
        val codes = ArrayList<String>()
        val words = ArrayList<List<String>>()
        reader.forEachLine { line ->
            val parts = line.split('\t', ' ').filter { it.isNotEmpty() }
            // A code with no word is skipped; lines keep their file order and are not sorted here.
            if (parts.size >= 2) {
                codes.add(parts[0])
                words.add(parts.subList(1, parts.size))
            }
        }
        return CodeTable(codes, words)
    }
}
