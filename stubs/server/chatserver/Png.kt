// Stands in for the helpdesk back end's stored images: draws a small PNG so no binary is shipped.
package chatserver

import java.awt.Color
import java.awt.RenderingHints
import java.awt.image.BufferedImage
import java.io.ByteArrayOutputStream
import javax.imageio.ImageIO

/** A [width]x[height] PNG: a solid [rgb] background with a light circle in the middle. */
fun pngBytes(width: Int = 64, height: Int = 64, rgb: Int = 0x3366CC): ByteArray {
    System.setProperty("java.awt.headless", "true")
    val image = BufferedImage(width, height, BufferedImage.TYPE_INT_RGB)
    val g = image.createGraphics()
    g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON)
    g.color = Color(rgb)
    g.fillRect(0, 0, width, height)
    g.color = Color(255, 255, 255, 200)
    val d = minOf(width, height) / 2
    g.fillOval((width - d) / 2, (height - d) / 2, d, d)
    g.dispose()
    return ByteArrayOutputStream().also { ImageIO.write(image, "png", it) }.toByteArray()
}
