/*
 * Builds a non-interactive background SmallInspector from the model's content and stores it in
 * view, which only this class can set.
 */
package wallpaperview

import model.InspectorModel
import smallinspector.SmallInspector

class SmallBackgroundController(private val model: InspectorModel) {
    var view: SmallInspector? = null
        private set

    fun createBackground(): SmallInspector {
        val view = SmallInspector(model.getContent())
        this.view = view
        view.setName("background")
        view.hasBackground = true;
        view.setInteractive(false)
        return view;
    }
}
