// Stand-in for the host platform's application: the root service container, which runs UI work
// on the one event thread (the JDK's AWT event thread, headless).
package com.intellij.openapi.application

import com.intellij.openapi.components.ComponentManager
import com.intellij.util.messages.Topic
import java.awt.EventQueue
import java.nio.file.Files
import java.nio.file.Path
import kotlin.coroutines.AbstractCoroutineContextElement
import kotlin.coroutines.CoroutineContext
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.Dispatchers

interface Application : ComponentManager {
  val isDispatchThread: Boolean get() = EventQueue.isDispatchThread()
  val isHeadlessEnvironment: Boolean

  fun invokeLater(runnable: Runnable) = EventQueue.invokeLater(runnable)
  fun invokeLater(runnable: Runnable, state: ModalityState) = invokeLater(runnable)

  fun invokeAndWait(runnable: Runnable) {
    if (isDispatchThread) runnable.run() else EventQueue.invokeAndWait(runnable)
  }

  fun exit()
  fun exit(force: Boolean, exitConfirmed: Boolean, restart: Boolean, exitCode: Int)
}

object ApplicationManager {
  private var application: Application? = null

  @JvmStatic
  fun getApplication(): Application = application ?: error("No application")

  @JvmStatic
  fun setApplication(application: Application?) {
    this.application = application
  }
}

/** Listeners asked before the application exits or restarts. */
interface ApplicationListener {
  fun canExitApplication(): Boolean = true
  fun canRestartApplication(): Boolean = true

  companion object {
    @JvmField
    val TOPIC = Topic(ApplicationListener::class.java)
  }
}

class ModalityState private constructor(private val name: String) {
  override fun toString() = name

  companion object {
    private val ANY = ModalityState("any")
    private val NON_MODAL = ModalityState("nonModal")

    @JvmStatic
    fun any(): ModalityState = ANY

    @JvmStatic
    fun nonModal(): ModalityState = NON_MODAL
  }
}

/** The modality under which a coroutine's UI work runs. */
class ModalityStateElement(val modalityState: ModalityState) : AbstractCoroutineContextElement(ModalityStateElement) {
  companion object Key : CoroutineContext.Key<ModalityStateElement>
}

fun ModalityState.asContextElement(): CoroutineContext = ModalityStateElement(this)

private object EdtDispatcher : CoroutineDispatcher() {
  override fun isDispatchNeeded(context: CoroutineContext) = !EventQueue.isDispatchThread()
  override fun dispatch(context: CoroutineContext, block: Runnable) = EventQueue.invokeLater(block)
  override fun toString() = "EDT"
}

@Suppress("UnusedReceiverParameter")
val Dispatchers.EDT: CoroutineDispatcher get() = EdtDispatcher

object PathManager {
  private val home: Path by lazy {
    val configured = System.getProperty("idea.home.path")
    if (configured != null) Path.of(configured) else Files.createTempDirectory("frontend-home")
  }

  @JvmStatic
  fun getHomeDir(): Path = home

  @JvmStatic
  fun getBinDir(): Path = home.resolve("bin")

  @JvmStatic
  fun getLogDir(): Path = home.resolve("log")

  @JvmStatic
  fun getSystemDir(): Path = home.resolve("system")
}

abstract class TransactionGuard {
  companion object {
    @JvmStatic
    fun getInstance(): TransactionGuard = TransactionGuardImpl
  }
}

object TransactionGuardImpl : TransactionGuard() {
  fun performUserActivity(activity: Runnable) = activity.run()
}

object WriteIntentReadAction {
  @JvmStatic
  fun <T> run(action: () -> T): T = action()
}
