/*
 * Supplies a placeholder settings page with a fixed id under the "root" parent, whose only content
 * is one localized info label; it holds no editable state, so it never reports changes and
 * applying saves nothing.
 */
package com.jetbrains.thinclient.options;

import com.intellij.openapi.options.Configurable;
import com.intellij.openapi.options.ConfigurationException;
import com.intellij.openapi.options.ex.HierarchicalConfigurable;
import com.jetbrains.thinclient.PlatformFrontendSplitBundle;

import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;

import org.jetbrains.annotations.Nls;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

class ThinClientRemoteConfigurableStub implements HierarchicalConfigurable, Configurable.NoScroll, RemoteConfigurableMarker {

    @Override
    public @NotNull String getId() {
        return "host.settings.configurable.stub";
    }

    @Override
    public @Nls String getDisplayName() {
        return PlatformFrontendSplitBundle.INSTANCE.message("title.host.settings.configurable.stub.display.name");
    }

    @Override
    public JComponent createComponent() {
        // Default panel layout is enough because the panel holds just this single label.
        final JPanel panel = new JPanel();

        panel.add(new JLabel(PlatformFrontendSplitBundle.INSTANCE.message("message.host.settings.configurable.stub.info")));

        return panel;
    }

    @Override
    public boolean isModified() {
        // Always false, so the empty apply below never has a pending change to store.
        return false;
    }

    @Override
    public void apply() throws ConfigurationException {

    }

    @Override
    public HierarchicalConfigurable addChild(Configurable configurable) {
        // Added children are discarded and the same stub is returned, so it stays a leaf however
        // many are added.
        return this;
    }

    @Override
    public @Nullable String getParentId() {
        return "root";
    }
}
