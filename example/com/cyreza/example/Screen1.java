// The start: plays an App Inventor app that uses TaifunCamera, on the stand-ins, under Robolectric.
// Run it with: mvn -q -Pexample test -DFileName=file:///tmp/picture.jpg -DWidth=1920 -DHeight=1080
package com.cyreza.example;

import static org.robolectric.Shadows.shadowOf;

import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.hardware.Camera;
import android.os.Looper;
import com.cyreza.TaifunCamera;
import com.google.appinventor.components.runtime.Component;
import com.google.appinventor.components.runtime.Form;
import java.io.File;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class Screen1 {

  /** The app's screen: its event handlers print each event of the camera. */
  public static class AppScreen extends Form {
    /**
     * Names of received events in arrival order; run polls it until it is non-empty, and a
     * CopyOnWriteArrayList lets an addition from any thread be seen by that loop.
     */
    final List<String> events = new CopyOnWriteArrayList<>();

    @Override
    public boolean dispatchEvent(Component component, String eventName, Object[] args) {
      System.out.println(eventName + ": " + Arrays.toString(args));
      // For AfterPicture, args[0] is the saved file's path; reading the file back makes the
      // printed byte count and width by height those actually written, not those requested.
      if (eventName.equals("AfterPicture")) {
        File file = new File((String) args[0]);
        Bitmap picture = BitmapFactory.decodeFile(file.getPath());
        System.out.println("saved: " + file.length() + " bytes, "
            + picture.getWidth() + "x" + picture.getHeight());
      }
      // Added only after printing, so run's wait cannot end before an AfterPicture has been
      // reported.
      events.add(eventName);
      return true;
    }
  }

  @Test
  public void run() throws InterruptedException {
    // setup() creates, starts and resumes the activity, so the Form is live before the component
    // is built on it.
    AppScreen screen = Robolectric.buildActivity(AppScreen.class).setup().get();
    // Robolectric's package manager reports no features until they are set.
    shadowOf(screen.getPackageManager()).setSystemFeature(PackageManager.FEATURE_CAMERA, true);
    shadowOf(screen.getPackageManager()).setSystemFeature(PackageManager.FEATURE_CAMERA_FLASH, true);
    // Index 0 is the back camera with orientation 90, index 1 the front one with 270.
    addCamera(0, Camera.CameraInfo.CAMERA_FACING_BACK, 90);
    addCamera(1, Camera.CameraInfo.CAMERA_FACING_FRONT, 270);
    TaifunCamera camera = new TaifunCamera(screen);

    String value;
    // Each setting is applied only when its -D property is given, else the component's default
    // stays; a non-numeric value for an int setting throws NumberFormatException and ends the run.
    if ((value = System.getProperty("UseFrontCamera")) != null) camera.UseFrontCamera(Boolean.parseBoolean(value));
    if ((value = System.getProperty("FileName")) != null) camera.FileName(value);
    if ((value = System.getProperty("Quality")) != null) camera.Quality(Integer.parseInt(value));
    if ((value = System.getProperty("Width")) != null) camera.Width(Integer.parseInt(value));
    if ((value = System.getProperty("Height")) != null) camera.Height(Integer.parseInt(value));
    if ((value = System.getProperty("FocusMode")) != null) camera.FocusMode(value);
    if ((value = System.getProperty("FlashMode")) != null) camera.FlashMode(value);
    if ((value = System.getProperty("WhiteBalance")) != null) camera.WhiteBalance(value);
    if ((value = System.getProperty("ExposureCompensation")) != null) camera.ExposureCompensation(Integer.parseInt(value));
    if ((value = System.getProperty("SuppressWarnings")) != null) camera.SuppressWarnings(Boolean.parseBoolean(value));

    System.out.println("SupportedPictureSizes: " + camera.SupportedPictureSizes());
    System.out.println("SupportedFocusModes: " + camera.SupportedFocusModes());
    System.out.println("SupportedFlashModes: " + camera.SupportedFlashModes());
    System.out.println("SupportedWhiteBalance: " + camera.SupportedWhiteBalance());
    System.out.println("ExposureCompensationMin: " + camera.ExposureCompensationMin());
    System.out.println("ExposureCompensationMax: " + camera.ExposureCompensationMax());
    System.out.println("Parameters: " + camera.Parameters());

    // taps defaults to 1; later taps can come while the first picture is still in progress and are
    // then refused, with a toast unless SuppressWarnings is true.
    int taps = Integer.parseInt(System.getProperty("taps", "1"));
    for (int tap = 0; tap < taps; tap++) {
      // Counting toasts before each tap means only a toast raised by that tap is printed.
      int toasts = ShadowToast.shownToastCount();
      camera.TakePicture();
      System.out.println("ReadyToTakePicture: " + camera.ReadyToTakePicture());
      if (ShadowToast.shownToastCount() > toasts) {
        System.out.println("toast: " + ShadowToast.getTextOfLatestToast());
      }
    }

    // Waits up to 10000 ms in 10 ms steps, each round running the tasks queued on the main looper;
    // it stops at the first event, so with several taps only the first is awaited.
    for (int waited = 0; waited < 10000 && screen.events.isEmpty(); waited += 10) {
      shadowOf(Looper.getMainLooper()).idle();
      Thread.sleep(10);
    }
    if (screen.events.isEmpty()) {
      throw new AssertionError("no AfterPicture or ErrorOccurred within 10 seconds");
    }
  }

  /**
   * Registers the CameraInfo with Robolectric's ShadowCamera at that index, so
   * Camera.getCameraInfo reports it.
   */
  private static void addCamera(int index, int facing, int orientation) {
    Camera.CameraInfo info = new Camera.CameraInfo();
    info.facing = facing;
    info.orientation = orientation;
    ShadowCamera.addCameraInfo(index, info);
  }
}
