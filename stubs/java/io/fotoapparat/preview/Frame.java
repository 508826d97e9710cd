// Stand-in for fotoapparat's Frame (fotoapparat is not served): one preview frame in NV21.
package io.fotoapparat.preview;

import io.fotoapparat.parameter.Size;

public class Frame {
    private final Size size;
    private final byte[] image;

    public Frame(Size size, byte[] image) {
        this.size = size;
        this.image = image;
    }

    public Size getSize() {
        return size;
    }

    /** NV21 bytes: the luminance plane, then the interleaved chroma at a quarter resolution. */
    public byte[] getImage() {
        return image;
    }
}
