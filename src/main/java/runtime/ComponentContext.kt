package runtime

import camera.CameraId
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.Flow
import threading.Threads

/** What the host hands a component: its threads, its job, and the ids of cameras as they become available. */
class ComponentContext(val threads: Threads, val job: Job, val availableCameras: Flow<CameraId>)
