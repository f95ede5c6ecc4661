/*
 * Holds the width and height in pixels predicted by getScaledSizeofBitmap, after rotation.
 */
package com.elvalio.itelmobiledialer.asyncloading;

public class ImageDimension {
    public int imageWidth = 0;
    public int imageHeight = 0;
}
