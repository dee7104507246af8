// Stand-in for the outside Decoder.BASE64Encoder that HttpUtil imports (no registry serves it):
// encode(byte[]) gives standard Base64 text, the work handed on to the platform's Base64.
package Decoder;

import android.util.Base64;

public class BASE64Encoder {
    /**
     * No line breaks here, unlike the library class, which ends a line every 76 characters.
     */
    public String encode(byte[] bytes) {
        return Base64.encodeToString(bytes, Base64.NO_WRAP);
    }
}
