/*
 * Tests changing a raster through JRaster on a StandinDatabase. The changes covered are setting
 * cell values by cell, window and geometry; creating, writing, appending and reading raster
 * blocks; dropping all blocks of one raster; initializing the raster data table for every pyramid
 * level; generating block MBRs; and copying a bitmap mask from another raster. Each test builds
 * its own database, and rows lists the stored blocks as strings so tests can compare block
 * indexes.
 */
package oracle.spatial.georaster;

import static oracle.spatial.georaster.Rasters.bytes;
import static oracle.spatial.georaster.Rasters.cell;
import static oracle.spatial.georaster.Rasters.image;
import static oracle.spatial.georaster.Rasters.open;
import static oracle.spatial.georaster.Rasters.rectangle;
import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayInputStream;
import java.sql.Blob;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import javax.imageio.stream.MemoryCacheImageInputStream;

import org.junit.jupiter.api.Test;

import oracle.sql.BLOB;
import oracle.sql.NUMBER;
import standin.StandinDatabase;

class JRasterWriteTest {
  /** The raster data table rows as "rasterId level band row column". */
  static List<String> rows(StandinDatabase database) {
    List<String> rows = new ArrayList<>();
    for (StandinDatabase.Block b : database.blocks()) {
      rows.add(b.rasterId + " " + b.level + " " + b.bandBlock + " " + b.rowBlock + " " + b.columnBlock);
    }
    return rows;
  }

  /**
   * Switches to regular blocking with the given sizes and returns the same raster, so calls such
   * as setting pyramidMaxLevel can follow in one expression.
   */
  static StandinDatabase.Raster blocked(StandinDatabase.Raster raster, int rowBlockSize, int columnBlockSize, int bandBlockSize) {
    raster.blockingType = "REGULAR";
    raster.rowBlockSize = rowBlockSize;
    raster.columnBlockSize = columnBlockSize;
    raster.bandBlockSize = bandBlockSize;
    return raster;
  }

  @Test
  void changeCellValueForAPointAWindowAndAGeometry() throws Exception {
    StandinDatabase database = new StandinDatabase(12, 1);
    StandinDatabase.Raster image = image(database, 1);
    JRaster raster = open(database, 1);
    // Row 1, column 2 of band 0 becomes 250.
    raster.changeCellValue(1, 2, "0", 250, null);
    // Rows 3 to 4 and columns 0 to 1 of bands 1 and 2 become 251.
    raster.changeCellValue(3, 0, 4, 1, "1-2", 251, new double[] {0});
    // rows 6 to 7 and columns 4 to 5
    raster.changeCellValue(rectangle(7, 6.25, 7.75, 7, 4326), "2", 252, null);
    // All 144 cells are checked, so a change that reaches past its area also fails; cells outside
    // every area must keep their value.
    for (int b = 0; b < 3; b++) {
      for (int r = 0; r < 8; r++) {
        for (int c = 0; c < 6; c++) {
          double expected = b == 0 && r == 1 && c == 2 ? 250
            : b > 0 && r >= 3 && r <= 4 && c <= 1 ? 251
            : b == 2 && r >= 6 && c >= 4 ? 252
            : cell(b, r, c);
          assertEquals(expected, image.cells[b][r][c], b + " " + r + " " + c);
        }
      }
    }
  }

  @Test
  void rasterBlocksAreInsertedWrittenAndReadBack() throws Exception {
    StandinDatabase database = new StandinDatabase(12, 1);
    image(database, 1);
    JRaster raster = open(database, 1);
    byte[] data = new byte[10000];
    for (int i = 0; i < data.length; i++) data[i] = (byte)(i * 7);

    // Level 0, band block 1, row block 0, column block 1; the new block starts empty.
    Blob blob = raster.initRasterBlockJS(0, 1, 0, 1, rectangle(0, 3, 3, 5, 0));
    assertEquals(0, blob.length());
    // 10000 bytes are stored from an image input stream and 2 are appended, giving 10002.
    raster.storeRasterBlock(new MemoryCacheImageInputStream(new ByteArrayInputStream(data)), blob);
    raster.appendRasterBlock(new byte[] {1, 2}, blob);
    byte[] stored = raster.getRasterBlock(0, 1, 0, 1, true, false);
    assertEquals(10002, stored.length);
    assertEquals(data[9999], stored[9999]);
    assertEquals(2, stored[10001]);

    BLOB other = raster.initRasterBlock(1, 0, 0, 0, null);
    raster.storeRasterBlock(data, other);
    assertArrayEquals(data, bytes(raster.getRasterBlockLocatorJS(1, 0, 0, 0, false, false)));
    assertArrayEquals(data, bytes(raster.getRasterBlockLocator(1, 0, 0, 0, false, false)));
    // One row for each block made, in the order rasterId, level, band, row, column.
    assertEquals(List.of("1 0 1 0 1", "1 1 0 0 0"), rows(database));
    // Block 0 0 0 0 was never made.
    assertThrows(SQLException.class, () -> raster.getRasterBlock(0, 0, 0, 0, false, false));
  }

  @Test
  void dropAllRasterBlocksKeepsOtherRasters() throws Exception {
    StandinDatabase database = new StandinDatabase(12, 1);
    image(database, 1);
    image(database, 2);
    open(database, 1).initRasterBlockJS(0, 0, 0, 0, null);
    open(database, 2).initRasterBlockJS(0, 0, 0, 0, null);
    open(database, 1).initRasterBlockJS(0, 1, 0, 0, null);
    // Raster 1 has two blocks and raster 2 has one; dropping raster 1's blocks leaves only raster
    // 2's.
    open(database, 1).dropAllRasterBlocks();
    assertEquals(List.of("2 0 0 0 0"), rows(database));
  }

  @Test
  void initRDTMakesARowPerBlockOfEveryLevel() throws Exception {
    StandinDatabase database = new StandinDatabase(12, 1);
    // 8 rows in blocks of 4, 6 columns in blocks of 2, 3 bands in blocks of 2, and level 1
    blocked(image(database, 1), 4, 2, 2).pyramidMaxLevel = 1;
    image(database, 2);
    open(database, 2).initRasterBlockJS(0, 0, 5, 5, null);
    open(database, 1).initRDT();
    open(database, 2).initRDT();
    List<String> rows = rows(database);
    // Level 0 has 2 row blocks (8 / 4), 3 column blocks (6 / 2) and 2 band blocks (3 bands in
    // blocks of 2), 12 in all; level 1 has 4 rows and 3 columns, giving 1 × 2 × 2 = 4; raster 2
    // adds 1. Raster 2's earlier block at row block 5, column block 5 no longer counts.
    assertEquals(2 * 3 * 2 + 1 * 2 * 2 + 1, rows.size(), rows.toString());
    // "1 0 1 1 2" is the last block at level 0; level 1 has only row block 0, so "1 1 0 1 0" must
    // be missing.
    assertTrue(rows.containsAll(List.of("1 0 1 1 2", "1 0 0 1 0", "1 1 1 0 1", "2 0 0 0 0")), rows.toString());
    assertFalse(rows.contains("1 1 0 1 0"), rows.toString());
    for (StandinDatabase.Block b : database.blocks()) assertEquals(0, b.blob.length());
  }

  @Test
  void generateBlockMBRMakesTheBlockMBRsValid() throws Exception {
    StandinDatabase database = new StandinDatabase(12, 1);
    blocked(image(database, 1), 4, 3, 3);
    JRaster raster = open(database, 1);
    raster.initRDT();
    // The block MBRs fail validation right after initRDT and pass only after generateBlockMBR.
    assertFalse(raster.validateBlockMBR());
    raster.generateBlockMBR();
    assertTrue(raster.validateBlockMBR());
  }

  @Test
  void setBitmapMaskFromAnotherRaster() throws Exception {
    StandinDatabase database = new StandinDatabase(12, 1);
    image(database, 1);
    // Raster 7 is a 1BIT raster of 8 by 6 cells with 1 on the diagonal, and it serves as the mask
    // source.
    database.addRaster("SCOTT", "MASKS", "MASK", "RDT_2", 7, "1BIT", 8, 6, 1).fill((b, r, c) -> r == c ? 1 : 0);
    JGeoRaster mask = new JGeoRaster(database.connect(), "SCOTT", "MASKS", "MASK", "RDT_2", new NUMBER(7));
    JRaster raster = open(database, 1);
    raster.setBitmapMask(1, mask, "TRUE");
    assertEquals(1, raster.getBitmapMaskValue(1, 0, 2, 2));
    assertEquals(0, raster.getBitmapMaskValue(1, 0, 2, 3));
    // Rows 0 to 1 and columns 0 to 1 as 8BIT_U: 1 on the diagonal, 0 elsewhere.
    assertArrayEquals(new byte[] {1, 0, 0, 1}, raster.getBitmapMaskSubset(0, 0, 0, 1, 1, 1, "8BIT_U", "NONE", new long[4]));
  }
}
