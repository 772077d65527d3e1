/*
 * Describes a condition on a value as a type tag, a match mode ("all" or "any") and a list of
 * rules. Each rule holds an operator and its operand values as strings, and an optional extraKey.
 * The companion factories build common shapes, turning typed arguments into strings with toString
 * and picking the match mode. A config with no rules reports isAlways. Parcel writing and reading
 * follow the same fixed field order, with the rule list prefixed by its count.
 */
package com.obderel.memorydata.sdk.awareness

import android.os.Parcel
import android.os.Parcelable

data class AwarenessConditionConfig(
    val valueType: String? = null,
    val matchMode: String = "all",
    val rules: ArrayList<AwarenessConditionRule> = ArrayList(),
    val extraKey: String? = null,
) : Parcelable {
    /**
     * True whenever the rule list is empty, whatever the match mode; allOf or anyOf called with no
     * rules also gives true.
     */
    val isAlways: Boolean
        get() = rules.isEmpty()

    override fun describeContents(): Int = 0

    /**
     * The field order here must match createFromParcel exactly: valueType, matchMode, rule count,
     * each rule, extraKey.
     */
    override fun writeToParcel(dest: Parcel, flags: Int) {
        dest.writeString(valueType)
        dest.writeString(matchMode)
        dest.writeInt(rules.size)
        // Rules are written with their own writeToParcel and read back by
        // AwarenessConditionRule.CREATOR, so those two must agree as well.
        rules.forEach { it.writeToParcel(dest, flags) }
        dest.writeString(extraKey)
    }

    companion object {
        @JvmField
        val CREATOR: Parcelable.Creator<AwarenessConditionConfig> = object : Parcelable.Creator<AwarenessConditionConfig> {
            override fun createFromParcel(parcel: Parcel): AwarenessConditionConfig {
                val valueType = parcel.readString()
                // writeToParcel always writes a non-null matchMode because the property is
                // non-null, so this assertion holds for parcels produced by this class.
                val matchMode = parcel.readString()!!
                val size = parcel.readInt()
                val rules = ArrayList<AwarenessConditionRule>(size)
                repeat(size) {
                    rules.add(AwarenessConditionRule.CREATOR.createFromParcel(parcel))
                }
                val extraKey = parcel.readString()
                return AwarenessConditionConfig(
                    valueType = valueType,
                    matchMode = matchMode,
                    rules = rules,
                    extraKey = extraKey,
                )
            }

            override fun newArray(size: Int): Array<AwarenessConditionConfig?> = arrayOfNulls(size)
        }

        /**
         * Yields a null valueType, "all" and no rules, so isAlways is true.
         */
        fun always(): AwarenessConditionConfig {
            return AwarenessConditionConfig()
        }

        fun stringEq(value: String): AwarenessConditionConfig {
            return single("string", "eq", value)
        }

        fun stringNe(value: String): AwarenessConditionConfig {
            return single("string", "ne", value)
        }

        fun stringOneOf(vararg values: String): AwarenessConditionConfig {
            return oneOf("string", values.toList())
        }

        fun stringListContains(value: String): AwarenessConditionConfig {
            return single("string_list", "contains", value)
        }

        /**
         * Builds the same rule as stringEq and only sets extraKey. A blank key such as " " throws
         * IllegalArgumentException.
         */
        fun extraStringEq(extraKey: String, value: String): AwarenessConditionConfig {
            return withExtraKey(stringEq(value), extraKey)
        }

        fun extraStringListContains(extraKey: String, value: String): AwarenessConditionConfig {
            return withExtraKey(stringListContains(value), extraKey)
        }

        /**
         * Booleans are stored as the strings "true" or "false".
         */
        fun booleanEq(value: Boolean): AwarenessConditionConfig {
            return single("boolean", "eq", value.toString())
        }

        fun booleanNe(value: Boolean): AwarenessConditionConfig {
            return single("boolean", "ne", value.toString())
        }

        /**
         * For example, intGt(5) gives valueType "int", matchMode "all" and a single rule ("gt",
         * ["5"]).
         */
        fun intEq(value: Int): AwarenessConditionConfig {
            return single("int", "eq", value.toString())
        }

        fun intNe(value: Int): AwarenessConditionConfig {
            return single("int", "ne", value.toString())
        }

        fun intGt(value: Int): AwarenessConditionConfig {
            return single("int", "gt", value.toString())
        }

        fun intGte(value: Int): AwarenessConditionConfig {
            return single("int", "gte", value.toString())
        }

        fun intLt(value: Int): AwarenessConditionConfig {
            return single("int", "lt", value.toString())
        }

        fun intLte(value: Int): AwarenessConditionConfig {
            return single("int", "lte", value.toString())
        }

        fun intOneOf(vararg values: Int): AwarenessConditionConfig {
            return oneOf("int", values.map { it.toString() })
        }

        /**
         * Doubles go through Double.toString, so 1.0 is stored as "1.0".
         */
        fun doubleEq(value: Double): AwarenessConditionConfig {
            return single("double", "eq", value.toString())
        }

        fun doubleNe(value: Double): AwarenessConditionConfig {
            return single("double", "ne", value.toString())
        }

        fun doubleGt(value: Double): AwarenessConditionConfig {
            return single("double", "gt", value.toString())
        }

        fun doubleGte(value: Double): AwarenessConditionConfig {
            return single("double", "gte", value.toString())
        }

        fun doubleLt(value: Double): AwarenessConditionConfig {
            return single("double", "lt", value.toString())
        }

        fun doubleLte(value: Double): AwarenessConditionConfig {
            return single("double", "lte", value.toString())
        }

        /**
         * Two rules must both hold under "all". For example, doubleBetween(0.5, 2.0, includeMax =
         * false) gives ("gte", ["0.5"]) and ("lt", ["2.0"]). min equal to max is accepted. A NaN
         * bound fails the require because the comparison is false.
         */
        fun doubleBetween(
            min: Double,
            max: Double,
            includeMin: Boolean = true,
            includeMax: Boolean = true,
        ): AwarenessConditionConfig {
            require(min <= max) { "min must be <= max" }
            return AwarenessConditionConfig(
                valueType = "double",
                matchMode = "all",
                rules = arrayListOf(
                    rule(if (includeMin) "gte" else "gt", min.toString()),
                    rule(if (includeMax) "lte" else "lt", max.toString()),
                ),
            )
        }

        fun doubleOneOf(vararg values: Double): AwarenessConditionConfig {
            return oneOf("double", values.map { it.toString() })
        }

        fun allOf(valueType: String, vararg rules: AwarenessConditionRule): AwarenessConditionConfig {
            return AwarenessConditionConfig(
                valueType = valueType,
                matchMode = "all",
                rules = arrayListOf(*rules),
            )
        }

        /**
         * Same as allOf except matchMode "any", so any single rule can satisfy the condition.
         */
        fun anyOf(valueType: String, vararg rules: AwarenessConditionRule): AwarenessConditionConfig {
            return AwarenessConditionConfig(
                valueType = valueType,
                matchMode = "any",
                rules = arrayListOf(*rules),
            )
        }

        /**
         * Wraps one operand in a one-element value list; one_of rules are the ones that carry
         * several values.
         */
        fun rule(operator: String, value: String): AwarenessConditionRule {
            return AwarenessConditionRule(operator, arrayListOf(value))
        }

        private fun single(valueType: String, operator: String, value: String): AwarenessConditionConfig {
            return AwarenessConditionConfig(
                valueType = valueType,
                matchMode = "all",
                rules = arrayListOf(rule(operator, value)),
            )
        }

        /**
         * Puts every value into one "one_of" rule under "any". For example, intOneOf(1, 2) gives
         * ("one_of", ["1", "2"]). Calling stringOneOf() with no values throws
         * IllegalArgumentException.
         */
        private fun oneOf(valueType: String, values: List<String>): AwarenessConditionConfig {
            require(values.isNotEmpty()) { "one_of values must not be empty" }
            return AwarenessConditionConfig(
                valueType = valueType,
                matchMode = "any",
                rules = arrayListOf(AwarenessConditionRule("one_of", ArrayList(values))),
            )
        }

        /**
         * copy keeps valueType, matchMode and rules from the given config and replaces only
         * extraKey.
         */
        private fun withExtraKey(config: AwarenessConditionConfig, extraKey: String): AwarenessConditionConfig {
            require(extraKey.isNotBlank()) { "extraKey must not be blank" }
            return config.copy(extraKey = extraKey)
        }
    }
}
