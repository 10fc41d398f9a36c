import java.util.Dictionary;
import java.util.Hashtable;

import javax.swing.JLabel;
import javax.swing.JSlider;

//    The brightness slider.
//*****************************************************************

public class BrightnessSlider extends JSlider{

   public BrightnessSlider(){
      // Labels every second step as a power of two; the int prints as a double, giving
      // "2^-10.0".
      super(JSlider.VERTICAL, -10, 10, 0);
      this.setMajorTickSpacing(10);
      this.setMinorTickSpacing(1);
      this.setPaintTicks(true);

      Dictionary dict = new Hashtable();
      for (int i = -10; i <= 10; i += 2) {
            dict.put(new Integer(i),
            new JLabel("2^" + Double.toString(i)));
      }
      this.setLabelTable(dict);
      this.setPaintLabels(true);
   }
}
