// The start: launches Run under Robolectric and plays the device's part, which Robolectric does
// not run: the GL thread (onSurfaceCreated, onSurfaceChanged, then a frame every 16 ms, with the
// GL stand-in) and the touch screen (each "x,y" of -Dtaps pressed for about a second of frames,
// then released). It prints the screen shown and the round's state after loading and after each
// tap. Run it with: mvn -q test -Dtest=Start -Dtaps="60,200"
package norbenor.slenderman.ultimate;

import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class Start {

	Run run;
	Lesson07 view;
	GLStandIn gl = new GLStandIn();

	@Test
	public void start() throws InterruptedException {
		run = Robolectric.buildActivity(Run.class).setup().get();
		view = (Lesson07) ((ViewGroup) run.findViewById(android.R.id.content)).getChildAt(0);
		view.onSurfaceCreated(gl.gl, null);
		view.onSurfaceChanged(gl.gl, view.getWidth(), view.getHeight());
		frames(1100);
		show("loaded on a " + view.getWidth() + "x" + view.getHeight() + " view");
		for (String tap : System.getProperty("taps", "").trim().split("\\s+")) {
			if (tap.isEmpty()) continue;
			String []xy = tap.split(",");
			touch(MotionEvent.ACTION_DOWN, Float.parseFloat(xy[0]), Float.parseFloat(xy[1]));
			frames(1000);
			touch(MotionEvent.ACTION_UP, Float.parseFloat(xy[0]), Float.parseFloat(xy[1]));
			frames(100);
			show("tap " + tap);
		}
	}

	void touch(int action, float x, float y) {
		long now = SystemClock.uptimeMillis();
		view.dispatchTouchEvent(MotionEvent.obtain(now, now, action, x, y, 0));
	}

	void frames(long ms) throws InterruptedException {
		long end = System.currentTimeMillis() + ms;
		while (System.currentTimeMillis() < end) {
			view.onDrawFrame(gl.gl);
			gl.calls.clear();
			ShadowLooper.idleMainLooper();
			Thread.sleep(16);
		}
	}

	void show(String when) {
		System.out.println(when + ": screen " + Run.play_mode
				+ ", logo " + (Run.logo.getVisibility() == View.VISIBLE ? "visible" : "hidden")
				+ ", message \"" + Run.text.getText() + "\""
				+ ", position " + Run.xpos + " " + Run.ypos + " " + Run.zpos + ", heading " + Run.yrot
				+ ", pages " + Run.items + ", health " + Run.health_bar
				+ ", run bar " + Run.running_bar + ", flashlight bar " + Run.flashlight_bar);
	}
}
