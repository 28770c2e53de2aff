/*
 * Tests reading through JRaster from a raster that the Rasters helpers add to a StandinDatabase.
 * The reads cover the metadata, cell subsets by window and by geometry as bytes, Blobs and number
 * arrays, reprojected subsets, bitmap masks, single cell values and whole pyramid levels. Several
 * tests repeat a call for different reported database versions, because the output window and
 * reprojection results differ by version. Expected bytes come from the helpers cell and cells.
 */
package oracle.spatial.georaster;

import static oracle.spatial.georaster.Rasters.bytes;
import static oracle.spatial.georaster.Rasters.cell;
import static oracle.spatial.georaster.Rasters.cells;
import static oracle.spatial.georaster.Rasters.image;
import static oracle.spatial.georaster.Rasters.open;
import static oracle.spatial.georaster.Rasters.point;
import static oracle.spatial.georaster.Rasters.rectangle;
import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;
import java.sql.Blob;
import java.sql.SQLException;
import java.util.Arrays;

import org.junit.jupiter.api.Test;

import oracle.spatial.geometry.JGeometry;
import oracle.sql.BLOB;
import oracle.sql.NUMBER;
import standin.StandinDatabase;

class JRasterReadTest {
  /**
   * Every band index of the raster that image builds, which the metadata test shows to be 8 rows,
   * 6 columns and 3 bands.
   */
  static final int[] ALL = {0, 1, 2};
  /** Model space rectangle over rows 2 to 5 and columns 1 to 3. */
  static final JGeometry MODEL_WINDOW = rectangle(5.5, 7.25, 6.75, 9, 4326);

  /**
   * Each call builds a new database that reports the given version, so every test starts from
   * unchanged cells.
   */
  static JRaster raster(int major, int minor) throws Exception {
    StandinDatabase database = new StandinDatabase(major, minor);
    image(database, 1);
    return open(database, 1);
  }

  /**
   * assertArrayEquals compares primitive doubles, so BigDecimal results are converted first.
   */
  static double[] numbers(BigDecimal[] values) {
    return Arrays.stream(values).mapToDouble(BigDecimal::doubleValue).toArray();
  }

  @Test
  void jgeorasterReadsTheMetadataAndAnUnknownRasterFails() throws Exception {
    StandinDatabase database = new StandinDatabase(12, 1);
    StandinDatabase.Raster raster = image(database, 1);
    // The fields are set before JGeoRaster is built, because its constructor parses the metadata
    // only once.
    raster.ultRow = 100;
    raster.blockingType = "REGULAR";
    raster.rowBlockSize = 4;
    raster.columnBlockSize = 3;
    raster.bandBlockSize = 1;
    raster.pyramidMaxLevel = 2;
    JGeoRaster georaster = new JGeoRaster(database.connect(), "scott", "images", "raster", "rdt_1", new NUMBER(1));
    GeoRasterMetadata.RasterInfo info = georaster.getMetadataObject().getRasterInfo();
    assertEquals("8BIT_U", info.getCellDepth());
    assertEquals(Arrays.asList(8L, 6L, 3L), Arrays.asList(info.getDimensionSize(0), info.getDimensionSize(1), info.getDimensionSize(2)));
    // The upper-left column was never set and reads back as 0.
    assertEquals(Arrays.asList(100L, 0L), Arrays.asList(info.getULTCoordinate(0), info.getULTCoordinate(1)));
    assertEquals("REGULAR", info.getBlockingType());
    assertEquals(Arrays.asList(4L, 3L, 1L), Arrays.asList(info.getBlockSize(0), info.getBlockSize(1), info.getBlockSize(2)));
    assertEquals(2L, info.getPyramidMaxLevel());
    // Raster id 2 matches no row, so the metadata select fails inside the constructor.
    assertThrows(SQLException.class,
      () -> new JGeoRaster(database.connect(), "SCOTT", "IMAGES", "RASTER", "RDT_1", new NUMBER(2)));
  }

  @Test
  void rasterSubsetBytesByWindowInEachVersionBranch() throws Exception {
    // All three reported versions must give the same cells and window.
    for (int[] version : new int[][] {{12, 1}, {10, 2}, {10, 1}}) {
      JRaster raster = raster(version[0], version[1]);
      long[] window = new long[4];
      // Rows 2 to 5 and columns 1 to 3 of bands 0 and 2 at level 0, band sequential; the window
      // array receives the rows and columns actually returned.
      byte[] data = raster.getRasterSubset(0, 2, 1, 5, 3, "0,2", 0, "8BIT_U", "NONE", "BSQ", 0, window, null);
      assertArrayEquals(cells(0, new int[] {0, 2}, 2, 1, 5, 3), data, Arrays.toString(version));
      assertArrayEquals(new long[] {2, 1, 5, 3}, window);
      // a window partly outside the raster gives the clamped cells and window
      data = raster.getRasterSubset(0, -3, 4, 2, 9, null, 0, "8BIT_U", "NONE", "BSQ", 0, window, null);
      assertArrayEquals(cells(0, ALL, 0, 4, 2, 5), data, Arrays.toString(version));
      assertArrayEquals(new long[] {0, 4, 2, 5}, window);
      // no out window asked for
      assertArrayEquals(cells(0, ALL, 0, 4, 2, 5), raster.getRasterSubset(0, -3, 4, 2, 9, null, 0, "8BIT_U", "NONE", "BSQ", 0, null, null));
      // The Blob form must hold exactly the bytes of the array form.
      assertArrayEquals(cells(0, ALL, 0, 4, 2, 5), bytes(raster.getRasterSubsetBlobJS(0, -3, 4, 2, 9, null, "8BIT_U", "NONE", "BSQ", 0, null, null)));
    }
  }

  @Test
  void rasterSubsetBytesWithAnUpperLeftOffsetAndAPyramidLevel() throws Exception {
    for (int[] version : new int[][] {{12, 1}, {10, 2}}) {
      StandinDatabase database = new StandinDatabase(version[0], version[1]);
      StandinDatabase.Raster image = image(database, 1);
      // The upper-left corner is row 100, column 50, yet the request below still counts rows and
      // columns from 0.
      image.ultRow = 100;
      image.ultColumn = 50;
      image.pyramidMaxLevel = 1;
      long[] window = new long[4];
      // Level 1 of the 8 by 6 raster has 4 rows and 3 columns, so rows 1 to 3 and columns 0 to 1
      // lie inside it.
      byte[] data = open(database, 1).getRasterSubset(1, 1, 0, 3, 1, "1", 0, "8BIT_U", "NONE", "BSQ", 0, window, null);
      assertArrayEquals(cells(1, new int[] {1}, 1, 0, 3, 1), data);
      // version 11 and later give the database's window, ULT included; older ones the request's
      assertArrayEquals(version[0] >= 11 ? new long[] {101, 50, 103, 51} : new long[] {1, 0, 3, 1}, window);
    }
  }

  @Test
  void rasterSubsetBytesByGeometry() throws Exception {
    long[] window = new long[4];
    // The model rectangle gives the same cells and window as a request for rows 2 to 5 and columns
    // 1 to 3.
    byte[] data = raster(12, 1).getRasterSubset(0, MODEL_WINDOW, null, 0, "8BIT_U", "NONE", "BSQ", 0, window, null);
    assertArrayEquals(cells(0, ALL, 2, 1, 5, 3), data);
    assertArrayEquals(new long[] {2, 1, 5, 3}, window);
    // A null geometry yields null instead of an exception.
    assertNull(raster(12, 1).getRasterSubset(0, (JGeometry)null, null, 0, "8BIT_U", "NONE", "BSQ", 0, window, null));
  }

  @Test
  void rasterSubsetBlobsByWindowAndGeometry() throws Exception {
    JRaster raster = raster(12, 1);
    long[] window = new long[4];
    // Band 1 of rows 2 to 5 and columns 1 to 3, widened to 16 bits, gives 12 cells of 2 bytes
    // each, 24 in all.
    Blob blob = raster.getRasterSubsetBlobJS(0, 2, 1, 5, 3, "1", "16BIT_U", "NONE", "BIP", 0, window, null);
    byte[] expected = new byte[24];
    // Each 8-bit value goes in the second byte of its pair, with 0 in the first, so cell i sits at
    // byte 2i+1; i / 3 and i % 3 step through the 3 columns of each row.
    for (int i = 0; i < 12; i++) expected[2 * i + 1] = (byte)cell(1, 2 + i / 3, 1 + i % 3);
    assertArrayEquals(expected, bytes(blob));
    assertArrayEquals(new long[] {2, 1, 5, 3}, window);
    BLOB deprecated = raster.getRasterSubsetBlob(0, 2, 1, 5, 3, "1", "16BIT_U", "NONE", "BIP", 0, window, null);
    assertArrayEquals(expected, bytes(deprecated));
    blob = raster.getRasterSubsetBlobJS(0, MODEL_WINDOW, null, "8BIT_U", "NONE", "BSQ", 0, window, null);
    assertArrayEquals(cells(0, ALL, 2, 1, 5, 3), bytes(blob));
    assertArrayEquals(cells(0, ALL, 2, 1, 5, 3),
      bytes(raster.getRasterSubsetBlob(0, MODEL_WINDOW, null, "8BIT_U", "NONE", "BSQ", 0, window, null)));
    // before version 11 the window is worked out by the library
    window = new long[4];
    // Rows 6 to 9 and columns 4 to 9 come back clipped to rows 6 to 7 and columns 4 to 5.
    blob = raster(10, 2).getRasterSubsetBlobJS(0, 6, 4, 9, 9, "0", "8BIT_U", "NONE", "BSQ", 0, window, null);
    assertArrayEquals(cells(0, new int[] {0}, 6, 4, 7, 5), bytes(blob));
    assertArrayEquals(new long[] {6, 4, 7, 5}, window);
  }

  @Test
  void rasterSubsetOfAPolygonWithAndWithoutClipping() throws Exception {
    // a triangle in cell space over the cells whose row + column + 1 is below 6
    JGeometry triangle = new JGeometry(2003, 0, new int[] {1, 1003, 1}, new double[] {0, 0, 0, 6, 6, 0, 0, 0});
    JRaster raster = raster(12, 1);
    // Band numbers in this overload count from 1, so "1" selects the data of band index 0 and
    // "2-3" selects indexes 1 and 2. With clipping "TRUE", cells outside the triangle take 255,
    // the value passed in the array.
    byte[] clipped = bytes(raster.getRasterSubset(0, triangle, "1", "compression=NONE", new double[] {255}, "TRUE"));
    byte[] whole = bytes(raster.getRasterSubset(0, triangle, "1", "compression=NONE", null, "FALSE"));
    // The triangle's bounding box reaches row 6 and column 6, but the last column is 5, so 7 rows
    // of 6 cells come back.
    assertArrayEquals(cells(0, new int[] {0}, 0, 0, 6, 5), whole);
    for (int i = 0; i < whole.length; i++) {
      int row = i / 6, column = i % 6;
      // Example: cell 2,3 gives 2 + 3 + 1 = 6, which is not below 6, so the clipped result must
      // hold 255 there.
      assertEquals(row + column + 1 < 6 ? whole[i] : (byte)255, clipped[i], "cell " + row + "," + column);
    }
    long[] window = new long[4];
    Blob blob = raster.getRasterSubset(0, triangle, "2-3", window, "compression=NONE", null, "FALSE");
    assertArrayEquals(cells(0, new int[] {1, 2}, 0, 0, 6, 5), bytes(blob));
    assertArrayEquals(new long[] {0, 0, 6, 5}, window);
  }

  @Test
  void reprojectedSubsetsGiveTheOutAreaFromVersion11() throws Exception {
    JRaster raster = raster(12, 1);
    long[] window = new long[4];
    // With out SRID "4326", the cells and window match a plain subset, and getOutArea then holds
    // the covered area in SRID 4326.
    byte[] data = raster.getReprojectedRasterSubset(0, 2, 1, 5, 3, "NN", "4326", 1, "8BIT_U", "NONE", "BSQ", 0, 1, window, null);
    assertArrayEquals(cells(0, ALL, 2, 1, 5, 3), data);
    assertArrayEquals(new long[] {2, 1, 5, 3}, window);
    assertArrayEquals(new double[] {5.5, 7.5, 6.5, 9}, raster.getOutArea().getMBR());
    assertEquals(4326, raster.getOutArea().getSRID());
    data = raster.getReprojectedRasterSubset(0, MODEL_WINDOW, "NN", "0", 1, "8BIT_U", "NONE", "BSQ", 0, 1, window, null);
    assertArrayEquals(cells(0, ALL, 2, 1, 5, 3), data);
    // Out SRID "3857" gives null here.
    assertNull(raster.getReprojectedRasterSubset(0, 2, 1, 5, 3, "NN", "3857", 1, "8BIT_U", "NONE", "BSQ", 0, 1, window, null));

    // The Blob forms also accept a null out SRID.
    Blob blob = raster.getReprojectedRasterSubsetBlobJS(0, MODEL_WINDOW, "NN", null, "8BIT_U", "NONE", "BSQ", 0, 1, window, null);
    assertArrayEquals(cells(0, ALL, 2, 1, 5, 3), bytes(blob));
    BLOB deprecated = raster.getReprojectedRasterSubsetBlob(0, 2, 1, 5, 3, "NN", null, "8BIT_U", "NONE", "BSQ", 0, 1, window, null);
    assertArrayEquals(cells(0, ALL, 2, 1, 5, 3), bytes(deprecated));

    // A database reporting 10.2 gives null from both reprojection forms.
    JRaster older = raster(10, 2);
    assertNull(older.getReprojectedRasterSubset(0, 2, 1, 5, 3, "NN", "4326", 1, "8BIT_U", "NONE", "BSQ", 0, 1, window, null));
    assertNull(older.getReprojectedRasterSubsetBlobJS(0, 2, 1, 5, 3, "NN", "4326", "8BIT_U", "NONE", "BSQ", 0, 1, window, null));
  }

  @Test
  void rasterSubsetDataArraysAndTheDatabaseErrorMessage() throws Exception {
    StandinDatabase database = new StandinDatabase(12, 1);
    image(database, 1);
    JRaster raster = open(database, 1);
    BigDecimal[] window = new BigDecimal[4];
    // The window {4, 4, 9, 5} is clipped to rows 4 to 7 and columns 4 to 5, so 3 bands of 4 by 2
    // cells give 24 numbers.
    BigDecimal[] data = raster.getRasterSubsetDataArray(0, new long[] {4, 4, 9, 5}, "NN", window, null, null);
    byte[] expected = cells(0, ALL, 4, 4, 7, 5);
    assertEquals(expected.length, data.length);
    // Java bytes are signed, so & 0xff turns each expected byte into its 0 to 255 cell value.
    for (int i = 0; i < data.length; i++) assertEquals(expected[i] & 0xff, data[i].intValue());
    assertArrayEquals(new double[] {4, 4, 7, 5}, numbers(window));
    data = raster.getRasterSubsetDataArray(0, MODEL_WINDOW, null, window, "8BIT_U", new double[] {0}, true);
    // 3 bands × 4 rows × 3 columns give 36 values; the last one, index 35, is band 2, row 5,
    // column 3, so each band follows the one before it.
    assertEquals(36, data.length);
    assertEquals(cell(2, 5, 3), data[35].intValue());
    assertArrayEquals(new double[] {2, 1, 5, 3}, numbers(window));

    // Rows and columns 20 to 30 lie wholly outside the 8 by 6 raster, so the call throws instead
    // of returning an empty array.
    Exception outside = assertThrows(Exception.class,
      () -> raster.getRasterSubsetDataArray(0, new long[] {20, 20, 30, 30}, null, new BigDecimal[4], null, null));
    assertTrue(outside.getMessage().contains("outside"));
    // With every raster removed, the lookup fails, and the message passed up names the raster data
    // table and id.
    database.rasters().clear();
    Exception unknown = assertThrows(Exception.class,
      () -> raster.getRasterSubsetDataArray(0, MODEL_WINDOW, null, new BigDecimal[4], null, null, false));
    assertEquals("Invalid RDT:RID==>\"RDT_1\":1.0", unknown.getMessage());
  }

  @Test
  void bitmapMaskSubsetsByWindowAndGeometry() throws Exception {
    StandinDatabase database = new StandinDatabase(12, 1);
    boolean[][] mask = new boolean[8][6];
    // A cell is masked where row + column is a multiple of 3.
    for (int r = 0; r < 8; r++) for (int c = 0; c < 6; c++) mask[r][c] = (r + c) % 3 == 0;
    image(database, 1).masks.put(1, mask);
    JRaster raster = open(database, 1);
    long[] window = new long[4];
    // rows 2 to 5 and columns 1 to 3: bits 100 001 010 100, packed across rows
    byte[] expected = {(byte)0b10000101, (byte)0b01000000};
    // The 12 bits fill the first byte and the top 4 bits of the second; the remaining 4 bits are
    // 0.
    assertArrayEquals(expected, raster.getBitmapMaskSubset(0, 2, 1, 5, 3, 1, "1BIT", "NONE", window));
    assertArrayEquals(new long[] {2, 1, 5, 3}, window);
    assertArrayEquals(expected, raster.getBitmapMaskSubset(0, MODEL_WINDOW, 1, "1BIT", "NONE", 0, window));
    // 8BIT_U gives one byte per cell: rows 2 to 3 over columns 1 to 3 read 1 0 0 and 0 0 1.
    assertArrayEquals(new byte[] {1, 0, 0, 0, 0, 1},
      bytes(raster.getBitmapMaskSubsetBlobJS(0, 2, 1, 3, 3, 1, "8BIT_U", "NONE", window)));
    assertArrayEquals(new long[] {2, 1, 3, 3}, window);
    assertArrayEquals(expected, bytes(raster.getBitmapMaskSubsetBlobJS(0, MODEL_WINDOW, 1, "1BIT", "NONE", window)));
    // Layer 2 holds no mask, so the result is null.
    assertNull(raster.getBitmapMaskSubset(0, 2, 1, 5, 3, 2, "1BIT", "NONE", window));
    for (int[] version : new int[][] {{12, 1}, {10, 2}}) {
      // no out window asked for, with a window partly outside the raster
      image(database = new StandinDatabase(version[0], version[1]), 1).masks.put(1, mask);
      raster = open(database, 1);
      // Rows 6 to 9 are clipped to rows 6 to 7; of columns 4 and 5, only row 7, column 5 sums to
      // 12, a multiple of 3.
      assertArrayEquals(new byte[] {0, 0, 0, 1}, raster.getBitmapMaskSubset(0, 6, 4, 9, 5, 1, "8BIT_U", "NONE", null));
      assertArrayEquals(new byte[] {0, 0, 0, 1}, bytes(raster.getBitmapMaskSubsetBlobJS(0, 6, 4, 9, 5, 1, "8BIT_U", "NONE", null)));
    }
  }

  @Test
  void cellValuesByCellAndByGeometry() throws Exception {
    JRaster raster = raster(12, 1);
    // Level 0, row 3, column 4, band 2.
    assertEquals(cell(2, 3, 4), raster.getCellValue(0, 3, 4, 2));
    // the point x 5.75, y 8.25 lies in row 3, column 1
    assertEquals(cell(1, 3, 1), raster.getCellValue(point(5.75, 8.25, 4326), 0, 2));
    assertEquals(cell(0, 2, 2), raster.getCellValue(point(2.5, 2.5, 0), 1, 1), 0);
    assertArrayEquals(new double[] {cell(1, 3, 4)}, numbers(raster.getCellValues(1, 3, 4, "FALSE")));
    // With "TRUE", the row and column come before the value.
    assertArrayEquals(new double[] {3, 4, cell(1, 3, 4)}, numbers(raster.getCellValues(1, 3, 4, "TRUE")));
    // An SRID 0 rectangle over rows 6 to 7 and columns 4 to 5; the values come row by row.
    JGeometry cells = rectangle(6, 4, 7, 5, 0);
    assertArrayEquals(new double[] {cell(2, 6, 4), cell(2, 6, 5), cell(2, 7, 4), cell(2, 7, 5)},
      numbers(raster.getCellValues(cells, 2, "FALSE")));
    assertArrayEquals(new double[] {6, 4, cell(2, 6, 4), 6, 5, cell(2, 6, 5), 7, 4, cell(2, 7, 4), 7, 5, cell(2, 7, 5)},
      numbers(raster.getCellValues(cells, 2, "TRUE")));
    // Row 8 is past the last row, 7.
    assertThrows(SQLException.class, () -> raster.getCellValue(0, 8, 0, 0));
  }

  @Test
  void bitmapMaskValuesByCellAndByPoint() throws Exception {
    StandinDatabase database = new StandinDatabase(12, 1);
    boolean[][] mask = new boolean[8][6];
    mask[3][1] = true;
    mask[6][4] = true;
    image(database, 1).masks.put(2, mask);
    JRaster raster = open(database, 1);
    // Mask layer 2 marks row 3, column 1 but not row 3, column 2.
    assertEquals(1, raster.getBitmapMaskValue(2, 0, 3, 1));
    assertEquals(0, raster.getBitmapMaskValue(2, 0, 3, 2));
    assertEquals(1, raster.getBitmapMaskValue(2, 0, point(5.75, 8.25, 4326)));
    assertEquals(0, raster.getBitmapMaskValue(2, 0, point(6.25, 8.25, 4326)));
    // Layer 1 holds no mask, so the call throws SQLException.
    assertThrows(SQLException.class, () -> raster.getBitmapMaskValue(1, 0, 3, 1));
  }

  @Test
  void rasterDataOfAWholeLevel() throws Exception {
    StandinDatabase database = new StandinDatabase(12, 1);
    image(database, 1).pyramidMaxLevel = 1;
    JRaster raster = open(database, 1);
    // Level 0 returns all 8 rows and 6 columns.
    assertArrayEquals(cells(0, ALL, 0, 0, 7, 5), bytes(raster.getRasterDataJS(0, "compression=NONE", null)));
    BLOB level1 = raster.getRasterData(1, "interleaving=BSQ", null);
    // Level 1 has half of each size: 4 rows and 3 columns.
    assertArrayEquals(cells(1, ALL, 0, 0, 3, 2), bytes(level1));
  }
}
