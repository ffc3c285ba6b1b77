// Stand-in for the protocol library's printing of models for logs.
package com.jetbrains.rd.util.string

/**
 * Plain toString here; the rd library pretty-prints printable models.
 */
fun Any?.printToString(): String = toString()

@JvmName("printValueToString")
fun printToString(value: Any?): String = value.printToString()
