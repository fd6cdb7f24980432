// Stand-in for the Flutter engine's PlatformViewsController: its lambda `b` counts its runs on the controller.
package io.flutter.plugin.platform

class PlatformViewsController {
    @JvmField var runs = 0

    companion object {
        @JvmStatic fun b(controller: PlatformViewsController) {
            controller.runs++
        }
    }
}
