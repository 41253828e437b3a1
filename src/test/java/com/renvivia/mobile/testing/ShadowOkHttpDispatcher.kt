package com.renvivia.mobile.testing

import android.os.Handler
import android.os.Looper
import java.util.concurrent.AbstractExecutorService
import java.util.concurrent.ExecutorService
import java.util.concurrent.TimeUnit
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements

/**
 * OkHttp's asynchronous calls run as posts to the main looper, so the coroutines they resume stay
 * on the main thread under Compose's unconfined test dispatcher, as AndroidUiDispatcher keeps them
 * on a device (navigation must run on the main thread).
 * Use: @Config(instrumentedPackages = ["okhttp3"], shadows = [ShadowOkHttpDispatcher::class]).
 */
@Implements(className = "okhttp3.Dispatcher", isInAndroidSdk = false)
class ShadowOkHttpDispatcher {
  @Implementation
  fun executorService(): ExecutorService = MainLooper

  private object MainLooper : AbstractExecutorService() {
    override fun execute(command: Runnable) {
      Handler(Looper.getMainLooper()).post(command)
    }
    override fun shutdown() = Unit
    override fun shutdownNow(): List<Runnable> = emptyList()
    override fun isShutdown() = false
    override fun isTerminated() = false
    override fun awaitTermination(timeout: Long, unit: TimeUnit) = true
  }
}
