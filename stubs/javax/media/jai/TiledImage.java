// Stand-in for the imaging extension's TiledImage: no registry here serves a jar of
// javax.media.jai. A one-tile RenderedImage over a WritableRaster of the given sample model.
package javax.media.jai;

import java.awt.Point;
import java.awt.Rectangle;
import java.awt.image.ColorModel;
import java.awt.image.Raster;
import java.awt.image.RenderedImage;
import java.awt.image.SampleModel;
import java.awt.image.WritableRaster;
import java.util.Vector;

public class TiledImage implements RenderedImage {
  private final WritableRaster m_tile;
  private final ColorModel m_colorModel;

  public TiledImage(int minX, int minY, int width, int height, int tileGridXOffset,
    int tileGridYOffset, SampleModel sampleModel, ColorModel colorModel) {
    // Width, height and the tile grid offsets are ignored: the single tile takes its size from the
    // sample model. JAI's TiledImage instead uses the sample model per tile of a grid covering
    // width by height.
    m_tile = Raster.createWritableRaster(sampleModel, new Point(minX, minY));
    m_colorModel = colorModel;
  }

  /** Copies the raster's samples into the image where they overlap. */
  public void setData(Raster raster) {
    m_tile.setRect(raster);
  }

  public Vector<RenderedImage> getSources() {
    return null;
  }

  public Object getProperty(String name) {
    return java.awt.Image.UndefinedProperty;
  }

  public String[] getPropertyNames() {
    return null;
  }

  public ColorModel getColorModel() {
    return m_colorModel;
  }

  public SampleModel getSampleModel() {
    return m_tile.getSampleModel();
  }

  public int getWidth() {
    return m_tile.getWidth();
  }

  public int getHeight() {
    return m_tile.getHeight();
  }

  public int getMinX() {
    return m_tile.getMinX();
  }

  public int getMinY() {
    return m_tile.getMinY();
  }

  public int getNumXTiles() {
    return 1;
  }

  public int getNumYTiles() {
    return 1;
  }

  public int getMinTileX() {
    return 0;
  }

  public int getMinTileY() {
    return 0;
  }

  public int getTileWidth() {
    return getWidth();
  }

  public int getTileHeight() {
    return getHeight();
  }

  public int getTileGridXOffset() {
    return getMinX();
  }

  public int getTileGridYOffset() {
    return getMinY();
  }

  public Raster getTile(int tileX, int tileY) {
    return m_tile;
  }

  public Raster getData() {
    return getData(m_tile.getBounds());
  }

  public Raster getData(Rectangle rect) {
    return copyData(m_tile.createCompatibleWritableRaster(rect));
  }

  public WritableRaster copyData(WritableRaster raster) {
    if (raster == null) raster = m_tile.createCompatibleWritableRaster();
    raster.setRect(m_tile);
    return raster;
  }
}
