// Stand-in for the host platform's factories of managed caches (extension point
// "com.intellij.managedCacheFactory"), and its default factory, which keeps a cache on disk.
package com.intellij.util.io.cache;

import com.intellij.openapi.project.Project;
import com.intellij.util.io.DataExternalizer;
import com.intellij.util.io.KeyDescriptor;
import java.nio.file.Path;
import kotlinx.coroutines.CoroutineScope;

public interface ManagedCacheFactory {
  <K, V> ManagedCache<K, V> createCache(Project project, Path basePath, String cacheName, KeyDescriptor<K> keySerializer,
                                       DataExternalizer<V> valueSerializer, int serDeVersion, CoroutineScope coroutineScope);

  static ManagedCacheFactory getDefault() {
    return DiskManagedCaches.INSTANCE;
  }
}
