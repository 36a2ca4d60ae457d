/*
 * Checks the smaller rules the jobs rest on, on the game that GameCase launches: slot timers, the
 * pad squares, the running bar, handle_slender2's facing test, the options back button, where
 * new_flashlight and new_note place things, and sounds that follow the ground. Most tests set
 * Run's static position fields directly and then draw a frame or call the view's method.
 */
package norbenor.slenderman.ultimate;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import android.view.MotionEvent;

import org.junit.Test;

import www.agathasmaze.com.slenderman.R;

/** The rules the jobs rest on: timers, the pad, running, the enemy's aim, placing, sound areas. */
public class RulesTest extends GameCase {

	@Test
	public void aTimerFiresOncePerLengthAndAtOnceWhenPreset() {
		// After a reset, 10000 ms has not passed; a preset makes the next check fire, and only
		// that one.
		view.resetgametime(30);
		assertEquals(0, view.gametime(30, 10000));
		view.presetgametime(30);
		assertEquals(1, view.gametime(30, 10000));
		assertEquals(0, view.gametime(30, 10000));
	}

	@Test
	public void eachPadSquareMovesItsWay() {
		start();
		float [][] pads = {{96, h - 32, 0, 1}, {32, h - 32, -1, 0}, {160, h - 32, 1, 0}};
		for (float []pad : pads) {
			// place resets the player each pass; the bottom middle, left and right squares move
			// 0.15 toward +z, -x and +x over ten steps.
			place(10, 20, 0, 0.3f);
			touch(MotionEvent.ACTION_DOWN, pad[0], pad[1]);
			steps(10);
			assertEquals(10 * grid + pad[2] * 0.15f, Run.xpos, 0.001f);
			assertEquals(20 * grid + 0.3f + pad[3] * 0.15f, Run.zpos, 0.001f);
		}
	}

	@Test
	public void runningDrainsItsBarAndAnEmptyBarStopsTheRun() {
		start();
		place(10, 20, 0.3f, 0.3f);
		// Pressing (32, h - 96) runs at running_speed; one drain tick takes 40 to 39.6, and a
		// press with only 2 left stops the player and empties the bar.
		touch(MotionEvent.ACTION_DOWN, 32, h - 96);
		assertEquals(view.running_speed, view.player_speed, 0);
		view.gametimer[4] = 0;
		steps(1);
		assertEquals(39.6f, Run.running_bar, 0.001f);
		touch(MotionEvent.ACTION_UP, 32, h - 96);
		Run.running_bar = 2;
		touch(MotionEvent.ACTION_DOWN, 32, h - 96);
		assertEquals(0, view.player_speed, 0);
		assertEquals(0, Run.running_bar, 0);
	}

	@Test
	public void staticGrowsOnlyWhileFacingTheEnemy() {
		// The enemy is one unit toward -z: at yrot 0 the player faces it, and at 180 the static is
		// 0.
		Run.xpos = 30;
		Run.zpos = 60;
		Run.slender_x = 30;
		Run.slender_z = 59;
		Run.yrot = 0;
		assertTrue(view.handle_slender2() > 0.5f);
		Run.yrot = 180;
		assertEquals(0, view.handle_slender2(), 0);
	}

	@Test
	public void backWithTheSameDifficultyKeepsTheEnemysSchedule() {
		tap512(260, 212);
		// With the difficulty unchanged, back must leave the enemy's timer slot 10 at 5.
		view.gametimer[10] = 5;
		tap(w / 2, h * 15 / 16);
		assertEquals(0, Run.play_mode);
		assertEquals(5, view.gametimer[10]);
	}

	@Test
	public void theFlashlightMovesToAnotherCornerRoadAndThePageToOtherPlainGround() {
		// Ten rounds: each time the flashlight must land on a different cell holding 1 to 4 with x
		// at least 4 and y at least 10, and the page on a different cell holding 7.
		for (int i = 0; i < 10; i++) {
			int x = (int) (Run.flash_x / grid), y = (int) (Run.flash_z / grid);
			int page_x = (int) (Run.note_x / grid), page_y = (int) (Run.note_z / grid);
			view.new_flashlight();
			view.new_note();
			int fx = (int) (Run.flash_x / grid), fy = (int) (Run.flash_z / grid);
			assertTrue(cube.enviro[fx][fy] >= 1 && cube.enviro[fx][fy] <= 4 && fx >= 4 && fy >= 10);
			assertTrue(fx != x || fy != y);
			int px = (int) (Run.note_x / grid), py = (int) (Run.note_z / grid);
			assertEquals(7, cube.enviro[px][py]);
			assertTrue(px != page_x || py != page_y);
		}
	}

	@Test
	public void ambienceFollowsTheAreaAcrossTheMapsEdge() {
		start();
		// Cell (20, 25) plays the night sound and cell (2, 25) the stream, with
		// sound_grid[2][2][25] nonzero.
		place(20, 25, 0, 0);
		assertTrue(sounds().wasResourcePlayed(R.raw.night));
		place(2, 25, 0, 0);
		assertTrue(sounds().wasResourcePlayed(R.raw.stream));
		assertNotEquals(0, view.sound_grid[2][2][25], 0);
	}

	@Test
	public void thePhonesGroundSoundsAsConcrete() {
		start();
		// From this offset in cell (4, 34), two steps play the concrete footsteps.
		place(4, 34, -0.3f, 0.3f);
		touch(MotionEvent.ACTION_DOWN, 96, h - 96);
		steps(2);
		assertTrue(sounds().wasResourcePlayed(R.raw.footsteps_concrete));
	}
}
