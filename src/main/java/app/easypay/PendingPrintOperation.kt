/*
 * Holds one queued print call: a weakly held Context, request and printer ids, an untyped payload
 * and an optional listener.
 */
package app.easypay

import android.content.Context

import java.lang.ref.WeakReference

import sa.bridera.toolsdk.sdk.PrintListener

data class PendingPrintOperation(
    val contextRef: WeakReference<Context>,
    val requestId: String,
    val methodType: String,
    val printerId: String,
    val data: Any?,
    val listener: PrintListener?
)
