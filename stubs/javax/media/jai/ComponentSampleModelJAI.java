// Stand-in for the imaging extension's sample model of that name: no registry here serves a jar of
// javax.media.jai. The JDK's ComponentSampleModel already handles every data type used here.
package javax.media.jai;

import java.awt.image.ComponentSampleModel;

public class ComponentSampleModelJAI extends ComponentSampleModel {
  public ComponentSampleModelJAI(int dataType, int w, int h, int pixelStride, int scanlineStride,
    int[] bandOffsets) {
    super(dataType, w, h, pixelStride, scanlineStride, bandOffsets);
  }
}
