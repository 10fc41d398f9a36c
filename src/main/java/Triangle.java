/*
 * Represents a scene triangle with precomputed edges, unit normal, area, a normal-aligned frame
 * and diffuse/specular branch probabilities, all built once by Init from the vertices and
 * Appearance material. intersect runs a Möller–Trumbore ray test that writes u, v and t into
 * fields on success; ipoint then turns u, v into a point. Each intersect call overwrites these
 * fields, so read them before the next test on the same triangle.
 */
import javax.media.j3d.Appearance;
import javax.vecmath.Color3f;
import javax.vecmath.Matrix3f;
import javax.vecmath.Point3f;
import javax.vecmath.Tuple3f;
import javax.vecmath.Vector3f;

public
class Triangle extends GlowObj { 
	public Vector3f [] vertex;
	public Vector3f normal;
	public Vector3f edge1;
	public Vector3f edge2;

	public Matrix3f aligntonormal;
	public float u,v; // barycentric coordinates intersection, 
						  // also coordinates of intersection on triangle plane
	public float area; // lighthit needs to know area
	/**
	 * Mean of the diffuse and specular colour components, rescaled to sum to 1 unless both are
	 * zero; e.g. diffuse 0.6 and specular 0.2 give pd 0.75 and ps 0.25.
	 */
	public double pd, ps;

	/**
	 * Scratch vectors overwritten on every intersect call.
	 */
	private Vector3f tvec, pvec, qvec; // Only used during intersection

	private final void
	Init () {
		normal = new Vector3f();
		pvec = new Vector3f();
		tvec = new Vector3f();
		qvec = new Vector3f();
		
		edge1 = new Vector3f();
		edge2 = new Vector3f();

		//Compute centerpoint
		center = new Vector3f();
		for (int i=0;i<3;i++){
			center.x += vertex[i].x;
			center.y += vertex[i].y;
			center.z += vertex[i].z;
		}
		center.x /= 3.0;
		center.y /= 3.0;
		center.z /= 3.0;
		 
		Color3f tmpcolor = new Color3f();
		appear.getMaterial().getDiffuseColor(tmpcolor);
		pd = (tmpcolor.x+tmpcolor.y+tmpcolor.z)/3.0;
		appear.getMaterial().getSpecularColor(tmpcolor);
		ps = (tmpcolor.x+tmpcolor.y+tmpcolor.z)/3.0;
		double normalizationfactor=pd+ps;
		if (normalizationfactor!=0) {pd/=normalizationfactor; ps/=normalizationfactor;}
		edge1.sub(vertex[1],vertex[0]);
		edge2.sub(vertex[2],vertex[0]);
		normal.cross(edge1, edge2);
		// The cross product's length is the parallelogram area, so half gives the triangle area;
		// this must run before normalize.
		area = 0.5f * normal.length();
		normal.normalize();

		v = 0.0f;
		u = 0.0f;
		t = 0.0f;

		// Build a frame with the normal as third axis
		Vector3f bitangent = new Vector3f (normal);
		int smallestaxis = 0;
		if (Math.abs(bitangent.y)<Math.abs(bitangent.x) && Math.abs(bitangent.y)<Math.abs(bitangent.z))
			smallestaxis=1;
		else if (Math.abs(bitangent.z)<Math.abs(bitangent.x) && Math.abs(bitangent.z)<Math.abs(bitangent.y))
			smallestaxis=2;
		switch (smallestaxis)
		  {case 0: bitangent.x+=1;break;
		  case 1: bitangent.y+=1;break;
		  case 2: bitangent.z+=1;break;}
		Vector3f tangent= new Vector3f();
		tangent.cross(bitangent,normal);
		tangent.normalize();
		bitangent.cross(tangent,normal);
		
		aligntonormal = new Matrix3f();
		aligntonormal.setColumn(0,tangent); aligntonormal.setColumn(1,bitangent); aligntonormal.setColumn(2,normal);
	}

	
	public boolean
	intersect (Vector3f raypos, Vector3f raydir) { 
		float dotwithnormal = raydir.dot(normal);
		// A ray travelling the same way the normal points hits the back face and is rejected.
		if (dotwithnormal > 0.0f)
			return false;
		
		pvec.cross(raydir, edge2);
		float det = edge1.dot(pvec);
		
		// A determinant near zero means the ray is nearly parallel to the plane.
		if (det > -EPSILON && det < EPSILON)
			return false;

		float inv_det = 1.0f / det;

		tvec.sub(raypos, vertex[0]);

		u = tvec.dot(pvec) * inv_det;
		if (u < 0.0f || u > 1.0f)
			return false;

		qvec.cross(tvec, edge1);

		v = raydir.dot(qvec) * inv_det;
		if (v < 0.0f || u + v > 1.0f)
			return false;

		// t can be negative for hits behind raypos; callers filter those out.
		t = edge2.dot(qvec) * inv_det;
		return true;
    }
	
	public Vector3f
	ipoint (float u, float v) 
	{
		// Returns vertex[0] + u*edge1 + v*edge2, so (0,0) gives vertex[0] and (1,0) gives
		// vertex[1].
		Vector3f result = new Vector3f(edge1);
		Vector3f result2 = new Vector3f(edge2);
		result.scale(u);
		result2.scale(v);
		result.add(result2);
		result.add(vertex[0]);
		return result;
	}
  
	public
	Triangle (Appearance a, Point3f [] point3fvertex) {
		appear = a;
		vertex = new Vector3f[3];
		for (int i=0;i<3;i++) vertex[i] = new Vector3f(point3fvertex[i]);
		Init();
	}

	public
	Triangle (Appearance a, Point3f point0, Point3f point1, Point3f point2) {
		appear = a;
		vertex = new Vector3f[3];
		vertex[0] = new Vector3f(point0);
		vertex[1] = new Vector3f(point1);
		vertex[2] = new Vector3f(point2);
		Init();
	}

	public
	Triangle (Appearance a, Vector3f [] v3fvertex) {
		appear = a;
		vertex = new Vector3f[3];
		// Stores the caller's vectors themselves, whereas the other constructors build new ones.
		for (int i=0;i<3;i++) vertex[i] = v3fvertex[i];
		Init();
	}
}
