/*
 * Tests cropImageToRatio, which rewrites a JPEG in place. The jpeg helper draws fixtures with
 * ImageIO, and crop runs the cut and reads the same file back. The tests check three things: the
 * kept area is centred, an EXIF quarter turn changes which way the ratio applies, and a file no
 * reader accepts stays as it was.
 */
package com.dortano.core.common.util

import com.ashampoo.kim.Kim
import com.ashampoo.kim.format.tiff.constant.TiffTag
import com.ashampoo.kim.jvm.KimJvm
import com.ashampoo.kim.model.MetadataUpdate
import com.ashampoo.kim.model.TiffOrientation
import java.awt.Color
import java.awt.image.BufferedImage
import java.io.File
import javax.imageio.ImageIO
import kotlinx.coroutines.runBlocking
import kotlinx.io.files.Path
import org.junit.jupiter.api.Assertions.assertArrayEquals
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir

class FileUtilsCropTest {
    @TempDir
    lateinit var dir: File

    // A white picture with black bands of the given width at both ends of its long side.
    private fun jpeg(name: String, width: Int, height: Int, band: Int = 0): File {
        val image = BufferedImage(width, height, BufferedImage.TYPE_INT_RGB)
        image.createGraphics().run {
            color = Color.BLACK
            fillRect(0, 0, width, height)
            color = Color.WHITE
            // For 400x200 with band 100, white covers x 100 to 299 and black fills the rest, so
            // any cut that is not centred takes in black.
            if (width > height) fillRect(band, 0, width - 2 * band, height)
            else fillRect(0, band, width, height - 2 * band)
        }
        return File(dir, name).also { ImageIO.write(image, "jpg", it) }
    }

    private fun crop(file: File, ratio: Double): BufferedImage {
        // The crop overwrites the file it is given, which is why the same path is read back.
        runBlocking { FileUtils.cropImageToRatio(Path(file.path), ratio) }
        return ImageIO.read(file)
    }

    /**
     * JPEG compression shifts colours, so white is tested with a threshold rather than an exact
     * 255.
     */
    private fun isWhite(rgb: Int) = Color(rgb).run { red > 200 && green > 200 && blue > 200 }

    @Test
    fun cropsToTheAskedRatioAroundTheCentre() {
        // Ratio 1 on 400x200 keeps 200x200; a centred cut spans x 100 to 299, exactly the white
        // area, so pixels just inside both edges are white.
        val wide = crop(jpeg("wide.jpg", 400, 200, band = 100), 1.0)
        assertEquals(200 to 200, wide.width to wide.height)
        assertTrue(isWhite(wide.getRGB(2, 100)) && isWhite(wide.getRGB(197, 100)))

        // Ratio 4/3 on 200x400 keeps 200x150, so the ratio is width over height; the centred cut
        // spans y 125 to 274, inside the white area from 50 to 349.
        val tall = crop(jpeg("tall.jpg", 200, 400, band = 50), 4.0 / 3.0)
        assertEquals(200 to 150, tall.width to tall.height)
        assertTrue(isWhite(tall.getRGB(100, 2)) && isWhite(tall.getRGB(100, 147)))
    }

    @Test
    fun quarterTurnedPictureIsCutToTheInvertedRatioAndKeepsItsOrientation() {
        val file = jpeg("turned.jpg", 400, 200)
        // ROTATE_RIGHT is stored as orientation 6, the value checked below.
        file.writeBytes(Kim.update(file.readBytes(), MetadataUpdate.Orientation(TiffOrientation.ROTATE_RIGHT)))

        val image = crop(file, 2.0)

        // Shown upright the picture is 200x400, so ratio 2 keeps 200x100 as seen, which is 100x200
        // in the stored pixels; the pixels are cut, not turned.
        assertEquals(100 to 200, image.width to image.height)
        assertEquals(6.toShort(), KimJvm.readMetadata(file)?.findShortValue(TiffTag.TIFF_TAG_ORIENTATION))
    }

    @Test
    fun fileNoReaderAcceptsIsLeftUnchanged() {
        val file = File(dir, "bad.jpg").apply { writeText("not a picture") }
        runBlocking { FileUtils.cropImageToRatio(Path(file.path), 1.0) }
        // The call above returned without throwing, and the bytes match the original text exactly.
        assertArrayEquals("not a picture".toByteArray(), file.readBytes())
    }
}
