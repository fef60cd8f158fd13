package com.cyreza;

import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.SurfaceTexture;
import android.hardware.Camera;
import android.os.Environment;
import android.util.Log;
import android.view.Surface;
import android.view.WindowManager;
import android.widget.Toast;

import com.google.appinventor.components.runtime.AndroidNonvisibleComponent;
import com.google.appinventor.components.runtime.Component;
import com.google.appinventor.components.runtime.ComponentContainer;
import com.google.appinventor.components.runtime.EventDispatcher;
import com.google.appinventor.components.runtime.ReplForm;
import com.google.appinventor.components.runtime.util.AsynchUtil;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * Non-visible camera component that takes a picture with android.hardware.Camera
 * without showing a preview and saves it as a JPEG file.
 */
public class TaifunCamera extends AndroidNonvisibleComponent
        implements Component {

  private static final String LOG_TAG = "TaifunCamera";

  private final Activity activity;
  private ComponentContainer container;
  private Context context;

  // Off-screen render target for the camera preview.
  private SurfaceTexture previewTexture;
  private Camera camera;

  /**
   * True when running inside the companion (REPL).
   */
  private boolean isRepl = false;

  public static final int RETRY_LIMIT = 3;

  /**
   * resolveFileName puts a leading "/" under the external storage root.
   */
  String fileName = "/Pictures/picture.jpg";
  private boolean useFrontCamera = false;
  private String flashMode = "auto";
  private String whiteBalance = Camera.Parameters.WHITE_BALANCE_AUTO;

  int quality = 80;
  // 0 means: use the camera's default picture size
  int width = 0;
  int height = 0;

  private int exposureCompensation = 0;
  private String focusMode = Camera.Parameters.FOCUS_MODE_AUTO;
  // Mounting orientation of the opened camera, used to compute the rotation.
  private int cameraOrientation = 0;

  /**
   * true, while no photo is being taken.
   */
  private boolean readyToTakePicture = true;

  String trace = "";

  /**
   * Default constructor.
   */
  public TaifunCamera(ComponentContainer container) {
    super(container.$form());
    // isRepl changes how resolveFileName maps names starting with "//".
    if (form instanceof ReplForm) {  // We're running in the Viewer
      isRepl = true;
    }
    this.container = container;
    this.context = container.$context();
    this.activity = container.$context();
    Log.d(LOG_TAG, "TaifunCamera Created");
    // This texture is used only as the preview target in prepareAndTakePicture.
    previewTexture = new SurfaceTexture(0);
  }

  /**
   * True if no picture is currently being taken.
   */
  public boolean ReadyToTakePicture() {
    return readyToTakePicture;
  }

  /**
   * Suppress the warning shown when a picture is already being taken.
   */
  private boolean suppressWarnings;
  public boolean SuppressWarnings() {
    return suppressWarnings;
  }
  public void SuppressWarnings(boolean sw) {
    suppressWarnings = sw;
  }

  /**
   * Front or back camera
   */
  public boolean UseFrontCamera() {
    return useFrontCamera;
  }
  public void UseFrontCamera(boolean bool) {
    useFrontCamera = bool;
  }

  /**
   * The flash mode used when taking a picture with the back camera.
   */
  public String FlashMode() {
    return flashMode;
  }
  public void FlashMode(String mode) {
    flashMode = mode;
  }

  /**
   * The location where the picture will be saved.
   */
  public String FileName() {
    return fileName;
  }
  public void FileName(String fn) {
    fileName = fn;
  }

  /**
   * The quality of the stored picture.
   */
  public int Quality() {
    return quality;
  }
  /**
   * Only values above 100 are capped. Bitmap.compress expects 0..100.
   */
  public void Quality(int value) {
    // Use 100 if a higher value is set by mistake.
    if (value > 100) {
      quality = 100;
    } else {
      quality = value;
    }
  }

  /**
   * Width of taken pictures
   */
  public int Width() {
    return width;
  }

  public void Width(int n) {
    width = n;
  }

  /**
   * Height of taken pictures
   */
  public int Height() {
    return height;
  }
  public void Height(int n) {
    height = n;
  }

  /**
   * Set or get the focus mode.
   */
  public String FocusMode() {
    return focusMode;
  }

  public void FocusMode(String mode) {
    focusMode = mode;
  }

  /**
   * Functions SupportedPictureSizes, SupportedFocusModes and SupportedFlashModes return the supported size, focus
   * and flash modes respectively.
   */
  public Object SupportedPictureSizes() {
    Log.d(LOG_TAG, "SupportedPictureSizes");
    trace = "SupportedPictureSizes";
    // The camera is opened only to read its parameters and stays open afterwards. The next open
    // releases it.
    openCamera(); // camera
    // openCamera has reported a missing camera through ErrorOccurred.
    if (camera == null) {
      return new ArrayList<String>();
    }
    Camera.Parameters parameters = camera.getParameters();
    // transform the parameters object to a list.
    List<String> sizeList = new ArrayList<String>();
    try {
      List<Camera.Size> sizes = parameters.getSupportedPictureSizes();
      for (Camera.Size size : sizes) {
        sizeList.add(size.width + "x" + size.height);
      }
    } catch (Exception e) {
      Log.e(LOG_TAG, e.getMessage(), e);
      e.printStackTrace();
      StackTraceElement traceElements[] = e.getStackTrace();
      ErrorOccurred("SupportedPictureSizes", trace, e.getMessage(), stackTraceToString(traceElements));
      return sizeList;
    }
    return sizeList;
  }

  private Camera.Parameters applyPictureSize(Camera.Parameters parameters) {
    // If either dimension is 0, no picture size is set at all.
    if ((width != 0) && (height != 0)) {
      boolean breakFor = false;
      List<Camera.Size> sizes = parameters.getSupportedPictureSizes();
      for (Iterator<Camera.Size> iterator = sizes.iterator(); iterator.hasNext() && !breakFor; ) {
        Camera.Size size = iterator.next();
        // The first supported size that fits within both limits wins, in the order the camera
        // lists its sizes. For example, a request of 1920x1080 with the list [4000x3000,
        // 1920x1080, 1280x720] picks 1920x1080. If no size fits, the camera's current picture size
        // stays.
        if ((size.width <= width) && (size.height <= height)) {
          Log.d(LOG_TAG, "setPictureSize: " + size.width + "x" + size.height);
          trace += ", setPictureSize: " + size.width + "x" + size.height;
          parameters.setPictureSize(size.width, size.height);
          // break the for loop, we have found a size that is <= than the requested size.
          breakFor = true;
        }
      }
    }
    return parameters;
  }

  public Object SupportedFocusModes() {
    Log.d(LOG_TAG, "SupportedFocusModes");
    trace = "SupportedFocusModes";
    openCamera(); // camera
    if (camera == null) {
      return new ArrayList<String>();
    }
    Camera.Parameters parameters = camera.getParameters();
    // transform the parameters object to a list.
    List<String> fmList = new ArrayList<String>();
    try {
      List<String> focusModes = parameters.getSupportedFocusModes();
      for (Iterator<String> iterator = focusModes.iterator(); iterator.hasNext(); ) {
        String s = iterator.next();
        fmList.add(s);
      }
    } catch (Exception e) {
      Log.e(LOG_TAG, e.getMessage(), e);
      e.printStackTrace();
      StackTraceElement traceElements[] = e.getStackTrace();
      ErrorOccurred("SupportedFocusModes", trace, e.getMessage(), stackTraceToString(traceElements));
      return fmList;
    }
    return fmList;
  }

  private Camera.Parameters applyFocusMode(Camera.Parameters parameters) {
    // An unsupported mode falls back to auto and overwrites the field, so FocusMode then returns
    // auto, even when the camera has no auto mode.
    if (parameters.getSupportedFocusModes().contains(focusMode)) {
      Log.v(LOG_TAG, "setFocusMode: " + focusMode);
      trace += ", setFocusMode:  " + focusMode;
      parameters.setFocusMode(focusMode);
    } else if (parameters.getSupportedFocusModes().contains(Camera.Parameters.FOCUS_MODE_AUTO)) {
      focusMode = Camera.Parameters.FOCUS_MODE_AUTO;
      Log.d(LOG_TAG, "setFocusMode: FOCUS_MODE_AUTO");
      trace += ", setFocusMode: FOCUS_MODE_AUTO";
      parameters.setFocusMode(Camera.Parameters.FOCUS_MODE_AUTO);
    } else {
      focusMode = Camera.Parameters.FOCUS_MODE_AUTO;
      Log.d(LOG_TAG, "setFocusMode: none");
      trace += ", setFocusMode: none";
    }
    return parameters;
  }

  public  Object SupportedFlashModes() {
    Log.d(LOG_TAG, "SupportedFlashModes");
    trace = "SupportedFlashModes";
    openCamera(); // camera
    if (camera == null) {
      return new ArrayList<String>();
    }
    Camera.Parameters parameters = camera.getParameters();
    // transform the parameters object to a list.
    List<String> fmList = new ArrayList<String>();
    try {
      // For the front camera the list is always empty.
      if (useFrontCamera == false) {
        List<String> flashModes = parameters.getSupportedFlashModes();
        for (Iterator<String> iterator = flashModes.iterator(); iterator.hasNext(); ) {
          String s = iterator.next();
          fmList.add(s);
        }
      }
    } catch (Exception e) {
      Log.e(LOG_TAG, e.getMessage(), e);
      e.printStackTrace();
      StackTraceElement traceElements[] = e.getStackTrace();
      ErrorOccurred("SupportedFlashModes", trace, e.getMessage(), stackTraceToString(traceElements));
      return fmList;
    }
    return fmList;
  }

  private Camera.Parameters applyFlashMode(Camera.Parameters parameters) {
    // This is reached only when hasFlash() is true. The fallback to auto also overwrites
    // FlashMode.
    if (parameters.getSupportedFlashModes().contains(flashMode)) {
      Log.v(LOG_TAG, "setFlashMode: " + flashMode);
      trace += ", setFlashMode:  " + flashMode;
      parameters.setFlashMode(flashMode);
    } else if (parameters.getSupportedFlashModes().contains(Camera.Parameters.FLASH_MODE_AUTO)) {
      flashMode = Camera.Parameters.FLASH_MODE_AUTO;
      Log.v(LOG_TAG, "setFlashMode: FLASH_MODE_AUTO");
      trace += ", setFlashMode: FLASH_MODE_AUTO";
      parameters.setFlashMode(Camera.Parameters.FLASH_MODE_AUTO);
    } else {
      flashMode = Camera.Parameters.FLASH_MODE_AUTO;
      Log.v(LOG_TAG, "setFlashMode: none");
      trace += ", setFlashMode: none";
    }
    return parameters;
  }

  /**
   * Open the camera (give preview a render target, set picture size, ...)
   * and take a photo.
   */
  public void TakePicture() {
    Log.d(LOG_TAG, "TakePicture [useFrontCamera: " + useFrontCamera
            + ", flashMode: " + flashMode
            + ", fileName: " + fileName
            + ", quality: " + quality
            + ", width x height: " + width + "x" + height
            + ", focusMode: " + focusMode + "]"
    );
    // The trace is reset here and at the start of each Supported* query. Each step appends to it,
    // and it is sent with AfterPicture and ErrorOccurred.
    trace = "TakePicture [useFrontCamera: " + useFrontCamera
            + ", flashMode: " + flashMode
            + ", fileName: " + fileName
            + ", quality: " + quality
            + ", width x height: " + width + "x" + height
            + ", focusMode: " + focusMode + "]";

    if (readyToTakePicture == false) {
      if (!suppressWarnings) {
        // A picture is already being taken; tell the user unless warnings are suppressed.
        Toast.makeText(context, "Taking picture already in progress.", Toast.LENGTH_SHORT).show();
      }
      trace += ", Taking picture already in progress";
    } else {
      // This is cleared before the background work starts, so a second TakePicture call is
      // refused. Only AfterPicture and ErrorOccurred set it back to true.
      readyToTakePicture = false;
      AsynchUtil.runAsynchronously(new Runnable() {
        @Override
        public void run() {
          prepareAndTakePicture();
        }
      });
    }
  }  // -- end TakePicture method

  /**
   * This method will be called on a background thread.
   */
  final void prepareAndTakePicture()  {
    // openCamera first releases any open camera. Camera stays null, and openCamera has reported
    // why, when no camera faces the requested way or opening fails.
    openCamera();
    if (camera != null) {
      try {
        trace += ", cancelAutoFocus";
        // This cancels any autofocus still in progress before the preview is set up.
        camera.cancelAutoFocus();
        trace += ", setPreviewTexture";
        // A preview target is needed so that automatic white balance and exposure work.
        camera.setPreviewTexture(previewTexture);
        trace += ", startPreview(cam)";
        // startPreview reports its own errors through ErrorOccurred; the picture steps then stop.
        if (!startPreview()) {
          releaseCamera();
          return;
        }
            // Focus, size, white balance and exposure are sent in one setParameters call after the
            // preview has started. Flash is applied separately, in takePictureNow, just before the
            // shot.
            Camera.Parameters parameters = camera.getParameters();
            parameters = applyFocusMode(parameters);
            parameters = applyPictureSize(parameters);
            parameters = applyWhiteBalance(parameters);
            parameters = applyExposureCompensation(parameters);
            Log.v(LOG_TAG, "TakePicture, setParameters");
            trace += ", setParameters";
            camera.setParameters(parameters);

            // The parameters are read back so that the trace and AfterPicture report what the
            // camera accepted, not what was requested.
            Camera.Size pictureSize = camera.getParameters().getPictureSize();
            Log.v(LOG_TAG, "TakePicture, size: " + pictureSize.width + "-" + pictureSize.height);
            trace += ", size: " + pictureSize.width + "-" + pictureSize.height;
            // Width and Height are overwritten with the size the camera actually uses. After the
            // first picture they are therefore non-zero and act as limits for the next call.
            width = pictureSize.width;
            height = pictureSize.height;
            String autoFocusModeUsed = camera.getParameters().getFocusMode();
            Log.v(LOG_TAG, "autoFocusModeUsed: " + autoFocusModeUsed);
            trace += ", autoFocusModeUsed: " + autoFocusModeUsed;
            int exposureCompensationUsed = camera.getParameters().getExposureCompensation();
            Log.v(LOG_TAG, "exposureCompensationUsed: " + exposureCompensationUsed);
            trace += ", exposureCompensationUsed: " + exposureCompensationUsed;
          String whiteBalanceUsed = camera.getParameters().getWhiteBalance();
          Log.v(LOG_TAG, "whiteBalanceUsed: " + whiteBalanceUsed);
          trace += ", whiteBalanceUsed: " + whiteBalanceUsed;


            // Autofocus is only called for focus modes that support it, otherwise
            // the picture is taken immediately.
            String autoFocusModes[] = { "auto", "continuous-picture",
              "continuous-video", "macro" };
            // Only these modes go through autoFocus, and the picture is then taken in
            // autoFocusCallback. Any other mode, such as fixed or infinity, takes the picture
            // right away.
            if (autoFocusModeUsed.equals(autoFocusModes[0]) || autoFocusModeUsed.equals(autoFocusModes[1])
                    || autoFocusModeUsed.equals(autoFocusModes[2]) || autoFocusModeUsed.equals(autoFocusModes[3]) ) {
              Log.v(LOG_TAG, "call autofocus");
              camera.autoFocus(autoFocusCallback);
            }
            else {
              // No autofocus used, take the picture directly.
              Log.v(LOG_TAG, "call takePicture directly");
              takePictureNow();
            }

      } catch (final Exception e) {
        Log.e(LOG_TAG, e.getMessage(), e);
        e.printStackTrace();
        releaseCamera();
        // Raise the error event on the UI thread.
        activity.runOnUiThread(new Runnable() {
          @Override  public void run() {
            StackTraceElement traceElements[] = e.getStackTrace();
            ErrorOccurred("TakePicture", trace, e.getMessage(), stackTraceToString(traceElements));
          }
        });
      }

    }  // if != null
  }  // -- end prepareAndTakePicture

  /**
   * Called after the picture has been saved.
   */
  public void AfterPicture(final String fileName, int width, int height, int quality, String trace) {
    Log.d(LOG_TAG, "AfterPicture: " + fileName);
    // This must come before the event, so that handlers can call TakePicture again.
    readyToTakePicture = true;
    EventDispatcher.dispatchEvent(this, "AfterPicture", new Object[] { fileName, width, height, quality, trace });
  }

  /**
   * Any reported error re-enables TakePicture.
   */
  public void ErrorOccurred(final String location, String trace, final String message, String traceElementsString) {
    readyToTakePicture = true;
    Log.d(LOG_TAG, "ErrorOccurred, method: " + location + ": " + message);
    EventDispatcher.dispatchEvent(this, "ErrorOccurred", new Object[] { location, trace, message, traceElementsString } );
  }

  /**
   * Trigger the native take picture functionality.
   */
  final void takePictureNow() {
    Log.d(LOG_TAG, "takePicture");
    trace += ", takePicture";
    try {
      // Apply the flash mode when the back camera is used and the device has a flash.
      if ((useFrontCamera == false) && hasFlash()) {
        Camera.Parameters parameters = camera.getParameters();
        parameters = applyFlashMode(parameters);
        camera.setParameters(parameters);
      }
      camera.takePicture(null, null, pictureCallback);
    } catch (Exception e) {
      Log.e(LOG_TAG, e.getMessage(), e);
      e.printStackTrace();
      releaseCamera();
      StackTraceElement traceElements[] = e.getStackTrace();
      ErrorOccurred("takePicture", trace, e.getMessage(), stackTraceToString(traceElements));
    }
  }

  /**
   * Open the front or back camera, depending on UseFrontCamera.
   */
  private void openCamera() {
    Log.v(LOG_TAG, "openCamera");
    trace += ", openCamera";
    boolean cameraFound = false;
    try {
      PackageManager pm = context.getPackageManager();
      if (pm.hasSystemFeature(PackageManager.FEATURE_CAMERA)) {
        trace += ", hasCamera";
          // Release any existing camera.
          releaseCamera();
          trace += ", cameraInfo";
          Camera.CameraInfo cameraInfo = new Camera.CameraInfo();
          int numberOfCameras = Camera.getNumberOfCameras();
          // The first camera facing the requested way that opens is kept.
          for (int cameraIndex = 0; cameraIndex < numberOfCameras && camera == null; cameraIndex++) {
            Camera.getCameraInfo(cameraIndex, cameraInfo);
            // This matches the back camera unless UseFrontCamera is set.
            int cameraId = Camera.CameraInfo.CAMERA_FACING_BACK;
            if (useFrontCamera) {
              cameraId = Camera.CameraInfo.CAMERA_FACING_FRONT;
            }
            if (cameraInfo.facing == cameraId) {
              cameraFound = true;
              try {
                camera = Camera.open(cameraIndex);
                trace += ", cameraIndex: " + cameraIndex;
                // The mounting orientation is kept for computeDisplayOrientation and
                // computeScreenshotRotation.
                cameraOrientation = cameraInfo.orientation;
              } catch (RuntimeException e) {
                Log.e(LOG_TAG, e.getMessage(), e);
                e.printStackTrace();
                StackTraceElement traceElements[] = e.getStackTrace();
                ErrorOccurred("openCamera(1)", trace, e.getMessage(), stackTraceToString(traceElements));
              }
            }
          }
      }
      // Without a camera facing the requested way nothing was opened or reported above.
      if (!cameraFound) {
        ErrorOccurred("openCamera(3)", trace, "No camera found", "");
      }
    } catch (Exception e) {
      Log.e(LOG_TAG, e.getMessage(), e);
      e.printStackTrace();
      StackTraceElement traceElements[] = e.getStackTrace();
      ErrorOccurred("openCamera(2)", trace, e.getMessage(), stackTraceToString(traceElements));
    }
  }

  /**
   * Releases the camera.
   */
  private void releaseCamera() {
    Log.v(LOG_TAG, "releaseCamera");
    trace += ", releaseCamera";
    // Release is skipped when no camera is open, so calling this twice is harmless.
    if (camera != null) {
      camera.release();
      camera = null;
    }
  }

  /**
   * Set the rotation and display orientation and start the preview.
   */
  private boolean startPreview() {
    try {
      Log.v(LOG_TAG, "startPreview");
      trace += ", startPreview";
      int rotationDegrees = getDisplayRotation();
      int orientation = computeDisplayOrientation(rotationDegrees);
      int rot = computeScreenshotRotation(rotationDegrees);
      Camera.Parameters parameters = camera.getParameters();
      parameters.setRotation(rot);
      camera.setParameters(parameters);
      camera.setDisplayOrientation(orientation);
      camera.startPreview();
      Log.v(LOG_TAG, "preview started");
      trace += ", preview started";
      return true;
    } catch (Exception e) {
      Log.e(LOG_TAG, "Error setting camera preview: " + e.getMessage(), e);
      e.printStackTrace();
      StackTraceElement traceElements[] = e.getStackTrace();
      ErrorOccurred("startPreview", trace, e.getMessage(), stackTraceToString(traceElements));
      return false;
    }
  }

  private int getDisplayRotation() {
    int degrees = 0;
    trace += ", getDegrees";
    WindowManager windowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
    int rotation = windowManager.getDefaultDisplay().getRotation();
    // An unknown rotation value leaves degrees at 0.
    switch (rotation) {
      case Surface.ROTATION_0: degrees = 0; break;
      case Surface.ROTATION_90: degrees = 90; break;
      case Surface.ROTATION_180: degrees = 180; break;
      case Surface.ROTATION_270: degrees = 270; break;
    }
    return degrees;
  }

  private int computeDisplayOrientation(int rotationDegrees) {
    // Calculate orientation
    int orientation;
    if (useFrontCamera) {
      // Front-camera display orientation mirrors the preview. For example, with a sensor mounted
      // at 270 and the screen rotated 90, (360 - 360 % 360) % 360 = 0. The outer % 360 turns a
      // result of 360 into 0.
      orientation = (360 - (cameraOrientation + rotationDegrees) % 360) % 360;
    } else {
      // Adding 360 keeps the result non-negative, because Java's % keeps the sign of the dividend.
      // For example, with the sensor at 90 and the screen at 270, (90 - 270 + 360) % 360 = 180.
      orientation = (cameraOrientation - rotationDegrees + 360 ) % 360;
    }
    Log.v(LOG_TAG, "rotation cam / phone = displayRotation: " + cameraOrientation + " / " + rotationDegrees
            + " = " + orientation);
    trace += ", rotation cam / phone = displayRotation: " + cameraOrientation + " / " + rotationDegrees
            + " = " + orientation;
    return orientation;
  }

  private int computeScreenshotRotation(int rotationDegrees) {
    // Calculate screenshot rotation
    int screenshotRotation;
    if (useFrontCamera) {
      // The front camera adds the screen rotation instead of subtracting it. For example, with the
      // sensor at 270 and the screen at 90, (270 + 90 + 360) % 360 = 0, which is passed to
      // setRotation for the saved JPEG.
      screenshotRotation = (cameraOrientation + rotationDegrees + 360) % 360;

    } else { // back-facing
      // For the back camera this equals the display orientation. For example, with the sensor at
      // 90 and the screen at 0, the result is 90.
      screenshotRotation = (cameraOrientation - rotationDegrees + 360) % 360;
    }
    Log.v(LOG_TAG, "screenshot rotation: " + cameraOrientation + " / " + rotationDegrees
            + " = " + screenshotRotation);
    trace += ", screenshot rotation: " + cameraOrientation + " / " + rotationDegrees
            + " = " + screenshotRotation;
    return screenshotRotation;
  }

  private boolean hasFlash() {
    return context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_CAMERA_FLASH);
  }


  /**
   * Resolve an App Inventor file name to an absolute file name.
   *
   * @param fileName file name, either <tt>file://</tt>, <tt>//</tt>, or SD card path
   * @return absolute file name
   */
  private String resolveFileName(String fileName) {
    File root = Environment.getExternalStorageDirectory();
    String filePath;
    if (fileName.startsWith("file:///")) {
      filePath = fileName.substring(7); // Strip out "file://" leaving an absolute filename.
    } else if (fileName.startsWith("//")) {
      // //<something> => /sdcard/AppInventor/assets/<something>
      String internalPath = fileName.substring(2);
      // Only inside the companion is "//name" mapped under AppInventor/assets on external storage.
      // Otherwise the text after "//" is used as given.
      if (isRepl) {
        filePath = Environment.getExternalStorageDirectory().getPath()
                + "/AppInventor/assets/" + internalPath;
      } else {
        filePath = internalPath;
      }
    } else if (fileName.startsWith("/")) {
      // For example, with root "/storage/emulated/0", "/Pictures/picture.jpg" becomes
      // "/storage/emulated/0/Pictures/picture.jpg". A name that already starts with the root is
      // kept.
      if (!fileName.startsWith(root.toString())) {
        filePath = root + fileName;
      } else {
        filePath = fileName;
      }
    } else {
      // A relative path is resolved against the external storage root.
      filePath = root + File.separator + fileName;
    }
    Log.v(LOG_TAG, "completeFileName= " + filePath);
    trace += ", completeFileName= " + filePath;
    return filePath;
  }

  /**
   * Converts the stack trace in the array to a string.
   *
   * @param traceElements stack trace - result of a call to Exception.getStackTrace()
   * @return the stack trace as a string
   */
  private static String stackTraceToString(StackTraceElement traceElements[]) {
    // A null array gives an empty string rather than an exception.
    if (traceElements == null) {
      return "";
    }
    StringBuilder sb = new StringBuilder();
    for (StackTraceElement element : traceElements) {
      sb.append(element.toString()).append("\n");
    }
    return sb.toString();
  }

  /**
   * Used by the picture callback.
   */
  private static Bitmap decodeBitmap(byte[] data)  {
    BitmapFactory.Options options = new BitmapFactory.Options();
    options.inDither = false;                     //Disable Dithering mode
    options.inPurgeable = true;                   //Tell to gc that whether it needs free memory, the Bitmap can be cleared
    options.inInputShareable = true;              //Which kind of reference will be used to recover the Bitmap data after being clear, when it will be used in the future
    // This is a reusable 32 KB scratch buffer for decoding.
    options.inTempStorage = new byte[32 * 1024];

    Bitmap bitmap = null;
    // Null data gives a null bitmap.
    if (data != null) {
      // convert byte array into bitmap
        bitmap = BitmapFactory.decodeByteArray(data, 0, data.length, options);
    }
    return bitmap;
  }

  private Camera.PictureCallback pictureCallback = new Camera.PictureCallback() {
    @Override
    public void onPictureTaken(byte[] data, Camera cam) {
      Log.d(LOG_TAG, "onPictureTaken");
      trace += ", onPictureTaken";
      try {
        Bitmap bitmap = decodeBitmap(data); // Bitmap handling

        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        // compress.JPEG indicates that the image will be stored in jpeg format. Quality needs to be within [0..100]
        bitmap.compress(Bitmap.CompressFormat.JPEG, quality, baos);

        // The directory to create is the parent folder of the file to save.
        String completeFileName = resolveFileName(fileName);

        // File name, e.g.
        // /storage/emulated/0/Pictures/picture.jpg -->
        //   path: /storage/emulated/0/Pictures
        String storageDir = completeFileName.substring(0, completeFileName.lastIndexOf("/"));

        File dirIfNotExisting = new File(storageDir);
        if (!dirIfNotExisting.exists()) {
          dirIfNotExisting.mkdirs();
        }
        // create file
        try (FileOutputStream fos = new FileOutputStream(completeFileName)) {
          fos.write(baos.toByteArray());
        }

        // The width and height reported here are the ones read back from the camera in
        // prepareAndTakePicture.
        AfterPicture(completeFileName, width, height, quality, trace);

      } catch (Exception e) {
        Log.e(LOG_TAG, e.getMessage(), e);
        e.printStackTrace();
        StackTraceElement traceElements[] = e.getStackTrace();
        ErrorOccurred("PictureCallback", trace, e.getMessage(), stackTraceToString(traceElements));
      }
      // The preview is stopped and the camera released after both a successful save and a failed
      // one.
      cam.stopPreview();
      cam.release();
    }
  };

  /**
   * The picture is taken whatever the value of success is, so a failed focus still produces a
   * picture.
   */
  private Camera.AutoFocusCallback autoFocusCallback = new Camera.AutoFocusCallback() {
    // Take the picture once focusing has finished.
    public void onAutoFocus(boolean success, Camera c) {
      Log.d(LOG_TAG, "onAutoFocus");
      trace += ", onAutoFocus";
      takePictureNow();
    }
  };

  /**
   * flatten() returns all camera parameters as one string of key=value pairs separated by
   * semicolons.
   */
  public String Parameters() {
    openCamera();
    if (camera == null) {
      return "";
    }
    Camera.Parameters parameters = camera.getParameters();
    return parameters.flatten();
  }

  public int ExposureCompensation() {
    return exposureCompensation;
  }
  public void ExposureCompensation(int exposureCompensation) {
    this.exposureCompensation = exposureCompensation;
  }
  private Camera.Parameters applyExposureCompensation(Camera.Parameters parameters) {
    int max = parameters.getMaxExposureCompensation();
    int min = parameters.getMinExposureCompensation();

    // Only values within the supported range are applied.
    if ((exposureCompensation >= min) && (exposureCompensation <= max)) {
      Log.d(LOG_TAG, "setExposureCompensation: " + exposureCompensation);
      trace += ", setExposureCompensation: " + exposureCompensation;
      parameters.setExposureCompensation(exposureCompensation);
    } else {
      Log.d(LOG_TAG, "setExposureCompensation: " + exposureCompensation + " is not valid, ignored");
      trace += ", setExposureCompensation: " + exposureCompensation + " is not valid, ignored";
    }
    return parameters;
  }
  /**
   * This opens the camera just to read the range. The same applies to ExposureCompensationMax.
   */
  public int ExposureCompensationMin() {
    openCamera();
    if (camera == null) {
      return 0;
    }
    Camera.Parameters parameters = camera.getParameters();
    return parameters.getMinExposureCompensation();
  }
  public int ExposureCompensationMax() {
    openCamera();
    if (camera == null) {
      return 0;
    }
    Camera.Parameters parameters = camera.getParameters();
    return parameters.getMaxExposureCompensation();
  }

  public  Object SupportedWhiteBalance() {
    Log.d(LOG_TAG, "SupportedWhiteBalance");
    trace = "SupportedWhiteBalance";
    openCamera(); // camera
    if (camera == null) {
      return new ArrayList<String>();
    }
    Camera.Parameters parameters = camera.getParameters();
    // transform the parameters object to a list.
    List<String> fmList = new ArrayList<String>();
    try {
      List<String> modes = parameters.getSupportedWhiteBalance();
      for (Iterator<String> iterator = modes.iterator(); iterator.hasNext(); ) {
        String s = iterator.next();
        fmList.add(s);
      }
    } catch (Exception e) {
      Log.e(LOG_TAG, e.getMessage(), e);
      e.printStackTrace();
      StackTraceElement traceElements[] = e.getStackTrace();
      ErrorOccurred("SupportedWhiteBalance", trace, e.getMessage(), stackTraceToString(traceElements));
      return fmList;
    }
    return fmList;
  }
  public String WhiteBalance() {
    return whiteBalance;
  }
  public void WhiteBalance(String whiteBalance) {
    this.whiteBalance = whiteBalance;
  }
  private Camera.Parameters applyWhiteBalance(Camera.Parameters parameters) {
    // Only a supported white balance is applied.
    if (parameters.getSupportedWhiteBalance().contains(whiteBalance)) {
      Log.v(LOG_TAG, "setWhiteBalance: " + whiteBalance);
      trace += ", setWhiteBalance:  " + whiteBalance;
      parameters.setWhiteBalance(whiteBalance);
    }
    return parameters;
  }

}
