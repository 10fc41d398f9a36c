import java.util.Comparator;

/**
 * Orders GlowObj instances by center.x, ascending; equal coordinates compare as 0.
 */
public class xcomparator implements java.util.Comparator
{
	public int compare(Object a, Object b)
	{
		GlowObj rhs = (GlowObj)a;
		GlowObj lhs = (GlowObj)b;
		if (rhs.center.x < lhs.center.x) return -1;
		if (rhs.center.x > lhs.center.x) return 1;
		return 0;
	}
	public xcomparator() { };
}
