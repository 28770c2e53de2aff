package oracle.spatial.georaster;

import java.io.ByteArrayOutputStream;
import java.sql.Blob;

import oracle.spatial.geometry.JGeometry;
import oracle.sql.NUMBER;
import standin.StandinDatabase;

/** The host's part for the JRaster tests: rasters in a stand-in database, and what they hold. */
class Rasters {
  /**
   * An 8 bit raster of 8 rows, 6 columns and 3 bands, georeferenced so that row = 20 - 2y and
   * column = -10 + 2x.
   */
  static StandinDatabase.Raster image(StandinDatabase database, long id) {
    return database.addRaster("SCOTT", "IMAGES", "RASTER", "RDT_1", id, "8BIT_U", 8, 6, 3)
      .fill((band, row, column) -> cell(band, row, column))
      .georeference(4326, new double[] {20, 0, -2}, new double[] {-10, 2, 0});
  }

  static int cell(int band, int row, int column) {
    return band * 80 + row * 8 + column;
  }

  static JRaster open(StandinDatabase database, long id) throws Exception {
    return new JGeoRaster(database.connect(), "SCOTT", "IMAGES", "RASTER", "RDT_1", new NUMBER(id)).getJRaster();
  }

  /** The level's cells of the bands in the window (relative rows and columns), band after band. */
  static byte[] cells(int level, int[] bands, int row1, int column1, int row2, int column2) {
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    for (int b : bands)
      for (int r = row1; r <= row2; r++)
        for (int c = column1; c <= column2; c++) out.write(cell(b, r << level, c << level));
    return out.toByteArray();
  }

  static JGeometry rectangle(double x1, double y1, double x2, double y2, int srid) {
    return new JGeometry(2003, srid, new int[] {1, 1003, 3}, new double[] {x1, y1, x2, y2});
  }

  static JGeometry point(double x, double y, int srid) {
    return new JGeometry(2001, srid, new int[] {1, 1, 1}, new double[] {x, y});
  }

  static byte[] bytes(Blob blob) throws Exception {
    return blob.getBytes(1, (int)blob.length());
  }
}
