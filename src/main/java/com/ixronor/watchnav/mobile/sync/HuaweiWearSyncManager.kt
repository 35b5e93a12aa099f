/*
 * Turns an HMS Task into a suspending call: await resumes with the task's result on success and
 * rethrows its exception on failure.
 */
package com.ixronor.watchnav.mobile.sync

import com.huawei.hmf.tasks.OnFailureListener
import com.huawei.hmf.tasks.OnSuccessListener
import com.huawei.hmf.tasks.Task
import kotlin.coroutines.resume
import kotlin.coroutines.resumeWithException
import kotlinx.coroutines.suspendCancellableCoroutine

// Bridge Task<T> (HMS hmf-tasks) → coroutine
internal suspend fun <T> Task<T>.await(): T = suspendCancellableCoroutine { cont ->
    addOnSuccessListener { cont.resume(it) }
    addOnFailureListener { cont.resumeWithException(it) }
}
