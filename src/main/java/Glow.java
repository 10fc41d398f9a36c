/*
 * Command-line ray tracer entry that loads a VRML scene with the Java 3D loader and flattens its
 * scene graph for a Tracer. main parses arguments into static settings, then findViews builds the
 * shared Camera, findLights turns spot and point lights into small emissive triangles, and
 * findShape3D converts triangle, quad and strip geometry into world-space Triangles. Each walker
 * appends to the static shapes vector, and gatherLights then copies the emissive entries into
 * lights. The Tracer renders into a Viewsurf by the chosen method, then timing and sampling
 * figures are printed and the image can be saved.
 */
import com.sun.j3d.loaders.Loader;
import com.sun.j3d.loaders.Scene;
import com.sun.j3d.loaders.vrml97.VrmlLoader;

import java.io.FileInputStream;
import java.util.Enumeration;
import java.util.Vector;

import javax.media.j3d.Appearance;
import javax.media.j3d.BranchGroup;
import javax.media.j3d.Geometry;
import javax.media.j3d.Group;
import javax.media.j3d.Link;
import javax.media.j3d.Material;
import javax.media.j3d.Node;
import javax.media.j3d.PointLight;
import javax.media.j3d.QuadArray;
import javax.media.j3d.Shape3D;
import javax.media.j3d.SpotLight;
import javax.media.j3d.Transform3D;
import javax.media.j3d.TransformGroup;
import javax.media.j3d.TriangleArray;
import javax.media.j3d.TriangleStripArray;
import javax.media.j3d.View;
import javax.media.j3d.ViewPlatform;
import javax.vecmath.Color3f;
import javax.vecmath.Matrix3f;
import javax.vecmath.Point3f;
import javax.vecmath.Vector3f;

//    This is the main glow class.
//*****************************************************************

public class Glow {

   /**
    * Set by handleView; each ViewPlatform the traversal reaches replaces the earlier camera, so
    * the last one wins.
    */
   static Camera cam;

   /**
    * Every Triangle built from lights and geometry, in traversal order; light triangles come first
    * because findLights runs before findShape3D.
    */
   static Vector shapes;
   /**
    * The shapes whose material has a non-black emissive colour, filled by gatherLights.
    */
   static Vector lights;
   /**
    * Screen size from args[1] and args[2]; it must be set before findViews, because handleView
    * passes it to the Camera.
    */
   static int width, height;

   /**
    * depth and samples come from args[4] and args[5] and only reach the Tracer.
    */
   static int depth;
   static int samples;
   /**
    * Field of view from args[3]; handleView uses it in place of the View's only when it exceeds
    * 0.1, so the default 0 keeps the View value.
    */
   static float cmdfov;

   static Viewsurf screen;


   /**
    * Walks from node up to the root and premultiplies each TransformGroup's transform, so the
    * result is root·…·leaf and maps local coordinates to world ones. Example: a child translating
    * by (1,0,0) under a parent scaling by 2 yields S·T, taking the origin to (2,0,0).
    */
   static Transform3D getTransform(Node node) {
       Transform3D    acctrans = new Transform3D(); 
       Transform3D    temptrans = new Transform3D(); 
       
       while (node != null) {
           if (node instanceof TransformGroup) {
               ((TransformGroup) node).getTransform(temptrans);
               temptrans.mul(acctrans);
               acctrans.set(temptrans);
          }
          node = node.getParent();   
      }   
      return acctrans;
    }
    
    static void handleTriArray(Shape3D shape)
    {
       int i;
         
       Point3f   p[] = new Point3f[3];
       TriangleArray tri = (TriangleArray) shape.getGeometry();

       Appearance ap = shape.getAppearance();
       
       // Triangle i is vertices 3i to 3i+2; integer division drops a trailing partial group.
       int num = tri.getVertexCount() / 3;
       System.out.println("Converting " + num + " trianges of Triangle Array.");
       Transform3D trans = getTransform(shape);
       
       for (i=0; i<num; i++) {
           p[0] = new Point3f();
           p[1] = new Point3f();
           p[2] = new Point3f();
           tri.getCoordinate(3*i+0, p[0]);
           tri.getCoordinate(3*i+1, p[1]);              
           tri.getCoordinate(3*i+2, p[2]);
           trans.transform(p[0]); 
           trans.transform(p[1]); 
           trans.transform(p[2]);                
           Triangle trip = new Triangle( ap, p );
           shapes.addElement(trip);                         
        }
    }

    static void handleQuadArray(Shape3D shape)
    {
       int i;
          
       Point3f   p[] = new Point3f[3];
       QuadArray quad = (QuadArray) shape.getGeometry();

      Appearance ap = shape.getAppearance();
      
       // Quad i is vertices 4i to 4i+3, split along its 0-2 diagonal into (0,1,2) and (0,2,3),
       // which keeps the quad's winding; 8 vertices give 2 quads and 4 triangles.
       int num = quad.getVertexCount() / 4;
       System.out.println("Converting " + 2*num + " trianges of Quad Array.");
        Transform3D trans = getTransform(shape);

       for (i=0; i<num; i++) {
           p[0] = new Point3f();
           p[1] = new Point3f();
           p[2] = new Point3f();
           
           quad.getCoordinate(4*i+0, p[0]);
           quad.getCoordinate(4*i+1, p[1]);              
           quad.getCoordinate(4*i+2, p[2]);
           trans.transform(p[0]); 
           trans.transform(p[1]); 
           trans.transform(p[2]);   
           Triangle trip = new Triangle( ap, p );

	   shapes.addElement(trip);           

           // The three points are refilled in place for the second half of the quad.
           quad.getCoordinate(4*i+0, p[0]);
           quad.getCoordinate(4*i+2, p[1]);              
           quad.getCoordinate(4*i+3, p[2]);
           trans.transform(p[0]); 
           trans.transform(p[1]); 
           trans.transform(p[2]); 

           Triangle trip2 = new Triangle( ap, p );          
           shapes.addElement(trip2);           
        }
    }

    static void handleTriStripArray(Shape3D shape)
    {
       int i, j;
       Point3f   p[] = new Point3f[3];
       TriangleStripArray strip =
           (TriangleStripArray) shape.getGeometry();
       Appearance ap = shape.getAppearance();
       int numstrips = strip.getNumStrips();
       int stripverts[] = new int[numstrips];
       // Each entry is the vertex count of one strip, and the strips lie back to back in one
       // vertex array.
       strip.getStripVertexCounts(stripverts);
       System.out.println("Converting " + numstrips + " strips of Triangle Strip Array.");

       Transform3D trans = getTransform(shape);

       p[0] = new Point3f();
       p[1] = new Point3f();
       p[2] = new Point3f();

       int vcount = 0;
       for(i = 0; i < numstrips; i++) {
           System.out.println("  Strip " + i + " of " + (stripverts[i]-2) + " triangles.");

           // A strip of n vertices gives n-2 triangles from each run of three; on odd j the last
           // two are swapped so every triangle keeps the first one's winding. Strips of 4 and 3
           // vertices give (0,1,2), (1,3,2), then (4,5,6).
           for(j = 2; j < (stripverts[i]); j++) {
               if ((j % 2) == 0) {
                   strip.getCoordinate(vcount + j-2, p[0]);
                   strip.getCoordinate(vcount + j-1, p[1]);              
                   strip.getCoordinate(vcount + j, p[2]);
                  
               } else {
                   strip.getCoordinate(vcount + j-2, p[0]);
                   strip.getCoordinate(vcount + j-1, p[2]);              
                   strip.getCoordinate(vcount + j, p[1]);
               }
               trans.transform(p[0]); 
               trans.transform(p[1]); 
               trans.transform(p[2]);
               Triangle trip = new Triangle( ap, p );
               shapes.addElement(trip);           
           }
           // vcount becomes the index of the next strip's first vertex.
           vcount += stripverts[i];
       }
    }


   static void handleShape3D(Shape3D shape)
   {
      Geometry geo = shape.getGeometry();

      if (geo instanceof TriangleArray) {
              handleTriArray(shape);
              return;
      }         
      if (geo instanceof TriangleStripArray) {
              handleTriStripArray(shape);
              return;
      }

      if (geo instanceof QuadArray) {
              handleQuadArray(shape);
              return;
      }
      
      // Any other geometry class adds no triangles.
      System.out.println("Unsupported Geometry Type!");
   }

   static void handleView(ViewPlatform view)
   {
      Vector3f location = new Vector3f();
      Vector3f look     = new Vector3f();
      Vector3f up       = new Vector3f();

      // A new View attached to the platform supplies the field of view and front clip distance
      // read below.
      View vv = new View();
      vv.attachViewPlatform(view);
   
      float fieldofview = (float) vv.getFieldOfView();
      if (cmdfov > 0.1f) {
           fieldofview = cmdfov;
      }

      Transform3D trans = getTransform(view);
      // The translation of the world transform is the platform's position.
      trans.get(location);     
     
      look.set(0.0f,0.0f,-1.0f);  // Looks down the -ve Z Axis.     
      // Transforming a Vector3f applies only rotation and scale, so look and up gain direction but
      // not translation; normalizing removes any scale.
      trans.transform(look);
      look.normalize();

      up.set(0.0f,1.0f,0.0f);  // Y axis is the up axis in VRML.     
      trans.transform(up);
      up.normalize();

      float frontclip = (float) vv.getFrontClipDistance();      
      // The Camera keeps these vectors by reference and recalc rescales up.
      cam = new Camera("Default", location, look, up,
                               fieldofview, width, height, frontclip);
   }


   static void findViews(Node node)   
   {
       // Depth-first over Group children; only ViewPlatform leaves are acted on.
       if (node instanceof Group) {
           Enumeration list = ((Group) node).getAllChildren();
           while (list.hasMoreElements()) {               
              findViews((Node) list.nextElement());
           }
           return;
       }
       if (node instanceof ViewPlatform) {
            handleView((ViewPlatform) node);
       }
   }   

   static void findLights(Node node)   
   {
       if (node instanceof Group) {
           Enumeration list = ((Group) node).getAllChildren();
           while (list.hasMoreElements()) {               
              findLights((Node) list.nextElement());
           }
           return;
       };
       // Shared subgraphs reached through a Link are searched as well, which findViews and
       // findShape3D do not do.
       if (node instanceof Link) {
           Link link = (Link) node;
	   findLights(link.getSharedGroup());
           return;
       }
       if (node instanceof SpotLight) {
              handleLight((SpotLight) node);
           return;
       }
       if (node instanceof PointLight) {
              handleLight((PointLight) node);
           return;
       }       
   }

   /**
    * Builds a 2 by 2 square centred on pos whose normal points along direction; generateLight
    * turns it into two emissive triangles.
    */
   static Point3f[] constructLight(Point3f pos, Vector3f direction) {
       int i;

       Point3f v[] = new Point3f[4];
       float size = 1.0f;

       // Make a square in the xz plane
       v[0] = new Point3f(-size,0.0f,-size);
       v[1] = new Point3f(-size,0.0f, size);
       v[2] = new Point3f( size,0.0f, size);
       v[3] = new Point3f( size,0.0f,-size);

       Vector3f dir = new Vector3f(direction);
       dir.normalize();

       Vector3f dir_x; 
       
       // Check if dir vector is parallel to the reference y vector.
       Vector3f dir_y = new Vector3f(0.0f, 1.0f, 0.0f);
       
       // Crossing dir with a parallel reference gives a zero vector, so +x replaces +y when dir
       // lies along +y or -y.
       if (Math.abs(dir.dot(dir_y)) > 0.999f) {
           // If it is then change reference axis to the +ve x axis
           dir_x = new Vector3f(1.0f, 0.0f, 0.0f);
       } else {
           // Otherwise, just use ther ref +ve y axis
           dir_x = new Vector3f(0.0f, 1.0f, 0.0f);
       }

       // generate a vector normal to the other two.

       Vector3f dir_z = new Vector3f(0.0f, 0.0f, 0.0f);       
       // dir × reference is perpendicular to dir; it needs normalizing because the two inputs are
       // not orthogonal in general.
       dir_z.cross(dir, dir_x);
       dir_z.normalize();

       // and a third one perpendicular to dir_z and dir
       dir_x = new Vector3f(0.0f, 0.0f, 0.0f);
       // dir_z and dir are unit and perpendicular, so dir_x is unit too and the three form an
       // orthonormal basis.
       dir_x.cross(dir_z, dir);

       Matrix3f mat = new Matrix3f();
       // The columns z, dir, x send local y, the square's normal, onto dir. Example: dir (0,0,-1)
       // uses the +y reference, giving dir_z (1,0,0) and dir_x (0,1,0), and corner (-1,0,-1) maps
       // to (-1,-1,0), so the square lies in the xy plane facing -z.
       mat.setColumn(0, dir_z);       
       mat.setColumn(1, dir);       
       mat.setColumn(2, dir_x);

       for(i = 0; i < 4; i++) {
          mat.transform(v[i]);
          // pos is added after the rotation so the square turns about its own centre.
          v[i].add(pos);
       }
       return v;
   }

   /**
    * Tetrahedron for a point light: three vertices on the unit circle in the z=0 plane at 0°, 120°
    * and 240° (0.866 ≈ sin 60°) and an apex at z=1, all shifted by pos.
    */
   static Point3f[] constructLight(Point3f pos) {

       int i;

       Point3f v[] = new Point3f[4];

       // Make a tetrahedron
       v[0] = new Point3f( 0.0f, 0.0f,  1.0f);
       v[1] = new Point3f( 1.0f, 0.0f,  0.0f);
       v[2] = new Point3f(-0.5f, 0.866f, 0.0f);
       v[3] = new Point3f(-0.5f,-0.866f, 0.0f);

       for(i = 0; i < 4; i++) {
          v[i].add(pos);
       }

       return v;       
   }


   static void generateLight(Color3f color, Point3f pos, Vector3f dir) {
      Point3f v[] = constructLight(pos, dir);
      Appearance app = new Appearance();
      // Ambient, emissive, diffuse and specular are all the light's colour; the emissive part is
      // what gatherLights later tests.
      app.setMaterial(new Material(color,color,color,color,1.0f));

      // The square splits along its v[0]-v[2] diagonal.
      Triangle trip = new Triangle( app, v[0], v[1], v[2] );
      shapes.addElement(trip);
      
      trip = new Triangle( app, v[0], v[2], v[3] );
      shapes.addElement(trip);
   }

   static void generateLight(Color3f color, Point3f pos) {
      Point3f v[] = constructLight(pos);
      Appearance app = new Appearance();
      app.setMaterial(new Material(color,color,color,color,1.0f));

      // One triangle per face closes the tetrahedron.
      Triangle trip = new Triangle( app, v[0], v[1], v[2] );      
      shapes.addElement(trip);

      trip = new Triangle( app, v[0], v[2], v[3] );
      shapes.addElement(trip);

      trip = new Triangle( app, v[0], v[3], v[1] );
      shapes.addElement(trip);

      trip = new Triangle( app, v[3], v[2], v[1] );
      shapes.addElement(trip);
   }
      
   static void handleLight(SpotLight spot)
   {
      Color3f         color = new Color3f();
      Point3f         pos   = new Point3f();
      Vector3f        dir   = new Vector3f();

      spot.getColor(color);
      spot.getPosition(pos);      
      spot.getDirection(dir);      

      System.out.println("Spotlight:");
      System.out.println("\tColor    :" + color.toString());
      System.out.println("\tPosition :" + pos.toString());
      System.out.println("\tDirection:" + dir.toString());                  

      // The spotlight becomes geometry in shapes, so it is lit only through gatherLights.
      generateLight(color, pos, dir);
   }

   static void handleLight(PointLight point)
   {
      Color3f         color = new Color3f();
      Point3f         pos   = new Point3f();

      point.getColor(color);
      point.getPosition(pos);      

      System.out.println("PointLight:\n");
      System.out.println("\tColor    :" + color.toString());
      System.out.println("\tPosition :" + pos.toString());      

      generateLight(color, pos);
   }
   
   static void findShape3D(Node node)
   {
       // Depth-first over Group children, converting each Shape3D leaf into Triangles.
       if (node instanceof Group) {
           Enumeration list = ((Group) node).getAllChildren();
           while (list.hasMoreElements()) {               
              findShape3D((Node) list.nextElement());
           }
           return;           
       }
       if (node instanceof Shape3D) {
              handleShape3D((Shape3D) node);
           return;
       }
   }

   /**
    * Must run after every shape has been collected, since it scans the finished shapes vector.
    */
   static void gatherLights() {
      Color3f         black  = new Color3f(0.0f, 0.0f, 0.0f);
      Color3f         color  = new Color3f(); 
      Enumeration list = shapes.elements();

      while (list.hasMoreElements()) {   
          GlowObj obj = (GlowObj) list.nextElement();   
          // color is reused, and each call overwrites it with the next object's emissive colour.
          obj.appear.getMaterial().getEmissiveColor(color);            

          // add to light list   

          if(!color.epsilonEquals(black, 0.01f)) lights.addElement(obj);
      }
   }


   public static void main(String[] args) {

      String  ImageFile = null;  // Image file to read or write

      System.out.println("Glow\nA Java based Monte Carlo ray tracer.\n");
      System.out.println("Alex Morgan\nalex@raytracer.example\n");

      try {         
         // Arguments: 0 VRML file, 1 and 2 width and height, 3 fov override, 4 depth, 5 samples, 6
         // method, 7 optional image file; a missing or unparseable value falls back to a default.
         width = Integer.valueOf(args[1]).intValue();
         height = Integer.valueOf(args[2]).intValue();         
      } catch (Exception e) {
        // Prints whatever was stored before the failure, 0,0 when args[1] is missing, since static
        // ints start at zero.
        System.out.println("Invalid screen dimensions " + width + "," + height);           
        System.out.println("Using 256 x 256");           
        width = 256;
        height = 256;
      }

      try {         
         cmdfov = (new Float(args[3])).floatValue();
      } catch (Exception e) {
        cmdfov = 0.0f;
      }      

      try {         
         depth = (Integer.valueOf(args[4])).intValue();
      } catch (Exception e) {
        depth = 0;
      }      

      try {         
         samples = (Integer.valueOf(args[5])).intValue();
      } catch (Exception e) {
        samples = 1;
      }

      int method;
      try {         
         method = (Integer.valueOf(args[6])).intValue();
      } catch (Exception e) {
        System.out.println("Using default rendering method");
        method = 0;   
      }

      boolean imageFileGiven;
      // An image path is taken only when an eighth argument exists.
      if (args.length > 7 && args[7] != null) {
          ImageFile = args[7];
          imageFileGiven = true;
      } else {
         imageFileGiven = false;   
      }

     
      //*************************************************************
      // Read the VRML file

      Loader vl = new VrmlLoader();
      Scene scene;

      // Make some Vectors
      shapes   = new Vector(1024);
      lights   = new Vector(256);

      // Any exception from loading through to Viewsurf creation, including a missing args[0], ends
      // the program here. The order matters: handleView needs width and height, the walkers need
      // shapes and lights allocated, and gatherLights must come after findShape3D.
      try {
         // Load the Scene
         scene  = vl.load(args[0]);

         // Read the Scene Graph
         BranchGroup root  = scene.getSceneGroup();

         // Find the Default Camera View
         findViews(root);
	    
         // Gather a list of light sources
         findLights(root);
        
         // Gather a list of all of the shapes in the scene.
         findShape3D(root);

	     // Gather all the shapes which are light sources into a
	     // list, after all shapes have been collected.
	     gatherLights();

         // Create the surface to render into
         screen = new  Viewsurf(cam, scene.getDescription());

         System.out.println("Scene: " + scene.getDescription());
      } catch (Exception e) {
         System.out.println("Could not load VRML file.");
         return;
      };	

      // Create a tracer
      Tracer app = new Tracer(cam, shapes, lights, depth, samples);
      app.Print();

      long start    = System.currentTimeMillis();
      // Setup is timed apart from rendering.
      app.rendersetup();

      long elapsed  = System.currentTimeMillis() - start;
      System.out.println("Setup time is " + elapsed + " miliseconds");

      System.out.println( "Rendering Method");
      start    = System.currentTimeMillis();

      // 1 renders adaptively, 0 classically and -1 reads a saved image; any other value runs none
      // of these branches.
      switch(method) {
      case 1:  System.out.println("Adaptive Sampling");
               app.render(screen);            
               break;
      case 0:  System.out.println("Classic");
               app.renderold(screen);            
               break;
      case -1: System.out.println("Read Image");

               if(imageFileGiven) {
                   try (FileInputStream ins = new FileInputStream(ImageFile)) {
                        screen.read(ins);
                  } catch (Exception e) {
                          System.out.println("Could not open file");
                  }
              } else {
                       System.out.println("No File to Load");
              };
              // The surface is rendered even when no file could be read.
              screen.render(); 
               break;
      }
      
      elapsed  = System.currentTimeMillis() - start;
      System.out.println("Done. Displaying Image");
      System.out.println("Runtime is " + elapsed + " miliseconds");
      // Computed in floating point, so 150000 samples at 1 per pixel on 256 by 256 gives 228.88.
      double ratio = 100.0 * app.numsamples / (samples*cam.width*cam.height);
      System.out.println("Sampling = " + ratio + "%");

      screen.repaint();   

      // Saving is skipped for -1, so a file that was read is never overwritten.
      if(imageFileGiven && (method >=0)) {
            System.out.println("Saving " + ImageFile);
            screen.write(ImageFile);
      };	
	}
}
