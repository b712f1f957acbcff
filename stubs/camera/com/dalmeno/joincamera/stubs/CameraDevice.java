// Stand-in for the camera device under Robolectric: takePicture hands the jpeg callback a real JPEG at the
// picture size set in the camera's parameters, showing a plain light field with a dark red rectangle in its
// left half. As a device does, it keeps its own copy of the parameters it is given and hands out a fresh copy.
// Everything else is Robolectric's ShadowCamera.
package com.dalmeno.joincamera.stubs;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.hardware.Camera;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.io.ByteArrayOutputStream;

@Implements(Camera.class)
public class CameraDevice extends ShadowCamera {
	@RealObject
	private Camera camera;

	@Implementation
	@Override
	protected Camera.Parameters getParameters() {
		return copy(super.getParameters());
	}

	@Implementation
	@Override
	protected void setParameters(Camera.Parameters parameters) {
		super.setParameters(copy(parameters));
	}

	private Camera.Parameters copy(Camera.Parameters parameters) {
		Camera.Parameters copy = ReflectionHelpers.callConstructor(Camera.Parameters.class,
				ClassParameter.from(Camera.class, camera));
		copy.unflatten(parameters.flatten());
		return copy;
	}

	@Implementation
	@Override
	protected void takePicture(Camera.ShutterCallback shutter, Camera.PictureCallback raw,
			Camera.PictureCallback jpeg) {
		Camera.Size size = getParameters().getPictureSize();
		Bitmap picture = Bitmap.createBitmap(size.width, size.height, Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(picture);
		canvas.drawColor(Color.rgb(230, 230, 210));
		Paint paint = new Paint();
		paint.setColor(Color.rgb(150, 20, 30));
		canvas.drawRect(size.width / 8, size.height / 4, size.width / 2, size.height * 3 / 4, paint);
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		picture.compress(Bitmap.CompressFormat.JPEG, 90, out);
		// This runs at once on the calling thread and never calls shutter or raw. Camera calls
		// back later, calls shutter first, and skips a null jpeg callback, which would throw here.
		jpeg.onPictureTaken(out.toByteArray(), camera);
	}
}
