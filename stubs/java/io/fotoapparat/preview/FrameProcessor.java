// Stand-in for fotoapparat's FrameProcessor (fotoapparat is not served).
package io.fotoapparat.preview;

public interface FrameProcessor {
    void process(Frame frame);
}
