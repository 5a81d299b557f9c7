/*
 * Maps a throwable to its cause, or to null when it has none.
 */
package com.melvaza.ui.main

private object ErrorCause : (Throwable) -> Throwable? {
    override fun invoke(it: Throwable): Throwable? = it.cause
}
