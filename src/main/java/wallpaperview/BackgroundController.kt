/*
 * Builds the background inspector from the model's content, stores it in view for reuse, and makes
 * it non-interactive and collapsed.
 */
package wallpaperview

import inspector.WallpaperInspector
import model.InspectorModel

class BackgroundController(private val model: InspectorModel) {
    var view: WallpaperInspector? = null

    fun createBackground(): WallpaperInspector {
        val view = WallpaperInspector(model.getContent())
        this.view = view
        view.setName("background")
        view.hasBackground = true;
        view.setInteractive(false)
        view.setExpanded(false)
        return view
    }
}
