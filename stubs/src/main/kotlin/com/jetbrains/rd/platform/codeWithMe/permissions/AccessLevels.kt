// Stand-in for the remote-development platform's levels of access that a host grants a guest, one
// kind each for files, running and the terminal; a level is granted when the host's value for its
// kind is at least the level's ordinal.
package com.jetbrains.rd.platform.codeWithMe.permissions

import com.jetbrains.rd.actions.AccessLevelMarker
import com.jetbrains.rd.ide.model.AccessLevelModel

enum class FileAccessLevel : AccessLevelMarker { Disabled, Readonly, FullAccess }

enum class RunAccessLevel : AccessLevelMarker { Disabled, Readonly, FullAccess }

enum class TerminalAccessLevel : AccessLevelMarker { Disabled, Readonly, FullAccess }

/** What a guest may ask the host for. */
enum class PermissionsRequestLevel { EDIT_FILES }

private val kinds: List<Array<out AccessLevelMarker>> = listOf(FileAccessLevel.entries.toTypedArray(), RunAccessLevel.entries.toTypedArray(), TerminalAccessLevel.entries.toTypedArray())

/** The level the model names, by the names of its kind and level; null for one this side does not know. */
fun AccessLevelModel.fromProtocol(): AccessLevelMarker? =
  kinds.firstOrNull { it.first().javaClass.simpleName == typeName }?.firstOrNull { (it as Enum<*>).name == levelName }

object AccessLevels {
  /** The highest level of each kind. */
  val maxValues: List<AccessLevelMarker> = kinds.map { it.last() }
}
