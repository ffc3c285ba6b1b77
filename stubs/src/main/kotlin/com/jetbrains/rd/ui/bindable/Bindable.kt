// Stand-in for the protocol platform's binding of backend-defined controls to Swing: the descriptor
// registers a view binder per control class (extension point "com.intellij.rd.ui.viewBinder", the
// class given as the binder's type argument); a control's view is what the binder for its class, or
// for its nearest superclass, builds; the library's own controls (labels, buttons, grids...) have
// views of its own. The converter storage keeps which control a component shows,
// and the number under which each such component is known to the other side.
package com.jetbrains.rd.ui.bindable

import com.intellij.openapi.client.ClientAppSession
import com.intellij.openapi.components.Service
import com.intellij.openapi.components.service
import com.intellij.openapi.extensions.ExtensionPointName
import com.jetbrains.ide.model.uiautomation.BeAbstractButton
import com.jetbrains.ide.model.uiautomation.BeControl
import com.jetbrains.ide.model.uiautomation.BeEmptyText
import com.jetbrains.ide.model.uiautomation.BeGrid
import com.jetbrains.ide.model.uiautomation.BeLabel
import com.jetbrains.ide.model.uiautomation.BeProgress
import com.jetbrains.ide.model.uiautomation.BeSpacer
import com.jetbrains.ide.model.uiautomation.BeTabbedControl
import com.jetbrains.ide.model.uiautomation.DefiniteProgress
import com.jetbrains.rd.util.lifetime.Lifetime
import java.awt.Component
import java.lang.ref.WeakReference
import java.lang.reflect.ParameterizedType
import java.util.Collections
import java.util.WeakHashMap
import java.util.concurrent.ConcurrentHashMap
import javax.swing.BoxLayout
import javax.swing.JButton
import javax.swing.JComponent
import javax.swing.JLabel
import javax.swing.JPanel
import javax.swing.JProgressBar
import javax.swing.JTabbedPane

interface ViewBinder<T : BeControl> {
  fun bind(viewModel: T, lifetime: Lifetime): JComponent
}

private val viewBinders = ExtensionPointName<ViewBinder<BeControl>>("com.intellij.rd.ui.viewBinder")

private fun ViewBinder<*>.controlClass(): Class<*>? {
  var type: Class<*>? = javaClass
  while (type != null) {
    type.genericInterfaces.filterIsInstance<ParameterizedType>().firstOrNull { it.rawType == ViewBinder::class.java }
      ?.let { return it.actualTypeArguments[0] as? Class<*> }
    type = type.superclass
  }
  return null
}

/** The Swing view of the control for as long as the lifetime lasts. */
fun BeControl.getView(lifetime: Lifetime): JComponent {
  var type: Class<*>? = javaClass
  while (type != null) {
    val binder = viewBinders.extensionList.firstOrNull { it.controlClass() == type }
    if (binder != null) return binder.bind(this, lifetime)
    type = type.superclass
  }
  return libraryView(this, lifetime)?.also { ConverterStorage.getAppInstance().storeComponent(it, this, lifetime) }
         ?: error("No view binder for ${javaClass.name}")
}

/** The views of the library's own controls: labels, buttons, grids, tabs, progress bars, spacers. */
private fun libraryView(control: BeControl, lifetime: Lifetime): JComponent? = when (control) {
  is BeLabel -> JLabel().apply { control.text.advise(lifetime) { text = it?.toString() } }
  is BeEmptyText -> JLabel(control.text.parts.joinToString("") { it.text })
  is BeAbstractButton -> JButton(control.content.labelText()).apply {
    addActionListener { control.action.click.fire(Unit) }
    control.enabled.advise(lifetime) { isEnabled = it }
  }
  is BeGrid -> JPanel().apply {
    layout = BoxLayout(this, BoxLayout.Y_AXIS)
    control.rows.forEach { add(it.content.getView(lifetime)) }
  }
  is BeTabbedControl -> JTabbedPane().apply { control.tabs.forEach { addTab(it.title, it.content.getView(lifetime)) } }
  is BeProgress -> JProgressBar(0, 100).apply {
    control.execute.advise(lifetime) { kind -> (kind as? DefiniteProgress)?.fraction?.advise(lifetime) { value = (it * 100).toInt() } }
  }
  is BeSpacer -> JPanel()
  else -> null
}

private fun BeControl.labelText(): String = (this as? BeLabel)?.text?.value?.toString() ?: ""

/** The Swing view of the control for as long as the lifetime lasts. */
@JvmName("getViewOf")
fun getView(control: BeControl, lifetime: Lifetime): JComponent = control.getView(lifetime)

/** Which component shows which control, while the component's lifetime lasts. */
@Service
class ConverterStorage {
  private val componentsByDataId = ConcurrentHashMap<String, WeakReference<Component>>()
  private val controls = Collections.synchronizedMap(WeakHashMap<Component, BeControl>())
  private val componentIds = Collections.synchronizedMap(WeakHashMap<Component, Int>())

  fun storeComponent(component: Component, control: BeControl, lifetime: Lifetime) {
    lifetime.bracketIfAlive({ controls[component] = control }, { controls.remove(component, control) })
    componentIds.computeIfAbsent(component) { nextComponentId.incrementAndGet() }
    val dataId = control.dataId.value ?: return
    val reference = WeakReference(component)
    lifetime.bracketIfAlive({ componentsByDataId[dataId] = reference }, { componentsByDataId.remove(dataId, reference) })
  }

  /** The component that shows the control of the data id, while it lives. */
  fun tryGetComponentByDataId(dataId: String): Component? = componentsByDataId[dataId]?.get()

  /** The control that the component shows, or null. */
  fun tryGetControl(component: Component): BeControl? = controls[component]

  companion object {
    fun getAppInstance(): ConverterStorage = service()

    /** The storage of the session's components (all sessions share the application's here). */
    fun getInstance(session: ClientAppSession?): ConverterStorage = getAppInstance()

    private val nextComponentId = java.util.concurrent.atomic.AtomicInteger()

    /** The number under which the component of a control is known to the other side; null for a component of no control. */
    fun getComponentId(component: Component, session: ClientAppSession?): Int? = getAppInstance().componentIds[component]
  }
}
