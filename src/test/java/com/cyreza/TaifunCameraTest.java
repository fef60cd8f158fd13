/*
 * Drives TaifunCamera on a Robolectric phone whose camera is ShadowDeviceCamera, checking the
 * settings it reads from the camera profile and the pictures it saves. setUp clears the shared
 * event list and builds a camera on a Screen with a back and a front camera. Tests then call
 * TakePicture and wait in awaitEvent, which idles the main looper until a Screen or
 * CompanionScreen records an AfterPicture or ErrorOccurred. Events are consumed oldest first, so
 * each wait must name the next event expected.
 */
package com.cyreza;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.hardware.Camera;
import android.os.Environment;
import android.os.Looper;
import android.view.Surface;
import com.cyreza.device.ShadowDeviceCamera;
import com.google.appinventor.components.runtime.Component;
import com.google.appinventor.components.runtime.Form;
import com.google.appinventor.components.runtime.ReplForm;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowDisplay;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class TaifunCameraTest {
  // Each event the screens receive: its name followed by its arguments.
  static final List<Object[]> events = new CopyOnWriteArrayList<>();

  public static class Screen extends Form {
    @Override
    public boolean dispatchEvent(Component component, String eventName, Object[] args) {
      return record(eventName, args);
    }
  }

  public static class CompanionScreen extends ReplForm {
    @Override
    public boolean dispatchEvent(Component component, String eventName, Object[] args) {
      return record(eventName, args);
    }
  }

  /**
   * Flattens an event into one array, name first: an AfterPicture becomes [AfterPicture, path,
   * width, height, quality, trace], the layout the tests index into. Always returns true, so every
   * event counts as handled.
   */
  static boolean record(String eventName, Object[] args) {
    Object[] event = new Object[args.length + 1];
    event[0] = eventName;
    System.arraycopy(args, 0, event, 1, args.length);
    events.add(event);
    return true;
  }

  /**
   * A fresh directory per test, deleted afterwards, for files written outside external storage.
   */
  @Rule public TemporaryFolder folder = new TemporaryFolder();
  private TaifunCamera camera;
  /**
   * External storage path, under which relative and short file names are expected to resolve.
   */
  private final String root = Environment.getExternalStorageDirectory().getPath();

  @Before
  public void setUp() {
    // Events are static and shared by all tests, so leftovers would satisfy the next awaitEvent.
    events.clear();
    // Every test starts on a phone with a flash; the flash test builds its own without one.
    camera = new TaifunCamera(phone(Screen.class, true));
  }

  /** Builds the screen on a phone with a back camera at index 0 and a front camera at index 1. */
  private Form phone(Class<? extends Form> screenClass, boolean flash) {
    Form screen = Robolectric.buildActivity(screenClass).setup().get();
    shadowOf(screen.getPackageManager()).setSystemFeature(PackageManager.FEATURE_CAMERA, true);
    // With flash false, FEATURE_CAMERA_FLASH stays off, which the flash test uses to show that no
    // flash mode is then set.
    shadowOf(screen.getPackageManager()).setSystemFeature(PackageManager.FEATURE_CAMERA_FLASH, flash);
    addCamera(0, Camera.CameraInfo.CAMERA_FACING_BACK, 90);
    addCamera(1, Camera.CameraInfo.CAMERA_FACING_FRONT, 270);
    return screen;
  }

  private static void addCamera(int index, int facing, int orientation) {
    Camera.CameraInfo info = new Camera.CameraInfo();
    info.facing = facing;
    info.orientation = orientation;
    ShadowCamera.addCameraInfo(index, info);
  }

  /**
   * Polls up to 10 s in 10 ms steps, idling the main looper where ShadowDeviceCamera posts its
   * callbacks. It removes the oldest event and fails, printing the whole event, if its name
   * differs, so events must be awaited in the order raised.
   */
  private Object[] awaitEvent(String eventName) throws InterruptedException {
    for (int waited = 0; waited < 10000 && events.isEmpty(); waited += 10) {
      shadowOf(Looper.getMainLooper()).idle();
      Thread.sleep(10);
    }
    assertFalse("no event within 10 seconds", events.isEmpty());
    Object[] event = events.remove(0);
    assertEquals(Arrays.toString(event), eventName, event[0]);
    return event;
  }

  /**
   * Starts a picture and returns its AfterPicture; an ErrorOccurred instead fails the calling
   * test.
   */
  private Object[] takePicture() throws InterruptedException {
    camera.TakePicture();
    return awaitEvent("AfterPicture");
  }

  /**
   * Index 5 is the last AfterPicture argument, a text trace of the camera settings used, which the
   * tests search for fixed substrings.
   */
  private static String trace(Object[] afterPicture) {
    return (String) afterPicture[5];
  }

  @Test
  public void takePictureSavesTheFirstSizeThatFits() throws Exception {
    String path = folder.getRoot() + "/new/a.jpg";
    camera.FileName("file://" + path);
    camera.Width(2000);
    camera.Height(1500);
    Object[] event = takePicture();
    assertEquals(Arrays.asList("AfterPicture", path, 1920, 1080, 80),
        Arrays.asList(event).subList(0, 5));
    Bitmap picture = BitmapFactory.decodeFile(path);
    assertEquals(1920, picture.getWidth());
    assertEquals(1080, picture.getHeight());
    assertTrue(camera.ReadyToTakePicture());
  }

  @Test
  public void aSecondPictureIsRefusedWhileOneIsTaken() throws Exception {
    // Both calls come before the main looper runs, so the first picture is still in progress when
    // the second is refused; only one AfterPicture follows.
    camera.TakePicture();
    camera.TakePicture();
    assertFalse(camera.ReadyToTakePicture());
    assertEquals("Taking picture already in progress.", ShadowToast.getTextOfLatestToast());
    awaitEvent("AfterPicture");
    assertTrue(events.isEmpty());

    // With SuppressWarnings the refusal shows no toast.
    ShadowToast.reset();
    camera.SuppressWarnings(true);
    camera.TakePicture();
    camera.TakePicture();
    assertNull(ShadowToast.getTextOfLatestToast());
    awaitEvent("AfterPicture");
  }

  @Test
  public void supportedPictureSizes() {
    // The same sizes, in the same order, as picture-size-values in ShadowDeviceCamera.PROFILE.
    assertEquals(Arrays.asList("4000x3000", "3264x2448", "2592x1944", "1920x1080", "1600x1200",
        "1280x720", "640x480"), camera.SupportedPictureSizes());
  }

  @Test
  public void supportedFocusModes() {
    assertEquals(Arrays.asList("auto", "fixed", "infinity", "macro", "continuous-picture"),
        camera.SupportedFocusModes());
  }

  @Test
  public void supportedFlashModesAreEmptyForTheFrontCamera() {
    // The shadow gives every camera the same profile, so the empty list for the front camera comes
    // from TaifunCamera itself.
    assertEquals(Arrays.asList("auto", "on", "off"), camera.SupportedFlashModes());
    camera.UseFrontCamera(true);
    assertEquals(Arrays.asList(), camera.SupportedFlashModes());
  }

  @Test
  public void supportedWhiteBalance() {
    assertEquals(Arrays.asList("auto", "incandescent", "fluorescent", "daylight", "cloudy-daylight"),
        camera.SupportedWhiteBalance());
  }

  @Test
  public void exposureCompensationRange() {
    assertEquals(-4, camera.ExposureCompensationMin());
    assertEquals(4, camera.ExposureCompensationMax());
  }

  @Test
  public void parametersAreTheCameraSettings() {
    // Parameters returns the camera's flattened settings; with nothing set, that is the profile
    // unchanged.
    assertEquals(ShadowDeviceCamera.PROFILE, camera.Parameters());
  }

  @Test
  public void anUnwritableFileIsReportedAndTakePictureIsReadyAgain() throws Exception {
    // The file cannot be created under /proc, so saving fails with an ErrorOccurred naming
    // PictureCallback; the camera must then be ready again and able to save to a writable path.
    camera.FileName("file:///proc/none/a.jpg");
    camera.TakePicture();
    Object[] error = awaitEvent("ErrorOccurred");
    assertEquals("PictureCallback", error[1]);
    assertTrue(camera.ReadyToTakePicture());
    camera.FileName("file://" + folder.getRoot() + "/a.jpg");
    takePicture();
  }

  @Test
  public void noCameraFacingTheRequestedWayIsReported() throws Exception {
    // Only a back camera remains, so asking for the front one fails to open; afterwards the
    // queries give no sizes, an empty string and 0.
    ShadowCamera.clearCameraInfo();
    addCamera(0, Camera.CameraInfo.CAMERA_FACING_BACK, 90);
    camera.UseFrontCamera(true);
    camera.TakePicture();
    assertEquals("openCamera(3)", awaitEvent("ErrorOccurred")[1]);
    assertTrue(camera.ReadyToTakePicture());
    assertEquals(Arrays.asList(), camera.SupportedPictureSizes());
    assertEquals("", camera.Parameters());
    assertEquals(0, camera.ExposureCompensationMax());
  }

  @Test
  public void theCurrentSizeStaysWhenNoneFitsOrALimitIsZero() throws Exception {
    // No size is at most 400 high (the smallest is 640x480), so the profile's current 1280x720 is
    // kept; a limit of 0 also keeps it, though 1920x1080 would fit a height of 1080.
    camera.Width(1000);
    camera.Height(400);
    assertEquals(Arrays.asList(1280, 720), Arrays.asList(takePicture()).subList(2, 4));
    camera.Width(0);
    camera.Height(1080);
    assertEquals(Arrays.asList(1280, 720), Arrays.asList(takePicture()).subList(2, 4));
  }

  @Test
  public void focusModeFallsBackToAutoAndOnlyAutofocusModesFocus() throws Exception {
    // edof is not among the supported focus modes, so auto is used and FocusMode reads back as
    // auto; fixed is supported but is not an autofocus mode, so no onAutoFocus appears.
    camera.FocusMode("edof");
    assertTrue(trace(takePicture()).contains("autoFocusModeUsed: auto, "));
    assertEquals("auto", camera.FocusMode());

    camera.FocusMode("fixed");
    String trace = trace(takePicture());
    assertTrue(trace.contains("autoFocusModeUsed: fixed, "));
    assertFalse(trace.contains("onAutoFocus"));
  }

  @Test
  public void flashModeIsAppliedOnlyForTheBackCameraOfAPhoneWithAFlash() throws Exception {
    // torch is not in auto, on, off, so FLASH_MODE_AUTO is set and FlashMode reads back as auto.
    // For the front camera FlashMode keeps torch, and neither it nor a phone without
    // FEATURE_CAMERA_FLASH sets any flash mode.
    camera.FlashMode("on");
    assertTrue(trace(takePicture()).contains("setFlashMode:  on"));
    camera.FlashMode("torch");
    assertTrue(trace(takePicture()).contains("setFlashMode: FLASH_MODE_AUTO"));
    assertEquals("auto", camera.FlashMode());

    camera.FlashMode("torch");
    camera.UseFrontCamera(true);
    assertFalse(trace(takePicture()).contains("setFlashMode"));
    assertEquals("torch", camera.FlashMode());
    camera = new TaifunCamera(phone(Screen.class, false));
    camera.FlashMode("torch");
    assertFalse(trace(takePicture()).contains("setFlashMode"));
  }

  @Test
  public void exposureAndWhiteBalanceOutsideTheCameraAreIgnored() throws Exception {
    // 2 lies within -4 to 4 and daylight is supported, so both are used; 5 and shade are outside
    // the profile, so 0 and auto are used instead.
    camera.ExposureCompensation(2);
    camera.WhiteBalance("daylight");
    String trace = trace(takePicture());
    assertTrue(trace.contains("exposureCompensationUsed: 2, whiteBalanceUsed: daylight"));

    camera.ExposureCompensation(5);
    camera.WhiteBalance("shade");
    trace = trace(takePicture());
    assertTrue(trace.contains("exposureCompensationUsed: 0, whiteBalanceUsed: auto"));
  }

  @Test
  public void fileNameForms() throws Exception {
    // tmp is absolute, so // followed by tmp begins with three slashes and resolves to tmp's own
    // path. A single leading slash, a bare name and a path already under external storage all
    // resolve under root. On the companion screen //d.jpg goes to AppInventor/assets under root.
    String tmp = folder.getRoot().getPath();
    camera.FileName("//" + tmp + "/plain.jpg");
    assertEquals(tmp + "/plain.jpg", takePicture()[1]);
    camera.FileName("/Pictures/a.jpg");
    assertEquals(root + "/Pictures/a.jpg", takePicture()[1]);
    camera.FileName(root + "/b.jpg");
    assertEquals(root + "/b.jpg", takePicture()[1]);
    camera.FileName("c.jpg");
    assertEquals(root + "/c.jpg", takePicture()[1]);

    camera = new TaifunCamera(phone(CompanionScreen.class, true));
    camera.FileName("//d.jpg");
    assertEquals(root + "/AppInventor/assets/d.jpg", takePicture()[1]);
  }

  @Test
  public void qualityAbove100IsKeptAs100() throws Exception {
    // Quality 150 is used and reported as 100.
    camera.Quality(150);
    assertEquals(100, takePicture()[4]);
  }

  @Test
  public void orientationAndRotationFollowTheDisplay() throws Exception {
    // Display rotation 270 is set before the pictures. The traces show orientation 90 for the back
    // camera and 270 for the front, so the extra back camera with orientation 0 is not used; each
    // combines with 270 to give 180.
    shadowOf(ShadowDisplay.getDefaultDisplay()).setRotation(Surface.ROTATION_270);
    // Only the first camera facing the requested way is opened.
    addCamera(2, Camera.CameraInfo.CAMERA_FACING_BACK, 0);
    String trace = trace(takePicture());
    assertTrue(trace.contains("displayRotation: 90 / 270 = 180, screenshot rotation: 90 / 270 = 180"));
    camera.UseFrontCamera(true);
    trace = trace(takePicture());
    assertTrue(trace.contains("displayRotation: 270 / 270 = 180, screenshot rotation: 270 / 270 = 180"));
  }
}
