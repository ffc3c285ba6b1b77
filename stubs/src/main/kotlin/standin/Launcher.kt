// Stand-in for the host's starter, the program's start: it creates the application, registers what
// the project's descriptor declares, starts the backend stand-in on the folder given, and hands the
// join link and the other arguments ("--name=value") to the project, as the host's starter would.
// Then the console stands in for the host's UI.
package standin

import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.client.ClientAppSession
import com.intellij.openapi.client.ClientProjectSession
import com.intellij.openapi.application.impl.ApplicationImpl
import com.intellij.openapi.components.service
import com.intellij.openapi.extensions.ExtensionPointName
import com.intellij.openapi.util.Disposer
import com.intellij.platform.ide.bootstrap.Splash
import com.intellij.remoteDev.ui.ConnectionManager
import com.jetbrains.rd.protocol.AppExtListeners
import com.jetbrains.rd.protocol.ProtocolExtListeners
import com.jetbrains.rd.util.lifetime.Lifetime
import com.jetbrains.rdclient.client.protocol
import com.jetbrains.rdclient.client.protocolModel
import com.jetbrains.rdclient.connection.ClientSessionListener
import com.jetbrains.thinclient.starter.ThinClientStarterArgConsumer
import java.awt.EventQueue
import java.nio.file.Path
import kotlin.system.exitProcess

fun main(args: Array<String>) {
  val folder = args.firstOrNull()?.let { Path.of(it) } ?: run {
    System.err.println("Usage: <folder to serve> [--name=value]...")
    exitProcess(2)
  }
  val client = Client.start(folder, args.drop(1), Console.printer(System.out))
  client.app.exitHandler = { code ->
    client.stop()
    exitProcess(code)
  }
  Console(client, System.out).run(System.`in`.bufferedReader())
  client.app.exit()
}

class Client private constructor(val app: ApplicationImpl, val backend: Backend, val startedProjects: Set<com.intellij.openapi.project.Project>) {
  fun stop() {
    val stopAll = {
      backend.stop()
      Disposer.dispose(app)
    }
    if (EventQueue.isDispatchThread()) stopAll() else EventQueue.invokeAndWait(stopAll)
  }

  companion object {
    private val argConsumers = ExtensionPointName<ThinClientStarterArgConsumer>("com.intellij.thinClient.argConsumer")

    /**
     * Starts the client on a backend that serves the folder; the listener, when given, hears the
     * sessions as they start, before the connection is made.
     */
    fun start(folder: Path, arguments: List<String>, listener: com.jetbrains.rdclient.connection.ClientSessionListener? = null): Client {
      // Headless unless the run asks for a display (-Djava.awt.headless=false).
      if (System.getProperty("java.awt.headless") == null) System.setProperty("java.awt.headless", "true")
      // The client's launch script starts it with the frontend's path customizer.
      System.setProperty("idea.paths.customizer", "com.intellij.platform.ide.impl.startup.multiProcess.FrontendProcessPathCustomizer")
      val app = ApplicationImpl()
      ApplicationManager.setApplication(app)
      // The protocol platform gives the extension listeners their models as a session starts, before the session's listeners hear of it.
      app.messageBus.registerListener(ClientSessionListener::class.java.name) { ExtListenersHook }
      Descriptor.load(app)
      app.messageBus.connect(app).subscribe(com.jetbrains.rdclient.editors.FrontendTextControlHostListener.TOPIC, HostCompletion)
      Splash.isShowing = true
      listener?.let { app.messageBus.connect(app).subscribe(com.jetbrains.rdclient.connection.ClientSessionListener.TOPIC, it) }
      // The projects whose session has started: the extension listeners have their models by then.
      val started = java.util.concurrent.CopyOnWriteArraySet<com.intellij.openapi.project.Project>()
      app.messageBus.connect(app).subscribe(ClientSessionListener.TOPIC, object : ClientSessionListener {
        override fun projectSessionInitialized(lifetime: Lifetime, session: ClientProjectSession) { started.add(session.project) }
      })

      val backend = Backend(folder, Integer.getInteger("backend.port", 5990))
      EventQueue.invokeAndWait { backend.start() }
      val rawArgs = listOf("thinClient", backend.joinLink.toString()) + arguments
      for (argument in arguments) {
        val name = argument.removePrefix("--").substringBefore('=')
        val consumer = argConsumers.extensionList.firstOrNull { it.argName == name }
        if (consumer == null) System.err.println("No consumer for the argument $argument")
        else consumer.consume(argument.substringAfter('=', ""), rawArgs, app.coroutineScope)
      }
      com.intellij.platform.split.connection.impl.ConnectionFlowService.getInstance().setOriginalUrl(backend.joinLink)
      app.service<ConnectionManager>().connect(System.getProperty("user.name"), backend.joinLink) {}
      return Client(app, backend, started)
    }
  }
}

/** Gives the protocol's extension listeners their models when a session starts, as the protocol platform does. */
private object ExtListenersHook : ClientSessionListener {
  override fun appSessionInitialized(lifetime: Lifetime, session: ClientAppSession) {
    ProtocolExtListeners.rootCreated(lifetime, session, session.protocol)
    AppExtListeners.sessionStarted(lifetime, session, session.protocol)
  }

  override fun projectSessionInitialized(lifetime: Lifetime, session: ClientProjectSession) =
    ProtocolExtListeners.solutionCreated(lifetime, session, session.protocolModel)
}
