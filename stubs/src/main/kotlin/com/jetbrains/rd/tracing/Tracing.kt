// Stand-in for the remote-development platform's tracing: spans through the OpenTelemetry API
// (which records nothing without an SDK), the trace context carried in requests, and the statistics
// events of rebases, written to the log at debug level.
package com.jetbrains.rd.tracing

import com.intellij.codeWithMe.ClientId
import com.intellij.openapi.components.Service
import com.intellij.openapi.diagnostic.Logger
import com.intellij.openapi.fileTypes.FileType
import com.intellij.openapi.project.Project
import com.jetbrains.rd.ide.model.ChangeReason
import com.jetbrains.rd.ide.model.RdTelemetryData
import com.jetbrains.rd.ide.model.RdTelemetryDataHolder
import com.intellij.lang.Language
import io.opentelemetry.api.GlobalOpenTelemetry
import io.opentelemetry.api.trace.Tracer
import io.opentelemetry.context.Context
import io.opentelemetry.context.propagation.TextMapGetter
import java.util.concurrent.ConcurrentHashMap

/**
 * Gets a tracer by a fixed name from the global OpenTelemetry instance. The trace context goes out
 * through the global text-map propagator, which writes its fields into a new map. On receipt, the
 * context is read back from the map the other side sent, or from an empty map, on top of the
 * current context. Each SyncEventsLogger event fills a field map through its with helpers, then
 * writes that map, the project name and the current client id as one debug line.
 */
fun getTracer(): Tracer = GlobalOpenTelemetry.getTracer("rdct")

/** The trace context to send along, as text fields. */
fun getTelemetryMap(context: Context): Map<String, String> {
  val fields = LinkedHashMap<String, String>()
  GlobalOpenTelemetry.getPropagators().textMapPropagator.inject(context, fields) { carrier, key, value -> carrier?.put(key, value) }
  return fields
}

fun Map<String, String>.toModel() = RdTelemetryData(this)

/** The trace context the other side sent. */
fun RdTelemetryDataHolder.getRemoteContext(): Context {
  val fields = telemetryData?.entries ?: emptyMap()
  return GlobalOpenTelemetry.getPropagators().textMapPropagator.extract(Context.current(), fields, object : TextMapGetter<Map<String, String>> {
    override fun keys(carrier: Map<String, String>): Iterable<String> = carrier.keys
    override fun get(carrier: Map<String, String>?, key: String): String? = carrier?.get(key)
  })
}

/** The change reasons the backend named, kept for statistics. */
@Service
class BackendChangeReasonExtraStorage {
  private val allowedValues = ConcurrentHashMap.newKeySet<String>()

  fun addAllowedValue(value: String?) {
    if (value != null) allowedValues.add(value)
  }
}

object SyncEventsLogger {
  private val logger = Logger.getInstance(SyncEventsLogger::class.java)

  enum class RebaseSessionType { RESPONSE_HANDLING, BACKEND_CHANGE, RETRY, RECOVERY, OTHER }

  class Event(private val id: String) {
    fun log(project: Project?, fields: MutableMap<String, Any?>.() -> Unit) {
      val values = LinkedHashMap<String, Any?>().apply(fields)
      logger.debug("$id${project?.let { " [${it.name}]" } ?: ""}: $values (client ${ClientId.current.value})")
    }
  }

  val CONFLICT_EVENT = Event("rebase.conflict")
  val REBASE_EVENT = Event("rebase.finished")
  val CARET_MOVED_EVENT = Event("rebase.caret.moved")
  private val RECOVERY_EVENT = Event("recovery")
  private val REQUEST_IN_QUEUE_EVENT = Event("request.in.queue")
  private val REQUEST_COMPLETED_EVENT = Event("request.completed")

  /** How the backend answered a request. */
  enum class ResponseType { SUCCESS, RETRY, FAILURE, FAILURE_EDITOR_UNBOUND_RECENTLY, UNKNOWN }

  /** A request waited this long in the queue before it was sent. */
  fun logRequestInQueueDuration(durationMs: Long, actionId: String?, fields: MutableMap<String, Any?>.() -> Unit) = REQUEST_IN_QUEUE_EVENT.log(null) {
    withDuration(durationMs)
    withActionId(actionId)
    fields()
  }

  /** A request was answered this long after it was submitted. */
  fun logRequestCompleted(durationMs: Long, actionId: String?, fields: MutableMap<String, Any?>.() -> Unit) = REQUEST_COMPLETED_EVENT.log(null) {
    withDuration(durationMs)
    withActionId(actionId)
    fields()
  }

  fun MutableMap<String, Any?>.withResponseType(type: ResponseType) = put("response_type", type)

  fun logRecovery(pendingRequests: Int, reason: Class<out Throwable>) = RECOVERY_EVENT.log(null) {
    put("pending_requests", pendingRequests)
    put("reason", reason.name)
  }

  fun MutableMap<String, Any?>.withRebaseSessionType(type: RebaseSessionType) = put("session_type", type)
  fun MutableMap<String, Any?>.withRequestType(type: Class<*>?) = put("request_type", type?.simpleName)
  fun MutableMap<String, Any?>.withActionId(actionId: String?) = put("action_id", actionId)
  fun MutableMap<String, Any?>.withConflictStats(conflicts: Int) = put("conflicts", conflicts)
  fun MutableMap<String, Any?>.withDuration(durationMs: Long) = put("duration_ms", durationMs)
  fun MutableMap<String, Any?>.withCaretShift(shift: Int) = put("caret_shift", shift)

  fun MutableMap<String, Any?>.withRebaseStats(conflicts: Int, restored: Int, cancelled: Int, batchSize: Int) {
    put("conflicts", conflicts)
    put("restored", restored)
    put("cancelled", cancelled)
    put("batch_size", batchSize)
  }

  fun MutableMap<String, Any?>.withBackendChangeReason(reason: ChangeReason?, extra: String?, batchSize: Int) {
    put("backend_change_reason", reason)
    put("backend_change_reason_extra", extra)
    put("backend_batch_size", batchSize)
  }

  fun MutableMap<String, Any?>.withFileTypeAndLanguage(fileType: FileType?, language: Language?, injectedLanguage: Language?) {
    put("file_type", fileType?.getName())
    put("language", language?.id)
    put("injected_language", injectedLanguage?.id)
  }
}
