package oracle.spatial.georaster;

import java.io.IOException;
import java.io.StringReader;
import java.util.Arrays;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

import oracle.spatial.geometry.JGeometry;

/**
 * The metadata of a raster, parsed from its metadata XML: the raster info and the spatial
 * reference info.
 */
public class GeoRasterMetadata {
  private RasterInfo m_rasterInfo;
  private SpatialReferenceInfo m_spatialReferenceInfo;

  GeoRasterMetadata(String xml) throws GeoRasterException {
    try {
      Element root = DocumentBuilderFactory.newInstance().newDocumentBuilder()
        .parse(new InputSource(new StringReader(xml))).getDocumentElement();
      m_rasterInfo = new RasterInfo(child(root, "rasterInfo"));
      m_spatialReferenceInfo = new SpatialReferenceInfo(child(root, "spatialReferenceInfo"), m_rasterInfo);
    } catch (ParserConfigurationException | SAXException | IOException | RuntimeException e) {
      throw new GeoRasterException("Invalid raster metadata: " + e);
    }
  }

  public RasterInfo getRasterInfo() {
    return m_rasterInfo;
  }

  public SpatialReferenceInfo getSpatialReferenceInfo() {
    return m_spatialReferenceInfo;
  }

  /** The first element of this name below parent, or null. */
  private static Element child(Element parent, String name) {
    NodeList list = parent == null ? null : parent.getElementsByTagName(name);
    return list == null || list.getLength() == 0 ? null : (Element)list.item(0);
  }

  private static String text(Element parent, String name) {
    Element element = child(parent, name);
    return element == null ? null : element.getTextContent().trim();
  }

  private static Long number(Element parent, String name) {
    String text = text(parent, name);
    return text == null ? null : Long.valueOf(text);
  }

  /**
   * Cell depth, size, upper-left coordinate, blocking and pyramid of the raster. Index 0 is the
   * row dimension, 1 the column and 2 the band; absent values are null.
   */
  public static class RasterInfo {
    private String m_cellDepth;
    private Long[] m_dimensionSize = new Long[3];
    private Long[] m_ultCoordinate = new Long[2];
    private String m_blockingType;
    private Long[] m_blockSize = new Long[3];
    private Long m_pyramidMaxLevel;

    RasterInfo(Element info) {
      m_cellDepth = text(info, "cellDepth");
      NodeList dimensions = info.getElementsByTagName("dimensionSize");
      for (int i = 0; i < dimensions.getLength(); i++) {
        Element dimension = (Element)dimensions.item(i);
        int index = Arrays.asList("ROW", "COLUMN", "BAND").indexOf(dimension.getAttribute("type"));
        if (index >= 0) m_dimensionSize[index] = number(dimension, "size");
      }
      Element ult = child(info, "ULTCoordinate");
      m_ultCoordinate = new Long[] {number(ult, "row"), number(ult, "column")};
      Element blocking = child(info, "blocking");
      m_blockingType = text(blocking, "type");
      m_blockSize = new Long[] {number(blocking, "rowBlockSize"),
        number(blocking, "columnBlockSize"), number(blocking, "bandBlockSize")};
      m_pyramidMaxLevel = number(child(info, "pyramid"), "maxLevel");
    }

    public String getCellDepth() {
      return m_cellDepth;
    }

    public Long getDimensionSize(int index) {
      return m_dimensionSize[index];
    }

    public Long getULTCoordinate(int index) {
      return m_ultCoordinate[index];
    }

    public String getBlockingType() {
      return m_blockingType;
    }

    public Long getBlockSize(int index) {
      return m_blockSize[index];
    }

    public Long getPyramidMaxLevel() {
      return m_pyramidMaxLevel;
    }
  }

  /**
   * The georeference of the raster: row = r0 + r1*x + r2*y and column = c0 + c1*x + c2*y for a
   * model point (x, y). A raster without one has only cell space.
   */
  public static class SpatialReferenceInfo {
    private double[] m_rowCoefficients;
    private double[] m_columnCoefficients;
    private RasterInfo m_rasterInfo;

    SpatialReferenceInfo(Element info, RasterInfo rasterInfo) {
      m_rasterInfo = rasterInfo;
      if (info != null) {
        m_rowCoefficients = coefficients(child(info, "pPolynomial"));
        m_columnCoefficients = coefficients(child(info, "qPolynomial"));
      }
    }

    private static double[] coefficients(Element polynomial) {
      String[] terms = text(polynomial, "polynomialCoefficients").split("\\s+");
      double[] coefficients = new double[terms.length];
      for (int i = 0; i < terms.length; i++) coefficients[i] = Double.parseDouble(terms[i]);
      return coefficients;
    }

    /**
     * Returns the geometry in the cell space of the pyramid level (x = row, y = column, upper-left
     * coordinate included). A geometry with SRID 0 is already in cell space at level 0; any other
     * is taken there through the georeference.
     */
    public JGeometry getCellCoordinate(JGeometry geometry, int pyramidLevel) {
      double[] ordinates = geometry.getOrdinatesArray().clone();
      double scale = Math.pow(2, pyramidLevel);
      Long ultRow = m_rasterInfo.getULTCoordinate(0);
      Long ultColumn = m_rasterInfo.getULTCoordinate(1);
      long row0 = ultRow == null ? 0 : ultRow;
      long column0 = ultColumn == null ? 0 : ultColumn;
      for (int i = 0; i + 1 < ordinates.length; i += geometry.getDimensions()) {
        double x = ordinates[i];
        double y = ordinates[i + 1];
        if (geometry.getSRID() != 0 && m_rowCoefficients != null) {
          ordinates[i] = m_rowCoefficients[0] + m_rowCoefficients[1] * x + m_rowCoefficients[2] * y;
          ordinates[i + 1] =
            m_columnCoefficients[0] + m_columnCoefficients[1] * x + m_columnCoefficients[2] * y;
        }
        ordinates[i] = row0 + (ordinates[i] - row0) / scale;
        ordinates[i + 1] = column0 + (ordinates[i + 1] - column0) / scale;
      }
      return new JGeometry(geometry.getGType(), 0, geometry.getElemInfo(), ordinates);
    }
  }
}
