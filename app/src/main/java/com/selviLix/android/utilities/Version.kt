package com.selviLix.android.utilities

/**
 * A dotted firmware version such as "2.1.2", compared part by part as numbers ("2.10.0" is above
 * "2.9.1"; a missing part counts as 0). A null, empty or non-numeric part reads as 0, so an
 * unknown firmware compares as the lowest version.
 */
class Version(version: String?) : Comparable<Version> {

    private val parts: List<Int> = version?.trim()?.split(".")?.map { it.trim().toIntOrNull() ?: 0 } ?: emptyList()

    override fun compareTo(other: Version): Int {
        for (i in 0 until maxOf(parts.size, other.parts.size)) {
            val diff = parts.getOrElse(i) { 0 }.compareTo(other.parts.getOrElse(i) { 0 })
            if (diff != 0) return diff
        }
        return 0
    }

    override fun equals(other: Any?): Boolean = other is Version && compareTo(other) == 0

    override fun hashCode(): Int = parts.dropLastWhile { it == 0 }.hashCode()

    override fun toString(): String = parts.joinToString(".")
}
