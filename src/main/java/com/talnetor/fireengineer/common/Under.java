/*
 * A lazily created singleton with two in-place string edits; both read positions from
 * Simple.getInstance().index and write the new string back into the caller's array. copyChar needs
 * at least one element and overwrite at least three.
 */
package com.talnetor.fireengineer.common;

public class Under implements IUnder {

    private Under() {
    }

    private static Under instance;

    public static Under getInstance() {
        if (instance == null) {
            synchronized (Under.class) {
                if (instance == null) {
                    instance = new Under();
                }
            }
        }
        return instance;
    }

    @Override
    public void copyChar(String source, String[] targets) {
        ISimple simple = Simple.getInstance();
        int target = simple.index(source);
        int index = simple.index(targets[0]);
        // Takes the character at the position simple.index gives for source and writes it into
        // targets[0] at the position given for that string.
        char copyChar = source.toCharArray()[target];
        char[] stringVert = targets[0].toCharArray();
        stringVert[index] = copyChar;
        targets[0] = String.valueOf(stringVert);
    }

    @Override
    public void overwrite(String[] targets) {
        ISimple simple = Simple.getInstance();
        String target = targets[2];
        char[] keyChars = targets[1].toCharArray();
        char[] string = target.toCharArray();
        int keyLength = keyChars.length;
        int index = simple.index(targets[0]);
        int count = simple.index(targets[1]);
        // Writes count characters from targets[1] into targets[2] from index on, wrapping both
        // strings by the same running index; with target length 5, key length 3, index 4 and count
        // 3, positions 4, 0 and 1 get key characters 1, 2 and 0.
        for (int i = 0; i < count; i++, index++) {
            string[index % string.length] = keyChars[index % keyLength];
        }
        targets[2] = String.valueOf(string);
    }
}
