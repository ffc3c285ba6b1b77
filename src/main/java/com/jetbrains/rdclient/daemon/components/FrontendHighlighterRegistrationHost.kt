/*
 * Mirrors highlighting settings that a backend pushes over the protocol into the frontend IDE:
 * colour scheme patches, demo-text tags, colour settings pages and custom severities. Each host
 * model reported by MyListener is counted in activeBackends. Once the model signals backendReady,
 * the first model of a given class gets a DefaultRegistryModel whose data flows through
 * handleDefaultRegistry. Later models of an already-seen class wait for preinitializationCompleted
 * and get a CachedRegistryModel. Registered extensions are disposed with the model's lifetime, and
 * when the active count falls back to zero the set of seen classes is cleared.
 */
package com.jetbrains.rdclient.daemon.components

import com.intellij.codeInsight.daemon.impl.SeveritiesProvider
import com.intellij.codeInsight.daemon.impl.SeverityRegistrar
import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.client.ClientAppSession
import com.intellij.openapi.components.service
import com.intellij.openapi.diagnostic.Logger
import com.intellij.openapi.editor.colors.EditorColorsManager
import com.intellij.openapi.editor.colors.TextAttributesKey
import com.intellij.openapi.editor.colors.impl.AbstractColorsScheme
import com.intellij.openapi.editor.markup.TextAttributes
import com.intellij.openapi.options.colors.AttributesDescriptor
import com.intellij.openapi.options.colors.ColorDescriptor
import com.intellij.openapi.options.colors.ColorSettingsPage
import com.intellij.openapi.rd.createNestedDisposable
import com.jetbrains.ide.model.highlighterRegistration.CachedRegistryModel
import com.jetbrains.ide.model.highlighterRegistration.ColorSettingsPageModel
import com.jetbrains.ide.model.highlighterRegistration.ColorsSchemeModel
import com.jetbrains.ide.model.highlighterRegistration.DefaultRegistryModel
import com.jetbrains.ide.model.highlighterRegistration.DemoTextTagAndTextAttributesKey
import com.jetbrains.ide.model.highlighterRegistration.HighlightSeverityModel
import com.jetbrains.ide.model.highlighterRegistration.HighlighterRegistrationHostModel
import com.jetbrains.ide.model.highlighterRegistration.Kind
import com.jetbrains.rd.platform.colors.ColorHost
import com.jetbrains.rd.platform.colors.toColor
import com.jetbrains.rd.platform.colors.toKey
import com.jetbrains.rd.platform.daemon.TextAttributesRegistrationHost
import com.jetbrains.rd.platform.daemon.toTextAttributes
import com.jetbrains.rd.protocol.RootExtListener
import com.jetbrains.rd.util.lifetime.Lifetime
import com.jetbrains.rd.util.reactive.OptProperty
import com.jetbrains.rd.util.reactive.Property
import com.jetbrains.rd.util.reactive.adviseOnce
import com.jetbrains.rdclient.colorSchemes.ProtocolColorSettingsPage
import com.jetbrains.rdclient.colorSchemes.ProtocolRainbowColorSettingsPage
import com.jetbrains.rdclient.colorSchemes.patch
import com.jetbrains.rdclient.colorSchemes.toDisplayPriority
import com.jetbrains.rdclient.daemon.FrontendSeveritiesProvider
import com.jetbrains.rdclient.daemon.HighlighterRegistrationHostModelListener
import java.awt.Color

/**
 * Application-level service; MyListener routes every created host model here, so the state below
 * is shared across all sessions.
 */
open class FrontendHighlighterRegistrationHost : HighlighterRegistrationHostModelListener {

  /**
   * Set by handleDefaultRegistry after the first default registry is wired; models of
   * already-known classes defer their cached registry until it has a value. cleanupState does not
   * reset it.
   */
  val preinitializationCompleted = OptProperty<Unit>()
  /**
   * Demo-text tag to key map, filled by registerDemoTextTagsMap; entries are only added or
   * overwritten, never removed here.
   */
  private val demoTextTags = mutableMapOf<String, TextAttributesKey>()
  /**
   * Keyed by the model's runtime class, not the instance, so two models of the same class count as
   * one backend.
   */
  private val knownBackends = mutableSetOf<Class<out HighlighterRegistrationHostModel>>()
  /**
   * Number of host models whose lifetime is still alive; every read-modify-write happens inside
   * synchronized on this object.
   */
  private val activeBackends = Property(0)

  val settingsDemoTextTagMap: Map<String, TextAttributesKey>
    get() = demoTextTags

  init {
    // Any change to zero, including the last decrement, clears knownBackends so the next backend
    // of a seen class again receives a full DefaultRegistryModel.
    activeBackends.change.advise(Lifetime.eternal) {
      if (it == 0) cleanupState()
    }
  }

  override fun onRegistrationHostModelCreated(lifetime: Lifetime, hostModel: HighlighterRegistrationHostModel) {
    synchronized(activeBackends) {
      // bracketIfAlive runs neither block if the lifetime is already terminated, so the count
      // never gets a decrement without a matching increment. The decrement runs later on
      // termination and so takes the lock again.
      lifetime.bracketIfAlive({
                                activeBackends.value += 1
                              }, {
                                synchronized(activeBackends) {
                                  activeBackends.value -= 1
                                }
                              })
    }

    hostModel.backendReady.adviseOnce(lifetime) {
      // add returns true only for the first model of this class since the last cleanup.
      if (knownBackends.add(hostModel.javaClass)) {
        // The handler is attached before set so it receives the DefaultRegistryModel passed on the
        // next line.
        hostModel.registry.adviseOnce(lifetime) { model ->
          handleDefaultRegistry(lifetime, model as DefaultRegistryModel)
        }
        hostModel.registry.set(DefaultRegistryModel())
      }
      else {
        // A cached registry is only useful once the default one has populated the shared state, so
        // it is deferred until then.
        preinitializationCompleted.adviseOnce(lifetime) {
          hostModel.registry.set(CachedRegistryModel())
        }
      }
    }
  }

  private fun cleanupState() {
    knownBackends.clear()
  }

  /**
   * All sinks are subscribed before preinitializationCompleted is set, so deferred cached
   * registries see a host that is already listening.
   */
  private fun handleDefaultRegistry(lifetime: Lifetime, model: DefaultRegistryModel) {
    model.colorsScheme.advise(lifetime) { patchIdeaColorsScheme(it) }
    model.demoTextTagsMap.advise(lifetime) { registerDemoTextTagsMap(it) }
    model.colorSettingsPage.advise(lifetime) { registerColorSettingsPage(lifetime, it) }
    // adviseOnce means only the first severities list from this registry is registered.
    model.severities.adviseOnce(lifetime) { registerSeverities(lifetime, it) }

    preinitializationCompleted.set(Unit)
  }

  /**
   * Later pairs with an existing tag overwrite the earlier key.
   */
  private fun registerDemoTextTagsMap(pairs: List<DemoTextTagAndTextAttributesKey>) {
    val host = TextAttributesRegistrationHost.getInstance()
    for ((demoTextTag, textAttributesKey) in pairs) {
      this.demoTextTags[demoTextTag] = host.getTextAttributesKey(textAttributesKey)
    }
  }

  private fun registerColorSettingsPage(lifetime: Lifetime, model: ColorSettingsPageModel) {
    // Skipped when shouldRegister finds an existing page with the same display name.
    if (!shouldRegister(model)) {
      LOG.debug("Skipping protocol color settings page: ${model.name}")
      return
    }

    val priority = model.priority.toDisplayPriority()
    val attributesHost = TextAttributesRegistrationHost.getInstance()
    val attributesDescriptors = model.attributes.map { AttributesDescriptor(it.displayName, attributesHost.getTextAttributesKey(it.textAttributesKey)) }.toTypedArray()
    val colorDescriptors = model.colors.map { ColorDescriptor(it.presentableName, it.colorKey.toKey(), it.kind.toKey()) }.toTypedArray()

    val highlightingTagMap = model.highlighterTags.associate { it.data to attributesHost.getTextAttributesKey(it.textAttributesKey) }
    val inlineElementMap = model.inlineElementsTags.associate { it.data to attributesHost.getTextAttributesKey(it.textAttributesKey) }
    val rainbowKeys = model.rainbowTags.associate { it.data to attributesHost.getTextAttributesKey(it.textAttributesKey) }

    // A userData map is built only if the first highlighter tag has non-null userData; it then
    // covers every tag, even those whose userData is null.
    val userData = model.highlighterTags.firstOrNull()?.userData?.let { _ ->
      model.highlighterTags.associate { it.data to it.userData }
    }

    // Any rainbow tag selects the rainbow page. In the merged tag map, highlightingTagMap wins on
    // duplicate tags because Map plus keeps the right-hand value.
    val page = if (rainbowKeys.isEmpty())
      ProtocolColorSettingsPage(model.name, model.id ?: model.name, priority, model.demoText, attributesDescriptors, colorDescriptors,
                                settingsDemoTextTagMap + highlightingTagMap, inlineElementMap, userData)
    else
      ProtocolRainbowColorSettingsPage(model.name, model.id ?: model.name, priority, model.demoText, attributesDescriptors,
                                       colorDescriptors,
                                       settingsDemoTextTagMap + highlightingTagMap, inlineElementMap, userData, rainbowKeys)

    LOG.debug("Registering protocol color settings page: ${model.name}")

    // The nested disposable unregisters the page when the model's lifetime ends.
    ColorSettingsPage.EP_NAME.point.registerExtension(page, lifetime.createNestedDisposable())
  }

  open fun shouldRegister(model: ColorSettingsPageModel): Boolean = ColorSettingsPage.EP_NAME.point.extensionList.none { it.displayName == model.name }

  private fun registerSeverities(lifetime: Lifetime, severities: List<HighlightSeverityModel>) {
    // Keeps only severities whose ids the global registrar does not already consider valid, so
    // built-in ones are not registered twice.
    val customSeverities = severities.filter { !SeverityRegistrar.getSeverityRegistrar(null).isSeverityValid(it.id) }
    val severitiesProvider = FrontendSeveritiesProvider(customSeverities)
    SeveritiesProvider.EP_NAME.point.registerExtension(severitiesProvider, lifetime.createNestedDisposable())

  }

  /**
   * Adds backend values only for keys the scheme does not define directly, so existing entries are
   * never overwritten.
   */
  private fun patchIdeaColorsScheme(schemeModel: ColorsSchemeModel) {
    val scheme = findColorScheme(schemeModel.name)
    if (scheme == null) {
      LOG.debug("ColorsScheme '${schemeModel.name}' is not found in IDEA, omitting scheme patching")
      return
    }

    LOG.debug("Start patching '${schemeModel.name}' scheme according to backend's attributes" )

    val schemeAttributesMap = scheme.directlyDefinedAttributes
    val patchAttributes = hashMapOf<String, TextAttributes>()
    schemeModel.attributes.forEach { (textAttributesKeyModel, isInherited, attributesModel) ->
      val key = TextAttributesRegistrationHost.getInstance().getTextAttributesKey(textAttributesKeyModel)
      if (!schemeAttributesMap.containsKey(key.externalName)) {
        // A non-inherited entry must carry attributes; a null here throws.
        var attributes = if (isInherited) AbstractColorsScheme.INHERITED_ATTRS_MARKER else attributesModel!!.toTextAttributes()

        val fallbackAttributes = key.fallbackAttributeKey?.let { schemeAttributesMap[it.externalName] }
        // For example, if the fallback key's directly defined attributes equal the backend's, the
        // key is stored as inherited so it follows later edits to the fallback.
        if (fallbackAttributes == attributes) {
          // same as the fallback: store as inherited
          attributes = AbstractColorsScheme.INHERITED_ATTRS_MARKER
        }

        patchAttributes[key.externalName] = attributes
      }
    }

    val schemeColorsMap = scheme.directlyDefinedColors
    val patchColors = hashMapOf<String, Color>()
    schemeModel.colors.forEach { (colorKeyModel, isInherited, colorModel) ->
      val key = ColorHost.getInstance().getColorKey(colorKeyModel)
      // The colour map is keyed by ColorKey, unlike the attributes map, which is keyed by external
      // name.
      if (!schemeColorsMap.containsKey(key)) {
        // A missing backend colour becomes NULL_COLOR_MARKER rather than a null map value.
        var color = if (isInherited) AbstractColorsScheme.INHERITED_COLOR_MARKER
        else colorModel?.toColor() ?: AbstractColorsScheme.NULL_COLOR_MARKER

        val fallbackAttributes = key.fallbackColorKey?.let { schemeColorsMap[it] }
        if (fallbackAttributes == color) {
          // same as the fallback: store as inherited
          color = AbstractColorsScheme.INHERITED_COLOR_MARKER
        }

        patchColors[key.externalName] = color
      }
    }

    // Both patch maps are applied in one call, and either may be empty.
    scheme.patch(patchAttributes, patchColors)
  }

  /**
   * Returns null when no scheme has that name or it is not an AbstractColorsScheme; patching is
   * then skipped.
   */
  protected open fun findColorScheme(name: String): AbstractColorsScheme? =
    EditorColorsManager.getInstance().getScheme(name) as? AbstractColorsScheme

  companion object {
    private val LOG = Logger.getInstance(FrontendHighlighterRegistrationHost::class.java)

    fun getInstance(): FrontendHighlighterRegistrationHost = ApplicationManager.getApplication().service<FrontendHighlighterRegistrationHost>()
  }

  internal class MyListener : RootExtListener<HighlighterRegistrationHostModel> {
    /**
     * Called once per created model and session; all of them feed the single application service.
     */
    override fun extensionCreated(lifetime: Lifetime, session: ClientAppSession, model: HighlighterRegistrationHostModel) {
      FrontendHighlighterRegistrationHost.getInstance().onRegistrationHostModelCreated(lifetime, model)
    }
  }
}

/**
 * Maps the protocol colour kind one-to-one onto ColorDescriptor.Kind for the descriptors built in
 * registerColorSettingsPage.
 */
internal fun Kind.toKey() = when (this) {
  Kind.BACKGROUND -> ColorDescriptor.Kind.BACKGROUND
  Kind.FOREGROUND -> ColorDescriptor.Kind.FOREGROUND
  Kind.BACKGROUND_WITH_TRANSPARENCY -> ColorDescriptor.Kind.BACKGROUND_WITH_TRANSPARENCY
  Kind.FOREGROUND_WITH_TRANSPARENCY -> ColorDescriptor.Kind.FOREGROUND_WITH_TRANSPARENCY
}
