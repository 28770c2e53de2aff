package oracle.spatial.georaster;

/**
 * One colormap entry: a cell value and its color. A null alpha means opaque.
 */
public class GeorColormapEntry {
  private double m_cellValue;
  private int m_red;
  private int m_green;
  private int m_blue;
  private Integer m_alpha;

  public GeorColormapEntry(double cellValue, int red, int green, int blue, Integer alpha) {
    m_cellValue = cellValue;
    m_red = red;
    m_green = green;
    m_blue = blue;
    m_alpha = alpha;
  }

  public double getCellValue() {
    return m_cellValue;
  }

  public int getRed() {
    return m_red;
  }

  public int getGreen() {
    return m_green;
  }

  public int getBlue() {
    return m_blue;
  }

  public Integer getAlpha() {
    return m_alpha;
  }
}
