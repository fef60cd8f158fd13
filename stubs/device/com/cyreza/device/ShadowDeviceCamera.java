// Stands in for the phone's camera hardware: a Robolectric shadow of android.hardware.Camera that
// reports a device profile of settings, focuses at once and takes one-colour JPEG pictures.
package com.cyreza.device;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.hardware.Camera;
import android.os.Handler;
import android.os.Looper;
import java.io.ByteArrayOutputStream;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

@Implements(Camera.class)
public class ShadowDeviceCamera extends ShadowCamera {
  /** The settings a camera reports when it is opened, flattened as Camera.Parameters does. */
  public static final String PROFILE = "picture-size=1280x720"
      + ";picture-size-values=4000x3000,3264x2448,2592x1944,1920x1080,1600x1200,1280x720,640x480"
      + ";picture-format=jpeg;rotation=0"
      + ";focus-mode=auto;focus-mode-values=auto,fixed,infinity,macro,continuous-picture"
      + ";flash-mode=off;flash-mode-values=auto,on,off"
      + ";whitebalance=auto;whitebalance-values=auto,incandescent,fluorescent,daylight,cloudy-daylight"
      + ";exposure-compensation=0;min-exposure-compensation=-4;max-exposure-compensation=4"
      + ";exposure-compensation-step=0.5";

  @RealObject private Camera camera;
  private String settings = PROFILE;
  // Like a camera opened on a thread without a looper, callbacks arrive on the main looper.
  private final Handler callbacks = new Handler(Looper.getMainLooper());

  @Implementation
  @Override
  protected Camera.Parameters getParameters() {
    Camera.Parameters parameters = ReflectionHelpers.callConstructor(
        Camera.Parameters.class, ClassParameter.from(Camera.class, camera));
    parameters.unflatten(settings);
    return parameters;
  }

  @Implementation
  @Override
  protected void setParameters(Camera.Parameters parameters) {
    // Stores any values unchecked, unlike android.hardware.Camera, which throws RuntimeException
    // for unsupported ones.
    settings = parameters.flatten();
  }

  @Implementation
  @Override
  protected void autoFocus(Camera.AutoFocusCallback callback) {
    // Always reports success, where a real camera reports false when focusing fails.
    callbacks.post(() -> callback.onAutoFocus(true, camera));
  }

  @Implementation
  @Override
  protected void takePicture(Camera.ShutterCallback shutter, Camera.PictureCallback raw,
      Camera.PictureCallback jpeg) {
    Camera.Size size = getParameters().getPictureSize();
    Bitmap bitmap = Bitmap.createBitmap(size.width, size.height, Bitmap.Config.ARGB_8888);
    bitmap.eraseColor(Color.rgb(40, 120, 200));
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
    // Only the jpeg callback runs, at quality 90 whatever jpeg-quality says; a real camera also
    // calls the shutter and raw callbacks when given.
    callbacks.post(() -> jpeg.onPictureTaken(out.toByteArray(), camera));
  }
}
