/*
 * Unit tests for the geometry and display parts the rendering jobs rely on: ray–triangle hits with
 * back faces rejected, slab tests on a bounding box, the camera's mapping to the screen, the
 * spread of N-rooks samples, the square built for a spot light, and how ImageWindow stores pixels.
 * Each test builds its object directly, without loading a scene or running Glow.main.
 */
import static org.junit.Assert.*;

import java.awt.image.BufferedImage;

import javax.media.j3d.Appearance;
import javax.media.j3d.Material;
import javax.swing.JFrame;
import javax.vecmath.Color3f;
import javax.vecmath.Point3f;
import javax.vecmath.Vector2d;
import javax.vecmath.Vector3f;

import org.junit.Test;

/** The rules that the jobs rest on. */
public class RulesTest {

    private static Triangle unitTriangle() {
        Appearance ap = new Appearance();
        ap.setMaterial(new Material());
        // Counter-clockwise seen from +z, so its front faces +z.
        return new Triangle(ap, new Point3f(0, 0, 0), new Point3f(1, 0, 0), new Point3f(0, 1, 0));
    }

    @Test
    public void triangleIsHitOnlyOnItsFrontInside() {
        Triangle tri = unitTriangle();
        // A ray from z=2 going down -z meets the z=0 plane at t=2, and ipoint at the returned u
        // and v must rebuild the hit point.
        assertTrue(tri.intersect(new Vector3f(0.25f, 0.5f, 2f), new Vector3f(0, 0, -1)));
        assertEquals(2f, tri.t, 1e-6f);
        assertEquals(new Vector3f(0.25f, 0.5f, 0f), tri.ipoint(tri.u, tri.v));
        // x+y = 1.5 is more than 1, so this point lies outside the triangle.
        assertFalse("miss", tri.intersect(new Vector3f(0.75f, 0.75f, 2f), new Vector3f(0, 0, -1)));
        // This ray comes from behind and travels along +z, so it meets the back face and must be
        // rejected.
        assertFalse("back face", tri.intersect(new Vector3f(0.25f, 0.25f, -2f), new Vector3f(0, 0, 1)));
    }

    @Test
    public void boundingBoxTestsTheSlabs() {
        BBox box = new BBox();
        box.minp = new Vector3f(-1, -1, -1);
        box.maxp = new Vector3f(1, 1, 1);
        assertTrue(box.intersect(new Vector3f(0.5f, 0.5f, 5f), new Vector3f(0, 0, -1)));
        assertTrue(box.intersect(new Vector3f(-5f, -5f, -5f), new Vector3f(1, 1, 1)));
        // x=2 is outside the x slab at every t, so this ray misses.
        assertFalse(box.intersect(new Vector3f(2f, 0f, 5f), new Vector3f(0, 0, -1)));
        // The x slab is crossed for t in [4, 6] but the z slab only for t in [-6, -4], so the two
        // ranges never overlap.
        assertFalse(box.intersect(new Vector3f(-5f, 0f, 5f), new Vector3f(1, 0, 1)));
    }

    @Test
    public void screenCentreLiesAlongTheLook() {
        // The look and up vectors are not normalised. The test expects the screen centre on the
        // line of sight, half a unit ahead at (1, 2, 2.5).
        Camera cam = new Camera("c", new Vector3f(1, 2, 3), new Vector3f(0, 0, -2), new Vector3f(0, 3, 0),
                                0.785398f, 40, 20, 0.1f);
        Vector3f centre = cam.getScreenPos(0.5f, 0.5f);
        assertTrue(centre.toString(), centre.epsilonEquals(new Vector3f(1, 2, 2.5f), 1e-4f));
    }

    @Test
    public void nRooksGivesOneSampleEachRowAndColumn() {
        // Each sample marks the column and row of cell floor(r*7). Having all seven marked means
        // no two samples share a row or a column.
        int n = 7;
        NRooksRays rooks = new NRooksRays(n);
        boolean[] rows = new boolean[n], cols = new boolean[n];
        Vector2d r = new Vector2d();
        for (int i = 0; i < n; i++) {
            rooks.GetNormalizedNRooks(i, r);
            cols[(int) (r.x * n)] = true;
            rows[(int) (r.y * n)] = true;
        }
        for (int i = 0; i < n; i++) assertTrue(cols[i] && rows[i]);
    }

    @Test
    public void spotLightIsATwoByTwoSquareFacingItsDirection() {
        // One direction along an axis and one diagonal, so the square must come out right when the
        // direction is off the axes too.
        Vector3f[] dirs = {new Vector3f(0, -1, 0), new Vector3f(1, 1, 0)};
        for (Vector3f dir : dirs) {
            Point3f pos = new Point3f(1, 2, 3);
            Point3f[] v = Glow.constructLight(pos, dir);
            Point3f centre = new Point3f();
            for (int i = 0; i < 4; i++) {
                assertEquals(dir + " side " + i, 2f, v[i].distance(v[(i + 1) % 4]), 1e-5f);
                centre.add(v[i]);
            }
            centre.scale(0.25f);
            assertTrue(centre.epsilonEquals(pos, 1e-5f));
            Appearance ap = new Appearance();
            ap.setMaterial(new Material());
            Vector3f facing = new Vector3f(dir);
            facing.normalize();
            assertTrue(dir.toString(), new Triangle(ap, v[0], v[1], v[2]).normal.epsilonEquals(facing, 1e-5f));
        }
    }

    @Test
    public void imageWindowKeepsBytesAndFlipsBlocks() {
        ImageWindow win = new ImageWindow(2, 2);
        JFrame frame = new JFrame();
        try {
            frame.add(win);
            frame.pack();
            byte[] bytes = {1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, (byte) 200};
            win.setImage(bytes); // kept, since the image does not exist yet
            // Painting creates the image, and the bytes kept earlier are expected to land in it.
            // Pixel (1, 1) takes the last three bytes, and byte 200 reads back as 200, not -56.
            win.paintComponent(new BufferedImage(2, 2, BufferedImage.TYPE_INT_RGB).getGraphics());
            int[] rgb = new int[3];
            win.getPixel(1, 1, rgb);
            assertArrayEquals(new int[] {10, 11, 200}, rgb);

            win.clear();
            assertFalse(win.isRendered());
            // A 2 by 1 block written at row 0 shows up in row 1 while row 0 stays black, so blocks
            // are flipped vertically. The window counts as rendered only after a block covering
            // the whole image.
            win.setBlock(0, 0, 2, 1, new byte[] {1, 2, 3, 4, 5, 6});
            win.getPixel(1, 1, rgb);
            assertArrayEquals(new int[] {4, 5, 6}, rgb);
            win.getPixel(1, 0, rgb);
            assertArrayEquals(new int[] {0, 0, 0}, rgb);
            assertFalse(win.isRendered());
            win.clear();
            win.setBlock(0, 0, 2, 2, new byte[12]);
            assertTrue(win.isRendered());
        } finally {
            frame.dispose();
        }
    }
}
