package wallpaperview

import model.InspectorModel
import smallinspector.SmallInspector

class SmallBackgroundController(private val model: InspectorModel) {
    lateinit var view: SmallInspector
        private set

    /**
     * Each call replaces the stored view with a new non-interactive background inspector.
     */
    fun createBackground(): SmallInspector {
        view = SmallInspector(model.getContent())
        view.setName("background")
        view.hasBackground = true;
        view.setInteractive(false)
        return view;
    }
}
