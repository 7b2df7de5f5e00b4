/*
 * Loads each raster drawable once as an ImageBitmap and reuses it. Resources whose file name ends
 * in .xml are remembered as vectors, so later calls for them return null without reading resources
 * again.
 */
package hu.ixsavan.fruitmobil

import android.util.TypedValue
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.res.imageResource

/** Caches raster images by resource id; XML (vector) resources are remembered and skipped. */
object kepcache {
    private val bitmapek = HashMap<Int, ImageBitmap>()
    private val vektorok = HashSet<Int>()

    @Synchronized
    fun bitmap(id: Int): ImageBitmap? {
        if (vektorok.contains(id)) return null
        bitmapek[id]?.let { return it }
        val tv = TypedValue()
        App.context.resources.getValue(id, tv, true)
        // The check is "not false", so a resource with no file name string is also treated as a
        // vector.
        if (tv.string?.toString()?.endsWith(".xml") != false) {
            vektorok.add(id)
            return null
        }
        val img = ImageBitmap.imageResource(App.context.resources, id)
        img.prepareToDraw()
        bitmapek[id] = img
        return img
    }
}
