// Stand-in for the maker's image cache library: a decoded image together with the raw bytes it
// came from (null when it was not read from bytes).
package com.inet.cache.image;

import java.awt.image.BufferedImage;

public class SerializableImage {
    private final BufferedImage image;
    private final byte[] rawData;

    public SerializableImage(BufferedImage image, byte[] rawData) {
        this.image = image;
        this.rawData = rawData;
    }

    public BufferedImage getBufferedImage() {
        return image;
    }

    public byte[] getRawData() {
        return rawData;
    }

    /** @return the width in pixels */
    public int getWidth() {
        return image.getWidth();
    }

    /** @return the height in pixels */
    public int getHeight() {
        return image.getHeight();
    }
}
