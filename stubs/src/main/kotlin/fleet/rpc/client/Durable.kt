// Stand-in for the RPC library's durable calls: in one process the connection never drops, so the
// block runs once.
package fleet.rpc.client

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.coroutineScope

suspend fun <T> durable(block: suspend CoroutineScope.() -> T): T = coroutineScope { block() }
