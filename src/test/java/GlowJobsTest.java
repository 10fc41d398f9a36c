/*
 * Tests that run the renderer's jobs from start to finish. They load a VRML scene into Glow's
 * static state, render it in classic and adaptive mode into a Viewsurf, save a Radiance file, show
 * a raw float image, move the brightness slider, run Glow.main with bad arguments, and turn
 * hand-built Java 3D shapes and lights into triangles. The scene tests fill Glow's static fields
 * through setUp in the same order main uses. tearDown then resets those fields to zero or null and
 * disposes of any windows, so no test sees another's state. Pixel checks read two things: the
 * float colour buffer cbuffer, indexed [x][y], and the bytes shown by the window's ImageWindow.
 */
import static org.junit.Assert.*;

import com.sun.j3d.loaders.Scene;
import com.sun.j3d.loaders.vrml97.VrmlLoader;

import java.awt.Component;
import java.awt.Container;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.PrintStream;
import java.io.StringReader;
import java.nio.file.Files;
import java.util.Vector;

import javax.media.j3d.Appearance;
import javax.media.j3d.BranchGroup;
import javax.media.j3d.Link;
import javax.media.j3d.Material;
import javax.media.j3d.PointLight;
import javax.media.j3d.QuadArray;
import javax.media.j3d.Shape3D;
import javax.media.j3d.SharedGroup;
import javax.media.j3d.SpotLight;
import javax.media.j3d.Transform3D;
import javax.media.j3d.TransformGroup;
import javax.media.j3d.TriangleStripArray;
import javax.vecmath.Color3f;
import javax.vecmath.Point3f;
import javax.vecmath.Vector3f;

import org.junit.After;
import org.junit.Test;

/** One test a job, each joining the program's classes as Glow.main does. */
public class GlowJobsTest {

    /**
     * The Viewsurf opened by setUp or plainSurf, kept here so that tearDown can dispose of it.
     */
    private Viewsurf surf;

    /**
     * Glow holds the camera, shape and light lists, sizes and screen in static fields shared by
     * every test, so each one must be put back to zero or null after each test.
     */
    @After
    public void tearDown() {
        if (surf != null) surf.dispose();
        if (Glow.screen != null) Glow.screen.dispose();
        Glow.screen = null;
        Glow.cam = null;
        Glow.shapes = null;
        Glow.lights = null;
        Glow.width = Glow.height = Glow.depth = Glow.samples = 0;
        Glow.cmdfov = 0f;
    }

    /** The steps of Glow.main from a loaded scene to a tracer, at the given size. */
    private Tracer setUp(Scene scene, int width, int height, int depth, int samples) {
        Glow.width = width;
        Glow.height = height;
        // Fresh lists, so that the shape and light counts in a test come only from its own scene.
        Glow.shapes = new Vector();
        Glow.lights = new Vector();
        BranchGroup root = scene.getSceneGroup();
        Glow.findViews(root);
        Glow.findLights(root);
        Glow.findShape3D(root);
        Glow.gatherLights();
        // Glow.cam must be set by findViews before this line, because both the Viewsurf and the
        // Tracer are built from it.
        surf = new Viewsurf(Glow.cam, scene.getDescription());
        Tracer tracer = new Tracer(Glow.cam, Glow.shapes, Glow.lights, depth, samples);
        // rendersetup runs before the tracer is returned, so callers can call render or renderold
        // right away.
        tracer.rendersetup();
        return tracer;
    }

    /**
     * A Viewsurf with a fixed camera at z=10 looking down -z, for tests that need only its buffer
     * and window and no scene.
     */
    private Viewsurf plainSurf(int width, int height) {
        surf = new Viewsurf(new Camera("t", new Vector3f(0f, 0f, 10f), new Vector3f(0f, 0f, -1f),
                                       new Vector3f(0f, 1f, 0f), 0.785f, width, height, 0.1f));
        return surf;
    }

    /**
     * Depth-first search of the Swing component tree that returns the first component of the given
     * type, or null if there is none.
     */
    private static <T> T find(Container c, Class<T> type) {
        for (Component child : c.getComponents()) {
            if (type.isInstance(child)) return type.cast(child);
            if (child instanceof Container) {
                T found = find((Container) child, type);
                if (found != null) return found;
            }
        }
        return null;
    }

    /**
     * The window stores a pixel as blue, green, red, so red is the third value: a float red of 0.2
     * reads back as 51, that is 0.2*255.
     */
    private static int red(Viewsurf s, int x, int y) {
        int rgb[] = new int[3];
        find(s.getContentPane(), ImageWindow.class).getPixel(x, y, rgb);
        return rgb[2];
    }

    /**
     * The smallest scene used here: a default Viewpoint and one 200 by 200 square at z=0, wound
     * counter-clockwise so its front faces the camera. COLOR is replaced by the material fields
     * each test needs.
     */
    private static final String WALL = "#VRML V2.0 utf8\nViewpoint { }\nShape { appearance Appearance {"
        + " material Material { COLOR } }\n geometry IndexedFaceSet { coord Coordinate { point [ -100 -100 0,"
        + " 100 -100 0, 100 100 0, -100 100 0 ] } coordIndex [ 0 1 2 3 -1 ] } }\n";

    @Test
    public void loadsTheExampleRoom() throws Exception {
        // A 16 by 12 image with depth 1 and one sample keeps the setup quick. The test then checks
        // the title, which is built from the scene's WorldInfo title, and the camera position
        // taken from its Viewpoint.
        setUp(new VrmlLoader().load("examples/room.wrl"), 16, 12, 1, 1);
        assertEquals("Glow Render Window - Example Room", surf.getTitle());
        assertEquals(new Vector3f(0f, 3f, 7f), Glow.cam.location);
        // Four walls of two triangles, a box of twelve, a tetrahedron and a square for the lights.
        assertEquals(8 + 12 + 4 + 2, Glow.shapes.size());
        assertEquals(6, Glow.lights.size());
    }

    @Test
    public void classicRenderLightsTheRoomAndCountsEverySample() throws Exception {
        // With two samples a pixel and every pixel sampled, numsamples must be 16*12*2 = 384.
        Tracer tracer = setUp(new VrmlLoader().load("examples/room.wrl"), 16, 12, 1, 2);
        tracer.renderold(surf);
        assertEquals(16 * 12 * 2, tracer.numsamples);
        // Pixel (8, 6) is the centre of the 16 by 12 image.
        Color3f middle = surf.cbuffer[8][6];
        assertTrue(middle.x > 0.05f && middle.y > 0.05f && middle.z > 0.05f);
        assertTrue(red(surf, 8, 6) > 0);
        // The top centre looks over the walls, where nothing is hit.
        assertEquals(new Color3f(), surf.cbuffer[8][0]);
        // The window byte must agree with the float buffer there.
        assertEquals(0, red(surf, 8, 0));

        // A black wall reflects nothing, so with no light it stays black.
        surf.dispose();
        // A 4 by 2 render of a wall with black diffuse colour and no emission, in a scene with no
        // lights.
        tracer = setUp(new VrmlLoader().load(new StringReader(WALL.replace("COLOR", "diffuseColor 0 0 0"))), 4, 2, 1, 1);
        tracer.renderold(surf);
        for (int x = 0; x < 4; x++) assertEquals(new Color3f(), surf.cbuffer[x][1]);
    }

    @Test
    public void adaptiveRenderFillsAUniformWallWithFewerSamples() throws Exception {
        // The scene has no lights, so every pixel is expected to equal the emissive colour (0.5,
        // 0.25, 0.125). At 160 columns, adaptive sampling has room to skip some, and numsamples
        // below 320 shows that it did.
        String wall = WALL.replace("COLOR", "diffuseColor 0.5 0.5 0.5 emissiveColor 0.5 0.25 0.125");
        Tracer tracer = setUp(new VrmlLoader().load(new StringReader(wall)), 160, 2, 1, 1);
        tracer.render(surf);
        for (int y = 0; y < 2; y++)
            for (int x = 0; x < 160; x++)
                assertTrue(x + "," + y, surf.cbuffer[x][y].epsilonEquals(new Color3f(0.5f, 0.25f, 0.125f), 0.001f));
        assertTrue(tracer.numsamples < 160 * 2);
        // The estimate between two samples moves in equal steps.
        surf.cbuffer[4][0].set(1f, 1f, 1f);
        // Column 1 lies a quarter of the way from column 0 (0.5, 0.25, 0.125) to column 4 (1, 1,
        // 1). That gives 0.5+0.25*0.5 = 0.625, 0.25+0.25*0.75 = 0.4375 and 0.125+0.25*0.875 =
        // 0.34375.
        surf.interpolaterow(0, 4, 0);
        assertTrue(surf.cbuffer[1][0].epsilonEquals(new Color3f(0.625f, 0.4375f, 0.34375f), 1e-6f));
    }

    @Test
    public void savesARadianceImageTopRowFirst() throws Exception {
        // Pixel x=1, y=1 of a 3 by 2 image. Written top row first, it is pixel 1*3+1 = 4 in the
        // file, as p below computes.
        plainSurf(3, 2).cbuffer[1][1].set(0.5f, 0.25f, 2.0f);
        File file = File.createTempFile("glow", ".hdr");
        file.deleteOnExit();
        surf.write(file.getPath());
        byte[] data = Files.readAllBytes(file.toPath());
        String header = "#?RADIANCE\nFORMAT=32-bit_rle_rgbe\n\n-Y 2 +X 3\n";
        assertEquals(header, new String(data, 0, header.length(), "US-ASCII"));
        // The header followed by four bytes for each of the six pixels, which shows no run-length
        // encoding is used.
        assertEquals(header.length() + 4 * 6, data.length);
        // 2.0 = 0.5 * 2^2: exponent byte 130, mantissas scaled by 256 / 4.
        int p = header.length() + 4 * (1 * 3 + 1);
        // The red mantissa 2.0*64 = 128 does not fit a signed Java byte, so it is compared as
        // (byte) 128.
        assertArrayEquals(new byte[] {32, 16, (byte) 128, (byte) 130}, java.util.Arrays.copyOfRange(data, p, p + 4));
        // Pixel (0, 0) was never set, so its maximum is below 1e-32 and it is written as four zero
        // bytes.
        assertArrayEquals(new byte[4], java.util.Arrays.copyOfRange(data, header.length(), header.length() + 4));
    }

    @Test
    public void showsAFloatImage() throws Exception {
        plainSurf(2, 2);
        File file = File.createTempFile("glow", ".raw");
        file.deleteOnExit();
        DataOutputStream out = new DataOutputStream(new FileOutputStream(file));
        // Three big-endian floats a pixel for a 2 by 2 image, as DataOutputStream writes them.
        // Pixel 2 is (0, 1), so (0.3, 0, 0), and pixel 3 is (1, 1), so (0.4, 0.5, 0.6).
        float[] values = {0.1f, 0f, 0f, 0.2f, 0f, 0f, 0.3f, 0f, 0f, 0.4f, 0.5f, 0.6f};
        for (float v : values) out.writeFloat(v);
        out.close();
        surf.read(new FileInputStream(file));
        surf.render();
        // x varies fastest, top row first.
        assertEquals(new Color3f(0.3f, 0f, 0f), surf.cbuffer[0][1]);
        assertEquals(new Color3f(0.4f, 0.5f, 0.6f), surf.cbuffer[1][1]);
        // Pixel (1, 0) holds red 0.2, which is shown as 51 after render.
        assertEquals(51, red(surf, 1, 0));
    }

    @Test
    public void brightnessSliderStepDoublesTheDisplay() {
        plainSurf(2, 2).cbuffer[1][0].set(0.2f, 0f, 0f);
        surf.render();
        assertEquals(51, red(surf, 1, 0));
        // Moving the slider to 1 is expected to double the shown red from 51 to 102 with no second
        // call to render.
        find(surf.getContentPane(), BrightnessSlider.class).setValue(1);
        assertEquals(102, red(surf, 1, 0));
    }

    /**
     * Captures what Glow.main prints. The finally block puts back the old System.out even if main
     * throws, and autoflush makes all the text reach the buffer.
     */
    private static String runMain(String... args) {
        PrintStream old = System.out;
        ByteArrayOutputStream text = new ByteArrayOutputStream();
        System.setOut(new PrintStream(text, true));
        try {
            Glow.main(args);
        } finally {
            System.setOut(old);
        }
        return text.toString();
    }

    @Test
    public void mainFallsBackOnBadArgumentsAndPrintsTheSamplingShare() {
        // A scene that can't be read stops the run after saying so.
        assertTrue(runMain("no such scene.wrl").endsWith("Could not load VRML file." + System.lineSeparator()));

        // A non-numeric width and height, a field of view of 0 and an unknown method name. The
        // test expects the fallbacks: width 256, field of view 0.785 and the classic method, which
        // samples every pixel once, giving 100%.
        String out = runMain("examples/room.wrl", "wide", "high", "0", "0", "1", "fast");
        assertTrue(out.contains("Invalid screen dimensions"));
        assertEquals(256, Glow.cam.width);
        assertEquals(0.785f, Glow.cam.fov, 0.001f);
        assertTrue(out.contains("Using default rendering method"));
        assertTrue(out.contains("Classic"));
        assertTrue(out.contains("Sampling = 100.0%"));
        // The first run's window is disposed of here, since the next run opens another.
        Glow.screen.dispose();

        // Adaptive at width 32 samples each column, plus the last one again on each row: 33 of 32.
        out = runMain("examples/room.wrl", "32", "2", "0.5", "1", "1", "1");
        assertEquals(0.5f, Glow.cam.fov, 0f);
        assertTrue(out.contains("Estimation done"));
        assertTrue(out, out.contains("Sampling = 103.125%"));
    }

    /**
     * A material with the given emissive colour, grey 0.5 diffuse, black ambient and specular, and
     * shininess 1, in Java 3D's constructor order (ambient, emissive, diffuse, specular,
     * shininess).
     */
    private static Appearance lit(Color3f emissive) {
        Appearance ap = new Appearance();
        ap.setMaterial(new Material(new Color3f(), emissive, new Color3f(0.5f, 0.5f, 0.5f), new Color3f(), 1f));
        return ap;
    }

    @Test
    public void convertsQuadsStripsAndLinkedLights() {
        // A hand-built graph: a quad at the root, a five-vertex strip under a move of 5 along -z,
        // a Shape3D with no geometry, a point light, and a spot light reached only through a Link
        // to a SharedGroup. The expected counts require that the empty shape adds nothing and that
        // the linked light is still found.
        BranchGroup root = new BranchGroup();
        QuadArray quad = new QuadArray(4, QuadArray.COORDINATES);
        quad.setCoordinates(0, new Point3f[] {new Point3f(0, 0, 0), new Point3f(1, 0, 0), new Point3f(1, 1, 0), new Point3f(0, 1, 0)});
        root.addChild(new Shape3D(quad, lit(new Color3f())));

        Transform3D shift = new Transform3D();
        shift.setTranslation(new Vector3f(0f, 0f, -5f));
        TransformGroup group = new TransformGroup(shift);
        TriangleStripArray strip = new TriangleStripArray(5, TriangleStripArray.COORDINATES, new int[] {5});
        // The strip's points are (0,0), (1,1), (2,0), (3,1) and (4,0), all at z=0, which make
        // three triangles.
        for (int i = 0; i < 5; i++) strip.setCoordinate(i, new Point3f(i, i % 2, 0));
        group.addChild(new Shape3D(strip, lit(new Color3f())));
        root.addChild(group);
        root.addChild(new Shape3D());

        root.addChild(new PointLight(new Color3f(1, 1, 1), new Point3f(0, 3, 0), new Point3f(1, 0, 0)));
        SharedGroup shared = new SharedGroup();
        shared.addChild(new SpotLight(new Color3f(1, 1, 1), new Point3f(0, 2, 0), new Point3f(1, 0, 0),
                                      new Vector3f(0, -1, 0), 1f, 0f));
        root.addChild(new Link(shared));

        Glow.shapes = new Vector();
        Glow.lights = new Vector();
        Glow.findLights(root);
        Glow.findShape3D(root);
        Glow.gatherLights();
        // A tetrahedron and a square for the lights, two triangles of the quad, three of the strip.
        assertEquals(4 + 2 + 2 + 3, Glow.shapes.size());
        assertEquals(6, Glow.lights.size());
        // The test expects the six light triangles first, so the quad's triangles are at 6 and 7
        // and the strip's at 8 to 10. A vertex[1] of (1,1,0) fits a split of corners 0-1-2-3 into
        // (0,1,2) and (0,2,3).
        Triangle quad2 = (Triangle) Glow.shapes.get(7);
        assertEquals(new Vector3f(1, 1, 0), quad2.vertex[1]);
        // The strip's second triangle is (1,3,2), each point moved 5 along -z.
        Triangle second = (Triangle) Glow.shapes.get(9);
        assertEquals(new Vector3f(1, 1, -5), second.vertex[0]);
        assertEquals(new Vector3f(3, 1, -5), second.vertex[1]);
        assertEquals(new Vector3f(2, 0, -5), second.vertex[2]);
    }
}
