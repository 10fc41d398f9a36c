import java.util.Comparator;

/**
 * Orders GlowObj instances by center.z, ascending; equal coordinates compare as 0.
 */
public class zcomparator implements java.util.Comparator
{
	public int compare(Object a, Object b)
	{
		GlowObj rhs = (GlowObj)a;
		GlowObj lhs = (GlowObj)b;
		if (rhs.center.z < lhs.center.z) return -1;
		if (rhs.center.z > lhs.center.z) return 1;
		return 0;
	}
	public zcomparator() { };
}
