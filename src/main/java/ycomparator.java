/*
 * Orders GlowObj values by ascending center.y and treats equal coordinates as ties.
 */
import java.util.Comparator;

public class ycomparator implements Comparator
{
	public int compare(Object a, Object b)
	{
		GlowObj lhs = (GlowObj)a;
		GlowObj rhs = (GlowObj)b;
		if (lhs.center.y < rhs.center.y) return -1;
		if (lhs.center.y > rhs.center.y) return 1;
		return 0;
	}
}
