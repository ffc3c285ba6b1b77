// Stand-in for the protocol platform's binding of backend-defined controls to Swing: the descriptor
// registers a view binder per control class (extension point "com.intellij.rd.ui.viewBinder", the
// class given as the binder's type argument); a control's view is what the binder for its class, or
// for its nearest superclass, builds. The converter storage keeps which control a component shows.
package com.jetbrains.rd.ui.bindable

import com.intellij.ide.DataManager
import com.intellij.openapi.client.ClientAppSession
import com.jetbrains.ide.model.uiautomation.ComponentId
import com.jetbrains.rd.ui.ComponentIdProviders
import com.intellij.openapi.components.Service
import com.intellij.openapi.components.service
import com.intellij.openapi.extensions.ExtensionPointName
import com.jetbrains.ide.model.uiautomation.BeControl
import com.jetbrains.rd.util.lifetime.Lifetime
import java.awt.Component
import java.lang.ref.WeakReference
import java.lang.reflect.ParameterizedType
import java.util.Collections
import java.util.WeakHashMap
import java.util.concurrent.ConcurrentHashMap
import javax.swing.JComponent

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
  error("No view binder for ${javaClass.name}")
}

/** The Swing view of the control for as long as the lifetime lasts. */
@JvmName("getViewOf")
fun getView(control: BeControl, lifetime: Lifetime): JComponent = control.getView(lifetime)

/** Which component shows which control, while the component's lifetime lasts. */
@Service
class ConverterStorage {
  private val componentsByDataId = ConcurrentHashMap<String, WeakReference<Component>>()
  private val controls = Collections.synchronizedMap(WeakHashMap<Component, BeControl>())

  fun storeComponent(component: Component, control: BeControl, lifetime: Lifetime) {
    lifetime.bracketIfAlive({ controls[component] = control }, { controls.remove(component, control) })
    val dataId = control.dataId.value ?: return
    val reference = WeakReference(component)
    lifetime.bracketIfAlive({ componentsByDataId[dataId] = reference }, { componentsByDataId.remove(dataId, reference) })
  }

  fun tryGetComponentByDataId(dataId: String): WeakReference<Component>? = componentsByDataId[dataId]

  /** The control that the component shows, or null. */
  fun tryGetControl(component: Component): BeControl? = controls[component]

  companion object {
    fun getAppInstance(): ConverterStorage = service()

    /** The id that names the component for the other side: the one the component id owners give its data context. */
    fun getComponentId(component: Component, session: ClientAppSession?): ComponentId? =
      ComponentIdProviders.createComponentId(DataManager.getInstance().getDataContext(component))
  }
}
