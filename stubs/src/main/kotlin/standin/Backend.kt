// Stand-in for the backend IDE: in this process, it serves the files of one folder as one backend
// project (a solution in the protocol model, named after the folder), or as the client's own light
// project, and closes that project when the frontend asks. Its model work runs on the UI thread,
// like the frontend's.
package standin

import com.jetbrains.codeWithMe.model.codeWithMeConnectionExtModel
import com.jetbrains.rd.framework.Protocol
import com.jetbrains.rd.ide.model.RdCodeWithMeProject
import com.jetbrains.rd.ide.model.RdLightProject
import com.jetbrains.rd.ide.model.RdProjectId
import com.jetbrains.rd.ide.model.RdSolutionOpenStrategy
import com.jetbrains.rd.ide.model.Solution
import com.jetbrains.rd.ide.model.solutionModel
import com.jetbrains.rd.platform.protocol.EdtScheduler
import com.jetbrains.rd.util.lifetime.Lifetime
import java.net.URI
import java.nio.file.Path
import java.util.UUID

class Backend(val folder: Path, port: Int) {
  private val lifetime = Lifetime.Eternal.createNested()
  private val address = "localhost:$port"
  val protocol = Protocol("Backend of ${folder.fileName}", lifetime, EdtScheduler)
  val projectId = RdProjectId("backend:${folder.fileName}")

  /** The link a client joins by: the address, the kind of connection (-Dbackend.link.type=code_with_me: as a guest) and this backend's build. */
  val joinLink: URI = URI("tcp://$address#type=${System.getProperty("backend.link.type", "split")}&build=$BUILD")

  private val solutions get() = protocol.solutionModel.solutions

  val ports = BackendPorts(protocol, lifetime)
  val unattended = BackendUnattended(protocol, lifetime)
  val files = BackendFiles(folder, protocol, lifetime)
  val documents = BackendDocuments(protocol, lifetime, files)
  val markup = BackendMarkup(protocol, lifetime, documents, files)
  val engine = BackendEngine(protocol, lifetime, documents)
  val services = BackendServices(protocol, projectId, files) { openSolutions }
  val lux = BackendLux(protocol, lifetime)
  val cef = BackendCef(lifetime)
  val settings = BackendSettings(protocol, lifetime, projectId)
  val ui = BackendUi(protocol, lifetime, files)
  val actions = BackendActions(protocol, engine) { id ->
    ((id as? com.jetbrains.rd.ide.model.RdDocumentIdWithFileId)?.let { files.pathOf(it.fileId) } ?: (id as? com.jetbrains.rd.ide.model.RdFileDocumentId)?.let { Path.of(it.filePath) })
      ?.let { folder.toAbsolutePath().relativize(it.toAbsolutePath()).toString() } ?: id.toString()
  }
  val navigation = BackendNavigation(lifetime, files, documents, actions)
  val completion = BackendCompletion(protocol, lifetime, documents, files)

  fun start() {
    Protocol.listen(address, protocol)
    protocol.codeWithMeConnectionExtModel.closeProject.advise(lifetime, ::close)
    ports.start()
    unattended.startHost(address)
    files.start()
    engine.start()
    documents.start(engine)
    markup.start()
    services.start()
    settings.start()
    actions.start()
    navigation.start(protocol)
    serve()
  }

  /** Offers the folder's project to the clients, as when the backend opens it again. */
  fun serve() {
    val description = RdCodeWithMeProject(
      projectName = folder.fileName.toString(),
      hostOsName = System.getProperty("os.name"),
      kernelProjectId = UUID.randomUUID().toString(),
      hostProjectBasePath = folder.toAbsolutePath().toString(),
    )
    serve(1, Solution(projectId, RdSolutionOpenStrategy(description)))
  }

  /** Serves the folder as the client's own project of the id, one it opened itself in light mode (a light solution has a negative key). */
  fun serveLight(id: RdProjectId) = serve(-1, Solution(id, RdSolutionOpenStrategy(RdLightProject)))

  private fun serve(key: Int, solution: Solution) {
    solution.close.advise(lifetime) { close(solution.projectId) }
    files.serve(solution)
    documents.serve(solution)
    markup.serve(solution)
    navigation.serve(solution)
    ui.serve(solution)
    solutions[key] = solution
  }

  private fun close(id: RdProjectId) {
    solutions.entries.filter { it.value.projectId == id }.map { it.key }.forEach { solutions.remove(it) }
  }

  val openSolutions: List<Solution> get() = solutions.values.toList()

  fun stop() = lifetime.terminate()

  companion object {
    const val BUILD = "BE-1.0"
  }
}
