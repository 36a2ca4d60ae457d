/*
 * Runs Cube against the level's real asset files under Robolectric, whose application context
 * opens the assets with no device. Each test uses a fresh Cube, reads mesh, texture coordinate,
 * rect or grid files into chosen slots, then checks the derived buffers, boxes, heights and map
 * values against counts and coordinates taken from those assets. The bounds helper recomputes a
 * model's current extent from its mesh, so the transform tests can compare centres and minima
 * before and after a move.
 */
package norbenor.slenderman.ultimate;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import android.content.Context;

import java.io.IOException;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The engine's rules, on the level's own asset files. */
@RunWith(RobolectricTestRunner.class)
public class CubeTest {

	Cube cube = new Cube();
	Context context = RuntimeEnvironment.getApplication();

	/**
	 * Takes vertex_count * 3 floats of the flattened mesh, which after read_mesh_file or a
	 * transform is all of them; the result is min x, y, z, then max x, y, z.
	 */
	float [] bounds(int model) {
		return Cube.bounds(Cube.flat(cube.mesh[model]), 0, cube.vertex_count[model] * 3, Cube.no_bounds());
	}

	@Test
	public void readsAMeshByPartsWithATextureCoordinatePerVertex() throws IOException {
		// Slot 14 serves for both, the pairing drawobjectXYZ uses when it passes the model number
		// as the texture coordinate slot.
		cube.read_mesh_file(context, 14, "m_truck.bin");
		cube.read_text_file(context, 14, "t_truck.bin");
		// Both parts of the truck go into one vertex buffer, so the texture file must hold two
		// floats for each vertex of both parts.
		assertEquals(2, cube.mesh[14].length);
		assertEquals(cube.vertex_count[14] * 3, cube.vertex_buffer[14].capacity());
		assertEquals(cube.vertex_count[14] * 2, cube.texture_buffer[14].capacity());
	}

	@Test(expected = IOException.class)
	public void aMissingFileThrows() throws IOException {
		// read_parts opens the asset before its try block, so a missing name throws from open, and
		// mesh[1] is never assigned.
		cube.read_mesh_file(context, 1, "missing.bin");
	}

	@Test
	public void transformsAboutTheCentreOrTheOrigin() throws IOException {
		cube.read_mesh_file(context, 12, "m_car.bin");
		// transform_model centres on the midpoint of the bounding box, so after scaling by 0.9
		// that midpoint must sit exactly at (-0.7, 0.13, 0).
		cube.transform_model(12, 0.9f, -0.7f, 0.13f, 0, false);
		float []b = bounds(12);
		assertArrayEquals(new float [] {-0.7f, 0.13f, 0}, new float [] {(b[0] + b[3]) / 2, (b[1] + b[4]) / 2, (b[2] + b[5]) / 2}, 0.0001f);
		cube.read_mesh_file(context, 31, "m_flashlight.bin");
		float []raw = bounds(31);
		// With no centring each coordinate becomes v * scale + offset, so the minimum y goes from
		// raw[1] to raw[1] * 0.1 + 0.055; a raw minimum of 0 would land at 0.055.
		cube.transform_model_no_center(31, 0.1f, 0, 0.055f, 0, false);
		assertEquals(raw[1] * 0.1f + 0.055f, bounds(31)[1], 0.0001f);
		assertEquals(cube.vertex_count[31] * 3, cube.vertex_buffer[31].capacity());
	}

	@Test
	public void boxesMoveWithTheModelOnlyWhenFlagged() throws IOException {
		cube.read_mesh_file(context, 25, "m_1_house_outside.bin");
		cube.read_rect_file(context, 25, "r_1_house_outside.bin");
		// build_rect adds one box for each shape of the rect file, five for this house.
		cube.build_rect(25);
		float width = cube.collision_x1[25][0] - cube.collision_x0[25][0];
		// With flag set each box edge becomes (edge - centre) * 0.4 + offset, so the width scales
		// by 0.4 and the centre and offset cancel out of it.
		cube.transform_model(25, 0.4f, 0, 0.21f, 0, true);
		assertEquals(5, cube.collision_count[25]);
		assertEquals(width * 0.4f, cube.collision_x1[25][0] - cube.collision_x0[25][0], 0.0001f);
		assertEquals(0, cube.collision_y0[25][0], 0.0001f);
		// With flag false only the mesh grows by 2, so the boxes keep their 0.4-scaled width, and
		// their count is unchanged.
		cube.transform_model(25, 2, 0, 0.21f, 0, false);
		assertEquals(width * 0.4f, cube.collision_x1[25][0] - cube.collision_x0[25][0], 0.0001f);
	}

	@Test
	public void aHitIsInsideABoxAndTouchingHoldsWhichObject() throws IOException {
		cube.read_mesh_file(context, 14, "m_truck.bin");
		cube.transform_model(14, 0.24f, -0.3f, 0.102f, 0, false);
		// build_collision makes one box for each mesh part, so the truck's two parts become boxes
		// 1 and 2 in which_object's numbering.
		cube.build_collision(14);
		// collision compares only x and z, so the 4.83 passed as y plays no part.
		assertEquals(1, cube.collision(14, -0.6f, 4.83f, 0));
		assertEquals(1, Cube.which_object);
		assertEquals(1, cube.collision(14, 0, 4.83f, 0));
		assertEquals(2, Cube.which_object);
		// At z 0.17 the point is outside box 1 but within TOUCH of it, so the result is 0 while
		// which_object still names box 1; at z 0.3 it is past that margin and which_object falls
		// back to 0.
		assertEquals(0, cube.collision(14, -0.6f, 4.83f, 0.17f));
		assertEquals(1, Cube.which_object);
		assertEquals(0, cube.collision(14, -0.6f, 4.83f, 0.3f));
		assertEquals(0, Cube.which_object);
		// Model 0 was never read, so collision_count[0] is 0, the loop does not run and the result
		// is 0.
		assertEquals(0, cube.collision(0, 0, 0, 0));
	}

	@Test
	public void theBarnHasABoxForEachWallFaceSoItsInsideIsFree() throws IOException {
		cube.read_rect_file(context, 49, "r_barn.bin");
		// Each 9 floats, one triangle, gets its own box, so the barn's walls give ten thin boxes;
		// the centre falls between them, while x -0.85 falls inside a wall's box.
		cube.build_mesh_collision_rect(49);
		assertEquals(10, cube.collision_count[49]);
		assertEquals(0, cube.collision(49, 0, 0, 0));
		assertEquals(1, cube.collision(49, -0.85f, 0, 0));
	}

	@Test
	public void terrainGivesTheStandingHeightOrNone() throws IOException {
		cube.read_mesh_file(context, 9, "m_ground_cliffs.bin");
		// Block 3 takes the cliffs' triangles unmoved, and level_x0 and level_x1 become their x
		// extent.
		cube.setup_terrain_collision(3, 9, 0, 0, 0);
		assertEquals(3.0025f, cube.level_x1 - cube.level_x0, 0.0001f);
		// The result is 5 - height - EYE_HEIGHT, so ground at height 0 gives 4.83 and ground at
		// height -0.5 gives 5.5 - 0.17; the y argument is never read.
		assertEquals(5 - Cube.EYE_HEIGHT, cube.terrain_collision(3, 1, 4, 0.5f), 0.0001f);
		assertEquals(5.5f - Cube.EYE_HEIGHT, cube.terrain_collision(3, 0, 4, -1), 0.0001f);
		// No triangle covers (2, 0) seen from above, so height keeps its start value and -32768
		// comes back; block 0 has terrain_count 0, so its loop never runs.
		assertEquals(-32768, cube.terrain_collision(3, 2, 4, 0), 0);
		assertEquals(-32768, cube.terrain_collision(0, 0, 4, 0), 0);
	}

	@Test
	public void theMapLoadsAsACopyOfTheLevel() throws IOException {
		// The file's rows run over y, but each byte is stored as grid[level][x][y], so the map is
		// indexed x first.
		cube.read_grid_file(context, 1, "grid.bin");
		cube.load_enviro(1);
		assertEquals(1, cube.enviro[4][11]);
		assertEquals(6, cube.enviro[20][23]);
		assertEquals(5, cube.enviro[34][30]);
		// load_enviro clones each column, so a write to enviro leaves grid[1] as it was read.
		cube.enviro[4][11] = 99;
		assertEquals(1, cube.grid[1][4][11]);
	}

	@Test
	public void aModelTurnedByGetangleFacesThePoint() {
		// atan2 takes the x difference first: +x gives 90, +z gives 0, and from (1, 1) to (0, 2),
		// with dx -1 and dz 1, gives -45.
		assertEquals(90, cube.getangle(0, 0, 1, 0), 0.0001f);
		assertEquals(0, cube.getangle(0, 0, 0, 1), 0.0001f);
		assertEquals(-45, cube.getangle(1, 1, 0, 2), 0.0001f);
	}
}
