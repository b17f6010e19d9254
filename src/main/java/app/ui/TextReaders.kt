/*
 * Parsers for two text inputs: a release record compared against the built-in version, and a
 * word-frequency list built into a prefix index.
 */
package app.ui

import org.json.JSONObject
import java.io.BufferedReader

/** Version name of this build; version.json must name a higher one to offer an update. */
private const val APP_VERSION = "1.0.0"

/**
 * Reads version.json ({"version": "1.2.0", "url": ..., "notes": ...}). Returns the release only
 * when its version is higher than [APP_VERSION] and it names a url, null otherwise.
 */
fun parseVersion(json: JSONObject): VersionInfo? {
    val version = json.optString("version").trim()
    val url = json.optString("url").trim()
    if (version.isEmpty() || url.isEmpty()) return null
    // Non-numeric parts count as 0, so "1.x" reads as [1, 0].
    val remote = version.split('.').map { it.trim().toIntOrNull() ?: 0 }
    val local = APP_VERSION.split('.').map { it.toInt() }
    // Missing parts count as 0: "1.0" equals "1.0.0" and gives null, "1.0.1" returns the release,
    // and "0.9" returns null.
    for (i in 0 until maxOf(remote.size, local.size)) {
        val r = remote.getOrElse(i) { 0 }
        val l = local.getOrElse(i) { 0 }
        if (r != l) return if (r > l) VersionInfo(version, url) else null
    }
    return null
}

/**
 * Reads en_words.txt ("word frequency" a line) into a [PrefixIndex]: the words sorted ascending,
 * the index mapping each word to its frequency (the first one when a word repeats).
 */
fun BufferedReader.readWords(): PrefixIndex {
    val freqs = HashMap<String, Double>()
    useLines { lines ->
        for (line in lines) {
            val parts = line.trim().split(' ', '\t').filter { it.isNotEmpty() }
            val word = parts.firstOrNull() ?: continue
            // A line with no second field, or an unreadable one, keeps the word at frequency 0.0;
            // blank lines are skipped.
            freqs.putIfAbsent(word, parts.getOrNull(1)?.toDoubleOrNull() ?: 0.0)
        }
    }
    return PrefixIndex(freqs.keys.sorted(), freqs)
}
