package unnamed

import kotlinx.coroutines.Job

/** What Jobs.launch returns: the Job of the coroutine it started. */
class LaunchedTask(job: Job) : CancellableTask(job)
