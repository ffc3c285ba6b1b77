// Stand-in for the host platform's component store, which loads components' state from the settings
// files, and the reload of the components stored in files that changed.
package com.intellij.configurationStore

import com.intellij.openapi.components.impl.stores.IComponentStore

abstract class ComponentStoreImpl : IComponentStore

/**
 * The components stored in the changed or deleted files load their state again. The host's
 * components here keep their state in memory and load none from files, so none is reloaded.
 */
suspend fun reloadComponents(store: ComponentStoreImpl, changedFileSpecs: List<String>, deletedFileSpecs: List<String>) {}
