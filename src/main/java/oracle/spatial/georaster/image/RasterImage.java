package oracle.spatial.georaster.image;

import java.awt.Point;
import java.awt.Transparency;
import java.awt.color.ColorSpace;
import java.awt.image.BufferedImage;
import java.awt.image.ColorModel;
import java.awt.image.ComponentColorModel;
import java.awt.image.DataBuffer;
import java.awt.image.DataBufferByte;
import java.awt.image.DataBufferDouble;
import java.awt.image.DataBufferFloat;
import java.awt.image.DataBufferInt;
import java.awt.image.DataBufferShort;
import java.awt.image.DataBufferUShort;
import java.awt.image.IndexColorModel;
import java.awt.image.MultiPixelPackedSampleModel;
import java.awt.image.PixelInterleavedSampleModel;
import java.awt.image.Raster;
import java.awt.image.RenderedImage;
import java.awt.image.SampleModel;
import java.awt.image.WritableRaster;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.sql.Blob;
import java.sql.SQLException;
import java.util.Vector;

import javax.media.jai.ComponentSampleModelJAI;
import javax.media.jai.TiledImage;

import oracle.spatial.georaster.GeoRasterException;
import oracle.spatial.georaster.GeorColormap;
import oracle.spatial.georaster.GeorColormapEntry;
import oracle.spatial.georaster.GeorGrayscale;
import oracle.spatial.georaster.GeorGrayscaleEntry;
import oracle.spatial.georaster.GeorHistogram;
import oracle.spatial.georaster.GeorHistogramEntry;

/**
 * This Class builds objects that describe a raster object with the properties
 * explained below.
 * 
 * <p>
 * These objects can return a <code>java.awt.image.RenderedImage</code>, either a
 * <code>java.awt.image.BufferedImage</code> or a
 * <code>javax.media.jai.TiledImage</code>.
 * </p>
 * <p>
 * Two constructors are defined for a raster object.
 * </p>
 * <p>
 * The first is the constructor with a <code>byte</code> array and specific
 * parameters: the number of rows, columns and bands, the cell depth, and the
 * interleaving string.
 * </p>
 * <p>
 * The second is the constructor with <code>java.sql.Blob</code> (this
 * <code>Blob</code> contains the data array) and specific parameters: the
 * number of rows, columns and bands, the cell depth, and the interleaving string.
 */
public class RasterImage {
  private byte [] m_data;
  private long m_height;
  private long m_width;
  private long m_nbands;
  private String m_cellDepth;
  private String m_interleaving;
  
  // colormap or grayscale object
  private GeorColormap m_colormap = null;
  private GeorGrayscale m_grayscale = null;
  
  // Nodata mappings
  private Vector m_nodataMapping = new Vector();
 
  // Image Processing method
  private int m_IPMethod = 0;
  
  /**
   * Read size for the Blob constructor.
   */
  private static final int CHUNKSIZE = 4096;
  
  // Internal class to hold the image statistics used in Image Processing
  class Statistics {
    /**
     * The lookup table maps a stretched value from 0 to 255 to its equalized level.
     */
    private double m_min;
    private double m_max;
    private double m_std;
    private double m_mean;
    private GeorHistogram m_histogram;
    private int[] m_lookupTable = new int[256];
    private double m_stretchFactor;
    private double m_stdFactor;
  }
  /**
   * Indexes 0, 1 and 2 hold red, green and blue, filled by setBandStatistics. A band that was
   * never set stays null.
   */
  private Statistics[] m_stats = new Statistics[3];
  
  // Debug message flag
  private static boolean s_debug = false;
  
  /**
   * A RasterImage object is constructed using a raster data array and the raster
   * information (row, column, band count, cell depth, and interleaving).
   * @param RawData the byte[] of a raster data
   * @param p_Height the height as number of rows in the raster
   * @param p_Width the width as number of columns in the raster
   * @param p_NBands the number of bands in the raster
   * @param p_CellDepth a String representing he raster cell depth
   * @param p_Interleaving a String representing the raster interleaving
   */
  public RasterImage(
    byte[] RawData, long p_Height, long p_Width, long p_NBands,
    String p_CellDepth, String p_Interleaving
  ) throws GeoRasterException {
    if (s_debug) System.out.println("RasterImage constructor: data length: "+
      RawData.length);
    if (s_debug) System.out.println("RasterImage constructor: height: " +
      p_Height + "  width: " + p_Width + "  nbands: " + p_NBands);
    // The array is kept, not copied. Its length is not checked against the rows, columns, bands
    // and cell depth.
    if (RawData == null || RawData.length == 0 ) 
      throw new GeoRasterException(
        "Input Data is null or zero length");
    if ( p_Width <= 0 || p_Height <= 0 ) 
      throw new GeoRasterException(
            "Invalid width or height");
    if ( p_NBands <= 0 ) 
      throw new GeoRasterException(
            "Invalid number of bands");
     
    m_data = RawData;
    m_height = p_Height;
    m_width = p_Width;
    m_nbands = p_NBands;
    m_cellDepth = p_CellDepth;
    m_interleaving = p_Interleaving;
    
    // set colormap and grayscale objects to null
    m_colormap = null;
    m_grayscale = null;
  }

  /**
   * A RasterImage object is constructed using a raster data blob and the raster
   * information (row, column, band count, cell depth, and interleaving).
   * @param RawData the Blob object of a raster data
   * @param p_Height the height as number of rows in the raster
   * @param p_Width the width as number of columns in the raster
   * @param p_NBands the number of bands in the raster
   * @param p_CellDepth a String representing he raster cell depth
   * @param p_Interleaving a String representing the raster interleaving
   */
  public RasterImage(
    Blob RawData, long p_Height, long p_Width, long p_NBands, String p_CellDepth,
    String p_Interleaving
  ) throws GeoRasterException, IOException, SQLException {
  
    if ( RawData == null ) 
      throw new GeoRasterException("Input Blob is null");
    if ( p_Width <= 0 || p_Height <= 0 ) 
      throw new GeoRasterException(
            "Invalid width or height");
    if ( p_NBands <= 0 ) 
      throw new GeoRasterException(
            "Invalid number of bands");

    // The whole Blob is read into memory in CHUNKSIZE pieces until read returns -1 at the end. The
    // dimensions are not checked against its length.
    InputStream in = RawData.getBinaryStream();
    ByteArrayOutputStream out = new ByteArrayOutputStream();
   
    // Loop to read the blob data in chunks of CHUNKSIZE bytes
    int iread = CHUNKSIZE;
    byte[] temp = new byte[CHUNKSIZE];
    try (in) {
    while (iread > 0) {
      iread = in.read(temp, 0, CHUNKSIZE);
      if (iread > 0)
        out.write(temp, 0, iread);
    }
    }
    // Convert to byte[]
    m_data = out.toByteArray();     

    m_height = p_Height;
    m_width = p_Width;
    m_nbands = p_NBands;
    m_cellDepth = p_CellDepth;
    m_interleaving = p_Interleaving;
    
    // set colormap and grayscale objects to null
    m_colormap = null;
    m_grayscale = null;
  }

  /**
   * set colormap
   * @param p_colormap a GeorColormap
   */
  public void setColormap(GeorColormap p_colormap) {
    // Colormap and grayscale are exclusive: setting one clears the other. This also changes what
    // isTransparent and hasAlpha return.
    m_colormap = p_colormap;
    m_grayscale = null;
    return;
  }
  
  /**
   * get colormap
   */
  public GeorColormap getColormap() {
    return m_colormap;
  }
  
  /**
   * set grayscale
   * @param p_grayscale a GeorGrayscale
   */
  public void setGrayscale(GeorGrayscale p_grayscale) {
    m_grayscale = p_grayscale;
    m_colormap = null;
    return;
  }
  
  /**
   * get grayscale
   */
  public GeorGrayscale getGrayScale() {
    return m_grayscale;
  }
  
  /**
   * Does this image have alpha transparency
   */
  public boolean hasAlpha() {
    // 2 and 4 band images always count their last band as alpha. Transparent nodata mappings also
    // count, but only when there is no colormap or grayscale.
    if (m_nbands == 2 || m_nbands == 4 ||  isTransparent()) {
      return true;
    } else {
      return false;
    }
  }
  
  /**
   * set nodata mapping vector
   * @param p_nodataMapping a Vector of NodataMapping objects
   */
  public void setNodataMappings(Vector<GeoRasterImage.NodataMapping> p_nodataMapping) 
    throws GeoRasterException {
    // null clears the mappings. Otherwise the vector is kept, not copied, and only when its first
    // element is a NodataMapping; an empty vector leaves the previous mappings in place.
    if (p_nodataMapping == null) {
      m_nodataMapping = new Vector();
    } else
    if (p_nodataMapping.size() > 0 && 
        (p_nodataMapping.elementAt(0) instanceof GeoRasterImage.NodataMapping))
    {
      // The mappings are stored before the check below, so they remain set even when it throws.
      // isTransparent depends on the current colormap and grayscale, so the check reflects maps
      // set before this call.
      m_nodataMapping = p_nodataMapping;
    // Cannot have other than BIP nodata with transparency
      if (!"BIP".equals(m_interleaving) &&
         (isTransparent() || m_nbands == 2 || m_nbands == 4)) { 
        throw new GeoRasterException(
           "Only BIP interleaved data can have alpha channel"
           );
      }
    }
  }
  
  /**
   * get nodata mapping vector
   * @return Vector of NodataMapping objects
   */
  public Vector<GeoRasterImage.NodataMapping> getNodataMappings() {
    return m_nodataMapping;
  }

  /**
   * set Image Processing Method
   * @param p_IPMethod an int representing an Image Processing method
   * 0 - No image processing
   * 1, 2 - Linear normalization between min and max values
   * 3 - Alternative gray ramps between min and max values
   * 4 - Normalization based on standard deviation
   * 5 - Histogram equalization
   */
  public void setImageProcessing(int p_IPMethod) throws GeoRasterException{
    // Only 0 to 5 are accepted.
    if (p_IPMethod < 0 || p_IPMethod > 5)
      throw new GeoRasterException(
           "Invalid Image Processing Method"
           );
    m_IPMethod = p_IPMethod;
  }

  /**
   * set statistics for band
   * @param bandName String name of band to set
   * @param p_min a double for minimum value
   * @param p_max a double for maximum value
   * @param p_std a double for standard deviation
   * @param p_mean a double for mean
   * @param p_histogram a GeorHistogram object; can be null
   */
  public void setBandStatistics(String bandName, double p_min, double p_max, 
    double p_std, double p_mean, GeorHistogram p_histogram)
  {
    // The factors are computed once here, so the per-pixel methods only multiply. Band names other
    // than red, green and blue, in any case, are ignored and the new statistics are dropped.
    Statistics stats = new Statistics();
    stats.m_min = p_min;
    stats.m_max = p_max;
    stats.m_std = p_std;
    stats.m_mean = p_mean;
    stats.m_histogram = p_histogram;
    // Precalculate some values used by Image Processing methods
    if (p_max == p_min) stats.m_stretchFactor = 0;
    else stats.m_stretchFactor = 255/(p_max-p_min);
    if (p_std > 0) stats.m_stdFactor = 64/p_std;
    else stats.m_stdFactor = 0;
    // The lookup table is built only when a histogram is given; without one it keeps its 256
    // zeros.
    if (p_histogram != null) calculateLookupTable(stats);
    // Set the Statistics array for the correct band
    if (bandName.equalsIgnoreCase("red")) m_stats[0] = stats;
    else
    if (bandName.equalsIgnoreCase("green")) m_stats[1] = stats;
    else
    if (bandName.equalsIgnoreCase("blue")) m_stats[2] = stats;    
  }
  
  /**
   * Returns a RenderedImage object using a colormap or grayscale (if it exists).
   * If preferColor is true, single band images of less than 8 bits are built
   * with a packed single band sample model.
   * @return a RenderedImage
   * @throws GeoRasterException unexpected error
   */
  public RenderedImage getRenderedImage(boolean preferColor) 
        throws GeoRasterException, IOException {
    WritableRaster wRaster;
    ColorModel cm_model;
	
    // set the grayscale object for single band images of less than 8 bits
    if(getCellDepthBits() > 0 && getCellDepthBits() < 8 && m_nbands == 1 && 
       m_grayscale == null && m_colormap == null)
    {
      if (m_IPMethod != 0) {
        // With image processing, the cell depth of this object becomes 8BIT_U, so this call and
        // every later one treat the cells as 8 bit.
        m_cellDepth = "8BIT_U";
      } else {
        //Set the grayscale object used with this image
        int[] grayscale = null;
        // Evenly spaced gray levels from 0 to 255: one step of 255 for 1 bit, steps of 85 for 2
        // bits (255/3) and steps of 17 for 4 bits (255/15).
        switch (getCellDepthBits()) {
          case 1:
            grayscale = new int[]{0, 255};
            break;
          case 2:
            grayscale = new int[]{0, 85, 170, 255};
            break;
          case 4:
            grayscale =new int[]{0,17,34,51,68,85,102,119,136,153,170,187,204,
              221,238,255};
            break;
        }
        GeorGrayscaleEntry[] entry =
          new GeorGrayscaleEntry[grayscale.length];
        for(int i = 0; i < grayscale.length; i++) {
          entry[i] = new GeorGrayscaleEntry(i, grayscale[i]);
        }
        GeorGrayscale georGrayscale = new GeorGrayscale();
        georGrayscale.setGrayscale(entry);
        setGrayscale(georGrayscale);
      }
    }
    
    //----------------------Build Buffer--------------------------//
    //*****************************************************************
    //* buildDataBuffer
    //*    byte[]          -> DataBufferByte
    //*    short[]         -> DataBufferUShort, DataBufferShort
    //*    int[]           -> DataBufferInt
    //*    float[]         -> DataBufferFloat
    //*    double[]        -> DataBufferDouble
    //*****************************************************************
    DataBuffer db = buildDataBuffer(preferColor);
    // The data buffer type and the sample model's data type are chosen by separate switches and
    // must agree, and the sample model layout must fit the array from convertArrayType.
    if(db == null) throw new GeoRasterException("-13463;error constructing data buffer");
    //*****************************************
    //* Build SampleModel
    //*   Type: Pixel Interleaved,Component Interleaved,Bit Packed
    //*****************************************
    SampleModel sm = getSampleModel(preferColor);
    if(sm == null)throw new GeoRasterException(
          "-13463;error reconstructing sample model");
    wRaster = Raster.createWritableRaster(sm, db, new Point(0,0));
    // Use a TiledImage without color model for more than 3 bands or for
    // multiband data of less than 8 bits, otherwise use a BufferedImage
    if (m_nbands > 3 || (m_nbands > 1 && getCellDepthBits() < 8)) 
    {
      TiledImage ti = new TiledImage(0,
                                     0,
                                     (int) m_width,
                                     (int) m_height,
                                     0,
                                     0,
                                     sm,
                                     null);
      ti.setData(wRaster);
      if (s_debug) System.out.println("Returning tiled image: "+ti); 
      return ti;
    } else {
      // For MultiPixelPackedSampleModel (bilevel, 2 bit, or 4 bit) use an IndexColorModel
      cm_model = getColorModel();
      BufferedImage bi;
      // TYPE_BYTE_BINARY takes index color models of 2, 4 or 16 entries, which is what
      // getColorModel builds for 1, 2 and 4 bit cells. setData copies the raster into the image's
      // own raster.
      if ( sm instanceof MultiPixelPackedSampleModel && cm_model instanceof IndexColorModel) {
        bi = new BufferedImage((int)m_width, (int)m_height,
          BufferedImage.TYPE_BYTE_BINARY, (IndexColorModel)cm_model);
        bi.setData(wRaster);
      } else {
        // The raster is used directly, and the constructor throws IllegalArgumentException when it
        // does not fit the color model.
        bi = new BufferedImage(cm_model, wRaster, false, null);
      }
      if (s_debug) System.out.println("Returning raster image: "+bi); 
      return bi;
    }
  }
  
  /**
   * This method builds the image data buffer based on celldepth with
   * appropriate handling of signed data and colormap objects.
   * When Image Processing is turned on, the processed cell values are
   * stored as 8 bit bytes.
   */
  private DataBuffer buildDataBuffer(boolean preferColor) throws GeoRasterException, IOException {
    DataBuffer db = null;
    int celldepth = getCellDepthBits();
	
    // Convert the raw byte array to java array datatypes
    Object imageObj = convertArrayType(preferColor);    
	
    // With Image Processing, only 8 bit unsigned data is used
    // after the Image Processing method has been applied
    if (m_IPMethod != 0) {
      // Each value is narrowed to a byte. Results from 128 to 255 wrap to negative bytes, which
      // DataBufferByte reads back as unsigned.
      byte[] imageByte = null;
      double[] pixelobj;
      int[] pixiobj;
      short[] pixsobj;
      float[] pixfobj;      
      
      // Create an 8 bit buffer subtype
      switch (celldepth) {
        case 64:
          pixelobj = (double[])imageObj;
          imageByte = new byte[pixelobj.length];
          for (int i=0; i<pixelobj.length; i++) {
            imageByte[i] = (byte)pixelobj[i];
          }
          break;
        case 32:
          if (m_cellDepth.equals("32BIT_REAL")) {
            pixfobj = (float[])imageObj;
            imageByte = new byte[pixfobj.length];
            for (int i=0; i<pixfobj.length; i++) {
              imageByte[i] = (byte)pixfobj[i];
            }
          } else {
            pixiobj = (int[])imageObj;
            imageByte = new byte[pixiobj.length];
            for (int i=0; i<pixiobj.length; i++) {
              imageByte[i] = (byte)pixiobj[i];
            }
          }
          break;
        case 16:
          pixsobj = (short[])imageObj;
          imageByte = new byte[pixsobj.length];
          for (int i=0; i<pixsobj.length; i++) {
            imageByte[i] = (byte)pixsobj[i];
          }
          break;
        default:
          imageByte = (byte[])imageObj;
      }
      db = new DataBufferByte(imageByte, imageByte.length);
    } else {
      
      // Every cast below must match the array type convertArrayType made for this cell depth;
      // otherwise it throws ClassCastException.
      switch (celldepth) {
        case 1:
        case 2:
        case 4:
        case 8:
          if (m_cellDepth.equals("8BIT_S")) {
            db = new DataBufferByte((byte[])imageObj, 
              ((byte[])imageObj).length);
          } else {
            db = new DataBufferByte((byte[])imageObj, 
              ((byte[])imageObj).length);
          }
          break;
        case 16:
          if (m_cellDepth.equals("16BIT_U") || m_colormap != null || m_grayscale != null) {
            db = new DataBufferUShort((short[])imageObj,
              ((short[])imageObj).length);
          } else if (m_cellDepth.equals("16BIT_S")) {
            db = new DataBufferShort((short[])imageObj,
              ((short[])imageObj).length);
          }
          break;
        case 32:       
          // Mapped cells were turned into entry positions by convertArrayType, bytes for up to 255
          // entries and shorts beyond, so the buffer type follows the same test.
          if (m_colormap != null) {
          // This test will have to be changed to allow larger colormaps
            if (m_colormap.getColormapEntries().length>255) {
              db = new DataBufferUShort((short[])imageObj,
                ((short[])imageObj).length);
            } else {
              db = new DataBufferByte((byte[])imageObj,
                ((byte[])imageObj).length);
            }
          } else
          if (m_grayscale != null) {
          // This test will have to be changed to allow larger grayscales
            if (m_grayscale.getGrayscale().length>255) {
              db = new DataBufferUShort((short[])imageObj,
                ((short[])imageObj).length);
            } else {
              db = new DataBufferByte((byte[])imageObj,
                ((byte[])imageObj).length);
            }
          } else
          if (m_cellDepth.equals("32BIT_U")) {
            db = new DataBufferInt((int[])imageObj,
              ((int[])imageObj).length);
          } else if (m_cellDepth.equals("32BIT_S")) {
            db = new DataBufferInt((int[])imageObj,
              ((int[])imageObj).length);
          } else if (m_cellDepth.equals("32BIT_REAL")) {
            db = new DataBufferFloat((float[])imageObj,
              ((float[])imageObj).length);
          }
          break;
        case 64:
          if (m_colormap != null) {
          // This test will have to be changed to allow larger colormaps
            if (m_colormap.getColormapEntries().length>255) {
              db = new DataBufferUShort((short[])imageObj,
                ((short[])imageObj).length);
            } else {
              db = new DataBufferByte((byte[])imageObj,
                ((byte[])imageObj).length);
            }
          } else
          if (m_grayscale != null) {
          // This test will have to be changed to allow larger grayscales
            if (m_grayscale.getGrayscale().length>255) {
              db = new DataBufferUShort((short[])imageObj,
                ((short[])imageObj).length);
            } else {
              db = new DataBufferByte((byte[])imageObj,
                ((byte[])imageObj).length);
            }
          } else {
            db = new DataBufferDouble((double[])imageObj,
              ((double[])imageObj).length);
          }
          break;
        default:
            throw new GeoRasterException(
           "-13467; The celldepth \"" + m_cellDepth +
                 "\" is not supported for this " +
                 "operation.");
      }
    }
    return db;
  }
  
  /**
   * Converts the raw bytes to java arrays of the type matching the cell depth.
   * Packed 1, 2 and 4 bit rows are realigned to start on byte boundaries when
   * needed, and colormapped or grayscaled 32 and 64 bit images are converted
   * to colormap indexes.
   * Nodata mappings, transparency and image processing are applied through
   * the setTransNodataIpVal method.
   */
  private Object convertArrayType(boolean preferColor) throws IOException,
        GeoRasterException {
    boolean alphaCheck = false;
    Object imageObj = null; 
    double[] pixelsdata = new double[(int)m_nbands];
    int i;
    double dval;
    int pad, rowBytes;
    boolean recognizeTrans = false, changeNodatas = false;
    byte pixel1,pixel2,pixel3,pixel4;
    ByteArrayInputStream bais = new ByteArrayInputStream(m_data);
    DataInputStream dis = new DataInputStream(bais);
	
    alphaCheck = isTransparent();
    changeNodatas = nodataValueChange();
    if (changeNodatas || m_IPMethod != 0) {
      recognizeTrans = true;
    }
	
    switch (getCellDepthBits()) {
      case 1:
        {
          if (m_colormap == null && m_grayscale == null &&
              !(preferColor && m_nbands == 1)) {
            dis.close();
            bais.close();
            return m_data;
          }
          // change byte array rows so each row starts on a byte boundary
          rowBytes = (int)((m_width + 7)/8);
          pad = (int)(m_width % 8);
          if (pad != 0) pad = 8 - pad;
          // When the width is a multiple of 8, rows already end on a byte boundary, so m_data is
          // returned as it is unless nodata values are remapped below.
          if (pad == 0 && !recognizeTrans) return m_data;
          byte[] db = new byte[(int)(rowBytes * m_height)];
            
          // nodata mappings turning 1 pixels into 0 or 0 pixels into 1
          boolean oneToZero = false, zeroToOne = false;
          for (int pt = 0; pt < m_nodataMapping.size(); pt++) {
            GeoRasterImage.NodataMapping nodata =
              (GeoRasterImage.NodataMapping)m_nodataMapping.elementAt(pt);
            if (nodata.m_new_value == null) {
              continue;
            }
            if (nodata.m_new_value.doubleValue() == 0) {
              if (nodata.m_isRange) {
                if (nodata.m_nodata_start <= 1 && 1 < nodata.m_nodata_end) {
                  oneToZero = true;
                }                  
              }
              if (nodata.m_isRange == false) {
                if (1 == nodata.m_nodata_start) {
                  oneToZero = true;
                }                  
              }
            }
            if (nodata.m_new_value.doubleValue() == 1) {
              if (nodata.m_isRange) {
                if (nodata.m_nodata_start <= 0 && 0 < nodata.m_nodata_end) {
                  zeroToOne = true;
                }                  
              }
              if (nodata.m_isRange == false) {
                if (0 == nodata.m_nodata_start) {
                  zeroToOne = true;
                }
              }
            }
          }
			
          // Each output byte i1 covers 8 bits of a padded row of width+pad bits. row and col
          // locate it there, and row*width+col is the same bit in the unpadded source. Example
          // with width 10: i1 = 2 gives row 1, col 0 and source bit 10, so firstIndex is 1 and
          // leftbyteBits is 2.
          for (int i1 = 0; i1 < db.length; i1++) {
            int row = (int)(i1*8/(m_width+pad));
            int col = (int)(i1*8 % (m_width + pad));
            int firstIndex = (int)((row * m_width + col)/8);
            int leftbyteBits = (int)((row * m_width + col) % 8);
            // The byte at firstIndex gives its bits after leftbyteBits, shifted to the top. The
            // next byte fills the low leftbyteBits bits.
            byte y1 = (byte)(m_data[firstIndex] << leftbyteBits);
            byte y2;
            // The byte is sign extended when promoted to int, so the mask keeps only the low
            // leftbyteBits bits of the shifted value. With leftbyteBits 0 the mask is 0 and y2 is
            // 0.
            if (firstIndex + 1 < m_data.length) {
              y2 = (byte)((m_data[firstIndex + 1] >>> (8-leftbyteBits)) 
                & (0xff >>> (8-leftbyteBits)));
            }
            else y2 = 0;
            // At the end of a row, the bits past the width come from the start of the next row.
            // They sit in the padding, which the sample model does not read.
            db[i1] = (byte)(y1 | y2);
            // If both flags are set, 0 and 1 swap, and the compound ^= narrows back to byte,
            // flipping all 8 bits. With only zeroToOne every bit ends up 1, and with only
            // oneToZero every bit ends up 0. The whole byte is rewritten, padding bits included.
            if (recognizeTrans && (zeroToOne || oneToZero)) {
              if (zeroToOne && oneToZero) {
                db[i1] ^= 0xFFFFFFFF;
              } else if (zeroToOne) {
                db[i1] = (byte)0xFF;
              } else {
                db[i1] = 0;
              }
            }
          }
          imageObj = db;
          break;
        }
      case 2:
        {
          if (m_colormap == null && m_grayscale == null &&
              !(preferColor && m_nbands == 1)) {
            dis.close();
            bais.close();
            return m_data;
          }
          // change byte array rows so each row starts on a byte boundary
          rowBytes = (int)((2*m_width + 7)/8);
          pad = (int)(2*m_width % 8);
          if (pad != 0) pad = 8 - pad;
          if (pad == 0 && !recognizeTrans) return m_data;
          byte[] db = new byte[(int)(rowBytes * m_height)];
          for (int i2 = 0; i2 < db.length; i2++) {
            // col is the cell column here: the bit position within the padded row divided by 2.
            int row = (int)(i2*8/(2*m_width + pad));
            int col = (int)(i2*8 % (2*m_width + pad) / 2);
            int firstIndex = (int)((row * m_width + col)*2/8);
            int leftbyteBits = (int)((row * m_width + col)*2 % 8);
            byte y3 = (byte)(m_data[firstIndex] << leftbyteBits);
            byte y4;
            if (firstIndex + 1 < m_data.length) {
              y4 = (byte)((m_data[firstIndex + 1] >>> (8-leftbyteBits)) 
                & (0xff >>> (8-leftbyteBits)));
            }
            else y4 = 0;
            db[i2] = (byte)(y3 | y4);
            if (recognizeTrans) {
              // unpack raw byte into pixel values and check for nodata
              pixel1 = (byte)((db[i2] & 0xff) >>> 6);
              pixel2 = (byte)((db[i2] & 0x30) >>> 4);
              pixel3 = (byte)((db[i2] & 0x0c) >>> 2);
              pixel4 = (byte)(db[i2] & 0x03);
              // Mappings run in vector order, and each one tests the value left by the ones before
              // it, so a later mapping can remap a value an earlier one produced.
              for (int x = 0; x < m_nodataMapping.size(); x++) {
                GeoRasterImage.NodataMapping nodata =
                  (GeoRasterImage.NodataMapping)m_nodataMapping.elementAt(x);
                if (nodata.m_new_value != null) {
                  if (nodata.m_isRange) {
                    if (pixel1 >= nodata.m_nodata_start &&
                      pixel1 < nodata.m_nodata_end){
                      pixel1 = nodata.m_new_value.byteValue();
                    }
                    if (pixel2 >= nodata.m_nodata_start &&
                      pixel2 < nodata.m_nodata_end){
                      pixel2 = nodata.m_new_value.byteValue();
                    }
                    if (pixel3 >= nodata.m_nodata_start &&
                      pixel3 < nodata.m_nodata_end){
                      pixel3 = nodata.m_new_value.byteValue();
                    }
                    if (pixel4 >= nodata.m_nodata_start &&
                      pixel4 < nodata.m_nodata_end){
                      pixel4 = nodata.m_new_value.byteValue();
                    }
                  }
                  else{
                    if (pixel1 == nodata.m_nodata_start){
                      pixel1 = nodata.m_new_value.byteValue();
                    }
                    if (pixel2 == nodata.m_nodata_start){
                      pixel2 = nodata.m_new_value.byteValue();
                    }
                    if (pixel3 == nodata.m_nodata_start){
                      pixel3 = nodata.m_new_value.byteValue();
                    }
                    if (pixel4 == nodata.m_nodata_start){
                      pixel4 = nodata.m_new_value.byteValue();
                    }
                  }
                }
              }
              // Each value is masked to 2 bits before repacking, so a new value above 3 keeps only
              // its low two bits.
              db[i2] = (byte)(((pixel1 & 0x03) << 6) | 
                              ((pixel2 & 0x03) << 4) | 
                              ((pixel3 & 0x03) << 2) |
                              (pixel4 & 0x03));
            }
          }
          imageObj = db;
          break;
        }
      case 4:
        {
          if (m_colormap == null && m_grayscale == null &&
              !(preferColor && m_nbands == 1)) {
            dis.close();
            bais.close();
            return m_data;
          }
          // change byte array rows so each row starts on a byte boundary
          rowBytes = (int)((4*m_width + 7)/8);
          pad = (int)(4*m_width % 8);
          if (pad != 0) pad = 8 - pad;
          if (pad == 0 && !recognizeTrans) return m_data;
          byte[] db = new byte[(int)(rowBytes * m_height)];
          
          for (int i2 = 0; i2 < db.length; i2++) {
            int row = (int)(i2*8/(4*m_width + pad));
            int col = (int)(i2*8 % (4*m_width + pad) / 4);
            int firstIndex = (int)((row * m_width + col)*4/8);
            int leftbyteBits = (int)((row * m_width + col)*4 % 8);
            byte y3 = (byte)(m_data[firstIndex] << leftbyteBits);			
            byte y4;
            if (firstIndex + 1 < m_data.length) {
              y4 = (byte)((m_data[firstIndex + 1] >>> (8-leftbyteBits)) 
                & (0xff >>> (8-leftbyteBits)));
            }
            else y4 = 0;
            db[i2] = (byte)(y3 | y4);
            if (recognizeTrans) {
              // unpack raw byte into pixel values and check for nodata
              pixel1 = (byte)((db[i2] & 0xff) >>> 4);
              pixel2 = (byte)(db[i2] & 0x0f);
              for (int x = 0; x < m_nodataMapping.size(); x++) {
                GeoRasterImage.NodataMapping nodata =
                  (GeoRasterImage.NodataMapping)m_nodataMapping.elementAt(x);
                if (nodata.m_new_value != null) {
                  if (nodata.m_isRange) {
                    if (pixel1 >= nodata.m_nodata_start &&
                      pixel1 < nodata.m_nodata_end){
                      pixel1 = nodata.m_new_value.byteValue();
                    }
                    if (pixel2 >= nodata.m_nodata_start &&
                      pixel2 < nodata.m_nodata_end){
                      pixel2 = nodata.m_new_value.byteValue();
                    }
                  }
                  else{
                    if (pixel1 == nodata.m_nodata_start){
                      pixel1 = nodata.m_new_value.byteValue();
                    }
                    if (pixel2 == nodata.m_nodata_start){
                      pixel2 = nodata.m_new_value.byteValue();
                    }
                  }
                }
              }
              // Values are masked to 4 bits, so a new value above 15 keeps only its low four bits.
              db[i2] = (byte)(((pixel1 & 0x0f) << 4) | (pixel2 & 0x0f));
            }
          }
          imageObj = db;
          break;
        }
      case 8:
        {
          // without transparency, nodata values or image processing
          // the raw data is used as is
          if (alphaCheck == false && recognizeTrans == false) {
            dis.close();
            bais.close();
            return m_data;
          }
          // Each consecutive group of m_nbands values is treated as the bands of one pixel, which
          // is the BIP layout. The data length must be a whole number of pixels, otherwise a read
          // runs past the end and throws EOFException.
          byte[] data = new byte[m_data.length];
          if (m_cellDepth.equals("8BIT_U")) {
            for (i = 0; i < data.length; i+=m_nbands) {
              for (int idx2 = 0; idx2 < m_nbands; idx2++) {
                dval = dis.readUnsignedByte();
                pixelsdata[idx2] = dval;
              }
              setTransNodataIpVal(pixelsdata, (int)m_nbands, alphaCheck, m_IPMethod);
              for(int idx = 0; idx < m_nbands; idx++) {
                // Adding 0.5 before the narrowing cast rounds non-negative results to the nearest
                // integer. Results from 128 to 255 wrap to negative bytes, which DataBufferByte
                // reads back as unsigned.
                data[idx + i] = (byte)(pixelsdata[idx] + 0.5);
              }
            }
          }
          else {
            for (i = 0; i < data.length; i+=m_nbands) {
              for (int idx2 = 0; idx2 < m_nbands; idx2++) {
                dval = dis.readByte();
                pixelsdata[idx2] = dval;
              }
              setTransNodataIpVal(pixelsdata, (int)m_nbands, alphaCheck, m_IPMethod);
              for(int idx = 0; idx < m_nbands; idx++) {
                data[idx + i] = (byte)Math.round(pixelsdata[idx]);
              }
            }
          }
          dis.close();
          bais.close();
          imageObj = data;
          break;
        }
      case 16:
        if ( m_cellDepth.equals("16BIT_S") ){
          // DataInputStream reads big-endian, so the raw bytes must hold the high byte of each
          // cell first. The same holds for the int, float and double reads below.
          short[] data = new short[m_data.length/2];
          for (i = 0; i < data.length; i+=m_nbands) {
            for (int idx2 = 0; idx2 < m_nbands; idx2++) {
              dval = dis.readShort(); 
              pixelsdata[idx2] = dval;
            }
            if (alphaCheck || recognizeTrans) { 
              setTransNodataIpVal(pixelsdata, (int)m_nbands, alphaCheck, m_IPMethod);
            } 
            for(int idx = 0; idx < m_nbands; idx++) {
              data[idx + i] = (short)Math.round(pixelsdata[idx]);
            }
          }
          dis.close();
          bais.close();
          imageObj = data;
          break;
        }
        else {
          short[] data = new short[m_data.length/2];
          for (i = 0; i < data.length; i+=m_nbands) {
            for (int idx2 = 0; idx2 < m_nbands; idx2++) {
              dval = dis.readUnsignedShort(); 
              pixelsdata[idx2] = dval;
            }
            if (alphaCheck || recognizeTrans) { 
              setTransNodataIpVal(pixelsdata, (int)m_nbands, alphaCheck, m_IPMethod);
            }
	
            for(int idx = 0; idx < m_nbands; idx++) {
              // Unsigned values above 32767 wrap to negative shorts here, and DataBufferUShort
              // reads them back as 0 to 65535.
              data[idx + i] = (short)(pixelsdata[idx] + 0.5);
            }
          }
          dis.close();
          bais.close();
          imageObj = data;
          break;
        }
      case 32:
        if (m_colormap == null && m_grayscale == null) {
          if (m_cellDepth.equals("32BIT_S")){
            int[] data = new int[m_data.length/4];
            for (i = 0; i < data.length; i+=m_nbands) {
              for (int idx2 = 0; idx2 < m_nbands; idx2++) {
                dval = dis.readInt(); 
                pixelsdata[idx2] = dval;
              }
              if (alphaCheck || recognizeTrans) {
                setTransNodataIpVal(pixelsdata, (int)m_nbands, alphaCheck, m_IPMethod);
              } 
              for(int idx = 0; idx < m_nbands; idx++) {
                data[idx + i] = (int)(pixelsdata[idx]);
              }
            }
            dis.close();
            bais.close();
            imageObj = data;
            break;
          }
          if (m_cellDepth.equals("32BIT_U")){
            int[] data = new int[m_data.length/4];
            for (i = 0; i < data.length; i+=m_nbands) {
              for (int idx2 = 0; idx2 < m_nbands; idx2++) {
                // The long mask keeps cells of 2^31 and above positive: the bytes FF FF FF FF read
                // as 4294967295, not -1.
                dval = dis.readInt() & 0xffffffffl; 
                pixelsdata[idx2] = dval;
              }
              if (alphaCheck || recognizeTrans) {
                setTransNodataIpVal(pixelsdata, (int)m_nbands, alphaCheck, m_IPMethod);
              } 
              for(int idx = 0; idx < m_nbands; idx++) {
                data[idx + i] = (int)(long)pixelsdata[idx];
              }
            }
            dis.close();
            bais.close();
            imageObj = data;
            break;
          }
	
          if (m_cellDepth.equals("32BIT_REAL")) {
            float[] data = new float[m_data.length/4];
            for (i = 0; i < data.length; i+=m_nbands) {
              for (int idx2 = 0; idx2 < m_nbands; idx2++) {
                dval = dis.readFloat(); 
                pixelsdata[idx2] = dval;
              }
              if (alphaCheck || recognizeTrans) {
                setTransNodataIpVal(pixelsdata, (int)m_nbands, alphaCheck, m_IPMethod);
              }
              for(int idx = 0; idx < m_nbands; idx++) {
                data[idx + i] = (float)pixelsdata[idx];
              }
            }
            dis.close();
            bais.close();
            imageObj = data;
            break;
          }
          break;
        } else {
          // m_colormap != null || m_grayscale != null
          Object data;
          short[] shortdata = null;
          byte[] bytedata = null;
          // Each 32-bit cell becomes the position of its colormap or grayscale entry, found by
          // getColormapIndex. Positions are bytes for up to 255 entries and shorts beyond that.
          // buildDataBuffer, getSampleModel and getColorModel pick the buffer type with the same
          // 256-entry threshold and cast this array by it, so all four tests must stay in step.
          int count = m_data.length/4;
          if ((m_colormap != null && m_colormap.getColormapEntries().length > 255) ||
              (m_grayscale != null && m_grayscale.getGrayscale().length > 255)) 
          {
            shortdata = new short[count];
            data = shortdata;
          } else {
            bytedata = new byte[count];
            data = bytedata;
          }
          // mapvalues keeps the entries' cell values in entry order, and getColormapIndex expects
          // them sorted ascending.
          double[] mapvalues = null;
            
          if (m_colormap != null) {
            GeorColormapEntry[] colormap =
              m_colormap.getColormapEntries();
            mapvalues = new double[colormap.length];
            for (i = 0; i < mapvalues.length; i++) {
              mapvalues[i] = colormap[i].getCellValue();
            }
          }
          else {
            GeorGrayscaleEntry[] grayscale =
              m_grayscale.getGrayscale();
            mapvalues = new double[grayscale.length];
            for (i = 0; i < mapvalues.length; i++) {
              mapvalues[i] = grayscale[i].getCellValue();
            }
          }
			
          // integer cells are read as ints (unsigned for 32BIT_U), real cells as floats
          boolean isReal = m_cellDepth.equals("32BIT_REAL");
          boolean isUnsigned = m_cellDepth.equals("32BIT_U");
          if ((m_colormap != null && 
               m_colormap.getColormapEntries().length > 255) ||
              (m_grayscale != null && 
               m_grayscale.getGrayscale().length > 255)) 
          {
            for (i = 0; i < count; i++) {
              double cellValue = isReal ? (double)dis.readFloat() :
                (isUnsigned ? dis.readInt() & 0xffffffffl : dis.readInt());
              shortdata[i]=(short)getColormapIndex(mapvalues, cellValue);
            }
          }else {    
            for (i = 0; i < count; i++) {
              double cellValue = isReal ? (double)dis.readFloat() :
                (isUnsigned ? dis.readInt() & 0xffffffffl : dis.readInt());
              bytedata[i]=(byte)getColormapIndex(mapvalues, cellValue);
            }
          } 
          dis.close();
          bais.close();
          imageObj = data;
          break;
        }
      case 64:
        if (m_colormap == null && m_grayscale == null) {
          double[] data = new double[m_data.length/8];
          for (i = 0; i < data.length; i+=m_nbands) {
            for (int idx2 = 0; idx2 < m_nbands; idx2++) {
              dval = dis.readDouble(); 
              pixelsdata[idx2] = dval;
            }
            if (alphaCheck || recognizeTrans) { 
              setTransNodataIpVal(pixelsdata, (int)m_nbands, alphaCheck, m_IPMethod);
            }
            for(int idx = 0; idx < m_nbands; idx++) {
              data[idx + i] = pixelsdata[idx];
            }
          }
          dis.close();
          bais.close();
          imageObj = data;
          break;
        } else {
          // m_colormap != null || m_grayscale != null
          Object data;
          short[] shortdata = null;
          byte[] bytedata = null;
          // As in the 32-bit case, each 8-byte cell is replaced by its entry position, as a byte
          // or a short by the same 256-entry threshold.
          int count = m_data.length/8;
          if ((m_colormap != null && m_colormap.getColormapEntries().length > 255) ||
              (m_grayscale != null && m_grayscale.getGrayscale().length > 255)) 
          {
            shortdata = new short[count];
            data = shortdata;
          } else {
            bytedata = new byte[count];
            data = bytedata;
          }
          double[] mapvalues = null;
            
          if (m_colormap != null) {
            GeorColormapEntry[] colormap =
              m_colormap.getColormapEntries();
            mapvalues = new double[colormap.length];
            for (i = 0; i < mapvalues.length; i++) {
              mapvalues[i] = colormap[i].getCellValue();
            }
          }
          else {
            GeorGrayscaleEntry[] grayscale =
              m_grayscale.getGrayscale();
            mapvalues = new double[grayscale.length];
            for (i = 0; i < mapvalues.length; i++) {
              mapvalues[i] = grayscale[i].getCellValue();
            }
          }
		  
          if ((m_colormap != null && 
              m_colormap.getColormapEntries().length > 255) ||
              (m_grayscale != null && 
               m_grayscale.getGrayscale().length > 255)) 
          {
            for (i = 0; i < count; i++) {
              shortdata[i]=(short)getColormapIndex(mapvalues, 
                dis.readDouble());
            }
          }else {    
            for (i = 0; i < count; i++) {
              bytedata[i]=(byte)getColormapIndex(mapvalues, 
                dis.readDouble());
            }
          }
          dis.close();
          bais.close();
          imageObj = data;
          break;
        }
      default:
            dis.close();
            bais.close();
            throw new GeoRasterException(
           "-13467; The celldepth \"" + m_cellDepth +
                 "\" is not supported for this " +
                 "operation.");
    }
    return imageObj;
  }
 
  /**
   * Checks the pixel band values against nodata_start, nodata_end and new_value,
   * replaces nodata values, sets the alpha band when transparency is used,
   * and runs the other values through the image processing method.
   */  
  private void setTransNodataIpVal(double[] pixelsData, int pixLength, 
    boolean alphaCheck, int IPMethod) {
      double pixel;
      int inNodata = 0;
      
      // if no nodata mappings, process for alpha and/or IP and return
      if (m_nodataMapping.size() <= 0) {
        if (hasAlpha()) {
          processPixels(pixelsData, pixLength - 1, IPMethod);
        } else {
          processPixels(pixelsData, pixLength, IPMethod);
        }
        return;
      }
      
      // check for alpha
      if (alphaCheck) {
        // The last value is taken as the alpha band and overwritten. It is opaque by default (the
        // largest value of the cell depth, 1 for REAL cells) and 0 once any color band matches a
        // transparent mapping.
        int alphaIndex = pixLength - 1;
        pixelsData[alphaIndex] = m_cellDepth.endsWith("REAL") ? 1 :
          Math.pow(2, getCellDepthBits() - (m_cellDepth.endsWith("_S") ? 1 : 0)) - 1;
        //loop through the number of bands
        for (int bandIndex=0; bandIndex < pixLength-1; bandIndex++) {
          inNodata = 0;
          for (int i = 0; i < m_nodataMapping.size(); i++) {
            GeoRasterImage.NodataMapping nodata =
              (GeoRasterImage.NodataMapping)m_nodataMapping.elementAt(i);
            pixel = pixelsData[bandIndex];
            // 8BIT_U values are compared as whole numbers from 0 to 255.
            if (m_cellDepth.equals("8BIT_U")) {
              pixel = ( ((int) pixel) & 255);
            }
            // A range includes m_nodata_start and excludes m_nodata_end. A single value must equal
            // m_nodata_start exactly.
            if (nodata.m_isRange) {
              if (pixel >= nodata.m_nodata_start && 
                pixel < nodata.m_nodata_end ) {
                if (nodata.m_isTransparent) {
                  pixelsData[alphaIndex] = 0;
                }
                if (nodata.m_new_value != null) {
                  pixelsData[bandIndex] = nodata.m_new_value.doubleValue();
                  inNodata = 1;
                }
              }
            }
            if (!nodata.m_isRange) {
              if (pixel == nodata.m_nodata_start) {
                if (nodata.m_isTransparent) {
                  pixelsData[alphaIndex] = 0;
                }
                if (nodata.m_new_value != null) {
                  pixelsData[bandIndex] = nodata.m_new_value.doubleValue();
                  inNodata = 1;
                }
              }
            }
          }
          if ( inNodata == 0 ) {
            pixelsData[bandIndex] = processPixel(pixelsData[bandIndex], IPMethod, bandIndex);
          }
        }
      } //end if alphaCheck
      // if no transparency
      else {
        // the alpha band of 2 and 4 band data is left out
        for (int j = 0; j < (hasAlpha() ? pixLength - 1 : pixLength); j++) {
          inNodata = 0;
          for (int i = 0; i < m_nodataMapping.size(); i++) {
            GeoRasterImage.NodataMapping nodata =
              (GeoRasterImage.NodataMapping)m_nodataMapping.elementAt(i);
            pixel = pixelsData[j];
            if (m_cellDepth.equals("8BIT_U")) {
              pixel = ( ((int) pixel) & 255);
            }
            if (nodata.m_isRange) {
              if (pixel >= nodata.m_nodata_start && 
                pixel < nodata.m_nodata_end ) {
                if (nodata.m_new_value != null) {
                  pixelsData[j] = nodata.m_new_value.doubleValue();
                  inNodata = 1;
                }
              }
            }
            if (!nodata.m_isRange) {
              if (pixel == nodata.m_nodata_start) {
                if (nodata.m_new_value != null) {
                  pixelsData[j] = nodata.m_new_value.doubleValue();
                  inNodata = 1;
                }
              }
            }
          }
          if ( inNodata == 0 ) {
            pixelsData[j] = processPixel(pixelsData[j], IPMethod, j);
          }
        }
      } //end else no transparency
    
  }
  
  /**
   * Helper method to run a pixel value through the image processing method.
   */
  private double processPixel(double pixel, int IPMethod, int band) {
    // band indexes m_stats, so for any method other than 0 it must be 0 to 2, and
    // setBandStatistics must already have set that band.
    double returnPixel = 0;
    switch(IPMethod) {
      case 0:
        // No Image Processing, keep the value
        returnPixel = pixel;
        break;
      case 1:
      case 2:
        // linear normalization between min and max values
        if (m_stats[band].m_stretchFactor > 0) {
          returnPixel =
            m_stats[band].m_stretchFactor * 
            (pixel - m_stats[band].m_min);
        } else {
          returnPixel = 0;
        }
        if (returnPixel > 255) returnPixel = 255;
        if (returnPixel < 0) returnPixel = 0;
        break;
      case 3:
        // Alternative min/max
        if (m_stats[band].m_stretchFactor > 0) {
          returnPixel =
            m_stats[band].m_stretchFactor * 
            (pixel - m_stats[band].m_min);
        } else {
          returnPixel = 0;
        }
        // Three ramps over the stretched value. From 0 to 32 it rises to 128, from 32 to 64 it
        // falls from 128 to 112, and from 64 up the slope 143/191 takes 64 to 112 and 255 to 255.
        if (returnPixel >=0 && returnPixel < 32) {
          returnPixel = 4 * returnPixel;
        } else
        if (returnPixel >= 32 && returnPixel < 64) {
          returnPixel = -0.5 * (returnPixel-32) + 128;
        } else
        {
          returnPixel = (0.7486910994764397 * (returnPixel-64)) + 112;
        }
        break;
      case 4:
        // normalization based on standard deviation
        if (m_stats[band].m_stdFactor > 0) {
          // stdFactor is 64/std, so the mean maps to 128 and two standard deviations either side
          // reach 0 and 256. Example: mean 50, std 10 and value 70 give 6.4*20+128 = 256, which is
          // clamped to 255.
          returnPixel =
            m_stats[band].m_stdFactor * 
            (pixel - m_stats[band].m_mean)
            + 128;
        } else {
          returnPixel = 0;
        }
        if (returnPixel < 0) {
          returnPixel = 0;
        } else
        if (returnPixel > 255) {
          returnPixel = 255;
        }
        break;
      case 5:
      // histogram equalization
      // normalizes to 0-255 based on min/max, then maps through the
      // lookup table so each value has equal frequency
        if (m_stats[band].m_stretchFactor > 0) {
          returnPixel =
            m_stats[band].m_stretchFactor * (pixel - m_stats[band].m_min);
        } else {
          returnPixel = 0;
        }
        if (returnPixel < 0)
          returnPixel = 0;
        if (returnPixel > 255)
          returnPixel = 255;
        //doing histogram equalizing
        returnPixel = m_stats[band].m_lookupTable[(int)returnPixel];
        break;
      default:
    }
    return returnPixel;
  }
  
  /**
   * Helper method to run the pixel band values through the image processing
   * method.
   */
  private void processPixels(double[] pixels, int pixLength, int IPMethod) {
   // Applies the same methods as processPixel to the first pixLength values, where value i uses
   // m_stats[i]. For any method other than 0, pixLength must not exceed 3. Methods 1 and 2 give
   // the same result.
   double newPixel = 0;
   switch(IPMethod) {
      case 0:
        // No Image Processing
        // Do nothing
        break;
      case 1:
        // linear normalization between min and max values
        for (int i=0; i<pixLength; i++) {
          newPixel = 0;
          if (m_stats[i].m_stretchFactor > 0) {
            newPixel =
              m_stats[i].m_stretchFactor * 
              (pixels[i] - m_stats[i].m_min);
          }
          if (newPixel > 255) newPixel = 255;
          if (newPixel < 0) newPixel = 0;
          pixels[i] = newPixel;
        }
        break;
      case 2:
        // same as linear normalization
        for (int i=0; i<pixLength; i++) {
          newPixel = 0;
          if (m_stats[i].m_stretchFactor > 0) {
            newPixel =
              m_stats[i].m_stretchFactor * 
              (pixels[i] - m_stats[i].m_min);
          }
          if (newPixel > 255) newPixel = 255;
          if (newPixel < 0) newPixel = 0;
          pixels[i] = newPixel;
        }
        break;
      case 3:
        // Alternative min/max
        for (int i=0; i<pixLength; i++) {
          newPixel = 0;
          if (m_stats[i].m_stretchFactor > 0) {
            newPixel =
              m_stats[i].m_stretchFactor * 
              (pixels[i] - m_stats[i].m_min);
          }
          if (newPixel >=0 && newPixel < 32) {
            newPixel = 4 * newPixel;
          } else
          if (newPixel >= 32 && newPixel < 64) {
            newPixel = -0.5 * (newPixel-32) + 128;
          } else
          {
            newPixel = (0.7486910994764397 * (newPixel-64)) + 112;
          }
          pixels[i] = newPixel;
        }
        break;
      case 4:
        // normalization based on standard deviation
        for (int i=0; i<pixLength; i++) {
          newPixel = 0;
          if (m_stats[i].m_stdFactor > 0) {
            newPixel =
              m_stats[i].m_stdFactor * 
              (pixels[i] - m_stats[i].m_mean)
              + 128;
          } else {
            newPixel = 0;
          }
          if (newPixel < 0) {
            newPixel = 0;
          } else
          if (newPixel > 255) {
            newPixel = 255;
          }
          pixels[i] = newPixel;
        }
        break;
      case 5:
      // histogram equalization
      // normalizes to 0-255 based on min/max, then maps through the
      // lookup table so each value has equal frequency
        for (int i=0; i<pixLength; i++) {
          newPixel = 0;
          if (m_stats[i].m_stretchFactor > 0) {
            newPixel =
              m_stats[i].m_stretchFactor * 
              (pixels[i] - m_stats[i].m_min);
          } else {
            newPixel = 0;
          }
          if (newPixel < 0)
            newPixel = 0;
          if (newPixel > 255)
            newPixel = 255;
          //doing histogram equalizing
          newPixel = m_stats[i].m_lookupTable[(int)newPixel];
          pixels[i] = newPixel;
        }
        break;
      default:
    }    
  }
  
  /**
   * Helper method to calculate the colormap index of a cell value by a
   * binary search over the sorted map values.
   */
  private int getColormapIndex(double[] mapvalues, double pixval) {
    // Finds the index cmv with mapvalues[cmv-1] < pixval <= mapvalues[cmv], so a value between two
    // map values gets the upper one's index. Example with {10, 20, 30}: 25 gives 2, 5 gives 0 and
    // 35 gives 3. mapvalues must be sorted ascending and hold at least one value.
    int lowend = -1;
    int highend = mapvalues.length;

    while (true) {
      // beyond the last map value
      if (lowend >= mapvalues.length) return mapvalues.length;
      // lowend starts at -1, and Java integer division truncates toward zero, so (-1 + 0)/2 is 0
      // and cmv never drops below 0.
      int cmv = (lowend + highend)/2;
      boolean abovePrev = (cmv == 0) || pixval > mapvalues[cmv-1];
      boolean atOrBelow = pixval <= mapvalues[cmv];
      if (abovePrev && atOrBelow) return cmv;
      if (!abovePrev) {
        highend = cmv - 1;
        continue;
      }
      lowend = cmv + 1;
    }
  }
  
/**
 * Builds a SampleModel object based on celldepth, number of bands,
 * interleaving type.
 * For 1, 2 and 4 bit data, a MultiPixelPackedSampleModel is used when a
 * colormap or grayscale is set, or when preferColor is true for single
 * band data.
 */
  private SampleModel getSampleModel(boolean preferColor) 
    throws GeoRasterException {
    int dtype = 0;
    SampleModel samplemodel = null;

    String cdepth = m_cellDepth;
    int celldepth = getCellDepthBits();
	
    // If image processing is being applied, set the datatype and cellDepth to 8 bit unsigned
    if (m_IPMethod != 0) {
      celldepth = 8;
      cdepth = "8BIT_U";
    }
    if (s_debug) System.out.println("SampleModel: cdb = " + celldepth);
    switch(celldepth) {
      case 1:
      case 2:
      case 4:
        dtype = DataBuffer.TYPE_BYTE;
        break;
      case 8:
        if (cdepth.equals("8BIT_U")) {
          dtype = DataBuffer.TYPE_BYTE;
        } else {
          dtype = DataBuffer.TYPE_BYTE;
        }
        break;
      case 16:
        if (cdepth.equals("16BIT_U") || m_colormap != null || m_grayscale != null) {
          dtype = DataBuffer.TYPE_USHORT;
        } else {
          dtype = DataBuffer.TYPE_SHORT;
        }
        break;
      case 32:
        if (m_colormap != null) {
        // Here is the test for size, if larger than 1 bytes, 
        // a short will be used (ushort) This assumes that colormaps
        // will be either 8 bit unsigned or 16 bit unsigned
          if (m_colormap.getColormapEntries().length < 256) {
            dtype = DataBuffer.TYPE_BYTE;
          } else {
            dtype = DataBuffer.TYPE_USHORT;
          }
        } else
        if (m_grayscale != null) {
          if (m_grayscale.getGrayscale().length < 256) {
            dtype = DataBuffer.TYPE_BYTE;
          } else {
          // This assumes that the maximum grayscale is 16 bit unsigned
            dtype = DataBuffer.TYPE_USHORT;
          }
        } else
        if (m_cellDepth.equals("32BIT_U")) {
          dtype = DataBuffer.TYPE_INT;
        } else if (m_cellDepth.equals("32BIT_S")) {
          dtype = DataBuffer.TYPE_INT;
        } else if (m_cellDepth.equals("32BIT_REAL")) {
          dtype = DataBuffer.TYPE_FLOAT;
        } else {
          throw new GeoRasterException(
          "-13467; The celldepth \"" + m_cellDepth +
          "\" is not supported for this "+"operation.");
        }
        break;
      case 64:
        if (m_colormap != null) {
          if (m_colormap.getColormapEntries().length < 256) {
            dtype = DataBuffer.TYPE_BYTE;
          } else {
            dtype = DataBuffer.TYPE_USHORT;
          }
        } else
        if (m_grayscale != null) {
          if (m_grayscale.getGrayscale().length < 256) {
            dtype = DataBuffer.TYPE_BYTE;
          } else {
          // This assumes that the maximum grayscale is 16 bit unsigned
            dtype = DataBuffer.TYPE_USHORT;
          }
        } else
          if (m_cellDepth.equals("64BIT_REAL")) {
          dtype = DataBuffer.TYPE_DOUBLE;
        } else {
          throw new GeoRasterException(
          "-13467; The celldepth \"" + m_cellDepth +
          "\" is not supported for this "+"operation.");
        }
        break;
      default:
        throw new GeoRasterException(
          "-13467; The celldepth \"" + m_cellDepth +
          "\" is not supported for this "+"operation.");
    }
    switch(celldepth) {
      case 1: // Bit Packed -> 1 Band, scanlines padded to whole bytes
        // The scanline stride (width*bits + 7)/8 matches the rowBytes of the realigned rows in
        // convertArrayType. Example: width 10 at 1 bit gives 2 bytes per row.
        if (m_colormap != null ||  m_grayscale != null || 
            (preferColor ==true && m_nbands == 1)) 
        {
          samplemodel = new MultiPixelPackedSampleModel(dtype, 
                                            (int)m_width, 
                                    (int)m_height, 1, 
                                    (int)(m_width + 7)/8, 0);
        }
        break;
      case 2: // Bit Packed -> 1 Band, scanlines padded to whole bytes
        if (m_colormap != null ||  m_grayscale != null || 
           (preferColor ==true && m_nbands == 1)) 
        {
          samplemodel = new MultiPixelPackedSampleModel(dtype, 
                                               (int)m_width, 
                                               (int)m_height, 2, 
                                               (int)(2*m_width + 7)/8, 
                                               0);
        }
        break;
      case 4: // Bit Packed -> 1 Band, scanlines padded to whole bytes
        if (m_colormap != null ||  m_grayscale != null || 
            (preferColor ==true && m_nbands == 1)) 
        {
          samplemodel = new MultiPixelPackedSampleModel(dtype, 
                                               (int)m_width, 
                                               (int)m_height, 4, 
                                               (int)(4*m_width + 7)/8, 
                                               0);
          if (s_debug) System.out.println("SampleModel: MultiPixelPackedSampleModel created");                                         
        }
        break;
      default:
        break;
    }
    // With no packed model, data under 8 bits falls through to the interleaved models below with
    // one byte per sample.
    if (samplemodel != null) {
      return samplemodel;
    }

    // Otherwise build a sample model from the interleaving
    int[] bandoff = new int[(int)m_nbands];
    int pixelStride, scanline;
    if(m_interleaving.equals("BSQ")) {
      // BSQ stores whole bands one after another, so band i starts at i*width*height. Example: 4x3
      // with 3 bands puts band 1 at 12 and band 2 at 24.
      pixelStride = 1;
      scanline = (int)m_width;
      for(int i=0; i<bandoff.length; i++)
      {
        bandoff[i]= (int)(i*scanline*m_height);
      }
      samplemodel = new ComponentSampleModelJAI(dtype,
        (int)m_width, (int)m_height, pixelStride, scanline, bandoff);
    }else if (m_interleaving.equals("BIL")) {
      // BIL stores one row of each band in turn: a row spans width*nbands samples, and band i
      // starts width*i into it. Example: width 4 with 3 bands gives a stride of 12 and band 2 at
      // offset 8.
      pixelStride = 1;
      scanline = (int)(m_width * m_nbands);
      for (int i=0; i<bandoff.length; i++) {
        bandoff[i] = (int)(m_width * i);
      }
      samplemodel = new ComponentSampleModelJAI(dtype,
        (int)m_width, (int)m_height, pixelStride, scanline, bandoff);
    }else if (m_interleaving.equals("BIP")) {
      // BIP stores the bands of each pixel together, so band i is i samples into the pixel.
      pixelStride = (int)m_nbands;
      scanline = (int) (m_nbands * m_width);
      for (int i = 0; i< bandoff.length; i++){
        bandoff[i] = i;
      }
      samplemodel = new PixelInterleavedSampleModel(dtype, 
        (int)m_width, (int)m_height, pixelStride, scanline, bandoff);
    } else {
      throw new GeoRasterException(
        "-13467; The interleaving \"" + m_interleaving +
        "\" is not supported for this "+"operation.");
    }
    return samplemodel;
  } //getsamplemodel
  
  /**
   * Helper to return the correct colormodel.
   */
 
  private ColorModel getColorModel() throws GeoRasterException {
    int dtype = 0;
    int celldepth = getCellDepthBits();
    String cdepth = m_cellDepth;
 
    // If image processing is being applied, set the datatype and cellDepth to 8 bit unsigned
    if (m_IPMethod != 0) {
      celldepth = 8;
      cdepth = "8BIT_U";
    }
	
    switch ( celldepth ) {
      case 1:
      case 2:
      case 4:
        dtype = DataBuffer.TYPE_BYTE;
        break;
      case 8: 
        if (m_colormap == null && m_grayscale == null) {
          if (cdepth.equals("8BIT_U")) {
            dtype = DataBuffer.TYPE_BYTE;
          } else {
            dtype = DataBuffer.TYPE_BYTE;
          }
          break;
        }
        dtype = DataBuffer.TYPE_USHORT;
        break;
      case 16: 
        if (m_colormap == null && m_grayscale == null) {
          if (cdepth.equals("16BIT_U")) {
            dtype = DataBuffer.TYPE_USHORT;
          } else {
            dtype = DataBuffer.TYPE_SHORT;
          }
          break;
        }
        dtype = DataBuffer.TYPE_USHORT;
        break;
      case 32:
        if (m_colormap == null && m_grayscale == null) {
          if (cdepth.equals("32BIT_U")) {
            dtype = DataBuffer.TYPE_INT;
          } else if (cdepth.equals("32BIT_S")) {
            dtype = DataBuffer.TYPE_INT;
          } else if (cdepth.equals("32BIT_REAL")) {
            dtype = DataBuffer.TYPE_FLOAT;
          } else {
            throw new GeoRasterException(
            "-13467; The celldepth \"" + cdepth +
            "\" is not supported for this "+"operation.");
          }
          break;
        }

        if ((m_colormap != null &&
             m_colormap.getColormapEntries().length < 256) ||
            (m_grayscale != null && m_grayscale.getGrayscale().length < 256)) 
        {
          dtype = DataBuffer.TYPE_BYTE;
        } else {
          dtype = DataBuffer.TYPE_USHORT;
        }
        break;
      case 64:
        if (m_colormap == null && m_grayscale == null) {
          if (cdepth.equals("64BIT_REAL")) {
            dtype = DataBuffer.TYPE_DOUBLE;
          } else {
            throw new GeoRasterException(
              "-13467; The celldepth \"" + cdepth +
              "\" is not supported for this "+"operation.");
          }
          break;
        }
	     
        if ((m_colormap != null &&
             m_colormap.getColormapEntries().length < 256) ||
            (m_grayscale != null && m_grayscale.getGrayscale().length < 256)) 
        {
          dtype = DataBuffer.TYPE_BYTE;
        } else {
          dtype = DataBuffer.TYPE_USHORT;
        }
        break;
      default:
        throw new GeoRasterException(
          "-13467; The celldepth \"" + cdepth +
          "\" is not supported for this operation.");	
    }		  
 
    ColorModel cm_model = null;
         
    // nbands < 3
    if (m_nbands < 3) {
      if (s_debug) System.out.println("ColorModel: nbands < 3");
      // Check for and use colormap 
      if (m_colormap != null) {
        if (s_debug) System.out.println("ColorModel: has colormap");
        byte[] r,g,b,ialpha;
        // The index arrays cover every value the cell depth can hold: 2, 4, 16, 256 or 65536
        // entries. For 32 and 64 bit cells the size follows the colormap's entry count, matching
        // the byte or short positions from convertArrayType.
        switch( celldepth ) {
          case 1:
            r = new byte[2];
            g = new byte[2];
            b = new byte[2];
            ialpha = new byte[2];
            break;
          case 2:
            r = new byte[4];
            g = new byte[4];
            b = new byte[4];
            ialpha = new byte[4];
            break;
          case 4:
            r = new byte[16];
            g = new byte[16];
            b = new byte[16];
            ialpha = new byte[16];
            break;
          case 8:
            r = new byte[256];
            g = new byte[256];
            b = new byte[256];
            ialpha = new byte[256];
            break;
          case 16:
            r = new byte[65536];
            g = new byte[65536];
            b = new byte[65536];
            ialpha = new byte[65536];
           break;
          default:	
            if (m_colormap.getColormapEntries().length < 256 ) { 
              r = new byte[256];
              g = new byte[256];
              b = new byte[256];
              ialpha = new byte[256];
            } else {
              r = new byte[65536];
              g = new byte[65536];
              b = new byte[65536];
              ialpha = new byte[65536];
            }
            break;
        }
    		
        // Entries must be in ascending cell value order. Values below the first entry take its
        // color, values between two entries take the lower entry's color, and values above the
        // last take the last color. Example at 8 bits with entries 2 red and 5 blue: 0 to 4 are
        // red, and 5 to 255 are blue. Signed cells are read as unsigned indexes, so their map is
        // built from the smallest value up and then turned so that index 0 holds value 0.
        int offset = (celldepth < 32 && m_cellDepth.endsWith("_S")) ? r.length / 2 : 0;
        int prev = 0;
        for (int idx = 0; idx < m_colormap.getColormapEntries().length;
          idx++) {
          double pixel1 = m_colormap.getColormapEntry(idx).getCellValue();
          int red =  m_colormap.getColormapEntry(idx).getRed();
          int green = m_colormap.getColormapEntry(idx).getGreen();
          int blue = m_colormap.getColormapEntry(idx).getBlue();
          
          double alpha_val;
          if (m_colormap.getColormapEntry(idx).getAlpha() != null) {
            alpha_val = m_colormap.getColormapEntry(idx).getAlpha();
          } else {
            // Entries without alpha are opaque.
            alpha_val = 255;
          }
          // For depths up to 16 bits, the cell value itself is the index into the arrays.
          int index = (int)pixel1 + offset;
          // When 32 bit cell depth is used, pass the map array index
          // instead of using the cellvalue as the index
          if (celldepth >= 32) {
            index = (short)(idx);
          }
          if (idx == 0) {
            prev = index;
            r[prev] = (byte)red;
            g[prev] = (byte)green;
            b[prev] = (byte)blue;
            ialpha[prev] = (byte)alpha_val;
            // Fill out array maps to beginning 
            for (int j = 0; j < prev; j++) {
              r[j] = (byte)red;
              g[j] = (byte)green;
              b[j] = (byte)blue;
              ialpha[j] = (byte)alpha_val;
            }
          }
              
          // Fill out map array up to index
          for(int i = prev; i < index; i++) {
            r[i] = r[prev];
            g[i] = g[prev];
            b[i] = b[prev];
            ialpha[i] = ialpha[prev]; 
          }
          
          prev = index;
          r[index] = (byte)red;
          g[index] = (byte)green;
          b[index] = (byte)blue;
          ialpha[index] = (byte)alpha_val; 
          
          // Fill in rest of map with last value
          if (idx==(m_colormap.getColormapEntries().length-1)) {
            for (int i=index+1; i < r.length; i++){
             r[i] = (byte)red;
             g[i] = (byte)green;
             b[i] = (byte)blue;
             ialpha[i] = (byte)alpha_val;
            }
          }
        }
        turnToUnsignedIndexes(offset, r, g, b, ialpha);
         
        // Change the index bits if 32 bit colormap, since the index used for the 
        // colormap was remapped above to use the colormap index
        if (celldepth >= 32) {
          // Test for size of colormap, could be 8 bit or 16 bit
          if (m_colormap.getColormapEntries().length < 256 ) { 
            celldepth = 8;
          } else {
            celldepth = 16;
          }
        }

        // For 32 and 64 bit cells the index width passed here is 8 or 16 bits, the width of the
        // positions stored in the buffer.
        cm_model = new IndexColorModel(celldepth, r.length, r, g, b, ialpha);
      } else 

      // Use grayscale colormap
      if (m_grayscale != null) {
        if (s_debug) System.out.println("ColorModel: has grayscale");
        byte[] gray; 
        switch( celldepth ) {
          case 1:
            gray = new byte[2];
            break;
          case 2:
            gray = new byte[4];
            break;
          case 4:
            gray = new byte[16];
            break;
          case 8:
            gray  = new byte[256];
            break;
          case 16:
            gray = new byte[65536];
            break;
          default:
           if (m_grayscale.getGrayscale().length > 255)
              gray = new byte[65536];
            else
              gray = new byte[256];
            break;
        }		               
        // signed cells: built from the smallest value up and turned, as for the colormap
        int offset = (celldepth < 32 && m_cellDepth.endsWith("_S")) ? gray.length / 2 : 0;
        int prev = 0;
        for (int idx = 0; idx < m_grayscale.getGrayscale().length; idx++) {
          double pixel1 = m_grayscale.getGrayscale()[idx].getCellValue();
          int gs = m_grayscale.getGrayscale()[idx].getGray();
          int index = (int)pixel1 + offset;
          // When 32 bit cell depth is used, pass the map array index
          // instead of using the cellvalue as the index
          if (celldepth >= 32) {
            index = (short)(idx);
          }
          if (idx == 0) {
            prev = index;
            gray[prev] = (byte)gs;
            // Fill out array maps to beginning 
            for (int j = 0; j < prev; j++) {
              gray[j] = (byte)gs;
            }
          }
              
          // Fill out map array up to index
          for(int i = prev; i < index; i++) {
            gray[i] = gray[prev];
          }
          
          prev = index;
          gray[index] = (byte)gs;
          
          // Fill in rest of map array with last value
          if (idx==(m_grayscale.getGrayscale().length-1)) {
            for (int i=index+1; i < gray.length; i++){
              gray[i] = (byte)gs;
             }
          }
        }
        turnToUnsignedIndexes(offset, gray);
         
        // Change the index bits if 32 bit grayscale
        if (celldepth >= 32) {
          // Test for size of grayscale, could be 8 bit or 16 bit
          if (m_grayscale.getGrayscale().length < 256 ) { 
            celldepth = 8;
          } else {
            celldepth = 16;
          }
        }

        // The same gray level goes to red, green and blue; with no alpha array the model is
        // opaque.
        cm_model = new IndexColorModel(celldepth, gray.length, 
          gray, gray, gray);
        if (s_debug) System.out.println("Colormodel: indexcolormodel created");
      } else {
      // no colormap
        boolean ialpha = false, opaq = false;
	
        if ( hasAlpha() ) 
          ialpha = true;
        // Passing null for the bits gives each component the full size of dtype. With alpha, 2
        // bands read as gray plus alpha.
        cm_model = new ComponentColorModel(
                     ColorSpace.getInstance(ColorSpace.CS_GRAY), null, 
                     ialpha, opaq, Transparency.TRANSLUCENT, dtype);
        if (s_debug) System.out.println(
          "Colormodel: componant colormodel created for nbands<3");
      }
    } 
    else { // Image has 3 bands or more
      // Three or four sRGB components, each as wide as one dtype sample, for example 8 bits for
      // TYPE_BYTE. The fourth is alpha when hasAlpha is true.
      int[] intbits = new int[] {
        DataBuffer.getDataTypeSize(dtype),
        DataBuffer.getDataTypeSize(dtype),
        DataBuffer.getDataTypeSize(dtype)
      };
      boolean ialpha = false, opaq = false;
	
      if ( hasAlpha()) {
        ialpha = true;
        intbits = new int[] {
          DataBuffer.getDataTypeSize(dtype),
          DataBuffer.getDataTypeSize(dtype),
          DataBuffer.getDataTypeSize(dtype),
          DataBuffer.getDataTypeSize(dtype)
        }; 
      }
      cm_model = new ComponentColorModel(
        ColorSpace.getInstance(ColorSpace.CS_sRGB), intbits, ialpha, opaq,
                Transparency.TRANSLUCENT, dtype);
      if (s_debug) System.out.println("Colormodel: componant colormodel created ");
    }
    return cm_model;
  }
 
  /**
   * Turns maps built from the smallest signed value up by offset, so that each unsigned index
   * finds the entry of its signed value. An offset of 0 leaves them as they are.
   */
  private static void turnToUnsignedIndexes(int offset, byte[]... maps) {
    for (int m = 0; offset > 0 && m < maps.length; m++) {
      byte[] byValue = maps[m].clone();
      for (int i = 0; i < byValue.length; i++) maps[m][i] = byValue[(i + offset) % byValue.length];
    }
  }

  /**
   * calculate the lookup table for histogram equalizing
   */
  private void calculateLookupTable(Statistics stats) {
  // get the histogram and scale its cell values to 0-255
    GeorHistogramEntry[] histEntries =
      stats.m_histogram.getValueAndCount();
    // Histogram cell values are scaled to 0-255 with the same factor as the stretch methods.
    // Entries must be in ascending order so that equal scaled values sit next to each other;
    // uniqueValues counts those runs.
    int[] scaledValues = new int[histEntries.length];
    double scaleFactor = 255 / (stats.m_max - stats.m_min);

    //initialize data
    long uniqueValues = 0;
    for (int idx = 0; idx < scaledValues.length; idx++) {
      double scaled = scaleFactor * (histEntries[idx].getCellValue() - stats.m_min);
      if (scaled < 0)
        scaled = 0;
      else 
        if (scaled > 255)
          scaled = 255;
      scaledValues[idx] = (int)scaled;
      if((idx == 0) || (scaledValues[idx] != scaledValues[idx-1]))
        uniqueValues++;
    }
      
    //calculate frequencies
    long[] values = new long[(int)uniqueValues];
    long[] runCounts = new long[(int)uniqueValues];
    long[] cumulativeCounts = new long[(int)uniqueValues];
    long sum = 0;
    int run = -1;
   
    // values holds each run's scaled value, runCounts its count, and cumulativeCounts the count up
    // to and including the run.
    for (int idx = 0; idx < scaledValues.length; idx++) {
      if ((idx != 0) && (scaledValues[idx] == scaledValues[idx-1])){
        runCounts[run]+=histEntries[idx].getCount();
        cumulativeCounts[run]=sum+histEntries[idx].getCount();
        sum+=histEntries[idx].getCount();
      } else {
        run++;
        values[run]=scaledValues[idx];
        runCounts[run] = histEntries[idx].getCount();
        cumulativeCounts[run] = runCounts[run] + sum;
        sum+=runCounts[run];
      }
    }
        
    //calculate step for the table
    long total = sum;
    // Each output level covers total/256 counts.
    double bins = total / 256.0;
    int start = 0;
    int end = 0;

    //assign first values
    for (int idx = 0; idx <= values[0]; idx++) {
      // Levels from 0 up to the first scaled value take the first run's cumulative share. Example:
      // a total of 1024 gives bins 4, and a cumulative count of 512 gives level 128.
      stats.m_lookupTable[idx] = (int)(cumulativeCounts[0] / bins);
    }


    //fill the gaps between the values and assign values on tails
    for (int idx = 1; idx < values.length; idx++) {
      // Levels after one run up to the next take the next run's cumulative share, capped at 255.
      start = (int)values[idx - 1] + 1;
      end = (int)values[idx];

      for (int i = start; i <= end; i++) {
        stats.m_lookupTable[i] = (int)(cumulativeCounts[idx] / bins) > 255 ? 255
          : (int)(cumulativeCounts[idx] / bins);
      }
    }
	return;
  }

  /**
   * Returns true if m_nodataMapping has any entries with isTransparent == true
   * and there is no colormap or grayscale, otherwise returns false.
   */
  
  private boolean isTransparent() {
    boolean bTrans = false;
    int i = 0;
    // Stops at the first transparent mapping. Any colormap or grayscale makes the result false
    // regardless of the mappings.
    while (i < m_nodataMapping.size() && !bTrans) {
      bTrans = ((GeoRasterImage.NodataMapping)m_nodataMapping.elementAt(i)).m_isTransparent;
      i++;
    }
    return (bTrans && m_colormap == null && m_grayscale == null);
  }
  
  /**
   * Returns true if any nodata mapping has a new value.
   */
  private boolean nodataValueChange() {
    boolean bChange = false;
    int i = 0;
    // A mapping with only transparency and no new value does not count.
    while (i < m_nodataMapping.size() && !bChange) {
      if ( ((GeoRasterImage.NodataMapping)m_nodataMapping.elementAt(i)).m_new_value != null ) {
        bChange = true;
      }
      i++;
    }
    return bChange;
  }
  
  /**
   * Returns the cell depth as an int  
   */
  private int getCellDepthBits() {
    // Returns 0 for any other string, and a null cell depth makes the string switch throw
    // NullPointerException. buildDataBuffer, convertArrayType, getSampleModel and getColorModel
    // reject 0 through their default branches as unsupported.
    switch (m_cellDepth)
    {
        case "1BIT":
            {
                return 1;
            }

        case "2BIT":
            {
                return 2;
            }

        case "4BIT":
            {
                return 4;
            }

        case "8BIT_U":
        case "8BIT_S":
            {
                return 8;
            }

        case "16BIT_U":
        case "16BIT_S":
            {
                return 16;
            }

        case "32BIT_U":
        case "32BIT_S":
        case "32BIT_REAL":
            {
                return 32;
            }

        case "64BIT_REAL":
            {
                return 64;
            }

        default:
            {
                return 0;
            }

    }
  }
  
}
