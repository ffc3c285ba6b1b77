// Stand-in for the host platform's modules (the frontend's projects have none of their own).
package com.intellij.openapi.module

interface Module
