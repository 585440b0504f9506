/*
 * Holds a process model image as raw bytes, together with its width, height and a start and end
 * coordinate pair, and can return the bytes as Base64 text. Plain setters fill every field, and
 * nothing ties the width, height or coordinates to the byte content.
 */
package com.wm.monitor.dto;

import com.wm.util.codec.Base64;

public class ProcessImageDTO {

    private byte[] imageBytes;
    private int width;
    private int height;
    /**
     * The four coordinates default to 0, so an object whose coordinates were never set reports a
     * region from (0,0) to (0,0).
     */
    private int xCoordinateStart = 0;
    private int yCoordinateStart = 0;
    private int xCoordinateEnd = 0;
    private int yCoordinateEnd = 0;

    public byte[] getImageBytes() {
        return imageBytes;
    }

    public int getWidth() {
        return width;
    }

    public int getHeight() {
        return height;
    }

    /**
     * Encodes the current bytes with Base64.encode and builds a String from the result using the
     * platform default charset; the text is recomputed on each call, not cached.
     */
    public String getEncodedImageBytesAsString(){
        return new String(Base64.encode(imageBytes, false));
    }

    public int getxCoordinateStart() {
        return xCoordinateStart;
    }

    public void setxCoordinateStart(int xCoordinateStart) {
        this.xCoordinateStart = xCoordinateStart;
    }

    public int getyCoordinateStart() {
        return yCoordinateStart;
    }

    public void setyCoordinateStart(int yCoordinateStart) {
        this.yCoordinateStart = yCoordinateStart;
    }

    public int getxCoordinateEnd() {
        return xCoordinateEnd;
    }

    public void setxCoordinateEnd(int xCoordinateEnd) {
        this.xCoordinateEnd = xCoordinateEnd;
    }

    public int getyCoordinateEnd() {
        return yCoordinateEnd;
    }

    public void setyCoordinateEnd(int yCoordinateEnd) {
        this.yCoordinateEnd = yCoordinateEnd;
    }

    public void setImageBytes(byte[] imageBytes) {
        this.imageBytes = imageBytes;
    }

    public void setWidth(int width) {
        this.width = width;
    }

    public void setHeight(int height) {
        this.height = height;
    }
}
