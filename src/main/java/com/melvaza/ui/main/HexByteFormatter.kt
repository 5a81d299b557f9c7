/*
 * Formats a byte as two lowercase hex digits, so -1 gives "ff" and 10 gives "0a".
 */
package com.melvaza.ui.main

internal object HexByteFormatter : (Byte) -> CharSequence {
    override fun invoke(value: Byte): CharSequence {
        return (value.toInt() and 0xff).toString(16).padStart(2, '0')
    }
}
