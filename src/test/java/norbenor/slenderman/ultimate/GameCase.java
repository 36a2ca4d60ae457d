package norbenor.slenderman.ultimate;

import static org.robolectric.Shadows.shadowOf;

import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.ViewGroup;

import java.lang.reflect.Field;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowSoundPool;

/** Launches Run and plays the GL thread's and the touch screen's part, as the start does. */
@RunWith(RobolectricTestRunner.class)
public abstract class GameCase {

	ActivityController<Run> controller;
	Run run;
	Lesson07 view;
	Cube cube;
	GLStandIn gl = new GLStandIn();
	float w, h, grid;

	@Before
	public void launch() throws Exception {
		// Run keeps the game in static fields, which outlive the activity between tests.
		Run.time_of_day = Run.cheat_flashlight = Run.cheat_run = Run.grass = 0;
		Run.difficulty = Run.sound_volume = Run.which_enemy = 0;
		Run.flashlight = 1;
		Lesson07.update_text = Lesson07.which_message = 0;
		controller = Robolectric.buildActivity(Run.class).setup();
		attach();
	}

	void attach() throws Exception {
		run = controller.get();
		view = (Lesson07) ((ViewGroup) run.findViewById(android.R.id.content)).getChildAt(0);
		Field field = Lesson07.class.getDeclaredField("cube");
		field.setAccessible(true);
		cube = (Cube) field.get(view);
		view.onSurfaceCreated(gl.gl, null);
		w = view.getWidth();
		h = view.getHeight();
		view.onSurfaceChanged(gl.gl, (int) w, (int) h);
		grid = view.grid_size;
	}

	void frame() {
		gl.calls.clear();
		view.onDrawFrame(gl.gl);
	}

	/** Frames with the 25 ms movement timer run out before each. */
	void steps(int count) {
		for (int i = 0; i < count; i++) {
			view.gametimer[20] = 0;
			frame();
		}
	}

	void touch(int action, float x, float y) {
		long now = SystemClock.uptimeMillis();
		view.dispatchTouchEvent(MotionEvent.obtain(now, now, action, x, y, 0));
	}

	void tap(float x, float y) {
		touch(MotionEvent.ACTION_DOWN, x, y);
		touch(MotionEvent.ACTION_UP, x, y);
	}

	/** A tap in the title's and options' 512 x 512 layout. */
	void tap512(float x, float y) {
		tap(x * w / 512, y * h / 512);
	}

	void start() {
		tap512(88, 212);
	}

	/** Puts the player at the offset (dx, dz) from the origin of cell (x, y), at rest, and draws a frame there. */
	void place(int x, int y, float dx, float dz) {
		Run.xpos = x * grid + dx;
		Run.zpos = y * grid + dz;
		touch(MotionEvent.ACTION_UP, 0, 0);
		frame();
	}

	/** Lets Run's one-second tick run. */
	void tick() throws InterruptedException {
		Thread.sleep(1100);
		ShadowLooper.idleMainLooper();
	}

	ShadowSoundPool sounds() {
		return shadowOf(Run.soundPool);
	}

	boolean bound(int texture) {
		return gl.calls.contains("glBindTexture [3553, " + cube.textures[texture] + "]");
	}
}
