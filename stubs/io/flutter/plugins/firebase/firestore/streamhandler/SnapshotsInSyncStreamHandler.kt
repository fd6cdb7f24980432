// Stand-in for cloud_firestore's SnapshotsInSyncStreamHandler: its lambda `a` sends one in-sync event to the sink.
package io.flutter.plugins.firebase.firestore.streamhandler

import io.flutter.plugin.common.EventChannel

class SnapshotsInSyncStreamHandler {
    companion object {
        @JvmStatic fun a(sink: EventChannel.EventSink) = sink.success(null)
    }
}
