// Stand-in for the protocol models of icons: the backend names an icon by its id.
package com.jetbrains.rd.ide.model

abstract class IconModel

/** An icon the frontend knows by its id. */
data class IconIdModel(val id: String) : IconModel()
