import java.util.Arrays;
import java.util.Enumeration;
import java.util.Vector;

import javax.vecmath.Color3f;
import javax.vecmath.Matrix3f;
import javax.vecmath.Tuple2d;
import javax.vecmath.Tuple3f;
import javax.vecmath.Vector2d;
import javax.vecmath.Vector3f;

public
class Tracer {
	private static float EPSILON = 0.0001f;
	private static float LIGHTEPSILON = 0.01f;
	
	private Camera eyecam;
	private Vector scene, light;
	private int pathdepth, samples;
	private int numtris;
	private int currentsample;
	private BBox btree; // Aggregate of triangles in hierarchical fashion

	// Use to compare GlowObj along particular 3D axis
	private xcomparator xcomp;
	private ycomparator ycomp;
	private zcomparator zcomp;

	// Temp. variables we keep so that we don't have to new them again and again.
    private Tuple2d psi; // For random sample on unit square. from NRooksRay
    public long numsamples; // For statistics purposes
	private NRooksRays [] rook; // Stratified samples, one generator per path depth

	// More temp. variables
    private Vector3f reflect;	// For indirect term
	private Matrix3f align;	// For indirect term	
	private Color3f brdf;	// Used as variable in indirectterm, emissiveterm, lightterm	

	public void
	Print()
	{	System.out.println("Glow Parameters:");
		eyecam.Print();
		System.out.println("Path depth : "+pathdepth);
		System.out.println("Samples    : "+samples);
		System.out.print("Total Triangles = "); System.out.println(numtris);
		System.out.print("\tof which are Lights = "); System.out.println(light.size());
	}

	private final Color3f
	LightTerm(Vector3f vectexpos, Triangle vertextri) {
		Color3f result = new Color3f(0f, 0f, 0f);

		Color3f radiance = new Color3f();

		float sscale, tscale;
		Vector3f pointonlight;
		float dist2=0;
		float cos_normal_w, cos_lightnormal_w;
		float G, areaprojected;
		Vector3f shootray;
		Vector3f rootofray;
		Triangle shadowtri;

		for (Enumeration<Object> e = light.elements();e.hasMoreElements();)
			{ // Loop over all lights
				// For now assume only Triangles are lights 
				Triangle tmptri = (Triangle) (e.nextElement());
				// Generate random point vector on light
				tscale = (float) Math.random();
				sscale = (float) Math.random();
				// Folding the pair back across the diagonal keeps it inside the triangle with
				// uniform density; 0.7 and 0.6 become 0.3 and 0.4.
				if (sscale + tscale > 1.0f) {
					tscale = 1.0f-tscale; sscale = 1.0f-sscale;}
				pointonlight = tmptri.ipoint(tscale,sscale);
				// Find out if visible, and put shadeRec
				shootray = new Vector3f(pointonlight); 
				shootray.sub(vectexpos);
				dist2 = shootray.lengthSquared();
				shootray.normalize();
				rootofray = new Vector3f(shootray);
				// The shadow ray starts EPSILON along its direction so it does not hit the surface
				// it leaves.
				rootofray.scale(EPSILON);
				rootofray.add(vectexpos);
				// BEGIN BBox SPECIFIC: if getnearest == tmptri, then we can 
				// use a shadow ray in that particular direction to show
				// intersection		
				shadowtri = getnearestBB(rootofray, shootray);
				// The light counts only when the nearest hit along the ray is that light triangle.
				// intersect rejects rays reaching the light's back face.
				if (shadowtri != tmptri || !(shadowtri.intersect(rootofray,shootray))) // Was not terminated at (or in) lightsource
					continue;
				else // (approximate visibility: !! Does not take into
					 // account secondary reflections !!)
					{ // Compute cos terms of light 
						shootray.normalize();
						cos_normal_w = shootray.dot(vertextri.normal);
						cos_lightnormal_w = -shootray.dot(tmptri.normal);	 
						// Compute G 
						areaprojected = cos_normal_w * cos_lightnormal_w;
							// If distance too small, force it to a minimum 
						if (dist2 < LIGHTEPSILON)
							dist2 += LIGHTEPSILON;
						// One-sample area estimate: the point is uniform on the light (pdf
						// 1/area), so area multiplies the geometry term.
						G = areaprojected * tmptri.area / dist2;
						if (G>0.0) {
							// Compute radiance
							tmptri.appear.getMaterial().getEmissiveColor(radiance);
							radiance.scale(G);

							// Add to result 
							vertextri.appear.getMaterial().getDiffuseColor(brdf);
							brdf.scale(1.0f/(float)Math.PI); // BRDF = rho_d / PI, really
							result.add(new Color3f(radiance.x * brdf.x, radiance.y*brdf.y, radiance.z*brdf.z));
							}
						// If pointing in other direction, then nothing
					}
			}
		
		return result;
	}
	
	private final Triangle
	getnearest(Vector3f raypos, Vector3f raydir) {
		boolean startinitalized = false;
		GlowObj start = null;
		float tempt = -1.0f;
		
		for (int i=0; i<numtris; i++) {
			GlowObj tmpobj = (GlowObj)scene.elementAt(i);
			if (tmpobj.intersect(raypos,raydir)) {
				if (startinitalized) {
					if (tempt > tmpobj.t && tmpobj.t > 0.0f) {
						tempt = tmpobj.t;
						start = tmpobj;
					}
				}
				else {
					if (tmpobj.t > 0.0f) {
						tempt = tmpobj.t;
						start = tmpobj;
						startinitalized = true;
					}
				}
			}
		}
		if (startinitalized) return (Triangle) start;
		else return null;
	}
	
	private final void
	newstrata(){
		// Shuffle 2-D array of psi values along columns
		for(int i=0;i<pathdepth;i++) {
			rook[i].Shuffle();
		}
		return;
	}

	private final Color3f
	traceRay(Vector3f origin, Vector3f direction, int pathnum)
	{
		double xi;
		Triangle nearest=null;
		Vector3f newpos=null;
		Vector3f newdirection=null;
		Color3f result = new Color3f ();
		
		if (pathnum >= pathdepth) return result;
		
		nearest = getnearestBB(origin, direction);
		
		if (nearest == null) return result;
		// Point of intersection
		newpos = nearest.ipoint(nearest.u, nearest.v);
		// Compute Direct Lighting
		result = LightTerm(newpos, nearest);
		// Compute Indirect Term
		xi = Math.random();
		// Picks the diffuse branch with probability pd, otherwise the specular one. pd and ps sum
		// to 1 when either is nonzero, and each branch divides by its own probability; a surface
		// with neither only emits.
		if (xi < nearest.pd) {
			// Diffuse reflection 
			rook[pathnum].GetNormalizedNRooks(currentsample, psi);
			// Cosine-weighted direction on the hemisphere
			double sintheta = Math.sqrt(1.0-psi.x);
			double costheta = Math.sqrt(psi.x);
			// Coordinate transformation
			double phi = 2.0*Math.PI*psi.y;
			double tmpcosphi = Math.cos(phi);
			double tmpsinphi = Math.sin(phi);
			// Built in a local frame whose z axis is the surface normal; aligntonormal maps it to
			// world space.
			newdirection = new Vector3f ((float)(sintheta*tmpcosphi),(float)(sintheta*tmpsinphi),(float)costheta);
			nearest.aligntonormal.transform(newdirection);

			// BRDF term out of integral
			Color3f tmpcolor = traceRay(newpos, newdirection, pathnum+1);
			nearest.appear.getMaterial().getDiffuseColor(brdf);
			Tuple3f tmpvec = new Color3f (brdf.x*tmpcolor.x, brdf.y*tmpcolor.y, brdf.z*tmpcolor.z);
			tmpvec.scale((float) (1.0/nearest.pd));
			result.add(tmpvec);
		}
		else if (nearest.ps > 0.0)
		// Phong reflecton model
		{	// Generate phong distributed rays 
			rook[pathnum].GetNormalizedNRooks(currentsample, psi); // nrooks
			double exponent = nearest.appear.getMaterial().getShininess();
			// Samples a lobe around the mirror direction, and higher shininess pulls cosphi toward
			// 1. Example: shininess 1 and psi.x = 0.25 give cosphi 0.5.
			double cosphi = Math.pow(psi.x, (1.0/(exponent + 1.0)));
			double sinphi = Math.sqrt(1.0 - cosphi*cosphi);
			double theta = 2.0 * Math.PI * psi.y;
			double costheta = Math.cos(theta);
			double sintheta = Math.sin(theta);
			Vector3f ro = new Vector3f ((float)(sinphi*costheta),(float)(sinphi*sintheta),(float)cosphi);
			
			// Mirror direction d - 2(n.d)n of the incoming ray about the surface normal.
			reflect.scaleAdd(-2f*nearest.normal.dot(direction), nearest.normal, direction);
			// Partial alignment to reflective direction axis
			
			Vector3f bitangent=new Vector3f(reflect);
			int smallestaxis=0;
			// Adding 1 to the smallest-magnitude component keeps bitangent from being parallel to
			// reflect, so the cross products below give a usable frame with reflect as the z axis.
			if(Math.abs(bitangent.y)<Math.abs(bitangent.x) && Math.abs(bitangent.y)<Math.abs(bitangent.z))
				smallestaxis=1;
			else if(Math.abs(bitangent.z)<Math.abs(bitangent.x) && Math.abs(bitangent.z)<Math.abs(bitangent.y))
				smallestaxis=2;
			switch (smallestaxis)
			  {case 0: bitangent.x+=1;break;
			  case 1: bitangent.y+=1;break;
			  case 2: bitangent.z+=1;break;}
			  
			Vector3f tangent = new Vector3f ();
			tangent.cross(bitangent,reflect);
			tangent.normalize();
			bitangent.cross(tangent,reflect);
			align.setColumn(0,tangent); align.setColumn(1,bitangent); align.setColumn(2,reflect);
			align.transform(ro);

			// Directions below the surface contribute nothing
			double costheta_n_w = nearest.normal.dot(ro);
			if (costheta_n_w > 0.0) {
				// Same ordering rule as the diffuse branch: reflect, align and brdf are shared
				// scratch fields that deeper calls reuse. So align is applied to ro before
				// recursing, and the specular colour is read after.
				Color3f tmpcolor = traceRay(newpos, ro, pathnum+1);
				// BRDF term - out of integral, but still divide by pdf
				nearest.appear.getMaterial().getSpecularColor(brdf);
				// Ratio of the Phong BRDF normalisation (n+2) to the sampling pdf normalisation
				// (n+1), times the cosine to the normal.
				brdf.scale ((float)(costheta_n_w*(exponent+2.0)/(exponent+1.0)));
				Tuple3f tmpvec = new Color3f (brdf.x*tmpcolor.x, brdf.y*tmpcolor.y, brdf.z*tmpcolor.z);
				tmpvec.scale ((float) (1.0/nearest.ps)); // Divide by the probability of choosing the specular path
				result.add(tmpvec);
			}
		}
		// Add emissive term
		nearest.appear.getMaterial().getEmissiveColor(brdf);
		result.add(brdf);

		return result;
	}

	private final void
	refinespan(int x1, int x2, int y, float tscale, float sscale, Viewsurf viewsurf)
	{
		// Spans under 5 pixels are sampled outright; the endpoints x1 and x2 already hold values.
		if (x2-x1 < 5) {
				for (int i=x1+1;i<x2;i++) sample(i,y,tscale,sscale,viewsurf);
				return;
			}
	
		int xmid = (x1+x2)/2;
		// The copy is taken before sampling, so c1 holds the interpolated estimate at xmid for
		// comparison with the real sample.
		Tuple3f c1= new Color3f(viewsurf.cbuffer[xmid][y]);

		sample(xmid,y,tscale,sscale,viewsurf);
		// xmid,y is not interpolated, c1 is
		// random shape trouble -- can't just randomly shoot a center ray: need to take average, but average of interpolation and actual value wrong
	
		// so, as a test, interpolate row between x1 and xmid, and xmid and x2
		viewsurf.interpolaterow (x1,xmid,y);
		viewsurf.interpolaterow (xmid,x2,y);	

		// Splits again unless the midpoint matched its interpolation and both ends agree, each
		// within 0.001 per channel.
		if (!(c1.epsilonEquals(viewsurf.cbuffer[xmid][y], 0.001f)
			  &
			  	viewsurf.cbuffer[x1][y].epsilonEquals(viewsurf.cbuffer[x2][y], 0.001f)))
			// Must make sure that f(x1,y), being paired up with xmid,
			// lies within error threshold
			{refinespan (x1,xmid,y,tscale,sscale,viewsurf);refinespan (xmid,x2,y,tscale,sscale,viewsurf);}
	}
	
	public void
	render(Viewsurf viewsurf)
	{ // Number of pixels in a block
		// Width must be at least 32, or blocksize is 0 and the column loops never advance.
		// Example: width 640 gives blocksize 20, with sampled columns 0, 20, ..., 620 and 639.
		int blocksize = eyecam.width/32; // important to make it large enough so as to have at least 2 in width, 1 in height. Edge case scanline would be bad
		float tscale = 1.0f/eyecam.width;
		float sscale = 1.0f/eyecam.height;
		int x;
  		// Step 1. Take a sparse set of samples, then interpolate
  		// several scanlines of the buffer
		for (int y=0;y<eyecam.height;y++)
			{
				// Sample clump scanline and last col. of current scanline
				for (x=0;x<eyecam.width;x+=blocksize) sample(x,y,tscale,sscale,viewsurf);
				sample(eyecam.width-1,y,tscale,sscale,viewsurf);
				// Interpolate
				for (x=0;x<eyecam.width-blocksize;x+=blocksize)
					viewsurf.interpolaterow(x,x+blocksize,y);
				// x has stopped at the first block start not below width - blocksize. This call
				// covers the remaining span up to the last column.
				viewsurf.interpolaterow(x-blocksize, eyecam.width-1,y);
				viewsurf.progress.setValue(y);
			}
		viewsurf.render();
		System.out.println ("Estimation done");
		// Step 2. Examine each scanline for huge derivitive spatially,
		// and take (refinespan does) more samples in large blocks if needed
		for (int y=0;y<eyecam.height;y++)
			{
				for (x=0;x<eyecam.width-blocksize;x+=blocksize) refinespan(x,x+blocksize,y,tscale,sscale,viewsurf);
				refinespan(x-blocksize,eyecam.width-1,y,tscale,sscale,viewsurf);
				viewsurf.renderrow(y); // Re-render with showbuffer syncd with cbuffer 
				viewsurf.progress.setValue(y); 
				viewsurf.repaint();
			}
	}

 	public void
	sample(int i, int j, float tscale, float sscale, Viewsurf viewsurf)
	{
		Vector3f pos  = new Vector3f();

		float tt = (float)i/eyecam.width;
		float ss = (float)j/eyecam.height;
		float tt1;
		float ss1;
		tt1 = 1.0f - tt;
		ss1 = 1.0f - ss;
		// The pixel is accumulated into, so it is cleared first. The final scale averages over
		// samples, which must be positive.
		viewsurf.cbuffer[i][j].x = 0f; viewsurf.cbuffer[i][j].y = 0f; viewsurf.cbuffer[i][j].z = 0f;
		// Fill buffer with estimate of pixel
		// (tt1,ss1)-(tt,ss) is 1 pixel by normalized units
		newstrata();
		numsamples+= samples;
		for (currentsample=0; currentsample<samples; currentsample++)
			{ // starting position of this ray is eye position
				// Jitters inside the pixel, which is one tscale by one sscale; the 1 - tt form
				// flips both screen axes.
				pos = eyecam.getScreenPos(tt1 - tscale*(float) Math.random(),
											ss1 - sscale*(float) Math.random());

				pos.sub(eyecam.location);
				pos.normalize();

				Color3f tmpcolor = traceRay(eyecam.location, pos, 0);

				viewsurf.cbuffer[i][j].add(tmpcolor);
			}
		viewsurf.cbuffer[i][j].scale(1.0f/samples); 
	}

	public void
	renderold(Viewsurf viewsurf)
	{
		float tscale = 1.0f / eyecam.width;
		float sscale = 1.0f / eyecam.height;

  		// Step 3. Render information
		for (int j=0;j<eyecam.height;j++)
			{
				for (int i=0;i<eyecam.width;i++)
					sample(i,j,tscale,sscale,viewsurf);
				viewsurf.renderrow(j);
				viewsurf.progress.setValue(j);
				viewsurf.repaint();
			}
	}

	// BEGIN BOUNDING BOX CODE
	private final Vector3f minv (Vector3f a, Vector3f b) {
		Vector3f result = new Vector3f();
		result.x = Math.min(a.x, b.x);
		result.y = Math.min(a.y, b.y);
		result.z = Math.min(a.z, b.z);
		return result;
	}
	
	private final Vector3f maxv (Vector3f a, Vector3f b) {
		Vector3f result = new Vector3f();
		result.x = Math.max(a.x, b.x);
		result.y = Math.max(a.y, b.y);
		result.z = Math.max(a.z, b.z);
		return result;
	}
	
	private final Vector3f gettriminp (Triangle tri) {
		return minv (minv (tri.vertex[0], tri.vertex[1]), tri.vertex[2]);
	}

	private final Vector3f gettrimaxp (Triangle tri) {
		return maxv (maxv (tri.vertex[0], tri.vertex[1]), tri.vertex[2]);
	}

	private final void sort(GlowObj [] gtarray, int axis) {
		switch (axis) {
			case 0:
				Arrays.sort (gtarray, xcomp);
				break;
			case 1:
				Arrays.sort (gtarray, ycomp);
				break;
			case 2:
				Arrays.sort (gtarray, zcomp);
				break;
		}
	}

	private final BBox
	setupbtree(GlowObj [] gtarray, int length, int axis) {
		BBox bb = null;
		// Leaves hold one or two objects and are cast to Triangle, so scene must hold only
		// Triangles. An empty array still reads gtarray[0].
		if (length <= 2)
		{
			// If only one triangle, hack up triangle and make like BBox
			bb = new BBox();
			if (length == 1) {
				bb.left = gtarray[0];
				bb.right = null;
				bb.center = new Vector3f (gtarray[0].center);
				bb.minp = gettriminp((Triangle)gtarray[0]);
				bb.maxp = gettrimaxp((Triangle)gtarray[0]);
				return bb;
			}
			bb.left = gtarray[0];
			bb.right = gtarray[1];
			bb.minp = gettriminp((Triangle)gtarray[0]);
			bb.maxp = gettrimaxp((Triangle)gtarray[0]);
			bb.minp = minv (bb.minp, gettriminp((Triangle)gtarray[1]));
			bb.maxp = maxv (bb.maxp, gettrimaxp((Triangle)gtarray[1]));
			bb.center = new Vector3f (bb.minp);
			bb.center.interpolate (bb.maxp, 0.5f);
			return bb;
		}

		// Sorts the array in place along x, y and z on successive levels, then splits at the
		// median. For example, 5 objects split into 2 and 3.
		sort (gtarray, axis);
		// Break into two groups
		int splitpoint = length/2;
		GlowObj[] leftgrp = new GlowObj[splitpoint];
		GlowObj[] rightgrp = new GlowObj[length - splitpoint];
		for (int i = 0; i < splitpoint; i++)
			leftgrp[i] = gtarray[i];
		for (int i = splitpoint; i < length; i++)
			rightgrp[i-splitpoint] = gtarray[i];
		return new BBox (setupbtree(leftgrp, splitpoint, (axis+1)%3), setupbtree(rightgrp, length-splitpoint, (axis+1)%3)); 
	}
	
	private final Triangle
	getntriBB(Vector3f raypos, Vector3f raydir, BBox nbtree) {
		Triangle leftresult = null, rightresult = null;

		// Returns the nearest child hit with positive t, or null. On equal t the left child wins.
		if (nbtree.intersect(raypos, raydir)) {
			if (nbtree.left != null) {
				if (nbtree.left instanceof Triangle) {
					leftresult = (Triangle) nbtree.left;
					if (!leftresult.intersect(raypos,raydir))
						leftresult = null;
					else if (leftresult.t < 0)
						leftresult = null;
				}
				else leftresult = getntriBB (raypos, raydir, (BBox) nbtree.left);
			}
			if (nbtree.right != null) {
				if (nbtree.right instanceof Triangle) {
					rightresult = (Triangle) nbtree.right;
					if (!rightresult.intersect(raypos,raydir))
						rightresult = null;
					else if (rightresult.t < 0)
						rightresult = null;
				}
				else rightresult = getntriBB (raypos, raydir, (BBox) nbtree.right);
			}
			if (!(rightresult == null && leftresult == null)) {
				if (leftresult == null && rightresult != null) {
					if (rightresult.t > 0)
						return rightresult;
					else
						return null;
				}
				if (leftresult != null && rightresult == null) {
					if (leftresult.t > 0)
						return leftresult;
					else
						return null;
				}
				if (rightresult.t < leftresult.t) {
					if (rightresult.t > 0)
						return rightresult;
					else
						return null;
				}
				else {
					if (leftresult.t > 0)
						return leftresult;
					else
						return null;
				}
			}
			else return null;
		}
		else return null;
	}

	private final Triangle
	getnearestBB(Vector3f raypos, Vector3f raydir) {
			return  getntriBB (raypos, raydir, btree);
	}

	// Builds the bounding box hierarchy over the scene
	public void
	rendersetup() {
        GlowObj [] treeleaf = new GlowObj[scene.size()];
        scene.toArray(treeleaf);
        System.out.print("Setting up bounding boxes..");
		// Must run before render or LightTerm, since getnearestBB walks btree.
		btree = setupbtree(treeleaf, scene.size(),0);
		System.out.println ("done!");
	}
	// END BOUNDING BOX CODE
	
	public
	Tracer (Camera eyecam, Vector scene, Vector light, int pathdepth, int samples) {
		this.eyecam = eyecam;
		this.scene = scene;
		this.light = light;
		this.pathdepth = pathdepth;
		this.samples = samples;

		this.numtris = this.scene.size();
		numsamples=0L;
		xcomp = new xcomparator();
		ycomp = new ycomparator();
		zcomp = new zcomparator();

		// Initialize temp. variables
		rook = new NRooksRays[pathdepth];
		for (int i=0;i<this.pathdepth;i++) {
			rook[i] = new NRooksRays(this.samples);
		}
		psi = new Vector2d ();
		// reflect is used in indirect term
		reflect = new Vector3f ();
		// Align is used in indirectterm
		align = new Matrix3f();
		// Used as variable in indirectterm, emissiveterm, lightterm
		brdf= new Color3f();
	}
}
