package com.ixronor.watchnav.mobile.service

import android.graphics.Bitmap

import kotlin.coroutines.resume
import kotlinx.coroutines.suspendCancellableCoroutine

/**
 * 콜백 스타일의 snapshot 함수를 코루틴으로 감싸는 얇은 suspend 브리지.
 * 콜백으로 받은 비트맵을 코루틴이 아직 활성 상태일 때만 돌려준다.
 */
internal suspend fun snapshotRawBitmap(
    snapshotFn: ((Bitmap) -> Unit) -> Unit,
): Bitmap = suspendCancellableCoroutine { cont ->
    snapshotFn { bitmap ->
        if (cont.isActive) cont.resume(bitmap)
    }
}
