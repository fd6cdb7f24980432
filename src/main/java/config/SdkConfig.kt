package config

import com.google.gson.Gson
import java.io.Reader
import java.lang.reflect.Type

/** Takes the SDK's log lines; the host app hands one in. */
fun interface Logger {
    fun log(message: String)
}

/** Tells whether the device has a network connection. */
fun interface NetworkStatus {
    fun isConnected(): Boolean
}

/** The SDK's settings, shared by the replay, push and legacy queue jobs. */
class SdkConfig(
    @JvmField val apiKey: String,
    @JvmField val storagePath: String? = null,
    @JvmField val logger: Logger = Logger {},
    @JvmField val networkStatus: NetworkStatus? = null,
    @JvmField val maxBatchSize: Int = 50,
) {
    // One serializer per config, so all its users share one Gson instance.
    private val serializer = Serializer()

    fun serializer() = serializer
}

/** Writes values as JSON with [json], and reads them back through [parser]. */
class Serializer(@JvmField val json: Gson = Gson()) {
    @JvmField val parser = Parser()

    /**
     * Inner, so the parser always reads with its own serializer's json.
     */
    inner class Parser {
        // Gson gives null when the reader holds no JSON at all.
        fun read(reader: Reader, type: Type): Any? = json.fromJson(reader, type)
    }
}
