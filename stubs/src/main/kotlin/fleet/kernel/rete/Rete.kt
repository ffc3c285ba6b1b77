// Stand-in for fleet's kernel queries: the entities of a type that exist, filtered, and the first
// match, waited for until one exists.
package fleet.kernel.rete

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.map

/** A type of entities: those of it that exist. */
open class EntityType<E : Any> {
  val entities = MutableStateFlow<List<E>>(emptyList())
}

/** What matches a query, now and as the entities change. */
class Query<T>(val matches: Flow<List<T>>)

fun <E : Any> EntityType<E>.each(): Query<E> = Query(entities)

fun <T> Query<T>.filter(predicate: (T) -> Boolean): Query<T> = Query(matches.map { it.filter(predicate) })

/** The first match, once there is one. */
suspend fun <T> Query<T>.first(): T = matches.first { it.isNotEmpty() }.first()
