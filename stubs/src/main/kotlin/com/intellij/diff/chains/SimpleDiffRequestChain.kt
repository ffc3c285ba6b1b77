// Stand-in for the host platform's chain of diff requests, shown one after another.
package com.intellij.diff.chains

import com.intellij.diff.requests.SimpleDiffRequest

class SimpleDiffRequestChain(val requests: List<SimpleDiffRequest>)
