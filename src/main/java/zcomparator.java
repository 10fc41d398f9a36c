/*
 * Orders GlowObj values by ascending center.z and treats equal coordinates as ties.
 */
import java.util.Comparator;

public class zcomparator implements Comparator
{
	public int compare(Object a, Object b)
	{
		GlowObj lhs = (GlowObj)a;
		GlowObj rhs = (GlowObj)b;
		if (lhs.center.z < rhs.center.z) return -1;
		if (lhs.center.z > rhs.center.z) return 1;
		return 0;
	}
}
