package focus

/** The outcome of a focus request, by its code. */
class FocusResult(val code: Int)
