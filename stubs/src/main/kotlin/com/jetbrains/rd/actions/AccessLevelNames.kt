// Stand-in for the protocol platform's name of a kind of access level, as the host sends it.
package com.jetbrains.rd.actions

fun AccessLevelMarker.getTypeName(): String = javaClass.simpleName
