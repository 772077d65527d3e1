package com.obderel.memorydata.sdk

import android.os.Bundle
import android.os.IBinder
import android.os.Parcelable
import android.util.Size
import android.util.SizeF
import android.util.SparseArray
import java.io.Serializable

/**
 * Put any supported Bundle value with an explicit type parameter.
 */
inline fun <reified T> Bundle.putAny(key: String, value: T?) {
    // Branch order matters: String is matched before CharSequence, and Parcelable before
    // Serializable, so a value of both kinds takes the earlier put.
    when (value) {
        // A null value removes the key rather than storing null, so getAs then returns null
        // through the containsKey check.
        null -> remove(key)

        // --- scalars ---
        is Boolean -> putBoolean(key, value)
        is Byte -> putByte(key, value)
        is Char -> putChar(key, value)
        is Short -> putShort(key, value)
        is Int -> putInt(key, value)
        is Long -> putLong(key, value)
        is Float -> putFloat(key, value)
        is Double -> putDouble(key, value)
        is String -> putString(key, value)
        is CharSequence -> putCharSequence(key, value)

        // --- parcels ---
        is Parcelable -> putParcelable(key, value)

        // --- primitive arrays ---
        is BooleanArray -> putBooleanArray(key, value)
        is ByteArray -> putByteArray(key, value)
        is CharArray -> putCharArray(key, value)
        is ShortArray -> putShortArray(key, value)
        is IntArray -> putIntArray(key, value)
        is LongArray -> putLongArray(key, value)
        is FloatArray -> putFloatArray(key, value)
        is DoubleArray -> putDoubleArray(key, value)

        // --- Object arrays ---
        is Array<*> -> when {
            // Must check String/CharSequence before generic Parcelable array
            value.isArrayOf<String>() -> putStringArray(key, value as Array<String>)
            value.isArrayOf<CharSequence>() -> putCharSequenceArray(key, value as Array<CharSequence>)
            value.isArrayOf<Parcelable>() -> putParcelableArray(key, value as Array<Parcelable>)
            else -> error("Unsupported Array element type for key=$key")
        }

        // --- ArrayList variants ---
        is ArrayList<*> -> when {
            // An empty list satisfies every all() test, so it is stored as a String list. String
            // is tested before CharSequence. A list mixing Strings with other CharSequences
            // reaches the CharSequence branch. A list mixing kinds that share no branch raises an
            // error.
            value.all { it is String } -> putStringArrayList(key, value as ArrayList<String>)
            value.all { it is CharSequence } -> putCharSequenceArrayList(key, value as ArrayList<CharSequence>)
            value.all { it is Int } -> putIntegerArrayList(key, value as ArrayList<Int>)
            value.all { it is Parcelable } -> putParcelableArrayList(key, value as ArrayList<Parcelable>)
            else -> error("Unsupported ArrayList element type for key=$key")
        }

        // --- SparseArray ---
        is SparseArray<*> -> putSparseParcelableArray(key, value as SparseArray<Parcelable>)

        // --- IBinder (use putBinder, NOT putParcelable) ---
        is IBinder -> putBinder(key, value)

        // --- Other supported Bundle value types ---
        is Size -> putSize(key, value)
        is SizeF -> putSizeF(key, value)
        is Bundle -> putBundle(key, value)
        // Arrays and ArrayLists are Serializable too, so this comes after their branches.
        is Serializable -> putSerializable(key, value)

        else -> error("Unsupported type ${value::class.java} for key=$key")
    }
}

/**
 * Get a stored value as [T] using an explicit reified type.
 *
 * It first checks key existence via [Bundle.containsKey] to avoid the default-value pitfall
 * where a missing Boolean key returns `false` (and the user would mistake it as an existing value).
 */
inline fun <reified T : Any> Bundle.getAs(key: String): T? {
    // Without this check, a missing key would read as the scalar default, such as 0 or false.
    if (!containsKey(key)) return null

    // T::class is matched exactly, so a subtype of a listed class falls through to the generic
    // branch.
    return when (T::class) {
        // --- scalars ---
        Boolean::class -> getBoolean(key) as T
        // If the key holds a different type, Bundle's scalar getters return their default (0,
        // false) instead of throwing.
        Byte::class -> getByte(key) as T
        Char::class -> getChar(key) as T
        Short::class -> getShort(key) as T
        Int::class -> getInt(key) as T
        Long::class -> getLong(key) as T
        Float::class -> getFloat(key) as T
        Double::class -> getDouble(key) as T

        // If the key holds a different type, this getter yields null.
        String::class -> getString(key) as T?
        CharSequence::class -> getCharSequence(key) as T?
        Bundle::class -> getBundle(key) as T?

        // --- primitive arrays ---
        BooleanArray::class -> getBooleanArray(key) as T?
        ByteArray::class -> getByteArray(key) as T?
        CharArray::class -> getCharArray(key) as T?
        ShortArray::class -> getShortArray(key) as T?
        IntArray::class -> getIntArray(key) as T?
        LongArray::class -> getLongArray(key) as T?
        FloatArray::class -> getFloatArray(key) as T?
        DoubleArray::class -> getDoubleArray(key) as T?

        // --- Object arrays ---
        Array<String>::class -> getStringArray(key) as T?
        Array<CharSequence>::class -> getCharSequenceArray(key) as T?
        Array<Parcelable>::class -> getParcelableArray(key) as T?

        // --- ArrayList ---
        ArrayList::class -> {
            // Generic ArrayList cannot be mapped precisely without reified ArrayList<Elem>.
            // Return raw list; cast if you know the element type at the call site.
            get(key) as? T
        }

        // --- SparseArray ---
        SparseArray::class -> {
            // The element type is fixed to Parcelable, because only the raw SparseArray class is
            // known here.
            getSparseParcelableArray<Parcelable>(key) as? T
        }

        // --- IBinder ---
        IBinder::class -> getBinder(key) as T?

        // --- other values ---
        Size::class -> getSize(key) as T?
        SizeF::class -> getSizeF(key) as T?

        else -> {
            // generic Parcelable/Serializable
            if (Parcelable::class.java.isAssignableFrom(T::class.java)) {
                // This class-typed overload of getParcelable exists only from API level 33.
                @Suppress("UNCHECKED_CAST")
                getParcelable(key, T::class.java as Class<out Parcelable>) as T?
            } else if (Serializable::class.java.isAssignableFrom(T::class.java)) {
                // This class-typed overload of getSerializable exists only from API level 33.
                @Suppress("UNCHECKED_CAST")
                getSerializable(key, T::class.java as Class<out Serializable>) as T?
            } else {
                // Fallback: avoids crash and lets caller decide how to cast.
                get(key) as? T
            }
        }
    }
}

/**
 * Convert a simple in-memory map to a Bundle.
 * This is useful for building reply payloads (which require a Bundle).
 *
 * Supported types follow Android Bundle capabilities.
 * Unsupported types will throw IllegalArgumentException.
 */
fun Map<String, Any?>?.toBundle(): Bundle {
    val out = Bundle()
    // A null receiver yields an empty Bundle.
    this?.forEach { (k, v) ->
        when (v) {
            // Unlike putAny, a null entry keeps the key with a null value. getAs then returns null
            // for String, but 0 or false for a scalar type.
            null -> out.putString(k, null)
            is Boolean -> out.putBoolean(k, v)
            is Byte -> out.putByte(k, v)
            is Char -> out.putChar(k, v)
            is Short -> out.putShort(k, v)
            is Int -> out.putInt(k, v)
            is Long -> out.putLong(k, v)
            is Float -> out.putFloat(k, v)
            is Double -> out.putDouble(k, v)
            is String -> out.putString(k, v)
            is CharSequence -> out.putCharSequence(k, v)
            is Parcelable -> out.putParcelable(k, v)

            // primitives
            is BooleanArray -> out.putBooleanArray(k, v)
            is ByteArray -> out.putByteArray(k, v)
            is CharArray -> out.putCharArray(k, v)
            is ShortArray -> out.putShortArray(k, v)
            is IntArray -> out.putIntArray(k, v)
            is LongArray -> out.putLongArray(k, v)
            is FloatArray -> out.putFloatArray(k, v)
            is DoubleArray -> out.putDoubleArray(k, v)

            // arrays
            is Array<*> -> when {
                v.isArrayOf<String>() -> out.putStringArray(k, v as Array<String>)
                v.isArrayOf<CharSequence>() -> out.putCharSequenceArray(k, v as Array<CharSequence>)
                v.isArrayOf<Parcelable>() -> out.putParcelableArray(k, v as Array<Parcelable>)
                else -> throw IllegalArgumentException("Unsupported array type for key=$k")
            }

            // arraylists
            is ArrayList<*> -> when {
                // The order and the empty-list case match putAny: an empty list becomes a String
                // list, and mixed kinds that share no branch throw IllegalArgumentException.
                v.all { it is String } -> out.putStringArrayList(k, v as ArrayList<String>)
                v.all { it is CharSequence } -> out.putCharSequenceArrayList(k, v as ArrayList<CharSequence>)
                v.all { it is Int } -> out.putIntegerArrayList(k, v as ArrayList<Int>)
                v.all { it is Parcelable } -> out.putParcelableArrayList(k, v as ArrayList<Parcelable>)
                else -> throw IllegalArgumentException("Unsupported ArrayList type for key=$k")
            }

            is SparseArray<*> -> out.putSparseParcelableArray(k, v as SparseArray<out Parcelable>)
            is IBinder -> out.putBinder(k, v)
            is Size -> out.putSize(k, v)
            is SizeF -> out.putSizeF(k, v)
            is Bundle -> out.putBundle(k, v)
            // After the array and list branches, as arrays and ArrayLists are Serializable too.
            is Serializable -> out.putSerializable(k, v)

            else -> throw IllegalArgumentException("Unsupported type ${v::class.java} for key=$k")
        }
    }
    return out
}
