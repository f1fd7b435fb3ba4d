/*
 * Models a filter as a tree, where a group joins its children under one logic string and a leaf
 * tests one field.
 */
package ch.forwardslash.android.data

sealed interface NativeListFilterNode {
    /**
     * Value defaults to empty, choices to an empty list, and kind to null.
     */
    data class Leaf(val field: String, val op: String, val value: String = "", val choices: List<String> = emptyList(), val kind: String? = null) : NativeListFilterNode
    data class Group(val logic: String, val children: List<NativeListFilterNode>) : NativeListFilterNode
}
