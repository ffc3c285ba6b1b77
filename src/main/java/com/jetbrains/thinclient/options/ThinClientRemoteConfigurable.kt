/*
 * Shows a settings page whose UI is built on the remote side inside the local settings editor.
 * createComponent returns a loading panel and registers a ConfigurableModel in the remote settings
 * session. When the panel enters a component hierarchy, the class sends empty content and
 * top-component models for the remote side to fill, then places the resulting views into the
 * panels. A shared direct-transfer cache and two visibility flags decide when those views may be
 * dropped and requested again. Every subscription hangs off one lifetime, which disposeUIResources
 * terminates. requestContent and requestTopComponent throw unless createComponent has already run.
 */
package com.jetbrains.thinclient.options

import com.intellij.ide.IdeBundle
import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.client.ClientAppSession
import com.intellij.openapi.diagnostic.Logger
import com.intellij.openapi.options.Configurable
import com.intellij.openapi.options.SearchableConfigurable
import com.intellij.openapi.options.ex.HierarchicalConfigurable
import com.intellij.openapi.options.ex.Weighted
import com.intellij.openapi.options.newEditor.ConfigurableMarkerProvider
import com.intellij.openapi.options.newEditor.ConfigurableProjectProvider
import com.intellij.openapi.options.newEditor.ExternalUpdateRequest
import com.intellij.openapi.project.Project
import com.intellij.openapi.rd.createNestedDisposable
import com.intellij.openapi.rd.defineNestedLifetime
import com.intellij.openapi.util.NlsContexts
import com.intellij.ui.AncestorListenerAdapter
import com.intellij.ui.components.JBLoadingPanel
import com.intellij.util.ui.JBUI
import com.intellij.util.ui.components.BorderLayoutPanel
import com.jetbrains.codeWithMe.model.BeControlConfigurableComponentContent
import com.jetbrains.codeWithMe.model.ConfigurableComponent
import com.jetbrains.codeWithMe.model.ConfigurableInfo
import com.jetbrains.codeWithMe.model.ConfigurableModel
import com.jetbrains.codeWithMe.model.EmptyConfigurableComponentContent
import com.jetbrains.codeWithMe.model.RemoteSettingsSession
import com.jetbrains.codeWithMe.model.TopComponentControllerModel
import com.jetbrains.codeWithMe.model.TopComponentModel
import com.jetbrains.rd.platform.toProject
import com.jetbrains.rd.ui.bindable.getView
import com.jetbrains.rd.util.lifetime.Lifetime
import com.jetbrains.rd.util.lifetime.LifetimeDefinition
import com.jetbrains.rd.util.put
import com.jetbrains.rd.util.reactive.adviseOnce
import com.jetbrains.rd.util.reactive.fire
import com.jetbrains.rdclient.protocol.IPermittedModalities
import org.jetbrains.annotations.Contract
import java.awt.BorderLayout
import java.awt.Component
import javax.swing.JComponent
import javax.swing.JLabel
import javax.swing.JPanel
import javax.swing.SwingConstants
import javax.swing.event.AncestorEvent

// Settings configurable whose UI is projected from the remote side.
class ThinClientRemoteConfigurable(
  private val settingsSession: RemoteSettingsSession,
  private val session: ClientAppSession,
  val configurableInfo: ConfigurableInfo
) : HierarchicalConfigurable, Weighted, Configurable.TopComponentProvider, Configurable.VariableProjectAppLevel,
    ConfigurableProjectProvider, ConfigurableMarkerProvider, Configurable.NoScroll, Configurable.NoMargin, Configurable.ClassCastChecker,
    SearchableConfigurable, RemoteConfigurableMarker {
  /**
   * Nested under the settings manager's lifetime and owning every subscription, view, panel
   * disposable and model registration made here; terminating it fires the init handler below.
   */
  private val mySwingComponentLifetimeDefinition: LifetimeDefinition =
    ThinClientRemoteSettingsManager.getInstance(session).defineNestedLifetime()
  private val mySwingComponentLifetime: Lifetime
    get() {
      return mySwingComponentLifetimeDefinition.lifetime
    }

  /**
   * Set by createComponent; while null, isModified returns false, apply and reset do nothing, and
   * requestContent/requestTopComponent throw IllegalStateException.
   */
  private var myConfigurableModel: ConfigurableModel? = null

  private var myLoadingPanel: JBLoadingPanel? = null

  // cache key in directTransferComponentsCache
  private var myLoadingPanelContent: JComponent? = null

  // tracks whether the loading panel is currently in a component hierarchy
  private var isLoadingPanelVisible = false

  /**
   * View of the remote top component, also used as a cache key; cleared by
   * disposeTopComponentIfPossible so the next show requests it again.
   */
  private var myTopComponent: JComponent? = null

  /**
   * Created on first access only; stays null when the remote configurable is not a top-component
   * provider, so getCenterComponent and requestTopComponent throw in that case.
   */
  private val myTopComponentPanel: Lazy<JPanel?> = lazy {
    if (isAvailable()) {
      JPanel(BorderLayout())
    }
    else {
      null
    }
  }

  // tracks whether the top component panel is currently in a component hierarchy
  private var isTopComponentPanelVisible = false
  /**
   * Supplied by the settings editor through getCenterComponent, independently of the remote
   * controller model, so either may arrive first.
   */
  private var localTopComponentController: Configurable.TopComponentController? = null
  private var remoteTopComponentControllerModel: TopComponentControllerModel? =
    null
  /**
   * Prevents subscribing to the remote controller model twice; reset on top-component disposal and
   * lifetime termination so a later pair is linked afresh.
   */
  private var isRemoteTopComponentControllerLinked: Boolean = false
  private var overriddenId: String? = null
  private var overriddenParentId: String? = null
  /**
   * Obtained per project from the manager; while a view is in this cache, the dispose...IfPossible
   * methods leave it in place.
   */
  private val directTransferComponentsCache: ThinClientRemoteSettingsManager.FixedSizeFifoDeque =
    ThinClientRemoteSettingsManager.getInstance(session).getDirectTransferComponentsCache(project)

  /**
   * On termination the cached views are removed from the shared cache, so the cache does not keep
   * keys of a disposed configurable.
   */
  init {
    mySwingComponentLifetime.onTermination {
      LOG.trace("mySwingComponentLifetime is dying: remove self related components from cache. id=${id}")
      myLoadingPanelContent?.let { directTransferComponentsCache.remove(it) }
      myTopComponent?.let { directTransferComponentsCache.remove(it) }
      isRemoteTopComponentControllerLinked = false
    }
  }

  fun overrideId(newId: String) {
    overriddenId = newId
  }

  fun overrideParentId(newParentId: String) {
    overriddenParentId = newParentId
  }

  /**
   * An id set by overrideId wins; the remote model is still keyed by configurableInfo.id.
   */
  override fun getId(): String {
    return overriddenId ?: configurableInfo.id
  }

  /**
   * defaultContentStrategy supplies the view when the remote side answers with empty content; each
   * call replaces the stored loading panel and model.
   */
  fun createComponent(defaultContentStrategy: () -> JComponent): JComponent? {
    // Lets protocol messages be pumped under the current modality, so remote replies can arrive
    // while this UI is shown.
    IPermittedModalities.getInstance().allowPumpProtocolUnderCurrentModality()

    // The panel's disposable is nested in the component lifetime, so the panel is disposed when
    // disposeUIResources terminates it.
    val result = JBLoadingPanel(BorderLayout(), mySwingComponentLifetime.createNestedDisposable()).apply {
      name = "RemoteConfigurableLoadingPanel"
    }
    myLoadingPanel = result.apply {
      // The panel shows its loading state until setLoadedContent stops it.
      startLoading()
      addAncestorListener(object : AncestorListenerAdapter() {
        override fun ancestorAdded(event: AncestorEvent?) {
          LOG.trace("on ancestorAdded. id=${id}")
          isLoadingPanelVisible = true

          // main content
          myLoadingPanelContent?.let {
            directTransferComponentsCache.putAsFirst(it, AncestorAddedDisposeContentComponent(this@ThinClientRemoteConfigurable))
          } ?: run {
            requestContent(defaultContentStrategy)
          }

          // top component
          myTopComponent?.let {
            directTransferComponentsCache.putAsFirst(it, AncestorAddedDisposeTopComponent(this@ThinClientRemoteConfigurable))
          } ?: run {
            requestTopComponent()
          }
        }

        // Disposal only proceeds if the views are no longer in the cache; otherwise they survive
        // the removal.
        override fun ancestorRemoved(event: AncestorEvent?) {
          LOG.trace("on ancestorRemoved. id=${id}")
          isLoadingPanelVisible = false
          disposeContentComponentIfPossible()
          disposeTopComponentIfPossible()
        }
      })
    }

    // Visibility of the top panel is tracked only for top-component providers, matching when the
    // lazy panel exists.
    if (isAvailable()) {
      myTopComponentPanel.value?.addAncestorListener(object : AncestorListenerAdapter() {
        override fun ancestorAdded(event: AncestorEvent?) {
          isTopComponentPanelVisible = true
        }

        override fun ancestorRemoved(event: AncestorEvent?) {
          isTopComponentPanelVisible = false
        }
      })
    }

    // Each remote change of isModified asks the open settings editor to refresh this configurable.
    val configurableModel = ConfigurableModel(configurableInfo.id).apply {
      // ask the settings editor to refresh whenever the remote modification state changes
      isModified.advise(mySwingComponentLifetime) {
        ApplicationManager.getApplication().messageBus.syncPublisher(ExternalUpdateRequest.TOPIC)
          .requestUpdate(this@ThinClientRemoteConfigurable)
      }
    }
    myConfigurableModel = configurableModel

    // The model stays in the session's map only for the component lifetime.
    settingsSession.configurablesModels.put(mySwingComponentLifetime, configurableInfo.id, configurableModel)

    return result
  }

  override fun createComponent(): JComponent? {
    return createComponent(CreateComponentDefaultContent(this))
  }

  /**
   * Returns early if a content model is already set, so repeated shows do not send duplicate
   * requests; the handler reacts only to the first content value.
   */
  private fun requestContent(defaultContentStrategy: () -> JComponent) {
    val configurableModel = myConfigurableModel ?: throw IllegalStateException()
    if (configurableModel.contentComponent.value != null) return

    val beModel = ConfigurableComponent().apply {
      // Example: BeControl content becomes its projected view; Empty content uses
      // defaultContentStrategy; any other type throws.
      content.adviseOnce(mySwingComponentLifetime) { contentModel ->
        val contentComponent = when (contentModel) {
          is BeControlConfigurableComponentContent -> {
            contentModel.beControl.getView(mySwingComponentLifetime)
          }
          is EmptyConfigurableComponentContent -> {
            defaultContentStrategy()
          }
          else -> {
            throw IllegalStateException("unexpected implementation of content model: " + contentModel.javaClass)
          }
        }
        LOG.trace("projected content came handler: register it's view in the cache. id=${id}")
        // Registering the new view at the front of the cache keeps
        // disposeContentComponentIfPossible from dropping it immediately.
        directTransferComponentsCache.putAsFirst(contentComponent, RequestContentDisposeContentComponent(this@ThinClientRemoteConfigurable))

        setLoadedContent(myLoadingPanel ?: throw IllegalStateException(), contentComponent)
      }
    }

    configurableModel.contentComponent.set(beModel)
  }

  /**
   * Mirrors requestContent for the top component: a no-op once a model is set, with one-shot
   * handlers for the view and the controller model.
   */
  private fun requestTopComponent() {
    val configurableModel = myConfigurableModel ?: throw IllegalStateException()
    if (configurableModel.topComponentModel.value != null) return

    val topComponentModel = TopComponentModel().apply {
      topComponent.adviseOnce(mySwingComponentLifetime) {
        var component = it.getView(mySwingComponentLifetime)
        myTopComponent = component
        LOG.trace("projected top component came handler: register it's view in the cache. id=${id}")
        directTransferComponentsCache.putAsFirst(component, RequestTopComponentDisposeTopComponent(this@ThinClientRemoteConfigurable))

        // Throws when the configurable is not a top-component provider.
        val panel = myTopComponentPanel.value ?: throw IllegalStateException("myTopComponentPanel.value is null")
        panel.add(component, BorderLayout.CENTER)
        panel.revalidate()
      }

      // The controller model arrives separately from the view; linking waits until the editor's
      // controller is also known.
      topComponentControllerModel.adviseOnce(mySwingComponentLifetime) {
        remoteTopComponentControllerModel = it
        tryToLinkRemoteTopComponentController()
      }
    }
    configurableModel.topComponentModel.set(topComponentModel)
  }

  /**
   * Stops the spinner, then adds the view and records it as the content key used by the cache and
   * disposal.
   */
  private fun setLoadedContent(loadingPanel: JBLoadingPanel, loadedComponent: JComponent) {
    loadingPanel.stopLoading()

    myLoadingPanelContent = loadedComponent
    loadingPanel.add(loadedComponent, BorderLayout.CENTER)

    loadedComponent.revalidate()
  }

  /**
   * Restarts loading so a later show displays the spinner until new content arrives.
   */
  private fun removeLoadedContent(loadingPanel: JBLoadingPanel) {
    // remove the loaded component from the loading panel's content panel
    myLoadingPanelContent?.let { myLoadingPanel?.contentPanel?.remove(it) }
    myLoadingPanelContent = null

    loadingPanel.startLoading()
  }

  /**
   * Placeholder with a centred label in an 800x600 scaled preferred size.
   */
  internal fun createDefaultContent(): JComponent {
    return BorderLayoutPanel().apply {
      border = JBUI.Borders.empty(11, 16, 16, 16)
      add(BorderLayout.CENTER, JLabel(/* text = */ IdeBundle.message("label.select.configuration.element"), /* horizontalAlignment = */ SwingConstants.CENTER))
      preferredSize = JBUI.size(800, 600)
    }
  }

  /**
   * Returns false while no model exists.
   */
  override fun isModified(): Boolean {
    // ask the remote side to recalculate the modification state before reading it
    myConfigurableModel?.checkIsModified?.fire()
    return myConfigurableModel?.isModified?.value ?: false
  }

  /**
   * Does nothing before createComponent has created the model.
   */
  override fun apply() {
    myConfigurableModel?.apply?.fire(Unit)
  }

  override fun reset() {
    // only reset once content has been received
    myConfigurableModel?.takeIf { it.contentComponent.value?.content?.valueOrNull != null }?.reset?.fire(Unit)
  }

  /**
   * Ends the lifetime: subscriptions stop, the model leaves the session's map, and the cached
   * views are removed.
   */
  override fun disposeUIResources() {
    mySwingComponentLifetimeDefinition.terminate()
  }

  @Contract(pure = true)
  override fun getDisplayName(): @NlsContexts.ConfigurableName String {
    return configurableInfo.displayName
  }

  override fun getParentId(): String? {
    return overriddenParentId ?: configurableInfo.parentId
  }

  // use to wrap group
  override fun addChild(configurable: Configurable?): HierarchicalConfigurable {
    // A null child returns this configurable unchanged.
    return configurable?.let { ThinClientCompositeConfigurableGroupWrapper(this, it) } ?: this
  }

  /**
   * Also decides whether myTopComponentPanel is created.
   */
  override fun isAvailable(): Boolean {
    return configurableInfo.isTopComponentProvider
  }

  /**
   * Stores the editor's controller and links it if the remote controller model has already
   * arrived.
   */
  override fun getCenterComponent(controller: Configurable.TopComponentController): Component {
    localTopComponentController = controller
    tryToLinkRemoteTopComponentController()
    return myTopComponentPanel.value ?: throw IllegalStateException()
  }

  /**
   * Example: remote model arrives first → returns at localController; getCenterComponent later
   * calls again → both present, flag set, three subscriptions made once.
   */
  private fun tryToLinkRemoteTopComponentController() {
    val localController = localTopComponentController ?: return
    val remoteControllerModel = remoteTopComponentControllerModel ?: return
    if (isRemoteTopComponentControllerLinked) return
    isRemoteTopComponentControllerLinked = true

    // A null remote component clears the left component.
    remoteControllerModel.topLeftComponent.advise(mySwingComponentLifetime) {
      localController.setLeftComponent(it?.getView(mySwingComponentLifetime))
    }
    remoteControllerModel.showProgress.advise(mySwingComponentLifetime) {
      localController.showProgress(it)
    }
    remoteControllerModel.showProject.advise(mySwingComponentLifetime) {
      localController.showProject(it)
    }
  }

  /**
   * Runs only when content exists, is absent from the cache and its panel is not shown; clearing
   * contentComponent lets requestContent ask again.
   */
  internal fun disposeContentComponentIfPossible() {
    val content = myLoadingPanelContent ?: return
    if (directTransferComponentsCache.contains(content)) return
    if (isLoadingPanelVisible) return

    LOG.trace("dispose content component. id=${id}")
    myLoadingPanel?.let { removeLoadedContent(it) }
    myLoadingPanelContent = null

    // drop the remote content model
    myConfigurableModel?.let {
      it.contentComponent?.let {
        it.set(null)
      }
    }
  }

  /**
   * Same guards as content disposal, using the top panel's visibility; resetting the flag lets a
   * newly received controller model be linked.
   */
  internal fun disposeTopComponentIfPossible() {
    val topComponent = myTopComponent ?: return
    if (directTransferComponentsCache.contains(topComponent)) return
    if (isTopComponentPanelVisible) return

    LOG.trace("dispose top component. id=${id}")
    myTopComponent?.let { myTopComponentPanel.value?.remove(it) }

    // drop the remote top component model
    myTopComponent = null
    myConfigurableModel?.let {
      it.topComponentModel?.let {
        it.set(null)
      }
    }
    isRemoteTopComponentControllerLinked = false
  }

  override fun getWeight(): Int {
    return configurableInfo.weight
  }

  /**
   * Project-level exactly when the remote info carries a project id.
   */
  override fun isProjectLevel(): Boolean {
    return configurableInfo.projectId != null
  }

  override fun getProject(): Project? {
    return configurableInfo.projectId?.let { it.toProject() }
  }

  private var markerText: String? = null

  override fun getMarkerText(): String? {
    return markerText
  }

  override fun setMarkerText(text: String?) {
    markerText = text
  }

  /**
   * Compares the exact class name, so a supertype or interface name does not match.
   */
  override fun <T : Any> tryToCast(type: Class<T>): Boolean {
    // match by the class name of the remote configurable
    return configurableInfo.className == type.name
  }

  /**
   * Falls back to the default representation when no id override is set.
   */
  override fun toString(): String {
    return overriddenId?.let { "ThinClientRemoteConfigurable(overriddenId=$it)" } ?: super.toString()
  }

  companion object {
    private val LOG = Logger.getInstance(ThinClientRemoteConfigurable::class.java)
  }
}
