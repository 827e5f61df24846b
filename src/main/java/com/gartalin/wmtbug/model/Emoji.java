/*
 * A model with no fields, whose toString prints only "Emoji{}".
 */
package com.gartalin.wmtbug.model;

public class Emoji {

    @Override
    public String toString() {
        return "Emoji{" +
                '}';
    }
}
