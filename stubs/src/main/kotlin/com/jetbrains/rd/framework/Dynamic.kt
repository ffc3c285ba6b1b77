// Stand-in for the protocol library's bound model objects: a model knows the protocol it lives in.
package com.jetbrains.rd.framework

interface IRdDynamic {
  val protocol: IProtocol?
}

val IRdDynamic.protocolOrThrow: IProtocol get() = protocol ?: error("$this is not bound to a protocol")
