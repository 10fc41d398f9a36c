import java.util.Comparator;

/**
 * Orders GlowObj instances by center.y, ascending; equal coordinates compare as 0.
 */
public class ycomparator implements java.util.Comparator
{
	public int compare(Object a, Object b)
	{
		GlowObj rhs = (GlowObj)a;
		GlowObj lhs = (GlowObj)b;
		if (rhs.center.y < lhs.center.y) return -1;
		if (rhs.center.y > lhs.center.y) return 1;
		return 0;
	}
	public ycomparator() { };
}
