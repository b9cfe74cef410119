package app.session

import kotlinx.coroutines.Job

@Suppress("ClassName")
object e9 {
    /** A child of parent: cancelling it leaves parent running. */
    fun v1_2(parent: Job): Job = Job(parent)
}
