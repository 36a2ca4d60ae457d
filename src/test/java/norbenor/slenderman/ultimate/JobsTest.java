package norbenor.slenderman.ultimate;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.media.AudioPlaybackConfiguration;
import android.media.SoundPool;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import com.google.android.gms.ads.AdView;

import java.lang.reflect.Field;

import org.junit.Test;
import org.robolectric.annotation.Config;

import www.agathasmaze.com.slenderman.R;

/** One test for each of the game's jobs, numbered as in NOTES.md. */
public class JobsTest extends GameCase {

	@Test
	public void job01_launchShowsTheViewLogoAndAdAndLoadsTheSounds() throws Exception {
		// The view sits at index 0, where GameCase finds it, the logo at 1 and the ad view at 3.
		ViewGroup content = run.findViewById(android.R.id.content);
		assertSame(Run.logo, content.getChildAt(1));
		assertTrue(content.getChildAt(3) instanceof AdView);
		// Each of the 22 sound ids must be nonzero, so each load returned an id.
		for (int i = 0; i < 22; i++) assertNotEquals(0, Run.sounds[i]);
		assertEquals(1, Run.recalculate_note);
		// While is_it_loading is 1, the one-second tick must leave the logo visible; job02 shows
		// it hidden once loading is done.
		Lesson07.is_it_loading = 1;
		tick();
		assertEquals(View.VISIBLE, Run.logo.getVisibility());
	}

	@Test
	public void job02_loadingReadsTheLevelAndPlacesTheRound() throws Exception {
		tick();
		assertEquals(View.INVISIBLE, Run.logo.getVisibility());
		// A zero texture name or an empty vertex count would mean that slot was never loaded.
		for (int id : new int [] {2, 5, 8, 17, 18, 19, 20, 40, 43, 56, 58, 71}) assertNotEquals(0, cube.textures[id]);
		for (int model : new int [] {1, 6, 9, 14, 18, 25, 28, 31, 32, 49, 51}) assertTrue(cube.vertex_count[model] > 0);
		// Each cell is 3 units wide, so position / grid, cut to an int, gives the map column or
		// row used to index enviro.
		assertEquals(3, grid, 0.001f);
		assertEquals(5, cube.collision_count[6]);
		assertEquals(2, cube.collision_count[14]);
		assertEquals(18, cube.enviro[50][23]);
		assertEquals(7, cube.enviro[(int) (Run.note_x / grid)][(int) (Run.note_z / grid)]);
		int road = cube.enviro[(int) (Run.flash_x / grid)][(int) (Run.flash_z / grid)];
		assertTrue(road >= 1 && road <= 4);
		// The start position is snapped to a whole cell in x: xpos equals its rounded cell number
		// times grid.
		assertEquals(Math.round(Run.xpos / grid) * grid, Run.xpos, 0.001f);
		assertEquals(0, Run.play_mode);
	}

	@Test
	public void job03_titleStartsOptionsAndQuits() {
		// With cheat_run on, starting refills running_bar from 5 to 40.
		Run.cheat_run = 1;
		Run.running_bar = 5;
		start();
		assertEquals(1, Run.play_mode);
		assertEquals(40, Run.running_bar, 0);
		Run.play_mode = 0;
		// In the 512-square layout, (260, 212) opens the options (play_mode 10) and (432, 212)
		// sets quit_now.
		tap512(260, 212);
		assertEquals(10, Run.play_mode);
		Run.play_mode = 0;
		tap512(432, 212);
		assertEquals(1, view.quit_now);
	}

	@Test
	public void job04_optionsSetEachChoiceAndBackReschedulesTheEnemy() {
		// After the options open, three taps in the 512 layout and three in screen fractions each
		// set one of the six values checked below.
		tap512(260, 212);
		tap512(439, 115);
		tap512(333, 183);
		tap512(429, 259);
		tap(w / 4, h * 11 / 16);
		tap(w * 3 / 4, h * 11 / 16);
		tap(w * 3 / 4, h * 13 / 16);
		assertEquals(2, Run.difficulty);
		assertEquals(1, Run.sound_volume);
		assertEquals(2, Run.which_enemy);
		assertEquals(1, Run.time_of_day);
		assertEquals(1, Run.cheat_flashlight);
		assertEquals(1, Run.grass);
		frame();
		// With time_of_day 1 the frame clears to white.
		assertTrue(gl.calls.contains("glClearColor [1.0, 1.0, 1.0, 1.0]"));
		// Counts the glDrawTexfOES calls made after the last bind of texture 71; six are expected.
		int marks = gl.calls.subList(gl.calls.lastIndexOf("glBindTexture [3553, " + cube.textures[71] + "]"), gl.calls.size())
				.stream().filter(call -> call.startsWith("glDrawTexfOES")).toArray().length;
		assertEquals(6, marks);
		// The back button at the bottom centre returns to the title, and because the difficulty
		// changed, global_appearence_time is set to 10; RulesTest shows that an unchanged
		// difficulty keeps the schedule.
		tap(w / 2, h * 15 / 16);
		assertEquals(0, Run.play_mode);
		assertEquals(10, view.global_appearence_time);
	}

	@Test
	public void job05_walkingMovesLooksAndFollowsTheGround() {
		start();
		// The pad square at (96, h - 96) moves toward -z: 0.15 over ten movement steps. ypos 4.83
		// is 5 - 0 - 0.17, ground at height 0.
		place(10, 20, 0, 0);
		touch(MotionEvent.ACTION_DOWN, 96, h - 96);
		steps(10);
		assertEquals(20 * grid - 0.15f, Run.zpos, 0.001f);
		assertEquals(4.83f, Run.ypos, 0.001f);
		assertTrue(view.walking > 0);
		assertTrue(sounds().wasResourcePlayed(R.raw.footsteps_grass));
		touch(MotionEvent.ACTION_UP, 96, h - 96);
		// A drag 50 px left then 300 px down leaves yrot at 340 and xrot at 45.
		touch(MotionEvent.ACTION_DOWN, 350, 100);
		touch(MotionEvent.ACTION_MOVE, 300, 100);
		touch(MotionEvent.ACTION_MOVE, 300, 400);
		assertEquals(340, Run.yrot, 0.001f);
		assertEquals(45, Run.xrot, 0);
		// The offset -0.5 from cell 0 puts x below zero, and the frame wraps it to the far edge,
		// 51 * grid - 0.5.
		place(0, 20, -0.5f, 0);
		assertEquals(51 * grid - 0.5f, Run.xpos, 0.001f);
	}

	@Test
	public void job05_treesBlockTheWayButLetThePlayerSlideAlong() {
		start();
		place(10, 20, 0.25f, 0.75f);
		// Facing 45 degrees the walk heads across the tree's box: z is held above its edge at 0.68
		// while x goes on to 0.356, so a blocked step still slides along the free axis.
		Run.yrot = 45;
		touch(MotionEvent.ACTION_DOWN, 96, h - 96);
		steps(10);
		// The fifth tree's box spans x 0.22..0.38 and z 0.52..0.68 in the cell.
		assertEquals(10 * grid + 0.356f, Run.xpos, 0.001f);
		assertTrue(Run.zpos > 20 * grid + 0.68f);
	}

	@Test
	public void job06_flashlightTogglesDrainsAndIsRefilled() {
		start();
		// The button at (160, h - 96) toggles the light.
		tap(160, h - 96);
		assertEquals(0, Run.flashlight);
		tap(160, h - 96);
		assertEquals(1, Run.flashlight);
		// With 0.5 left in the bar and timer 4 run out, one frame drains it and switches the light
		// off; after that a tap cannot turn it back on.
		Run.flashlight_bar = 0.5f;
		view.gametimer[4] = 0;
		frame();
		assertEquals(0, Run.flashlight);
		tap(160, h - 96);
		assertEquals(0, Run.flashlight);
		// Standing on the flashlight's spot refills the bar to 40 and moves the flashlight to
		// another spot.
		float old_x = Run.flash_x, old_z = Run.flash_z;
		Run.xpos = Run.flash_x;
		Run.zpos = Run.flash_z;
		frame();
		assertEquals(40, Run.flashlight_bar, 0);
		assertTrue(Run.flash_x != old_x || Run.flash_z != old_z);
	}

	@Test
	public void job07_pagesArePickedUpAndTheNinthWins() {
		start();
		// yrot and user_angle are both set to 90; at 0.1 from the page the frame draws texture 45,
		// and on the page itself the page is taken.
		Run.yrot = Run.user_angle = 90;
		Run.xpos = Run.note_x;
		Run.zpos = Run.note_z + 0.1f;
		frame();
		assertTrue(bound(45));
		Run.zpos = Run.note_z;
		frame();
		assertEquals(1, Run.items);
		// Taking a page leaves the map cell under it at 7.
		assertEquals(7, cube.enviro[(int) (Run.note_x / grid)][(int) (Run.note_z / grid)]);
		assertTrue(sounds().wasResourcePlayed(R.raw.paper));
		// With eight pages already held, the ninth sets play_mode 4, then timers 8 and 9 lead to 5
		// and back to the title, with items and user_angle reset.
		Run.items = 8;
		Run.xpos = Run.note_x;
		Run.zpos = Run.note_z;
		frame();
		assertEquals(4, Run.play_mode);
		view.gametimer[8] = 0;
		frame();
		assertEquals(5, Run.play_mode);
		view.gametimer[9] = 0;
		frame();
		assertEquals(0, Run.play_mode);
		assertEquals(0, Run.items);
		assertEquals(0, Run.user_angle, 0);
	}

	@Test
	public void job08_mapUnfoldsShowsTheRoundAndCloses() {
		start();
		Run.user_angle = 90;
		// (224, h - 96) opens the map; the loop draws one frame for every 25 px of width, each
		// with timer 3 run out, before the map's textures are checked.
		tap(224, h - 96);
		assertEquals(3, Run.play_mode);
		for (int i = 0; i * 25 < w; i++) {
			view.gametimer[3] = 0;
			frame();
		}
		view.flash_arrow = 0;
		view.gametimer[14] = 0;
		frame();
		assertTrue(bound(27) && bound(55) && bound(10));
		tap(w / 2, h / 2);
		assertEquals(1, Run.play_mode);
	}

	@Test
	@Config(qualifiers = "w480dp-h640dp")
	public void job09_hudDrawsLightControlsCompassBarsAndPages() {
		// The fixed 480 x 640 dp screen makes the expected draw rectangles and crop values exact.
		// With the light on the HUD binds textures 2 + noise, 7, 40, 8, 41 and 19; with the light
		// off it binds 18 and not 7.
		start();
		Run.items = 3;
		frame();
		assertTrue(bound(2 + view.noise) && bound(7) && bound(40) && bound(8) && bound(41) && bound(19));
		assertTrue(gl.calls.contains("glDrawTexfOES [5.0, 76.0, 0.0, 3.0, 40.0]"));
		assertTrue(gl.calls.contains("glTexParameteriv [3553, 35741, [48, 100, 24, 24], 0]"));
		Run.flashlight = 0;
		frame();
		assertTrue(bound(18));
		assertFalse(bound(7));
	}

	@Test
	public void job10_theEnemyAppearsDrainsHealthAndCatches() {
		start();
		// place makes the enemy's appearance due at 20 to 40; with timer 10 run out it appears
		// within 2 units toward +x and +z.
		place(10, 20, 0, 0);
		assertTrue(Run.appearence_time >= 20 && Run.appearence_time < 40);
		view.gametimer[10] = 0;
		frame();
		assertEquals(1, Run.slender_mode);
		float dx = Run.slender_x - Run.xpos, dz = Run.slender_z - Run.zpos;
		assertTrue(dx > 0 && dz > 0 && dx < 2 && dz < 2);
		// yrot 0 faces -z (see RulesTest's static test), so the heading toward the enemy is
		// atan2(dx, -dz), unlike getangle's.
		Run.yrot = Run.user_angle = (float) Math.toDegrees(Math.atan2(dx, -dz));
		frame();
		assertTrue(Run.health_bar < 40);
		// Stepping three cells away ends slender_mode.
		Run.xpos -= 3 * grid;
		frame();
		assertEquals(0, Run.slender_mode);
		// With which_enemy 2 and the enemy placed on the player, the frame binds texture 58 and
		// sets play_mode 6; timer 11 then leads to 5.
		Run.which_enemy = 2;
		view.gametimer[10] = 0;
		frame();
		Run.slender_x = Run.xpos;
		Run.slender_z = Run.zpos;
		frame();
		assertTrue(bound(58));
		assertEquals(6, Run.play_mode);
		view.gametimer[11] = 0;
		frame();
		assertEquals(5, Run.play_mode);
	}

	@Test
	public void job11_thePhoneRingsAndTheWarehouseAndTruckSpeak() throws Exception {
		start();
		// Walking from these offsets in cells (4, 34), (3, 35) and (3, 34) plays the busy tone,
		// shows message 1 after a tick, clears it on walking back, and sets which_message 3 and
		// then 4.
		place(4, 34, 0.4f, -0.2f);
		touch(MotionEvent.ACTION_DOWN, 96, h - 96);
		steps(20);
		assertTrue(sounds().wasResourcePlayed(R.raw.busy));
		place(3, 35, 0, 0.7f);
		touch(MotionEvent.ACTION_DOWN, 96, h - 96);
		steps(20);
		tick();
		assertEquals(run.message[1], Run.text.getText().toString());
		touch(MotionEvent.ACTION_DOWN, 96, h - 32);
		steps(20);
		tick();
		assertEquals("", Run.text.getText().toString());
		place(3, 34, -0.6f, 0.3f);
		touch(MotionEvent.ACTION_DOWN, 96, h - 96);
		steps(20);
		assertEquals(3, Lesson07.which_message);
		place(3, 34, 0, 0.3f);
		touch(MotionEvent.ACTION_DOWN, 96, h - 96);
		steps(20);
		assertEquals(4, Lesson07.which_message);
	}

	@Test
	public void job12_fourNotesThenRandomSoundsAndTheOwl() {
		start();
		// Four frames with timer 17 run out play the four notes, of which a and d are checked,
		// leaving which_note at 1; timer 18 moves it to 2 and timer 2 plays the owl.
		for (int note = 0; note < 4; note++) {
			view.gametimer[17] = 0;
			frame();
		}
		assertTrue(sounds().wasResourcePlayed(R.raw.note_a) && sounds().wasResourcePlayed(R.raw.note_d));
		assertEquals(1, view.which_note);
		view.gametimer[18] = 0;
		frame();
		assertEquals(2, view.which_note);
		view.gametimer[2] = 0;
		frame();
		assertTrue(sounds().wasResourcePlayed(R.raw.owl));
	}

	@Test
	public void job13_fallingIntoTheRiverEndsTheRoundButTheBridgeHolds() {
		start();
		// Cell (50, 23) keeps the round going, while (50, 22) ends it with play_mode 5.
		place(50, 23, 0, 0);
		assertEquals(1, Run.play_mode);
		place(50, 22, 0, 0);
		assertEquals(5, Run.play_mode);
	}

	@Test
	public void job14_theTitleButtonKeepsTheRound() {
		start();
		Run.items = 3;
		Run.text.setText(run.message[1]);
		// The title button at (224, h - 32) clears the message, and starting again resumes with
		// the same three pages.
		tap(224, h - 32);
		assertEquals(0, Run.play_mode);
		assertEquals("", Run.text.getText().toString());
		start();
		assertEquals(1, Run.play_mode);
		assertEquals(3, Run.items);
	}

	@Test
	public void job15_recreationKeepsTheRound() throws Exception {
		start();
		place(10, 20, 0.3f, 0.2f);
		float x = Run.xpos, z = Run.zpos, page_x = Run.note_x;
		Bundle saved = new Bundle();
		controller.saveInstanceState(saved);
		assertEquals(String.valueOf(x), saved.getString("xpos"));
		controller.pause().stop().destroy();
		// xpos is zeroed before the rebuild, so the restored value must come from the bundle;
		// recalculate_note 0 means the page is kept, not placed again.
		Run.xpos = 0;
		controller = org.robolectric.Robolectric.buildActivity(Run.class).setup(saved);
		attach();
		assertEquals(0, Run.recalculate_note);
		assertEquals(x, Run.xpos, 0);
		assertEquals(z, Run.zpos, 0);
		assertEquals(page_x, Run.note_x, 0);
		assertEquals(1, Run.play_mode);
	}

	@Test
	public void job16_pauseResumeAndDestroyKeepTheRound() throws Exception {
		start();
		// Pausing and resuming keeps the round in play.
		controller.pause().resume();
		frame();
		assertEquals(1, Run.play_mode);
		int ticking = tickThreads();
		controller.pause().stop().destroy();
		assertTrue(run.isDestroyed());
		// Destroy releases the sound pool and ends the one-second tick.
		Field state = SoundPool.class.getSuperclass().getDeclaredField("mState");
		state.setAccessible(true);
		assertEquals(AudioPlaybackConfiguration.PLAYER_STATE_RELEASED, state.get(Run.soundPool));
		// Waits past the one-second tick so that an ended tick thread has time to leave the count.
		Thread.sleep(2000);
		assertTrue(tickThreads() < ticking);
	}

	/** Live threads running Run's tick, this test's and earlier tests'. */
	static int tickThreads() {
		// Counts each thread once if any frame of its stack belongs to a nested or anonymous class
		// of Run; threads from earlier tests can still be alive, so the test compares counts
		// instead of expecting zero.
		int count = 0;
		for (StackTraceElement[] stack : Thread.getAllStackTraces().values()) {
			for (StackTraceElement frame : stack) {
				if (frame.getClassName().startsWith(Run.class.getName() + "$")) {
					count++;
					break;
				}
			}
		}
		return count;
	}
}
