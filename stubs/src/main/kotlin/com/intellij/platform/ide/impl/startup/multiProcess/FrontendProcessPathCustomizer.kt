// Stand-in for the host platform's path customizer of frontend processes, named by a VM option.
package com.intellij.platform.ide.impl.startup.multiProcess

class FrontendProcessPathCustomizer
