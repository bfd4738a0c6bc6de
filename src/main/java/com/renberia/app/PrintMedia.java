/*
 * Turns a self-describing PWG media name into a width and height in millimetres.
 */
package com.renberia.app;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Reads the size from a PWG self-describing media name such as iso_a4_210x297mm or
 * na_letter_8.5x11in.
 */
final class PrintMedia {
    /**
     * The whole name must match, so plain letter gives null; inch sizes are scaled by 25.4, so
     * 8.5x11in becomes 215.9 × 279.4.
     */
    private static final Pattern NAME=Pattern.compile("[a-z0-9-]+_[a-z0-9.-]+_(\\d+(?:\\.\\d+)?)x(\\d+(?:\\.\\d+)?)(mm|in)");
    private PrintMedia() {}
    /** Width and height in millimetres, or null when the name cannot be read. */
    static double[] size(String media) { Matcher m=NAME.matcher(media); if (!m.matches()) return null; double unit=m.group(3).equals("in")?25.4:1; return new double[]{Double.parseDouble(m.group(1))*unit,Double.parseDouble(m.group(2))*unit}; }
}
