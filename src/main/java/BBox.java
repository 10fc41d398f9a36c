/*
 * Axis-aligned bounding box node of a binary hierarchy: each box holds its minimum and maximum
 * corners and two children, which Print treats as Triangle leaves or further boxes. The two-box
 * constructor builds a parent that encloses both children, and intersect runs the slab test
 * against a ray.
 */
import javax.vecmath.Vector3f;

//    a bounding box class.
//*****************************************************************
public class BBox extends GlowObj {

  public Vector3f minp;
  public Vector3f maxp;
  public GlowObj left;
  public GlowObj right;

  // Slab test: the ray hits the box when the parameter intervals of
  // the x, y and z slabs overlap.
  public boolean intersect(Vector3f vo, Vector3f vd) {
        float tnear, tfar;
        float t1, t2, temp;

        // X slab
	t1 = (minp.x - vo.x) / vd.x;
	t2 = (maxp.x - vo.x) / vd.x;
	// Swapping keeps t1 as the entry and t2 as the exit when vd.x is negative; with min 0, max 2,
	// origin 3 and vd.x -1, t1 is 3 and t2 is 1, which become [1,3].
	if(t1 > t2){
                temp = t1;
                t1 = t2;
                t2 = temp;
        }

        tnear = t1;
        tfar  = t2;

        // Y slab
	t1 = (minp.y - vo.y) / vd.y;
	t2 = (maxp.y - vo.y) / vd.y;
	if(t1 > t2){
                temp = t1;
                t1 = t2;
                t2 = temp;
        }

        // The running interval becomes its overlap with the y interval; an empty overlap means the
        // ray misses.
        tnear = tnear>t1 ? tnear : t1;
        tfar  = tfar<t2  ? tfar  : t2;
        if (tnear > tfar)
                return false;

        // Z slab
	t1 = (minp.z - vo.z) / vd.z;
	t2 = (maxp.z - vo.z) / vd.z;
	if(t1 > t2){
                temp = t1;
                t1 = t2;
                t2 = temp;
        }

        tnear = t1>tnear ? t1 : tnear;
        tfar  = t2<tfar  ? t2 : tfar;
        if (tnear > tfar)
                return false;

    return true;
  }

  public void Print() {
     // Children must be Triangle leaves or BBox nodes, because anything else is cast to BBox.
     if(left!=null){
        if(left instanceof Triangle)
        System.out.println("Left node is a leaf");
        else
        ((BBox)(left)).Print();
     }
     if(right!=null){
        if(right instanceof Triangle)
        System.out.println("Right node is a leaf");
        else
        ((BBox)(right)).Print();
     }
  }

  public BBox(BBox l, BBox r) {
    minp   = new Vector3f();
    maxp   = new Vector3f();
    minp.x = Math.min(l.minp.x, r.minp.x);
    minp.y = Math.min(l.minp.y, r.minp.y);
    minp.z = Math.min(l.minp.z, r.minp.z);
    maxp.x = Math.max(l.maxp.x, r.maxp.x);
    maxp.y = Math.max(l.maxp.y, r.maxp.y);
    maxp.z = Math.max(l.maxp.z, r.maxp.z);
    // Interpolating by 0.5 gives the midpoint (min+max)/2 as the center that GlowObj holds.
    center = new Vector3f(minp);
    center.interpolate(maxp, 0.5f);
    left   = l;
    right  = r;
  }

  /**
   * minp and maxp stay null until a caller sets them, and intersect dereferences both.
   */
  public BBox() {
     // creates an empty BBOX
     left = null;
     right = null;
     center = null;
  }
}
