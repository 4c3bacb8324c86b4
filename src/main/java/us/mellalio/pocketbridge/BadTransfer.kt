package us.mellalio.pocketbridge

import java.io.IOException

/** A transfer from the recorder that failed; the recording is left for a later run. */
class BadTransfer(message: String, cause: Throwable? = null) : IOException(message, cause)
