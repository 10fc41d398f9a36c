import java.io.BufferedOutputStream;
import java.io.DataOutputStream;
import java.io.FileOutputStream;
import java.io.IOException;

//    Writes a float image as a Radiance RGBE file.
//*****************************************************************

public class RGBEFormat {

   public int width, height;
   /**
    * Floats R, G, B interleaved, row-major from the top row.
    */
   public float rgbData[];

   /**
    * Writes the header, then four bytes a pixel, top row first, without run-length encoding:
    * the R, G and B mantissas and their shared exponent, offset by 128.
    */
   public void Write(String filename) throws IOException {
      DataOutputStream out = new DataOutputStream(
         new BufferedOutputStream(new FileOutputStream(filename)));
      try {
         out.writeBytes("#?RADIANCE\nFORMAT=32-bit_rle_rgbe\n\n");
         out.writeBytes("-Y " + height + " +X " + width + "\n");
         for (int i = 0; i < width*height*3; i += 3) {
            float max = Math.max(rgbData[i], Math.max(rgbData[i+1], rgbData[i+2]));
            if (max < 1e-32f) {
               out.writeInt(0);
               continue;
            }
            // max = m * 2^e with m in [0.5, 1), so max scales to m*256, below 256.
            int e = Math.getExponent(max) + 1;
            double scale = Math.scalb(256.0, -e);
            out.writeByte((int) (rgbData[i] * scale));
            out.writeByte((int) (rgbData[i+1] * scale));
            out.writeByte((int) (rgbData[i+2] * scale));
            out.writeByte(e + 128);
         }
      } finally {
         out.close();
      }
   }
}
