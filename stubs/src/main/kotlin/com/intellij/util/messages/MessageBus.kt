// Stand-in for the host platform's message bus: a publisher calls every subscriber of the topic,
// and the listeners the descriptor declares; a parent's messages also reach its children's buses.
package com.intellij.util.messages

import com.intellij.openapi.Disposable
import com.intellij.openapi.util.Disposer
import java.lang.reflect.InvocationTargetException
import java.lang.reflect.Proxy
import java.util.concurrent.CopyOnWriteArrayList

class Topic<L : Any> @JvmOverloads constructor(
  val displayName: String,
  val listenerClass: Class<L>,
  val broadcastDirection: BroadcastDirection = BroadcastDirection.TO_CHILDREN,
) {
  /**
   * The immediateDelivery argument is taken but dropped here, unlike the platform, whose topics
   * with it set have their messages delivered at once, even while another message is still being
   * sent.
   */
  @JvmOverloads
  constructor(listenerClass: Class<L>, broadcastDirection: BroadcastDirection = BroadcastDirection.TO_CHILDREN, immediateDelivery: Boolean = false)
    : this(listenerClass.name, listenerClass, broadcastDirection)

  /**
   * Only two directions exist here, while the platform's BroadcastDirection also has
   * TO_DIRECT_CHILDREN and TO_PARENT.
   */
  enum class BroadcastDirection { TO_CHILDREN, NONE }

  companion object {
    @JvmStatic
    fun <L : Any> create(displayName: String, listenerClass: Class<L>): Topic<L> = Topic(displayName, listenerClass)
  }

  /** Marks a topic whose messages go on a project's bus. */
  @Target(AnnotationTarget.FIELD, AnnotationTarget.PROPERTY)
  annotation class ProjectLevel

  /** Marks a topic of the application's bus. */
  @Target(AnnotationTarget.PROPERTY, AnnotationTarget.FIELD)
  annotation class AppLevel

  override fun toString() = displayName
}

interface MessageBus {
  fun <L : Any> syncPublisher(topic: Topic<L>): L
  fun connect(): MessageBusConnection
  fun connect(parentDisposable: Disposable): MessageBusConnection

  /** A connection that lasts as long as the bus. */
  fun simpleConnect(): MessageBusConnection = connect()
}

interface MessageBusConnection : Disposable {
  fun <L : Any> subscribe(topic: Topic<L>, handler: L)
  fun disconnect() = Disposer.dispose(this)
}

class MessageBusImpl(private val owner: Any, private val parent: MessageBusImpl?) : MessageBus {
  private val subscribers = CopyOnWriteArrayList<Pair<Topic<*>, Any>>()
  private val declared = CopyOnWriteArrayList<Pair<String, Lazy<Any>>>()
  private val children = CopyOnWriteArrayList<MessageBusImpl>()

  init {
    parent?.children?.add(this)
  }

  /** A listener that the descriptor declares for the topic's listener class, created on first message. */
  fun registerListener(topicClassName: String, create: () -> Any) {
    declared.add(topicClassName to lazy(create))
  }

  fun dispose() {
    parent?.children?.remove(this)
    children.clear()
    subscribers.clear()
  }

  private fun handlers(topic: Topic<*>): List<Any> =
    declared.filter { it.first == topic.listenerClass.name }.map { it.second.value } +
    subscribers.filter { it.first == topic }.map { it.second } +
    (if (topic.broadcastDirection == Topic.BroadcastDirection.TO_CHILDREN) children.flatMap { it.handlers(topic) } else emptyList())

  override fun <L : Any> syncPublisher(topic: Topic<L>): L {
    val proxy = Proxy.newProxyInstance(topic.listenerClass.classLoader, arrayOf(topic.listenerClass)) { _, method, args ->
      if (method.declaringClass == Any::class.java) return@newProxyInstance if (method.name == "toString") "publisher($topic)" else null
      for (handler in handlers(topic)) {
        try {
          method.invoke(handler, *(args ?: emptyArray()))
        }
        catch (e: InvocationTargetException) {
          throw e.targetException
        }
      }
      null
    }
    return topic.listenerClass.cast(proxy)
  }

  override fun connect(): MessageBusConnection = Connection()

  override fun connect(parentDisposable: Disposable): MessageBusConnection = Connection().also { Disposer.register(parentDisposable, it) }

  private inner class Connection : MessageBusConnection {
    private val mine = CopyOnWriteArrayList<Pair<Topic<*>, Any>>()

    override fun <L : Any> subscribe(topic: Topic<L>, handler: L) {
      val subscription = topic to handler
      mine.add(subscription)
      subscribers.add(subscription)
    }

    override fun dispose() {
      subscribers.removeAll(mine)
      mine.clear()
    }
  }

  override fun toString() = "MessageBus($owner)"
}
