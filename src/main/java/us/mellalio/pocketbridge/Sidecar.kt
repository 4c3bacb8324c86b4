package us.mellalio.pocketbridge

import org.json.JSONObject

/** The capture sidecar: the JSON written beside a recording's audio. */
object Sidecar {
    /** The capture as sealed: a copy with the duration and whether the recording ended there. */
    fun sealed(capture: JSONObject, durationS: Int, ended: Boolean): JSONObject =
        JSONObject(capture.toString())
            .put("duration_s", durationS)
            .put("ended", ended)
}
