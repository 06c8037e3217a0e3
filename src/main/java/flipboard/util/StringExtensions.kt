package flipboard.util

/**
 * Keeps only characters OkHttp accepts in a header value: tab and printable ASCII.
 */
fun String.sanitize(): String = filter { it == '\t' || it in '\u0020'..'\u007e' }
