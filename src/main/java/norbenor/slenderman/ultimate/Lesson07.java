/*
 * Runs a first-person 3D walk-around game on an OpenGL ES 1 surface that is also its own renderer
 * and touch handler. onSurfaceCreated sets up fog and calls myinit, which uploads the HUD textures
 * and then load_scene_final_scene, which fills Cube slots, the enviro tile map and the sound_grid
 * layers. Each onDrawFrame branches on the shared Run.play_mode. Mode 1 draws the 3x3 cells ahead
 * of the player, moves the player against collision data, runs the enemy through handle_slender,
 * then overlays the HUD; the other modes draw full-screen pages. onTouchEvent changes play_mode
 * and the movement fields that the next frame reads, and the timing runs through the gametimer
 * slots read by gametime.
 */
package norbenor.slenderman.ultimate;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.BitmapFactory;
import android.graphics.PixelFormat;
import android.opengl.GLES10;
import android.opengl.GLSurfaceView;
import android.opengl.GLU;
import android.view.MotionEvent;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;
import java.util.Random;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;
import javax.microedition.khronos.opengles.GL11;
import javax.microedition.khronos.opengles.GL11Ext;

import www.agathasmaze.com.slenderman.R;

public class Lesson07 extends GLSurfaceView implements GLSurfaceView.Renderer {

	/**
	 * Set to 1 for the whole of myinit and back to 0 when the level has been built.
	 */
	public static int is_it_loading = 0;
	/**
	 * Set to 1 whenever draw_scene_final_scene or showtext wants the on-screen text refreshed,
	 * with which_message choosing the message; this class only ever sets it and never clears it.
	 */
	public static int update_text = 0;
	public static int which_message = 0;

	public int test_once = 0;

	public float test_x = 0;
	public float test_z = 0;
	public float lag_x = 0;
	public float lag_y = 0;

	public int old_diff = 0;

	/**
	 * Base delay in seconds between enemy appearances. calculate_difficulty sets it to 20, 15 or
	 * 10 for difficulty 0, 1 or 2, and the real delay is this base plus a random 0 to base-1
	 * seconds.
	 */
	public int global_appearence_time = 45;
	/**
	 * Last time_of_day applied to the fog and clear colour; the options screen compares against it
	 * so that it re-applies them only when the setting changes.
	 */
	public int old_time_of_day = 0;

	/**
	 * Texture ids currently held by the three one-texture caches request_texture,
	 * request_texture_2 and request_texture_3. A value of -1 means the cache is empty, and
	 * new_player resets all three so that the next request reloads.
	 */
	public int current_texture = -1;
	public int current_texture_2 = -1;
	public int current_texture_3 = -1;

	/**
	 * which_note selects the music phase in onDrawFrame: 0 is the fixed run of four sounds, and
	 * any other value counts the random sounds played. which_note_play is the position within the
	 * fixed run.
	 */
	public int which_note = 0;
	public int which_note_play = 0;

	/**
	 * Head-bob offset, from 0 to 12, and its direction (0 rising, 1 falling); it is stepped by 2
	 * every frame while player_speed is nonzero.
	 */
	public int walking = 0;
	public int which_way = 0;

	/**
	 * Copied by draw_cell from the cell the player stands in. A value of 1 selects footstep loop 7
	 * and 0 selects loop 6.
	 */
	public int terrain_sound = 0;

	/**
	 * Blink state of the player arrow on the map: 1 shows it for 400 ms and 0 hides it for 200 ms.
	 */
	public int flash_arrow = 0;

	/**
	 * Output of rotate_point. Callers read these fields right after the call, so the values only
	 * hold until the next rotate_point.
	 */
	public float result_x = 0f;
	public float result_y = 0f;
	public float result_z = 0f;

	/**
	 * Movement step per 25 ms tick. draw_scene_final_scene compares player_speed with
	 * running_speed by equality to pick the footstep rate, so player_speed must be assigned from
	 * these fields exactly.
	 */
	public float walking_speed = 0.015f;
	public float running_speed = 0.024999999f;

	/**
	 * Indexed by enemy frame 0 to 3: slendy holds the mesh slot and t_slendy the texture slot.
	 * Entries 1 and 3 repeat 29 and 57.
	 */
	public int []slendy = new int [10];
	public int []t_slendy = new int [10];

	public int slendy_index = 0;
	/**
	 * Width in pixels of the map image while it opens in play_mode 3; it grows by 25 per tick and
	 * is clamped to the view width.
	 */
	public float unfold_map = 0;

	/**
	 * last_block is the terrain block whose footstep loop is playing, and different_sound is the
	 * ambient layer (1 to 3) currently looping. new_player sets them to -10 and -1 so that both
	 * restart on the first frame.
	 */
	public int last_block = 0;
	public int different_sound = 0;

	/**
	 * Holds Cube.which_object from the previous frame, so that a drop back to 0 can be detected
	 * and the message reset.
	 */
	public int old_which_object = 0;

	// =========================================================================
	// user variables
	// =========================================================================
	public float [][][] sound_grid = new float [4][70][70];


	/**
	 * The single Cube instance, created in the constructor; every mesh, texture, tile-map and
	 * collision call in this class goes through it.
	 */
	private Cube cube;

	/**
	 * Size of one map cell in world units. load_scene_final_scene replaces the default of 3 with
	 * the loaded level width minus 0.0025, and every cell-to-world conversion multiplies or
	 * divides by it.
	 */
	public float grid_size = 3.f;
	/**
	 * Current water texture slot, which draw_cell cycles from 32 to 39.
	 */
	public int water_index = 0;
	/**
	 * Signed speed set by the touch controls: plus or minus walking_speed, running_speed, or 0.
	 */
	public float player_speed = 0;
	/**
	 * Alpha of the static noise overlay. 0.1 is the resting level, and handle_slender raises it to
	 * as much as 0.5 while the enemy is near and in view.
	 */
	public float noise_static = 0.1f;

	public int which_level = 1;

	public float yrot2 = 0;

	public float terrain_y = 0;

	/**
	 * When this is 1, the next onDrawFrame deletes the flagged textures, stops all sounds and
	 * exits the process.
	 */
	public int quit_now = 0;

	public int player_controls = 0;
	/**
	 * While this is below 1 the HUD pass runs in every mode; otherwise it runs only outside play
	 * modes 1 and 6.
	 */
	public int performance = 0;

	/**
	 * Millisecond timestamps per slot for gametime; the slot numbers used in this class run from 1
	 * to 20.
	 */
	public long []gametimer = new long [100];
	public int noise = 0;

	private Context context;

	float saved_angle = 0;

	// =========================================================================

	// =========================================================================
	// touch screen related variables
	// =========================================================================
	private float oldX,oldY;
	float old_ytrans = 0;
	int last_touch = 0;
	float look_center_yrot = 0;
	public float look_center_x2;
	float angle = 0;
	/**
	 * Last touch position outside the control pad. ACTION_DOWN stores it, and each ACTION_MOVE
	 * turns the difference into view rotation.
	 */
	float look_center_x = 0;
	float look_center_y = 0;
	float move_center_x = 0;
	float move_center_y = 0;
	private float xspeed;
	private float yspeed;
	// =========================================================================

	// =========================================================================

	private float z = -5.0f;

	private int filter = 0;
	private boolean light = false;

	private float[] lightAmbient = { 1.0f, 1.0f, 1.0f, 1.0f };
	private float[] lightDiffuse = { 1.0f, 1.0f, 1.0f, 1.0f };
	private float[] lightPosition = { 50.0f, 50.0f, 0.0f, 1.0f };

	private final float TOUCH_SCALE = 0.2f;

	// =========================================================================

	public Lesson07(Context context) {
		// Asks for 8-bit RGBA with a 16-bit depth buffer, no stencil and a transparent surface
		// format. setRenderer(this) makes this view's own onSurfaceCreated, onSurfaceChanged and
		// onDrawFrame run on the GL thread.
		super(context);
		setEGLConfigChooser(8,8,8,8,16,0);  
		getHolder().setFormat(PixelFormat.TRANSPARENT); 
		setRenderer(this);
		requestFocus();    
		setFocusableInTouchMode(true); 

		// The context is kept for the asset and resource loads that myinit and
		// load_scene_final_scene do later.
		this.context=context;
		cube = new Cube();
	}

	/**
	 * Stops the streams recorded for sound ids 0 to 21; all_sound_off runs the same loop.
	 */
	public void stopallsounds() {
		int i;

		for (i = 0; i < 22; i++) {
			Run.soundPool.stop(Run.sounds_play[i]);
		}
	}

	/**
	 * Restarts sound `sound`. The old stream stored in Run.sounds_play for that id is stopped
	 * first, so a sound never overlaps itself, and the new stream id replaces it.
	 */
	public void soundplay(int sound, float x, float y, int priority, int loop, float rate) {
		int i;

		Run.soundPool.stop(Run.sounds_play[sound]);

		// Volume divisor from the sound setting: sound_volume 0, 1 or 2 gives 11, 6 or 1, so a
		// full volume of 1.0 becomes about 0.09, 0.17 or 1.0.
		i = Run.sound_volume * -5 + 10 + 1;

		x = x / i;
		y = y / i;

		// The returned stream id is what soundvolume, setRate and the stop calls address later.
		Run.sounds_play[sound]=Run.soundPool.play(Run.sounds[sound], x, y, 1, loop, rate);
	}

	/**
	 * Changes the volume of the stream already playing for this id, using the same divisor as
	 * soundplay so that the levels match.
	 */
	public void soundvolume(int sound, float x, float y) {
		int i = Run.sound_volume * -5 + 10 + 1;
		x = x / i;
		y = y / i;
		Run.soundPool.setVolume(Run.sounds_play[sound], x, y);
	}

	/**
	 * Fires once per interval. It returns 1 and restarts slot `which` when at least `length` ms
	 * have passed since that slot's timestamp, and returns 0 otherwise. Because firing resets the
	 * slot, several calls on one slot in the same frame give at most one 1, which the water
	 * animation in draw_cell relies on.
	 */
	public int gametime(int which, int length) {
		long new_timer;
		int result = 0;

		new_timer = System.currentTimeMillis();
		if (new_timer - gametimer[which] < length) result = 0;
		else {
			result = 1;
			gametimer[which] = System.currentTimeMillis();
		}
		return result;
	}

	/**
	 * Starts the interval for the slot now, so the next gametime on it fires only after a full
	 * length.
	 */
	public void resetgametime(int which) {
		gametimer[which] = System.currentTimeMillis();
	}

	/**
	 * Zeroes the slot so that the next gametime on it fires at once, since the current time is far
	 * past 0.
	 */
	public void presetgametime(int which) {
		gametimer[which] = 0;
	}

	public Resources res;
	public BitmapFactory.Options opts;

	/**
	 * Builds the whole level, and must run on the GL thread with a live gl because it ends by
	 * uploading textures. Each file read is wrapped on its own, so a failing file only prints a
	 * stack trace and the rest still loads.
	 */
	void load_scene_final_scene(GL10 gl) {
		int i,j;

		// Clears the first eight collision and terrain counters before new data is added.
		for (i = 0; i < 8; i++) {
			cube.collision_count[i] = 0;
			cube.terrain_count[i] = 0;
		}

		res = context.getResources();

		// Decode options kept in fields and reused by the request_texture caches. With density
		// scaling off, bitmaps keep their pixel size.
		opts = new BitmapFactory.Options();
		opts.inScaled = false;
		opts.inDensity = 0;
		opts.inTargetDensity = 0;
		opts.inPurgeable = true;

		try {
			// These slot numbers are the mesh ids that draw_cell later passes as the first
			// drawobjectXYZ argument; for example, slot 1 is drawn under every road tile.
			cube.read_mesh_file(context, 1, "m_road_forest.bin");
		} catch (IOException e1) {
			e1.printStackTrace();
		}
		try {
			cube.read_text_file(context, 1, "t_road_forest.bin");
		} catch (IOException e1) {
			e1.printStackTrace();
		}

		try {
			cube.read_mesh_file(context, 2, "m_lightpole.bin");
		} catch (IOException e1) {
			e1.printStackTrace();
		}
		try {
			cube.read_text_file(context, 2, "t_lightpole.bin");
		} catch (IOException e1) {
			e1.printStackTrace();
		}
		try {
			cube.read_rect_file(context, 2, "r_lightpole_rect.bin");
		} catch (IOException e1) {
			e1.printStackTrace();
		}

		try {
			cube.read_mesh_file(context, 3, "m_road_straight.bin");
		} catch (IOException e1) {
			e1.printStackTrace();
		}
		try {
			cube.read_text_file(context, 3, "t_road_straight.bin");
		} catch (IOException e1) {
			e1.printStackTrace();
		}

		try {
			cube.read_mesh_file(context, 4, "m_road_curve.bin");
		} catch (IOException e1) {
			e1.printStackTrace();
		}
		try {
			cube.read_text_file(context, 4, "t_road_curve.bin");
		} catch (IOException e1) {
			e1.printStackTrace();
		}

		// ------------------------------------------
		
		try {
			cube.read_mesh_file(context, 5, "m_forest_floor.bin");
		} catch (IOException e1) {
			e1.printStackTrace();
		}
		try {
			cube.read_text_file(context, 5, "t_forest_floor.bin");
		} catch (IOException e1) {
			e1.printStackTrace();
		}
		
		// ------------------------------------------
		
		try {
			cube.read_mesh_file(context, 6, "m_forest_trees.bin");
		} catch (IOException e1) {
			e1.printStackTrace();
		}
		try {
			cube.read_text_file(context, 6, "t_forest_trees.bin");
		} catch (IOException e1) {
			e1.printStackTrace();
		}
		try {
			cube.read_rect_file(context, 6, "r_forest_trees_rect.bin");
		} catch (IOException e1) {
			e1.printStackTrace();
		}

		// ------------------------------------------

		try {
			cube.read_mesh_file(context, 7, "m_road_side.bin");
		} catch (IOException e2) {
			e2.printStackTrace();
		}
		try {
			cube.read_text_file(context, 7, "t_road_side.bin");
		} catch (IOException e2) {
			e2.printStackTrace();
		}

		// ------------------------------------------

		try {
			cube.read_mesh_file(context, 8, "m_stopsign.bin");
		} catch (IOException e1) {
			e1.printStackTrace();
		}
		try {
			cube.read_text_file(context, 8, "t_stopsign.bin");
		} catch (IOException e1) {
			e1.printStackTrace();
		}
		try {
			cube.read_rect_file(context, 8, "r_stopsign.bin");
		} catch (IOException e1) {
			e1.printStackTrace();
		}
		
		// ------------------------------------------

		try {
			cube.read_mesh_file(context, 9, "m_ground_cliffs.bin");
		} catch (IOException e1) {
			e1.printStackTrace();
		}
		try {
			cube.read_text_file(context, 9, "t_ground_cliffs.bin");
		} catch (IOException e1) {
			e1.printStackTrace();
		}
		
		// ------------------------------------------

		try {
			cube.read_mesh_file(context, 10, "m_train_floor.bin");
		} catch (IOException e1) {
			e1.printStackTrace();
		}
		try {
			cube.read_text_file(context, 10, "t_train_floor.bin");
		} catch (IOException e1) {
			e1.printStackTrace();
		}
		
		// ------------------------------------------

		try {
			cube.read_mesh_file(context, 11, "m_trussel.bin");
		} catch (IOException e1) {
			e1.printStackTrace();
		}
		try {
			cube.read_text_file(context, 11, "t_trussel.bin");
		} catch (IOException e1) {
			e1.printStackTrace();
		}

		// ------------------------------------------

		try {
			cube.read_mesh_file(context, 12, "m_car.bin");
		} catch (IOException e1) {
			e1.printStackTrace();
		}
		try {
			cube.read_text_file(context, 12, "t_car.bin");
		} catch (IOException e1) {
			e1.printStackTrace();
		}

		// ------------------------------------------

		try {
			cube.read_mesh_file(context, 13, "m_parking_lot.bin");
		} catch (IOException e1) {
			e1.printStackTrace();
		}
		try {
			cube.read_text_file(context, 13, "t_parking_lot.bin");
		} catch (IOException e1) {
			e1.printStackTrace();
		}

		// ------------------------------------------

		try {
			cube.read_mesh_file(context, 14, "m_truck.bin");
		} catch (IOException e1) {
			e1.printStackTrace();
		}
		try {
			cube.read_text_file(context, 14, "t_truck.bin");
		} catch (IOException e1) {
			e1.printStackTrace();
		}

		// ------------------------------------------

		try {
			cube.read_mesh_file(context, 16, "m_myphone_done.bin");
		} catch (IOException e1) {
			e1.printStackTrace();
		}
		try {
			cube.read_text_file(context, 16, "t_myphone_done.bin");
		} catch (IOException e1) {
			e1.printStackTrace();
		}

		// ------------------------------------------

		try {
			cube.read_mesh_file(context, 17, "m_building1.bin");
		} catch (IOException e1) {
			e1.printStackTrace();
		}
		try {
			cube.read_text_file(context, 17, "t_building1.bin");
		} catch (IOException e1) {
			e1.printStackTrace();
		}

		// ------------------------------------------

		try {
			cube.read_mesh_file(context, 18, "m_paper.bin");
		} catch (IOException e1) {
			e1.printStackTrace();
		}
		try {
			cube.read_text_file(context, 18, "t_paper.bin");
		} catch (IOException e1) {
			e1.printStackTrace();
		}
		
		// ------------------------------------------

		try {
			cube.read_mesh_file(context, 19, "m_stonehenge2.bin");
		} catch (IOException e1) {
			e1.printStackTrace();
		}
		try {
			cube.read_text_file(context, 19, "t_stonehenge2.bin");
		} catch (IOException e1) {
			e1.printStackTrace();
		}
		try {
			cube.read_rect_file(context, 19, "r_stonehenge2.bin");
		} catch (IOException e1) {
			e1.printStackTrace();
		}

		// ------------------------------------------

		try {
			cube.read_mesh_file(context, 20, "m_flat_ground.bin");
		} catch (IOException e1) {
			e1.printStackTrace();
		}
		try {
			cube.read_text_file(context, 20, "t_flat_ground.bin");
		} catch (IOException e1) {
			e1.printStackTrace();
		}

		// ------------------------------------------

		try {
			cube.read_mesh_file(context, 21, "m_bridge.bin");
		} catch (IOException e1) {
			e1.printStackTrace();
		}
		try {
			cube.read_text_file(context, 21, "t_bridge.bin");
		} catch (IOException e1) {
			e1.printStackTrace();
		}

		// ------------------------------------------

		try {
			cube.read_mesh_file(context, 22, "m_watertower.bin");
		} catch (IOException e1) {
			e1.printStackTrace();
		}
		try {
			cube.read_text_file(context, 22, "t_watertower.bin");
		} catch (IOException e1) {
			e1.printStackTrace();
		}

		// ------------------------------------------

		try {
			cube.read_mesh_file(context, 25, "m_1_house_outside.bin");
		} catch (IOException e1) {
			e1.printStackTrace();
		}
		try {
			cube.read_text_file(context, 25, "t_1_house_outside.bin");
		} catch (IOException e1) {
			e1.printStackTrace();
		}
		try {
			cube.read_rect_file(context, 25, "r_1_house_outside.bin");
		} catch (IOException e1) {
			e1.printStackTrace();
		}

		// ------------------------------------------

		try {
			cube.read_mesh_file(context, 24, "m_1_house_inside.bin");
		} catch (IOException e1) {
			e1.printStackTrace();
		}
		try {
			cube.read_text_file(context, 24, "t_1_house_inside.bin");
		} catch (IOException e1) {
			e1.printStackTrace();
		}

		cube.build_rect(25);
		cube.transform_model(25, 0.4f, 0, 0.21f, 0, true);

		cube.transform_model(24, 0.4f, 0, 0.13499999f, 0, false);

		// ------------------------------------------

		try {
			cube.read_text_file(context, 28, "t_slender_10_1.bin");
		} catch (IOException e) {
			e.printStackTrace();
		}
		try {
			cube.read_text_file(context, 29, "t_slender_10_2.bin");
		} catch (IOException e) {
			e.printStackTrace();
		}
		try {
			cube.read_text_file(context, 30, "t_slender_10_3.bin");
		} catch (IOException e) {
			e.printStackTrace();
		}

		try {
			cube.read_mesh_file(context, 28, "m_slender_10_1.bin");
		} catch (IOException e) {
			e.printStackTrace();
		}
		try {
			cube.read_mesh_file(context, 29, "m_slender_10_2.bin");
		} catch (IOException e) {
			e.printStackTrace();
		}
		try {
			cube.read_mesh_file(context, 30, "m_slender_10_3.bin");
		} catch (IOException e) {
			e.printStackTrace();
		}

		cube.transform_model(28 , 0.015999999f , 0 , 0.1350901f , 0 , false);
		cube.transform_model_no_center (29 , 0.0027f , 0 , 0.1350901f , 0 , false);
		cube.transform_model(30 , 0.0139999995f , 0 , 0.1250901f , 0 , false);

		// Enemy animation table: frames 0 to 3 step through meshes 28, 29, 30 and 29, with the
		// matching texture slots 56, 57, 58 and 57 uploaded further down.
		slendy[0] = 28;
		slendy[1] = 29;
		slendy[2] = 30;
		slendy[3] = 29;

		t_slendy[0] = 56;
		t_slendy[1] = 57;
		t_slendy[2] = 58;
		t_slendy[3] = 57;

		// ------------------------------------------

		try {
			cube.read_text_file(context, 31, "t_flashlight.bin");
		} catch (IOException e) {
			e.printStackTrace();
		}
		try {
			cube.read_mesh_file(context, 31, "m_flashlight.bin");
		} catch (IOException e) {
			e.printStackTrace();
		}

		cube.transform_model_no_center(31 , 0.1f , 0 , 0.055f , 0 , false);

		// ------------------------------------------

		try {
			// Mesh 32 is drawn by draw_scene_model together with water_index, whose texture slots
			// 32 to 39 are read just below.
			cube.read_mesh_file(context, 32, "m_water_1.bin");
		} catch (IOException e) {
			e.printStackTrace();
		}

		// ------------------------------------------

		cube.transform_model(32 , 0.01f , 0 , -0.42f , 0 , false);

		try {
			cube.read_text_file(context, 32, "t_water_1.bin");
		} catch (IOException e) {
			e.printStackTrace();
		}
		try {
			cube.read_text_file(context, 33, "t_water_2.bin");
		} catch (IOException e) {
			e.printStackTrace();
		}
		try {
			cube.read_text_file(context, 34, "t_water_3.bin");
		} catch (IOException e) {
			e.printStackTrace();
		}
		try {
			cube.read_text_file(context, 35, "t_water_4.bin");
		} catch (IOException e) {
			e.printStackTrace();
		}
		try {
			cube.read_text_file(context, 36, "t_water_5.bin");
		} catch (IOException e) {
			e.printStackTrace();
		}
		try {
			cube.read_text_file(context, 37, "t_water_6.bin");
		} catch (IOException e) {
			e.printStackTrace();
		}
		try {
			cube.read_text_file(context, 38, "t_water_7.bin");
		} catch (IOException e) {
			e.printStackTrace();
		}
		try {
			cube.read_text_file(context, 39, "t_water_8.bin");
		} catch (IOException e) {
			e.printStackTrace();
		}

		// The water animation starts on its first frame.
		water_index = 32;

		// ------------------------------------------

		cube.transform_model(12 , 0.9f , -0.7f , 0.13f , 0 , false);
		cube.build_collision(12);

		// ------------------------------------------

		try {
			cube.read_text_file(context, 41, "t_tower.bin");
		} catch (IOException e) {
			e.printStackTrace();
		}
		try {
			cube.read_mesh_file(context, 41, "m_tower.bin");
		} catch (IOException e) {
			e.printStackTrace();
		}

		cube.transform_model(41 , 0.028f , 0 , 1.000f , 0 , false);
		cube.build_collision(41);

		// ------------------------------------------
		
		try {
			cube.read_text_file(context, 42, "t_swamp_ground_only.bin");
		} catch (IOException e) {
			e.printStackTrace();
		}
		try {
			cube.read_mesh_file(context, 42, "m_swamp_ground_only.bin");
		} catch (IOException e) {
			e.printStackTrace();
		}
		
		// ------------------------------------------
		
		try {
			cube.read_text_file(context, 44 , "t_swamp_flower_only.bin");
		} catch (IOException e) {
			e.printStackTrace();
		}
		try {
			cube.read_mesh_file(context, 44 , "m_swamp_flower_only.bin");
		} catch (IOException e) {
			e.printStackTrace();
		}

		// ------------------------------------------
	
		try {
			// Mesh 43 reads the same water mesh file again and is transformed with a third
			// argument of 0 instead of -0.42; draw_cell draws it 0.1 lower on case 36 tiles.
			cube.read_mesh_file(context, 43 , "m_water_1.bin");
		} catch (IOException e) {
			e.printStackTrace();
		}
		
		cube.transform_model(43 , 0.01f , 0.0f , 0.0f , 0 , false);

		// ------------------------------------------
		
		try {
			cube.read_text_file(context, 45, "t_1_cornfield_ground.bin");
		} catch (IOException e) {
			e.printStackTrace();
		}
		try {
			cube.read_mesh_file(context, 45 , "m_1_cornfield_ground.bin");
		} catch (IOException e) {
			e.printStackTrace();
		}
		
		// ------------------------------------------
		
		try {
			cube.read_text_file(context, 46, "t_1_cornfield_stalk.bin");
		} catch (IOException e) {
			e.printStackTrace();
		}
		try {
			cube.read_mesh_file(context, 46 , "m_1_cornfield_stalk.bin");
		} catch (IOException e) {
			e.printStackTrace();
		}
		
		// ------------------------------------------

		try {
			cube.read_text_file(context, 47, "t_1_cemetery_ground.bin");
		} catch (IOException e) {
			e.printStackTrace();
		}
		try {
			cube.read_mesh_file(context, 47 , "m_1_cemetery_ground.bin");
		} catch (IOException e) {
			e.printStackTrace();
		}
		
		// ------------------------------------------

		try {
			cube.read_text_file(context, 48, "t_1_cemetery_tomb.bin");
		} catch (IOException e) {
			e.printStackTrace();
		}
		try {
			cube.read_mesh_file(context, 48 , "m_1_cemetery_tomb.bin");
		} catch (IOException e) {
			e.printStackTrace();
		}
		try {
			cube.read_rect_file(context, 48 , "r_1_cemetery_tomb.bin");
		} catch (IOException e1) {
			e1.printStackTrace();
		}
		
		// ------------------------------------------

		try {
			cube.read_text_file(context, 49, "t_barn.bin");
		} catch (IOException e) {
			e.printStackTrace();
		}
		try {
			cube.read_mesh_file(context, 49 , "m_barn.bin");
		} catch (IOException e) {
			e.printStackTrace();
		}
		try {
			cube.read_rect_file(context, 49 , "r_barn.bin");
		} catch (IOException e) {
			e.printStackTrace();
		}
		
		// ------------------------------------------

		try {
			cube.read_text_file(context, 50, "t_fast_trees.bin");
		} catch (IOException e) {
			e.printStackTrace();
		}
		try {
			cube.read_mesh_file(context, 50 , "m_fast_trees.bin");
		} catch (IOException e) {
			e.printStackTrace();
		}
		
		// ------------------------------------------

		try {
			cube.read_text_file(context, 51 , "t_grass.bin");
		} catch (IOException e) {
			e.printStackTrace();
		}
		try {
			cube.read_mesh_file(context, 51 , "m_grass.bin");
		} catch (IOException e) {
			e.printStackTrace();
		}
		
		// ------------------------------------------
		
		cube.transform_model(51, 0.003f, 0.0f, 0.1f, 0.0f, false);

		// ------------------------------------------
		
		try {
			// grid.bin is read into grid 1 and load_enviro(1) follows. The hand-written enviro
			// entries further down run after it, so they override whatever it leaves in those
			// cells.
			cube.read_grid_file(context, 1, "grid.bin");
		} catch (IOException e) {
			e.printStackTrace();
		}
		
		// ------------------------------------------
		
		cube.load_enviro(1);

		cube.transform_model(13 , 1.00f , 0 , 0.053f , 0 , false);
		cube.transform_model(14 , 0.24f , -0.3f , 0.102f , 0 , false);
		cube.transform_model(16 , 0.37f , 0.4f , 0.13f , -0.4f , false);
		cube.transform_model(17 , 0.30f , 0.0f , 0.14f , 0 , false);
		cube.transform_model(18 , 0.003f , 0 , 0 , 0 , false);
		cube.transform_model(19 , 0.10f , 0 , 0.15f , 0 , true);
		cube.transform_model(22 , 0.6f , 0 , 0.2f , 0 , false);

		// ------------------------------------------

		cube.setup_terrain_collision(1 , 1 , 0,0,0);
		
		// grid_size is taken from the level bounds read right after the first terrain setup, minus
		// 0.0025, and is copied into cube.grid_size2. Every later cell-to-world conversion depends
		// on it.
		grid_size = cube.level_x1 - cube.level_x0;
		grid_size = grid_size - 0.0025f;
		
		cube.grid_size2 = grid_size;

		// Terrain blocks 2 to 7 pair with meshes 5, 9, 10, 11, 42 and 20. draw_cell reports the
		// same block ids as terrain_map for tiles drawn with those meshes, which is how
		// terrain_collision gets the right surface.
		cube.setup_terrain_collision(2 , 5 , 0,0,0);
		cube.setup_terrain_collision(3 , 9 , 0,0,0);
		cube.setup_terrain_collision(4 , 10 ,0,0,0);
		cube.setup_terrain_collision(5 , 11 ,0,0,0);
		cube.setup_terrain_collision(6 , 42 ,0,0,0);
		cube.setup_terrain_collision(7 , 20 ,0,0,0);

		// ------------------------------------------
		
		cube.build_rect(2); // light pole
		cube.build_rect(6); // trees
		cube.build_rect(48); // cemetary
		cube.build_mesh_collision_rect(49); // barn
		
		cube.build_collision(14); // truck
		cube.build_collision(17); // warehouse
		cube.build_collision(22); // water tower
		cube.build_collision(16); // my phone

		// ------------------------------------------

		cube.LoadTexture(gl, BitmapFactory.decodeResource(res, R.drawable.road, opts),20,1);
		cube.LoadTexture(gl, BitmapFactory.decodeResource(res, R.drawable.forest_floor, opts),21,1);
		cube.LoadTexture(gl, BitmapFactory.decodeResource(res, R.drawable.forest_trees, opts),22,1);
		cube.LoadTexture(gl, BitmapFactory.decodeResource(res, R.drawable.stop, opts),23,1);
		cube.LoadTexture(gl, BitmapFactory.decodeResource(res, R.drawable.ground_cliffs, opts),24,1);
		cube.LoadTexture(gl, BitmapFactory.decodeResource(res, R.drawable.railroad_floor, opts),25,1);
		cube.LoadTexture(gl, BitmapFactory.decodeResource(res, R.drawable.paper, opts),27,1);
		cube.LoadTexture(gl, BitmapFactory.decodeResource(res, R.drawable.myphone_done, opts),32,1);
		cube.LoadTexture(gl, BitmapFactory.decodeResource(res, R.drawable.parkinglot, opts),29,1);
		cube.LoadTexture(gl, BitmapFactory.decodeResource(res, R.drawable.watertower, opts),36,1);
		cube.LoadTexture(gl, BitmapFactory.decodeResource(res, R.drawable.controls3, opts),40,1);
		cube.LoadTexture(gl, BitmapFactory.decodeResource(res, R.drawable.controls2, opts),41,1);
		cube.LoadTexture(gl, BitmapFactory.decodeResource(res, R.drawable.flashlight2, opts),43,1);
		cube.LoadTexture(gl, BitmapFactory.decodeResource(res, R.drawable.water, opts),44,1);
		cube.LoadTexture(gl, BitmapFactory.decodeResource(res, R.drawable.flashlight_icon, opts),55,1);
		cube.LoadTexture(gl, BitmapFactory.decodeResource(res, R.drawable.slender_10_1, opts),56,1);
		cube.LoadTexture(gl, BitmapFactory.decodeResource(res, R.drawable.slender_10_2, opts),57,1);
		cube.LoadTexture(gl, BitmapFactory.decodeResource(res, R.drawable.slender_10_3, opts),58,1);
		cube.LoadTexture(gl, BitmapFactory.decodeResource(res, R.drawable.lightpole, opts),65,1);
		cube.LoadTexture(gl, BitmapFactory.decodeResource(res, R.drawable.x, opts),71,1);
		
		// ------------------------------------------
		// map tiles, drawn by draw_cell
		// ------------------------------------------
		
		for (i = 50; i < 51; i++) {
			// Only i = 50 runs, so column x = 50 becomes code 12 and row y = 50 becomes code 13.
			// Cell [50][50] is written twice in the last iteration and is then set to 14 below.
			for (j = 0; j < 51; j++) {
				cube.enviro[i][j] = 12;
				cube.enviro[j][i] = 13;
			}
		}
		
		cube.enviro[50][50] = 14;
		cube.enviro[49][49] = 15;

		// Single landmark cells. draw_cell maps codes 14 to 23 to its cases 26 to 35, and the
		// spawn points in new_player lie on or next to these cells.
		cube.enviro[36][29] = 17;
		cube.enviro[50][23] = 18;

		cube.enviro[4][34] = 21;
		cube.enviro[3][34] = 16;
		cube.enviro[3][35] = 20;
		cube.enviro[3][36] = 19;
		
		cube.enviro[32][19] = 22;
		
		cube.enviro[14][43] = 23;
		
		// Code 24 (draw_cell case 36) is scattered over a patch around x 29 to 32, y 37 to 43.
		cube.enviro[29][38] = 24;
		cube.enviro[29][39] = 24;
		cube.enviro[29][41] = 24;
		cube.enviro[29][42] = 24;
		cube.enviro[30][39] = 24;
		cube.enviro[30][41] = 24;
		cube.enviro[30][42] = 24;
		cube.enviro[31][38] = 24;
		cube.enviro[31][40] = 24;
		cube.enviro[31][42] = 24;
		cube.enviro[31][43] = 24;
		cube.enviro[32][37] = 24;
		cube.enviro[32][39] = 24;
		cube.enviro[32][40] = 24;
		cube.enviro[32][41] = 24;

		// Fills x 14 to 22, y 33 to 36 with code 25 (draw_cell case 37).
		for (i = 14; i < 23; i++) {
			for (j = 33; j < 37; j++) {
				cube.enviro[i][j] = 25;
			}
		}
		
		cube.enviro[25][29] = 27;

		// Fills x 22 to 27, y 15 to 17 with code 26 (draw_cell case 38); code 27, set above, is
		// case 39.
		for (i = 22; i < 28; i++) {
			for (j = 15; j < 18; j++) {
				cube.enviro[i][j] = 26;
			}
		}

		// ------------------------------------------
		// sounds
		// ------------------------------------------

		soundrect(1,0,0,51,51,0);
		// Each layer is first cleared over 0 to 51, and later calls overwrite earlier ones, so
		// nested rectangles give rising volume. Layer 1 climbs from 0.1 at the edges to 0.5 over x
		// and y 20 to 30, layer 2 rises toward column 51 and layer 3 toward row 51.
		soundrect(2,0,0,51,51,0);
		soundrect(3,0,0,51,51,0);
		soundrect(1,0,0,50,50,0.1f);
		soundrect(1,5,5,45,45,0.2f);
		soundrect(1,10,10,40,40,0.3f);
		soundrect(1,15,15,35,35,0.4f);
		soundrect(1,20,20,30,30,0.5f);
		// x ranges past 51 wrap inside soundrect, so 47 to 55 also covers columns 0 to 3.
		soundrect(2,47,0,55,51,0.1f);
		soundrect(2,48,0,54,51,0.2f);
		soundrect(2,49,0,53,51,0.3f);
		soundrect(2,50,0,52,51,0.4f);
		soundrect(2,51,0,51,51,0.5f);
		soundrect(3,0,47,51,55,0.1f);
		soundrect(3,0,48,51,54,0.2f);
		soundrect(3,0,49,51,53,0.3f);
		soundrect(3,0,50,51,52,0.4f);
		soundrect(3,0,51,51,51,0.5f);

		// With Run.recalculate_note set, the note, flashlight, player and difficulty are re-rolled
		// only after the map exists, because new_note and new_flashlight read enviro.
		if (Run.recalculate_note != 0) {
			new_note();
			new_flashlight();
			new_player();
			calculate_difficulty();
		}
	}

	/**
	 * Puts the game back in play_mode 0 with full bars, zero items and empty texture caches. It
	 * then re-rolls the note, flashlight and enemy timing before choosing a spawn cell.
	 */
	void new_player() {
		Random rn = new Random();
		int pos;
		int xx = 0;
		int yy = 0;

		current_texture = -1;
		current_texture_2 = -1;
		current_texture_3 = -1;
		Run.play_mode = 0;
		Run.items = 0;
		Run.xpos = 3.10f;
		Run.ypos = 4.00f;
		Run.zpos = 52.699997f;
		Run.yrot = 0;
		Run.user_angle = 0;
		Run.xrot = 0;
		Run.running_bar = 40;
		Run.flashlight_bar = 40;
		Run.health_bar = 40;
		Run.speed = 0;
		player_speed = 0;

		new_note();
		new_flashlight();
		calculate_difficulty();

		lag_x = Run.xrot;
		lag_y = Run.yrot;

		// Picks one of ten fixed spawn cells, each on or next to a landmark cell written into
		// enviro by load_scene_final_scene. The position is the cell corner; for example, case 2
		// with grid_size 3 gives xpos 108 and zpos 87.
		pos = rn.nextInt(10);
		switch (pos) {
		case 0: xx = 48; yy = 49; break;
		case 1: xx = 4; yy = 34; break;
		case 2: xx = 36; yy = 29; break;
		case 3: xx = 50; yy = 23; break;
		case 4: xx = 33; yy = 19; break;
		case 5: xx = 15; yy = 43; break;
		case 6: xx = 28; yy = 38; break;
		case 7: xx = 13; yy = 35; break;
		case 8: xx = 21; yy = 17; break;
		case 9: xx = 25; yy = 29; break;
		}

		Run.xpos = xx * grid_size;
		Run.zpos = yy * grid_size;

		// Values that no real block or layer has, so the footsteps and ambient sound restart on
		// the next frame.
		last_block = -10;
		different_sound = -1;
	}

	/**
	 * Keeps drawing random cells until one lies at x 4 to 48 and y 10 to 48, holds enviro code 1
	 * to 4 (a corner-road tile in draw_cell), and differs from the previous flashlight cell. This
	 * needs at least one such cell, or the loop never ends.
	 */
	void new_flashlight() {
		int i;
		int j;
		int ok = 0;
		int flashlight_x = 0;
		int flashlight_y = 0;
		int old_flashlight_x;
		int old_flashlight_y;

		// Previous cell, found by dividing the old world position by grid_size.
		old_flashlight_x = (int)(Run.flash_x / grid_size);
		old_flashlight_y = (int)(Run.flash_z / grid_size);

		ok = 0;

		Random rn = new Random();

		while (ok == 0) {
			flashlight_x = rn.nextInt(50);
			flashlight_y = rn.nextInt(50);
			i = flashlight_x;
			j = flashlight_y;

			ok = 1;
			if (i <= 3) ok = 0;
			if (j <= 9) ok = 0;
			if (i > 48) ok = 0;
			if (j > 48) ok = 0;
			if (cube.enviro[i][j] == 0) ok = 0;
			if (cube.enviro[i][j] > 4) ok = 0;
			if (i == old_flashlight_x && j == old_flashlight_y) ok = 0;
		}

		// The flashlight is placed at the cell corner, just above the ground at y 0.009.
		Run.flash_x = flashlight_x * grid_size;
		Run.flash_z = flashlight_y * grid_size;
		Run.flash_y = 0.009f;
	}

	// rotates the point (mx,my,mz) around (hx,hy,hz) by the angles cx, cy, cz (degrees)
	public void rotate_point(float cx,float cy,float cz,float mx,float my,float mz,float hx,float hy,float hz)
	{
		// Degrees become radians through /180*pi, using the pi given here. The rotations are
		// applied about x, then y, then z, around the pivot (hx,hy,hz), and the results go to
		// result_x, result_y and result_z.
		double pi = 3.14;

		float cos_x = (float)Math.cos(cx / 180.0f * pi);
		float cos_y = (float)Math.cos(cy / 180.0f * pi);
		float cos_z = (float)Math.cos(cz / 180.0f * pi);

		float sin_x = (float)Math.sin(cx / 180.0f * pi);
		float sin_y = (float)Math.sin(cy / 180.0f * pi);
		float sin_z = (float)Math.sin(cz / 180.0f * pi);

		float px,py,pz;
		float ry,rz;

		// around the x axis
		py = my - hy;
		pz = mz - hz;
		ry = cos_x * py - sin_x * pz + hy;
		px = mx - hx;
		// The + hz - hz and + hx - hx pairs cancel, which leaves px and pz relative to the pivot
		// for the next rotation while ry and rz stay absolute.
		pz = sin_x * py + cos_x * pz + hz - hz;

		// around the y axis
		rz = sin_y * px + cos_y * pz + hz;
		px = cos_y * px - sin_y * pz + hx - hx;

		// around the z axis
		py = ry - hy;

		// With cx = cz = 0, as handle_slender2 calls it, this reduces to result_x = hx +
		// cos(cy)(mx-hx) - sin(cy)(mz-hz), result_z = hz + sin(cy)(mx-hx) + cos(cy)(mz-hz) and
		// result_y = my.
		result_x = cos_z * px - sin_z * py + hx;
		result_y = sin_z * px + cos_z * py + hy;
		result_z = rz;
	};

	/**
	 * Returns a static strength from 0 to 1 for how squarely the enemy sits in view. It projects a
	 * point as far ahead of the player as the enemy is, along yrot, and measures the enemy's
	 * distance from that point. Both points lie on a circle of that radius around the player, so a
	 * distance below the radius means the enemy is within about 60 degrees of the view line.
	 */
	float handle_slender2() {
		// Positions are scaled by 10 before the distance math, and the integer casts below then
		// truncate them.
		float scale = 10.0f;
		float xpos1 = Run.xpos * scale;
		float zpos1 = Run.zpos * scale;
		float enemy_x = Run.slender_x * scale;
		float enemy_z = Run.slender_z * scale;
		float look_distance;
		float slender_distance;
		float my_distance2;
		float i;
		float result = 0;
		int noise_value;

		slender_distance = getdistance(xpos1, zpos1, enemy_x, enemy_z);
		look_distance = slender_distance;
		// Keeps the integer divisor below at least 1.
		if (look_distance < 1) look_distance = 1;

		// This is the point look_distance ahead of the player, rotated by yrot about the player's
		// position.
		rotate_point(0,Run.yrot,0, xpos1,0,zpos1 - look_distance, xpos1, 0, zpos1);

		my_distance2 = getdistance(result_x, result_z, enemy_x, enemy_z);

		if (my_distance2 < look_distance) {
			// This is integer math: 255 / (int)look_distance is 0 once look_distance passes 255.
			// Example: enemy 50 scaled units away and the look-ahead point 10 from it gives
			// 255 - 10*5 = 205, minus 2*50 = 105, so a result of 0.42.
			noise_value = 255 - (int)my_distance2 * (255 / (int)look_distance);

			// A farther enemy gives less noise: 2 is taken off per scaled unit of distance, then
			// the value is clamped to 0 to 255.
			noise_value = (int)(noise_value - look_distance * 2);
			if (noise_value < 0) noise_value = 0;
			if (noise_value > 255) noise_value = 255;

			// The factor 0.004 maps 255 to 1.02, which the next line caps at 1.
			i = noise_value * 0.004f;
			if (i > 1.0f) i = 1.0f;

			result = i;
		}

		return result;
	}

	/**
	 * Runs only in play_mode 1. While the enemy is absent (slender_mode 0), it waits
	 * appearence_time seconds on timer 10 and then spawns it. While the enemy is present, it
	 * drains health by how much the enemy is in view, plays its static sound, draws it, and starts
	 * the death sequence (play_mode 6) when health runs out.
	 */
	void handle_slender(GL10 gl) {
		Random rn = new Random();

		float i;

		if (Run.play_mode == 1) {
			if (Run.slender_mode == 1) {
				i = getdistance(Run.slender_x,Run.slender_z, Run.xpos,Run.zpos);

				// If the enemy is farther than three cells, calculate_difficulty sets slender_mode
				// back to 0 and restarts the appearance timer, so the enemy disappears until the
				// next spawn.
				if (i > grid_size * 3) {
					calculate_difficulty();
					noise_static = 0.1f;
					Run.soundPool.stop(Run.sounds_play[12]);
				}
				else {
					// noise_static is clamped to 0.1 to 0.5, and everything above 0.1 comes off
					// health each frame, so up to 0.4 per frame from a full 40.
					noise_static = handle_slender2();
					if (noise_static < 0.1f) noise_static = 0.1f;
					if (noise_static > 0.5f) noise_static = 0.5f;

					if (noise_static > 0.1f) Run.health_bar = Run.health_bar - (noise_static - 0.1f);
					// Being within 0.1 world units of the enemy sets health to 0 at once.
					if (i < 0.1) {
						Run.health_bar = 0;
					}
					// Death: fog off, black clear colour and all sounds stopped. Timers 11 and 12
					// restart and 13 is zeroed so the death sound plays on the first mode-6 frame.
					// zpos becomes -0.2, which mode 6 uses as the enemy's starting depth.
					if (Run.health_bar < 0.1f) {
						gl.glClearColor(0,0,0,1);
						gl.glDisable(GL10.GL_FOG);
						all_sound_off();
						Run.play_mode = 6;
						resetgametime(11);
						resetgametime(12);
						presetgametime(13);
						Run.zpos = -0.2f;
					}

					// =====================

					if (rn.nextInt(10) < 5) {
						// Each frame has an even chance of playing the static at the current
						// strength or silencing it and dropping the overlay back to 0.1, which
						// makes it flicker.
						soundvolume(12,noise_static,noise_static);
					}
					else {
						soundvolume(12,0,0);
						noise_static = 0.1f;
					}

					// Turns the enemy toward the player, with an extra 15 degrees when which_enemy
					// is 1.
					float angle = cube.getangle(Run.xpos,Run.zpos, Run.slender_x,Run.slender_z)-180;

					if (Run.which_enemy == 1) {
						angle += 15.0f;
					}

					// slendy_index is taken from which_enemy just before drawing, so the frame
					// drawn is which_enemy's entry in slendy and t_slendy.
					slendy_index = Run.which_enemy;

					cube.drawobjectXYZ2(gl, slendy[slendy_index], slendy[slendy_index], t_slendy[slendy_index], angle, Run.slender_x, Run.slender_y, Run.slender_z);

					if (gametime(5, 150) != 0) {
						slendy_index++;
						if (slendy_index > 3) slendy_index = 0;
					}
				}
			}
			else {
				// Spawn: distance is a tenth of a cell, and random_distance grows with
				// appearence_count. With grid_size 3 and a count of 5, the enemy lands 0.3 to 1.8
				// units away on each axis, in +x and +z only. The count then drops, floored at 0,
				// so later spawns land closer.
				if (gametime(10, Run.appearence_time*1000) != 0) {
					float distance = grid_size / 2;
					distance = distance / 5f;
					float random_distance = Run.appearence_count * distance;
					Run.slender_x = Run.xpos + distance + (rn.nextFloat() * random_distance);
					Run.slender_z = Run.zpos + distance + (rn.nextFloat() * random_distance);
					Run.slender_y = 0;
					Run.appearence_count--;
					if (Run.appearence_count < 0) Run.appearence_count = 0;
					// Sets a new delay of base to 2*base-1 seconds. The static loop starts silent
					// with loop -1, and the enemy-present branch sets its volume.
					Run.appearence_time = global_appearence_time + rn.nextInt(global_appearence_time);
					Run.slender_mode = 1;
					resetgametime(10);
					soundplay(12, 0, 0, 1, -1, 1.0f);
				}
			}
		}
	}

	/**
	 * Picks a random cell at x 4 to 48 and y 10 to 48 whose enviro code is 7 (draw_cell case 20)
	 * and which differs from the note's current cell. The loop condition is true on entry because
	 * i and j start at 0, and at least one other such cell must exist.
	 */
	void new_note() {
		Random rn = new Random();
		int xx = 0;
		int yy = 0;
		int i = 0;
		int j = 0;
		int note_x;
		int note_y;

		note_x = (int)(Run.note_x / grid_size);
		note_y = (int)(Run.note_z / grid_size);
		i = 0;
		while (i < 4 || j < 10 || xx > 48 || yy > 48 || cube.enviro[xx][yy] != 7 || (xx == note_x && yy == note_y)) {
			xx = rn.nextInt(50);
			yy = rn.nextInt(50);
			i = xx;
			j = yy;
			if (i < 4 || j < 10 || xx > 48 || yy > 48 || cube.enviro[xx][yy] != 7 || (xx == note_x && yy == note_y)) {
				xx = rn.nextInt(50);
				yy = rn.nextInt(50);
				i = xx;
				j = yy;
			}
		}

		// Block 6, side 4 is a fixed collision box. The note goes at its x midpoint and its z0
		// edge, 0.17 above its y0, offset by the chosen cell's corner.
		int block = 6;
		int side = 4;

		Run.note_x = (xx * grid_size) + cube.collision_x0[block][side] + ((cube.collision_x1[block][side]-cube.collision_x0[block][side]) / 2);
		Run.note_z = (yy * grid_size) + cube.collision_z0[block][side];
		Run.note_y = cube.collision_y0[block][side] + 0.17f;
	}
	
		
	/**
	 * Writes `volume` into layer `which` of sound_grid for every cell of the inclusive rectangle
	 * x1..xx1, y1..yy1. Indices above 51 wrap by 52 (x 55 lands in column 3, for example), so
	 * bands can cross the map edge.
	 */
	void soundrect(int which,int x1,int y1,int xx1,int yy1,float volume) {
		int x,y;
		int xx,yy;

		for (y = y1; y < yy1+1; y++) {
			for (x = x1; x < xx1+1; x++) {
				xx = x;
				yy = y;
				if (xx > 51) xx = xx - 52;
				if (yy > 51) yy = yy - 52;
				sound_grid[which][xx][yy] = volume;
			}
		}
	}

	// =========================================================================
	// rendering
	// =========================================================================

	void request_texture_3(GL10 gl,int which) {
		// One-texture cache. A new id deletes the GL texture name stored for the previous id, then
		// decodes and uploads the bitmap for the new one. Two visible cells that need different
		// ids from the same cache make it reload on every switch within a frame, and an id with no
		// case still evicts the old texture.
		if (which != current_texture_3) {
			if (current_texture_3 > -1) {
				gl.glDeleteTextures(1 , cube.textures , current_texture_3);
			}
			current_texture_3 = which;
			switch (which) {
			case 28:
				cube.LoadTexture(gl, BitmapFactory.decodeResource(res, R.drawable.minivan, opts),28,1);
				break;
			case 30:
				cube.LoadTexture(gl, BitmapFactory.decodeResource(res, R.drawable.truck, opts),30,1);
				break;
			case 61:
				cube.LoadTexture(gl, BitmapFactory.decodeResource(res, R.drawable.cornfield_stalk_1, opts),61,1);
				break;
			case 63:
				cube.LoadTexture(gl, BitmapFactory.decodeResource(res, R.drawable.cemetery_tomb, opts),63,1);
				break;
			case 70:
				cube.LoadTexture(gl, BitmapFactory.decodeResource(res, R.drawable.house_outside, opts),70,1);
				break;
			}
		}
	}

	/**
	 * Same cache scheme for the page textures 45 to 53, which are requested as Run.items + 45, so
	 * each page count shows its own image.
	 */
	void request_texture_2(GL10 gl,int which) {
		if (which != current_texture_2) {
			if (current_texture_2 > -1) {
				gl.glDeleteTextures(1 , cube.textures , current_texture_2);
			}

			current_texture_2 = which;

			switch (which) {
			case 45:
				cube.LoadTexture(gl, BitmapFactory.decodeResource(res, R.drawable.paper_1, opts),45,1);
				break;
			case 46:
				cube.LoadTexture(gl, BitmapFactory.decodeResource(res, R.drawable.paper_2, opts),46,1);
				break;
			case 47:
				cube.LoadTexture(gl, BitmapFactory.decodeResource(res, R.drawable.paper_3, opts),47,1);
				break;
			case 48:
				cube.LoadTexture(gl, BitmapFactory.decodeResource(res, R.drawable.paper_4, opts),48,1);
				break;
			case 49:
				cube.LoadTexture(gl, BitmapFactory.decodeResource(res, R.drawable.paper_5, opts),49,1);
				break;
			case 50:
				cube.LoadTexture(gl, BitmapFactory.decodeResource(res, R.drawable.paper_6, opts),50,1);
				break;
			case 51:
				cube.LoadTexture(gl, BitmapFactory.decodeResource(res, R.drawable.paper_7, opts),51,1);
				break;
			case 52:
				cube.LoadTexture(gl, BitmapFactory.decodeResource(res, R.drawable.paper_8, opts),52,1);
				break;
			case 53:
				cube.LoadTexture(gl, BitmapFactory.decodeResource(res, R.drawable.paper_9, opts),53,1);
				break;
			}
		}
	}

	/**
	 * Same cache scheme, shared by the full-screen pages and by several tile types in draw_cell.
	 * LoadTexture's last argument is 0 for ids 1, 6, 14 and 72 and 1 for the rest.
	 */
	void request_texture(GL10 gl,int which) {
		if (which != current_texture) {
			if (current_texture > -1) {
				gl.glDeleteTextures(1 , cube.textures , current_texture);
			}

			current_texture = which;

			switch (which) {
			case 1: cube.LoadTexture(gl, BitmapFactory.decodeResource(res, R.drawable.mytitle, opts),1,0); break;
			case 6: cube.LoadTexture(gl, BitmapFactory.decodeResource(res, R.drawable.freegames, opts),6,0); break;

			case 14: cube.LoadTexture(gl, BitmapFactory.decodeResource(res, R.drawable.gameover, opts),14,0); break;

			case 26: cube.LoadTexture(gl, BitmapFactory.decodeResource(res, R.drawable.trussel, opts),26,1); break;
			case 33: cube.LoadTexture(gl, BitmapFactory.decodeResource(res, R.drawable.stonehenge, opts),33,1); break;
			case 34: cube.LoadTexture(gl, BitmapFactory.decodeResource(res, R.drawable.building1, opts),34,1); break;
			case 35: cube.LoadTexture(gl, BitmapFactory.decodeResource(res, R.drawable.bridge, opts),35,1); break;
			case 39: cube.LoadTexture(gl, BitmapFactory.decodeResource(res, R.drawable.house_inside, opts),39,1); break;
			case 54: cube.LoadTexture(gl, BitmapFactory.decodeResource(res, R.drawable.win, opts),54,1); break;
			case 59: cube.LoadTexture(gl, BitmapFactory.decodeResource(res, R.drawable.swamp_flower, opts),59,1); break;
			case 60: cube.LoadTexture(gl, BitmapFactory.decodeResource(res, R.drawable.cornfield_ground_1, opts),60,1); break;
			case 62: cube.LoadTexture(gl, BitmapFactory.decodeResource(res, R.drawable.cemetery_ground, opts),62,1); break;
			case 64: cube.LoadTexture(gl, BitmapFactory.decodeResource(res, R.drawable.barn, opts),64,1); break;

			case 72: cube.LoadTexture(gl, BitmapFactory.decodeResource(res, R.drawable.options, opts),72,0); break;
			}
		}
	}

	/**
	 * Draws the tile at map cell (x,y) at world corner (x*grid_size, y*grid_size). If the player
	 * is within 1 unit of that corner on both axes, it also records the cell as the player's
	 * current one for collision, terrain height and sound.
	 */
	void draw_cell(GL10 gl,int x,int y,int sound) {
		float xx = x * grid_size;
		float zz = y * grid_size;
		int i;

		int terrain_map = 0;
		int terrain_rect = 0;
		float real_angle = 0;
		int terrain_sound = 0;

		// wrap around the map edges
		if (x < 0 || y < 0 || x > 50 || y > 50) {
			// Neighbours past the edge wrap by 51, so x = -1 draws cell 50 and x = 51 draws cell
			// 0. The world position xx, zz keeps the unwrapped value, so the tile appears beyond
			// the edge.
			if (x<0) x = x + 51;
			if (y<0) y = y + 51;
			if (x>50) x = x - 51;
			if (y>50) y = y - 51;
		}

		// i is the draw case chosen from the enviro code below, and angle is the tile's rotation.
		// Codes not listed leave i at 0, which draws nothing.
		i = 0;
		float angle = 0;

		if (cube.enviro[x][y] == 1) {
			i = 21;
			angle = 270;
		}

		if (cube.enviro[x][y] == 2) {
			i = 21;
			angle = 180;
		}

		if (cube.enviro[x][y] == 3) {
			i = 21;
			angle = 90;
		}

		if (cube.enviro[x][y] == 4) {
			i = 21;
			angle = 0;
		}

		if (cube.enviro[x][y] == 5) {
			i = 22;
			angle = 0;
		}

		if (cube.enviro[x][y] == 6) {
			i = 22;
			angle = 90;
		}

		if (cube.enviro[x][y] == 7) {
			i = 20;
		}

		if (cube.enviro[x][y] == 8) {
			i = 23;
			angle = 270;
		}

		if (cube.enviro[x][y] == 9) {
			i = 23;
			angle = 180;
		}

		if (cube.enviro[x][y] == 10) {
			i = 23;
			angle = 90;
		}

		if (cube.enviro[x][y] == 11) {
			i = 23;
		}

		if (cube.enviro[x][y] == 12) {
			i = 24;
		}

		if (cube.enviro[x][y] == 13) {
			i = 25;
			angle = 270;
		}

		if (cube.enviro[x][y] == 14) {
			i = 26;
		}

		if (cube.enviro[x][y] == 15) {
			i = 27;
		}

		if (cube.enviro[x][y] == 16) {
			i = 28;
		}

		if (cube.enviro[x][y] == 17) {
			i = 29;
		}

		if (cube.enviro[x][y] == 18) {
			i = 30;
			angle = 90;
		}

		if (cube.enviro[x][y] == 19) {
			i = 31;
		}

		if (cube.enviro[x][y] == 20) {
			i = 32;
			angle = 180;
		}

		if (cube.enviro[x][y] == 21) {
			i = 33;
		}

		if (cube.enviro[x][y] == 22) {
			i = 34;
		}

		if (cube.enviro[x][y] == 23) {
			i = 35;
		}

		if (cube.enviro[x][y] == 24) {
			i = 36;
		}

		if (cube.enviro[x][y] == 25) {
			i = 37;
		}

		if (cube.enviro[x][y] == 26) {
			i = 38;
		}

		if (cube.enviro[x][y] == 27) {
			i = 39;
		}

		// Stored with the current cell so that fix_real_x and fix_real_z can turn the player's
		// position into the tile's unrotated frame.
		real_angle = angle;

		// terrain_map is the block passed to terrain_collision, terrain_rect is the model whose
		// data cube.collision tests (0 when the tile has none), and terrain_sound picks the
		// footstep loop.
		switch (i) {
		case 20: // gray ground, trees and concrete border
			cube.drawobjectXYZ(gl, 5, 21, 0, xx, 0, zz);
			if (Run.tree_type == 0) cube.drawobjectXYZ(gl, 50, 22, 0, xx, 0, zz);
			else cube.drawobjectXYZ(gl, 6, 22, 0, xx, 0, zz);
			if (Run.grass == 1) cube.drawobjectXYZ(gl, 51, 21, 0, xx, 0, zz);
			terrain_map = 2;
			terrain_rect = 6;
			break;

		case 21: // corner road, gray ground and concrete border
			cube.drawobjectXYZ(gl, 1, 21, 0, xx, 0, zz);
			cube.drawobjectXYZ(gl, 4, 20, angle, xx, 0, zz);
			terrain_map = 1;
			break;

		case 22: // straight road, trees, gray ground and light pole
			cube.drawobjectXYZ(gl, 1, 21, 0, xx, 0, zz);
			cube.drawobjectXYZ(gl, 2, 65, angle, xx, 0, zz);
			cube.drawobjectXYZ(gl, 3, 20, angle, xx, 0, zz);
			terrain_map = 1;
			terrain_rect = 2;
			break;

		case 23: // stop sign intersection
			cube.drawobjectXYZ(gl, 1, 21, 0, xx, 0, zz);
			cube.drawobjectXYZ(gl, 7, 20, angle, xx, 0, zz);
			cube.drawobjectXYZ(gl, 8, 23, angle, xx, 0, zz);
			terrain_map = 1;
			break;

		case 24: // cliffs and water
			cube.drawobjectXYZ(gl, 9, 24, 0, xx, 0, zz);
			cube.draw_scene_model(gl, 32, water_index, 44, xx, 0, zz);

			// Timer 7 is shared by all water tiles, so however many are on screen, water_index
			// advances once per 100 ms through slots 32 to 39.
			if (gametime(7,100) != 0) {
				water_index++;
				if (water_index > 39) water_index = 32;
			}

			terrain_map = 3;
			break;

		case 25: // railroad floor
			cube.drawobjectXYZ(gl, 10, 25, angle, xx, 0, zz);
			real_angle = angle;
			terrain_map = 4;
			break;

		case 26: // trussels
			cube.drawobjectXYZ(gl, 9, 24, 0, xx, 0, zz);
			request_texture(gl, 26);
			cube.drawobjectXYZ(gl, 11, 26, angle, xx, 0, zz);
			cube.draw_scene_model(gl, 32, water_index, 44, xx, 0, zz);

			if (gametime(7,100) != 0) {
				water_index++;
				if (water_index > 39) water_index = 32;
			}
			real_angle = angle;
			terrain_map = 5;
			break;

		case 27: // CAR
			cube.drawobjectXYZ(gl, 20, 21, 0, xx, 0, zz);
			request_texture_3(gl, 28);
			cube.drawobjectXYZ(gl, 12, 28, 0, xx, 0, zz);
			terrain_map = 7;
			break;

		case 28: // TRUCK
			cube.drawobjectXYZ(gl, 13, 29, 0, xx, 0, zz);
			request_texture_3(gl, 30);
			cube.drawobjectXYZ(gl, 14, 30, 0, xx, 0, zz);
			terrain_map = 7;
			terrain_rect = 14;
			terrain_sound = 1;
			break;

		case 29: // STONEHENGE
			cube.drawobjectXYZ(gl, 20, 21, 0, xx, 0, zz);
			request_texture(gl, 33);
			cube.drawobjectXYZ(gl, 19, 33, 0, xx, 0, zz);
			terrain_map = 7;
			terrain_rect = 19;
			break;

		case 30: // BRIDGE
			cube.drawobjectXYZ(gl, 9, 24, 0, xx, 0, zz);
			cube.drawobjectXYZ(gl, 3, 20, angle, xx, 0, zz);
			request_texture(gl, 35);
			cube.drawobjectXYZ(gl, 21, 35, angle, xx, 0, zz);
			cube.draw_scene_model(gl, 32, water_index, 44, xx, 0, zz);

			if (gametime(7,100) != 0) {
				water_index++;
				if (water_index > 39) water_index = 32;
			}

			terrain_map = 7;
			terrain_sound = 1;
			break;

		case 31: // WATER TOWER
			cube.drawobjectXYZ(gl, 20, 21, 0, xx, 0, zz);
			cube.drawobjectXYZ(gl, 22, 36, 180, xx, 0, zz);
			terrain_map = 7;
			terrain_rect = 22;
			break;

		case 32: // WAREHOUSE
			cube.drawobjectXYZ(gl, 20, 21, 0, xx, 0, zz);
			request_texture(gl, 34);
			cube.drawobjectXYZ(gl, 17, 34, angle, xx, 0, zz);
			terrain_map = 7;
			terrain_rect = 17;
			break;

		case 33: // PHONE
			cube.drawobjectXYZ(gl, 20, 20, 0, xx, 0, zz);
			cube.drawobjectXYZ(gl, 3, 20, angle, xx, 0, zz);
			cube.drawobjectXYZ(gl, 16, 32, 0, xx, 0, zz);
			terrain_map = 7;
			terrain_rect = 16;
			terrain_sound = 1;
			break;

		case 34: // HOUSE
			cube.drawobjectXYZ(gl, 20, 21, 0, xx, 0, zz);
			request_texture(gl, 39);
			cube.drawobjectXYZ(gl, 24, 39, 0, xx, 0.026999999f, zz);
			request_texture_3(gl, 70);
			cube.drawobjectXYZ(gl, 25, 70, 0, xx, 0.026999999f, zz);
			terrain_map = 7;
			terrain_rect = 25;
			break;

		case 35: // TOWER
			cube.drawobjectXYZ(gl , 20 , 21 , 0 , xx , 0 , zz);
			cube.drawobjectXYZ(gl , 41 , 43 , 0 , xx , 0 , zz);
			terrain_map = 7;
			terrain_rect = 41;
			break;

		case 36: // SWAMP
			request_texture(gl, 59);
			cube.drawobjectXYZ(gl , 42 , 59 , 0 , xx, 0 , zz);
			cube.drawobjectXYZ(gl , 44 , 59 , 0 , xx, 0 , zz);
			cube.draw_scene_model(gl, 43, water_index, 44, xx, -0.1f, zz);

			if (gametime(7,100) != 0) {
				water_index++;
				if (water_index > 39) water_index = 32;
			}
			
			terrain_map = 6;
			break;

		case 37: // CORNFIELD GROUND
			request_texture(gl, 60);
			cube.drawobjectXYZ(gl , 45 , 60 , 0 , xx, 0 , zz);
			request_texture_3(gl, 61);
			cube.drawobjectXYZ(gl , 46 , 61 , 0 , xx, 0 , zz);
			terrain_map = 7;
			break;

		case 38: // CEMETERY
			request_texture(gl, 62);
			cube.drawobjectXYZ(gl , 47 , 62 , 0 , xx, 0 , zz);
			request_texture_3(gl, 63);
			cube.drawobjectXYZ(gl , 48 , 63 , 0 , xx, 0 , zz);
			terrain_map = 7;
			terrain_rect = 48;
			break;
			
		case 39: // BARN
			request_texture(gl, 64);
			cube.drawobjectXYZ(gl , 49 , 64 , 0 , xx, 0 , zz);
			terrain_map = 7;
			terrain_rect = 49;
			break;
			
		}

		// Only a cell whose corner is within 1 unit of the player on both axes is recorded. With
		// the fixed draw order in draw_scene_final_scene, a later matching cell overwrites an
		// earlier one.
		if (Run.xpos > xx - 1 && Run.xpos < xx + 1 &&
				Run.zpos > zz - 1 && Run.zpos < zz + 1) {
			cube.real_x = xx;
			cube.real_z = zz;
			cube.real_cx = x;
			cube.real_cz = y;
			cube.real_angle = real_angle;
			cube.real_block = terrain_map;
			cube.real_rect = terrain_rect;
			// The local terrain_sound shadows the field inside this method, so it is copied across
			// explicitly here.
			this.terrain_sound = terrain_sound;
		}
	}

	/**
	 * Returns the player's x relative to the current cell's corner, rotated by cube.real_angle
	 * degrees with pi taken as 3.14. This gives the coordinate in the tile's own frame that the
	 * collision and terrain lookups receive. At angle 0 it is just xpos - real_x; at 90 it is
	 * about -(zpos - real_z).
	 */
	float fix_real_x() {
		double angle = cube.real_angle;
		float x = Run.xpos - cube.real_x;
		float z = Run.zpos - cube.real_z;
		x = ((float)Math.cos(angle/180.0 * 3.14f)) * x - ((float)Math.sin(angle/180.0 * 3.14f)) * z;
		return x;
	}

	/**
	 * Matching z, computed as sin·x + cos·z of the same offset, so at angle 90 it is about xpos -
	 * real_x.
	 */
	float fix_real_z() {
		double angle = cube.real_angle;
		float x = Run.xpos - cube.real_x;
		float z = Run.zpos - cube.real_z;
		z = ((float)Math.sin(angle/180.0 * 3.14f)) * x + ((float)Math.cos(angle/180.0 * 3.14f)) * z;
		return z;
	}

	// =========================================================================
	// DRAW SCENE
	// =========================================================================
	void draw_scene_final_scene(GL10 gl, float xtrans, float ytrans, float ztrans, float sceneroty) {
		int x, y;
		float i;
		int steps_back = 0;
		float px,pz;

		// Advances play_mode 1 by one frame: tiles, pickups, terrain height, bars, movement with
		// collision, messages, map wrap, ambient and footstep sound, and the height check for game
		// over.
		float current_x = Run.xpos;
		float current_z = Run.zpos;
		float current_yrot = Run.user_angle;

		float xx;
		float yy;
		float zz;

		float piover180 = 0.017453292f;
		// The centre of the 3x3 block is one cell ahead of the player. Since cos(a-90) = sin a and
		// sin(a-90) = -cos a, a user_angle of 0 puts it grid_size toward -z, matching the -cos
		// step used for movement.
		xx = current_x + grid_size * (float)Math.cos((current_yrot - 90) / 180.0 * 3.14f);
		yy = current_z + grid_size * (float)Math.sin((current_yrot - 90) / 180.0 * 3.14f);

		x = Math.round(xx / grid_size);
		y = Math.round(yy / grid_size);

		// The centre cell is drawn first; the eight neighbours follow, and any of them close
		// enough to the player replaces it as the recorded cell.
		draw_cell(gl , x+0 , y+0 , 4);
		draw_cell(gl , x+0 , y-1 , 1);
		draw_cell(gl , x+0 , y + 1 , 7);
		draw_cell(gl , x + 1 , y - 1 , 2);
		draw_cell(gl , x + 1 , y + 0 , 5);
		draw_cell(gl , x + 1 , y + 1 , 8);
		draw_cell(gl , x - 1 , y + 1 , 6);
		draw_cell(gl , x - 1 , y + 0 , 3);
		draw_cell(gl , x - 1 , y - 1 , 0);

		float note_distance = getdistance(Run.note_x, Run.note_z, Run.xpos, Run.zpos);
		
		// Pickups are drawn only within three cells, and the page texture is Run.items + 45.
		if (note_distance < grid_size*3) {
			request_texture_2(gl,Run.items+45);
			cube.drawobjectXYZ(gl, 18, Run.items+45, 0, Run.note_x, Run.note_y, Run.note_z + 0.024f);
		}

		float flash_distance = getdistance(Run.flash_x,Run.flash_z,Run.xpos,Run.zpos);

		if (flash_distance < grid_size*3) {
			cube.drawobjectXYZ(gl, 31, 43, 45, Run.flash_x, Run.flash_y, Run.flash_z);
		}

		// DON'T LET ME GO UNDERGROUND
		float old_xpos = Run.xpos;
		float old_ypos = Run.ypos;
		float old_zpos = Run.zpos;

		// 32768 marks that no surface has been found yet; a hit below it replaces it, and with no
		// hit the player keeps the old height.
		terrain_y = 32768;
		
		// The terrain block and the cell-local position both come from the cell that draw_cell
		// recorded in this frame.
		i = cube.terrain_collision(cube.real_block, fix_real_x(), Run.ypos, fix_real_z());
		
		if (i != -32768 && i < terrain_y) terrain_y = i;
		
		if (terrain_y == 32768) terrain_y = old_ypos;
		if (terrain_y == -32768) {
			Run.xpos = old_xpos;
			Run.ypos = old_ypos;
			terrain_y = old_ypos;
			Run.zpos = old_zpos;
		}

		// Every 100 ms, below running speed the run bar refills by 0.05 up to 40; at running speed
		// it drains by 0.4 unless cheat_run is set, so a full bar lasts 10 s and refills in 80 s.
		// A lit flashlight drains 0.01, about 400 s from full, and switches off below 1.
		if (gametime(4,100) != 0) {
			if (player_speed < running_speed) {
				Run.running_bar += 0.05f;
				if (Run.running_bar > 40) Run.running_bar = 40;
			}
			else {
				if (Run.cheat_run == 0)
					Run.running_bar -= 0.4f;
				
				if (Run.running_bar < 1) {
					Run.running_bar = 0;
				}
			}

			if (Run.flashlight == 1) {
				if (Run.cheat_flashlight == 0)
					Run.flashlight_bar -= 0.01f;
				
				if (Run.flashlight_bar < 1) {
					Run.flashlight_bar = 0;
					Run.flashlight = 0;
				}
			}

		}

		// Collecting a page places a new one and counts it. The ninth page switches to the win
		// page (mode 4) and starts its 5 s timer 8.
		if (note_distance < 0.04) {
			soundplay(10,1,1,1,0,1.0f);
			new_note();
			Run.items++;

			if (Run.items > 8) {
				soundplay(9,1,1,1,0,1.0f);
				Run.play_mode = 4;
				resetgametime(8);
			}
		}

		// Picking up the flashlight refills its bar and moves it to another corner-road cell.
		if (flash_distance < 0.09) {
			soundplay(10,1,1,1,0,1.0f);
			Run.flashlight_bar = 40;
			new_flashlight();
		}

		// check collisions
		if (gametime(20,25) != 0) {

			// Every 25 ms the player steps player_speed along move_user_angle: x by the sine and z
			// by the negative cosine.
			i = Run.move_user_angle * piover180;

			xx = (float)Math.sin(i) * player_speed;
			zz = (float)Math.cos(i) * player_speed;

			// Each axis is moved and tested on its own, so a blocked axis still lets the other
			// slide along a wall. While the cell-local spot collides, the step is undone again, up
			// to five times, which can push the player back past where the step began.
			Run.xpos = Run.xpos + xx;

			steps_back = 0;
			while (steps_back < 5) {
				px = fix_real_x();
				pz = fix_real_z();

				if (cube.collision(cube.real_rect,px,Run.ypos,pz) != 0) {
					Run.xpos = Run.xpos - xx;
					steps_back = steps_back + 1;
				}
				else steps_back = 6;
			}

			Run.zpos = Run.zpos - zz;

			steps_back = 0;
			while (steps_back < 5) {
				px = fix_real_x();
				pz = fix_real_z();

				if (cube.collision(cube.real_rect, px, Run.ypos, pz) != 0) {
					Run.zpos = Run.zpos + zz;
					steps_back = steps_back + 1;
				}
				else steps_back = 6;
			}
		}

		// The player snaps up onto the terrain at once and falls toward it by 0.01 per frame.
		if (Run.ypos < terrain_y) Run.ypos = terrain_y;
		if (Run.ypos > terrain_y) {
			Run.ypos -= 0.01f;
			if (Run.ypos < terrain_y) Run.ypos = terrain_y;
		}

		// Inside model 16 with which_object 1, sound 11 repeats every 2 s.
		if (cube.real_rect == 16 && Cube.which_object == 1) {
			if (gametime(6,2000) != 0) {
				soundplay(11,1,1,1,0,1.0f);
			}
		}
		

		// Message selection: when which_object falls back to 0, message 0 is shown; models 17 and
		// 14 with which_object 1 or 2 show messages 1, 3 and 4.
		if (old_which_object != 0 && Cube.which_object == 0) {
			which_message = 0;
			update_text = 1;
		}
		
		if (cube.real_rect == 17 && Cube.which_object == 1) {
			which_message = 1;
			update_text = 1;
		}
		
		if (cube.real_rect == 14 && Cube.which_object == 1) {
			which_message = 3;
			update_text = 1;
		}

		if (cube.real_rect == 14 && Cube.which_object == 2) {
			which_message = 4;
			update_text = 1;
		}
		
		old_which_object = Cube.which_object;
		
		// wrap the player around the map
		float grid_max = 51.0f * grid_size;

		// Wraps the player across the 51-cell map. With grid_size 3, grid_max is 153, and an x of
		// 154 becomes 1.
		if (Run.xpos < grid_size) Run.xpos = Run.xpos + grid_max;
		if (Run.zpos < grid_size) Run.zpos = Run.zpos + grid_max;
		if (Run.zpos > grid_max) Run.zpos = Run.zpos - grid_max;
		if (Run.xpos > grid_max) Run.xpos = Run.xpos - grid_max;

		// =========================================================================

		float volume;
		float volume1 = 0;
		float volume2 = 0;
		float volume3 = 0;

		// Ambient layer: the highest-numbered sound_grid layer with a positive volume in the
		// current cell wins. For example, volumes of 0.3 in layer 1 and 0.1 in layer 2 play sound
		// 2 at 0.1.
		volume1 = sound_grid[1][cube.real_cx][cube.real_cz];
		volume2 = sound_grid[2][cube.real_cx][cube.real_cz];
		volume3 = sound_grid[3][cube.real_cx][cube.real_cz];

		volume = 0;
		i = 0;

		if (volume1 > 0) {
			volume = volume1;
			i = 1;
		}

		if (volume2 > 0) {
			volume = volume2;
			i = 2;
		}

		if (volume3 > 0) {
			volume = volume3;
			i = 3;
		}

		// A change of layer stops the old loop and starts the new one silently, and its volume is
		// then set every frame. With no positive layer, i is 0 and sound 0 is started at zero
		// volume.
		if (i != different_sound) {
			if (different_sound > 0) {
				Run.soundPool.stop(Run.sounds_play[different_sound]);
			}
			soundplay((int)i,0,0,1,-1,1.0f);
			different_sound = (int)i;
		}

		soundvolume((int)i , volume , volume);

		// =========================================================================

		if (player_speed != 0) {
			float rate = 1;

			// Entering a new terrain block stops both footstep loops and restarts the one that
			// matches terrain_sound.
			if (cube.real_block != last_block) {
				Run.soundPool.stop(Run.sounds_play[6]);
				Run.soundPool.stop(Run.sounds_play[7]);

				if (terrain_sound == 1) {
					soundplay(7,0,0,1,-1,1.0f);
				}
				else {
					soundplay(6,0,0,1,-1,1.0f);
				}

				last_block = cube.real_block;
			}

			Random rn = new Random();

			float volume_up;

			// Footstep volume is re-rolled every frame to a value from 0.0 to 0.9 in steps of 0.1.
			// Running doubles the rate, capped at 1.5 for loop 6.
			volume_up = 0.1f * rn.nextInt(10);

			if (player_speed == running_speed) rate = 2.0f;

			if (terrain_sound == 1) {
				soundvolume(6,0,0);
				soundvolume(7,volume_up,volume_up);
				Run.soundPool.setRate(Run.sounds_play[7],rate);
			} else {
				soundvolume(7, 0, 0);
				soundvolume(6,volume_up,volume_up);
				if (rate == 2) rate = 1.5f;
				Run.soundPool.setRate(Run.sounds_play[6],rate);
			}
		}
		else {
			soundvolume(6,0,0);
			soundvolume(7,0,0);
		}

		// =========================================================================
		
		if (Run.ypos > 5.047f) {
			// Rising above 5.047 ends the round: game-over page (mode 5) with timer 9, all sounds
			// off, and sound 8.
			resetgametime(9);
			Run.play_mode = 5;
			all_sound_off();
			soundplay(8,1,1,1,0,1.0f);
		}
	}

	// =========================================================================
	// init
	// =========================================================================
	public void myinit(GL10 gl) {
		// Runs on the GL thread from onSurfaceCreated. It uploads the HUD textures into fixed
		// slots and then builds the level, with is_it_loading held at 1 across both.
		Resources res = context.getResources();
		BitmapFactory.Options opts = new BitmapFactory.Options();
		opts.inScaled = false;
		opts.inDensity = 0;
		opts.inTargetDensity = 0;
		opts.inPurgeable = true;

		is_it_loading = 1;
		// As the draw code uses them: slots 2 to 4 are the frames of the noise overlay, 5 is the
		// map image, 7 and 18 are the full-view overlays with and without the flashlight, and 8 to
		// 13 plus 16 and 17 are the compass slots. 19 is the sheet the page counter crops from.
		cube.LoadTexture(gl, BitmapFactory.decodeResource(res, R.drawable.noise, opts), 2,0);		
		cube.LoadTexture(gl, BitmapFactory.decodeResource(res, R.drawable.noise1, opts), 3,0);	
		cube.LoadTexture(gl, BitmapFactory.decodeResource(res, R.drawable.noise2, opts), 4,0);	

		cube.LoadTexture(gl, BitmapFactory.decodeResource(res, R.drawable.usermap, opts), 5,0);	
		
		cube.LoadTexture(gl, BitmapFactory.decodeResource(res, R.drawable.flashlight, opts), 7,0);

		cube.LoadTexture(gl, BitmapFactory.decodeResource(res, R.drawable.compass_0, opts), 8,0);
		cube.LoadTexture(gl, BitmapFactory.decodeResource(res, R.drawable.compass_45, opts), 9,0);
		cube.LoadTexture(gl, BitmapFactory.decodeResource(res, R.drawable.compass_90, opts), 10,0);
		cube.LoadTexture(gl, BitmapFactory.decodeResource(res, R.drawable.compass_135, opts), 11,0);
		cube.LoadTexture(gl, BitmapFactory.decodeResource(res, R.drawable.compass_180, opts), 12,0);
		cube.LoadTexture(gl, BitmapFactory.decodeResource(res, R.drawable.compass_225, opts), 13,0);

		cube.LoadTexture(gl, BitmapFactory.decodeResource(res, R.drawable.close, opts), 15,0);

		cube.LoadTexture(gl, BitmapFactory.decodeResource(res, R.drawable.compass_270, opts), 16,0);
		cube.LoadTexture(gl, BitmapFactory.decodeResource(res, R.drawable.compass_315, opts), 17,0);
		cube.LoadTexture(gl, BitmapFactory.decodeResource(res, R.drawable.dark, opts), 18,0);

		cube.LoadTexture(gl, BitmapFactory.decodeResource(res, R.drawable.font, opts), 19,0);

		// -------------------------------------------------------
		
		terrain_y = 5;
		// The level load comes after the HUD textures; terrain_y was set to 5 just above as the
		// height used before the first terrain lookup.
		load_scene_final_scene(gl);

		is_it_loading = 0;
	}

	// =========================================================================
	// MAIN OPENGL ROUTINE
	// =========================================================================

	public void dofog(GL10 gl) {
		// Fog colour is white when time_of_day is 1 and black otherwise. glFogfv takes it through
		// a direct FloatBuffer in native byte order.
		float[] fogColor = {0.0f, 0.0f, 0.0f, 1.0f};

		if (Run.time_of_day == 1) {
			fogColor[0] = 1.0f;
			fogColor[1] = 1.0f;
			fogColor[2] = 1.0f;
			fogColor[3] = 1.0f;
		}
		
		ByteBuffer byteBuf = ByteBuffer.allocateDirect(fogColor.length * 4);
		byteBuf.order(ByteOrder.nativeOrder());
		FloatBuffer fogColorBuffer = byteBuf.asFloatBuffer();
		fogColorBuffer.put(fogColor);
		fogColorBuffer.position(0);
        gl.glFogfv(GL10.GL_FOG_COLOR, fogColorBuffer);
	}
	
	
	@Override
	public void onSurfaceCreated(GL10 gl, EGLConfig config) {   
		// Linear fog runs from 0 to 3 units. Density only applies to the exponential fog modes, so
		// the density call has no effect here.
		gl.glFogf(GL10.GL_FOG_MODE, GL10.GL_LINEAR);

		dofog(gl);

		gl.glFogf(GL10.GL_FOG_DENSITY, 3);
		gl.glHint(GL10.GL_FOG_HINT, GL10.GL_FASTEST);
		gl.glFogf(GL10.GL_FOG_START, 0);
		gl.glFogf(GL10.GL_FOG_END, 3);

		gl.glEnable(GL10.GL_FOG);
		gl.glEnable(GL10.GL_TEXTURE_2D);

		// A surface created during the death sequence gets a dark red clear colour of 0 to 0.4;
		// otherwise the clear colour follows time_of_day, like the fog.
		if (Run.play_mode == 6) {
			Random rn = new Random();
			float i;

			i = rn.nextInt(5);
			i = i * 0.1f;
			gl.glClearColor(i, 0, 0, 0.5f);
		}
		else {
			if (Run.time_of_day == 1)
				gl.glClearColor(1,1,1,1);
			else gl.glClearColor(0, 0, 0, 1);
		}  
		
		gl.glClearDepthf(1.0f);         
		gl.glHint(GL10.GL_PERSPECTIVE_CORRECTION_HINT, GL10.GL_FASTEST);
		gl.glDisable(GL10.GL_DITHER); 
		// =========================================================================
		myinit(gl);
		// =========================================================================
	};

	/**
	 * Same loop as stopallsounds: stops the streams recorded for ids 0 to 21.
	 */
	void all_sound_off() {
		int i;
		for (i = 0; i < 22; i++) {
			Run.soundPool.stop(Run.sounds_play[i]);
		}
	}

	// =========================================================================

	float X(float what) {
		float result;

		// Scales a coordinate from a 512-unit design width to the view width; X(18) is 28.125 on
		// an 800-pixel view. Y does the same for the height.
		float m_current_width = getWidth();

		result = m_current_width / 512;
		result = result * what;
		return result;
	}

	float Y(float what) {
		float result;

		float m_current_height = getHeight();

		result = m_current_height / 512;
		result = result * what;
		return result;
	}

	/**
	 * Per-frame entry on the GL thread: music, a 3D pass for modes 1 and 6, then the 2D pass, then
	 * a possible exit.
	 */
	@Override
	public void onDrawFrame(GL10 gl) {
		// =========================================================================
		float xx;
		float zz;
		// =========================================================================
		Random rn;
		// =========================================================================

		if (Run.play_mode == 1) {

			// Music: phase 0 plays sounds 13 to 16, one every 2 s, then phase 1 plays a random one
			// of 17 to 21 every 4 s. which_note counts those, and after six it returns to phase 0.
			if (which_note == 0) {
				if (gametime(17,2000) != 0) {
					soundplay(which_note_play + 13,1,1,1,0,1.0f);
					which_note_play++;
					if (which_note_play > 3) {
						which_note_play = 0;
						which_note = 1;
						resetgametime(18);
					}
				}
			}
			else {
				if (gametime(18,4000) != 0) {
					Random rn2 = new Random();
					int sound = 0;

					sound = rn2.nextInt(5) ;
					if (sound == 5) {
						which_note = 0;
						resetgametime(17);
					}
					else {

						soundplay(sound + 17,1,1,1,0,1.0f);
						if (which_note != 0) which_note = which_note + 1;
						if (which_note > 6) {
							which_note = 0;
							resetgametime(17);
						}
					}
				}
			}
		}

		// =========================================================================

		gl.glClear(GL10.GL_COLOR_BUFFER_BIT | GL10.GL_DEPTH_BUFFER_BIT);
		gl.glLoadIdentity();

		// The scene is drawn depth-tested and unblended, and the alpha test discards fully
		// transparent texels so cut-out textures do not write depth.
		gl.glDepthFunc(GL10.GL_LEQUAL);

		gl.glDisable(GL10.GL_BLEND);
		gl.glEnable(GL10.GL_DEPTH_TEST);
		gl.glBlendFunc(GL10.GL_ONE,GL10.GL_ONE_MINUS_SRC_ALPHA);

		GLES10.glEnable(GLES10.GL_ALPHA_TEST);
		GLES10.glAlphaFunc(GLES10.GL_GREATER, 0.0f);

		// =========================================================================
		// now draw something
		// =========================================================================	

		xx = Run.xpos;

		float yy = Run.ypos;
		zz = Run.zpos;

		// ======================================================

		if (Run.play_mode == 1) {
			// Head bob: walking climbs from 0 to 12 by 2 per frame and back down, lowering the eye
			// by up to 0.012.
			if (player_speed == 0.f) {
				walking = 0;
			}
			else {
				// head bobbing while walking
				if (which_way == 0) walking = walking + 2;
				else walking = walking - 2;

				if (walking < 1) which_way = 0;
				if (walking > 10) which_way = 1;
			}
			
			yy = (5.0f - 0.001f * walking);

			yy = Run.ypos - yy;

			float ytrans = yy;

			float xtrans = -xx;
			float ztrans = -zz;

			float rx = 0;
			float ry = 0;

			// View transform: pitch by xrot, yaw by -(360 - user_angle), then move the world by
			// minus the player's position. In fixed-function order the translate applies to the
			// vertices first.
			float sceneroty = 360.0f - Run.user_angle + rx;

			gl.glRotatef(Run.xrot + ry, 1.0f, 0.0f, 0.0f); // look_angle_y

			gl.glRotatef(-sceneroty, 0.0f, 1.0f, 0.0f); // face_angle	

			gl.glTranslatef(xtrans, ytrans, ztrans);

			draw_scene_final_scene(gl, xx, Run.ypos, zz, Run.user_angle);

			// The enemy is drawn after the tiles, in the same view transform.
			handle_slender(gl);
		}
		
		// ======================================================

		if (Run.play_mode == 6) {
			// Death sequence: after 5 s on timer 11 it switches to the game-over page and restores
			// the fog and clear colour that were turned off at death.
			if (gametime(11,5000) != 0) {
				Run.soundPool.stop(Run.sounds_play[12]);
				Run.health_bar = 0;
				Run.play_mode = 5;
				resetgametime(9);
				noise_static = 0.1f;
				all_sound_off();
				soundplay(9,1,1,1,0,1.0f);
				gl.glEnable(GL10.GL_FOG);
				if (Run.time_of_day == 1)
					gl.glClearColor(1,1,1,1);
				else gl.glClearColor(0, 0, 0, 1);
				
			}
			else {
				// Jitters the camera by up to 0.4 degrees. The enemy is drawn at view depth
				// Run.zpos, which starts at -0.2 and rises 0.001 every 35 ms, so it comes about
				// 0.14 closer over the 5 s.
				rn = new Random();
				if (rn.nextInt(10) < 5) {
					soundvolume(12,0.5f,0.5f);
				}

				float xtrans = 0;
				float ytrans = 0;
				float ztrans = 0;

				float ry = 0;
				float sceneroty = 360.0f - rn.nextInt(5) * 0.1f;
				float rx = rn.nextInt(5) * 0.1f;

				gl.glRotatef(rx + ry, 1.0f, 0.0f, 0.0f); // look_angle_y
				gl.glRotatef(-sceneroty, 0.0f, 1.0f, 0.0f); // face_angle
				gl.glTranslatef(xtrans, ytrans, ztrans);

				slendy_index = Run.which_enemy;

				float angle_y = 0;
				if (Run.which_enemy == 1) angle_y += 15.0f;

				cube.drawobjectXYZ2(gl , slendy[slendy_index] , slendy[slendy_index] , t_slendy[slendy_index] , angle_y , 0 , -0.17f, Run.zpos);

				if (gametime(5, 150) != 0) {
					slendy_index++;
					if (slendy_index > 3) slendy_index = 0;
				}

				if (gametime(13,1700) != 0) {
					soundplay(9,1,1,1,0,1.0f);
				}

				if (gametime(12,35) != 0) {
					Run.zpos += 0.001f;
				}

				// The overlay flickers between 0 and 0.1.
				noise_static = rn.nextInt(2) * 0.1f;
			}
		}
		
		// ======================================================
		// NOW DRAW USER INTERFACE
		// ======================================================

		if (performance < 1 || (Run.play_mode != 1 && Run.play_mode != 6)) {

			// 2D pass with a pushed y-down orthographic projection. glDrawTexfOES itself works in
			// window coordinates with y rising from the bottom, which is why positions are written
			// as new_height - Y(...).
			gl.glMatrixMode(GL10.GL_PROJECTION);
			gl.glPushMatrix();
			gl.glLoadIdentity();              
			gl.glOrthof(0f, getWidth(), getHeight(), 0f, -1f, 10f);  
			gl.glMatrixMode(GL10.GL_MODELVIEW);
			gl.glLoadIdentity();

			gl.glClear(GL10.GL_DEPTH_BUFFER_BIT);
			
			gl.glEnable(GL10.GL_ALPHA_TEST);
			gl.glEnable(GL10.GL_BLEND);
			gl.glBlendFunc(GL10.GL_SRC_ALPHA,GL10.GL_ONE_MINUS_SRC_ALPHA);
			
			// Sound 4 plays once every 30 s in every mode that reaches this pass.
			if (gametime(2, 30000) != 0) {
				soundplay(4,1,1,1,0,1.0f);
			}
			
			// static noise overlay
			gl.glColor4f(1,1,1,noise_static);
			
			// The noise overlay frame advances every 100 ms through texture slots 2, 3 and 4.
			if (gametime(1, 100) != 0) {
				noise++;
				if (noise > 2) noise = 0;
			}
			
			gl.glBindTexture(GL10.GL_TEXTURE_2D, cube.textures[noise+2]);
			
			// crop is x, y, width and height in texels; here a 256x256 region is stretched over
			// the whole view.
			int[] crop = new int[4];

			crop[2] = 256;
			crop[3] = 256;
			
			((GL11) gl).glTexParameteriv(GL10.GL_TEXTURE_2D, GL11Ext.GL_TEXTURE_CROP_RECT_OES, crop, 0);
			((GL11Ext) gl).glDrawTexfOES(0.5f,0.5f, 0, getWidth(), getHeight());
			
			// Title page: a full-view image from the request_texture cache, with top working out
			// to 0.
			if (Run.play_mode == 0) {
				soundvolume(12,0,0);

				float new_width = getWidth();
				float new_height = getHeight();

				gl.glColor4f(1, 1, 1, 1);

				request_texture(gl, 1);
				gl.glBindTexture(GL10.GL_TEXTURE_2D, cube.textures[1]);

				crop = new int[4];

				crop[0] = 0;
				crop[1] = 0;
				crop[2] = 512;
				crop[3] = 512;

				((GL11) gl).glTexParameteriv(GL10.GL_TEXTURE_2D, GL11Ext.GL_TEXTURE_CROP_RECT_OES, crop, 0);

				float left = 0;
				float top = 0;

				top = getHeight() + 0 - new_height;

				((GL11Ext) gl).glDrawTexfOES(left, top, -0, new_width, new_height);
			}
			
			// Options page: the 512x512 menu image, then marker slot 71 at each chosen setting.
			// Marker y counts from the bottom, so new_height - Y(132) puts its lower edge Y(132)
			// below the top, inside the Y(95) to Y(136) tap band of the difficulty row.
			if (Run.play_mode == 10) {
				gl.glColor4f(1, 1, 1, 1);

				request_texture(gl, 72);
				gl.glBindTexture(GL10.GL_TEXTURE_2D, cube.textures[72]);

				crop = new int[4];

				crop[0] = 0;
				crop[1] = 0;
				crop[2] = 512;
				crop[3] = 512;

				((GL11) gl).glTexParameteriv(GL10.GL_TEXTURE_2D, GL11Ext.GL_TEXTURE_CROP_RECT_OES, crop, 0);

				float left = 0;
				float top = 0;

				float new_width = getWidth();
				float new_height = getHeight();

				top = getHeight() + 0 - new_height;

				((GL11Ext) gl).glDrawTexfOES(left, top, -0, new_width, new_height);

				gl.glBindTexture(GL10.GL_TEXTURE_2D, cube.textures[71]);

				crop[0] = 0;
				crop[1] = 0;
				crop[2] = 64;
				crop[3] = 64;

				((GL11) gl).glTexParameteriv(GL10.GL_TEXTURE_2D, GL11Ext.GL_TEXTURE_CROP_RECT_OES, crop, 0);
				
				if (Run.time_of_day == 1) {
					((GL11Ext) gl).glDrawTexfOES(X(28), new_height - Y(356), -0, X(32), Y(32));
				}
				else {
					((GL11Ext) gl).glDrawTexfOES(X(28), new_height - Y(424), -0, X(32), Y(32));
				}
				
				// A changed time_of_day re-applies the fog colour and clear colour once.
				if (old_time_of_day != Run.time_of_day) {
					gl.glDisable(GL10.GL_FOG);
					dofog(gl);
					gl.glEnable(GL10.GL_FOG);
					if (Run.time_of_day == 1)
						gl.glClearColor(1,1,1,1);
					else gl.glClearColor(0, 0, 0, 1);

					gl.glClearDepthf(1.0f);
					old_time_of_day = Run.time_of_day;
				}
				
				if (Run.cheat_flashlight == 1) {
					((GL11Ext) gl).glDrawTexfOES(X(437), new_height - Y(356), -0, X(32), Y(32));
				}
				
				if (Run.grass == 1) {
					((GL11Ext) gl).glDrawTexfOES(X(437), new_height - Y(424), -0, X(32), Y(32));
				}
				
				if (Run.difficulty == 0) {
					((GL11Ext) gl).glDrawTexfOES(X(177), new_height - Y(132), -0, X(32), Y(32));
				}
				
				if (Run.difficulty == 1) {
					((GL11Ext) gl).glDrawTexfOES(X(283), new_height - Y(132), -0, X(32), Y(32));
				}
				
				if (Run.difficulty == 2) {
					((GL11Ext) gl).glDrawTexfOES(X(390), new_height - Y(132), -0, X(32), Y(32));
				}
				
				if (Run.sound_volume == 0) {
					((GL11Ext) gl).glDrawTexfOES(X(177), new_height - Y(197), -0, X(32), Y(32));
				}
				
				if (Run.sound_volume == 1) {
					((GL11Ext) gl).glDrawTexfOES(X(283), new_height - Y(197), -0, X(32), Y(32));
				}
				
				if (Run.sound_volume == 2) {
					((GL11Ext) gl).glDrawTexfOES(X(390), new_height - Y(197), -0, X(32), Y(32));
				}
				
				if (Run.which_enemy == 0) {
					((GL11Ext) gl).glDrawTexfOES(X(191), new_height - Y(275), -0, X(32), Y(32));
				}
				
				if (Run.which_enemy == 1) {
					((GL11Ext) gl).glDrawTexfOES(X(319), new_height - Y(275), -0, X(32), Y(32));
				}
				
				if (Run.which_enemy == 2) {
					((GL11Ext) gl).glDrawTexfOES(X(464), new_height - Y(275), -0, X(32), Y(32));
				}
			}

			// Win page; after 5 s on timer 8 it moves to game over with sound 9.
			if (Run.play_mode == 4) {
				gl.glColor4f(1, 1, 1, 1);
				request_texture(gl, 54);
				gl.glBindTexture(GL10.GL_TEXTURE_2D, cube.textures[54]);

				crop = new int[4];
				crop[0] = 0;
				crop[1] = 0;
				crop[2] = 256;
				crop[3] = 256;

				((GL11) gl).glTexParameteriv(GL10.GL_TEXTURE_2D, GL11Ext.GL_TEXTURE_CROP_RECT_OES, crop, 0);

				float new_width = getWidth();
				float new_height = getHeight();
				float left = 0;
				float top = 0;

				top = getHeight() + 0 - new_height;

				((GL11Ext) gl).glDrawTexfOES(left, top, -0, new_width, new_height);

				if (gametime(8,5000) != 0) {
					resetgametime(9);
					Run.play_mode = 5;
					all_sound_off();
					soundplay(9,1,1,1,0,1.0f);
				}
			}
			
			// Game-over page; after 5 s on timer 9, new_player resets the round and returns to the
			// title.
			if (Run.play_mode == 5) {

				gl.glColor4f(1, 1, 1, 1);
				request_texture(gl, 14);
				gl.glBindTexture(GL10.GL_TEXTURE_2D, cube.textures[14]);

				crop = new int[4];
				crop[0] = 0;
				crop[1] = 0;
				crop[2] = 256;
				crop[3] = 256;

				((GL11) gl).glTexParameteriv(GL10.GL_TEXTURE_2D, GL11Ext.GL_TEXTURE_CROP_RECT_OES, crop, 0);

				float new_width = getWidth();
				float new_height = getHeight();
				float left = 0;
				float top = 0;

				top = getHeight() + 0 - new_height;

				((GL11Ext) gl).glDrawTexfOES(left, top, -0, new_width, new_height);

				if (gametime(9, 5000) != 0) {
					new_player();
				}
			}
			
			// Map page: the map opens from the centre, 25 px wider per tick, and the markers are
			// drawn once it spans the view.
			if (Run.play_mode == 3) {
				soundvolume(12,0,0);

				float new_width = getWidth();
				float new_height = getHeight();
				float top = 0;

				gl.glColor4f(1, 1, 1, 1);

				gl.glBindTexture(GL10.GL_TEXTURE_2D, cube.textures[5]);

				crop = new int[4];
				crop[0] = 0;
				crop[1] = 0;
				crop[2] = 512;
				crop[3] = 512;

				((GL11) gl).glTexParameteriv(GL10.GL_TEXTURE_2D, GL11Ext.GL_TEXTURE_CROP_RECT_OES, crop, 0);

				top = getHeight() + 0 - new_height;

				// the map unfolds from the middle of the screen
				((GL11Ext) gl).glDrawTexfOES(new_width/2 - unfold_map/2, top, -0, unfold_map, new_height);

				if (gametime(3,10) != 0) {
					unfold_map = unfold_map + 50/2f;

				}

				if (unfold_map >= new_width) {
					unfold_map = new_width;

					float mx = 10;
					float my = 10;

					int delta_x = 0;
					int delta_y = 0;

					// Marker position is the cell coordinate times 10 on the 512-unit design map,
					// scaled to the view, so a note at cell x 20 lands near 200*w/512. The -24/+24
					// and then +16/-16 add up to -8 in x and +8 in y.
					float px = (Run.note_x / grid_size) * mx;
					float py = (Run.note_z / grid_size) * my;

					px = px * (new_width / 512);
					py = py * (new_height / 512);

					crop = new int[4];
					crop[0] = delta_x;
					crop[1] = delta_y;
					crop[2] = 128;
					crop[3] = 128;

					px = px - 24;
					py = py + 24;

					px = px + 16;
					py = py - 16;

					gl.glColor4f(1, 1, 1, 1);

					gl.glBindTexture(GL10.GL_TEXTURE_2D, cube.textures[27]);

					((GL11) gl).glTexParameteriv(GL10.GL_TEXTURE_2D, GL11Ext.GL_TEXTURE_CROP_RECT_OES, crop, 0);

					((GL11Ext) gl).glDrawTexfOES(px + 0.5f, new_height - py, -0, 32, 32);

					// FLASHLIGHT
					px = (Run.flash_x / grid_size) * mx;
					py = (Run.flash_z / grid_size) * my;

					px = px * (new_width / 512);
					py = py * (new_height / 512);

					crop[0] = delta_x;
					crop[1] = delta_y;
					crop[2] = 128;
					crop[3] = 128;

					px = px - 24;
					py = py + 24;

					px = px + 16;
					py = py - 16;

					gl.glColor4f(1, 1, 1, 1);

					gl.glBindTexture(GL10.GL_TEXTURE_2D, cube.textures[55]);
					((GL11) gl).glTexParameteriv(GL10.GL_TEXTURE_2D, GL11Ext.GL_TEXTURE_CROP_RECT_OES, crop, 0);
					((GL11Ext) gl).glDrawTexfOES(px + 0.5f, new_height - py, -0, 32, 32);

					// ME

					px = (Run.xpos / grid_size) * mx;
					py = (Run.zpos / grid_size) * my;

					px = px * (new_width / 512);
					py = py * (new_height / 512);

					crop[0] = delta_x;
					crop[1] = delta_y;
					crop[2] = 128;
					crop[3] = 128;

					px = px - 24;
					py = py + 24;

					// blink the player arrow
					if (flash_arrow == 1) {
						// The arrow blinks on timer 14, shown for 400 ms and hidden for 200 ms.
						if (gametime(14,400) != 0) {
							flash_arrow = 0;
							resetgametime(14);
						}
					}
					else {
						if (gametime(14,200) != 0) {
							flash_arrow = 1;
							resetgametime(14);
						}
					}


					if (flash_arrow == 1) {
						// =========================================================================
						int which_compass = 8;
						// Eight 45-degree sectors centred on multiples of 45 pick the compass
						// slot; user_angle 90 gives slot 10. Values on a boundary such as 67.5,
						// and anything at or below 22.5 or at or above 337.5, keep slot 8.
						if (Run.user_angle > 22 + 0.5f && Run.user_angle < 67 + 0.5f) which_compass = 9;
						if (Run.user_angle > 67 + 0.5f && Run.user_angle < 112 + 0.5f) which_compass = 10;
						if (Run.user_angle > 112 + 0.5f && Run.user_angle < 157 + 0.5f) which_compass = 11;
						if (Run.user_angle > 157 + 0.5f && Run.user_angle < 202 + 0.5f) which_compass = 12;
						if (Run.user_angle > 202 + 0.5f && Run.user_angle < 247 + 0.5f) which_compass = 13;
						if (Run.user_angle > 247 + 0.5f && Run.user_angle < 292 + 0.5f) which_compass = 16;
						if (Run.user_angle > 292 + 0.5f && Run.user_angle < 337 + 0.5f) which_compass = 17;
						// =========================================================================
						gl.glColor4f(1, 1, 1, 1);
						gl.glBindTexture(GL10.GL_TEXTURE_2D, cube.textures[which_compass]);
						((GL11) gl).glTexParameteriv(GL10.GL_TEXTURE_2D, GL11Ext.GL_TEXTURE_CROP_RECT_OES, crop, 0);
						((GL11Ext) gl).glDrawTexfOES(px + 0.5f, new_height - py, -0, 64, 64);
					}
				}

			} // play_mode = 3

			// In-play HUD: view overlay, control pad, compass, bars and page counter.
			if (Run.play_mode == 1) {
				crop = new int[4];
				crop[0] = 0;
				crop[1] = 0;
				crop[2] = 256;
				crop[3] = 256;

				gl.glColor4f(1, 1, 1, 1);

				if (Run.flashlight == 1) {
					// the flashlight cone moves a little with the view
					int delta_x3 = (int)Run.xrot;
					int delta_y3 = (int)Run.yrot;

					// Integer division makes this the remainder by 5, in the range -4 to 4: an
					// xrot of 23 gives 3 and -23 gives -3. The overlay's crop therefore shifts
					// slightly as the view turns.
					delta_x3 = delta_x3 - Math.round(delta_x3 / 5) * 5;
					delta_y3 = delta_y3 - Math.round(delta_y3 / 5) * 5;

					crop[0] = 5 + delta_y3;
					crop[1] = 5 + delta_x3;
					crop[2] = 240 + delta_y3;
					crop[3] = 240 + delta_x3;

					gl.glBindTexture(GL10.GL_TEXTURE_2D, cube.textures[7]);
				}
				else {
					// Without the flashlight, slot 18 is drawn over the view with the default
					// 256x256 crop.
					gl.glBindTexture(GL10.GL_TEXTURE_2D, cube.textures[18]);
				}

				((GL11) gl).glTexParameteriv(GL10.GL_TEXTURE_2D, GL11Ext.GL_TEXTURE_CROP_RECT_OES, crop, 0);
				((GL11Ext) gl).glDrawTexfOES(0f, 0, 0, getWidth(), getHeight());

				// controls
				crop[0] = 0;
				crop[1] = 0;
				crop[2] = 256;
				crop[3] = 128;

				gl.glColor4f(1, 1, 1, 1);
				// Control pad image at the bottom-left corner, 256x128, the same area that
				// onTouchEvent treats as the pad's two button rows.
				gl.glBindTexture(GL10.GL_TEXTURE_2D, cube.textures[40]);

				((GL11) gl).glTexParameteriv(GL10.GL_TEXTURE_2D, GL11Ext.GL_TEXTURE_CROP_RECT_OES, crop, 0);
				((GL11Ext) gl).glDrawTexfOES(0f, 0f, 0, 256, 128);

				// compass
				crop[0] = 0;
				crop[1] = 0;
				crop[2] = 128;
				crop[3] = 128;

				// Same sector choice as the map arrow, drawn tinted black at (189, 64).
				int which_compass = 8;
				if (Run.user_angle > 22 + 0.5f && Run.user_angle < 67 + 0.5f) which_compass = 9;
				if (Run.user_angle > 67 + 0.5f && Run.user_angle < 112 + 0.5f) which_compass = 10;
				if (Run.user_angle > 112 + 0.5f && Run.user_angle < 157 + 0.5f) which_compass = 11;
				if (Run.user_angle > 157 + 0.5f && Run.user_angle < 202 + 0.5f) which_compass = 12;
				if (Run.user_angle > 202 + 0.5f && Run.user_angle < 247 + 0.5f) which_compass = 13;
				if (Run.user_angle > 247 + 0.5f && Run.user_angle < 292 + 0.5f) which_compass = 16;
				if (Run.user_angle > 292 + 0.5f && Run.user_angle < 337 + 0.5f) which_compass = 17;

				gl.glColor4f(0, 0, 0, 1);
				gl.glBindTexture(GL10.GL_TEXTURE_2D, cube.textures[which_compass]);
				((GL11) gl).glTexParameteriv(GL10.GL_TEXTURE_2D, GL11Ext.GL_TEXTURE_CROP_RECT_OES, crop, 0);
				((GL11Ext) gl).glDrawTexfOES(189, 64, 0, 64, 64);

				// health, running and flashlight bars
				crop[0] = 0;
				crop[1] = 0;
				crop[2] = 64;
				crop[3] = 64;

				// Health is a vertical bar 3 px wide and health_bar px tall. Running and
				// flashlight are horizontal bars running_bar and flashlight_bar px long, each at
				// most 40, and a cheat turns its bar white.
				gl.glColor4f(1, 0, 0, 0.6f);
				gl.glBindTexture(GL10.GL_TEXTURE_2D, cube.textures[41]);

				((GL11) gl).glTexParameteriv(GL10.GL_TEXTURE_2D, GL11Ext.GL_TEXTURE_CROP_RECT_OES, crop, 0);
				((GL11Ext) gl).glDrawTexfOES(5, 64 + 12, -0, 3, Run.health_bar);

				if (Run.cheat_run == 0) {
					gl.glColor4f(0,1,0,0.6f);
				}
				else gl.glColor4f(1,1,1,0.6f);

				((GL11Ext) gl).glDrawTexfOES(14, 64+4, -0, Run.running_bar, 4);
				
				if (Run.cheat_flashlight == 0) {
					gl.glColor4f(1,1,0,0.6f);
				}
				else gl.glColor4f(1,1,1,0.6f);

				((GL11Ext) gl).glDrawTexfOES(11 + 131, 64+4, -0, Run.flashlight_bar, 4);

				// collected pages counter
				if (getWidth() > 399) {
					// Page counter for views wider than 399 px: a 24x24 cell of slot 19 chosen by
					// items 0 to 9, then two fixed pieces on the same line and a 72-wide piece on
					// the line below. The second fixed piece is the same cell that items 9 uses.
					int cx = 0;
					int cy = 0;

					float x0 = getWidth() - 96;
					float y0 = 0;

					int scalex = 24;
					int scaley = 24;

					if (Run.items == 0) {
						cx = 96;
						cy = 76;
					}

					if (Run.items == 1) {
						cx = 0;
						cy = 100;
					}

					if (Run.items == 2) {
						cx = 24;
						cy = 100;
					}

					if (Run.items == 3) {
						cx = 48;
						cy = 100;
					}

					if (Run.items == 4) {
						cx = 72;
						cy = 100;
					}

					if (Run.items == 5) {
						cx = 96;
						cy = 100;
					}

					if (Run.items == 6) {
						cx = 0;
						cy = 76;
					}

					if (Run.items == 7) {
						cx = 24;
						cy = 76;
					}

					if (Run.items == 8) {
						cx = 48;
						cy = 76;
					}

					if (Run.items == 9) {
						cx = 72;
						cy = 76;
					}

					gl.glColor4f(1f, 1f, 1f, 1f);

					gl.glBindTexture(GL10.GL_TEXTURE_2D, cube.textures[19]);

					crop[0] = cx;
					crop[1] = cy;
					crop[2] = scalex;
					crop[3] = scaley;

					((GL11) gl).glTexParameteriv(GL10.GL_TEXTURE_2D, GL11Ext.GL_TEXTURE_CROP_RECT_OES, crop, 0);
					((GL11Ext) gl).glDrawTexfOES(x0, y0, 0, scalex, scaley);

					// =====================================================

					x0 = x0 + 24;

					crop[0] = 0;
					crop[1] = 28;
					crop[2] = 48;
					crop[3] = scaley;

					((GL11) gl).glTexParameteriv(GL10.GL_TEXTURE_2D, GL11Ext.GL_TEXTURE_CROP_RECT_OES, crop, 0);
					((GL11Ext) gl).glDrawTexfOES(x0, y0, 0, crop[2], crop[3]);

					// =====================================================

					x0 = x0 + 48 - 7;

					crop[0] = 72;
					crop[1] = 76;
					crop[2] = scalex;
					crop[3] = scaley;

					((GL11) gl).glTexParameteriv(GL10.GL_TEXTURE_2D, GL11Ext.GL_TEXTURE_CROP_RECT_OES, crop, 0);
					((GL11Ext) gl).glDrawTexfOES(x0, y0, 0, crop[2], crop[3]);

					// =====================================================

					x0 = getWidth() - 96;
					y0 = y0 + 28;

					crop[0] = 0;
					crop[1] = 52;
					crop[2] = 72;
					crop[3] = scaley;

					((GL11) gl).glTexParameteriv(GL10.GL_TEXTURE_2D, GL11Ext.GL_TEXTURE_CROP_RECT_OES, crop, 0);
					((GL11Ext) gl).glDrawTexfOES(x0, y0, 0, crop[2], crop[3]);
				}
			}

			// Restores the colour, alpha test and pushed projection, so the next frame's 3D pass
			// starts from the perspective set in onSurfaceChanged.
			gl.glColor4f(1, 1, 1, 1);
			gl.glDisable(GL10.GL_ALPHA_TEST);
			gl.glMatrixMode(GL10.GL_PROJECTION);
			gl.glPopMatrix();                             
			gl.glMatrixMode(GL10.GL_MODELVIEW);
		}
		// =========================================================================

		if (quit_now == 1) {
			// Exit: deletes every texture flagged in cube.delete_texture, stops all sounds, then
			// ends the process.
			int i;
			for (i = 0; i < 255; i++) {
				if (cube.delete_texture[i] == 1) gl.glDeleteTextures(1 , cube.textures , i);
			}
			stopallsounds();
			System.exit(0);
		}
	}

	// =========================================================================
	// resize
	// =========================================================================
	@Override
	public void onSurfaceChanged(GL10 gl, int width, int height) {
		// Keeps the height at least 1 for the aspect-ratio division, then sets a 45-degree
		// perspective with near 0.05 and far 100.
		if (height == 0) height = 1;   
		gl.glViewport(0, 0, width, height); 
		gl.glMatrixMode(GL10.GL_PROJECTION); 
		gl.glLoadIdentity();
		GLU.gluPerspective(gl, 45.0f, (float)width / (float)height, 0.05f, 100.0f);
		gl.glMatrixMode(GL10.GL_MODELVIEW);
		gl.glLoadIdentity();                 
	}

	// =========================================================================
	// utility functions
	// =========================================================================

	public float getdistance(float x1,float y1,float x2,float y2) {
		// Plain 2D Euclidean distance, computed in double.
		double big;
		double small;
		double distance;

		big = x1;
		big = big - x2;
		big = big * big;

		small = y1;
		small = small - y2;

		small = small * small;
		distance = big + small;
		distance = Math.sqrt(distance);

		return (float)distance;
	}

	/**
	 * Rectangle hit test from a corner and a size: tx2 and ty2 arrive as width and height and
	 * become the far edges, and the edges count as inside. Origin X(18), Y(176) with size X(140),
	 * Y(72) covers design units 18 to 158 by 176 to 248.
	 */
	public int newtaprect(float mx,float my,float tx,float ty,float tx2,float ty2) {

		int result = 0;
		tx2 = tx + tx2;
		ty2 = ty + ty2;

		if (mx >= tx && mx <= tx2) {
			if (my >= ty && my <= ty2) result = 1;
		}
		return result;
	}

	/**
	 * Same test with both corners given directly; the edges count as inside.
	 */
	public int taprect(float mx, float my, float x0, float y0, float x1, float y1) {
		int result = 0;

		if (mx < x0) result = 0;
		else {
			if (mx > x1) result = 0;
			else {
				if (my < y0) result = 0;
				else {
					if (my > y1) result = 0;
					else result = 1;
				}
			}
		}

		return result;
	}


	/**
	 * Circle test. The distance is truncated to an integer before the comparison, so a touch 9.9
	 * px away counts as inside radius 10.
	 */
	public int taphere(float mx,float my,double cx,double cy,int radius) {
		int result = 0;
		double a = 0;
		double b = 0;

		a = mx - cx;
		a = a * (mx - cx);

		b = my - cy;
		b = b * (my - cy);

		a = (int)Math.sqrt(a + b);

		if (a < radius) result = 1;
		return result;
	}

	/**
	 * Horizontal band test that checks only my, with the edges excluded; tapvert does the same for
	 * mx.
	 */
	public int taphorz(float mx,float my,float y0,float y1) {
		int result = 0;

		if (my > y0 && my < y1) result = 1;

		return result;
	}

	public int tapvert(float mx,float my,float x0,float x1) {
		int result = 0;

		if (mx > x0 && mx < x1) result = 1;

		return result;
	}

	// ====================================================
	// show text stuff
	// ====================================================

	public void hidetext() {
		Run.text.setText("");
	}

	public void showtext() {
		update_text = 1;
	}

	/**
	 * Difficulty 0, 1 or 2 gives a base of 20, 15 or 10 s, and the next appearance comes after the
	 * base plus 0 to base-1 s, so 15 to 29 s at difficulty 1. It also dismisses the enemy
	 * (slender_mode 0), restarts timer 10 and resets the overlay to 0.1.
	 */
	public void calculate_difficulty() {
		global_appearence_time = Run.difficulty * -5 + 10 + 10;
		Random rn = new Random();
		Run.appearence_time = global_appearence_time + rn.nextInt(global_appearence_time);
		Run.slender_mode = 0;
		resetgametime(10);
		noise_static = 0.1f;
	}

	/**
	 * Touches are read in view pixels with y running down from the top. A lift or cancel acts on
	 * the buttons of the current play_mode, and in play_mode 1 move and down events also drive the
	 * pad and the camera. It always returns true so the view keeps receiving the gesture.
	 */
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		int eventaction = event.getActionMasked();
		float mx,my;
		int k;
		// ===============================
		float tapy;
		float tapy4;
		float tapy7;
		// ===============================
		float tapx;
		float tapx2;
		// ===============================

		float m_current_height = 0;
		float m_current_width = 0;

		m_current_width = getWidth();
		m_current_height = getHeight();

		tapx = m_current_width;
		tapx2 = tapx / 2f;

		tapy = m_current_height;
		// tapy4 and tapy7 are both one eighth of the height; the options page is laid out in
		// eighth-height bands counted up from the bottom.
		tapy4 = tapy / 2f / 2f / 2f;
		tapy7 = tapy / 8f;

		// ========================================================================================================================================================
		// taps on menus and buttons

		if (eventaction == MotionEvent.ACTION_UP || eventaction == MotionEvent.ACTION_CANCEL) {
			mx = event.getX();
			my = event.getY();

			switch (Run.play_mode) {
			case 0:
			case 2:
				// Menu buttons sit on the 512x512 design grid through X and Y; start, options and
				// quit share the band Y(176) to Y(248).
				if (newtaprect(mx,my,X(18) , Y(176) , X(140) , Y(72)) != 0) { // start
					Run.play_mode = 1;
					soundplay(0,1,1,1,0,1.0f);

					if (Run.cheat_flashlight == 1) Run.flashlight_bar = 40;
					if (Run.cheat_run == 1) Run.running_bar = 40;
				}

				if (newtaprect(mx,my,X(160) , Y(176) , X(200) , Y(72)) != 0) { // options
					// Remembers the difficulty on entering options so that leaving can tell
					// whether it changed.
					old_diff = Run.difficulty;
					Run.play_mode = 10;
					soundplay(0,1,1,1,0,1.0f);
				}

				if (newtaprect(mx,my,X(372) , Y(176) , X(121) , Y(72)) != 0) { // quit
					quit_now = 1;
				}
				break;

			case 1:
				// Any lift during play stops the player, so releasing the pad ends movement; the
				// buttons below then act on the same lift.
				player_speed = 0;

				// The bottom-left pad is a grid of 64-px cells in two rows. In the upper row, x
				// 128 to 192 toggles the flashlight (only with more than 0.9 charge) and x 192 to
				// 256 opens the map. In the lower row, x 192 to 256 returns to the title.
				if (taprect(mx,my,128,m_current_height - 128,192,m_current_height - 64) != 0) { // flashlight
					if (Run.flashlight_bar > 0.9f) {
						Run.flashlight++;
						if (Run.flashlight > 1) Run.flashlight = 0;
					}
					soundplay(0,1,1,1,0,1.0f);
					player_speed = 0;
					break;
				}

				if (taprect(mx,my,192,m_current_height - 128,256,m_current_height - 64) != 0) { // map
					Run.play_mode = 3;
					player_speed = 0;
					hidetext();
					soundplay(5,1,1,1,0,1.0f);
					unfold_map = 0;
					break;
				}

				if (taprect(mx,my,192,m_current_height - 64,256,m_current_height) != 0) { // title screen
					Run.play_mode = 0;
					player_speed = 0;
					hidetext();
					break;
				}

				if (mx < 256 && my > m_current_height - 128) {
					player_speed = 0;
				}
				break;

			case 3:
				{
					float which_size = m_current_width;
					if (m_current_height < which_size) which_size = m_current_height;
					which_size = which_size / 3f;

					// A tap inside a circle whose radius is one third of the shorter side, centred
					// on the view, closes the map.
					if (taphere(mx,my,getWidth()/2,getHeight()/2,(int)which_size) != 0) { // close the map
						Run.play_mode = 1;
						showtext();
					}
					break;
				}

			case 10:
				// Options: the left half sets time_of_day in the bands from 5/8 to 6/8 and from
				// 6/8 to 7/8 of the height, and the right half toggles cheat_flashlight and grass
				// in the same bands. The bottom eighth goes back.
				if (tapvert(mx,my,0,tapx2) != 0) { // left
					if (taphorz(mx,my,tapy - 3*tapy7,tapy - 2*tapy7) != 0) {
						soundplay(0,1,1,1,0,1.0f);
						Run.time_of_day = 1;
					}

					if (taphorz(mx,my,tapy - 2*tapy7,tapy - tapy7) != 0) {
						soundplay(0,1,1,1,0,1.0f);
						Run.time_of_day = 0;
					}
				}
				else {
					if (taphorz(mx,my,tapy - 3*tapy7,tapy - 2*tapy7) != 0) {
						soundplay(0,1,1,1,0,1.0f);
						if (Run.cheat_flashlight == 1) {
							Run.cheat_flashlight = 0;
						}
						else Run.cheat_flashlight = 1;
					}

					if (taphorz(mx,my,tapy - 2*tapy7,tapy - tapy7) != 0) {
						soundplay(0,1,1,1,0,1.0f);
						if (Run.grass == 1) {
							Run.grass = 0;
						}
						else Run.grass = 1;
					}
				}

				// ================================================================================
				if (taphorz(mx,my,tapy - tapy4,tapy) != 0) { // back
					soundplay(0,1,1,1,0,1.0f);
					Run.play_mode = 0;

					// Leaving with a changed difficulty re-rolls the appearance delay and stops
					// the static sound.
					if (old_diff != Run.difficulty) {
						calculate_difficulty();
						Run.soundPool.stop(Run.sounds_play[12]);
					}
				}
				
				// difficulty
				if (newtaprect(mx,my,X(172) , Y(95) , X(104) , Y(41)) != 0) {
					// The difficulty, volume and enemy rows use design-grid rectangles, so they
					// scale with the view.
					Run.difficulty = 0;

					soundplay(0,1,1,1,0,1.0f);
				}
				
				if (newtaprect(mx,my,X(281) , Y(95) , X(104) , Y(41)) != 0) {
					Run.difficulty = 1;

					soundplay(0,1,1,1,0,1.0f); 
				}
				
				if (newtaprect(mx,my,X(387) , Y(95) , X(104) , Y(41)) != 0) {
					Run.difficulty = 2;

					soundplay(0,1,1,1,0,1.0f);
				}
				
				// sound volume
				if (newtaprect(mx,my,X(172) , Y(163) , X(104) , Y(41)) != 0) {
					Run.sound_volume = 0;

					soundplay(0,1,1,1,0,1.0f); 
				}
				
				if (newtaprect(mx,my,X(281) , Y(163) , X(104) , Y(41)) != 0) {
					Run.sound_volume = 1;

					soundplay(0,1,1,1,0,1.0f); 
				}
				
				if (newtaprect(mx,my,X(387) , Y(163) , X(104) , Y(41)) != 0) {
					Run.sound_volume = 2;

					soundplay(0,1,1,1,0,1.0f); 
				}
				
				// enemy
				if (newtaprect(mx,my,X(14) , Y(237) , X(216) , Y(45)) != 0) {
					Run.which_enemy = 0;

					soundplay(0,1,1,1,0,1.0f);
				}
				
				if (newtaprect(mx,my,X(235) , Y(237) , X(128) , Y(45)) != 0) {
					Run.which_enemy = 1;

					soundplay(0,1,1,1,0,1.0f); 
				}
				
				if (newtaprect(mx,my,X(365) , Y(237) , X(128) , Y(45)) != 0) {
					Run.which_enemy = 2;

					soundplay(0,1,1,1,0,1.0f); 
				}
				break;
			}
		}

		// ========================================================================================================================================================
		// controls for touch screen

		if (Run.play_mode == 1) {
			// Drag handling per pointer. Inside the pad area (x below 256, bottom 192 px), each
			// pointer resets speed and sets it from the cell it is over, so the last pad pointer
			// in index order decides. In the row 64 to 128 px above the bottom, x 0 to 64 runs and
			// 64 to 128 walks forward. In the bottom row, 0 to 64 and 128 to 192 strafe and 64 to
			// 128 walks back. The top 64 px of the area match no cell and stop the player.
			if (eventaction == MotionEvent.ACTION_MOVE) {
				for (int sel = 0; sel <  event.getPointerCount(); sel++) {
					mx = event.getX(sel);
					my = event.getY(sel);

					if (mx < 256 && my > m_current_height - 192) {
						player_speed = 0;

						if (taprect(mx,my,64,m_current_height - 128,128,m_current_height - 64) != 0) {
							player_speed = walking_speed;
							Run.move_user_angle = Run.yrot;
						}
						else if (taprect(mx,my,64,m_current_height - 64,128,m_current_height) != 0) {
							player_speed = -walking_speed;
							Run.move_user_angle = Run.yrot;
						}
						else if (taprect(mx,my,0,m_current_height - 64,64,m_current_height) != 0) {
							Run.move_user_angle = Run.yrot + 90;
							player_speed = -walking_speed;
						}
						else if (taprect(mx,my,128,m_current_height - 64,192,m_current_height) != 0) {
							Run.move_user_angle = Run.yrot + 90;
							player_speed = walking_speed;
						}
						else if (taprect(mx,my,0,m_current_height - 128,64,m_current_height - 64) != 0) {
							// Running needs more than 2 on the run bar; otherwise the bar is
							// zeroed and the player stops.
							if (Run.running_bar > 2)
							{
								Run.move_user_angle = Run.yrot;
								player_speed = running_speed;
							}
							else {
								Run.running_bar = 0;
								player_speed = 0;
							}
						}
					}
					else {
						// look around
						float dx = look_center_x - mx;
						float dy = look_center_y - my;

						look_center_x = mx;
						look_center_y = my;

						// Outside the pad, a drag turns the view by 0.4 degrees per pixel moved
						// since the last event. Yaw wraps around 360, pitch is held within plus or
						// minus 45, and user_angle follows yaw.
						Run.yrot -= 0.4f * dx;
						Run.xrot -= 0.4f * dy;

						if (Run.yrot < 0) Run.yrot = Run.yrot + 360;
						if (Run.yrot > 359) Run.yrot = Run.yrot - 360;
						if (Run.xrot < -45) Run.xrot = -45;
						if (Run.xrot > 45) Run.xrot = 45;

						Run.user_angle = Run.yrot;
					}
				}
			}
			
			// ========================================================================================================================================================
			
			if (eventaction == MotionEvent.ACTION_DOWN ||
					eventaction == MotionEvent.ACTION_POINTER_DOWN) {
				
				// Touch-down uses the same pad cells as the drag branch. Elsewhere it only stores
				// the start point, so the first drag does not jump the view.
				for (k = 0; k < event.getPointerCount(); k++) {
					mx = event.getX(k);
					my = event.getY(k);

					if (mx < 256 && my > m_current_height - 192) {						
						player_speed = 0;
						if (taprect(mx,my,64,m_current_height - 128,128,m_current_height - 64) != 0) {
							player_speed = walking_speed;
							Run.move_user_angle = Run.yrot;
						}
						else {
							if (taprect(mx,my,64,m_current_height - 64,128,m_current_height) != 0) {
								player_speed = -walking_speed;
								Run.move_user_angle = Run.yrot;
							}
							else {
								if (taprect(mx,my,0,m_current_height - 64,64,m_current_height) != 0) {
									Run.move_user_angle = Run.yrot + 90;
									player_speed = -walking_speed;
								}
								else {
									if (taprect(mx,my,128,m_current_height - 64,192,m_current_height) != 0) {
										Run.move_user_angle = Run.yrot + 90;
										player_speed = walking_speed;
									}
									else {
										if (taprect(mx,my,0,m_current_height - 128,64,m_current_height - 64) != 0) {
											if (Run.running_bar > 2) {
												Run.move_user_angle = Run.yrot;
												player_speed = running_speed;
											}
											else {
												Run.running_bar = 0;
												player_speed = 0;
											}
										}
									}
								}
							}
						}
					}
					else {
						look_center_x = mx;
						look_center_y = my;						
					}
				}
				return true;
			}			
		}
		return true;
	}
}
