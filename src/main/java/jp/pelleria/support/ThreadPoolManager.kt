/*
 * Runs background tasks on one process-wide fixed pool sized to the CPU core count, and keeps a
 * per-PoolKey count of tasks that are queued or running. add raises the count for its key before
 * handing the task to the pool. When the task ends, whether normally or by throwing, the count is
 * lowered and the listener receives the number still pending for that key. All callers share the
 * counts through the singleton instance.
 */
package jp.pelleria.support

import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.ThreadPoolExecutor
import java.util.concurrent.TimeUnit

/**
 * デバイスのコア数に基づいたスレッドプールマネージャー
 */
class ThreadPoolManager private constructor() {

    enum class PoolKey {
        Init,
        Release,
        Dialog,
        Download,
        Delete,
    }

    interface CompleteListener {
        fun onComplete(runningCount: Int)
    }

    companion object {
        @JvmStatic
        val instance: ThreadPoolManager = ThreadPoolManager()
    }

    private val numberOfCores = Runtime.getRuntime().availableProcessors() //このデバイスのコア数を取得する

    /**
     * The queue is unbounded, so execute never rejects for lack of room. Tasks beyond
     * numberOfCores wait here in order, and the pool never grows past its core size.
     */
    private val queue = LinkedBlockingQueue<Runnable>()

    //スレッドプール生成
    private val threadPool = ThreadPoolExecutor(
        numberOfCores,  //スレッドプールのサイズ
        numberOfCores,  //最大のスレッドプールのサイズ
        1,          //アイドル状態のスレッドが新しいタスクを待機する最大の時間
        TimeUnit.SECONDS,      //待機時間の単位
        queue       //使用するキュー
    )

    /**
     * Every key starts at 0, so the non-null assertion in incrementPoolCountMap always finds a
     * value.
     */
    private val poolCountMap = HashMap<PoolKey, Int>().apply {
        for (key in PoolKey.values()) {
            this[key] = 0
        }
    }

    @Synchronized
    private fun incrementPoolCountMap(key: PoolKey, invert: Boolean): Int {
        // Synchronization keeps this read-modify-write atomic across pool threads. For example,
        // adding two Download tasks makes the count 2, and the first one to finish reports 1.
        val count = poolCountMap[key]!!.plus(if (invert) -1 else 1)
        poolCountMap[key] = count
        return count
    }

    //タスクを追加する
    fun add(key: PoolKey, runnable: Runnable, completeListener: CompleteListener?) {
        // The count is raised before execute, so a task that finishes immediately can never report
        // a negative number.
        incrementPoolCountMap(key, false)
        threadPool.execute {
            try {
                runnable.run()
            } finally {
                // runningCount: このlistener呼び出し時点で残っているタスク数
                val runningCount = incrementPoolCountMap(key, true)
                // The listener runs on the worker thread that ran the task, not on the caller's
                // thread.
                completeListener?.onComplete(runningCount)
            }
        }
    }
}
