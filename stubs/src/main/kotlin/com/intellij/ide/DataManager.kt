// Stand-in for the host platform's data manager: the data context of a component asks the
// component and its parents (those that provide data) from the inside out; the focus context is
// the one of the focused component.
package com.intellij.ide

import com.intellij.openapi.actionSystem.DataContext
import com.intellij.openapi.actionSystem.DataKey
import com.intellij.openapi.actionSystem.DataSink
import com.intellij.openapi.actionSystem.PlatformCoreDataKeys
import com.intellij.openapi.actionSystem.UiDataProvider
import com.intellij.openapi.util.Key
import com.intellij.openapi.wm.IdeFocusManager
import org.jetbrains.concurrency.AsyncPromise
import org.jetbrains.concurrency.Promise
import java.awt.Component
import java.util.Collections
import java.util.WeakHashMap

abstract class DataManager {
  /** The data context of the focused component. */
  val dataContext: DataContext get() = getDataContext(IdeFocusManager.getGlobalInstance().focusOwner)

  val dataContextFromFocusAsync: Promise<DataContext> get() = AsyncPromise<DataContext>().also { it.setResult(dataContext) }

  abstract fun getDataContext(component: Component?): DataContext

  private val saved: MutableMap<DataContext, MutableMap<Key<*>, Any?>> = Collections.synchronizedMap(WeakHashMap())

  /** Keeps a value with the data context (not in it) for whoever holds the same context later. */
  fun <T> saveInDataContext(dataContext: DataContext, key: Key<T>, value: T?) {
    // Unlike the platform, which stores only in contexts that hold user data, any context takes
    // the value here; a context made anew by getDataContext holds none.
    saved.getOrPut(dataContext) { HashMap() }[key] = value
  }

  @Suppress("UNCHECKED_CAST")
  fun <T> loadFromDataContext(dataContext: DataContext, key: Key<T>): T? = saved[dataContext]?.get(key) as T?

  private object Impl : DataManager() {
    override fun getDataContext(component: Component?): DataContext = ComponentDataContext(component)
  }

  /** Asks the component, then its parents; the context component is the component itself. */
  private class ComponentDataContext(private val component: Component?) : DataContext {
    override fun getData(dataId: String): Any? {
      if (dataId == PlatformCoreDataKeys.CONTEXT_COMPONENT.name) return component
      var current = component
      while (current != null) {
        if (current is UiDataProvider) {
          val sink = SingleKeySink(dataId)
          current.uiDataSnapshot(sink)
          if (sink.found) return sink.value
        }
        current = current.parent
      }
      return null
    }
  }

  private class SingleKeySink(private val dataId: String) : DataSink {
    var found = false
    var value: Any? = null

    override fun <T : Any> set(key: DataKey<T>, data: T?) {
      if (!found && key.name == dataId && data != null) {
        found = true
        value = data
      }
    }

    override fun <T : Any> lazy(key: DataKey<T>, data: () -> T?) {
      if (!found && key.name == dataId) set(key, data())
    }
  }

  companion object {
    @JvmStatic
    fun getInstance(): DataManager = Impl
  }
}
