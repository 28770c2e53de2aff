// The example: the host's part (a stand-in database holding a small raster), then the library
// reading a window of it, turning the cells into an image and writing it as a PNG.
package example;

import java.awt.image.RenderedImage;
import java.io.File;
import java.util.Arrays;

import javax.imageio.ImageIO;

import oracle.spatial.georaster.JGeoRaster;
import oracle.spatial.georaster.JRaster;
import oracle.spatial.georaster.image.RasterImage;
import oracle.sql.NUMBER;
import standin.StandinDatabase;

public class Example {
  public static void main(String[] args) throws Exception {
    // The host's part: a 3-band 8 bit raster of 64 rows and 48 columns, georeferenced so that
    // row = 4500 - 100 * y and column = -1000 + 100 * x.
    StandinDatabase database = new StandinDatabase(12, 1);
    database.addRaster("SCOTT", "IMAGES", "RASTER", "RDT_1", 1, "8BIT_U", 64, 48, 3)
      .fill((band, row, column) -> band == 0 ? row * 4 : band == 1 ? column * 5 : 128)
      .georeference(4326, new double[] {4500, 0, -100}, new double[] {-1000, 100, 0});

    JGeoRaster georaster =
      new JGeoRaster(database.connect(), "SCOTT", "IMAGES", "RASTER", "RDT_1", new NUMBER(1));
    JRaster raster = georaster.getJRaster();
    long[] window = new long[4];
    byte[] cells = raster.getRasterSubset(0, 8, 8, 39, 31, null, 0, "8BIT_U", "NONE", "BIP", 0, window, null);
    int rows = (int)(window[2] - window[0] + 1);
    int columns = (int)(window[3] - window[1] + 1);
    RenderedImage image = new RasterImage(cells, rows, columns, 3, "8BIT_U", "BIP").getRenderedImage(false);
    ImageIO.write(image, "png", new File(args[0]));
    System.out.println("window: " + Arrays.toString(window));
    System.out.println("band 1 at row 10, column 20: " + raster.getCellValue(0, 10, 20, 1));
  }
}
