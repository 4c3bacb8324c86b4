/* Stand-in for androidx.activity's ActivityResultContracts: the one contract this app registers. */
package androidx.activity.result.contract

object ActivityResultContracts {
    /** Asks for several permissions at once; the result maps each to whether it is granted. */
    class RequestMultiplePermissions
}
