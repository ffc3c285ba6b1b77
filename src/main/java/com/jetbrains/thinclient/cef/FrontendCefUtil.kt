package com.jetbrains.thinclient.cef

/**
 * The conversions between the frontend's browser objects and the protocol model (FrontendCefUtilKt)
 * log under this class.
 */
internal class FrontendCefUtil private constructor()
