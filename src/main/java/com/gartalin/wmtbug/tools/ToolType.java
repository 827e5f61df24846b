/*
 * Lists four tool kinds as enum constants: BRUSH, TEXT, ERASER and DESC.
 */
package com.gartalin.wmtbug.tools;

public enum ToolType {
    BRUSH,
    TEXT,
    ERASER,
    DESC,
}
