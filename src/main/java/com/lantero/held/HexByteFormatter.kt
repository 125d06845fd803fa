package com.lantero.held

/** Formats one byte of the claim code as two lowercase hex digits. */
internal object HexByteFormatter : (Byte) -> CharSequence {
    /**
     * Negative bytes still give two digits, e.g. -1 formats as ff.
     */
    override fun invoke(b: Byte): CharSequence = "%02x".format(b)
}
