package norbenor.slenderman.ultimate;

import android.content.Context;
import android.graphics.Bitmap;
import android.opengl.GLUtils;

import java.io.DataInputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;

import javax.microedition.khronos.opengles.GL10;

/**
 * The engine Lesson07 draws and collides through: models, texture coordinates, collision boxes,
 * terrain and the level map, read from the app's assets.
 *
 * The asset files are big-endian, as DataInputStream reads them. A mesh or rect file is an int
 * count of parts, then for each part an int count of vertices and 3 floats (x, y, z) per vertex,
 * three vertices to a triangle. A texture coordinate file is an int count, then that many pairs
 * of floats (u, v), one pair per vertex of the mesh drawn with it. A grid file is 51 rows (y) of
 * 51 bytes (x), one map value each.
 */
public class Cube {

	public static final int MODELS = 64;
	public static final int BOXES = 256;

	// The player's eye stands this high over the ground.
	public static final float EYE_HEIGHT = 0.17f;

	// A point this close to a box still touches it, so which_object holds after a step back.
	public static final float TOUCH = 0.05f;

	// The box the player touches in the last collision test, numbered from 1, 0 for none.
	public static int which_object = 0;

	public int []textures = new int [256];
	public int []delete_texture = new int [256];

	public float [][][] mesh = new float [MODELS][][];
	public float [][][] rect = new float [MODELS][][];
	public FloatBuffer []vertex_buffer = new FloatBuffer [MODELS];
	public FloatBuffer []texture_buffer = new FloatBuffer [MODELS];
	public int []vertex_count = new int [MODELS];

	public float [][] collision_x0 = new float [MODELS][BOXES];
	public float [][] collision_x1 = new float [MODELS][BOXES];
	public float [][] collision_y0 = new float [MODELS][BOXES];
	public float [][] collision_z0 = new float [MODELS][BOXES];
	public float [][] collision_z1 = new float [MODELS][BOXES];
	public int []collision_count = new int [MODELS];

	// terrain[block] holds the ground's triangles, 9 floats each.
	public float [][] terrain = new float [8][];
	public int []terrain_count = new int [8];
	public float level_x0 = 0;
	public float level_x1 = 0;

	public int [][][] grid = new int [4][][];
	public int [][] enviro = new int [51][51];

	public float real_x = 0;
	public float real_z = 0;
	public int real_cx = 0;
	public int real_cz = 0;
	public float real_angle = 0;
	public int real_block = 0;
	public int real_rect = 0;
	public float grid_size2 = 0;

	// =========================================================================
	// reading
	// =========================================================================

	float [] read_floats(DataInputStream in, int count) throws IOException {
		float []data = new float [count];
		for (int i = 0; i < count; i++) data[i] = in.readFloat();
		return data;
	}

	float [][] read_parts(Context context, String name) throws IOException {
		DataInputStream in = new DataInputStream(context.getAssets().open(name));
		try {
			float [][] parts = new float [in.readInt()][];
			for (int i = 0; i < parts.length; i++) parts[i] = read_floats(in, in.readInt() * 3);
			return parts;
		} finally {
			in.close();
		}
	}

	public void read_mesh_file(Context context, int model, String name) throws IOException {
		mesh[model] = read_parts(context, name);
		vertex_buffer[model] = buffer(flat(mesh[model]));
		vertex_count[model] = vertex_buffer[model].capacity() / 3;
	}

	public void read_text_file(Context context, int slot, String name) throws IOException {
		DataInputStream in = new DataInputStream(context.getAssets().open(name));
		try {
			texture_buffer[slot] = buffer(read_floats(in, in.readInt() * 2));
		} finally {
			in.close();
		}
	}

	public void read_rect_file(Context context, int model, String name) throws IOException {
		rect[model] = read_parts(context, name);
	}

	public void read_grid_file(Context context, int level, String name) throws IOException {
		DataInputStream in = new DataInputStream(context.getAssets().open(name));
		try {
			grid[level] = new int [51][51];
			for (int y = 0; y < 51; y++) {
				for (int x = 0; x < 51; x++) grid[level][x][y] = in.readUnsignedByte();
			}
		} finally {
			in.close();
		}
	}

	public void load_enviro(int level) {
		for (int x = 0; x < 51; x++) enviro[x] = grid[level][x].clone();
	}

	// =========================================================================
	// models and collision
	// =========================================================================

	static FloatBuffer buffer(float []data) {
		FloatBuffer result = ByteBuffer.allocateDirect(data.length * 4).order(ByteOrder.nativeOrder()).asFloatBuffer();
		result.put(data);
		result.position(0);
		return result;
	}

	static float [] flat(float [][] parts) {
		int count = 0;
		for (float []part : parts) count += part.length;
		float []result = new float [count];
		count = 0;
		for (float []part : parts) {
			System.arraycopy(part, 0, result, count, part.length);
			count += part.length;
		}
		return result;
	}

	// Widens b (min x, y, z, then max x, y, z) to hold the vertices v[from..to).
	static float [] bounds(float []v, int from, int to, float []b) {
		for (int i = from; i < to; i++) {
			b[i % 3] = Math.min(b[i % 3], v[i]);
			b[i % 3 + 3] = Math.max(b[i % 3 + 3], v[i]);
		}
		return b;
	}

	static float [] no_bounds() {
		return new float [] {Float.MAX_VALUE, Float.MAX_VALUE, Float.MAX_VALUE, -Float.MAX_VALUE, -Float.MAX_VALUE, -Float.MAX_VALUE};
	}

	void add_box(int model, float []v, int from, int to) {
		float []b = bounds(v, from, to, no_bounds());
		int n = collision_count[model]++;
		collision_x0[model][n] = b[0];
		collision_y0[model][n] = b[1];
		collision_z0[model][n] = b[2];
		collision_x1[model][n] = b[3];
		collision_z1[model][n] = b[5];
	}

	/** A box around each of the model's collision shapes. */
	public void build_rect(int model) {
		for (float []shape : rect[model]) add_box(model, shape, 0, shape.length);
	}

	/** A box around each face of the model's collision shapes, so that one can walk between them. */
	public void build_mesh_collision_rect(int model) {
		for (float []shape : rect[model]) {
			for (int i = 0; i < shape.length; i += 9) add_box(model, shape, i, i + 9);
		}
	}

	/** A box around each part of the model's own mesh. */
	public void build_collision(int model) {
		for (float []part : mesh[model]) add_box(model, part, 0, part.length);
	}

	/** Scales the model about its centre and puts that centre at (x, y, z). */
	public void transform_model(int model, float scale, float x, float y, float z, boolean flag) {
		float []b = no_bounds();
		for (float []part : mesh[model]) bounds(part, 0, part.length, b);
		transform(model, scale, (b[0] + b[3]) / 2, (b[1] + b[4]) / 2, (b[2] + b[5]) / 2, x, y, z, flag);
	}

	/** Scales the model about its origin and moves it by (x, y, z). */
	public void transform_model_no_center(int model, float scale, float x, float y, float z, boolean flag) {
		transform(model, scale, 0, 0, 0, x, y, z, flag);
	}

	static void move(float [][] parts, float scale, float []c, float []t) {
		for (float []part : parts) {
			for (int i = 0; i < part.length; i++) part[i] = (part[i] - c[i % 3]) * scale + t[i % 3];
		}
	}

	// With flag set, the collision shapes and boxes move with the model.
	void transform(int model, float scale, float cx, float cy, float cz, float x, float y, float z, boolean flag) {
		float []c = {cx, cy, cz};
		float []t = {x, y, z};
		int i;

		move(mesh[model], scale, c, t);
		vertex_buffer[model] = buffer(flat(mesh[model]));

		if (flag) {
			move(rect[model], scale, c, t);
			for (i = 0; i < collision_count[model]; i++) {
				collision_x0[model][i] = (collision_x0[model][i] - cx) * scale + x;
				collision_x1[model][i] = (collision_x1[model][i] - cx) * scale + x;
				collision_y0[model][i] = (collision_y0[model][i] - cy) * scale + y;
				collision_z0[model][i] = (collision_z0[model][i] - cz) * scale + z;
				collision_z1[model][i] = (collision_z1[model][i] - cz) * scale + z;
			}
		}
	}

	/**
	 * Returns 1 when the cell-local point lies inside one of the model's boxes, else 0. The boxes
	 * are tested in x and z: ypos is a camera offset, not a height. Sets which_object.
	 */
	public int collision(int model, float x, float y, float z) {
		which_object = 0;
		for (int i = 0; i < collision_count[model]; i++) {
			if (x > collision_x0[model][i] - TOUCH && x < collision_x1[model][i] + TOUCH &&
					z > collision_z0[model][i] - TOUCH && z < collision_z1[model][i] + TOUCH) {
				which_object = i + 1;
				if (x > collision_x0[model][i] && x < collision_x1[model][i] &&
						z > collision_z0[model][i] && z < collision_z1[model][i]) return 1;
			}
		}
		return 0;
	}

	/** The model's triangles, moved by (x, y, z), become the ground of terrain block block. */
	public void setup_terrain_collision(int block, int model, float x, float y, float z) {
		float []t = flat(mesh[model]);
		float []b;
		for (int i = 0; i < t.length; i += 3) {
			t[i] += x;
			t[i + 1] += y;
			t[i + 2] += z;
		}
		terrain[block] = t;
		terrain_count[block] = t.length / 9;
		b = bounds(t, 0, t.length, no_bounds());
		level_x0 = b[0];
		level_x1 = b[3];
	}

	/**
	 * Returns the ypos at which the player stands on the block's highest ground under the
	 * cell-local point (x, z), or -32768 where the block has no ground there. The camera stands at
	 * height 5 - ypos, the eye's height over the ground.
	 */
	public float terrain_collision(int block, float x, float y, float z) {
		float []t = terrain[block];
		float height = -Float.MAX_VALUE;

		for (int i = 0; i < terrain_count[block] * 9; i += 9) {
			// the point's barycentric weights in the triangle, seen from above
			float d = (t[i + 5] - t[i + 8]) * (t[i] - t[i + 6]) + (t[i + 6] - t[i + 3]) * (t[i + 2] - t[i + 8]);
			if (d == 0) continue;
			float a = ((t[i + 5] - t[i + 8]) * (x - t[i + 6]) + (t[i + 6] - t[i + 3]) * (z - t[i + 8])) / d;
			float b = ((t[i + 8] - t[i + 2]) * (x - t[i + 6]) + (t[i] - t[i + 6]) * (z - t[i + 8])) / d;
			if (a >= 0 && b >= 0 && a + b <= 1) {
				height = Math.max(height, a * t[i + 1] + b * t[i + 4] + (1 - a - b) * t[i + 7]);
			}
		}

		if (height == -Float.MAX_VALUE) return -32768;
		return 5 - height - EYE_HEIGHT;
	}

	/** The heading in degrees from (x1, z1) to (x2, z2): a model turned by it faces that way. */
	public float getangle(float x1, float z1, float x2, float z2) {
		return (float)Math.toDegrees(Math.atan2(x2 - x1, z2 - z1));
	}

	// =========================================================================
	// drawing
	// =========================================================================

	public void LoadTexture(GL10 gl, Bitmap bitmap, int id, int flag) {
		gl.glGenTextures(1, textures, id);
		gl.glBindTexture(GL10.GL_TEXTURE_2D, textures[id]);
		gl.glTexParameterf(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_MIN_FILTER, GL10.GL_LINEAR);
		gl.glTexParameterf(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_MAG_FILTER, GL10.GL_LINEAR);
		GLUtils.texImage2D(GL10.GL_TEXTURE_2D, 0, bitmap, 0);
		bitmap.recycle();
		delete_texture[id] = flag;
	}

	public void drawobjectXYZ(GL10 gl, int model, int texture, float angle, float x, float y, float z) {
		drawobjectXYZ2(gl, model, model, texture, angle, x, y, z);
	}

	public void draw_scene_model(GL10 gl, int model, int texcoords, int texture, float x, float y, float z) {
		drawobjectXYZ2(gl, model, texcoords, texture, 0, x, y, z);
	}

	/** Draws the model with the texture coordinates of slot texcoords, turned about y by angle. */
	public void drawobjectXYZ2(GL10 gl, int model, int texcoords, int texture, float angle, float x, float y, float z) {
		gl.glPushMatrix();
		gl.glTranslatef(x, y, z);
		gl.glRotatef(angle, 0, 1, 0);
		gl.glBindTexture(GL10.GL_TEXTURE_2D, textures[texture]);
		gl.glEnableClientState(GL10.GL_VERTEX_ARRAY);
		gl.glEnableClientState(GL10.GL_TEXTURE_COORD_ARRAY);
		gl.glVertexPointer(3, GL10.GL_FLOAT, 0, vertex_buffer[model]);
		gl.glTexCoordPointer(2, GL10.GL_FLOAT, 0, texture_buffer[texcoords]);
		gl.glDrawArrays(GL10.GL_TRIANGLES, 0, vertex_count[model]);
		gl.glPopMatrix();
	}
}
