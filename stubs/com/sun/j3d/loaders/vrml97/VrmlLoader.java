/*
 * Stand-in for the VRML97 loader, which no package registry serves. It reads only a subset of
 * VRML97: Group, Transform, Shape (Appearance, Material, IndexedFaceSet, Box), Viewpoint,
 * PointLight, SpotLight and WorldInfo, with DEF names. Every other node is skipped whole.
 */
package com.sun.j3d.loaders.vrml97;

import com.sun.j3d.loaders.IncorrectFormatException;
import com.sun.j3d.loaders.LoaderBase;
import com.sun.j3d.loaders.ParsingErrorException;
import com.sun.j3d.loaders.Scene;
import com.sun.j3d.loaders.SceneBase;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.media.j3d.Appearance;
import javax.media.j3d.BranchGroup;
import javax.media.j3d.Group;
import javax.media.j3d.Material;
import javax.media.j3d.Node;
import javax.media.j3d.PointLight;
import javax.media.j3d.QuadArray;
import javax.media.j3d.Shape3D;
import javax.media.j3d.SpotLight;
import javax.media.j3d.Transform3D;
import javax.media.j3d.TransformGroup;
import javax.media.j3d.TriangleArray;
import javax.media.j3d.ViewPlatform;
import javax.vecmath.AxisAngle4f;
import javax.vecmath.Color3f;
import javax.vecmath.Point3f;
import javax.vecmath.Vector3d;
import javax.vecmath.Vector3f;

public class VrmlLoader extends LoaderBase {

    /** One parsed node: its type and each field's items, raw tokens or nested nodes. */
    private static class VNode {
        String type;
        Map<String, List<Object>> fields = new HashMap<String, List<Object>>();
    }

    private List<String> tokens;
    private int pos;
    private String title;

    public Scene load(String filename) throws FileNotFoundException {
        SceneBase scene = (SceneBase) load(new FileReader(filename));
        if (scene.getDescription() == null) scene.addDescription(filename);
        return scene;
    }

    public Scene load(URL url) throws FileNotFoundException {
        try {
            SceneBase scene = (SceneBase) load(new InputStreamReader(url.openStream()));
            if (scene.getDescription() == null) scene.addDescription(url.getFile());
            return scene;
        } catch (IOException e) {
            throw new FileNotFoundException(url.toString());
        }
    }

    public Scene load(Reader reader) throws FileNotFoundException {
        StringBuilder text = new StringBuilder();
        try {
            BufferedReader in = new BufferedReader(reader);
            for (String line; (line = in.readLine()) != null; ) text.append(line).append('\n');
            in.close();
        } catch (IOException e) {
            throw new ParsingErrorException(e.toString());
        }
        if (!text.toString().startsWith("#VRML V2.0")) throw new IncorrectFormatException("Not a VRML97 file");
        tokenize(text);
        title = null;
        BranchGroup root = new BranchGroup();
        try {
            while (pos < tokens.size()) addChild(root, parseNode());
        } catch (RuntimeException e) {
            throw new ParsingErrorException("VRML parse error near token " + pos + ": " + e);
        }
        SceneBase scene = new SceneBase();
        scene.setSceneGroup(root);
        if (title != null) scene.addDescription(title);
        return scene;
    }

    // Splits the text into braces, brackets, quoted strings (kept with their opening quote) and
    // words; commas count as white space and # starts a comment.
    private void tokenize(CharSequence s) {
        tokens = new ArrayList<String>();
        pos = 0;
        int i = 0, n = s.length();
        while (i < n) {
            char c = s.charAt(i);
            if (Character.isWhitespace(c) || c == ',') { i++; continue; }
            if (c == '#') { while (i < n && s.charAt(i) != '\n') i++; continue; }
            if ("{}[]".indexOf(c) >= 0) { tokens.add(String.valueOf(c)); i++; continue; }
            StringBuilder t = new StringBuilder();
            if (c == '"') {
                t.append(c);
                for (i++; i < n && s.charAt(i) != '"'; i++) {
                    if (s.charAt(i) == '\\' && i + 1 < n) i++;
                    t.append(s.charAt(i));
                }
                i++;
            } else {
                while (i < n && !Character.isWhitespace(s.charAt(i)) && ",#{}[]\"".indexOf(s.charAt(i)) < 0)
                    t.append(s.charAt(i++));
            }
            tokens.add(t.toString());
        }
    }

    private String next() {
        if (pos >= tokens.size()) throw new ParsingErrorException("unexpected end of file");
        return tokens.get(pos++);
    }

    private void expect(String t) {
        String got = next();
        if (!got.equals(t)) throw new ParsingErrorException("expected " + t + " but found " + got);
    }

    private boolean isScalar(String t) {
        char c = t.charAt(0);
        return Character.isDigit(c) || c == '-' || c == '+' || c == '.' || c == '"'
            || t.equals("TRUE") || t.equals("FALSE") || t.equals("NULL");
    }

    private VNode parseNode() {
        String type = next();
        // In this stub the DEF name is read and thrown away, so the scene's named-object table
        // stays empty; the real loader records each DEF name there.
        if (type.equals("DEF")) { next(); type = next(); }
        // In this stub a USE gives null and the node is left out of the graph. In VRML97, and in
        // the real loader, USE places the DEF'd node again.
        if (type.equals("USE")) { next(); return null; }
        VNode node = new VNode();
        node.type = type;
        expect("{");
        while (!tokens.get(pos).equals("}")) node.fields.put(next(), parseValue());
        pos++;
        return node;
    }

    // A field's value: a bracketed list, one node, or a run of numbers, strings and keywords.
    private List<Object> parseValue() {
        List<Object> items = new ArrayList<Object>();
        if (tokens.get(pos).equals("[")) {
            pos++;
            while (!tokens.get(pos).equals("]")) items.add(isScalar(tokens.get(pos)) ? next() : parseNode());
            pos++;
        } else if (!isScalar(tokens.get(pos))) {
            items.add(parseNode());
        } else {
            while (pos < tokens.size() && isScalar(tokens.get(pos))) items.add(next());
        }
        return items;
    }

    private float[] floats(VNode node, String field, float... defaults) {
        List<Object> items = node == null ? null : node.fields.get(field);
        if (items == null) return defaults;
        float[] f = new float[items.size()];
        for (int i = 0; i < f.length; i++) f[i] = Float.parseFloat((String) items.get(i));
        return f;
    }

    private VNode child(VNode node, String field) {
        List<Object> items = node == null ? null : node.fields.get(field);
        return items == null || items.isEmpty() || !(items.get(0) instanceof VNode) ? null : (VNode) items.get(0);
    }

    private void addChild(Group group, VNode v) {
        Node n = v == null ? null : build(v);
        if (n != null) group.addChild(n);
    }

    private void addChildren(Group group, VNode v) {
        List<Object> items = v.fields.get("children");
        if (items != null) for (Object o : items) addChild(group, (VNode) o);
    }

    private Node build(VNode v) {
        if (v.type.equals("Group")) {
            Group g = new Group();
            addChildren(g, v);
            return g;
        }
        if (v.type.equals("Transform")) {
            float[] s = floats(v, "scale", 1, 1, 1);
            Transform3D scale = new Transform3D();
            scale.setScale(new Vector3d(s[0], s[1], s[2]));
            Transform3D t = placement(floats(v, "translation", 0, 0, 0), floats(v, "rotation", 0, 0, 1, 0));
            t.mul(scale);
            TransformGroup tg = new TransformGroup(t);
            addChildren(tg, v);
            return tg;
        }
        if (v.type.equals("Viewpoint")) {
            TransformGroup tg = new TransformGroup(placement(floats(v, "position", 0, 0, 10),
                                                             floats(v, "orientation", 0, 0, 1, 0)));
            tg.addChild(new ViewPlatform());
            return tg;
        }
        if (v.type.equals("Shape")) {
            Shape3D shape = new Shape3D();
            shape.setAppearance(appearance(child(child(v, "appearance"), "material")));
            VNode geo = child(v, "geometry");
            if (geo != null && geo.type.equals("IndexedFaceSet")) shape.setGeometry(faceSet(geo));
            if (geo != null && geo.type.equals("Box")) shape.setGeometry(box(floats(geo, "size", 2, 2, 2)));
            return shape;
        }
        if (v.type.equals("PointLight") || v.type.equals("SpotLight")) {
            float[] c = floats(v, "color", 1, 1, 1);
            float[] l = floats(v, "location", 0, 0, 0);
            float i = floats(v, "intensity", 1)[0];
            PointLight light = v.type.equals("SpotLight") ? new SpotLight() : new PointLight();
            if (light instanceof SpotLight) {
                float[] d = floats(v, "direction", 0, 0, -1);
                ((SpotLight) light).setDirection(d[0], d[1], d[2]);
            }
            light.setColor(new Color3f(c[0] * i, c[1] * i, c[2] * i));
            light.setPosition(l[0], l[1], l[2]);
            return light;
        }
        if (v.type.equals("WorldInfo") && v.fields.containsKey("title")) {
            title = ((String) v.fields.get("title").get(0)).substring(1);
        }
        return null;
    }

    // Translation times rotation (axis and angle), as VRML places a Transform or a Viewpoint.
    private Transform3D placement(float[] t, float[] r) {
        Transform3D tr = new Transform3D();
        tr.set(new AxisAngle4f(r[0], r[1], r[2], r[3]));
        tr.setTranslation(new Vector3f(t[0], t[1], t[2]));
        return tr;
    }

    // VRML's Material, with its defaults where a field or the whole node is absent.
    private Appearance appearance(VNode m) {
        float[] d = floats(m, "diffuseColor", 0.8f, 0.8f, 0.8f);
        float[] s = floats(m, "specularColor", 0, 0, 0);
        float[] e = floats(m, "emissiveColor", 0, 0, 0);
        float a = floats(m, "ambientIntensity", 0.2f)[0];
        float shine = Math.max(1, floats(m, "shininess", 0.2f)[0] * 128);
        Appearance ap = new Appearance();
        ap.setMaterial(new Material(new Color3f(a * d[0], a * d[1], a * d[2]), new Color3f(e[0], e[1], e[2]),
                                    new Color3f(d[0], d[1], d[2]), new Color3f(s[0], s[1], s[2]), shine));
        return ap;
    }

    // Each face, ended by -1 or the list's end, fanned from its first vertex.
    private TriangleArray faceSet(VNode v) {
        float[] p = floats(child(v, "coord"), "point");
        float[] idx = floats(v, "coordIndex");
        List<Integer> tri = new ArrayList<Integer>();
        for (int start = 0, i = 0; i <= idx.length; i++) {
            if (i < idx.length && idx[i] >= 0) continue;
            for (int k = start + 2; k < i; k++) {
                tri.add((int) idx[start]);
                tri.add((int) idx[k - 1]);
                tri.add((int) idx[k]);
            }
            start = i + 1;
        }
        TriangleArray array = new TriangleArray(tri.size(), TriangleArray.COORDINATES);
        for (int i = 0; i < tri.size(); i++) {
            int c = 3 * tri.get(i);
            array.setCoordinate(i, new Point3f(p[c], p[c + 1], p[c + 2]));
        }
        return array;
    }

    // Corner signs of the six faces, each counter-clockwise seen from outside.
    private static final int[][] BOX_FACES = {
        {-1, -1, 1, 1, -1, 1, 1, 1, 1, -1, 1, 1},      {1, -1, -1, -1, -1, -1, -1, 1, -1, 1, 1, -1},
        {1, -1, 1, 1, -1, -1, 1, 1, -1, 1, 1, 1},      {-1, -1, -1, -1, -1, 1, -1, 1, 1, -1, 1, -1},
        {-1, 1, 1, 1, 1, 1, 1, 1, -1, -1, 1, -1},      {-1, -1, -1, 1, -1, -1, 1, -1, 1, -1, -1, 1}};

    private QuadArray box(float[] size) {
        QuadArray quads = new QuadArray(24, QuadArray.COORDINATES);
        for (int f = 0; f < 6; f++)
            for (int k = 0; k < 4; k++)
                quads.setCoordinate(4 * f + k, new Point3f(BOX_FACES[f][3 * k] * size[0] / 2,
                                                           BOX_FACES[f][3 * k + 1] * size[1] / 2,
                                                           BOX_FACES[f][3 * k + 2] * size[2] / 2));
        return quads;
    }
}
