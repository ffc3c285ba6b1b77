// Stand-in for the backend's navigation: it answers from the folder's files, with no analysis. Its
// actions Find Usages, Show Usages and Highlight Usages find the plain-text occurrences (whole words)
// of the word at the caret; goto finds files by a part of their name; Find in Files finds the text;
// Show Implementations gives the word's occurrences; quick documentation and the file structure carry
// what it is given. It records where the frontend asked it to go.
package standin

import com.jetbrains.codeWithMe.model.FindInProjectModel
import com.jetbrains.codeWithMe.model.NavigationBarModel
import com.jetbrains.codeWithMe.model.ProblemFileEvent
import com.jetbrains.codeWithMe.model.RdFindInProjectPresentationPart
import com.jetbrains.codeWithMe.model.RdFindInProjectUsage
import com.jetbrains.codeWithMe.model.SearchEverywhereContributorModel
import com.jetbrains.codeWithMe.model.findInProjectModel
import com.jetbrains.codeWithMe.model.getProblemFileModel
import com.jetbrains.codeWithMe.model.searchEverywhereModel
import com.intellij.platform.rpc.RemoteApis
import com.jetbrains.rd.framework.Protocol
import com.jetbrains.rd.ide.model.ActionCallStrategyKind
import com.jetbrains.rd.ide.model.CodeStructureTreeNode
import com.jetbrains.rd.ide.model.CodeStructureTreeNodesList
import com.jetbrains.rd.ide.model.EditorTimestampModel
import com.jetbrains.rd.ide.model.GotoIdKey
import com.jetbrains.rd.ide.model.HoverTooltipModel
import com.jetbrains.rd.ide.model.ImplementationViewElementModel
import com.jetbrains.rd.ide.model.ImplementationViewSessionModel
import com.jetbrains.rd.ide.model.NavigationByFileId
import com.jetbrains.rd.ide.model.QuickDocElementInfo
import com.jetbrains.rd.ide.model.QuickDocSession
import com.jetbrains.rd.ide.model.RdColor
import com.jetbrains.rd.ide.model.RdDocumentId
import com.jetbrains.rd.ide.model.RdDocumentIdWithFileId
import com.jetbrains.rd.ide.model.RdFindUsagesSession
import com.jetbrains.rd.ide.model.RdHighlights
import com.jetbrains.rd.ide.model.RdMergeableUsage
import com.jetbrains.rd.ide.model.RdShowUsagesSession
import com.jetbrains.rd.ide.model.RdTextRange
import com.jetbrains.rd.ide.model.RdUsage
import com.jetbrains.rd.ide.model.RdUsageBase
import com.jetbrains.rd.ide.model.RdUsageGroup
import com.jetbrains.rd.ide.model.RdUsageGroupingRule
import com.jetbrains.rd.ide.model.RdUsageGroupingRules
import com.jetbrains.rd.ide.model.RdUsageKind
import com.jetbrains.rd.ide.model.RdUsageOccurrence
import com.jetbrains.rd.ide.model.RdUsagePosition
import com.jetbrains.rd.ide.model.RdUsageTarget
import com.jetbrains.rd.ide.model.RdUsageTargetList
import com.jetbrains.rd.ide.model.RdUsageUpdateInfo
import com.jetbrains.rd.ide.model.RdUsagesSession
import com.jetbrains.rd.ide.model.RichStringModel
import com.jetbrains.rd.ide.model.RichTextModel
import com.jetbrains.rd.ide.model.SearchItemData
import com.jetbrains.rd.ide.model.SearchItemsResult
import com.jetbrains.rd.ide.model.Solution
import com.jetbrains.rd.ide.model.StructureTimestamp
import com.jetbrains.rd.ide.model.StructureType
import com.jetbrains.rd.ide.model.TextControlId
import com.jetbrains.rd.ide.model.findUsagesHost
import com.jetbrains.rd.ide.model.getCodeStructureTreeModel
import com.jetbrains.rd.ide.model.getGotoModel
import com.jetbrains.rd.ide.model.getNavigationModel
import com.jetbrains.rd.ide.model.quickDocHostModel
import com.jetbrains.rd.ide.model.showImplementationsModel
import com.jetbrains.rd.platform.codeWithMe.navigation.NavigatableApi
import com.jetbrains.rd.util.lifetime.Lifetime
import java.nio.file.Files
import java.nio.file.Path
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.atomic.AtomicInteger

class BackendNavigation(private val lifetime: Lifetime, private val files: BackendFiles, private val documents: BackendDocuments, private val actions: BackendActions) {
  private var solution: Solution? = null
  private val nextId = AtomicInteger()

  /** Where the frontend asked the backend to go, in order ("path:offset", a link, a navigatable). */
  val navigated: MutableList<String> = CopyOnWriteArrayList()

  /** The text of the quick documentation the backend gives; null gives the word at the caret. */
  @Volatile
  var documentation: String? = null

  /** The action the backend offers in the tooltips of its highlighters; null for none. */
  @Volatile
  var tooltipAction: HoverTooltipModel? = null

  /** An occurrence of a word: the file, its text, and the range. */
  class Occurrence(val path: Path, val text: String, val start: Int, val end: Int)

  fun start(protocol: Protocol) {
    // Its actions go to each frontend once it has connected and listens (after the connection's current work).
    protocol.clientConnected.advise(lifetime) { client ->
      client.protocol.scheduler.queue { for (actionId in listOf("FindUsages", "ShowUsages", "HighlightUsagesInFile")) actions.publish(actionId, ActionCallStrategyKind.Backend) }
    }
    actions.perform("FindUsages") { editor -> editor?.let { usagesSession(it) { title -> RdFindUsagesSession(title, RdUsageTargetList(title, listOf(target(wordAt(it))))) } } }
    actions.perform("ShowUsages") { editor -> editor?.let { usagesSession(it) { title -> RdShowUsagesSession(title) } } }
    actions.perform("HighlightUsagesInFile") { editor -> editor?.let(::highlightUsages) }
    RemoteApis.register(NavigatableApi::class, object : NavigatableApi {
      override suspend fun navigate(id: Int, requestFocus: Boolean) {
        navigated.add("navigatable $id")
      }
    })
  }

  fun serve(solution: Solution) {
    this.solution = solution
    solution.findUsagesHost.groupingRules.set(RdUsageGroupingRules(listOf(
      RdUsageGroupingRule("Directory", "Directory", 0, isSeparable = true).apply { enabled.set(true) },
      RdUsageGroupingRule("File", "File", 1, isNavigateable = true).apply { enabled.set(true) },
    )))
    serveGoto(solution)
    serveQuickDoc(solution)
    serveImplementations(solution)
    serveFindInFiles(solution.findInProjectModel)
    solution.getCodeStructureTreeModel().navigateTo.advise(lifetime) { navigated.add("structure node ${it.id}") }
    solution.getNavigationModel().tooltipLinkClicked.advise(lifetime) { navigated.add("link ${it.refPrefix}${it.refSuffix}") }
  }

  private fun target(word: String) = RdUsageTarget(0, word).apply { isValid.set(true) }

  /** The word (letters, digits, '_') at the offset of the document, or "". */
  private fun wordAt(text: String, offset: Int): String {
    var start = offset.coerceIn(0, text.length)
    var end = start
    while (start > 0 && isWordChar(text[start - 1])) start--
    while (end < text.length && isWordChar(text[end])) end++
    return text.substring(start, end)
  }

  private fun isWordChar(c: Char) = c.isLetterOrDigit() || c == '_'

  private fun textOf(documentId: RdDocumentId): String? = documents.copyOf(documentId)?.text

  private fun wordAt(editor: EditorTimestampModel): String =
    textOf(editor.editorId.documentId)?.let { wordAt(it, editor.carets.firstOrNull()?.offset?.offset ?: 0) }.orEmpty()

  /** The text of a file of the folder: the backend's copy of its document when there is one. */
  private fun textOf(path: Path): String =
    documents.documentCopies[RdDocumentIdWithFileId(files.fileId(path))]?.text ?: runCatching { Files.readString(path) }.getOrDefault("")

  /** The whole-word occurrences of the word in the folder's files, file by file. */
  fun occurrences(word: String): List<Occurrence> {
    if (word.isEmpty()) return emptyList()
    return files.listFiles().map { Path.of(it) }.flatMap { path ->
      val text = textOf(path)
      // Occurrences are matched as text with Java's \w word bounds, so a name in a comment or
      // string counts too, and letters outside ASCII count as bounds here though wordAt treats
      // them as part of the word.
      Regex("(?<![\\w])" + Regex.escape(word) + "(?![\\w])").findAll(text).map { Occurrence(path, text, it.range.first, it.range.last + 1) }.toList()
    }
  }

  private fun relative(path: Path): String = files.folder.relativize(path).toString().replace('\\', '/')

  private fun lineOf(text: String, offset: Int) = text.substring(0, offset).count { it == '\n' }

  private fun usageOf(index: Int, occurrence: Occurrence): RdUsageBase {
    val text = occurrence.text
    val lineStart = text.lastIndexOf('\n', occurrence.start - 1) + 1
    val lineEnd = text.indexOf('\n', occurrence.start).let { if (it < 0) text.length else it }
    val relative = relative(occurrence.path)
    val directory = relative.substringBeforeLast('/', "").replace('/', '\\')
    val groups = listOfNotNull(directory.takeIf { it.isNotEmpty() }?.let { RdUsageGroup("Directory", it) }, RdUsageGroup("File", relative.replace('/', '\\')))
    val position = RdUsagePosition(relative, lineOf(text, occurrence.start), occurrence.start - lineStart, occurrence.start,
                                   occurrence.start - lineStart, occurrence.end - lineStart)
    return RdMergeableUsage(index, RdDocumentIdWithFileId(files.fileId(occurrence.path)), occurrence.start, occurrence.end, groups, null, true, false,
                            text.substring(lineStart, lineEnd), position)
  }

  /** Opens a usage session of the word at the editor's caret: its usages are the word's occurrences. */
  private fun usagesSession(editor: EditorTimestampModel, create: (String) -> RdUsagesSession) {
    val solution = solution ?: return
    val word = wordAt(editor)
    if (word.isEmpty()) return
    val occurrences = occurrences(word)
    val session = create("Usages of '$word'")
    serveUsages(session, occurrences)
    solution.findUsagesHost.sessions[nextId.incrementAndGet()] = session
    session.usages.items.add(occurrences.mapIndexed(::usageOf))
    session.isSearchComplete.set(true)
  }

  private fun serveUsages(session: RdUsagesSession, occurrences: List<Occurrence>) {
    session.usages.navigateTo.set { data -> occurrences.getOrNull(data.index)?.let { go(it.path, it.start) } ?: Unit }
    session.usages.updateItem.set { index -> RdUsageUpdateInfo(index in occurrences.indices, RdTextRange(-1, -1)) }
  }

  /** Goes to the offset of the file: the frontend shows its tab with the caret there. */
  private fun go(path: Path, offset: Int) {
    navigated.add("${relative(path)}:$offset")
    solution?.let { documents.navigate(it, NavigationByFileId(files.fileId(path), offset, it.projectId)) }
  }

  /** Highlights the occurrences of the word at the caret in the editor; the one at the caret is the target. */
  private fun highlightUsages(editor: EditorTimestampModel) {
    val text = textOf(editor.editorId.documentId) ?: return
    val caret = editor.carets.firstOrNull()?.offset?.offset ?: 0
    val word = wordAt(text, caret)
    if (word.isEmpty()) return
    val occurrences = Regex("(?<![\\w])" + Regex.escape(word) + "(?![\\w])").findAll(text).map {
      // Every occurrence but the one at the caret is a read usage here; the IDE's highlighting
      // tells write accesses apart.
      RdUsageOccurrence(it.range.first, it.range.last + 1, if (caret in it.range.first..it.range.last + 1) RdUsageKind.Target else RdUsageKind.ReadUsage)
    }.toList()
    solution?.findUsagesHost?.highlights?.fire(RdHighlights(editor.editorId, occurrences))
  }

  /** The files whose names hold the pattern (ignoring case), those it begins first. */
  fun filesMatching(pattern: String): List<Path> = files.listFiles().map { Path.of(it) }
    .filter { it.fileName.toString().contains(pattern, ignoreCase = true) }
    .sortedBy { if (it.fileName.toString().startsWith(pattern, ignoreCase = true)) 0 else 1 }

  private fun serveGoto(solution: Solution) {
    solution.getGotoModel().searchPopups.view(lifetime) { popupLifetime, key, popup ->
      popup.input.advise(popupLifetime) { input ->
        val found = if (key == GotoIdKey("FileSearchEverywhereContributor")) filesMatching(input.text) else emptyList()
        popup.getItemsTask.fire(SearchItemsResult(input.text, input.searchInLibraries, found.map { path ->
          val name = path.fileName.toString()
          val directory = relative(path).substringBeforeLast('/', "")
          val parts = listOf(RichStringModel(name)) + listOfNotNull(directory.takeIf { it.isNotEmpty() }?.let { RichStringModel(" $it", 0, RdColor(0xFF808080.toInt())) })
          SearchItemData(name, RichTextModel(parts), RdDocumentIdWithFileId(files.fileId(path)), matchScore = if (name.startsWith(input.text, ignoreCase = true)) 100 else 50)
        }))
      }
      popup.itemExecutedSignal.advise(popupLifetime) { item ->
        files.pathOf((item.fileId as? RdDocumentIdWithFileId)?.fileId ?: return@advise)?.let { go(it, 0) }
      }
      // The items of the pattern as a Find tool window tab: a goto session, which the frontend finds by its key.
      popup.createUsageSessionWithPattern.set { pattern: String? ->
        val key = nextId.incrementAndGet()
        val found = filesMatching(pattern.orEmpty())
        val session = RdFindUsagesSession("Files matching '$pattern'", RdUsageTargetList(pattern.orEmpty(), emptyList()), gotoSessionKey = key)
        session.usages.navigateTo.set { data -> found.getOrNull(data.index)?.let { go(it, 0) } ?: Unit }
        solution.findUsagesHost.sessions[key] = session
        session.usages.items.add(found.mapIndexed { index, path ->
          val name = relative(path)
          RdUsage(index, RdDocumentIdWithFileId(files.fileId(path)), 0, 0, listOf(RdUsageGroup("File", name.replace('/', '\\'))), null, true, false, name,
                  RichTextModel(listOf(RichStringModel(name))))
        })
        session.isSearchComplete.set(true)
        key
      }
    }
  }

  /** Adds a Search Everywhere tab of the backend, by its id and group name. */
  fun searchEverywhereTab(id: String, groupName: String) {
    solution?.searchEverywhereModel?.contributors?.put(id, SearchEverywhereContributorModel(groupName, 500, true, true).apply { isAvailable.set(true) })
  }

  private fun infoAt(editorId: TextControlId, offset: Int): QuickDocElementInfo {
    val word = textOf(editorId.documentId)?.let { wordAt(it, offset) }.orEmpty()
    val path = (editorId.documentId as? RdDocumentIdWithFileId)?.let { files.pathOf(it.fileId) }
    return QuickDocElementInfo(word, documentation ?: word, path?.let(::relative))
  }

  private fun serveQuickDoc(solution: Solution) {
    val model = solution.quickDocHostModel
    model.startQuickDocSession.set { request ->
      QuickDocSession(request.editorId, infoAt(request.editorId, request.offset)).apply {
        // A link answers its own text after "://" as both name and documentation; the IDE resolves
        // the link to an element and shows that element's documentation.
        fetchInfoByLink.set { url -> QuickDocElementInfo(url.substringAfter("://"), url.substringAfter("://")) }
        navigate.advise(lifetime) { navigated.add("doc ${it.url ?: initialInfo.presentableName}") }
      }
    }
    model.fetchInfoByLinkLight.set { url -> QuickDocElementInfo(url.substringAfter("://"), url.substringAfter("://")) }
    model.navigateLight.set { args -> navigated.add("doc ${args.url}"); Unit }
    model.calcHoverTooltip.set { _ -> tooltipAction }
  }

  /** The implementations of the word at the data context's caret: its occurrences. */
  private fun serveImplementations(solution: Solution) {
    solution.showImplementationsModel.session.advise(lifetime) { session: ImplementationViewSessionModel? ->
      session ?: return@advise
      val context = session.dataContext
      val path = context?.filePath?.let { Path.of(it) }
      val word = path?.let { wordAt(textOf(it), context.caretOffset ?: 0) }.orEmpty()
      val occurrences = occurrences(word)
      session.text.set("Implementations of '$word'")
      session.navigate.advise(lifetime) { navigate -> occurrences.getOrNull(navigate.id)?.let { go(it.path, it.start) } }
      occurrences.forEachIndexed { index, occurrence ->
        val relative = relative(occurrence.path)
        session.items.add(ImplementationViewElementModel(index, word, "$relative:${lineOf(occurrence.text, occurrence.start) + 1}",
                                                         RdDocumentIdWithFileId(files.fileId(occurrence.path)), occurrence.start, occurrence.end,
                                                         occurrence.start, relative))
      }
      session.searchDone.set(Unit)
    }
  }

  private fun serveFindInFiles(model: FindInProjectModel) {
    files.listFiles().mapNotNull { it.substringAfterLast('/').substringAfterLast('.', "").takeIf(String::isNotEmpty) }.distinct().forEach { model.fileMasks.add("*.$it") }
    val found = CopyOnWriteArrayList<RdFindInProjectUsage>()
    model.navigate.advise(lifetime) { request -> found.firstOrNull { it.id == request.usageId }?.let { go(Path.of(it.path), it.offset) } }
    model.session.advise(lifetime) { session ->
      session ?: return@advise
      // As a backend's search does, the usages come from another thread than the request.
      Thread {
        val find = session.model
        val pattern = if (find.isRegularExpressions) find.stringToFind else Regex.escape(find.stringToFind)
        val regex = Regex(if (find.isWholeWordsOnly) "(?<![\\w])$pattern(?![\\w])" else pattern, if (find.isCaseSensitive) emptySet() else setOf(RegexOption.IGNORE_CASE))
        // Every file of the folder is searched; no file mask is applied here, unlike the IDE's
        // Find in Files, which limits the search to the chosen mask.
        for (path in files.listFiles().map { Path.of(it) }) {
          val text = textOf(path)
          for (match in regex.findAll(text)) {
            val lineStart = text.lastIndexOf('\n', match.range.first - 1) + 1
            val lineEnd = text.indexOf('\n', match.range.first).let { if (it < 0) text.length else it }
            val line = text.substring(lineStart, lineEnd)
            val start = match.range.first - lineStart
            val end = (match.range.last + 1 - lineStart).coerceAtMost(line.length)
            val usage = RdFindInProjectUsage(nextId.incrementAndGet(), files.fileId(path), path.toString().replace('\\', '/'), lineOf(text, match.range.first),
                                             match.range.first, match.value.length,
                                             listOf(RdFindInProjectPresentationPart(line.substring(0, start), false),
                                                    RdFindInProjectPresentationPart(line.substring(start, end), true),
                                                    RdFindInProjectPresentationPart(line.substring(end), false)))
            found.add(usage)
            session.consumer.fire(usage)
          }
        }
        session.ready.fire(Unit)
      }.apply { isDaemon = true }.start()
    }
  }

  /**
   * Sends the structure of the file: a root with one node per name, at the name's first occurrence
   * in the file's text.
   */
  fun structure(path: String, names: List<String>) {
    val solution = solution ?: return
    val file = files.folder.resolve(path)
    val text = textOf(file)
    val nodes = names.mapIndexed { index, name ->
      val offset = text.indexOf(name).coerceAtLeast(0)
      CodeStructureTreeNode(index + 1, emptyList(), emptyList(), listOf(name), true, offset, offset + name.length, name, name, null, null, false)
    }
    val root = CodeStructureTreeNode(0, nodes.map { it.id }, emptyList(), emptyList(), false, 0, text.length, path, path, null, null, false)
    val documentId = RdDocumentIdWithFileId(files.fileId(file))
    solution.getCodeStructureTreeModel().treeNodes.set(CodeStructureTreeNodesList(StructureType.Backend, listOf(root) + nodes, StructureTimestamp(documentId)))
  }

  /** The backend's project changed: the navigation bar is to be drawn again. */
  fun updateNavigationBar() {
    solution?.getOrCreateExtension(NavigationBarModel::class, ::NavigationBarModel)?.updateNavBar?.fire(Unit)
  }

  /** The file has errors now, or none any more. */
  fun problems(path: String, hasError: Boolean) {
    solution?.getProblemFileModel()?.problemsEvent?.fire(ProblemFileEvent(files.fileId(files.folder.resolve(path)), hasError))
  }
}
