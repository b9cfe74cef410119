/*
 * Checks the text helpers by their results: line splitting, appending by value type, index search
 * with an ignore-case flag, and the rules for blanks, trims and padding.
 */
package app.text

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test

class TextTest {
    /**
     * Drains the iterator through asSequence into a list.
     */
    private fun lines(text: String) = LineIterator(text).asSequence().toList()

    @Test
    fun lineIteratorYieldsEachLineWithoutItsBreak() {
        // A \r\n pair and a lone \r each count as one break, so "a\r\rb" has an empty middle line.
        // Empty text still yields one empty line, and a trailing break adds an empty last line.
        assertEquals(listOf("a", "b", "c"), lines("a\r\nb\nc"))
        assertEquals(listOf("a", "", "b"), lines("a\r\rb"))
        assertEquals(listOf(""), lines(""))
        assertEquals(listOf("x", ""), lines("x\n"))
        val iterator = LineIterator("x")
        iterator.next()
        assertFalse(iterator.hasNext())
        // Past the last line, next throws instead of returning a value.
        assertThrows(NoSuchElementException::class.java) { iterator.next() }
    }

    @Test
    fun appendToTransformsOrAppendsByKind() {
        val sb = StringBuilder()
        // A transform takes precedence, so 5 becomes "<5>". Without a transform, a char is
        // appended as itself, null as "null", and numbers and strings as their text.
        TextAppender.appendTo(sb, 5) { "<$it>" }
        TextAppender.appendTo(sb, 'c', null)
        TextAppender.appendTo(sb, null, null)
        TextAppender.appendTo(sb, 42, null)
        TextAppender.appendTo(sb, "s", null)
        assertEquals("<5>cnull42s", sb.toString())
    }

    @Test
    fun indexOf2SearchesStringsAndBuilders() {
        assertEquals(3, TextUtilsKt.indexOf2("abcd", "d", 0, false))
        assertEquals(-1, TextUtilsKt.indexOf2("abcd", "D", 0, false))
        // The last argument ignores case, and a start below zero searches from 0. So "bc" is found
        // at 1 in "aBcbc", and at 3 when searching from 2.
        assertEquals(1, TextUtilsKt.indexOf2("aBcbc", "bc", -3, true))
        assertEquals(3, TextUtilsKt.indexOf2("aBcbc", "bc", 2, true))
        // A pattern that would run past the end matches nothing.
        assertEquals(-1, TextUtilsKt.indexOf2("abc", "cd", 0, true))
        // Builders search the same way. With case kept, "Ab" does not match "ab", and an empty
        // pattern is found at the start.
        assertEquals(2, TextUtilsKt.indexOf2(StringBuilder("xxAb"), "ab", -1, true))
        assertEquals(-1, TextUtilsKt.indexOf2(StringBuilder("xxAb"), "ab", 0, false))
        assertEquals(0, TextUtilsKt.indexOf2(StringBuilder("ab"), "", 0, false))
    }

    @Test
    fun searchHelpers() {
        assertTrue(TextUtilsKt.contains("k=v", "="))
        assertFalse(TextUtilsKt.contains("kv", "="))
        assertEquals("v=x", TextUtilsKt.substringAfter("k=v=x", "="))
        assertEquals("kv", TextUtilsKt.substringAfter("kv", "="))
        // startsWith ignores case only when asked, and a prefix longer than the text never
        // matches.
        assertTrue(TextUtilsKt.startsWith("Hello", "hE", true))
        assertFalse(TextUtilsKt.startsWith("Hello", "hE", false))
        assertFalse(TextUtilsKt.startsWith("He", "hello", true))
        assertTrue(TextUtilsKt.equalsIgnoreCase("ABC", "abc"))
        assertFalse(TextUtilsKt.equalsIgnoreCase(null, null))
    }

    @Test
    fun blanksTrimsAndPadding() {
        assertTrue(TextUtilsKt.isBlank(""))
        // The no-break space counts as blank, and trim removes it too.
        assertTrue(TextUtilsKt.isBlank(" \t\u00A0"))
        assertFalse(TextUtilsKt.isBlank(" a "))
        assertEquals("a b", TextUtilsKt.trim("  a b \u00A0").toString())
        assertEquals("", TextUtilsKt.trim("   ").toString())
        // With characters given, trimStart removes any mix of them from the front only. With none
        // given it removes whitespace, so "-a" stays as it is.
        assertEquals("b-", TextUtilsKt.trimStart("-_b-", '-', '_'))
        assertEquals("", TextUtilsKt.trimStart("--", '-'))
        assertEquals("-a", TextUtilsKt.trimStart("-a"))
        // padEnd fills with spaces up to the length, and leaves longer text unchanged.
        assertEquals("ab   ", TextUtilsKt.padEnd(5, "ab"))
        assertEquals("abc", TextUtilsKt.padEnd(2, "abc"))
        // A negative length is rejected with exactly this message.
        val error = assertThrows(IllegalArgumentException::class.java) { TextUtilsKt.padEnd(-1, "ab") }
        assertEquals("Desired length -1 is less than zero.", error.message)
    }
}
