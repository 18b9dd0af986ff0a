/*
 * Stand-in for the Morpho (Idemia) MorphoSmart SDK (com.morpho.morphosmart.sdk), which is not served on Maven
 * Central: the size and resolution of an image.
 */
package com.morpho.morphosmart.sdk;

public class MorphoImageHeader {

    private final int nbColumn, nbRow, resX;

    MorphoImageHeader(int nbColumn, int nbRow, int resX) {
        this.nbColumn = nbColumn;
        this.nbRow = nbRow;
        this.resX = resX;
    }

    public int getResX() {
        return resX;
    }

    public int getNbColumn() {
        return nbColumn;
    }

    public int getNbRow() {
        return nbRow;
    }
}
