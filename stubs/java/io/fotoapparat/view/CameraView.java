// Stand-in for fotoapparat's CameraView (fotoapparat is not served): shows the preview frames the
// camera stand-in hands it.
package io.fotoapparat.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.widget.ImageView;

public class CameraView extends ImageView {
    public CameraView(Context context) {
        super(context);
        setScaleType(ScaleType.CENTER_CROP);
    }

    public void showPreview(Bitmap bitmap) {
        setImageBitmap(bitmap);
    }
}
