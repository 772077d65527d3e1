/*
 * Checks the Bundle extensions putAny, getAs and Map.toBundle by sending each filled bundle
 * through a real parcel write and read. Values therefore have to survive marshalling instead of
 * staying in the bundle's in-memory map. The first test covers each supported kind: primitives,
 * CharSequence, Parcelable, arrays, ArrayLists of Integer and String, Size, and nested bundles. It
 * also covers a null overwrite, a missing key, and the IllegalStateException that putAny throws
 * for unsupported values. The second test checks that toBundle keeps null entries as keys, turns a
 * null map into an empty bundle, and throws IllegalArgumentException for unsupported values.
 */
package com.obderel.memorydata.sdk

import android.os.Bundle
import android.os.Parcel
import android.util.Size
import com.obderel.memorydata.sdk.awareness.AwarenessTarget
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class BundleExtTest {
    /**
     * Serialises the bundle and reads it back, so that types the parcel cannot carry fail here and
     * not later.
     */
    private fun Bundle.acrossParcel(): Bundle {
        val p = Parcel.obtain()
        try {
            writeToParcel(p, 0)
            // Writing leaves the position at the end, so it must be rewound to 0 before the read,
            // or nothing would be read back.
            p.setDataPosition(0)
            // The class loader is set so that the read copy can unparcel custom Parcelables such
            // as AwarenessTarget when a value is first read.
            return Bundle.CREATOR.createFromParcel(p).also { it.classLoader = javaClass.classLoader }
        } finally {
            // Recycling in finally returns the parcel to the pool even when the read throws.
            p.recycle()
        }
    }

    @Test
    fun putAnyAndGetAsRoundTripEachKind() {
        val target = AwarenessTarget("feature", "ohr_hand")
        val b = Bundle().apply {
            putAny("bool", true)
            putAny("byte", 7.toByte())
            putAny("char", 'x')
            // 300 does not fit in a Byte, so storing a Short as a byte would show up as a wrong
            // value.
            putAny("short", 300.toShort())
            putAny("int", 42)
            // 1 shl 40 is 1099511627776, beyond Int range, so narrowing to Int would change it.
            putAny("long", 1L shl 40)
            putAny("float", 1.5f)
            putAny("double", 2.25)
            putAny("string", "s")
            // A StringBuilder is a CharSequence but not a String, and it comes back as some
            // CharSequence, which is why the check compares toString().
            putAny("chars", StringBuilder("sb"))
            putAny("parcelable", target)
            putAny("ints", intArrayOf(1, 2))
            putAny("strings", arrayOf("a", "b"))
            putAny("charseqs", arrayOf<CharSequence>(StringBuilder("c")))
            putAny("parcelables", arrayOf(target))
            putAny("stringList", arrayListOf("x"))
            putAny("intList", arrayListOf(1, 2))
            putAny("size", Size(3, 4))
            putAny("bundle", Bundle().apply { putAny("inner", 1) })
            putAny("gone", "x")
            // Overwriting an existing key with null makes getAs return null for it afterwards.
            putAny<String>("gone", null)
        }.acrossParcel()

        assertEquals(true, b.getAs<Boolean>("bool"))
        assertEquals(7.toByte(), b.getAs<Byte>("byte"))
        assertEquals('x', b.getAs<Char>("char"))
        assertEquals(300.toShort(), b.getAs<Short>("short"))
        assertEquals(42, b.getAs<Int>("int"))
        assertEquals(1L shl 40, b.getAs<Long>("long"))
        assertEquals(1.5f, b.getAs<Float>("float"))
        assertEquals(2.25, b.getAs<Double>("double"))
        assertEquals("s", b.getAs<String>("string"))
        assertEquals("sb", b.getAs<CharSequence>("chars").toString())
        assertEquals(target, b.getAs<AwarenessTarget>("parcelable"))
        assertArrayEquals(intArrayOf(1, 2), b.getAs<IntArray>("ints"))
        // Arrays and lists are read back with the platform getters, which shows they were stored
        // under those platform types.
        assertArrayEquals(arrayOf("a", "b"), b.getStringArray("strings"))
        assertEquals("c", b.getCharSequenceArray("charseqs")!![0].toString())
        assertEquals(target, b.getParcelableArray("parcelables", AwarenessTarget::class.java)!![0])
        assertEquals(arrayListOf("x"), b.getStringArrayList("stringList"))
        assertEquals(arrayListOf(1, 2), b.getIntegerArrayList("intList"))
        assertEquals(Size(3, 4), b.getSize("size"))
        assertEquals(1, b.getAs<Bundle>("bundle")!!.getAs<Int>("inner"))
        assertNull(b.getAs<Boolean>("gone"))
        // A key that was never written reads as null rather than throwing.
        assertNull(b.getAs<Int>("missing"))
        assertThrows(IllegalStateException::class.java) { Bundle().putAny("o", Any()) }
        assertThrows(IllegalStateException::class.java) {
            // A list mixing Int and String fits neither the Integer nor the String list slot, so
            // it is refused.
            Bundle().putAny("mixed", arrayListOf<Any>(1, "a"))
        }
    }

    @Test
    fun mapToBundleKeepsKindsAndNulls() {
        val b = mapOf(
            "int" to 1, "string" to "s", "nothing" to null, "strings" to arrayOf("a"),
            "longs" to longArrayOf(5L), "list" to arrayListOf(1),
        ).toBundle().acrossParcel()
        assertEquals(1, b.getAs<Int>("int"))
        assertEquals("s", b.getAs<String>("string"))
        // A null map value is stored as a key mapped to null, not skipped.
        assertEquals(true, b.containsKey("nothing"))
        assertNull(b.getAs<String>("nothing"))
        assertArrayEquals(arrayOf("a"), b.getStringArray("strings"))
        assertArrayEquals(longArrayOf(5L), b.getLongArray("longs"))
        assertEquals(arrayListOf(1), b.getIntegerArrayList("list"))
        // A null map turns into an empty bundle, not an exception.
        assertEquals(0, (null as Map<String, Any?>?).toBundle().size())
        // toBundle reports unsupported values with IllegalArgumentException, unlike putAny's
        // IllegalStateException.
        assertThrows(IllegalArgumentException::class.java) { mapOf("o" to Any()).toBundle() }
        assertThrows(IllegalArgumentException::class.java) {
            mapOf("mixed" to arrayListOf<Any>(1, "a")).toBundle()
        }
    }
}
