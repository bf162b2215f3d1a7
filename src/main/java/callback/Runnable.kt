package callback

/** Work handed on to be run later. */
typealias Runnable = () -> Unit
