/*
 * Declares copyChar from a source into targets, and overwrite of targets.
 */
package com.talnetor.fireengineer.common;

public interface IUnder {
    void copyChar(String source, String[] targets);

    void overwrite(String[] targets);
}
