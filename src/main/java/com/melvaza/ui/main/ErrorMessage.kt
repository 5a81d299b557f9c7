/*
 * Maps a throwable to its message, which may be null.
 */
package com.melvaza.ui.main

private object ErrorMessage : (Throwable) -> String? {
    override fun invoke(it: Throwable): String? = it.message
}
