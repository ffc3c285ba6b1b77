// Stand-in for the host platform's HiDPI images: an image of device-pixel size that wraps the image
// it was scaled from.
package com.intellij.ui.icons

import java.awt.Image
import java.awt.image.BufferedImage

class HiDPIImage(val delegate: Image?, width: Int, height: Int, type: Int) : BufferedImage(width, height, type)
