/*
 * Declares index, which maps a source string to an int.
 */
package com.talnetor.fireengineer.common;

public interface ISimple {
    int index(String source);
}
