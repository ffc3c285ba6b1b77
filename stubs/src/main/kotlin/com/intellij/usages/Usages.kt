// Stand-in for the host platform's usage views: a view (a tab of the Find tool window) holds the usages
// a search found, grouped by the rules of the grouping rule providers; the manager opens views through
// the usage view factories of the descriptor (the first that answers), else a plain view.
package com.intellij.usages

import com.intellij.openapi.Disposable
import com.intellij.openapi.actionSystem.DataKey
import com.intellij.openapi.components.Service
import com.intellij.openapi.components.service
import com.intellij.openapi.editor.markup.TextAttributes
import com.intellij.openapi.extensions.ExtensionPointName
import com.intellij.openapi.project.Project
import com.intellij.openapi.util.Disposer
import com.intellij.psi.PsiElement
import com.intellij.usageView.UsageInfo
import com.intellij.usages.impl.UsageViewEx
import com.intellij.usages.impl.UsageViewFactory
import com.intellij.usages.impl.UsageViewImpl
import com.intellij.util.Processor
import java.util.concurrent.CopyOnWriteArrayList

class TextChunk(val attributes: TextAttributes, val text: String) {
  override fun toString() = text
}

fun interface UsageSearcher {
  fun generate(processor: Processor<in Usage>)
}

interface UsageSearchPresentation {
  fun getSearchTargetString(): String
  fun getOptionsString(): String
}

interface ReadWriteAccessUsage : Usage {
  fun isAccessedForWriting(): Boolean
  fun isAccessedForReading(): Boolean
}

interface UsageView : Disposable {
  val usagesCount: Int

  companion object {
    @JvmField
    val USAGE_INFO_LIST_KEY: DataKey<List<UsageInfo>> = DataKey.create("UsageInfo.List")
    @JvmField
    val USAGE_VIEW_SETTINGS_KEY: DataKey<UsageViewSettings> = DataKey.create("UsageViewSettings")
  }
}

/** How a search that fills a usage view (or the Find popup) is presented. */
class FindUsagesProcessPresentation(val usageViewPresentation: UsageViewPresentation)

/** How a usage view is titled and what it offers. */
class UsageViewPresentation {
  var tabName: String? = null
  var tabText: String? = null
  var toolwindowTitle: String? = null
  var targetsNodeText: String? = null
  var searchString: String? = null
  var isShowCancelButton: Boolean = false
  var isOpenInNewTab: Boolean = false
  var isUsageTypeFilteringAvailable: Boolean = false
}

/** The settings of usage views (application wide). */
@Service
open class UsageViewSettings {
  var isSortAlphabetically: Boolean = false
  var isGroupByFileStructure: Boolean = false

  companion object {
    @JvmStatic
    fun getInstance(): UsageViewSettings = service()
  }
}

/** The settings of the Show Usages popup. */
class ShowUsageViewSettings : UsageViewSettings() {
  var showShortFilePath: Boolean = true
}

/** Opens the usage views of a project (the tabs of its Find tool window) and keeps those open. */
@Service(Service.Level.PROJECT)
class UsageViewManager(private val project: Project) {
  /** The views open now, the last opened last. */
  val views: MutableList<UsageView> = CopyOnWriteArrayList()

  fun showUsages(targets: Array<out UsageTarget>, usages: Array<Usage>, presentation: UsageViewPresentation): UsageView {
    val view = FACTORIES.extensionList.firstNotNullOfOrNull { it.createUsageView(arrayOf(*targets), usages, presentation, null) }
               ?: UsageViewImpl(project, (project as com.intellij.serviceContainer.ComponentManagerImpl).coroutineScope, presentation, arrayOf(*targets), null)
                 .also { it.appendUsagesInBulk(usages.toList()) }
    views.add(view)
    Disposer.register(view) { views.remove(view) }
    return view
  }

  companion object {
    private val FACTORIES = ExtensionPointName<UsageViewFactory>("com.intellij.usageViewFactory")

    @JvmStatic
    fun getInstance(project: Project): UsageViewManager = project.service()
  }
}

/** The usage of a usage info: its element, shown by the element's name. */
class UsageInfo2UsageAdapter(val usageInfo: UsageInfo) : com.intellij.usages.rules.PsiElementUsage {
  override val element: PsiElement get() = usageInfo.element!!

  /**
   * Shows the element's name or text as one plain chunk; the platform's adapter shows the usage's
   * line of text.
   */
  override fun getPresentation(): UsagePresentation = object : UsagePresentation {
    override fun getText(): Array<TextChunk> = arrayOf(TextChunk(com.intellij.openapi.editor.markup.TextAttributes(), getPlainText()))
    override fun getPlainText(): String = (element as? com.intellij.navigation.NavigationItem)?.name ?: element.text ?: element.toString()
    override fun getIcon(): javax.swing.Icon? = null
  }

  override fun isValid(): Boolean = element.isValid
  override fun isReadOnly(): Boolean = !element.isWritable
  override fun getLocation(): com.intellij.openapi.fileEditor.FileEditorLocation? = null
  override fun selectInEditor() = navigate(true)
  /**
   * Does nothing in this stub; the platform's adapter highlights the usage in an editor.
   */
  override fun highlightInEditor() {}
  override fun navigate(requestFocus: Boolean) {
    (element as? com.intellij.pom.Navigatable)?.navigate(requestFocus)
  }
}
