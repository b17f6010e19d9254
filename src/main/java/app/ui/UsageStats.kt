/*
 * Keeps pick counts in nested maps in memory. record and compact set dirty and write clears it, so
 * the flag tells whether the counts changed since the last save. Saved data comes back one line at
 * a time through parseLine, which undoes the same escapes that write applies. When disabled,
 * record does nothing, while count, rank and write still work.
 */
package app.ui

import java.io.Writer

/**
 * Pick counts by namespace and key, e.g. ("h:ni hao", "你好"), ("p:你", "好"), ("qp", word). Saved
 * as usage.tsv lines "namespace<TAB>key<TAB>count" with backslash escapes.
 */
class UsageStats {
    val map = HashMap<String, HashMap<String, Int>>()
    /** Counts changed since the last write. */
    var dirty = false
    private var enabled = true

    /** Off while typing in fields that must not be learned from. */
    fun enable(on: Boolean) {
        enabled = on
    }

    fun count(namespace: String, key: String): Int = map[namespace]?.get(key) ?: 0

    fun record(namespace: String, key: String) {
        if (!enabled) return
        val counts = map.getOrPut(namespace) { HashMap() }
        counts[key] = (counts[key] ?: 0) + 1
        dirty = true
    }

    /** [items] by descending count of their keys; equal counts keep their order. */
    fun <T> rank(namespace: String, items: List<T>, key: (T) -> String): List<T> {
        val counts = map[namespace] ?: return items
        // Keys never recorded rank as 0, after every recorded one.
        return items.sortedByDescending { counts[key(it)] ?: 0 }
    }

    /** Keeps the [LIMIT] most used keys of each namespace. */
    fun compact() {
        for (counts in map.values) {
            if (counts.size <= LIMIT) continue
            // Ties at the cut are decided by the hash map's iteration order.
            val keep = counts.entries.sortedByDescending { it.value }.take(LIMIT).map { it.key }.toSet()
            counts.keys.retainAll(keep)
            dirty = true
        }
    }

    /** Reads one line written by [write]; a malformed line throws. */
    fun parseLine(line: String) {
        val parts = line.split('\t')
        require(parts.size == 3) { "bad usage line" }
        // toInt throws on a non-numeric count; a repeated key keeps the later count.
        map.getOrPut(unescape(parts[0])) { HashMap() }[unescape(parts[1])] = parts[2].toInt()
    }

    fun write(out: Writer) {
        for ((namespace, counts) in map) {
            // Escaping stops a tab or newline inside a name from breaking the three-field line.
            for ((key, n) in counts) out.write(escape(namespace) + "\t" + escape(key) + "\t" + n + "\n")
        }
        out.flush()
        // Cleared only after flush returns, so a failed write leaves dirty set.
        dirty = false
    }

    companion object {
        const val LIMIT = 500

        fun escape(s: String): String {
            val sb = StringBuilder(s.length)
            for (ch in s) {
                when (ch) {
                    '\\' -> sb.append("\\\\")
                    '\t' -> sb.append("\\t")
                    '\n' -> sb.append("\\n")
                    '\r' -> sb.append("\\r")
                    ' ' -> sb.append("\\s")
                    else -> sb.append(ch)
                }
            }
            return sb.toString()
        }

        fun unescape(s: String): String {
            val sb = StringBuilder(s.length)
            var i = 0
            while (i < s.length) {
                val ch = s[i++]
                // A lone backslash at the end is kept as it is.
                if (ch != '\\' || i == s.length) {
                    sb.append(ch)
                    continue
                }
                when (val next = s[i++]) {
                    't' -> sb.append('\t')
                    'n' -> sb.append('\n')
                    'r' -> sb.append('\r')
                    's' -> sb.append(' ')
                    else -> sb.append(next)
                }
            }
            return sb.toString()
        }
    }
}

/** Debug log of the keys handled and the resulting state. */
object UsageLog {
    fun log(message: String) {
        android.util.Log.d("FanYun", message)
    }
}
