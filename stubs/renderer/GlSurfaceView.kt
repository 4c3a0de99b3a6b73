// Stand-in for the GL surface view, which can't be had here: it counts the frames asked for.
package renderer

class GlSurfaceView {
    var frameRequests = 0
        private set

    fun requestRender() {
        frameRequests++
    }
}
