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
  fun assertIsDispatchThread() = check(isDispatchThread) { "Access is allowed from the event thread only" }
  /** Write actions run at once on the event thread here, so none is ever waiting. */
  val isWriteActionPending: Boolean get() = false
  val isHeadlessEnvironment: Boolean
  /** Internal mode: the host is started with -Didea.is.internal=true. */
  val isInternal: Boolean get() = System.getProperty("idea.is.internal").toBoolean()

  /** The program runs as itself, not inside the host's test framework. */
  val isUnitTestMode: Boolean get() = false

  fun invokeLater(runnable: Runnable) = EventQueue.invokeLater(runnable)
  /**
   * The modality state is ignored here; the platform holds the runnable back while a stricter
   * modal dialog is shown.
   */
  fun invokeLater(runnable: Runnable, state: ModalityState) = invokeLater(runnable)

  fun invokeAndWait(runnable: Runnable) {
    if (isDispatchThread) runnable.run() else EventQueue.invokeAndWait(runnable)
  }

  /** Runs the change to the model; the one event thread makes the model's changes one at a time. */
  fun runWriteAction(action: Runnable) = action.run()
  /**
   * Runs on the calling thread without a read lock; the platform waits while a write action runs.
   */
  fun runReadAction(action: Runnable) = action.run()
  fun <T> runWriteAction(computable: com.intellij.openapi.util.Computable<T>): T = computable.compute()

  /** Creates the class of the name, which the plugin declared. */
  fun instantiateClass(className: String, pluginDescriptor: com.intellij.ide.plugins.PluginDescriptor): Any

  fun exit()
  fun exit(force: Boolean, exitConfirmed: Boolean, restart: Boolean, exitCode: Int)
  fun exit(force: Boolean, exitConfirmed: Boolean, restart: Boolean) = exit(force, exitConfirmed, restart, 0)

  /** Exits to start again (the host's starter starts the program anew). */
  fun restart(exitConfirmed: Boolean) = exit(false, exitConfirmed, true)

  /** The listener is asked before exits and restarts until the parent is disposed. */
  fun addApplicationListener(listener: ApplicationListener, parent: com.intellij.openapi.Disposable) =
    messageBus.connect(parent).subscribe(ApplicationListener.TOPIC, listener)

  /** Runs the action on a thread of the shared pool. */
  fun executeOnPooledThread(action: Runnable): java.util.concurrent.Future<*> = java.util.concurrent.ForkJoinPool.commonPool().submit(action)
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

/** Hears a frame of the application becoming active (nothing activates one here: the frames show at once). */
interface ApplicationActivationListener {
  fun applicationActivated(ideFrame: com.intellij.openapi.wm.IdeFrame) {}

  companion object {
    @JvmField
    val TOPIC = Topic(ApplicationActivationListener::class.java)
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

    /** The modality of the running code: no dialog is modal here. */
    @JvmStatic
    fun current(): ModalityState = NON_MODAL
  }

  /** Whether this modality is stricter than the other: "any" is the least strict. */
  fun dominates(other: ModalityState): Boolean = this != other && other == ANY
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

/** The UI thread, for work that needs no read or write access. */
val Dispatchers.UI: CoroutineDispatcher get() = EdtDispatcher

/** The UI thread, where the model may be read and written. */
@Suppress("UnusedReceiverParameter")
val Dispatchers.UiWithModelAccess: CoroutineDispatcher get() = EdtDispatcher

object PathManager {
  private val home: Path by lazy {
    val configured = System.getProperty("idea.home.path")
    // Without idea.home.path the home is a new temporary folder, made on first use. Paths under it
    // therefore hold nothing from an earlier run; the platform uses its installation folder.
    if (configured != null) Path.of(configured) else Files.createTempDirectory("frontend-home")
  }

  @JvmStatic
  fun getHomeDir(): Path = home

  @JvmStatic
  fun getHomePath(): String = home.toString()

  @JvmStatic
  fun getBinDir(): Path = home.resolve("bin")

  @JvmStatic
  fun getLogDir(): Path = home.resolve("log")

  @JvmStatic
  fun getLogPath(): String = getLogDir().toString()

  /** The folder of the settings the host started with. */
  @JvmStatic
  fun getOriginalConfigDir(): Path = home.resolve("config")

  @JvmStatic
  fun getSystemDir(): Path = home.resolve("system")

  @JvmStatic
  fun getLibPath(): String = home.resolve("lib").toString()

  @JvmStatic
  fun getPreInstalledPluginsPath(): String = home.resolve("plugins").toString()

  /** Where a product of the selector keeps its caches by default; here, inside the home folder. */
  @JvmStatic
  fun getDefaultSystemPathFor(selector: String): String = home.resolve("default-system").resolve(selector).toString()

  @JvmStatic
  fun getDefaultLogPathFor(selector: String): String = home.resolve("default-log").resolve(selector).toString()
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

  @JvmStatic
  fun <T> compute(action: () -> T): T = action()

  @JvmStatic
  fun run(action: Runnable) = action.run()
}

/** Runs the action on the event thread, where the stand-in's write-intent lock is held. */
suspend fun <T> writeIntentReadAction(action: () -> T): T = kotlinx.coroutines.withContext(Dispatchers.EDT) { WriteIntentReadAction.run(action) }

/** Runs the write action on the event thread. */
suspend fun <T> edtWriteAction(action: () -> T): T = kotlinx.coroutines.withContext(Dispatchers.EDT) { action() }

/** Runs the write action off the event thread (the stand-in has no lock to take). */
suspend fun <T> backgroundWriteAction(action: () -> T): T = kotlinx.coroutines.withContext(Dispatchers.Default) { action() }

/** The shared-document editor kernel: this host has none. */
val isRhizomeAdEnabled: Boolean get() = false

/** Runs the action on the UI thread: at once when called there, else later. */
fun runInEdt(action: () -> Unit) {
  if (EventQueue.isDispatchThread()) action() else EventQueue.invokeLater(action)
}

/** Runs the action on the UI thread under the modality (there is one here): at once when called there, else later. */
fun runInEdt(modalityState: ModalityState, action: () -> Unit) = runInEdt(action)

/** Runs the action on the UI thread later. */
fun invokeLater(action: () -> Unit) = EventQueue.invokeLater(action)
