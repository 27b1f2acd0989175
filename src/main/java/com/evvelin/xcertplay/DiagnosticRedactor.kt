package com.evvelin.xcertplay

/** Takes personal data out of diagnostic text before it is shown or shared. */
object DiagnosticRedactor {
    private val SECRET = Regex("\\b(password|passphrase|psk|secret|token)\\b", RegexOption.IGNORE_CASE)
    private val MAC = Regex("\\b[0-9A-Fa-f]{2}(:[0-9A-Fa-f]{2}){5}\\b")
    private val IPV4 = Regex("\\b\\d{1,3}(\\.\\d{1,3}){3}\\b")

    /**
     * The line with MAC and IPv4 addresses masked, or null for a line that names a secret as a word
     * (a frame such as getToken is kept) and is dropped.
     */
    fun redact(line: String): String? {
        if (SECRET.containsMatchIn(line)) return null
        return line.replace(MAC, "XX:XX:XX:XX:XX:XX").replace(IPV4, "x.x.x.x")
    }
}
