// Stand-in for fleet's unique ids of shared entities.
package fleet.util

data class UID(val id: String)
