// Stand-in for the host platform's settings pages that the settings search finds by their id.
package com.intellij.openapi.options;

public interface SearchableConfigurable extends ConfigurableWithId {
}
