// Stand-in for the host platform's tree-view helpers: the id of a node on a path, the attributes a
// node keeps in the tree's cache, and a node shown from that cache before the real tree loads.
package com.intellij.ide.util.treeView

interface PathElementIdProvider {
  fun getPathElementId(): String
  fun getPathElementType(): String
}

interface TreeNodeWithCacheableAttributes {
  fun getCacheableAttributes(): Map<String, String>?
}

class CachedTreePresentationData(val extraAttributes: Map<String, Any>?)

/** A node of a tree restored from the cache: the attributes its real node kept. */
class CachedTreePresentationNode(val data: CachedTreePresentationData)
