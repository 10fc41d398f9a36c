/*
 * Orders GlowObj values by ascending center.x and treats equal coordinates as ties.
 */
import java.util.Comparator;

public class xcomparator implements Comparator
{
	public int compare(Object a, Object b)
	{
		GlowObj lhs = (GlowObj)a;
		GlowObj rhs = (GlowObj)b;
		if (lhs.center.x < rhs.center.x) return -1;
		if (lhs.center.x > rhs.center.x) return 1;
		return 0;
	}
}
