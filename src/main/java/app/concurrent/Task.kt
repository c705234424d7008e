package app.concurrent

/** Called once a task has run, on every path. */
interface TaskContext {
    fun afterTask()
}

/** The context of a task that does not block: nothing to do after it. */
object NonBlocking : TaskContext {
    override fun afterTask() {}
}

/** A unit of work queued at submissionTime, with the context that is told when it has run. */
abstract class Task(
    @JvmField var submissionTime: Long,
    @JvmField var taskContext: TaskContext
) : Runnable
