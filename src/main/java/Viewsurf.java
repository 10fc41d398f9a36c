/*
 * Shows a camera-sized grid of floating-point colours as a window image, with a brightness slider
 * and a progress bar beside it. Colours live in cbuffer, indexed [x][y]. render turns each row
 * into packed RGB pixels in the image window's buffer, scaled by the current brightness. Moving
 * the slider changes the brightness and redraws the whole image. write saves cbuffer through
 * RGBEFormat, and read fills cbuffer from a stream of floats. Each constructor stores the camera
 * before init, because init sizes everything from it.
 */
import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.image.BufferedImage;
import java.io.DataInputStream;
import java.io.FileInputStream;

import javax.swing.JComponent;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JProgressBar;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;
import javax.vecmath.Color3f;

public class Viewsurf extends JFrame implements ChangeListener
{
  public BufferedImage offImage;
  public Camera mycam;
  /**
   * Fetched lazily on the first renderrow, after init has called initializeImage.
   */
  private int[] buffer;
  public Color3f[][] cbuffer;
  private ImageWindow imageWin;
  private GridBagLayout gridBag;
  private GridBagConstraints constraints;
  private BrightnessSlider brightnessSlider;
  public JProgressBar progress;
  private float bright;

  private final void createBrightnessSlider() {
      brightnessSlider = new BrightnessSlider();
      brightnessSlider.addChangeListener(this);
      JPanel brightnessPanel = labelIt("Brightness", brightnessSlider, false, true);
      constraints.gridx = 1;
      constraints.gridy = 0;
      constraints.weighty = 0.0;
      constraints.weightx = 1.0;
      constraints.fill = GridBagConstraints.VERTICAL;
      gridBag.setConstraints(brightnessPanel, constraints);
      getContentPane().add(brightnessPanel);
  }

  private final void createProgressBar() {
      // The range 0 to height-1 matches the row indices.
      progress = new JProgressBar(0, mycam.height - 1);
      JPanel progressPanel = labelIt("Progress", progress, true, false);
      constraints.gridx = 0;
      constraints.gridy = 1;
      constraints.weighty = 1.0;
      constraints.weightx = 0.0;
      constraints.fill = GridBagConstraints.HORIZONTAL;
      gridBag.setConstraints(progressPanel, constraints);
      getContentPane().add(progressPanel);
  }

  /**
   * Puts the component and its label in one row (horiz) or one column, and componentFirst picks
   * which of them takes cell 0. The component gets all the stretch weight and the label gets none.
   */
  private final JPanel labelIt(String name, JComponent component, boolean horiz, boolean componentFirst) {
      JPanel parent = new JPanel();
      GridBagLayout gridBag = new GridBagLayout();
      GridBagConstraints constraints = new GridBagConstraints();
      parent.setLayout(gridBag);
      int firstPos = (componentFirst ? 0 : 1);
      int secondPos = (componentFirst ? 1 : 0);
      constraints.fill = (horiz ? GridBagConstraints.HORIZONTAL : GridBagConstraints.VERTICAL);
      constraints.gridx = (horiz ? firstPos : 0);
      constraints.gridy = (horiz ? 0 : firstPos);
      constraints.weightx = 1.0;
      constraints.weighty = 1.0;
      gridBag.setConstraints(component, constraints);
      parent.add(component);
      JLabel label = new JLabel(name);
      constraints.gridx = (horiz ? secondPos : 0);
      constraints.gridy = (horiz ? 0 : secondPos);
      constraints.weighty = 0.0;
      constraints.weightx = 0.0;
      gridBag.setConstraints(label, constraints);
      parent.add(label);
      return (parent);
  }

  public void stateChanged(ChangeEvent e) {
      Object source = e.getSource();
      if (source == brightnessSlider)
      {
          // A slider value v gives a scale of 2^v, so -1 halves the colours and 2 multiplies them
          // by four.
          bright = (float)Math.pow(2.0, brightnessSlider.getValue());
          render();
          imageWin.repaint();
      }
   }
   
   
 private final void init() {
   int x, y;
   imageWin = new ImageWindow(mycam.width, mycam.height);
   cbuffer = new Color3f[mycam.width][mycam.height];
   for (x=0;x<mycam.width; x++)
    for (y=0; y<mycam.height; y++)
     cbuffer[x][y] = new Color3f();
   gridBag = new GridBagLayout();
   constraints = new GridBagConstraints();
   getContentPane().setLayout(gridBag);
   createProgressBar();
   createBrightnessSlider();
   constraints.weightx = 0.0;
   constraints.weighty = 0.0;
   constraints.gridx = 0;
   constraints.gridy = 0;
   constraints.fill = GridBagConstraints.BOTH;
   gridBag.setConstraints(imageWin ,constraints );
   getContentPane().add(imageWin);
   pack();
   // Displayable after pack, so the image buffer exists before any row is rendered.
   imageWin.initializeImage();
   this.setVisible(true);
   // A scale of 1 leaves the stored colours unchanged.
   bright = 1.0f;
 }

 public Dimension getPreferredSize() {
  // Adds 100 pixels in each direction beyond the image size.
  return new Dimension(mycam.width + 100, mycam.height + 100);
 }
 
 public void render()
 {
   int y;
   for (y=0;y<mycam.height;y++)
   { // convert row y of the color buffer to pixels
     renderrow(y);
   }
   this.repaint();
 }

 // interpolates colors between columns xx and yy of the given row
 public void interpolaterow(int xx, int yy, int row)
 { int x;
   // For xx=2 and yy=6 the interval is 0.25, so columns 3, 4 and 5 get weights 0.25, 0.5 and 0.75
   // between the two endpoint colours. The endpoints are not changed, and when yy is at most xx+1
   // the loop does nothing.
   float interval = 1.0f/(yy-xx);
   float i = 0.0f;
   for (x=xx+1;x<yy;x++)
   { i+=interval;
     cbuffer[x][row].interpolate(cbuffer[xx][row], cbuffer[yy][row],i);
   }
 }
 
public void renderrow(int row)
 {
  int x;
  if (buffer==null) buffer = imageWin.getImageBuffer();
  for (x=0;x<mycam.width;x++)
  {
   // Each channel is scaled by 255 and by the brightness and then capped at 255, so 0.5 at
   // brightness 2 gives 255.
   int r = (int)(255*bright*cbuffer[x][row].x);
   int g = (int)(255*bright*cbuffer[x][row].y);
   int b = (int)(255*bright*cbuffer[x][row].z);
   r = (r<255)?r:255;
   g = (g<255)?g:255;
   b = (b<255)?b:255;
   // Row-major index into the pixel buffer, with red in bits 16-23, green in bits 8-15 and blue in
   // the low byte.
   int offset = x+row*mycam.width;
    buffer[offset] = b|(g<<8)|(r<<16); // fill in pixel
   }
 }

public void write(String filename)
{
    RGBEFormat picture;
    picture = new RGBEFormat();
    int x,y;
    // Flattens the colours to row-major red, green and blue triples, so in a 640-wide image pixel
    // (2,1) starts at 3*642=1926.
    float tmp[] = new float[mycam.width*mycam.height*3];
    for (y=0;y<mycam.height;y++)
        for (x=0;x<mycam.width;x++)
        {
            int offset = 3*(y*mycam.width+x);
            tmp[offset+0] = cbuffer[x][y].x;
            tmp[offset+1] = cbuffer[x][y].y;
            tmp[offset+2] = cbuffer[x][y].z;
        }
    picture.width = mycam.width;
    picture.height = mycam.height;
    picture.rgbData = tmp;
    try
    {
        picture.Write(filename);
    }
    catch (Exception e)
    { System.out.println("Could not save file " + filename);
    }
}

public void read(FileInputStream reader)
{
    // Expects three floats per pixel (red, green, blue), rows outer and columns inner, read
    // big-endian as DataInputStream does. Nothing is redrawn, so render must be called afterwards.
    DataInputStream input = new DataInputStream(reader);
    int x,y;
    for (y=0;y<mycam.height;y++)
        for (x=0;x<mycam.width;x++)
        { try
            {
              cbuffer[x][y].x = input.readFloat();
              cbuffer[x][y].y = input.readFloat();
              cbuffer[x][y].z = input.readFloat();
           }
           catch (Exception ee) { };
        }
}

public Viewsurf(Camera cam) // constructor
	{ super("Glow Render Window");
	  mycam = cam;
	  this.init();
	}
	
public Viewsurf(Camera cam, String fname) // constructor
	{ super("Glow Render Window - " + fname);
	  mycam = cam;
	  this.init();
	}	
}
