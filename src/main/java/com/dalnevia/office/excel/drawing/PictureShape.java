package com.dalnevia.office.excel.drawing;

/**
 * A picture on the sheet: the workbook picture it shows (its key in the ImageStore) and how far it
 * is turned (degrees clockwise).
 */
public class PictureShape extends Shape {
    /** Escher shape type of a picture frame. */
    private static final short PICTURE_FRAME = 75;

    private ImageStore.ImageKey imageKey;
    private int rotation;

    public PictureShape() {
        setShapeType(PICTURE_FRAME);
    }

    public PictureShape(ImageStore.ImageKey imageKey) {
        this();
        this.imageKey = imageKey;
    }

    /** The picture shown, or null when the shape's picture isn't in the store. */
    public ImageStore.ImageKey getImageKey() {
        return imageKey;
    }

    /** Shows another picture of the store (the picture is replaced). */
    public void setImageKey(ImageStore.ImageKey imageKey) {
        this.imageKey = imageKey;
    }

    public void setRotation(int degrees) {
        rotation = ((degrees % 360) + 360) % 360;
    }

    public int getRotation() {
        return rotation;
    }
}
