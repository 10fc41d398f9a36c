import javax.media.j3d.Appearance;
import javax.vecmath.Vector3f;

/**
 * This is the base class for glow management.  Extended objects should override the intersect.
 */
 abstract class GlowObj
{
    /**
     * Protected so that every subclass uses the same small tolerance instead of choosing its own.
     */
    protected static final float EPSILON = 0.000001f;

  /**
   * Find the intersection of a ray passed in with the glow object described by this.
   * The ray is passed in in world space.
   * @param  rayOrigin   the origin of the intersecting ray in world space
   * @param  rayDir      the direction of the intersecting ray in world space
   * @return bool        whether or not the ray intersects this glow
   */
  public abstract boolean intersect(Vector3f rayOrigin, Vector3f rayDir);

  /**
   * The following are calculated in intersect and valid if intersect returns true.
   */
  public float t;
  /**
   * Filled in by intersect along with t; read them only after a call that returned true.
   */
  public Appearance appear;
  public Vector3f center;
}
