package com.mt.airad;

import android.util.Base64;

/**
 * Standard Base64 for TripleDesUtil's request and reply text, handed on to the platform's codec.
 */
class Base64Codec {

    protected static byte[] decode(final String text) {
        return Base64.decode(text, Base64.DEFAULT);
    }

    /**
     * Returns the text on one line, as it goes into a form field.
     */
    protected static byte[] encode(final byte[] data) {
        return Base64.encode(data, Base64.NO_WRAP);
    }
}
