import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.image.BufferedImage;
import java.awt.image.DataBufferInt;
import java.awt.image.WritableRaster;

import javax.swing.JComponent;

/**
 * Extends the Swing component so that images can
 * be made available to be painted in an arbitrary
 * container.  This version takes an integer frame buffer
 * and writes converted rgb bytes into that.
 * The buffer should not be made until after this
 * is added to a container.
 */
public class ImageWindow extends JComponent
{
    // image displayed in this component
    public BufferedImage image;
    public int[] imageBuffer;
    private byte[] m_abyBuf; // holds saved state

    public int[] getImageBuffer(){return imageBuffer;}

    private final void debug(String str)
    {
        System.out.println("ImageWindow:" + str);
    }
  // desired size in constructor
    private int m_desiredWidth;
    private int m_desiredHeight;
  
    // number of pixels drawn so far...used to tell when image done rendering
    private int m_iLastDrawPixel = 0;

    // constructor
    public ImageWindow(int width, int height)
    {
        m_desiredWidth = width;
        m_desiredHeight = height;
        m_iLastDrawPixel = 0;
        image = null;
        m_abyBuf = null;
    }

    public Dimension getPreferredSize()
    {
        return new Dimension(m_desiredWidth, m_desiredHeight);
    }

    public Dimension getMinimumSize()
    {
        return getPreferredSize();
    }

    public Dimension getMaximumSize()
    {
        return getPreferredSize();
    }

    /**
    * initializeImage
    * actually creates image buffer and clear it
    * needs to be called after constructor
    * and after added to parent
    */
    public void initializeImage()
    {
        // createImage gives null until the component is displayable, so this must run after the
        // component is added to a parent. The cast assumes a BufferedImage backed by an int
        // raster.
        image = (BufferedImage) createImage(m_desiredWidth, m_desiredHeight);

        WritableRaster raster = image.getRaster();
        DataBufferInt buf = (DataBufferInt) raster.getDataBuffer();
        // This array is the raster's own storage, so writing to it changes the displayed image
        // directly.
        imageBuffer = buf.getData();
        clear();
    }

    /**
     * getPixel
     *     rgb should be 3 length
     *           and will be set and returned
     *           without allocating new array
     *           on heap.
     */
    public void getPixel(int x, int y, int rgb[])
    {
        // Pixels are stored row by row with no bounds check, so x must be less than the width.
        int i = y * m_desiredWidth + x;
        if(imageBuffer != null)
        {
            // Each int packs three bytes: element 0 in bits 0-7, element 1 in bits 8-15 and
            // element 2 in bits 16-23.
            rgb[0] = imageBuffer[i] & 0xff;
            rgb[1] = (imageBuffer[i] & 0xff00) >> 8;
            rgb[2] = (imageBuffer[i] & 0xff0000) >> 16;
        }
        else
        {
            rgb[0] = 0;
            rgb[1] = 0;
            rgb[2] = 0;
        }
    }

    /**
     * paint
     * standard swing paint
     */
    public void paintComponent(Graphics g)
    {
        // Created on first paint, because the component is displayable by then.
        if(image == null)
        {
            initializeImage();
        }
        // Applies a buffer that setImage saved before the image existed, and only once.
        if(m_abyBuf != null) // was saved
        {
            setImage(m_abyBuf);
            m_abyBuf = null;
        }
        g.drawImage(image, 0, 0, null);
    }

/**
 * clear the frame buffer to black
 */
    public final void clear()
    {
        // imageBuffer must already exist here, so call this only after initializeImage.
        int iPixels = m_desiredWidth * m_desiredHeight;

        for( int i = 0; i < iPixels; i++)
            imageBuffer[i] = 0;
        m_iLastDrawPixel = 0;
        repaint();
    }

/**
 * set the image row having passed in byte buffer
 * @deprecated
 */
    public final void setRowDEPRECATED(int row, byte abyRow[], boolean bRepaint)
    {
        int i = row * m_desiredWidth;
        int p = 0;
        for(int x = 0; x < m_desiredWidth; x++)
        {
              // abyRow needs at least 3*width bytes.
              imageBuffer[i] = ((abyRow[p + 0] & 0xff) << 0) |
                               ((abyRow[p + 1] & 0xff) << 8) |
                               ((abyRow[p + 2] & 0xff) << 16);
              i++;
              p+=3;
        }
        if(bRepaint)
            repaint();
    }

    /**
     * copy a block of rgb bytes into the frame buffer;
     * rows are flipped so that top counts from the bottom of the image
     */

    public final void setBlock(int left, int top, int width,
                                                      int height, byte abyImage[])
    {
      int bytes_per_pixel = 3;
      int ints_per_pixel = 1;

      int imageStride = width * bytes_per_pixel;
  	  int screenStride = m_desiredWidth * ints_per_pixel;

      // Copy source bytes into the frame buffer
      int i = 0;
      for (int j = top; j < top + height; j++)
      {
        // Rows are flipped. With a height of 480, block row 0 lands on screen row 479.
        int k = (m_desiredHeight - 1 - j) * screenStride + left * ints_per_pixel;
        for (int h = left; h < left + width; h++)
        {
          imageBuffer[k] = ((abyImage[i+0] & 0xff) << 0) |
                           ((abyImage[i+1] & 0xff) << 8) |
                           ((abyImage[i+2] & 0xff) << 16);
          k += ints_per_pixel;
          i += bytes_per_pixel;
        }
      }

      // This counts pixels written, not distinct pixels. isRendered is true only when the total
      // equals width*height exactly.
      m_iLastDrawPixel += width * height;
      repaint();
    }

    public boolean isRendered()
    {
        return (m_iLastDrawPixel == m_desiredWidth * m_desiredHeight);
    }

/**
 * set the image with passed in byte buffer
 */
    public final void setImage(byte abyBuf[])
    {
        // Before the image exists, only the most recent buffer is kept.
        if(image == null)
        {
            // just save and do later
            m_abyBuf = abyBuf;
            return;
        }

        int i=0, p=0;
        int iPixels = m_desiredWidth * m_desiredHeight;
      	for(int x = 0; x < iPixels; x++)
      	{
              // abyBuf needs 3*width*height bytes, using the same byte order that getPixel reads.
              imageBuffer[i] = ((abyBuf[p + 0] << 0) & 0xff) |
                                         ((abyBuf[p + 1] << 8) & 0xff00) |
                                         ((abyBuf[p + 2] << 16) & 0xff0000);
              i++;
              p+=3;
        }
        repaint();
    }
}
