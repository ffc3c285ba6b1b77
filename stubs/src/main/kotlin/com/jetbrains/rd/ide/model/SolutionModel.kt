// Stand-in for the protocol models of the backend's solutions (projects) and start-up sequence.
// Both sides share these objects, so a change made by one side is seen by the other.
package com.jetbrains.rd.ide.model

import com.jetbrains.rd.framework.IProtocol
import com.jetbrains.rd.util.reactive.OptProperty
import com.jetbrains.rd.util.reactive.Property
import com.jetbrains.rd.util.reactive.Signal
import com.jetbrains.rd.util.reactive.ViewableMap
import java.util.concurrent.ConcurrentHashMap
import kotlin.reflect.KClass

data class RdProjectId(val value: String)

data class RdSolutionCloseOptions(val reuseIdeFrame: Boolean)

sealed interface RdSolutionDescription

/** A project of the backend that the frontend opens as a local project. */
data class RdCodeWithMeProject(
  val projectName: String,
  val hostOsName: String,
  val kernelProjectId: String,
  val hostProjectBasePath: String,
) : RdSolutionDescription

/** A project that the frontend already has open. */
data object RdLightProject : RdSolutionDescription

data class RdSolutionOpenStrategy(val description: RdSolutionDescription)

class Solution(val projectId: RdProjectId, val solutionOpenStrategy: RdSolutionOpenStrategy) {
  /** Either side asks to close the solution. */
  val close = Signal<RdSolutionCloseOptions>()

  /** The frontend is about to save and close the project. */
  val closingProjectBeforeSave = Signal<Unit>()

  /** The backend daemon of the solution as a whole. */
  val daemon: SolutionDaemonModel get() = getOrCreateExtension(SolutionDaemonModel::class, ::SolutionDaemonModel)

  /** The question hint the backend asks the frontend to show. */
  val actionPopupSession: ActionPopupSessionModel get() = getOrCreateExtension(ActionPopupSessionModel::class, ::ActionPopupSessionModel)

  /** Set by the backend once it has loaded the solution. */
  val isLoaded = OptProperty<Boolean>()

  /** Set when the backend's project is its welcome-screen project. */
  val welcomeScreenProject = OptProperty<WelcomeScreenProjectModel>()

  /** Why the backend lets nobody edit its files now, null while they may be edited. */
  val readonlyMode = Property<ReadonlyModeReasons?>(null)

  /** Each popup the backend shows for the solution's "leads" (lists of results); the next one replaces it. */
  val leadsPopupModel = Signal<BeAbstractPopup>()

  /** The backend took its write lock for other users (their names, and who held it in turn). */
  val writeLockAcquired = Signal<WriteLockInfo>()

  private val extensions = ConcurrentHashMap<KClass<*>, Any>()

  @Suppress("UNCHECKED_CAST")
  fun <T : Any> getOrCreateExtension(clazz: KClass<T>, create: () -> T): T = extensions.computeIfAbsent(clazz) { create() } as T
}

data class WelcomeScreenProjectModel(val forceDisabledFileColors: Boolean)

/**
 * In this stub the map and property are local, so changes are seen only in this process, unlike
 * the protocol's bound model, which mirrors them on the other side.
 */
class SolutionModel {
  val solutions = ViewableMap<Int, Solution>()
  val focusProjectWindow = Property<RdProjectId?>(null)
}

val IProtocol.solutionModel: SolutionModel get() = getOrCreateExtension(SolutionModel::class, ::SolutionModel)

class StartupSequenceModel {
  val editorsOpened = Property(false)
}

val IProtocol.startupSequenceModel: StartupSequenceModel get() = getOrCreateExtension(StartupSequenceModel::class, ::StartupSequenceModel)
