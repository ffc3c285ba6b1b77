// Stand-in for the protocol models of the test bridges: the test side tells when it is connected and
// answers a call once it has handled everything sent before it.
package com.intellij.remoteDev.tests.modelGenerated

import com.jetbrains.rd.framework.IProtocol
import com.jetbrains.rd.framework.impl.RdCall
import com.jetbrains.rd.util.reactive.Property

class LambdaTestBridgeModel {
  val connected = Property(false)
  val syncCall = RdCall<Unit, Unit>()
}

val IProtocol.lambdaTestBridgeModel: LambdaTestBridgeModel get() = getOrCreateExtension(LambdaTestBridgeModel::class, ::LambdaTestBridgeModel)

class DistributedTestBridgeModel {
  val connected = Property(false)
  val syncCall = RdCall<Unit, Unit>()
}

fun IProtocol.getDistributedTestBridgeModel(): DistributedTestBridgeModel = getOrCreateExtension(DistributedTestBridgeModel::class, ::DistributedTestBridgeModel)
