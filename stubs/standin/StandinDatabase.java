// Stand-in for the spatial database host, which does not run here: a plain in-memory database that
// speaks JDBC and answers the PL/SQL blocks that JRaster and JGeoRaster send, as
// ../shared/standin.md says. It holds rasters (cells per band, row and column, bitmap masks) and
// raster data table rows, and computes every answer from them and from what it is sent. There is
// no compression, no resampling and no reprojection.
package standin;

import java.awt.Shape;
import java.awt.geom.Path2D;
import java.awt.geom.Rectangle2D;
import java.lang.reflect.Proxy;
import java.math.BigDecimal;
import java.nio.ByteBuffer;
import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.SQLException;
import java.sql.SQLFeatureNotSupportedException;
import java.sql.Struct;
import java.sql.Types;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import oracle.jdbc.OracleCallableStatement;
import oracle.spatial.geometry.JGeometry;
import oracle.sql.ARRAY;
import oracle.sql.ArrayDescriptor;
import oracle.sql.BLOB;
import oracle.sql.NUMBER;

public class StandinDatabase {
  /** Gives the value of a cell. */
  public interface CellFunction {
    double value(int band, int row, int column);
  }

  /** A raster the database holds. The host sets it up; level 0 cells are [band][row][column]. */
  public static class Raster {
    public final String schema, table, column, rasterDataTable;
    public final long id;
    public final String cellDepth;
    public final int rows, columns, bands;
    public final double[][][] cells;
    public String interleaving = "BSQ";
    public long ultRow = 0, ultColumn = 0;
    public String blockingType = "NONE";
    public long rowBlockSize, columnBlockSize, bandBlockSize;
    public int pyramidMaxLevel = 0;
    /** Georeference: row = r0 + r1*x + r2*y, column = c0 + c1*x + c2*y; null when none. */
    public Integer srid;
    public double[] rowCoefficients, columnCoefficients;
    /** Bitmap masks by layer number (band number + 1), one bit per level 0 cell. */
    public final Map<Integer, boolean[][]> masks = new HashMap<>();

    Raster(String schema, String table, String column, String rasterDataTable, long id,
      String cellDepth, int rows, int columns, int bands) {
      this.schema = schema;
      this.table = table;
      this.column = column;
      this.rasterDataTable = rasterDataTable;
      this.id = id;
      this.cellDepth = cellDepth;
      this.rows = rows;
      this.columns = columns;
      this.bands = bands;
      cells = new double[bands][rows][columns];
    }

    public Raster fill(CellFunction f) {
      for (int b = 0; b < bands; b++)
        for (int r = 0; r < rows; r++)
          for (int c = 0; c < columns; c++) cells[b][r][c] = f.value(b, r, c);
      return this;
    }

    public Raster georeference(int srid, double[] rowCoefficients, double[] columnCoefficients) {
      this.srid = srid;
      this.rowCoefficients = rowCoefficients;
      this.columnCoefficients = columnCoefficients;
      return this;
    }

    int rowsAt(int level) {
      return Math.max(1, rows >> level);
    }

    int columnsAt(int level) {
      return Math.max(1, columns >> level);
    }

    /** The cell of the band at the level, in absolute cell coordinates of that level. */
    double cell(int band, int level, long row, long column) throws SQLException {
      if (band < 0 || band >= bands || row < ultRow || column < ultColumn
        || row >= ultRow + rowsAt(level) || column >= ultColumn + columnsAt(level))
        throw new SQLException("cell outside the raster: band " + band + " (" + row + "," + column + ")");
      return cells[band][(int)(row - ultRow) << level][(int)(column - ultColumn) << level];
    }

    boolean masked(int layer, int level, long row, long column) throws SQLException {
      boolean[][] mask = masks.get(layer);
      if (mask == null) throw new SQLException("no bitmap mask for layer " + layer);
      cell(0, level, row, column);
      return mask[(int)(row - ultRow) << level][(int)(column - ultColumn) << level];
    }
  }

  /** A row of a raster data table. */
  public static class Block {
    public final String rasterDataTable;
    public final long rasterId;
    public final int level, bandBlock, rowBlock, columnBlock;
    public JGeometry mbr;
    public final BLOB blob = new BLOB();

    Block(String rasterDataTable, long rasterId, int level, int bandBlock, int rowBlock, int columnBlock) {
      this.rasterDataTable = rasterDataTable;
      this.rasterId = rasterId;
      this.level = level;
      this.bandBlock = bandBlock;
      this.rowBlock = rowBlock;
      this.columnBlock = columnBlock;
    }
  }

  private final int m_majorVersion, m_minorVersion;
  private final List<Raster> m_rasters = new ArrayList<>();
  private final List<Block> m_blocks = new ArrayList<>();

  /** A database that reports this version to the code's version checks. */
  public StandinDatabase(int majorVersion, int minorVersion) {
    m_majorVersion = majorVersion;
    m_minorVersion = minorVersion;
  }

  public Raster addRaster(String schema, String table, String column, String rasterDataTable,
    long id, String cellDepth, int rows, int columns, int bands) {
    Raster raster = new Raster(schema, table, column, rasterDataTable, id, cellDepth, rows, columns, bands);
    m_rasters.add(raster);
    return raster;
  }

  /** The rasters it holds. */
  public List<Raster> rasters() {
    return m_rasters;
  }

  /** The rows of every raster data table. */
  public List<Block> blocks() {
    return m_blocks;
  }

  interface Handler {
    Object call(String method, Object[] args) throws Exception;
  }

  @SuppressWarnings("unchecked")
  static <T> T proxy(Class<T> type, Handler handler) {
    return (T)Proxy.newProxyInstance(StandinDatabase.class.getClassLoader(), new Class<?>[] {type},
      (self, method, args) -> {
        switch (method.getName()) {
          case "hashCode": return System.identityHashCode(self);
          case "equals": return self == args[0];
          case "toString": return type.getSimpleName();
          // The connection and its statements all share this proxy, so close is ignored and
          // isClosed answers false even after close. A JDBC connection or statement reports true
          // once closed.
          case "close": return null;
          case "isClosed": return false;
          default: return handler.call(method.getName(), args == null ? new Object[0] : args);
        }
      });
  }

  static Struct struct(String typeName, Object[] attributes) {
    return proxy(Struct.class, (m, a) -> m.equals("getSQLTypeName") ? typeName : attributes);
  }

  /** A connection whose statements implement OracleCallableStatement. */
  public Connection connect() {
    DatabaseMetaData metaData = proxy(DatabaseMetaData.class, (m, a) -> {
      if (m.equals("getDatabaseMajorVersion")) return m_majorVersion;
      if (m.equals("getDatabaseMinorVersion")) return m_minorVersion;
      // Only the two version queries are answered; every other DatabaseMetaData method throws
      // SQLFeatureNotSupportedException, where a driver answers them.
      throw new SQLFeatureNotSupportedException(m);
    });
    return proxy(Connection.class, (m, a) -> {
      switch (m) {
        case "prepareCall":
        case "prepareStatement": return proxy(OracleCallableStatement.class, new Call((String)a[0]));
        case "getMetaData": return metaData;
        case "createStruct": return struct((String)a[0], (Object[])a[1]);
        // Any other Connection method, such as commit, setAutoCommit or createStatement, throws
        // here, unlike a driver's connection, which supports them.
        default: throw new SQLFeatureNotSupportedException(m);
      }
    });
  }

  static String name(String name) {
    return name.replace("\"", "").trim().toUpperCase();
  }

  /** One statement: its binds, its out parameters, and the block it runs. */
  class Call implements Handler {
    final String m_sql;
    final int m_marks;
    final Map<Integer, Object> m_in = new HashMap<>();
    final Map<Integer, Integer> m_outTypes = new HashMap<>();
    final Map<Integer, Object> m_out = new HashMap<>();
    final Map<String, Object> m_vars = new HashMap<>();

    Call(String sql) {
      StringBuilder text = new StringBuilder();
      int marks = 0;
      for (char c : sql.toCharArray()) {
        // Every '?' becomes a numbered marker, even one inside a quoted literal, whereas a JDBC
        // driver leaves literals alone. So a literal containing '?' changes the marker count here,
        // and the text the block runs.
        if (c == '?') text.append(":p").append(++marks);
        else text.append(c);
      }
      m_sql = text.toString();
      m_marks = marks;
    }

    public Object call(String method, Object[] a) throws Exception {
      // Any method whose name starts with "set" is taken as a bind at index a[0]. Statement
      // settings such as setQueryTimeout or setFetchSize are therefore checked against the marker
      // count and stored as binds instead of being applied.
      if (method.startsWith("set") || method.equals("registerOutParameter")) {
        int index = (Integer)a[0];
        if (index < 1 || index > m_marks) throw new SQLException("Invalid column index");
        if (method.equals("registerOutParameter")) m_outTypes.put(index, (Integer)a[1]);
        else m_in.put(index, method.equals("setNull") ? null : a[1]);
        return null;
      }
      if (method.equals("execute")) {
        run();
        return false;
      }
      Object value = m_out.get((Integer)a[0]);
      switch (method) {
        case "getString": return value == null ? null : value.toString();
        case "getLong": return value == null ? 0L : ((Number)value).longValue();
        case "getDouble": return value == null ? 0.0 : ((Number)value).doubleValue();
        case "getByte": return value == null ? (byte)0 : ((Number)value).byteValue();
        case "getBlob":
        case "getArray":
        // Numeric out values come back as the Double that was assigned, whereas the driver's
        // getObject gives a BigDecimal for a NUMBER out parameter.
        case "getObject": return value;
        // Other getters, for example getInt or getBigDecimal, throw here, though a driver supports
        // them for numeric out parameters.
        default: throw new SQLFeatureNotSupportedException(method);
      }
    }

    void run() throws SQLException {
      Matcher begin = Pattern.compile("(?im)^begin\\b").matcher(m_sql);
      String body = begin.find() ? m_sql.substring(begin.end()) : m_sql;
      body = body.replaceFirst("(?is)\\bend;\\s*$", "");
      String[] parts = body.split("(?i)\\bException\\s+when\\s+others\\s+then", 2);
      try {
        for (String statement : split(parts[0], ';')) {
          if (!statement.isEmpty()) statement(statement);
        }
      } catch (SQLException e) {
        Matcher handler = Pattern.compile(":p(\\d+)\\s*:=\\s*SdoGeorAggrPKG_error_message").matcher(
          parts.length > 1 ? parts[1] : "");
        if (!handler.find()) throw e;
        m_out.put(Integer.valueOf(handler.group(1)), e.getMessage());
      }
    }

    void statement(String s) throws SQLException {
      Matcher m;
      if ((m = match(s, "if\\s*\\((\\w+) is null\\)\\s*then\\s*SdoGeorAggrPKG_error_message\\s*:=\\s*'(.*)'")) != null) {
        if (m_vars.get(m.group(1).toLowerCase()) == null) throw new SQLException(m.group(2));
      } else if (match(s, "(raise|end if|update)\\b.*") != null) {
        // a raise follows the check above; the raster was changed in place, so update does nothing
      } else if ((m = match(s, "dbms_lob\\.createtemporary\\((\\w+),.*")) != null) {
        m_vars.put(m.group(1).toLowerCase(), new BLOB());
      } else if ((m = match(s, "select\\s+a\\.(\\S+?)\\s+into\\s+(\\w+)\\s+from\\s+(\\S+?)\\.(\\S+?)\\s+a\\s+where\\s+a\\.\\S+?\\.rasterid"
        + "\\s*=\\s*(\\S+?)\\s+and\\s+(?:upper\\()?a\\.\\S+?\\.rasterdatatable\\)?\\s*=\\s*(\\S+?)(\\s+for\\s+update)?")) != null) {
        Raster raster = find(m.group(3), m.group(4), m.group(1), (String)eval(m.group(6)), number(eval(m.group(5))));
        if (raster == null) throw new SQLException("no data found");
        m_vars.put(m.group(2).toLowerCase(), raster);
      } else if ((m = match(s, "(\\w+)\\s*:=\\s*validate\\('([^']*)',([^,]+),.*")) != null) {
        m_vars.put(m.group(1).toLowerCase(), find(null, null, null, m.group(2), Double.parseDouble(m.group(3))));
      } else if ((m = match(s, "delete from (\\S+?)\\.(\\S+?) where rasterID\\s*=\\s*(\\S+)")) != null) {
        String rdt = name(m.group(2));
        double id = number(eval(m.group(3)));
        m_blocks.removeIf(b -> name(b.rasterDataTable).equals(rdt) && b.rasterId == id);
      } else if ((m = match(s, "insert into (\\S+?)\\.(\\S+?)\\s+values\\s*\\((.*EMPTY_BLOB\\(\\))\\s*\\)"
        + "(?:\\s*RETURNING .* INTO :p(\\d+))?")) != null) {
        insert(m);
      } else if ((m = match(s, "(:p\\d+|\\w+)\\s*:=\\s*(.*)")) != null) {
        String target = m.group(1);
        Integer type = target.startsWith(":p") ? m_outTypes.get(Integer.valueOf(target.substring(2))) : null;
        Matcher call = Pattern.compile("(?is)sdo_geor\\.(\\w+)\\((.*)\\)").matcher(m.group(2));
        assign(target, call.matches() ? sdoGeor(call.group(1), call.group(2), type) : eval(m.group(2)));
      } else if ((m = match(s, "sdo_geor\\.(\\w+)\\((.*)\\)")) != null) {
        sdoGeor(m.group(1), m.group(2), null);
      } else {
        // Only statements that match the patterns above run; anything else fails, where the
        // database would run any valid PL/SQL.
        throw new SQLException("statement not supported: " + s);
      }
    }

    void insert(Matcher m) throws SQLException {
      List<String> values = split(m.group(3), ',');
      int[] keys = new int[4];
      for (int i = 0; i < 4; i++) keys[i] = (int)number(eval(values.get(i + 1)));
      Block block = new Block(m.group(2).replace("\"", ""), (long)number(eval(values.get(0))),
        keys[0], keys[1], keys[2], keys[3]);
      Object mbr = eval(values.get(5));
      if (mbr != null && !(mbr instanceof Struct)) throw new SQLException("the block MBR must be a geometry");
      block.mbr = JGeometry.loadJS((Struct)mbr);
      m_blocks.add(block);
      if (m.group(4) != null) {
        m_out.put(Integer.valueOf(m.group(4)), struct("MDSYS.SDO_RASTER", new Object[] {
          BigDecimal.valueOf(block.rasterId), keys[0], keys[1], keys[2], keys[3], mbr, block.blob}));
      }
    }

    void assign(String target, Object value) {
      if (target.startsWith(":p")) m_out.put(Integer.valueOf(target.substring(2)), value);
      else m_vars.put(target.toLowerCase(), value);
    }

    Object eval(String e) throws SQLException {
      e = e.trim();
      Matcher m;
      if (e.startsWith(":p")) return m_in.get(Integer.valueOf(e.substring(2)));
      if (e.startsWith("'")) return e.substring(1, e.length() - 1);
      if (e.equalsIgnoreCase("null")) return null;
      if ((m = match(e, "sdo_number_array\\((.*)\\)")) != null) {
        List<String> items = split(m.group(1), ',');
        double[] values = new double[items.size()];
        for (int i = 0; i < values.length; i++) values[i] = number(eval(items.get(i)));
        return values;
      }
      if ((m = match(e, "(\\w+)\\((\\d+)\\)")) != null) {
        return BigDecimal.valueOf(((double[])m_vars.get(m.group(1).toLowerCase()))[Integer.parseInt(m.group(2)) - 1]);
      }
      if ((m = match(e, "(\\w+)\\.metadata\\.getClobVal\\(\\)")) != null) {
        return metadata((Raster)m_vars.get(m.group(1).toLowerCase()));
      }
      if (m_vars.containsKey(e.toLowerCase())) return m_vars.get(e.toLowerCase());
      try {
        return Double.valueOf(e);
      } catch (NumberFormatException x) {
        throw new SQLException("expression not supported: " + e);
      }
    }

    /** Runs sdo_geor.name(gr, args): out arguments are assigned; the function result is returned. */
    Object sdoGeor(String function, String argumentText, Integer resultType) throws SQLException {
      List<String> a = split(argumentText, ',');
      Raster raster = (Raster)eval(a.get(0));
      a = a.subList(1, a.size());
      switch (function.toLowerCase()) {
        case "getrastersubset": {
          int level = (int)number(eval(a.get(0)));
          Object where = eval(a.get(1));
          if (a.get(3).startsWith(":p")) {
            // the data array form: (level, window or geometry, resampling, OUT data, OUT window, ...)
            long[] window = window(raster, level, where);
            double[] data = values(raster, level, window, null, "BSQ", null, null);
            assign(a.get(3), array(data));
            assign(a.get(4), array(doubles(window)));
            return null;
          }
          boolean outWindow = a.size() > 4 && a.get(4).matches("[A-Za-z]\\w*") && !a.get(4).equalsIgnoreCase("null");
          int k = outWindow ? 5 : 4;
          String storage = a.size() > k ? (String)eval(a.get(k)) : null;
          double[] background = a.size() > k + 1 ? (double[])eval(a.get(k + 1)) : null;
          String clip = a.size() > k + 2 ? (String)eval(a.get(k + 2)) : null;
          Shape inside = null;
          int[] bands;
          if (where instanceof Struct) {
            bands = bands(raster, (String)eval(a.get(2)), 1);
            if ("TRUE".equalsIgnoreCase(clip)) inside = shape(raster, level, (Struct)where);
          } else {
            bands = bands(raster, (String)eval(a.get(2)), 0);
          }
          long[] window = window(raster, level, where);
          assign(a.get(3), subset(raster, level, window, bands, storage, background, inside, 0));
          if (outWindow) assign(a.get(4), doubles(window));
          return null;
        }
        case "reproject": {
          // (level, window, targetSRID, resampling, storageParam, scale, lb, oArea, oWin, bgValues)
          int level = (int)number(eval(a.get(0)));
          Object target = eval(a.get(2));
          if (target != null && number(target) != 0 && (raster.srid == null || number(target) != raster.srid))
            throw new SQLException("reprojection to SRID " + target + " is not supported");
          long[] window = window(raster, level, eval(a.get(1)));
          assign(a.get(6), subset(raster, level, window, bands(raster, null, 0), (String)eval(a.get(4)), null, null, 0));
          assign(a.get(7), area(raster, level, window));
          assign(a.get(8), doubles(window));
          return null;
        }
        case "getbitmapmasksubset": {
          // (layer, level, window, lb[, oWin], storageParam)
          int layer = (int)number(eval(a.get(0)));
          int level = (int)number(eval(a.get(1)));
          long[] window = window(raster, level, eval(a.get(2)));
          boolean outWindow = a.size() > 5;
          assign(a.get(3), subset(raster, level, window, new int[1], (String)eval(a.get(outWindow ? 5 : 4)), null, null, layer));
          if (outWindow) assign(a.get(4), doubles(window));
          return null;
        }
        case "changecellvalue": {
          // (window or geometry, bands, newValue[, bgValues])
          long[] window = window(raster, 0, eval(a.get(0)));
          double value = number(eval(a.get(2)));
          for (int b : bands(raster, (String)eval(a.get(1)), 0))
            for (long r = window[0]; r <= window[2]; r++)
              for (long c = window[1]; c <= window[3]; c++)
                raster.cells[b][(int)(r - raster.ultRow)][(int)(c - raster.ultColumn)] = value;
          return null;
        }
        case "getcellvalue": {
          if (resultType != null && resultType == Types.ARRAY) {
            // (band, geometry, withXY) or (band, row, column, withXY)
            int band = (int)number(eval(a.get(0)));
            long[] window = window(raster, 0, a.size() == 3 ? eval(a.get(1))
              : new double[] {number(eval(a.get(1))), number(eval(a.get(2))), number(eval(a.get(1))), number(eval(a.get(2)))});
            boolean withXY = "TRUE".equalsIgnoreCase((String)eval(a.get(a.size() - 1)));
            List<Double> values = new ArrayList<>();
            for (long r = window[0]; r <= window[2]; r++) {
              for (long c = window[1]; c <= window[3]; c++) {
                if (withXY) values.addAll(List.of((double)r, (double)c));
                values.add(raster.cell(band, 0, r, c));
              }
            }
            return array(values.stream().mapToDouble(Double::doubleValue).toArray());
          }
          // (level, row, column, band) or (level, point, layer)
          int level = (int)number(eval(a.get(0)));
          if (a.size() == 3) {
            long[] cell = window(raster, level, eval(a.get(1)));
            return raster.cell((int)number(eval(a.get(2))) - 1, level, cell[0], cell[1]);
          }
          return raster.cell((int)number(eval(a.get(3))), level, (long)number(eval(a.get(1))), (long)number(eval(a.get(2))));
        }
        case "getbitmapmaskvalue": {
          // (layer, level, row, column) or (layer, level, point)
          int layer = (int)number(eval(a.get(0)));
          int level = (int)number(eval(a.get(1)));
          long[] cell = a.size() == 3 ? window(raster, level, eval(a.get(2)))
            : new long[] {(long)number(eval(a.get(2))), (long)number(eval(a.get(3)))};
          return raster.masked(layer, level, cell[0], cell[1]) ? 1.0 : 0.0;
        }
        case "setbitmapmask": {
          // (layer, source raster, NODATAMask)
          Raster source = (Raster)eval(a.get(1));
          if (source.bands != 1 || source.rows != raster.rows || source.columns != raster.columns)
            throw new SQLException("the mask raster must have 1 band and the same rows and columns");
          boolean[][] mask = new boolean[raster.rows][raster.columns];
          for (int r = 0; r < raster.rows; r++)
            for (int c = 0; c < raster.columns; c++) mask[r][c] = source.cells[0][r][c] != 0;
          raster.masks.put((int)number(eval(a.get(0))), mask);
          return null;
        }
        case "getrasterblocklocator": {
          // (level, bandBlock, rowBlock, columnBlock, lob, update, convert)
          int[] key = new int[4];
          for (int i = 0; i < 4; i++) key[i] = (int)number(eval(a.get(i)));
          for (Block b : blocksOf(raster)) {
            if (b.level == key[0] && b.bandBlock == key[1] && b.rowBlock == key[2] && b.columnBlock == key[3]) {
              assign(a.get(4), b.blob);
              return null;
            }
          }
          throw new SQLException("no raster block " + Arrays.toString(key));
        }
        case "getrasterdata": {
          // (level, lb, storageParam[, bgValues])
          int level = (int)number(eval(a.get(0)));
          double[] whole = {raster.ultRow, raster.ultColumn, Double.MAX_VALUE, Double.MAX_VALUE};
          assign(a.get(1), subset(raster, level, window(raster, level, whole), bands(raster, null, 0),
            (String)eval(a.get(2)), null, null, 0));
          return null;
        }
        case "generateblockmbr":
          for (Block b : blocksOf(raster)) b.mbr = blockMBR(raster, b);
          return null;
        case "validateblockmbr":
          for (Block b : blocksOf(raster)) {
            if (b.mbr == null || !Arrays.equals(b.mbr.getOrdinatesArray(), blockMBR(raster, b).getOrdinatesArray()))
              return "FALSE";
          }
          return "TRUE";
        default:
          throw new SQLException("sdo_geor." + function + " is not supported");
      }
    }
  }

  static Matcher match(String s, String regex) {
    Matcher m = Pattern.compile(regex, Pattern.CASE_INSENSITIVE | Pattern.DOTALL).matcher(s.trim());
    return m.matches() ? m : null;
  }

  /** Splits at the separator outside quotes and parentheses. */
  static List<String> split(String s, char separator) {
    List<String> parts = new ArrayList<>();
    int depth = 0, start = 0;
    boolean quoted = false;
    for (int i = 0; i < s.length(); i++) {
      char c = s.charAt(i);
      if (c == '\'') quoted = !quoted;
      else if (!quoted && c == '(') depth++;
      else if (!quoted && c == ')') depth--;
      else if (!quoted && depth == 0 && c == separator) {
        parts.add(s.substring(start, i).trim());
        start = i + 1;
      }
    }
    parts.add(s.substring(start).trim());
    return parts;
  }

  static double number(Object value) {
    if (value instanceof NUMBER) return ((NUMBER)value).doubleValue();
    if (value instanceof Number) return ((Number)value).doubleValue();
    return Double.parseDouble(value.toString().trim());
  }

  static double[] doubles(long[] values) {
    return Arrays.stream(values).asDoubleStream().toArray();
  }

  static ARRAY array(double[] values) throws SQLException {
    BigDecimal[] numbers = new BigDecimal[values.length];
    for (int i = 0; i < values.length; i++) numbers[i] = BigDecimal.valueOf(values[i]);
    return new ARRAY(ArrayDescriptor.createDescriptor("MDSYS.SDO_NUMBER_ARRAY", null), null, numbers);
  }

  Raster find(String schema, String table, String column, String rasterDataTable, double id) {
    for (Raster r : m_rasters) {
      if ((schema == null || name(schema).equals(name(r.schema)) && name(table).equals(name(r.table))
        && name(column).equals(name(r.column))) && name(rasterDataTable).equals(name(r.rasterDataTable)) && r.id == id)
        return r;
    }
    return null;
  }

  List<Block> blocksOf(Raster raster) {
    List<Block> blocks = new ArrayList<>();
    for (Block b : m_blocks) {
      if (name(b.rasterDataTable).equals(name(raster.rasterDataTable)) && b.rasterId == raster.id) blocks.add(b);
    }
    return blocks;
  }

  /** The block's rectangle in the cell space of its level. */
  static JGeometry blockMBR(Raster raster, Block block) {
    boolean blocked = !raster.blockingType.equalsIgnoreCase("NONE");
    long rows = blocked ? raster.rowBlockSize : raster.rowsAt(block.level);
    long columns = blocked ? raster.columnBlockSize : raster.columnsAt(block.level);
    long row = raster.ultRow + block.rowBlock * rows, column = raster.ultColumn + block.columnBlock * columns;
    return new JGeometry(2003, 0, new int[] {1, 1003, 3}, new double[] {row, column, row + rows - 1, column + columns - 1});
  }

  /** Band numbers from "0", "0,2" or "0-2" (null for all); layer numbers are band numbers plus 1. */
  static int[] bands(Raster raster, String text, int first) throws SQLException {
    if (text == null) return java.util.stream.IntStream.range(0, raster.bands).toArray();
    List<Integer> bands = new ArrayList<>();
    for (String part : text.split(",")) {
      String[] range = part.trim().split("-");
      int from = Integer.parseInt(range[0].trim()) - first;
      int to = Integer.parseInt(range[range.length - 1].trim()) - first;
      for (int b = from; b <= to; b++) {
        if (b < 0 || b >= raster.bands) throw new SQLException("no band " + b);
        bands.add(b);
      }
    }
    return bands.stream().mapToInt(Integer::intValue).toArray();
  }

  /** The geometry's ordinates in the cell space of the level (x = row, y = column). */
  static double[] cellOrdinates(Raster raster, int level, JGeometry geometry) throws SQLException {
    double[] o = geometry.getOrdinatesArray().clone();
    double scale = 1 << level;
    for (int i = 0; i + 1 < o.length; i += geometry.getDimensions()) {
      if (geometry.getSRID() != 0) {
        if (raster.rowCoefficients == null) throw new SQLException("the raster is not georeferenced");
        double[] p = raster.rowCoefficients, q = raster.columnCoefficients;
        double x = o[i], y = o[i + 1];
        o[i] = p[0] + p[1] * x + p[2] * y;
        o[i + 1] = q[0] + q[1] * x + q[2] * y;
      }
      o[i] = raster.ultRow + (o[i] - raster.ultRow) / scale;
      o[i + 1] = raster.ultColumn + (o[i + 1] - raster.ultColumn) / scale;
    }
    return o;
  }

  /** A window {row1, column1, row2, column2} or a geometry's MBR, clamped to the level. */
  static long[] window(Raster raster, int level, Object where) throws SQLException {
    double[] w;
    if (where instanceof Struct) {
      JGeometry geometry = JGeometry.loadJS((Struct)where);
      w = new JGeometry(geometry.getGType(), 0, geometry.getElemInfo(), cellOrdinates(raster, level, geometry)).getMBR();
    } else if (where instanceof ARRAY) {
      Object items = ((ARRAY)where).getArray();
      w = new double[4];
      for (int i = 0; i < 4; i++) w[i] = number(java.lang.reflect.Array.get(items, i));
    } else {
      w = (double[])where;
    }
    long[] window = {Math.max((long)Math.floor(w[0]), raster.ultRow), Math.max((long)Math.floor(w[1]), raster.ultColumn),
      Math.min((long)Math.floor(w[2]), raster.ultRow + raster.rowsAt(level) - 1),
      Math.min((long)Math.floor(w[3]), raster.ultColumn + raster.columnsAt(level) - 1)};
    if (window[0] > window[2] || window[1] > window[3]) throw new SQLException("the window is outside the raster");
    return window;
  }

  /** The polygon (or rectangle) of a geometry in the cell space of the level. */
  static Shape shape(Raster raster, int level, Struct struct) throws SQLException {
    JGeometry geometry = JGeometry.loadJS(struct);
    double[] o = cellOrdinates(raster, level, geometry);
    if (geometry.getElemInfo().length > 2 && geometry.getElemInfo()[2] == 3)
      return new Rectangle2D.Double(o[0], o[1], o[2] - o[0], o[3] - o[1]);
    Path2D.Double path = new Path2D.Double();
    path.moveTo(o[0], o[1]);
    for (int i = 2; i + 1 < o.length; i += geometry.getDimensions()) path.lineTo(o[i], o[i + 1]);
    path.closePath();
    return path;
  }

  /** The window as a rectangle in model space, or in cell space when not georeferenced. */
  static Struct area(Raster raster, int level, long[] window) {
    double[] o = new double[4];
    for (int corner = 0; corner < 4; corner += 2) {
      double row = raster.ultRow + (window[corner] - raster.ultRow) * (double)(1 << level);
      double column = raster.ultColumn + (window[corner + 1] - raster.ultColumn) * (double)(1 << level);
      if (raster.rowCoefficients != null) {
        double[] p = raster.rowCoefficients, q = raster.columnCoefficients;
        double det = p[1] * q[2] - p[2] * q[1];
        double x = ((row - p[0]) * q[2] - p[2] * (column - q[0])) / det;
        column = (p[1] * (column - q[0]) - q[1] * (row - p[0])) / det;
        row = x;
      }
      o[corner] = row;
      o[corner + 1] = column;
    }
    double[] rectangle = {Math.min(o[0], o[2]), Math.min(o[1], o[3]), Math.max(o[0], o[2]), Math.max(o[1], o[3])};
    return struct("MDSYS.SDO_GEOMETRY", new Object[] {2003, raster.srid == null ? 0 : raster.srid, null,
      new int[] {1, 1003, 3}, rectangle});
  }

  /**
   * The cells of the bands in the window, in the interleaving order. Cells whose centre lies
   * outside the shape take the background value (0 when none).
   */
  static double[] values(Raster raster, int level, long[] w, int[] bands, String interleaving,
    Shape inside, double[] background) throws SQLException {
    if (bands == null) bands = bands(raster, null, 0);
    int rows = (int)(w[2] - w[0] + 1), columns = (int)(w[3] - w[1] + 1), n = bands.length;
    double[] values = new double[rows * columns * n];
    for (int i = 0; i < values.length; i++) {
      int b, r, c;
      if (interleaving.equalsIgnoreCase("BIP")) {
        b = i % n; c = i / n % columns; r = i / n / columns;
      } else if (interleaving.equalsIgnoreCase("BIL")) {
        c = i % columns; b = i / columns % n; r = i / columns / n;
      } else {
        c = i % columns; r = i / columns % rows; b = i / columns / rows;
      }
      long row = w[0] + r, column = w[1] + c;
      values[i] = inside == null || inside.contains(row + 0.5, column + 0.5)
        ? raster.cell(bands[b], level, row, column)
        : background == null ? 0 : background[Math.min(b, background.length - 1)];
    }
    return values;
  }

  /**
   * A BLOB of the window's cells (or of the layer's mask bits when maskLayer is above 0) at the
   * cell depth and interleaving of the storage parameters, by default the raster's own (1BIT for
   * masks).
   */
  static BLOB subset(Raster raster, int level, long[] window, int[] bands, String storage,
    double[] background, Shape inside, int maskLayer) throws SQLException {
    Map<String, String> parameters = new HashMap<>();
    if (storage != null) {
      for (String parameter : storage.split(",")) {
        String[] pair = parameter.split("=", 2);
        if (pair.length == 2) parameters.put(pair[0].trim().toLowerCase(), pair[1].trim());
      }
    }
    if (!parameters.getOrDefault("compression", "NONE").equalsIgnoreCase("NONE"))
      throw new SQLException("compression " + parameters.get("compression") + " is not supported");
    String depth = parameters.getOrDefault("celldepth", "");
    if (bits(depth) == 0) depth = maskLayer > 0 ? "1BIT" : raster.cellDepth;
    double[] values;
    if (maskLayer > 0) {
      int columns = (int)(window[3] - window[1] + 1);
      values = new double[(int)(window[2] - window[0] + 1) * columns];
      for (int i = 0; i < values.length; i++) {
        values[i] = raster.masked(maskLayer, level, window[0] + i / columns, window[1] + i % columns) ? 1 : 0;
      }
    } else {
      values = values(raster, level, window, bands, parameters.getOrDefault("interleaving", raster.interleaving),
        inside, background);
    }
    BLOB blob = new BLOB();
    blob.setBytes(1, pack(values, depth));
    return blob;
  }

  static int bits(String depth) {
    Matcher m = Pattern.compile("(1|2|4|8|16|32|64)BIT(_U|_S|_REAL)?").matcher(depth.toUpperCase());
    return m.matches() ? Integer.parseInt(m.group(1)) : 0;
  }

  /** The values at the cell depth, big-endian; cells under 8 bits packed high bit first. */
  static byte[] pack(double[] values, String depth) {
    int bits = bits(depth);
    if (bits < 8) {
      byte[] packed = new byte[(values.length * bits + 7) / 8];
      for (int i = 0; i < values.length; i++) {
        packed[i * bits / 8] |= ((int)values[i] & ((1 << bits) - 1)) << (8 - bits - i * bits % 8);
      }
      return packed;
    }
    ByteBuffer buffer = ByteBuffer.allocate(values.length * bits / 8);
    for (double v : values) {
      if (bits == 8) buffer.put((byte)(long)v);
      else if (bits == 16) buffer.putShort((short)(long)v);
      else if (depth.equalsIgnoreCase("32BIT_REAL")) buffer.putFloat((float)v);
      else if (bits == 32) buffer.putInt((int)(long)v);
      else buffer.putDouble(v);
    }
    return buffer.array();
  }

  static String metadata(Raster r) {
    // The XML has no namespace and only these elements, whereas the database's raster metadata
    // declares a namespace and holds more, such as object and layer information.
    StringBuilder xml = new StringBuilder("<georasterMetadata><rasterInfo><cellDepth>" + r.cellDepth + "</cellDepth>");
    String[] types = {"ROW", "COLUMN", "BAND"};
    int[] sizes = {r.rows, r.columns, r.bands};
    for (int i = 0; i < 3; i++) {
      xml.append("<dimensionSize type=\"" + types[i] + "\"><size>" + sizes[i] + "</size></dimensionSize>");
    }
    xml.append("<ULTCoordinate><row>" + r.ultRow + "</row><column>" + r.ultColumn + "</column></ULTCoordinate>");
    xml.append("<blocking><type>" + r.blockingType + "</type>");
    if (!r.blockingType.equalsIgnoreCase("NONE")) {
      xml.append("<rowBlockSize>" + r.rowBlockSize + "</rowBlockSize><columnBlockSize>" + r.columnBlockSize
        + "</columnBlockSize><bandBlockSize>" + r.bandBlockSize + "</bandBlockSize>");
    }
    xml.append("</blocking><pyramid><maxLevel>" + r.pyramidMaxLevel + "</maxLevel></pyramid></rasterInfo>");
    if (r.rowCoefficients != null) {
      xml.append("<spatialReferenceInfo><SRID>" + r.srid + "</SRID><polynomialModel><pPolynomial><polynomialCoefficients>"
        + join(r.rowCoefficients) + "</polynomialCoefficients></pPolynomial><qPolynomial><polynomialCoefficients>"
        + join(r.columnCoefficients) + "</polynomialCoefficients></qPolynomial></polynomialModel></spatialReferenceInfo>");
    }
    return xml.append("</georasterMetadata>").toString();
  }

  static String join(double[] values) {
    StringBuilder text = new StringBuilder();
    for (double v : values) text.append(text.length() == 0 ? "" : " ").append(v);
    return text.toString();
  }
}
