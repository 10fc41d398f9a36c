/*
 * Pinhole camera that turns a location, look and up vector into a screen rectangle in world space.
 * recalc derives the aspect, the right axis and the screen corner, and getScreenPos maps screen
 * coordinates onto that rectangle. The constructor stores the given vectors by reference and calls
 * recalc, which normalizes and rescales them in place.
 */
import javax.vecmath.Vector3f;

//    this is a camera class.
//*****************************************************************
public class Camera {
        
    public String   name;
    public Vector3f location;
    public Vector3f look;
    public Vector3f up;
    public Vector3f right = new Vector3f();
        
    public float fov;
    public float frontclip;
    public float aspect;
    public int   width;
    public int   height;
    
    public Vector3f screenorg;

    public void recalc()
    {
        // Height over width, so 256 by 128 gives 0.5.
        aspect = (float) height / width;
        up.normalize();
        look.normalize();
        right.cross(up,look);
        right.normalize();
	screenorg = new Vector3f(look);
	// The plane sits 0.5/tan(fov) ahead along look; fov π/4 gives 0.5, so the unit-wide screen
	// spans 90° and fov acts as the half angle.
	screenorg.scaleAdd(0.5f / (float) Math.tan(fov), location);
	Vector3f temp = new Vector3f();
	// up is rescaled to length aspect, which getScreenPos depends on; because it is normalized
	// first, repeat calls give the same length.
	up.scale(aspect);
        temp.add(up, right);
	temp.scale(-.5f);
	// Subtracting (up+right)/2 moves the origin from the screen centre to its corner.
	screenorg.add(temp);
    }       

    /**
     * u and v in 0..1 cover the screen from that corner, giving screenorg + u·right + v·up.
     */
    public Vector3f getScreenPos(float u, float v) {
        Vector3f  p = new Vector3f(up);
        Vector3f  temp = new Vector3f(right);        
        temp.scale(u);
        p.scaleAdd(v, temp);
        p.add(screenorg);
        return p;
    }

    public void Print() {
        System.out.println("Camera          : " + name);
        System.out.println("  Field of view : " + fov);
        System.out.println("  Location      : " + location.toString());
        System.out.println("  Points to     : " + look.toString());
        System.out.println("  Up vector     : " + up.toString());
        System.out.println("  Right vector  : " + right.toString());
        System.out.println("  Front clip    : " + frontclip);
        System.out.println("  Screen Width  : " + width);
        System.out.println("  Screen Height : " + height);
        System.out.println("  Screen Origin : " + screenorg.toString());
        System.out.println("  Aspect Ratio  : " + aspect);
    }

    public Camera(String n, Vector3f l, Vector3f v, Vector3f u,
                  float fo, int w, int h, float nearclip)     
    {
        name       = n;
        location   = l;
        look       = v;
        up         = u;
        fov        = fo;
        width      = w;
        height     = h;
        frontclip  = nearclip;
        this.recalc();
    }
}
