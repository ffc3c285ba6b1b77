package com.jetbrains.thinclient.cef
