/*
 * A model with no fields, whose toString prints only "Limits{}".
 */
package com.gartalin.wmtbug.model;

public class Limits {

    @Override
    public String toString() {
        return "Limits{" +
                '}';
    }
}
