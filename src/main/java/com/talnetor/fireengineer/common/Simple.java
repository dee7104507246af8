/*
 * Maps a string to an index from 0 to its character length minus one, through a lazily created
 * singleton.
 */
package com.talnetor.fireengineer.common;

import java.nio.charset.Charset;

public class Simple implements ISimple {

    private Simple() {
    }

    private static Simple instance = null;

    public static Simple getInstance() {
        if (instance == null) {
            synchronized (Simple.class) {
                if (instance == null) {
                    instance = new Simple();
                }
            }
        }
        return instance;
    }

    @Override
    public int index(String source) {
        byte[] bytes = source.getBytes(Charset.forName("UTF-8"));
        StringBuilder builder = new StringBuilder();
        int index = 2;
        while (index < bytes.length) {
            byte b = bytes[index];
            index++;
            // Every byte from the third on adds one digit of this product to the builder. For
            // "abc" only 'c' (99) counts: the product is 22869 and the digit is 6, so the result
            // is 6 % 3 = 0. Fewer than three bytes leave the builder empty, and parseInt then
            // throws.
            int value = (b / index ^ b << 1) * b;
            String valueString = String.valueOf(value);
            char s = valueString.toCharArray()[Math.abs((b ^ value) % valueString.length())];
            builder.append(String.valueOf(s));
        }
        String builderString = builder.toString().replace("-", "");
        if (builderString.length() > 9) {
            // At most nine digits are kept, so the value fits in an int.
            builderString = builderString.substring(builderString.length() - 9);
        }
        return Integer.parseInt(builderString) % source.length();
    }
}
