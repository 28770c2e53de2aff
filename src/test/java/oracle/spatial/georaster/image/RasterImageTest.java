/*
 * Checks that RasterImage turns raw cell bytes or a Blob into a RenderedImage whose samples and
 * colors match expectations, given a row count, column count, band count, cell depth and
 * interleaving. The static helpers build big-endian cell bytes (cells) and packed cells under 8
 * bits (packed). The image helper configures a RasterImage with colormap, grayscale and nodata
 * settings before calling getRenderedImage(false). The tests cover every depth and interleaving,
 * default gray ramps, colormaps and grayscales, nodata values, ranges and transparency, the five
 * image processing methods, and bad arguments that must raise GeoRasterException. Each test builds
 * its own RasterImage, so tests share no state.
 */
package oracle.spatial.georaster.image;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.image.BufferedImage;
import java.awt.image.Raster;
import java.awt.image.RenderedImage;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Arrays;
import java.util.List;
import java.util.Vector;

import javax.media.jai.TiledImage;
import javax.sql.rowset.serial.SerialBlob;

import org.junit.jupiter.api.Test;

import oracle.spatial.georaster.GeoRasterException;
import oracle.spatial.georaster.GeorColormap;
import oracle.spatial.georaster.GeorColormapEntry;
import oracle.spatial.georaster.GeorGrayscale;
import oracle.spatial.georaster.GeorGrayscaleEntry;
import oracle.spatial.georaster.GeorHistogram;
import oracle.spatial.georaster.GeorHistogramEntry;

class RasterImageTest {
  /**
   * Depth names as RasterImage takes them; cells picks its write width from the leading digits,
   * and names containing "_S" get negative test values in everyCellDepthInterleavingAndBandCount.
   */
  static final String[] DEPTHS =
    {"8BIT_U", "8BIT_S", "16BIT_U", "16BIT_S", "32BIT_U", "32BIT_S", "32BIT_REAL", "64BIT_REAL"};

  /** The cells as big-endian values of the cell depth. */
  static byte[] cells(String depth, double... values) throws IOException {
    // DataOutputStream writes big-endian, so a 16 bit cell of 300 becomes the bytes 0x01 0x2C.
    ByteArrayOutputStream bytes = new ByteArrayOutputStream();
    DataOutputStream out = new DataOutputStream(bytes);
    // The 32BIT_REAL check must come before startsWith("32"). 32 bit integers pass through long,
    // so 4294967295.0 is written as the bit pattern of -1 rather than clamping to
    // Integer.MAX_VALUE, as a direct int cast would. 64BIT_REAL is the fall-through.
    for (double v : values) {
      if (depth.startsWith("8")) out.writeByte((int)v);
      else if (depth.startsWith("16")) out.writeShort((int)v);
      else if (depth.equals("32BIT_REAL")) out.writeFloat((float)v);
      else if (depth.startsWith("32")) out.writeInt((int)(long)v);
      else out.writeDouble(v);
    }
    return bytes.toByteArray();
  }

  /** Cells of 1, 2 or 4 bits, packed high bit first and continuing across rows. */
  static byte[] packed(int bits, int... values) {
    // Rounds up to whole bytes: ten 2 bit cells need (20 + 7) / 8 = 3 bytes.
    byte[] data = new byte[(values.length * bits + 7) / 8];
    for (int i = 0; i < values.length; i++) {
      // Cell i starts at bit i * bits, in byte i * bits / 8, shifted so the high bit comes first.
      // For 2 bits and i = 1 the shift is 8 - 2 - 2 = 4, so a value of 1 sets 0b00010000 in byte
      // 0.
      data[i * bits / 8] |= values[i] << (8 - bits - i * bits % 8);
    }
    return data;
  }

  static RenderedImage image(byte[] data, int rows, int cols, int bands, String depth,
    String interleaving, Object... settings) throws Exception {
    // Settings are applied by their type, and any other object is ignored, so one varargs list can
    // carry colormaps, grayscales and nodata mappings in any order.
    RasterImage raster = new RasterImage(data, rows, cols, bands, depth, interleaving);
    Vector<GeoRasterImage.NodataMapping> mappings = new Vector<>();
    for (Object setting : settings) {
      if (setting instanceof GeorColormap) raster.setColormap((GeorColormap)setting);
      if (setting instanceof GeorGrayscale) raster.setGrayscale((GeorGrayscale)setting);
      if (setting instanceof GeoRasterImage.NodataMapping) mappings.add((GeoRasterImage.NodataMapping)setting);
    }
    // Called even with an empty vector, so every image built here has gone through
    // setNodataMappings.
    raster.setNodataMappings(mappings);
    return raster.getRenderedImage(false);
  }

  static GeoRasterImage.NodataMapping value(double value, Number newValue, boolean transparent) {
    // A single-value mapping, passing false and using the value as both ends; callers pass a null
    // new value when they only want transparency.
    return new GeoRasterImage.NodataMapping(false, value, value, newValue, transparent);
  }

  static double[] samples(RenderedImage image, int band) {
    Raster data = image.getData();
    // A null array lets getSamples allocate one; the samples come row by row over the whole image.
    return data.getSamples(0, 0, data.getWidth(), data.getHeight(), band, (double[])null);
  }

  static GeorColormap colormap(GeorColormapEntry... entries) {
    GeorColormap colormap = new GeorColormap();
    colormap.setColormapEntries(entries);
    return colormap;
  }

  static GeorGrayscale grayscale(GeorGrayscaleEntry... entries) {
    GeorGrayscale grayscale = new GeorGrayscale();
    grayscale.setGrayscale(entries);
    return grayscale;
  }

  @Test
  void cellsUnder8BitsAtAnyWidthGetTheDefaultGrayRamp() throws Exception {
    for (int bits : new int[] {1, 2, 4}) {
      for (int cols : new int[] {3, 8, 10}) {
        for (boolean preferColor : new boolean[] {false, true}) {
          int[] values = new int[2 * cols];
          // Values cycle through every level of the depth; for 2 bits they run 1, 0, 3, 2, 1, and
          // so on. Widths of 3 and 10 make rows end mid-byte.
          for (int i = 0; i < values.length; i++) values[i] = (i * 7 + 1) % (1 << bits);
          RenderedImage image = new RasterImage(packed(bits, values), 2, cols, 1, bits + "BIT", "BSQ")
            .getRenderedImage(preferColor);
          BufferedImage bi = (BufferedImage)image;
          for (int i = 0; i < values.length; i++) {
            assertEquals(values[i], bi.getRaster().getSample(i % cols, i / cols, 0));
            // The default ramp spreads the levels over 0 to 255, so a 2 bit value of 2 is expected
            // as 2 * 255 / 3 = 170, for both preferColor settings.
            assertEquals(values[i] * 255 / ((1 << bits) - 1), bi.getRGB(i % cols, i / cols) & 0xff);
          }
        }
      }
    }
  }

  @Test
  void everyCellDepthInterleavingAndBandCount() throws Exception {
    int rows = 2, cols = 3;
    for (String depth : DEPTHS) {
      for (String interleaving : new String[] {"BIP", "BIL", "BSQ"}) {
        for (int bands = 1; bands <= 4; bands++) {
          double[] values = new double[rows * cols * bands];
          int n = 0;
          // Each value encodes its storage position a * 40 + b * 10 + c, with the loops nested in
          // storage order: band, row, column for BSQ; row, band, column for BIL; row, column, band
          // for BIP. Signed depths subtract 50 so that negatives occur.
          for (int a = 0; a < (interleaving.equals("BSQ") ? bands : rows); a++)
            for (int b = 0; b < (interleaving.equals("BIP") ? cols : interleaving.equals("BIL") ? bands : rows); b++)
              for (int c = 0; c < (interleaving.equals("BIP") ? bands : cols); c++)
                values[n++] = a * 40 + b * 10 + c - (depth.contains("_S") ? 50 : 0);
          RenderedImage image = image(cells(depth, values), rows, cols, bands, depth, interleaving);
          // More than 3 bands is expected to come back as a TiledImage, and 1 to 3 bands as
          // something else.
          assertEquals(bands > 3, image instanceof TiledImage, depth + interleaving + bands);
          for (int r = 0; r < rows; r++) {
            for (int c = 0; c < cols; c++) {
              for (int b = 0; b < bands; b++) {
                // Maps (row, column, band) back to the storage index. For BIL with 2 bands and 3
                // columns, row 1, band 0 and column 2 give (1 * 2 + 0) * 3 + 2 = 8.
                int at = interleaving.equals("BSQ") ? (b * rows + r) * cols + c
                  : interleaving.equals("BIL") ? (r * bands + b) * cols + c : (r * cols + c) * bands + b;
                double sample = image.getData().getSampleDouble(c, r, b);
                // 8BIT_S samples are compared through a byte cast, so a sample read back as 206
                // matches the stored -50.
                assertEquals(values[at], depth.equals("8BIT_S") ? (byte)sample : sample, depth + interleaving + bands);
              }
            }
          }
        }
      }
    }
  }

  @Test
  void multibandDataUnder8BitsTakesOneBytePerSampleInATiledImage() throws Exception {
    // BIP pixels (1,0), (1,1) and (0,0) are stored one byte per sample, not packed, so band 1
    // reads 0 at column 0 and 1 at column 1.
    RenderedImage image = image(new byte[] {1, 0, 1, 1, 0, 0}, 1, 3, 2, "1BIT", "BIP");
    assertTrue(image instanceof TiledImage);
    assertEquals(0, image.getData().getSample(0, 0, 1));
    assertEquals(1, image.getData().getSample(1, 0, 1));
  }

  @Test
  void blobGivesTheSameImageAsTheArray() throws Exception {
    // 50 rows * 100 columns * 3 bands = 15000 bytes, each holding its index mod 256.
    byte[] data = new byte[3 * 5000];
    for (int i = 0; i < data.length; i++) data[i] = (byte)i;
    RenderedImage image = new RasterImage(new SerialBlob(data), 50, 100, 3, "8BIT_U", "BIP")
      .getRenderedImage(false);
    // BIP index (0 * 100 + 85) * 3 + 0 = 255. The last sample below has index 14999, which is 151
    // as a byte.
    assertEquals(255, image.getData().getSample(85, 0, 0));
    assertEquals(data[data.length - 1] & 0xff, image.getData().getSample(99, 49, 2));
  }

  @Test
  void colormapsColorCellsIncludingRealAndLargeMaps() throws Exception {
    GeorColormap twoColors = colormap(new GeorColormapEntry(2, 255, 0, 0, null),
      new GeorColormapEntry(5, 0, 0, 255, 128));
    // A null alpha comes back opaque. Cell 0, below the first entry, takes the first entry's red;
    // cell 4, between the entries, takes red from the entry at 2; cell 200, above the last entry,
    // takes the half-transparent blue.
    BufferedImage bi = (BufferedImage)image(new byte[] {0, 4, 5, (byte)200}, 1, 4, 1, "8BIT_U", "BSQ", twoColors);
    assertEquals(0xffff0000, bi.getRGB(0, 0));
    assertEquals(0xffff0000, bi.getRGB(1, 0));
    assertEquals(0x800000ff, bi.getRGB(2, 0));
    assertEquals(0x800000ff, bi.getRGB(3, 0));

    GeorColormap threeColors = colormap(new GeorColormapEntry(1.5, 255, 0, 0, null),
      new GeorColormapEntry(2.5, 0, 255, 0, null), new GeorColormapEntry(3.5, 0, 0, 255, null));
    // With real cells, 1 lies below the first entry and is expected red, 2 green, 3.5 exactly on
    // the blue entry, and 9, above the last entry, blue.
    bi = (BufferedImage)image(cells("64BIT_REAL", 1, 2, 3.5, 9), 1, 4, 1, "64BIT_REAL", "BSQ", threeColors);
    assertEquals(0xffff0000, bi.getRGB(0, 0));
    assertEquals(0xff00ff00, bi.getRGB(1, 0));
    assertEquals(0xff0000ff, bi.getRGB(2, 0));
    assertEquals(0xff0000ff, bi.getRGB(3, 0));
    // signed cells and entries below zero
    GeorColormap signed = colormap(new GeorColormapEntry(-10, 255, 0, 0, null),
      new GeorColormapEntry(0, 0, 255, 0, null), new GeorColormapEntry(10, 0, 0, 255, null));
    // Expected: -20 below the first entry gives red, -5 takes red from the entry at -10, 3 takes
    // green from the entry at 0, and 10 gives blue.
    bi = (BufferedImage)image(cells("16BIT_S", -20, -5, 3, 10), 1, 4, 1, "16BIT_S", "BSQ", signed);
    assertEquals("[ffff0000, ffff0000, ff00ff00, ff0000ff]", Arrays.toString(Arrays.stream(bi.getRGB(0, 0, 4, 1, null, 0, 4))
      .mapToObj(Integer::toHexString).toArray()));

    // 32BIT_U cells of 2^31 and above find their entries among more than 255
    GeorColormapEntry[] entries = new GeorColormapEntry[300];
    // The entries lie at 2^31 + 10i with red i % 256. So 2^31 + 50 expects red 5 from entry 5, and
    // 2^31 + 2900 expects entry 290, whose red is 34.
    for (int i = 0; i < entries.length; i++) entries[i] = new GeorColormapEntry(2147483648.0 + 10 * i, i % 256, 0, 0, null);
    bi = (BufferedImage)image(cells("32BIT_U", 2147483648.0 + 50, 2147483648.0 + 2900), 1, 2, 1, "32BIT_U", "BSQ",
      colormap(entries));
    assertEquals(5, bi.getRGB(0, 0) >> 16 & 0xff);
    assertEquals(290 % 256, bi.getRGB(1, 0) >> 16 & 0xff);
  }

  @Test
  void grayscalesGrayCellsIncludingLargeSignedMaps() throws Exception {
    GeorGrayscale ramp = grayscale(new GeorGrayscaleEntry(0, 0), new GeorGrayscaleEntry(1000, 128),
      new GeorGrayscaleEntry(60000, 255));
    // Expected gray values: 500 takes 0 from the entry at 0, with no blend toward 128; 1000
    // matches exactly; 65535, above the last entry, takes 255.
    BufferedImage bi = (BufferedImage)image(cells("16BIT_U", 500, 1000, 65535), 1, 3, 1, "16BIT_U", "BSQ", ramp);
    assertEquals(0, bi.getRGB(0, 0) & 0xff);
    assertEquals(128, bi.getRGB(1, 0) & 0xff);
    assertEquals(255, bi.getRGB(2, 0) & 0xff);

    // 32 bit cells hold entry positions, also for negative values and more than 255 entries
    GeorGrayscaleEntry[] entries = new GeorGrayscaleEntry[300];
    // Entry i has the value i - 1000 and gray i % 256. So -1000 expects 0, -990 expects 10, and
    // -720 expects entry 280, whose gray is 24.
    for (int i = 0; i < entries.length; i++) entries[i] = new GeorGrayscaleEntry(i - 1000, i % 256);
    bi = (BufferedImage)image(cells("32BIT_S", -1000, -990, -720), 1, 3, 1, "32BIT_S", "BSQ", grayscale(entries));
    assertEquals(0, bi.getRGB(0, 0) & 0xff);
    assertEquals(10, bi.getRGB(1, 0) & 0xff);
    assertEquals(280 % 256, bi.getRGB(2, 0) & 0xff);
    // Signed bytes: -128, below the first entry, gets 10; -1, between the entries, gets 10; 60,
    // above the last entry, gets 200.
    bi = (BufferedImage)image(new byte[] {-128, -1, 60}, 1, 3, 1, "8BIT_S", "BSQ",
      grayscale(new GeorGrayscaleEntry(-100, 10), new GeorGrayscaleEntry(50, 200)));
    assertEquals(10, bi.getRGB(0, 0) & 0xff);
    assertEquals(10, bi.getRGB(1, 0) & 0xff);
    assertEquals(200, bi.getRGB(2, 0) & 0xff);
    GeorGrayscale few = grayscale(new GeorGrayscaleEntry(-5, 40), new GeorGrayscaleEntry(7.5, 90));
    bi = (BufferedImage)image(cells("32BIT_REAL", -5, 7.5), 1, 2, 1, "32BIT_REAL", "BSQ", few);
    assertEquals(40, bi.getRGB(0, 0) & 0xff);
    assertEquals(90, bi.getRGB(1, 0) & 0xff);
  }

  @Test
  void nodataValuesAndRangesTakeNewValues() throws Exception {
    RenderedImage image = image(cells("16BIT_U", 5, 10, 19, 20), 1, 4, 1, "16BIT_U", "BSQ",
      value(5, 100, false), new GeoRasterImage.NodataMapping(true, 10, 20, 200, false));
    assertEquals("[100.0, 200.0, 200.0, 20.0]", Arrays.toString(samples(image, 0)));
    // new values keep their double precision
    image = image(cells("64BIT_REAL", 1, 2), 1, 2, 1, "64BIT_REAL", "BSQ", value(1, 0.1, false));
    assertEquals(0.1, samples(image, 0)[0]);
    // 123456789 is above 2^24, so it would not survive a trip through float; the test expects it
    // exact.
    image = image(cells("32BIT_S", 1), 1, 1, 1, "32BIT_S", "BSQ", value(1, 123456789, false));
    assertEquals(123456789, samples(image, 0)[0]);
  }

  @Test
  void transparentNodataClearsTheAlphaBandAndOtherPixelsStayOpaque() throws Exception {
    // Pixels are (7,0) and (9,0), and band 1 is treated as alpha. The pixel whose band 0 is 7 gets
    // alpha 0, and the other pixel's stored alpha of 0 is expected to become 255.
    BufferedImage bi = (BufferedImage)image(new byte[] {7, 0, 9, 0}, 1, 2, 2, "8BIT_U", "BIP",
      value(7, null, true));
    assertEquals(0, bi.getRaster().getSample(0, 0, 1));
    assertEquals(255, bi.getRaster().getSample(1, 0, 1));
    assertEquals(255, bi.getRGB(1, 0) >>> 24);
    // Four 16 bit bands per pixel: (1,2,3,0) and (4,5,6,0). The mapped value 2 appears in band 1
    // of the first pixel, which goes transparent. The second pixel's alpha is expected at 65535,
    // the 16 bit maximum, and its band 1 keeps 5.
    RenderedImage image = image(cells("16BIT_U", 1, 2, 3, 0, 4, 5, 6, 0), 1, 2, 4, "16BIT_U", "BIP",
      value(2, null, true));
    assertEquals(0, image.getData().getSample(0, 0, 3));
    assertEquals(65535, image.getData().getSample(1, 0, 3));
    assertEquals(5, image.getData().getSample(1, 0, 1));
    // For 16BIT_S the opaque alpha is 32767, the largest signed 16 bit value.
    image = image(cells("16BIT_S", 1, 0, 2, 0), 1, 2, 2, "16BIT_S", "BIP", value(1, null, true));
    assertEquals(32767, image.getData().getSample(1, 0, 1));
    // without a transparent mapping the alpha band is not remapped
    image = image(new byte[] {(byte)255, (byte)255}, 1, 1, 2, "8BIT_U", "BIP", value(255, 0, false));
    assertEquals(0, image.getData().getSample(0, 0, 0));
    assertEquals(255, image.getData().getSample(0, 0, 1));
  }

  @Test
  void nodataOnCellsUnder8BitsAtWholeByteWidths() throws Exception {
    // Four 2 bit cells fill one byte. Both 3s become 0.
    RenderedImage image = image(packed(2, 3, 1, 2, 3), 1, 4, 1, "2BIT", "BSQ", value(3, 0, false));
    assertEquals("[0.0, 1.0, 2.0, 0.0]", Arrays.toString(samples(image, 0)));
    // Twelve bits over two bytes. 15 and 8 fall in the range from 8 and become 1, while 3 stays.
    image = image(packed(4, 15, 8, 3), 1, 3, 1, "4BIT", "BSQ",
      new GeoRasterImage.NodataMapping(true, 8, 16, 1, false));
    assertEquals("[1.0, 1.0, 3.0]", Arrays.toString(samples(image, 0)));
    image = image(packed(4, 15, 8), 1, 2, 1, "4BIT", "BSQ", value(15, 2, false));
    assertEquals("[2.0, 8.0]", Arrays.toString(samples(image, 0)));
    // One byte of 1 bit cells. Each 0 becomes 1, so all eight samples sum to 8.
    image = image(packed(1, 0, 1, 0, 0, 1, 1, 0, 0), 1, 8, 1, "1BIT", "BSQ", value(0, 1, false));
    assertEquals(8, Arrays.stream(samples(image, 0)).sum());
  }

  @Test
  void signedCellsRoundProperlyAndUnsignedKeepTheirValue() throws Exception {
    BufferedImage bi = (BufferedImage)image(new byte[] {-3, 4}, 1, 2, 1, "8BIT_S", "BSQ", value(4, 5, false));
    // A buffer size of 2 for two cells shows one byte per 8BIT_S cell.
    assertEquals(2, bi.getRaster().getDataBuffer().getSize());
    assertEquals(-3, (byte)bi.getRaster().getSample(0, 0, 0));
    assertEquals(5, bi.getRaster().getSample(1, 0, 0));
    RenderedImage image = image(cells("16BIT_S", -32768, -3, 4), 1, 3, 1, "16BIT_S", "BSQ", value(4, 5, false));
    assertEquals("[-32768.0, -3.0, 5.0]", Arrays.toString(samples(image, 0)));
    image = image(cells("32BIT_U", 4294967295.0, 4), 1, 2, 1, "32BIT_U", "BSQ", value(4, 5, false));
    // getSample gives the int -1 for the maximum unsigned 32 bit value; masking with 0xffffffffL
    // recovers 4294967295.
    assertEquals(4294967295L, image.getData().getSample(0, 0, 0) & 0xffffffffL);
  }

  @Test
  void imageProcessingMethodsStretchTheColorBands() throws Exception {
    // min 0 and max 51 stretch by 5; mean 20 and std 10 put 20 at 128 and step 6.4 per unit
    byte[] data = {0, 5, 10, 50, 51, 20};
    // Rows are methods 1 to 5. Methods 1 and 2 multiply by 5, with 51 * 5 = 255. Method 4 caps 128
    // + 30 * 6.4 at 255. Method 5 is expected to map 0 to 128 and everything else to 255.
    int[][] expected = {{0, 25, 50, 250, 255, 100}, {0, 25, 50, 250, 255, 100}, {0, 100, 119, 251, 255, 139},
      {0, 32, 64, 255, 255, 128}, {128, 255, 255, 255, 255, 255}};
    GeorHistogram histogram = new GeorHistogram();
    histogram.setValueAndCount(new GeorHistogramEntry[] {new GeorHistogramEntry(0, 256), new GeorHistogramEntry(51, 256)});
    for (int method = 1; method <= 5; method++) {
      // A fresh RasterImage per method, so that no earlier setImageProcessing call carries over.
      RasterImage raster = new RasterImage(data, 1, 2, 3, "8BIT_U", "BIP");
      for (String band : new String[] {"red", "green", "blue"}) raster.setBandStatistics(band, 0, 51, 10, 20, histogram);
      raster.setImageProcessing(method);
      Raster pixels = raster.getRenderedImage(false).getData();
      for (int i = 0; i < data.length; i++) {
        // BIP with one row: data index i is column i / 3 and band i % 3, so pixels are (0,5,10)
        // and (50,51,20).
        assertEquals(expected[method - 1][i], pixels.getSample(i / 3, 0, i % 3), "method " + method + " cell " + i);
      }
    }
    // a histogram of fewer than 256 counts equalizes the same way
    histogram.setValueAndCount(new GeorHistogramEntry[] {new GeorHistogramEntry(0, 50), new GeorHistogramEntry(51, 50)});
    RasterImage raster = new RasterImage(data, 1, 2, 3, "8BIT_U", "BIP");
    for (String band : new String[] {"red", "green", "blue"}) raster.setBandStatistics(band, 0, 51, 10, 20, histogram);
    raster.setImageProcessing(5);
    assertEquals(Arrays.toString(expected[4]), Arrays.toString(raster.getRenderedImage(false).getData().getPixels(0, 0, 2, 1, (int[])null)));
  }

  @Test
  void imageProcessingWithNodataProcessesEachOtherBandOnce() throws Exception {
    // Pixels are (0,50,50) and (77,50,0). Method 1 multiplies by 5, so each 50 becomes 250 and not
    // 250 again multiplied and capped. The value 77 is expected to stay 77, where scaling would
    // have given 255.
    RasterImage raster = new RasterImage(new byte[] {0, 50, 50, 77, 50, 0}, 1, 2, 3, "8BIT_U", "BIP");
    for (String band : new String[] {"red", "green", "blue"}) raster.setBandStatistics(band, 0, 51, 10, 20, null);
    Vector<GeoRasterImage.NodataMapping> mappings = new Vector<>();
    mappings.add(value(0, 0, false));
    mappings.add(value(77, 77, false));
    raster.setNodataMappings(mappings);
    raster.setImageProcessing(1);
    Raster pixels = raster.getRenderedImage(false).getData();
    assertEquals("[0, 250, 250, 77, 250, 0]",
      Arrays.toString(pixels.getPixels(0, 0, 2, 1, (int[])null)));
  }

  @Test
  void mistakesGiveGeoRasterException() throws Exception {
    // Empty or null data, zero rows, zero bands and negative columns all throw from the
    // constructor itself.
    assertThrows(GeoRasterException.class, () -> new RasterImage(new byte[0], 1, 1, 1, "8BIT_U", "BSQ"));
    assertThrows(GeoRasterException.class, () -> new RasterImage((byte[])null, 1, 1, 1, "8BIT_U", "BSQ"));
    assertThrows(GeoRasterException.class, () -> new RasterImage(new byte[1], 0, 1, 1, "8BIT_U", "BSQ"));
    assertThrows(GeoRasterException.class, () -> new RasterImage(new byte[1], 1, 1, 0, "8BIT_U", "BSQ"));
    assertThrows(GeoRasterException.class, () -> new RasterImage(new SerialBlob(new byte[1]), 1, -1, 1, "8BIT_U", "BSQ"));
    RasterImage raster = new RasterImage(new byte[1], 1, 1, 1, "8BIT_U", "BSQ");
    // Only 6 and -1 are checked as out-of-range methods.
    assertThrows(GeoRasterException.class, () -> raster.setImageProcessing(6));
    assertThrows(GeoRasterException.class, () -> raster.setImageProcessing(-1));
    GeoRasterException e = assertThrows(GeoRasterException.class,
      () -> new RasterImage(new byte[1], 1, 1, 1, "12BIT", "BSQ").getRenderedImage(false));
    assertTrue(e.getMessage().startsWith("-13467"));
    assertThrows(GeoRasterException.class,
      () -> new RasterImage(new byte[3], 1, 1, 3, "8BIT_U", "XYZ").getRenderedImage(false));
    RasterImage bsq = new RasterImage(new byte[2], 1, 1, 2, "8BIT_U", "BSQ");
    // BSQ data with two bands rejects a non-transparent single-value mapping.
    assertThrows(GeoRasterException.class, () -> bsq.setNodataMappings(new Vector<>(List.of(value(1, 2, false)))));
    assertFalse(bsq.getNodataMappings().isEmpty());
  }
}
