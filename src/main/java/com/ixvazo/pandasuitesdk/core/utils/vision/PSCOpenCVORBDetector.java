/*
 * Recognizes known template images in grayscale frames using ORB features and reports each match
 * through a callback. The constructor loads OpenCV and, if that succeeds, loadTemplates computes
 * ORB keypoints and descriptors for every template. These are stored in three lists kept
 * index-aligned with the templates list. detectImages wraps each frame as a single-channel Mat,
 * rotates it, extracts ORB features once, then calls matchTemplate for each template.
 * matchTemplate filters descriptor matches, fits a homography and, if its shape looks plausible,
 * passes the template's url to the callback. If OpenCV fails to load, the lists stay empty and
 * every frame is ignored.
 */
package com.ixvazo.pandasuitesdk.core.utils.vision;

import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Environment;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.ixvazo.pandasuitesdk.core.ui.views.PSCRecognizerView;
import com.ixvazo.pandasuitesdk.core.utils.PSCActivityUtil;

import java.io.File;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

import org.opencv.android.OpenCVLoader;
import org.opencv.android.Utils;
import org.opencv.calib3d.Calib3d;
import org.opencv.core.Core;
import org.opencv.core.CvType;
import org.opencv.core.DMatch;
import org.opencv.core.KeyPoint;
import org.opencv.core.Mat;
import org.opencv.core.MatOfByte;
import org.opencv.core.MatOfDMatch;
import org.opencv.core.MatOfKeyPoint;
import org.opencv.core.MatOfPoint2f;
import org.opencv.core.Point;
import org.opencv.core.Scalar;
import org.opencv.features2d.Feature2D;
import org.opencv.features2d.DescriptorMatcher;
import org.opencv.features2d.ORB;
import org.opencv.features2d.Features2d;
import org.opencv.imgcodecs.Imgcodecs;
import org.opencv.imgproc.Imgproc;

public class PSCOpenCVORBDetector implements PSCIImageDetector {

    private Feature2D featureDetector;
    private Feature2D descriptorExtractor;

    /**
     * Each entry is read by index: element 0 is the url String passed to the callback, element 1
     * the template File, and element 2 an optional Number scale, possibly null, that tunes the
     * match threshold and the homography checks.
     */
    private ArrayList<ArrayList> templates = null;
    /**
     * These three lists hold one entry per template in the same order as templates, so index i in
     * each refers to the same template. detectImages relies on this alignment.
     */
    private List<Mat> templateImages = new ArrayList<Mat>();
    private List<MatOfKeyPoint> templateKeyPoints = new ArrayList<MatOfKeyPoint>();
    private List<Mat> templateDescriptors = new ArrayList<Mat>();

    /**
     * When true, the constructor asks for storage permissions, and each detection writes a match
     * picture to external storage.
     */
    private static Boolean debug = false;

    private PSCRecognizerView.PSCRecognizerDetectedCallback detectedCallback = null;

    public PSCOpenCVORBDetector(ArrayList<ArrayList> templates) {
        this.templates = templates;

        // initDebug loads the OpenCV native libraries. If it fails, templates are not loaded, and
        // detectImages returns at once because templateImages is empty.
        if (OpenCVLoader.initDebug()) {
            this.loadTemplates();
        }
        if(debug) {
            AppCompatActivity activity = PSCActivityUtil.getProjectFolderActivity();
            String readPermission = "android.permission.READ_EXTERNAL_STORAGE";
            String writePermission = "android.permission.WRITE_EXTERNAL_STORAGE";
            if (ContextCompat.checkSelfPermission(activity, writePermission) != PackageManager.PERMISSION_GRANTED) {
                String[] permissions = {readPermission, writePermission};
                ActivityCompat.requestPermissions(activity, permissions, 1);
            }
        }
    }

    /**
     * Matches one template against the frame's precomputed features and fires the callback with
     * url when the template is judged present; nothing is returned. The matcher uses Hamming
     * distance, which suits ORB's binary descriptors.
     */
    private void matchTemplate(
            Mat grayMat, Mat templateImage, MatOfKeyPoint templateKeyPoints,
            Mat templateDescriptors, MatOfKeyPoint imgKeyPoints, Mat imgDescriptors,
            int widthSource, int heightSource,
            String url, Number scale
    ){
        // Prepare matching algorithm (BruteForce for ORB)
        DescriptorMatcher matcher = DescriptorMatcher.create(DescriptorMatcher.BRUTEFORCE_HAMMINGLUT);

        // Check if descriptors are available
        if (!templateDescriptors.empty() && !imgDescriptors.empty()) {
            List<MatOfDMatch> knnMatches = new ArrayList<MatOfDMatch>();
            // For each template descriptor, finds its two nearest frame descriptors so the ratio
            // test below can compare the best with the second best.
            matcher.knnMatch(templateDescriptors, imgDescriptors, knnMatches, 2);

            //
            // Filter matches
            //
            LinkedList<DMatch> goodMatchesList = new LinkedList<DMatch>();
            double nndrRatio = 0.7f;

            for (MatOfDMatch matOfDMatch : knnMatches) {
                DMatch[] matches = matOfDMatch.toArray();
                // Fewer than two neighbours occur when the frame has too few descriptors, and the
                // ratio test cannot be applied then.
                if (matches.length != 2) continue;
                // A match is kept only when the best distance is at most 0.7 of the second best
                // and both are under 64. For example, 30 and 50 pass (30 <= 35), 40 and 50 fail
                // (40 > 35), and 50 and 70 fail the cap.
                if (matches[0].distance <=  matches[1].distance * nndrRatio) {
                    if((matches[0].distance < 64 && matches[1].distance < 64)) {
                        goodMatchesList.add(matOfDMatch.toArray()[0]);
                    }
                }
            }

            // The minimum match count is 8 divided by scale, truncated and at least 1. Scale 2
            // needs 4, scale 0.5 needs 16, and scale 16 gives 0, so it needs 1; a null scale keeps
            // 8.
            int requiredMinMatches = 8;
            if(scale != null) {
                requiredMinMatches = Math.max(1, (int)(1.0 / scale.doubleValue() * 8.0));
            }

            if (goodMatchesList.size() >= requiredMinMatches) {

                //
                // Calculate homography
                //
                LinkedList<Point> objList = new LinkedList<Point>();
                LinkedList<Point> sceneList = new LinkedList<Point>();
                List<KeyPoint> templateKeyPointList = templateKeyPoints.toList();
                List<KeyPoint> imgKeyPointList = imgKeyPoints.toList();
                for (int i = 0; i < goodMatchesList.size(); i++) {
                    // queryIdx indexes the template keypoints and trainIdx the frame keypoints,
                    // because knnMatch was called with the template descriptors as the query set.
                    objList.addLast(templateKeyPointList.get(goodMatchesList.get(i).queryIdx).pt);
                    sceneList.addLast(imgKeyPointList.get(goodMatchesList.get(i).trainIdx).pt);
                }
                MatOfPoint2f obj = new MatOfPoint2f();
                obj.fromList(objList);
                MatOfPoint2f scene = new MatOfPoint2f();
                scene.fromList(sceneList);
                // RANSAC with a 5 pixel reprojection threshold maps template coordinates to frame
                // coordinates while discarding outlier matches. An empty result means no
                // homography was found.
                Mat hg = Calib3d.findHomography(obj, scene, Calib3d.RANSAC,5.0);
                obj.release();
                scene.release();

                // check if hg is available
                boolean detectedImg = true;
                if (hg.empty() == true) {
                    detectedImg = false;
                } else {
                    //
                    // Check homography (orientation, scale and perspective)
                    //
                    if (scale == null || scale.doubleValue() < 8.0) {
                        double[] h11a = hg.get(0, 0);
                        double[] h22a = hg.get(1, 1);
                        double[] h21a = hg.get(1, 0);
                        double[] h12a = hg.get(0, 1);
                        double[] h31a = hg.get(2, 0);
                        double[] h32a = hg.get(2, 1);
                        if (h11a == null || h22a == null || h21a == null || h12a == null || h11a[0] * h22a[0] - h21a[0] * h12a[0] < 0) {
                            detectedImg = false;
                        }
                        double scaleRecovered = 0.0;
                        if (h11a == null || h21a == null || (scaleRecovered = Math.sqrt(h11a[0] * h11a[0] + h21a[0] * h21a[0])) > 4 || scaleRecovered < 0.1) {
                            detectedImg = false;
                        }
                        if (h22a == null || h12a == null || (scaleRecovered = Math.sqrt(h12a[0] * h12a[0] + h22a[0] * h22a[0])) > 4 || scaleRecovered < 0.1) {
                            detectedImg = false;
                        }
                        if (h31a == null || h32a == null || (Math.sqrt(h31a[0] * h31a[0] + h32a[0] * h32a[0])) > 0.002) {
                            detectedImg = false;
                        }
                    }
                }

                if (detectedImg) {
                    // Draws the kept matches between template and frame, and overwrites
                    // matches.png in external storage on each detection.
                    if(debug) {
                        // convert goodMatchesList to MatOfDMatch
                        MatOfDMatch goodMatches = new MatOfDMatch();
                        goodMatches.fromList(goodMatchesList);

                        Scalar matchColor = new Scalar(255.0, 0.0, 0.0);
                        Scalar notMatchColor = new Scalar(0.0, 0.0, 255.0);

                        // image which will be written to file for debug purposes
                        Mat dbgImg = grayMat.clone();
                        Features2d.drawMatches(
                                templateImage, templateKeyPoints, grayMat, imgKeyPoints, goodMatches,
                                dbgImg, matchColor, notMatchColor, new MatOfByte(), 2
                        );
                        Imgcodecs.imwrite(Environment.getExternalStorageDirectory().toString() + "/matches.png", dbgImg);
                        dbgImg.release();
                    }

                    // call the callback
                    if(detectedCallback != null) {
                        detectedCallback.onDetectedImage(url);
                    }
                }

                // hg is released whether or not the detection passed its checks.
                hg.release();
            }
        }
    }

    @Override
    public void detectImages(byte[] frame, int width, int height) {

        if (templateImages.isEmpty()) {
            return;
        }

        Mat descriptors = new Mat();
        MatOfKeyPoint kp = new MatOfKeyPoint();

        Mat cvFrame = new Mat(height, width, CvType.CV_8UC1);
        cvFrame.put(0, 0, frame);
        Mat cvFrameMat = cvFrame.submat(0, cvFrame.rows(), 0, cvFrame.cols());

        // rotate the frame: transpose, then flip around the vertical axis
        Mat grayMat = cvFrameMat.t();
        Core.flip(grayMat, grayMat, 1);

        // Detect keypoints
        featureDetector.detect(grayMat, kp);
        // Compute descriptors
        descriptorExtractor.compute(grayMat, kp, descriptors);

        // Index i picks the aligned entries from the three template lists, and from templates the
        // url (element 0) and scale (element 2).
        for (int i = 0; i < templateImages.size(); i++) {

            matchTemplate(
                    grayMat, templateImages.get(i), templateKeyPoints.get(i),
                    templateDescriptors.get(i), kp, descriptors, width, height,
                    (String) templates.get(i).get(0), (Number) templates.get(i).get(2)
            );
        }

        // Releases the native buffers of every Mat created for this frame before the next call.
        kp.release();
        descriptors.release();
        grayMat.release();
        cvFrameMat.release();
        cvFrame.release();

    }

    @Override
    public void setDetectedCallback(PSCRecognizerView.PSCRecognizerDetectedCallback callback) {
        this.detectedCallback = callback;
    }

    /**
     * Creates the ORB instances used for both templates and frames, then rebuilds the three
     * template lists from scratch, so repeated calls don't append duplicates.
     */
    private void loadTemplates() {
        this.featureDetector = ORB.create();
        this.descriptorExtractor = ORB.create();

        this.templateImages.clear();
        this.templateKeyPoints.clear();
        this.templateDescriptors.clear();

        for (ArrayList template : this.templates) {

            Mat cvMat = new Mat();
            MatOfKeyPoint kp = new MatOfKeyPoint();
            Mat descriptors = new Mat();

            // read file
            File file = (File) template.get(1);
            String filePath = file.getPath();
            Bitmap bmp = BitmapFactory.decodeFile(filePath);
            if (bmp == null) {
                // An unreadable template keeps its place with no descriptors, which never match,
                // so the lists stay aligned with templates.
                this.templateImages.add(cvMat);
                this.templateKeyPoints.add(kp);
                this.templateDescriptors.add(descriptors);
                continue;
            }

            // convert to ARGB_8888 when the bitmap config is unknown
            if(bmp.getConfig() == null) {
                bmp = bmp.copy(Bitmap.Config.ARGB_8888, false);
            }

            // convert bitmap to mat
            Utils.bitmapToMat(bmp, cvMat);
            // bitmapToMat yields a four-channel Mat. Converting it to one channel gives the
            // template the same single-channel form as the frame.
            Imgproc.cvtColor(cvMat, cvMat, Imgproc.COLOR_BGR2GRAY);

            // Detect keypoints and compute descriptors
            featureDetector.detect(cvMat, kp);
            descriptorExtractor.compute(cvMat, kp, descriptors);

            // save image, keypoints and descriptors
            this.templateImages.add(cvMat);
            this.templateKeyPoints.add(kp);
            this.templateDescriptors.add(descriptors);
        }
    }
}
