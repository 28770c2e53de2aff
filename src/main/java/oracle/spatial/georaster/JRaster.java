/*
 * Reads from and writes to one stored georaster, held as a JGeoRaster, by running anonymous PL/SQL
 * blocks built as text against the database's sdo_geor package. Most read methods select the
 * georaster object by raster ID and raster data table, call an sdo_geor procedure into a temporary
 * BLOB or number array, and return that result as a Blob, a byte array, BigDecimal values or a
 * scalar. Overloads that take a geometry turn its MBR into a cell window, take away the ULT
 * offset, and hand off to the window overloads, which add the offset back before building SQL.
 * Where the database major version is below 11, the shorter call forms are used and the output
 * window is computed locally, clamped to the size of the pyramid level. The last requested window
 * and the last reprojection output area are kept as shared object state, and the byte-array subset
 * reader checks that window so it can stop early when a newer request replaces it.
 */
package oracle.spatial.georaster;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigDecimal;
import java.sql.Blob;
import java.sql.CallableStatement;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.Types;

import javax.imageio.stream.ImageInputStream;

import oracle.jdbc.OracleCallableStatement;
import oracle.jdbc.OraclePreparedStatement;
import oracle.jdbc.OracleTypes;
import oracle.spatial.geometry.JGeometry;
import oracle.spatial.georaster.sql.SdoGeoRaster;
import oracle.spatial.util.Util;
import oracle.sql.ARRAY;
import oracle.sql.ArrayDescriptor;
import oracle.sql.BLOB;
import oracle.sql.NUMBER;

/**
 * Holds no connection of its own: every query borrows the connection, schema, table, column,
 * raster ID, raster data table name, metadata and version numbers of the wrapped JGeoRaster, and
 * no method here closes that connection.
 */
public class JRaster {
     /**
      * Source of the connection, the table and column names, the raster ID, the metadata (ULT
      * offsets, dimension sizes, cell depth) and m_dbMajorVersion and m_dbMinorVersion, which
      * choose between the SQL variants.
      */
     private JGeoRaster m_georaster = null;
     /**
      * Pyramid level of the most recent window request recorded by the reprojection or byte-array
      * subset readers; together with the four window fields it identifies the request that is
      * currently current.
      */
     protected int m_pyramidLevel =0;
     /**
      * Window bounds are stored after the ULT offset has been added, so they are in the same
      * absolute cell coordinates that are written into the PL/SQL text, not the caller's relative
      * coordinates.
      */
     protected long m_startRow =0;
     protected long m_startColumn =0;
     protected long m_endRow =0;
     protected long m_endColumn =0;
     /**
      * Output area geometry returned by the last reprojection call on this object; it is
      * overwritten on each successful reprojection and stays null until the first one succeeds.
      */
     protected JGeometry m_outArea = null;
     /**
      * Byte count used for each read or write when copying between streams and BLOBs, which bounds
      * the size of the temporary buffer no matter how large the raster data is.
      */
     private static final int CHUNKSIZE=4096;


     /**
      * Returns a PL/SQL declaration fragment that must be placed in the declare section, before
      * begin, of any block that later uses the text from getValidateStmtStr, getUpdateStmtStr or
      * getExceptionStmtStr, because those refer to the variables and to the validate function
      * declared here.
      */
     static String getValidateProcStr()
     {
       // The validate function looks up the owner, table and column for an RDT and RID in
       // all_sdo_geor_sysdata after stripping double quotes from the RDT, selects the georaster
       // from that table using ENQUOTE_NAME on each identifier, appends the forUpdate text, and on
       // any error returns null instead of raising. The three out variables keep the location that
       // the last validate call found.
       return "  SdoGeorAggrPKG_out_owner varchar2(132);\n"
         +"  SdoGeorAggrPKG_out_table_name varchar2(132);\n"
         +"  SdoGeorAggrPKG_out_column_name varchar2(3000);\n"
         +"  SdoGeorAggrPKG_error_message varchar2(300):='';\n"
         +"  Function validate(rdt varchar2,rid number,owner out varchar2,tableName out varchar2,colName out varchar2,forUpdate varchar2) return sdo_georaster\n"
         +"  is\n"
         +"    num number;\n"
         +"    geor sdo_georaster;\n"
         +"  begin\n"
         +"    EXECUTE IMMEDIATE 'select owner,table_name,column_name from all_sdo_geor_sysdata where rdt_table_name=:1 and raster_id=:2' into owner,tableName,colName using replace(rdt,'\"'),rid;\n"
         +"    execute immediate 'SELECT t.'||SYS.DBMS_ASSERT.ENQUOTE_NAME(colName)||\n"
         +"      ' FROM '||SYS.DBMS_ASSERT.ENQUOTE_NAME(owner,false)||'.'||SYS.DBMS_ASSERT.ENQUOTE_NAME(tableName)||' t where t.'||SYS.DBMS_ASSERT.ENQUOTE_NAME(colName)||'.RASTERDATATABLE=:1 and t.'||SYS.DBMS_ASSERT.ENQUOTE_NAME(colName)||'.RASTERID=:2'||forUpdate into geor using replace(rdt,'\"'),rid;\n"
         +"    return geor;\n"
         +"  Exception \n"
         +"       when others  \n"
         +"       then  \n"
         +"          return null; \n" 
         +"  end;\n";
     }


     /**
      * Builds the statement text that fills one PL/SQL variable with a georaster through validate;
      * the result is only meaningful inside a block whose declare section holds getValidateProcStr
      * and whose handler comes from getExceptionStmtStr.
      */
     String getValidateStmtStr(Connection conn,SdoGeoRaster sgr,String varName,boolean allowNull,boolean forupdate) throws Exception
     {
       String sqlstr="";
       // A null SdoGeoRaster is allowed only when allowNull is set, in which case the variable is
       // simply set to null; otherwise the Java side throws GeoRasterException before any SQL
       // runs.
       if(sgr==null)
       { 
          if(allowNull)
             sqlstr="  "+varName+":=null;\n";
          else
             throw new GeoRasterException("RDT/RID is invalid.");
       }
       else
       {
          String updateStr="";
          // The lock clause is passed as the forUpdate argument of validate, which appends it to
          // its dynamic select, so the row is locked only when forupdate is true.
          if(forupdate)
            updateStr=" for update";
          // The RDT has its double quotes removed before it goes through Util.enquoteTableName,
          // and the RID is written as a Java double, so RID 42 appears in the text as 42.0. When
          // validate returns null the message records that RDT:RID pair and storage_error is
          // raised so that the handler from getExceptionStmtStr reports it through the out
          // parameter.
          sqlstr="  "+varName+":=validate('"+Util.enquoteTableName(conn,sgr.getRasterDataTable().replaceAll("\"",""))+"',"+sgr.getRasterID().doubleValue()+",SdoGeorAggrPKG_out_owner,SdoGeorAggrPKG_out_table_name,SdoGeorAggrPKG_out_column_name,'"+updateStr+"');\n"
                  +"  if("+varName+" is null)\n"
                  +"  then\n"
                  +"    SdoGeorAggrPKG_error_message:='Invalid RDT:RID==>"+Util.enquoteTableName(conn,sgr.getRasterDataTable().replaceAll("\"",""))+":"+sgr.getRasterID().doubleValue()+"';\n"
                  +"    raise storage_error;\n"
                  +"  end if;\n";
       }
       return sqlstr;
     }

     /**
      * Array form of the validation text: each georaster is validated into varName and then
      * appended to the PL/SQL collection arrayName, so the collection ends up in the same order as
      * the Java array.
      */
     String getValidateStmtStr(Connection conn,SdoGeoRaster [] sgral,String arrayName,String varName) throws Exception
     {
       String sqlstr="";
       // A null array is refused here, while an empty array yields an empty string and therefore
       // adds no statements to the block.
       if(sgral==null)
            throw new GeoRasterException("SdoGeoRaster[] parameter is invalid.");
       else
       {
          // Each element gets its own validate call, error check and collection extend; no lock
          // clause is passed, so none of these georasters are selected for update.
          for(int i=0;i<sgral.length;i++)
            sqlstr+="  "+varName+":=validate('"+Util.enquoteTableName(conn,sgral[i].getRasterDataTable().replaceAll("\"",""))+"',"+sgral[i].getRasterID().doubleValue()+",SdoGeorAggrPKG_out_owner,SdoGeorAggrPKG_out_table_name,SdoGeorAggrPKG_out_column_name,'');\n"
                  +"  if("+varName+" is null)\n"
                  +"  then\n"
                  +"    SdoGeorAggrPKG_error_message:='Invalid RDT:RID==>"+Util.enquoteTableName(conn,sgral[i].getRasterDataTable().replaceAll("\"",""))+":"+sgral[i].getRasterID().doubleValue()+"';\n"
                  +"    raise storage_error;\n"
                  +"  end if;\n"
                  +"  "+arrayName+".extend;\n"
                  +"  "+arrayName+"("+arrayName+".last):="+varName+";\n";
        
       }
       return sqlstr;
     }


     /**
      * Builds an UPDATE that writes varName back into the table and column found by the most
      * recent validate call, so it must come after that call in the same block or it would use the
      * location left by an earlier validate.
      */
     static String getUpdateStmtStr(Connection conn,SdoGeoRaster sgr,String varName) throws Exception
     {
          // Binds are the PL/SQL variable, the RID as a double, and the RDT after
          // Util.enquoteTableName with spaces, single quotes and double quotes removed, matching
          // the quote-free RDT that validate compares against.
          return "  EXECUTE IMMEDIATE 'UPDATE '||SYS.DBMS_ASSERT.ENQUOTE_NAME(SdoGeorAggrPKG_out_owner,false)||'.'||SYS.DBMS_ASSERT.ENQUOTE_NAME(SdoGeorAggrPKG_out_table_name)||' a SET a.'||SYS.DBMS_ASSERT.ENQUOTE_NAME(SdoGeorAggrPKG_out_column_name)||'=:1 where a.'||SYS.DBMS_ASSERT.ENQUOTE_NAME(SdoGeorAggrPKG_out_column_name)||'.rasterid=:2 and a.'||SYS.DBMS_ASSERT.ENQUOTE_NAME(SdoGeorAggrPKG_out_column_name)||'.RASTERDATATABLE=:3' using "+varName+","+sgr.getRasterID().doubleValue()+",'"+Util.enquoteTableName(conn,sgr.getRasterDataTable()).replaceAll(" ","").replaceAll("'","").replaceAll("\"","")+"';\n";
         
     }

     /**
      * Returns the exception section that closes a block built from the validation helpers; its
      * single question mark must be the last positional bind in the block, and it is assigned only
      * when an exception is raised, so on success that out parameter stays unset.
      */
     static String getExceptionStmtStr()
     {
       // When sqlcode is anything other than -6500 the database's own sqlerrm replaces
       // SdoGeorAggrPKG_error_message; for -6500 the message set by the validation statements is
       // kept. Either way the message is returned through the final bind.
       return "  Exception \n"+
              "       when others  \n"+
              "       then  \n"+
              "          if(sqlcode!=-6500) \n"+
              "          then \n"+
              "            SdoGeorAggrPKG_error_message:=sqlerrm; \n"+
              "          end if;\n"+
              "          ?:=SdoGeorAggrPKG_error_message; \n";
     }

      /**
       * Only classes in this package or subclasses can create an instance; the JGeoRaster passed
       * here is used by every later call and is never replaced.
       */
      protected JRaster(JGeoRaster georaster)
      {
          m_georaster = georaster;
      }

     /**
      * Returns whatever the last successful reprojection stored, so its value depends on which
      * reprojection call on this object ran most recently, not on the caller.
      */
     public JGeometry getOutArea()
     {
         return m_outArea;
     }

     /**
      * Returns the dataset values covering the specified rectangular 
      * reprojected sub-area at the resolution of the specified pyramid 
      * level dataset.
      *
      * @param pyramidLevel
      *        the pyramid level of the source raster.
      * @param geometry
     *        the source geometry. A null value is returned unless
     *        the geometry is two-dimensional.
      * @param resampling 
      *        the resampling method that could be one of each of these
      *        strings: NN, Bilinear, Cubic, Average4, Cubicspline, 
      *        Lanczos, Average16, Mode, Median.
      * @param targetSRID 
     *        the target SRID. If the value is 0, 
     *        the source SRID is used. The source 
     *        SRID must be set unless 0 is given.
     * @param scaleW
     *        not used.
     * @param cellDepth 
     *        target cell depth.
     * @param compression     
     *        compression.
     * @param interleaving
     *        interleaving.
      * @param quality 
      *        target quality.
     * @param scaleH
     *        the absolute cell size of target raster on Height.
     * @param outWindow 
      *        this parameter is INOUT. In input, it provides  
      *        optional resampling window; in output, actual 
     *        resampling window returned.
      * @param values 
      *        the pixel values of no data.
      *
      * @return
      */
     public byte[] getReprojectedRasterSubset(int pyramidLevel,
                                      JGeometry geometry,
                                      String resampling,
                                      String targetSRID,
                                      int scaleW,
                                      String cellDepth,
                                      String compression,
                                      String interleaving,
                                      int quality,
                                      int scaleH,
                                      long [] outWindow,
                                      double[] values)
     {
        // Only two-dimensional geometries are handled; a null geometry or one of any other
        // dimension gives null without touching the database.
        if(geometry!=null && geometry.getDimensions()==2)
        {
           // The geometry is converted to cell space at the requested pyramid level and only its
           // MBR is used, so the request becomes a rectangle even for a polygon. The MBR order is
           // start row, start column, end row, end column.
           double[] mbr=m_georaster.getMetadataObject().getSpatialReferenceInfo().getCellCoordinate(geometry,pyramidLevel).getMBR();
           // The casts truncate toward zero, so an MBR row of 12.7 becomes 12 and one of -0.5
           // becomes 0.
           long startRow=(long)mbr[0];
           long startColumn=(long)mbr[1];
           long endRow=(long)mbr[2];
           long endColumn=(long)mbr[3];

           // The ULT offset is taken away here because the window overload adds it back. With a
           // row ULT of 100 and an MBR start row of 150, the call passes 50 and the callee
           // restores 150.
           if(m_georaster.getMetadataObject().getRasterInfo().getULTCoordinate(0)!=null)
           {
              startRow=startRow-m_georaster.getMetadataObject().getRasterInfo().getULTCoordinate(0);
              endRow=endRow-m_georaster.getMetadataObject().getRasterInfo().getULTCoordinate(0);
           }

           if(m_georaster.getMetadataObject().getRasterInfo().getULTCoordinate(1)!=null)
           {
             startColumn=startColumn-m_georaster.getMetadataObject().getRasterInfo().getULTCoordinate(1);
             endColumn=endColumn-m_georaster.getMetadataObject().getRasterInfo().getULTCoordinate(1);
           }

           // scaleW is forwarded unchanged, as the window overload has the same parameter list
           // apart from the window.
           return getReprojectedRasterSubset(pyramidLevel,
                                             startRow,
                                             startColumn,
                                             endRow,
                                             endColumn,
                                             resampling,
                                             targetSRID,
                                             scaleW,
                                             cellDepth,
                                             compression,
                                             interleaving,
                                             quality,
                                             scaleH,
                                             outWindow,
                                             values);
        }
        else
            return null;
     }

	/**
	 * Returns the dataset values covering the specified rectangular 
	 * reprojected sub-area at the resolution of the specified pyramid 
	 * level dataset.
	 *
	 * @param pyramidLevel
	 *        the pyramid level of the source raster.
	 * @param startRow 
	 *        the starting row for the subsetting call.
	 * @param startColumn 
	 *        the starting column for the subsetting call.
	 * @param endRow 
	 *        the ending row for the subsetting call.
	 * @param endColumn 
	 *        the ending column for the subsetting call.
	 * @param resampling 
	 *        the resampling method that could be one of each of these
	 *        strings: NN, Bilinear, Cubic, Average4, Cubicspline, 
	 *        Lanczos, Average16, Mode, Median.
	 * @param targetSRID 
        *        the target SRID. If the value is 0, 
        *        the source SRID is used. The source 
        *        SRID must be set unless 0 is given.
        * @param scaleW
        *        not used.
        * @param cellDepth 
        *        target cell depth.
        * @param compression     
        *        compression.
        * @param interleaving
        *        interleaving.
	 * @param quality 
        *        target quality.
        * @param scaleH
        *        the absolute cell size of target raster on Height.
	 * @param outWindow 
        *        this parameter is INOUT. In input, it provides  
        *        optional resampling window; in output, actual 
        *        resampling window returned.
	 * @param values 
	 *        the pixel values of no data.
	 *
	 * @return
	 */
     public byte[] getReprojectedRasterSubset(int pyramidLevel,
                                              long startRow,
                                              long startColumn,
                                              long endRow,
                                              long endColumn,
                                              String resampling,
                                              String targetSRID,
                                              int scaleW,
                                              String cellDepth,
                                              String compression,
                                              String interleaving,
                                              int quality,
                                              int scaleH,
                                              long [] outWindow,
                                              double[] values)
	{

		// ULTCoordinate(1) supplies the column offset (ultY) and ULTCoordinate(0) the row offset
		// (ultX); a missing offset counts as 0, so rasters without ULT values keep their
		// coordinates.
		long ultY=0;
		if(m_georaster.getMetadataObject().getRasterInfo().getULTCoordinate(1)!=null)
				ultY=m_georaster.getMetadataObject().getRasterInfo().getULTCoordinate(1);
		long ultX=0;
		if(m_georaster.getMetadataObject().getRasterInfo().getULTCoordinate(0)!=null)
				ultX=m_georaster.getMetadataObject().getRasterInfo().getULTCoordinate(0);
		// From here on the window is absolute; these shifted values are what get recorded in the
		// shared fields and written into the PL/SQL text.
		startRow+=ultX;
		endRow+=ultX;
		startColumn+=ultY;
		endColumn+=ultY;

		InputStream is=null;
		ByteArrayOutputStream os=null;
		CallableStatement cs=null;
		Blob oraBlob=null;
		Connection conn = null;
		String schema_name = null;
		String geor_tbl = null;
		String geor_col = null;
		NUMBER rid = null;
		String rdt = null;
                
                String optionstr = "";
		// The cell depth is left out of the option string when it matches the raster's own depth,
		// ignoring case. Example: a raster of 8BIT_U asked for 8bit_u with JPEG-F and BIP gives
		// compression=JPEG-F,interleaving=BIP, and quality is then appended. A null cellDepth
		// throws here, outside the try, so the exception reaches the caller.
		if(cellDepth.equalsIgnoreCase(m_georaster.getMetadataObject().getRasterInfo().getCellDepth()))
		  optionstr="compression=" + compression + ",interleaving=" + interleaving;
                else
		  optionstr="compression=" + compression + ",cellDepth=" + cellDepth + 
				",interleaving=" + interleaving;

		// Quality is added only for the two JPEG compressions; for any other value, including
		// null, the quality argument is ignored.
		if ((compression != null) && ((compression.equals("JPEG-B")) || (compression.equals("JPEG-F")))) {
				optionstr += ",quality=" + quality;
		}

		// These values are read before the try, so a failure while reading them propagates instead
		// of becoming a null result.
		conn = m_georaster.getConnection();
		schema_name = m_georaster.getSchemaName();
		geor_tbl = m_georaster.getGeoRasterTable();
		geor_col = m_georaster.getGeoRasterColumn();
		rid = m_georaster.getRasterID();
		rdt = m_georaster.getRasterDataTable();

		// Records the request under this object's lock so the byte-array subset reader can see
		// that a newer request has replaced its own and stop reading.
		synchronized(this)
		{
				m_pyramidLevel=pyramidLevel;
				m_startRow=startRow;
				m_startColumn=startColumn;
				m_endRow=endRow;
				m_endColumn=endColumn;
		}


		try 
		{

				// Databases below major version 11 get no reprojection at all; the method returns
				// null from inside the try, so the finally block still runs with nothing to
				// release.
				if(m_georaster.m_dbMajorVersion<11)
          return null;
        else
        {

          // No-data values are written into the PL/SQL text as an sdo_number_array literal, or as
          // ,null when absent. An empty array throws on values[0], and the catch turns that into
          // null.
          String valArrayStr=",null";
          if(values!=null)
          {
             String tempStr=",sdo_number_array("+values[0];
             for(int i=1;i<values.length;i++)
                 tempStr+=","+values[i];
             tempStr+=")";

             valArrayStr=tempStr;
          }

					// The window and scaleH are inlined as literals and oWin is preset to the
					// requested window before reproject runs. Binds are 1 raster ID, 2 RDT, 3
					// pyramid level, 4 target SRID, 5 resampling, 6 options, then out parameters 7
					// BLOB, 8 to 11 output window and 12 output area. The stored RDT is uppercased
					// in SQL but the bound value is not, so the match needs rdt already in upper
					// case.
					cs = conn.prepareCall(
              "declare\n"+
              "  gr sdo_georaster;\n"+
              "  lb blob;\n"+
              "  oArea sdo_geometry;\n"+
              "  oWin sdo_number_array;\n"+
              "begin\n"+
              "oWin:=sdo_number_array("+startRow+","+startColumn+","+endRow+","+endColumn+");\n"+
              "dbms_lob.createtemporary(lb,true);\n"+
              "select a."+geor_col+
              " into gr from "+schema_name+"."+geor_tbl+" a where a."+geor_col+
              ".rasterid = ? and UPPER(a."+geor_col+
              ".rasterdatatable) = ?;\n"+
              "sdo_geor.reproject(gr,?, sdo_number_array("+startRow+","+startColumn+","+endRow+","+endColumn+
              "),?,?,?,"+scaleH+",lb,oArea,oWin"+valArrayStr+");\n"+
              "?:=lb;\n"+
              "?:=oWin(1);\n"+
              "?:=oWin(2);\n"+
              "?:=oWin(3);\n"+
              "?:=oWin(4);\n"+
              "?:=oArea;\n"+
              "end;\n");

					// The raster ID is an oracle.sql.NUMBER, so it is bound through the
					// driver-specific setNUMBER rather than a standard setter.
					OracleCallableStatement ocs = (OracleCallableStatement)cs;
					ocs.setNUMBER(1,rid);
					cs.setString(2,rdt);
					cs.setLong(3, pyramidLevel);
					cs.setString(4,targetSRID );
					// sdo_geor.reproject receives the resampling choice as a key=value parameter
					// string, hence the resampling= prefix.
					cs.setString(5,"resampling="+resampling);
					cs.setString(6,optionstr);
					cs.registerOutParameter(7, Types.BLOB);
					cs.registerOutParameter(8, Types.NUMERIC);
					cs.registerOutParameter(9, Types.NUMERIC);
					cs.registerOutParameter(10, Types.NUMERIC);
					cs.registerOutParameter(11, Types.NUMERIC);
					// The output area comes back as an MDSYS.SDO_GEOMETRY struct, so it must be
					// registered with that type name for the driver to return it.
					cs.registerOutParameter(12, OracleTypes.STRUCT,"MDSYS.SDO_GEOMETRY");

					// All out parameters are read after this single execute, in the same order as
					// the question marks in the PL/SQL text.
					cs.execute();

					oraBlob = cs.getBlob(7);
          long oWin1=cs.getLong(8);
          long oWin2=cs.getLong(9);
          long oWin3=cs.getLong(10);
          long oWin4=cs.getLong(11);
          // The output area is stored before the BLOB is checked for null, so getOutArea reflects
          // this call even when no raster bytes come back.
          m_outArea=JGeometry.loadJS(JGeoRaster.getOracleSTRUCTJS(cs.getObject(12)));

          // The actual window is copied only into an array of at least four elements; a null or
          // shorter array is left untouched.
          if(m_georaster.m_dbMajorVersion>=11 && outWindow!=null && outWindow.length>=4)
          {
            outWindow[0]=oWin1;
            outWindow[1]=oWin2;
            outWindow[2]=oWin3;
            outWindow[3]=oWin4;
          }

					// A null BLOB gives a null result; the finally block then closes the
					// statement.
					if(oraBlob==null) return null;

					is = oraBlob.getBinaryStream();
					os = new ByteArrayOutputStream();
					// The whole BLOB is copied into memory in CHUNKSIZE reads until read returns 0
					// or -1 at end of stream, so a 10000-byte BLOB takes three reads of 4096, 4096
					// and 1808 bytes.
					byte[] buffer = new byte[CHUNKSIZE];
					int readLen=CHUNKSIZE;
					do
					{
							readLen=is.read(buffer,0,CHUNKSIZE);
							if(readLen>0)
									os.write(buffer,0,readLen);
					}while(readLen>0);
          }

          // Reached only on the version 11 path after the copy loop, so os has been set by the
          // time this runs.
          return os.toByteArray();

				}
				catch(Exception e)
				{
					// Any SQL, driver or stream failure during the call is reported only as a null
					// result.
					return null;
				}
				finally
				{
					// The streams, the BLOB and the statement are released in separate try blocks
					// so that a failure closing one does not skip the others; failures are printed
					// only when debugging is on.
					try
					{
							if(is!=null) is.close();
							if(os!=null) os.close();
					}
					catch(Exception e)
					{
							if(JGeoRaster.m_debug)
							  	e.printStackTrace();
					}

					try
					{
							// Frees the temporary BLOB created in the PL/SQL block, since its
							// bytes have already been copied into the returned array.
							if(oraBlob!=null) oraBlob.free();
					}
					catch(Exception e)
					{
							if(JGeoRaster.m_debug)
							  	e.printStackTrace();
					}
          try
          {   
              // The statement is closed last, after the BLOB it produced has been freed.
              if(cs!=null) cs.close();
          }
          catch(Exception e)
          {   
              if(JGeoRaster.m_debug)
                    e.printStackTrace();
          }



				}
	}

	/**
	 * Returns the dataset values covering the specified rectangular 
	 * reprojected sub-area at the resolution of the specified pyramid 
	 * level dataset.
	 *
	 * @param pyramidLevel
	 *        the pyramid level of the source raster.
	 * @param geometry
         *        the source geometry.
	 * @param resampling 
	 *        the resampling method that could be one of each of these
	 *        strings: NN, Bilinear, Cubic, Average4, Cubicspline, 
	 *        Lanczos, Average16, Mode, Median.
	 * @param targetSRID 
        *        the target SRID. If the value is 0, 
        *        the source SRID is used. The source 
        *        SRID must be set unless 0 is given.
        * @param cellDepth 
        *        target cell depth.
        * @param compression     
        *        compression.
        * @param interleaving
        *        interleaving.
	 * @param quality 
        *        target quality.
	 * @param scaleH
	 *        the absolute cell size of target raster on Height.
	 * @param outWindow 
        *        this parameter is INOUT. In input, it provides  
        *        optional resampling window; in output, actual 
        *        resampling window returned.
	 * @param values 
	 *        the pixel values of no data.
	 *
	 * @return
	 */
   @Deprecated
   public BLOB getReprojectedRasterSubsetBlob(int pyramidLevel,JGeometry geometry,String resampling,String targetSRID,String cellDepth, String compression, String interleaving,int quality, int scaleH,long [] outWindow,double[] values)
   {
        // Deprecated form that casts the JDBC Blob to the driver's BLOB class; a null result
        // passes through as null.
        return (BLOB)getReprojectedRasterSubsetBlobJS(pyramidLevel,geometry,resampling,targetSRID,cellDepth,compression,interleaving,quality, scaleH,outWindow,values);
   }


   public Blob getReprojectedRasterSubsetBlobJS(int pyramidLevel,JGeometry geometry,String resampling,String targetSRID,String cellDepth, String compression, String interleaving,int quality, int scaleH,long [] outWindow,double[] values)
   {
        // Same geometry-to-window conversion as the byte-array reprojection: only 2D geometries
        // are accepted and the ULT offset is removed because the window overload adds it back.
        if(geometry!=null && geometry.getDimensions()==2)
        {
           // Rows come from MBR indexes 0 and 2 and columns from 1 and 3, truncated toward zero by
           // the casts.
           double[] mbr=m_georaster.getMetadataObject().getSpatialReferenceInfo().getCellCoordinate(geometry,pyramidLevel).getMBR();
           long startRow=(long)mbr[0];
           long startColumn=(long)mbr[1];
           long endRow=(long)mbr[2];
           long endColumn=(long)mbr[3];

           if(m_georaster.getMetadataObject().getRasterInfo().getULTCoordinate(0)!=null)
           {
              startRow=startRow-m_georaster.getMetadataObject().getRasterInfo().getULTCoordinate(0);
              endRow=endRow-m_georaster.getMetadataObject().getRasterInfo().getULTCoordinate(0);
           }

           if(m_georaster.getMetadataObject().getRasterInfo().getULTCoordinate(1)!=null)
           {
             startColumn=startColumn-m_georaster.getMetadataObject().getRasterInfo().getULTCoordinate(1);
             endColumn=endColumn-m_georaster.getMetadataObject().getRasterInfo().getULTCoordinate(1);
           }

           // Goes through the deprecated BLOB overload, which casts the Blob result of the window
           // method.
           return getReprojectedRasterSubsetBlob(pyramidLevel,startRow,startColumn,endRow,endColumn,resampling,targetSRID,cellDepth,compression,interleaving,quality,scaleH,outWindow,values);
        }
        else
            return null;

   }

	/**
	 * Returns the dataset values covering the specified rectangular 
	 * reprojected sub-area at the resolution of the specified pyramid 
	 * level dataset.
	 *
	 * @param pyramidLevel
	 *        the pyramid level of the source raster.
	 * @param startRow 
	 *        the starting row for the subsetting call.
	 * @param startColumn 
	 *        the starting column for the subsetting call.
	 * @param endRow 
	 *        the ending row for the subsetting call.
	 * @param endColumn 
	 *        the ending column for the subsetting call.
	 * @param resampling 
	 *        the resampling method that could be one of each of these
	 *        strings: NN, Bilinear, Cubic, Average4, Cubicspline, 
	 *        Lanczos, Average16, Mode, Median.
	 * @param targetSRID 
     *        the target SRID. If the value is 0, 
     *        the source SRID is used. The source 
     *        SRID must be set unless 0 is given.
     * @param cellDepth 
     *        target cell depth.
     * @param compression     
     *        compression.
     * @param interleaving
     *        interleaving.
	 * @param quality 
     *        target quality.
	 * @param scaleH
	 *        the absolute cell size of target raster on Height.
	 * @param outWindow 
     *        this parameter is INOUT. In input, it provides  
     *        optional resampling window; in output, actual 
     *        resampling window returned.
	 * @param values 
	 *        the pixel values of no data.
	 *
	 * @return
	 */
   @Deprecated
   public BLOB getReprojectedRasterSubsetBlob(int pyramidLevel,long startRow,long startColumn,long endRow,long endColumn,String resampling,String targetSRID,String cellDepth,String compression,String interleaving, int quality,int scaleH,long [] outWindow,double[] values)
   {
        // Deprecated form returning the driver BLOB class; it casts the Blob returned by the JS
        // method.
        return (BLOB)getReprojectedRasterSubsetBlobJS(pyramidLevel,startRow,startColumn,endRow,endColumn,resampling,targetSRID,cellDepth,compression,interleaving, quality,scaleH,outWindow,values);
   }

   /**
    * Like the byte-array reprojection but returns the temporary BLOB locator itself instead of
    * copying its bytes, so large results are not loaded into memory here.
    */
   public Blob getReprojectedRasterSubsetBlobJS(int pyramidLevel,long startRow,long startColumn,long endRow,long endColumn,String resampling,String targetSRID,String cellDepth,String compression,String interleaving, int quality,int scaleH,long [] outWindow,double[] values)
   {

		// Row offset from ULTCoordinate(0), column offset from ULTCoordinate(1), each 0 when
		// missing; the shifted window is what is recorded and sent.
		long ultY=0;
		if(m_georaster.getMetadataObject().getRasterInfo().getULTCoordinate(1)!=null)
				ultY=m_georaster.getMetadataObject().getRasterInfo().getULTCoordinate(1);
		long ultX=0;
		if(m_georaster.getMetadataObject().getRasterInfo().getULTCoordinate(0)!=null)
				ultX=m_georaster.getMetadataObject().getRasterInfo().getULTCoordinate(0);
		startRow+=ultX;
		endRow+=ultX;
		startColumn+=ultY;
		endColumn+=ultY;

		CallableStatement cs=null;
		Blob oraBlob=null;
		Connection conn = null;
		String schema_name = null;
		String geor_tbl = null;
		String geor_col = null;
		NUMBER rid = null;
		String rdt = null;
                
                String optionstr = "";
		// Same option rule as the byte-array reprojection: cellDepth is left out when it equals
		// the raster's depth in any case, and quality is appended only for JPEG-B or JPEG-F. A
		// null cellDepth throws before the try.
		if(cellDepth.equalsIgnoreCase(m_georaster.getMetadataObject().getRasterInfo().getCellDepth()))
		  optionstr="compression=" + compression + ",interleaving=" + interleaving;
                else
		  optionstr="compression=" + compression + ",cellDepth=" + cellDepth + 
				",interleaving=" + interleaving;

		if ((compression != null) && ((compression.equals("JPEG-B")) || (compression.equals("JPEG-F")))) {
				optionstr += ",quality=" + quality;
		}

		conn = m_georaster.getConnection();
		schema_name = m_georaster.getSchemaName();
		geor_tbl = m_georaster.getGeoRasterTable();
		geor_col = m_georaster.getGeoRasterColumn();
		rid = m_georaster.getRasterID();
		rdt = m_georaster.getRasterDataTable();

		// Records the request under the object's lock; this reader never checks the fields, but
		// the byte-array subset reader does, so this call can make a running subset read stop.
		synchronized(this)
		{
				m_pyramidLevel=pyramidLevel;
				m_startRow=startRow;
				m_startColumn=startColumn;
				m_endRow=endRow;
				m_endColumn=endColumn;
		}


		try 
		{

				// Below major version 11 the method returns null without preparing a statement.
				if(m_georaster.m_dbMajorVersion<11)
                                  return null;
                                else
                                {

                                  // The no-data values become an sdo_number_array literal in the
                                  // text, or ,null when the array is null.
                                  String valArrayStr=",null";
                                  if(values!=null)
                                  {
                                     String tempStr=",sdo_number_array("+values[0];
                                     for(int i=1;i<values.length;i++)
                                         tempStr+=","+values[i];
                                     tempStr+=")";

                                     valArrayStr=tempStr;
                                  }

					// Same block and bind layout as the byte-array reprojection: 1 raster ID, 2
					// RDT, 3 level, 4 target SRID, 5 resampling, 6 options, 7 BLOB, 8 to 11
					// window, 12 output area.
					cs = conn.prepareCall(
                                          "declare\n"+
                                          "  gr sdo_georaster;\n"+
                                          "  lb blob;\n"+
                                          "  oArea sdo_geometry;\n"+
                                          "  oWin sdo_number_array;\n"+
                                          "begin\n"+
                                          "oWin:=sdo_number_array("+startRow+","+startColumn+","+endRow+","+endColumn+");\n"+
                                          "dbms_lob.createtemporary(lb,true);\n"+
                                          "select a."+geor_col+
                                          " into gr from "+schema_name+"."+geor_tbl+" a where a."+geor_col+
                                          ".rasterid = ? and UPPER(a."+geor_col+
                                          ".rasterdatatable) = ?;\n"+
                                          "sdo_geor.reproject(gr,?, sdo_number_array("+startRow+","+startColumn+","+endRow+","+endColumn+
                                          "),?,?,?,"+scaleH+",lb,oArea,oWin"+valArrayStr+");\n"+
                                          "?:=lb;\n"+
                                          "?:=oWin(1);\n"+
                                          "?:=oWin(2);\n"+
                                          "?:=oWin(3);\n"+
                                          "?:=oWin(4);\n"+
                                          "?:=oArea;\n"+
                                          "end;\n");

					// The raster ID is bound with the driver-specific setNUMBER because it is held
					// as an oracle.sql.NUMBER.
					OracleCallableStatement ocs = (OracleCallableStatement)cs;
					ocs.setNUMBER(1,rid);
					cs.setString(2,rdt);
					cs.setLong(3, pyramidLevel);
					cs.setString(4,targetSRID );
					cs.setString(5,"resampling="+resampling);
					cs.setString(6,optionstr);
					cs.registerOutParameter(7, Types.BLOB);
					cs.registerOutParameter(8, Types.NUMERIC);
					cs.registerOutParameter(9, Types.NUMERIC);
					cs.registerOutParameter(10, Types.NUMERIC);
					cs.registerOutParameter(11, Types.NUMERIC);
					cs.registerOutParameter(12, OracleTypes.STRUCT,"MDSYS.SDO_GEOMETRY");

					// Execute runs the select, the reproject and the copies into the out
					// parameters in one round trip.
					cs.execute();


					oraBlob = cs.getBlob(7);
          long oWin1=cs.getLong(8);
          long oWin2=cs.getLong(9);
          long oWin3=cs.getLong(10);
          long oWin4=cs.getLong(11);
          // m_outArea is replaced before the window is copied, so getOutArea matches this call
          // once execute has succeeded.
          m_outArea=JGeometry.loadJS(JGeoRaster.getOracleSTRUCTJS(cs.getObject(12)));

          // The window is copied only into an array of at least four elements.
          if(m_georaster.m_dbMajorVersion>=11 && outWindow!=null && outWindow.length>=4)
          {
            outWindow[0]=oWin1;
            outWindow[1]=oWin2;
            outWindow[2]=oWin3;
            outWindow[3]=oWin4;
          }

          }

          // This method does not free the returned temporary BLOB; the caller owns it, and only
          // the statement is closed in finally.
          return oraBlob;

				}
				catch(Exception e)
				{
					// Any failure, including a failed cast or execute, is reported as null.
					return null;
				}
				finally
				{

          try
          {   
              // Closing the statement does not free the BLOB that was returned to the caller.
              if(cs!=null) cs.close();
          }
          catch(Exception e)
          {   
              if(JGeoRaster.m_debug)
                    e.printStackTrace();
          }

				}
   }

   @Deprecated
   public BLOB getRasterSubsetBlob(int pyramidLevel,long startRow,long startColumn,long endRow,long endColumn,String bandNumbers,String cellDepth,String compression,String interleaving,int quality,long[] outWindow,double[] values)
   {
        // Deprecated form that casts the JS result to the driver BLOB class.
        return (BLOB)getRasterSubsetBlobJS(pyramidLevel,startRow,startColumn,endRow,endColumn,bandNumbers,cellDepth,compression,interleaving,quality,outWindow,values);
   }

   /**
    * Returns a temporary BLOB holding a rectangular subset of the chosen bands; the caller owns
    * the BLOB, and the output window is either returned by the database or computed locally on
    * older versions.
    */
   public Blob getRasterSubsetBlobJS(int pyramidLevel,long startRow,long startColumn,long endRow,long endColumn,String bandNumbers,String cellDepth,String compression,String interleaving,int quality,long[] outWindow,double[] values)
   {

		// The row offset comes from ULTCoordinate(0) and the column offset from ULTCoordinate(1),
		// both defaulting to 0; the later fallback takes them off again to report a relative
		// window.
		long ultY=0;
		if(m_georaster.getMetadataObject().getRasterInfo().getULTCoordinate(1)!=null)
				ultY=m_georaster.getMetadataObject().getRasterInfo().getULTCoordinate(1);
		long ultX=0;
		if(m_georaster.getMetadataObject().getRasterInfo().getULTCoordinate(0)!=null)
				ultX=m_georaster.getMetadataObject().getRasterInfo().getULTCoordinate(0);
		startRow+=ultX;
		endRow+=ultX;
		startColumn+=ultY;
		endColumn+=ultY;

		CallableStatement cs=null;
		Connection conn = m_georaster.getConnection();
		String schema_name = m_georaster.getSchemaName();
		String geor_tbl = m_georaster.getGeoRasterTable();
		String geor_col = m_georaster.getGeoRasterColumn();
		NUMBER rid = m_georaster.getRasterID();
		String rdt = m_georaster.getRasterDataTable();

		// Unlike the reprojection readers, cellDepth is always included here, even when it matches
		// the raster's own depth.
		String optionstr="compression=" + compression + ",cellDepth=" + cellDepth + 
				",interleaving=" + interleaving;

		// Quality is added only for JPEG-B and JPEG-F; a null compression skips this check.
		if ((compression != null) && ((compression.equals("JPEG-B")) || (compression.equals("JPEG-F")))) {
				optionstr += ",quality=" + quality;
		}

		try 
		{
				String sqlstr;
				// Major version 11 and later use the call form with an output window; older
				// versions use the short form and the window is worked out in Java afterwards.
				if(m_georaster.m_dbMajorVersion>=11)
				{
                                  // Here an absent values array adds nothing to the call instead
                                  // of a ,null argument, so the procedure's own default applies.
                                  String valArrayStr="";
                                  if(values!=null)
                                  {
                                     String tempStr=",sdo_number_array("+values[0];
                                     for(int i=1;i<values.length;i++)
                                         tempStr+=","+values[i];
                                     tempStr+=")";

                                     valArrayStr=tempStr;
                                  }

                                  // Version 11 binds: 1 raster ID, 2 RDT, 3 level, 4 band numbers,
                                  // 5 options, then out 6 BLOB and 7 to 10 window; oWin is preset
                                  // to the requested window.
                                  sqlstr=
                                          "declare\n"+
                                          "  gr sdo_georaster;\n"+
                                          "  lb blob;\n"+
                                          "  oWin sdo_number_array;\n"+
                                          "begin\n"+
                                          "oWin:=sdo_number_array("+startRow+","+startColumn+","+endRow+","+endColumn+");\n"+
                                          "dbms_lob.createtemporary(lb,true);\n"+
                                          "select a."+geor_col+
                                          " into gr from "+schema_name+"."+geor_tbl+" a where a."+geor_col+
                                          ".rasterid = ? and UPPER(a."+geor_col+
                                          ".rasterdatatable) = ?;\n"+
                                          "sdo_geor.getRasterSubset(gr,?, sdo_number_array("+startRow+","+startColumn+","+endRow+","+endColumn+
                                          "),?,lb,oWin,?"+valArrayStr+");\n"+
                                          "?:=lb;\n"+
                                          "?:=oWin(1);\n"+
                                          "?:=oWin(2);\n"+
                                          "?:=oWin(3);\n"+
                                          "?:=oWin(4);\n"+
                                          "end;\n";
				}
				else
				{
                                  // Pre-11 block with the same first six positions but no window
                                  // out parameters and no no-data values.
                                  sqlstr=
                                          "declare\n"+
                                          "gr sdo_georaster;\n"+
                                          "lb blob;\n"+
                                          "begin\n"+
                                          "dbms_lob.createtemporary(lb,true);\n"+
                                          "select a."+geor_col+
                                          " into gr from "+schema_name+"."+geor_tbl+" a where a."+geor_col+
                                          ".rasterid = ? and UPPER(a."+geor_col+
                                          ".rasterdatatable) = ?;\n"+
                                          "sdo_geor.getRasterSubset(gr,?,sdo_number_array("+startRow+","+startColumn+","+endRow+","+endColumn+
                                          "),?,lb,?);\n"+
                                          "?:=lb;\n"+
                                          "end;\n";
				}

					cs = conn.prepareCall(sqlstr);

					OracleCallableStatement ocs = (OracleCallableStatement)cs;
					// The bind order is the same for both SQL variants up to position 6, which is
					// why one sequence of setters serves both.
					ocs.setNUMBER(1,rid);
					cs.setString(2,rdt);
					cs.setLong(3, pyramidLevel);
					cs.setString(4,bandNumbers);
					cs.setString(5,optionstr);
					cs.registerOutParameter(6, Types.BLOB);
                    // The window out parameters exist only in the version 11 text, so registering
                    // them for older versions would not match the statement.
                    if(m_georaster.m_dbMajorVersion>=11)
                    {
					  cs.registerOutParameter(7, Types.NUMERIC);
					  cs.registerOutParameter(8, Types.NUMERIC);
					  cs.registerOutParameter(9, Types.NUMERIC);
					  cs.registerOutParameter(10, Types.NUMERIC);
                    }

					cs.execute();
					Blob oraBlob = cs.getBlob(6);

                    // With version 11 and an array of four or more, the database's actual window
                    // is copied out; otherwise the fallback below computes one.
                    if(m_georaster.m_dbMajorVersion>=11 && outWindow!=null && outWindow.length>=4)
                    {
                      outWindow[0]=cs.getLong(7);
                      outWindow[1]=cs.getLong(8);
                      outWindow[2]=cs.getLong(9);
                      outWindow[3]=cs.getLong(10);
                    }
                    else if(outWindow!=null)
                    {
                      // The fallback takes off the ULT offset added earlier, so the reported
                      // window is relative again, then clamps it to the level's extent.
                      long outStartRow=startRow-ultX;
                      long outEndRow=endRow-ultX;
                      long outStartColumn=startColumn-ultY;
                      long outEndColumn=endColumn-ultY;

                      long rws=0;
                      long cls=0;

                      // A missing dimension size leaves 0, which makes the upper clamp -1 and
                      // forces the end row or column to -1.
                      if(m_georaster.getMetadataObject().getRasterInfo().getDimensionSize(0)!=null)
                        rws=m_georaster.getMetadataObject().getRasterInfo().getDimensionSize(0);

                      if(m_georaster.getMetadataObject().getRasterInfo().getDimensionSize(1)!=null)
                        cls=m_georaster.getMetadataObject().getRasterInfo().getDimensionSize(1);

                      // Each pyramid level halves the size. Example: 1000 rows at level 2 gives
                      // scale 4 and a last row of 1000/4-1 = 249; with 1001 rows integer division
                      // still gives 249.
                      int scale=(int)Math.pow(2,pyramidLevel);

                      if(outStartRow<0)
                       outStartRow=0;

                      // Only the ends are clamped; a start beyond the end is not adjusted.
                      if(outEndRow>rws/scale-1)
                       outEndRow=rws/scale-1;

                      if(outStartColumn<0)
                       outStartColumn=0;

                      if(outEndColumn>cls/scale-1)
                       outEndColumn=cls/scale-1;

                      outWindow[0]=outStartRow;
                      outWindow[1]=outStartColumn;
                      outWindow[2]=outEndRow;
                      outWindow[3]=outEndColumn;
                    }

          // The temporary BLOB is returned without being freed; the caller owns it.
          return oraBlob;

				}
				catch(Exception e)
				{
					// Failures of any kind give null, and the statement is still closed in
					// finally.
					return null;
				}
                finally
                {
                    try
                    {
                        // Errors while closing are ignored silently here, unlike the byte-array
                        // readers, which print them in debug mode.
                        if(cs!=null) cs.close();
                    }
                    catch(Exception e)
                    {
                    }
                }
   }

   @Deprecated
   BLOB getRasterSubsetBlob(int pyramidLevel,JGeometry geometry,String bandNumbers,String cellDepth,String compression,String interleaving,int quality,long[] outWindow,double[] values)
   {
        // Package-private deprecated form that casts the Blob result to the driver BLOB class.
        return (BLOB)getRasterSubsetBlobJS(pyramidLevel,geometry,bandNumbers,cellDepth,compression,interleaving,quality,outWindow,values);
   }

   /**
    * Geometry form of the Blob subset reader: only 2D geometries are handled, and the MBR window
    * is made relative by taking off the ULT offset, which the window method adds back.
    */
   public Blob getRasterSubsetBlobJS(int pyramidLevel,JGeometry geometry,String bandNumbers,String cellDepth,String compression,String interleaving,int quality,long[] outWindow,double[] values)
   {
        if(geometry!=null && geometry.getDimensions()==2)
        {
           // Only the MBR of the geometry at this pyramid level is used, so the result is the
           // enclosing rectangle.
           double[] mbr=m_georaster.getMetadataObject().getSpatialReferenceInfo().getCellCoordinate(geometry,pyramidLevel).getMBR();
           long startRow=(long)mbr[0];
           long startColumn=(long)mbr[1];
           long endRow=(long)mbr[2];
           long endColumn=(long)mbr[3];

           if(m_georaster.getMetadataObject().getRasterInfo().getULTCoordinate(0)!=null)
           {
              startRow=startRow-m_georaster.getMetadataObject().getRasterInfo().getULTCoordinate(0);
              endRow=endRow-m_georaster.getMetadataObject().getRasterInfo().getULTCoordinate(0);
           }

           if(m_georaster.getMetadataObject().getRasterInfo().getULTCoordinate(1)!=null)
           {
             startColumn=startColumn-m_georaster.getMetadataObject().getRasterInfo().getULTCoordinate(1);
             endColumn=endColumn-m_georaster.getMetadataObject().getRasterInfo().getULTCoordinate(1);
           }

           // Hands the relative window to the window overload, which records nothing shared but
           // does its own version handling.
           return getRasterSubsetBlobJS(pyramidLevel,startRow,startColumn,endRow,endColumn,bandNumbers,cellDepth,compression,interleaving,quality,outWindow,values);
        }
        else
            return null;
   }

   /**
    * Passes the geometry itself to sdo_geor.getRasterSubset instead of converting it to an MBR
    * window, so the database can clip to the polygon; non-2D or null geometries give null.
    */
   public Blob getRasterSubset(int pyramidLevel,JGeometry geometry,String bandNumbers,String storageParam,double[] values,String polygonClip)
   {
        if(geometry!=null && geometry.getDimensions()==2)
        {
		CallableStatement cs=null;
		Connection conn = m_georaster.getConnection();
		String schema_name = m_georaster.getSchemaName();
		String geor_tbl = m_georaster.getGeoRasterTable();
		String geor_col = m_georaster.getGeoRasterColumn();
		NUMBER rid = m_georaster.getRasterID();
		String rdt = m_georaster.getRasterDataTable();

		// Only the text FALSE, in any letter case, turns clipping off; every other value sends
		// TRUE. A null polygonClip throws here, before the try, so it reaches the caller.
		String clipStr="TRUE";
		if(polygonClip.equalsIgnoreCase("FALSE"))
		  clipStr="FALSE";

		try 
		{
                  // No-data values are inlined as an sdo_number_array literal, or the word null
                  // when the array is null.
                  String valArrayStr="null";
                  if(values!=null)
                  {
                     String tempStr="sdo_number_array("+values[0];
                     for(int i=1;i<values.length;i++)
                         tempStr+=","+values[i];
                     tempStr+=")";

                     valArrayStr=tempStr;
                  }

					// Binds: 1 raster ID, 2 RDT, 3 geometry assigned to oWin, 4 level, 5 band
					// numbers, 6 storage parameters, 7 clip flag, then out 8 BLOB. The stored RDT
					// is uppercased in SQL while the bound value is not.
					cs = conn.prepareCall(
                          "declare\n"+
                          "  gr sdo_georaster;\n"+
                          "  lb blob;\n"+
                          "  oWin sdo_geometry;\n"+
                          "begin\n"+
                          "dbms_lob.createtemporary(lb,true);\n"+
                          "select a."+geor_col+
                          " into gr from "+schema_name+"."+geor_tbl+" a where a."+geor_col+
                          ".rasterid = ? and UPPER(a."+geor_col+
                          ".rasterdatatable) = ?;\n"+
                          "oWin:=?;\n"+
                          "sdo_geor.getRasterSubset(gr,?,oWin,?,lb,?,"+valArrayStr+",?);\n"+
                          "?:=lb;\n"+
                          "end;\n");

					OracleCallableStatement ocs = (OracleCallableStatement)cs;
					ocs.setNUMBER(1,rid);
					cs.setString(2,rdt);
					// JGeometry.store converts the Java geometry into the database geometry object
					// that setObject binds.
					cs.setObject(3,JGeometry.store(geometry,conn));
					cs.setLong(4, pyramidLevel);
					cs.setString(5,bandNumbers);
					cs.setString(6,storageParam);
					cs.setString(7,clipStr);
					cs.registerOutParameter(8, Types.BLOB);

					cs.execute();
					// The temporary BLOB is returned without being freed; closing the statement in
					// finally does not release it.
					return cs.getBlob(8);
				}
				catch(Exception e)
				{
					return null;
				}
                finally
                {
                    try
                    {
                        if(cs!=null) cs.close();
                    }
                    catch(Exception e)
                    {
                    }
                }
        }
        // Reached only when the geometry is null or not two-dimensional.
        return null;
   }

   /**
    * Same polygon subset as the previous overload but also returns the actual cell window through
    * outWindow.
    */
   public Blob getRasterSubset(int pyramidLevel,JGeometry geometry,String bandNumbers,long[] outWindow,String storageParam,double[] values,String polygonClip)
   {
        if(geometry!=null && geometry.getDimensions()==2)
        {
		CallableStatement cs=null;
		Connection conn = m_georaster.getConnection();
		String schema_name = m_georaster.getSchemaName();
		String geor_tbl = m_georaster.getGeoRasterTable();
		String geor_col = m_georaster.getGeoRasterColumn();
		NUMBER rid = m_georaster.getRasterID();
		String rdt = m_georaster.getRasterDataTable();

		// Clipping is off only for FALSE in any case; a null polygonClip throws before the try.
		String clipStr="TRUE";
		if(polygonClip.equalsIgnoreCase("FALSE"))
		  clipStr="FALSE";

		try 
		{
                  String valArrayStr="null";
                  if(values!=null)
                  {
                     String tempStr="sdo_number_array("+values[0];
                     for(int i=1;i<values.length;i++)
                         tempStr+=","+values[i];
                     tempStr+=")";

                     valArrayStr=tempStr;
                  }

					// Binds as in the previous overload up to 8 BLOB, then out 9 to 12 for the
					// four window values from outWin.
					cs = conn.prepareCall(
                          "declare\n"+
                          "  gr sdo_georaster;\n"+
                          "  lb blob;\n"+
                          "  oWin sdo_geometry;\n"+
                          "  outWin sdo_number_array;\n"+
                          "begin\n"+
                          "dbms_lob.createtemporary(lb,true);\n"+
                          "select a."+geor_col+
                          " into gr from "+schema_name+"."+geor_tbl+" a where a."+geor_col+
                          ".rasterid = ? and UPPER(a."+geor_col+
                          ".rasterdatatable) = ?;\n"+
                          "oWin:=?;\n"+
                          "sdo_geor.getRasterSubset(gr,?,oWin,?,lb,outWin,?,"+valArrayStr+",?);\n"+
                          "?:=lb;\n"+
                          "?:=outWin(1);\n"+
                          "?:=outWin(2);\n"+
                          "?:=outWin(3);\n"+
                          "?:=outWin(4);\n"+
                          "end;\n");

					OracleCallableStatement ocs = (OracleCallableStatement)cs;
					ocs.setNUMBER(1,rid);
					cs.setString(2,rdt);
					cs.setObject(3,JGeometry.store(geometry,conn));
					cs.setLong(4, pyramidLevel);
					cs.setString(5,bandNumbers);
					cs.setString(6,storageParam);
					cs.setString(7,clipStr);
					cs.registerOutParameter(8, Types.BLOB);
					cs.registerOutParameter(9, Types.NUMERIC);
					cs.registerOutParameter(10, Types.NUMERIC);
					cs.registerOutParameter(11, Types.NUMERIC);
					cs.registerOutParameter(12, Types.NUMERIC);

					cs.execute();
					Blob oraBlob = cs.getBlob(8);
          long oWin1=cs.getLong(9);
          long oWin2=cs.getLong(10);
          long oWin3=cs.getLong(11);
          long oWin4=cs.getLong(12);

          // The window is copied only when the array has room for four values; otherwise it is
          // read and discarded.
          if(outWindow!=null && outWindow.length>=4)
          {
            outWindow[0]=oWin1;
            outWindow[1]=oWin2;
            outWindow[2]=oWin3;
            outWindow[3]=oWin4;
          }

          // The caller owns the returned temporary BLOB.
          return oraBlob;
				}
				catch(Exception e)
				{
					return null;
				}
                finally
                {
                    try
                    {
                        if(cs!=null) cs.close();
                    }
                    catch(Exception e)
                    {
                    }
                }
        }
        return null;
   }

   /**
    * Geometry form of the byte-array subset reader: only 2D geometries are handled, and the ULT
    * offset is removed because the window method adds it back before recording the request.
    */
   public byte[] getRasterSubset(int pyramidLevel,JGeometry geometry,String bandNumbers,int reserved,String cellDepth,String compression,String interleaving,int quality,long[] outWindow,double[] values)
   {
        if(geometry!=null && geometry.getDimensions()==2)
        {
           double[] mbr=m_georaster.getMetadataObject().getSpatialReferenceInfo().getCellCoordinate(geometry,pyramidLevel).getMBR();
           long startRow=(long)mbr[0];
           long startColumn=(long)mbr[1];
           long endRow=(long)mbr[2];
           long endColumn=(long)mbr[3];

           if(m_georaster.getMetadataObject().getRasterInfo().getULTCoordinate(0)!=null)
           {
              startRow=startRow-m_georaster.getMetadataObject().getRasterInfo().getULTCoordinate(0);
              endRow=endRow-m_georaster.getMetadataObject().getRasterInfo().getULTCoordinate(0);
           }

           if(m_georaster.getMetadataObject().getRasterInfo().getULTCoordinate(1)!=null)
           {
             startColumn=startColumn-m_georaster.getMetadataObject().getRasterInfo().getULTCoordinate(1);
             endColumn=endColumn-m_georaster.getMetadataObject().getRasterInfo().getULTCoordinate(1);
           }

           // reserved and the remaining arguments are forwarded unchanged.
           return getRasterSubset(pyramidLevel,startRow,startColumn,endRow,endColumn,bandNumbers,reserved,cellDepth,compression,interleaving,quality,outWindow,values);
        }
        else
            return null;
   }

   /**
    * Returns the subset bytes in memory, choosing among three call forms by database version, and
    * stops early with null when another request on this object replaces the recorded window while
    * it is still reading.
    */
   public byte[] getRasterSubset(int pyramidLevel,long startRow,long startColumn,long endRow,long endColumn,String bandNumbers,int reserved,String cellDepth,String compression,String interleaving,int quality,long[] outWindow,double[] values)
   {

		long ultY=0;
		if(m_georaster.getMetadataObject().getRasterInfo().getULTCoordinate(1)!=null)
				ultY=m_georaster.getMetadataObject().getRasterInfo().getULTCoordinate(1);
		long ultX=0;
		if(m_georaster.getMetadataObject().getRasterInfo().getULTCoordinate(0)!=null)
				ultX=m_georaster.getMetadataObject().getRasterInfo().getULTCoordinate(0);
		startRow+=ultX;
		endRow+=ultX;
		startColumn+=ultY;
		endColumn+=ultY;

		InputStream is=null;
		ByteArrayOutputStream os=null;
		CallableStatement cs=null;
		Blob oraBlob=null;
		Connection conn = m_georaster.getConnection();
		String schema_name = m_georaster.getSchemaName();
		String geor_tbl = m_georaster.getGeoRasterTable();
		String geor_col = m_georaster.getGeoRasterColumn();
		NUMBER rid = m_georaster.getRasterID();
		String rdt = m_georaster.getRasterDataTable();

                String optionstr = "";
		// cellDepth is left out when it equals the raster's own depth in any case. cellDepth must
		// not be null, since equalsIgnoreCase is called on it outside the try.
		if(cellDepth.equalsIgnoreCase(m_georaster.getMetadataObject().getRasterInfo().getCellDepth()))
		  optionstr="compression=" + compression + ",interleaving=" + interleaving;
                else
		  optionstr="compression=" + compression + ",cellDepth=" + cellDepth + 
				",interleaving=" + interleaving;

		// compression must not be null here, because equals is called on it without a null check
		// and outside the try.
		if ((compression.equals("JPEG-B")) || (compression.equals("JPEG-F"))) {
				optionstr += ",quality=" + quality;
		}

        // Single quotes are removed from the option string before it is bound.
        optionstr=optionstr.replaceAll("'","");

		// Recording under the lock publishes this request as the current one; any later call that
		// records a window on this object replaces it.
		synchronized(this)
		{
				m_pyramidLevel=pyramidLevel;
				m_startRow=startRow;
				m_startColumn=startColumn;
				m_endRow=endRow;
				m_endColumn=endColumn;
		}
		// Copies of the absolute window this request recorded, used by the read loop to see
		// whether the shared fields still describe this request.
		final long reqStartRow=startRow, reqStartColumn=startColumn, reqEndRow=endRow, reqEndColumn=endColumn;

		try 
		{
				String sqlstr;
				// Major version 11 and later use the form with the output window and optional
				// no-data values; a ,null argument is passed when values is null.
				if(m_georaster.m_dbMajorVersion>=11)
				{
                                  String valArrayStr=",null";
                                  if(values!=null)
                                  {
                                     String tempStr=",sdo_number_array("+values[0];
                                     for(int i=1;i<values.length;i++)
                                         tempStr+=","+values[i];
                                     tempStr+=")";

                                     valArrayStr=tempStr;
                                  }

                                  // Version 11 binds: 1 raster ID, 2 RDT, 3 level, 4 band numbers,
                                  // 5 options, then out 6 BLOB and 7 to 10 window.
                                  sqlstr=
                                          "declare\n"+
                                          "  gr sdo_georaster;\n"+
                                          "  lb blob;\n"+
                                          "  oWin sdo_number_array;\n"+
                                          "begin\n"+
                                          "oWin:=sdo_number_array("+startRow+","+startColumn+","+endRow+","+endColumn+");\n"+
                                          "dbms_lob.createtemporary(lb,true);\n"+
                                          "select a."+geor_col+
                                          " into gr from "+schema_name+"."+geor_tbl+" a where a."+geor_col+
                                          ".rasterid = ? and UPPER(a."+geor_col+
                                          ".rasterdatatable) = ?;\n"+
                                          "sdo_geor.getRasterSubset(gr,?, sdo_number_array("+startRow+","+startColumn+","+endRow+","+endColumn+
                                          "),?,lb,oWin,?"+valArrayStr+");\n"+
                                          "?:=lb;\n"+
                                          "?:=oWin(1);\n"+
                                          "?:=oWin(2);\n"+
                                          "?:=oWin(3);\n"+
                                          "?:=oWin(4);\n"+
                                          "end;\n";
				}
				else if(m_georaster.m_dbMinorVersion>=2)
				{
                                  // Pre-11 databases with minor version 2 or later take the option
                                  // string at 5 and return the BLOB at 6, with no output window.
                                  sqlstr=
                                          "declare\n"+
                                          "gr sdo_georaster;\n"+
                                          "lb blob;\n"+
                                          "begin\n"+
                                          "dbms_lob.createtemporary(lb,true);\n"+
                                          "select a."+geor_col+
                                          " into gr from "+schema_name+"."+geor_tbl+" a where a."+geor_col+
                                          ".rasterid = ? and UPPER(a."+geor_col+
                                          ".rasterdatatable) = ?;\n"+
                                          "sdo_geor.getRasterSubset(gr,?, sdo_number_array("+startRow+","+startColumn+","+endRow+","+endColumn+
                                          "),?, lb ,?);\n"+
                                          "?:=lb;\n"+
                                          "end;\n";
				}
				else
				{
                                  // The oldest form takes no option string, so the BLOB moves up
                                  // to position 5 and compression, cell depth and interleaving are
                                  // not applied.
                                  sqlstr=
                                          "declare\n"+
                                          "gr sdo_georaster;\n"+
                                          "lb blob;\n"+
                                          "begin\n"+
                                          "dbms_lob.createtemporary(lb,true);\n"+
                                          "select a."+geor_col+
                                          " into gr from "+schema_name+"."+geor_tbl+" a where a."+geor_col+
                                          ".rasterid = ? and UPPER(a."+geor_col+
                                          ".rasterdatatable) = ?;\n"+
                                          "sdo_geor.getRasterSubset(gr,?, sdo_number_array("+startRow+","+startColumn+","+endRow+","+endColumn+
                                          "),?, lb);\n"+
                                          "?:=lb;\n"+
                                          "end;\n";
				}

					cs = conn.prepareCall(sqlstr);

					OracleCallableStatement ocs = (OracleCallableStatement)cs;
					ocs.setNUMBER(1,rid);
					cs.setString(2,rdt);
					cs.setLong(3, pyramidLevel);
					cs.setString(4,bandNumbers);
                    // This test picks out exactly the oldest form, so the option string is bound
                    // only where the SQL has a place for it and the BLOB position follows.
                    if(m_georaster.m_dbMajorVersion<11 && m_georaster.m_dbMinorVersion<2)
                    {
					  cs.registerOutParameter(5, Types.BLOB);
                    }
                    else
                    {
					  cs.setString(5,optionstr);
					  cs.registerOutParameter(6, Types.BLOB);
                    }
                    // The four window out parameters exist only in the version 11 text.
                    if(m_georaster.m_dbMajorVersion>=11)
                    {
					  cs.registerOutParameter(7, Types.NUMERIC);
					  cs.registerOutParameter(8, Types.NUMERIC);
					  cs.registerOutParameter(9, Types.NUMERIC);
					  cs.registerOutParameter(10, Types.NUMERIC);
                    }

					cs.execute();

                    // The BLOB is read from 5 for the oldest form and from 6 for all others,
                    // matching the registration above.
                    if(m_georaster.m_dbMajorVersion<11 && m_georaster.m_dbMinorVersion<2)
					  oraBlob = cs.getBlob(5);
                    else
					  oraBlob = cs.getBlob(6);

                    // On version 11 the local window variables are replaced by the database's
                    // actual window, which is then copied into outWindow.
                    if(m_georaster.m_dbMajorVersion>=11)
                    {
                      startRow=cs.getLong(7);
                      startColumn=cs.getLong(8);
                      endRow=cs.getLong(9);
                      endColumn=cs.getLong(10);
                    }

                    if(m_georaster.m_dbMajorVersion>=11 && outWindow!=null && outWindow.length>=4)
                    {
                      outWindow[0]=startRow;
                      outWindow[1]=startColumn;
                      outWindow[2]=endRow;
                      outWindow[3]=endColumn;
                    }
                    else if(outWindow!=null)
                    { 
                      // In the fallback the ULT offset is taken off and the window clamped to the
                      // level's size. Example with no ULT, 1000 rows at level 1: an end row of 600
                      // becomes 1000/2-1 = 499.
                      startRow=startRow-ultX;
                      endRow=endRow-ultX;
                      startColumn=startColumn-ultY;
                      endColumn=endColumn-ultY;
                      
                      long rws=0;
                      long cls=0;
                      
                      if(m_georaster.getMetadataObject().getRasterInfo().getDimensionSize(0)!=null)
                        rws=m_georaster.getMetadataObject().getRasterInfo().getDimensionSize(0);
                    
                      if(m_georaster.getMetadataObject().getRasterInfo().getDimensionSize(1)!=null)
                        cls=m_georaster.getMetadataObject().getRasterInfo().getDimensionSize(1);
                    
                      // 2 to the power of the pyramid level; missing dimension sizes stay 0, which
                      // makes the upper clamp -1.
                      int scale=(int)Math.pow(2,pyramidLevel);
                    
                      if(startRow<0)
                       startRow=0;
                    
                      if(endRow>rws/scale-1)
                       endRow=rws/scale-1;
                    
                      if(startColumn<0)
                       startColumn=0;
                    
                      if(endColumn>cls/scale-1)
                       endColumn=cls/scale-1;
                    
                      outWindow[0]=startRow;
                      outWindow[1]=startColumn;
                      outWindow[2]=endRow;
                      outWindow[3]=endColumn;
                    }

					// A null BLOB gives a null result, and the finally block closes the statement.
					if(oraBlob==null) return null;

					is = oraBlob.getBinaryStream();
					os = new ByteArrayOutputStream();
					byte[] buffer = new byte[CHUNKSIZE];
					int readLen=CHUNKSIZE;
					// readLen starts at CHUNKSIZE so the first pass always runs; the loop ends
					// when read returns 0 or -1.
					while(readLen>0)
					{
							// give up when another request has replaced the current subset
							if(pyramidLevel!=m_pyramidLevel || reqStartRow!=m_startRow || reqStartColumn!=m_startColumn || reqEndRow!=m_endRow || reqEndColumn!=m_endColumn)
									return null;
							// The request check above runs before every chunk, so a replaced
							// request stops after at most one more chunk; the finally block still
							// frees the BLOB.
							readLen=is.read(buffer,0,CHUNKSIZE);
							if(readLen>0)
									os.write(buffer,0,readLen);
					}

          // Returns the whole BLOB content once the stream is exhausted without the request being
          // replaced.
          return os.toByteArray();

				}
				catch(Exception e)
				{
					return null;
				}
				finally
				{
					// Streams, the temporary BLOB and the statement are released in separate try
					// blocks so a failure on one does not skip the rest.
					try
					{
							if(is!=null) is.close();
							if(os!=null) os.close();
					}
					catch(Exception e)
					{
							if(JGeoRaster.m_debug)
							  	e.printStackTrace();
					}

					try
					{
							// The temporary BLOB is freed here because its bytes have been copied,
							// or the read was abandoned.
							if(oraBlob!=null) oraBlob.free();
					}
					catch(Exception e)
					{
							if(JGeoRaster.m_debug)
							  	e.printStackTrace();
					}
          try
          {   
              if(cs!=null) cs.close();
          }
          catch(Exception e)
          {   
              if(JGeoRaster.m_debug)
                    e.printStackTrace();
          }
				}
   }


   /**
    * Returns the cell values of a raster subset given by a window.
    * A database error message is thrown as an exception.
    */
   public BigDecimal[] getRasterSubsetDataArray(int pyramidLevel,long[] startCoordinate,String resampling,BigDecimal[] oWin,String cellDepth,double[] values) throws Exception
	{
                // Unlike the readers above, this one locates the georaster through the validate
                // helpers, which look it up in all_sdo_geor_sysdata, and it reports database
                // errors by throwing instead of returning null.
                Connection conn = m_georaster.getConnection();
                String exception = "";
                // The block is assembled in the order the helpers require: the validate
                // declarations, begin, the validation of gr without locking, the procedure call,
                // then the handler whose question mark is position 8.
                try (CallableStatement cs=conn.prepareCall(
                  "declare\n"+
                  "  gr  sdo_georaster;\n"+
                  getValidateProcStr()+
                  "begin\n"
                  +getValidateStmtStr(conn,new SdoGeoRaster(m_georaster),"gr",false,false)+
                  "   sdo_geor.getRasterSubset(gr,?,?,?,?,?,?,?);\n"+
                  getExceptionStmtStr()+
                  "end;"))
                {

                    // 2 startCoordinate, 3 resampling and 6 cellDepth are each bound as SQL NULL
                    // when the Java value is null; 4 and 5 are out arrays for the data and the
                    // window.
                    cs.setInt(1,pyramidLevel);
                    if(startCoordinate!=null)
                       cs.setArray(2,new ARRAY(ArrayDescriptor.createDescriptor("MDSYS.SDO_NUMBER_ARRAY",conn),conn,startCoordinate));
                    else
                       cs.setNull(2,Types.ARRAY,"MDSYS.SDO_NUMBER_ARRAY");
                    if(resampling!=null)
                       cs.setString(3,resampling);    
                    else
                       cs.setNull(3,Types.VARCHAR);    
                    cs.registerOutParameter(4,Types.ARRAY,"MDSYS.SDO_NUMBER_ARRAY");
                    cs.registerOutParameter(5,Types.ARRAY,"MDSYS.SDO_NUMBER_ARRAY");
                    if(cellDepth!=null)
                       cs.setString(6,cellDepth);
                    else
                       cs.setNull(6,Types.VARCHAR);
                    if(startCoordinate!=null)
                       cs.setArray(7,new ARRAY(ArrayDescriptor.createDescriptor("MDSYS.SDO_NUMBER_ARRAY",conn),conn,values));
                    else
                       cs.setNull(7,Types.ARRAY,"MDSYS.SDO_NUMBER_ARRAY");
                    // Position 8 is the question mark inside the handler from getExceptionStmtStr;
                    // it is assigned only when the block raises an error.
                    cs.registerOutParameter(8,Types.VARCHAR);

                    cs.execute();

                    exception=cs.getString(8);

                    // A null value, or the text null, means no error was reported; any other text
                    // becomes the message of the thrown Exception.
                    if(exception!=null && !exception.equals("null"))
                       throw new Exception(exception);

                    // Both out arrays are MDSYS.SDO_NUMBER_ARRAY values, which the driver returns
                    // as BigDecimal arrays.
                    BigDecimal[] dataarray=(BigDecimal[])cs.getArray(4).getArray();
                    BigDecimal[] tempoWin=(BigDecimal[])cs.getArray(5).getArray();
                    // oWin must be supplied by the caller with at least four elements; only the
                    // first four window values are copied.
                    oWin[0]=tempoWin[0];
                    oWin[1]=tempoWin[1];
                    oWin[2]=tempoWin[2];
                    oWin[3]=tempoWin[3];

                    return dataarray;
                }
  }


   /**
    * Returns the cell values of a raster subset given by a geometry.
    * A database error message is thrown as an exception.
    */
   public BigDecimal[] getRasterSubsetDataArray(int pyramidLevel,JGeometry geometry,String resampling,BigDecimal[] oWin,String cellDepth,double[] values,boolean options) throws Exception
	{
                // Geometry form of the data-array reader, using the same validate helpers and the
                // same error reporting through the handler's out parameter, here at position 9.
                Connection conn = m_georaster.getConnection();
                String exception = "";
                try (CallableStatement cs=conn.prepareCall(
                  "declare\n"+
                  "  gr  sdo_georaster;\n"+
                  getValidateProcStr()+
                  "begin\n"
                  +getValidateStmtStr(conn,new SdoGeoRaster(m_georaster),"gr",false,false)+
                  "   sdo_geor.getRasterSubset(gr,?,?,?,?,?,?,?,?);\n"+
                  getExceptionStmtStr()+
                  "end;"))
                {

                    cs.setInt(1,pyramidLevel);
                    // A null geometry is bound as a NULL MDSYS.SDO_GEOMETRY; otherwise
                    // JGeometry.storeJS converts it for setObject.
                    if(geometry!=null)
                       cs.setObject(2,JGeometry.storeJS(geometry,conn));
                    else
                       cs.setNull(2,Types.STRUCT,"MDSYS.SDO_GEOMETRY");
                    if(resampling!=null)
                       cs.setString(3,resampling);    
                    else
                       cs.setNull(3,Types.VARCHAR);    
                    cs.registerOutParameter(4,Types.ARRAY,"MDSYS.SDO_NUMBER_ARRAY");
                    cs.registerOutParameter(5,Types.ARRAY,"MDSYS.SDO_NUMBER_ARRAY");
                    if(cellDepth!=null)
                       cs.setString(6,cellDepth);
                    else
                       cs.setNull(6,Types.VARCHAR);
                    if(geometry!=null)
                       cs.setArray(7,new ARRAY(ArrayDescriptor.createDescriptor("MDSYS.SDO_NUMBER_ARRAY",conn),conn,values));
                    else
                       cs.setNull(7,Types.ARRAY,"MDSYS.SDO_NUMBER_ARRAY");
                       // The boolean is sent as the text True or False at position 8.
                       if(options)
                           cs.setString(8,"True");
                       else
                           cs.setString(8,"False");        
                    cs.registerOutParameter(9,Types.VARCHAR);

                    cs.execute();

                    exception=cs.getString(9);

                    // A reported error closes the statement and throws with the database message;
                    // the later close by try-with-resources has no effect on an already closed
                    // statement.
                    if(exception!=null && !exception.equals("null"))
                    {
                       cs.close();
                       throw new Exception(exception);
                     }


                    BigDecimal[] dataarray=(BigDecimal[])cs.getArray(4).getArray();
                    BigDecimal[] tempoWin=(BigDecimal[])cs.getArray(5).getArray();
                    oWin[0]=tempoWin[0];
                    oWin[1]=tempoWin[1];
                    oWin[2]=tempoWin[2];
                    oWin[3]=tempoWin[3];

                    // The early close is repeated on the success path; the try-with-resources
                    // close that follows does nothing more.
                    cs.close();
                    return dataarray;
                }
  }
   
   /**
    * Returns a bitMap mask image data.
    *
    * @param pyramidLevel 
    *        the pyramid level of the source raster.
    * @param geometry
    *        the source geometry.
    * @param maskValue 
    *        The value(0 or 1) of bitmap mask bit. 
    *        If maskValue == 1, it is returned
    *        else it is set to 0.
    * @param cellDepth 
    *        "NONE" -> same as in the dataset.
    *        "1BIT"
    *        "2BIT"
    *        "4BIT"
    *        "8BIT_U"
    *        "8BIT_S"
    *        "16BIT_U"
    *        "16BIT_S"
    *        "32BIT_U"
    *        "32BIT_S"
    *        "32BIT_REAL"
    * @param outputFormat 
    *        The output format (compression) of the raster type data.
    * @param outWindow 
    *        this parameter is INOUT. In input, it provides  
    *        optional resampling window; in output, actual 
    *        resampling window returned.
    *
    */
  @Deprecated
   BLOB getBitmapMaskSubsetBlob(int pyramidLevel,JGeometry geometry,int maskValue,String cellDepth,String outputFormat,long[] outWindow)
   {

     // Deprecated form that casts the Blob result of the JS method to the driver BLOB class.
     return (BLOB)getBitmapMaskSubsetBlobJS(pyramidLevel,geometry,maskValue,cellDepth,outputFormat,outWindow);
    
   }

   public Blob getBitmapMaskSubsetBlobJS(int pyramidLevel,JGeometry geometry,int maskValue,String cellDepth,String outputFormat,long[] outWindow)
   {
        // Only 2D geometries are handled; the MBR window is made relative by taking off the ULT
        // offset, which the window method adds back.
        if(geometry!=null && geometry.getDimensions()==2)
        {
           double[] mbr=m_georaster.getMetadataObject().getSpatialReferenceInfo().getCellCoordinate(geometry,pyramidLevel).getMBR();
           long startRow=(long)mbr[0];
           long startColumn=(long)mbr[1];
           long endRow=(long)mbr[2];
           long endColumn=(long)mbr[3];

           if(m_georaster.getMetadataObject().getRasterInfo().getULTCoordinate(0)!=null)
           {
              startRow=startRow-m_georaster.getMetadataObject().getRasterInfo().getULTCoordinate(0);
              endRow=endRow-m_georaster.getMetadataObject().getRasterInfo().getULTCoordinate(0);
           }

           if(m_georaster.getMetadataObject().getRasterInfo().getULTCoordinate(1)!=null)
           {
             startColumn=startColumn-m_georaster.getMetadataObject().getRasterInfo().getULTCoordinate(1);
             endColumn=endColumn-m_georaster.getMetadataObject().getRasterInfo().getULTCoordinate(1);
           }

           // The relative window and mask arguments go to the window overload, which picks the SQL
           // form by version.
           return getBitmapMaskSubsetBlobJS(pyramidLevel,startRow,startColumn,endRow,endColumn,maskValue,cellDepth,outputFormat,outWindow);
        }
        else
            return null;

   }
    /**
     * Returns the bitmap mask of the specified window as a BLOB.
     *
     * @param pyramidLevel 
     *        the pyramid level of the source raster.
     * @param startRow 
     *        The top-left row of the specified 
     *        coordinate boundary
     * @param startColumn 
     *        The top-left column of the specified coordinate 
     *        boundary
     * @param endRow 
     *        The bottom-right row of the specified 
     *        coordinate boundary
     * @param endColumn 
     *        The bottom-right column of the specified 
     *        coordinate boundary
     * @param maskValue 
            The value(0 or 1) of bitmap mask bit. 
            If maskValue == 1, it is returned
            else it is set to 0.
     * @param cellDepth 
     *         "NONE" -> same as in the dataset.
     *         "1BIT"
     *         "2BIT"
     *         "4BIT"
     *         "8BIT_U"
     *         "8BIT_S"
     *         "16BIT_U"
     *         "16BIT_S"
     *         "32BIT_U"
     *         "32BIT_S"
     *         "32BIT_REAL"
     * @param outputFormat 
     *        The output format (compression) of the raster type data.
     * @param outWindow 
              this parameter is INOUT. In input, it provides  
              optional resampling window; in output, actual 
              resampling window returned.
     *
     */
  @Deprecated
   public BLOB getBitmapMaskSubsetBlob(int pyramidLevel, long startRow, long startColumn, long endRow, long endColumn, int  maskValue, String cellDepth, String outputFormat, long[] outWindow)
   {
     // Deprecated form that casts the Blob result to the driver BLOB class.
     return (BLOB)getBitmapMaskSubsetBlobJS(pyramidLevel,startRow,startColumn,endRow,endColumn,maskValue,cellDepth,outputFormat,outWindow);
   }
    /**
     * Returns the bitmap mask of a window as a temporary BLOB that the caller owns, with the
     * output window from the database on version 11 or computed locally otherwise.
     */
    public Blob getBitmapMaskSubsetBlobJS(int pyramidLevel, long startRow, long startColumn, long endRow, long endColumn, int  maskValue, String cellDepth, String outputFormat, long[] outWindow)
   {
	
		// ULTCoordinate(0) offsets rows and ULTCoordinate(1) offsets columns, each defaulting to
		// 0; the fallback below removes them again.
		long ultY=0;
		if(m_georaster.getMetadataObject().getRasterInfo().getULTCoordinate(1)!=null)
				ultY=m_georaster.getMetadataObject().getRasterInfo().getULTCoordinate(1);
		long ultX=0;
		if(m_georaster.getMetadataObject().getRasterInfo().getULTCoordinate(0)!=null)
				ultX=m_georaster.getMetadataObject().getRasterInfo().getULTCoordinate(0);
		startRow+=ultX;
		endRow+=ultX;
		startColumn+=ultY;
		endColumn+=ultY;

		CallableStatement cs=null;
		Blob oraBlob;

		Connection conn = null;
		String schema_name = null;
		String geor_tbl = null;
		String geor_col = null;
		NUMBER rid = null;
		String rdt = null;
                
               
		// The option string always carries both compression and cellDepth, with single quotes
		// removed before binding.
		String optionsStr="compression=" + outputFormat + ",cellDepth=" + cellDepth;


		conn = m_georaster.getConnection();
		schema_name = m_georaster.getSchemaName();
		geor_tbl = m_georaster.getGeoRasterTable();
		geor_col = m_georaster.getGeoRasterColumn();
		rid = m_georaster.getRasterID();
		rdt = m_georaster.getRasterDataTable();

        optionsStr=optionsStr.replaceAll("'","");



		try 
		{

		    // Version 11 and later use the form with an output window; binds are 1 raster ID, 2
		    // RDT, 3 mask value, 4 level, 5 options, then out 6 BLOB and, on version 11, 7 to 10
		    // window.
		    if(m_georaster.m_dbMajorVersion>=11)
		      cs = conn.prepareCall(
                      "declare\n"+
                      "  gr sdo_georaster;\n"+
                      "  lb blob;\n"+
                      "  oWin sdo_number_array;\n"+
                      "begin\n"+
                      "dbms_lob.createtemporary(lb,true);\n"+
                      "select a."+geor_col+
                      " into gr from "+schema_name+"."+geor_tbl+" a where a."+geor_col+
                      ".rasterid = ? and UPPER(a."+geor_col+
                      ".rasterdatatable) = ?;\n"+
                      "sdo_geor.getBitmapMaskSubset(gr,?, ?, sdo_number_array("+startRow+","+startColumn+","+endRow+","+endColumn+"),lb,oWin, ?);\n"+
                      "?:=lb;\n"+
                      "?:=oWin(1);\n"+
                      "?:=oWin(2);\n"+
                      "?:=oWin(3);\n"+
                      "?:=oWin(4);\n"+
                      "end;\n");
                    else
		      cs = conn.prepareCall(
                      "declare\n"+
                      "gr sdo_georaster;\n"+
                      "lb blob;\n"+
                      "begin\n"+
                      "dbms_lob.createtemporary(lb,true);\n"+
                      "select a."+geor_col+
                      " into gr from "+schema_name+"."+geor_tbl+" a where a."+geor_col+
                      ".rasterid = ? and UPPER(a."+geor_col+
                      ".rasterdatatable) = ?;\n"+
                      "sdo_geor.getBitmapMaskSubset(gr,?, ?, sdo_number_array("+startRow+","+startColumn+","+endRow+","+endColumn+"),lb , ?);\n"+
                      "?:=lb;\n"+
                      "end;\n");

					OracleCallableStatement ocs = (OracleCallableStatement)cs;
					ocs.setNUMBER(1,rid);
					// The RDT is trimmed of surrounding spaces before binding; it is still
					// compared against the uppercased stored name, so it must already be upper
					// case to match.
					cs.setString(2,rdt.trim());
					cs.setInt(3, maskValue);
					cs.setInt(4, pyramidLevel);
					cs.setString(5,optionsStr );
					cs.registerOutParameter(6, Types.BLOB);
                    if(m_georaster.m_dbMajorVersion>=11)
                    {
					  cs.registerOutParameter(7, Types.NUMERIC);
					  cs.registerOutParameter(8, Types.NUMERIC);
					  cs.registerOutParameter(9, Types.NUMERIC);
					  cs.registerOutParameter(10, Types.NUMERIC);
                    }
                    
                    
					cs.execute();
					// The BLOB is at position 6 in both SQL forms, so one read serves both.
					oraBlob = cs.getBlob(6);
                    
                    // On version 11 the database's window replaces the local variables before it
                    // is copied to the caller.
                    if(m_georaster.m_dbMajorVersion>=11)
                    {
                      startRow=cs.getLong(7);
                      startColumn=cs.getLong(8);
                      endRow=cs.getLong(9);
                      endColumn=cs.getLong(10);
                    }

                    if(m_georaster.m_dbMajorVersion>=11 && outWindow!=null && outWindow.length>=4)
                    {
                      outWindow[0]=startRow;
                      outWindow[1]=startColumn;
                      outWindow[2]=endRow;
                      outWindow[3]=endColumn;
                    }
                    else if(outWindow!=null)
                    {
                      // Fallback window: take off the ULT offset, then clamp each end to 0 and to
                      // the size of the level minus 1; missing dimension sizes clamp the end to
                      // -1.
                      long outStartRow=startRow-ultX;
                      long outEndRow=endRow-ultX;
                      long outStartColumn=startColumn-ultY;
                      long outEndColumn=endColumn-ultY;

                      long rws=0;
                      long cls=0;

                      if(m_georaster.getMetadataObject().getRasterInfo().getDimensionSize(0)!=null)
                        rws=m_georaster.getMetadataObject().getRasterInfo().getDimensionSize(0);

                      if(m_georaster.getMetadataObject().getRasterInfo().getDimensionSize(1)!=null)
                        cls=m_georaster.getMetadataObject().getRasterInfo().getDimensionSize(1);

                      // Example: 512 columns at level 3 gives scale 8 and a last column of 512/8-1
                      // = 63.
                      int scale=(int)Math.pow(2,pyramidLevel);


                      if(outStartRow<0)
                       outStartRow=0;

                      if(outEndRow>rws/scale-1)
                       outEndRow=rws/scale-1;

                      if(outStartColumn<0)
                       outStartColumn=0;

                      if(outEndColumn>cls/scale-1)
                       outEndColumn=cls/scale-1;

          
                      outWindow[0]=outStartRow;
                      outWindow[1]=outStartColumn;
                      outWindow[2]=outEndRow;
                      outWindow[3]=outEndColumn;
                    }

          // The temporary BLOB is returned without being freed; only the statement is closed in
          // finally.
          return oraBlob;

				}
				catch(Exception e)
				{
					return null;
				}
                finally
                {
                    try
                    {
                        if(cs!=null) cs.close();
                    }
                    catch(Exception e)
                    {
                    }
                }
        
   }

    /**
     * Geometry form of the byte-array mask reader: 2D only, with the ULT offset removed from the
     * MBR window because the window method adds it back. invalid is not forwarded.
     */
    public byte[] getBitmapMaskSubset(int pyramidLevel,JGeometry geometry,int maskValue,String cellDepth,String outputFormat,int invalid,long[] outWindow)
    {
        if(geometry!=null && geometry.getDimensions()==2)
        {
           double[] mbr=m_georaster.getMetadataObject().getSpatialReferenceInfo().getCellCoordinate(geometry,pyramidLevel).getMBR();
           long startRow=(long)mbr[0];
           long startColumn=(long)mbr[1];
           long endRow=(long)mbr[2];
           long endColumn=(long)mbr[3];

           if(m_georaster.getMetadataObject().getRasterInfo().getULTCoordinate(0)!=null)
           {
              startRow=startRow-m_georaster.getMetadataObject().getRasterInfo().getULTCoordinate(0);
              endRow=endRow-m_georaster.getMetadataObject().getRasterInfo().getULTCoordinate(0);
           }

           if(m_georaster.getMetadataObject().getRasterInfo().getULTCoordinate(1)!=null)
           {
             startColumn=startColumn-m_georaster.getMetadataObject().getRasterInfo().getULTCoordinate(1);
             endColumn=endColumn-m_georaster.getMetadataObject().getRasterInfo().getULTCoordinate(1);
           }

           // Forwards the relative window with the mask value, cell depth, output format and
           // outWindow.
           return getBitmapMaskSubset(pyramidLevel,startRow,startColumn,endRow,endColumn,maskValue,cellDepth,outputFormat,outWindow);
        }
        else
            return null;
    }


   /**
    * Reads a bitmap mask subset into a byte array sized from the final window and the cell depth,
    * so the window must be known even when the caller passes no outWindow.
    */
   public byte[] getBitmapMaskSubset(int pyramidLevel, long startRow, long startColumn, long endRow, long endColumn, int  maskValue, String cellDepth, String outputFormat, long[] outWindow)
   {

		long ultY=0;
		if(m_georaster.getMetadataObject().getRasterInfo().getULTCoordinate(1)!=null)
				ultY=m_georaster.getMetadataObject().getRasterInfo().getULTCoordinate(1);
		long ultX=0;
		if(m_georaster.getMetadataObject().getRasterInfo().getULTCoordinate(0)!=null)
				ultX=m_georaster.getMetadataObject().getRasterInfo().getULTCoordinate(0);
		startRow+=ultX;
		endRow+=ultX;
		startColumn+=ultY;
		endColumn+=ultY;

		InputStream is=null;
        CallableStatement cs=null;
        Blob oraBlob=null;

		Connection conn = null;
		String schema_name = null;
		String geor_tbl = null;
		String geor_col = null;
		NUMBER rid = null;
		String rdt = null;
                
		String optionsStr="compression=" + outputFormat + ",cellDepth=" + cellDepth;


		conn = m_georaster.getConnection();
		schema_name = m_georaster.getSchemaName();
		geor_tbl = m_georaster.getGeoRasterTable();
		geor_col = m_georaster.getGeoRasterColumn();
		rid = m_georaster.getRasterID();
		rdt = m_georaster.getRasterDataTable();

        // Single quotes are removed from the option string before it is bound at position 4.
        optionsStr=optionsStr.replaceAll("'","");


        // Bits per cell, used only to size the returned buffer; any depth name not listed keeps 1
        // bit.
        int cellBits=1;

        // Names are compared case-sensitively, so 8bit_u falls through to the 1-bit default; a
        // null cellDepth throws here, before the try.
        if(cellDepth.equals("1BIT"))
            cellBits=1;
        else if(cellDepth.equals("2BIT"))
            cellBits=2;
        else if(cellDepth.equals("4BIT"))
            cellBits=4;
        else if(cellDepth.equals("8BIT_U"))
            cellBits=8;
        else if(cellDepth.equals("8BIT_S"))
            cellBits=8;
        else if(cellDepth.equals("16BIT_U"))
            cellBits=16;
        else if(cellDepth.equals("16BIT_S"))
            cellBits=16;
        else if(cellDepth.equals("32BIT_U"))
            cellBits=32;
        else if(cellDepth.equals("32BIT_S"))
            cellBits=32;
        else if(cellDepth.equals("32BIT_REAL"))
            cellBits=32;
        else if(cellDepth.equals("64BIT_REAL"))
            cellBits=64;
        else if(cellDepth.equals("64BIT_COMPLEX"))
            cellBits=64;
        else if(cellDepth.equals("128BIT_COMPLEX"))
            cellBits=128;

		try 
		{
		    // Unlike the Blob form, the mask value is written into the SQL text, so the binds
		    // shift down: 1 raster ID, 2 RDT, 3 level, 4 options, then out 5 BLOB and, on version
		    // 11, 6 to 9 window.
		    if(m_georaster.m_dbMajorVersion>=11)
		      cs = conn.prepareCall(
                      "declare\n"+
                      "  gr sdo_georaster;\n"+
                      "  lb blob;\n"+
                      "  oWin sdo_number_array;\n"+
                      "begin\n"+
                      "dbms_lob.createtemporary(lb,true);\n"+
                      "select a."+geor_col+
                      " into gr from "+schema_name+"."+geor_tbl+" a where a."+geor_col+
                      ".rasterid = ? and UPPER(a."+geor_col+
                      ".rasterdatatable) = ?;\n"+
                      "sdo_geor.getBitmapMaskSubset(gr,"+maskValue+", ?, sdo_number_array("+startRow+","+startColumn+","+endRow+","+endColumn+"),lb,oWin, ?);\n"+
                      "?:=lb;\n"+
                      "?:=oWin(1);\n"+
                      "?:=oWin(2);\n"+
                      "?:=oWin(3);\n"+
                      "?:=oWin(4);\n"+
                      "end;\n");
                    else
		      cs = conn.prepareCall(
                      "declare\n"+
                      "gr sdo_georaster;\n"+
                      "lb blob;\n"+
                      "begin\n"+
                      "dbms_lob.createtemporary(lb,true);\n"+
                      "select a."+geor_col+
                      " into gr from "+schema_name+"."+geor_tbl+" a where a."+geor_col+
                      ".rasterid = ? and UPPER(a."+geor_col+
                      ".rasterdatatable) = ?;\n"+
                      "sdo_geor.getBitmapMaskSubset(gr,"+maskValue+", ?, sdo_number_array("+startRow+","+startColumn+","+endRow+","+endColumn+"),lb ,?);\n"+
                      "?:=lb;\n"+
                      "end;\n");

					OracleCallableStatement ocs = (OracleCallableStatement)cs;
					ocs.setNUMBER(1,rid);
					// The RDT is trimmed before binding and matched against the uppercased stored
					// name.
					cs.setString(2,rdt.trim());
					cs.setInt(3, pyramidLevel);
					cs.setString(4,optionsStr );
					cs.registerOutParameter(5, Types.BLOB);
                    if(m_georaster.m_dbMajorVersion>=11)
                    {
					  cs.registerOutParameter(6, Types.NUMERIC);
					  cs.registerOutParameter(7, Types.NUMERIC);
					  cs.registerOutParameter(8, Types.NUMERIC);
					  cs.registerOutParameter(9, Types.NUMERIC);
                    }
                    
                    
					cs.execute();
					// The BLOB sits at position 5 in both SQL forms.
					oraBlob = cs.getBlob(5);

                    // On version 11 the database's actual window replaces the requested one and
                    // sizes the buffer below.
                    if(m_georaster.m_dbMajorVersion>=11)
                    {
                      startRow=cs.getLong(6);
                      startColumn=cs.getLong(7);
                      endRow=cs.getLong(8);
                      endColumn=cs.getLong(9);
                    }

                    // Only this branch copies the database window directly; every other case goes
                    // through the local adjustment.
                    if(m_georaster.m_dbMajorVersion>=11 && outWindow!=null && outWindow.length>=4)
                    {
                      outWindow[0]=startRow;
                      outWindow[1]=startColumn;
                      outWindow[2]=endRow;
                      outWindow[3]=endColumn;
                    }
                    else
                    { 
                      
                      // This branch also runs on version 11 whenever outWindow is null or shorter
                      // than four, and the window used for the buffer size then comes from this
                      // shift by the ULT offset and clamping.
                      startRow=startRow-ultX;
                      endRow=endRow-ultX;
                      startColumn=startColumn-ultY;
                      endColumn=endColumn-ultY;
                      
                      long rws=0;
                      long cls=0;
                      
                      if(m_georaster.getMetadataObject().getRasterInfo().getDimensionSize(0)!=null)
                        rws=m_georaster.getMetadataObject().getRasterInfo().getDimensionSize(0);
                    
                      if(m_georaster.getMetadataObject().getRasterInfo().getDimensionSize(1)!=null)
                        cls=m_georaster.getMetadataObject().getRasterInfo().getDimensionSize(1);
                    
                      int scale=(int)Math.pow(2,pyramidLevel);
                    
                    
                      // Ends are clamped to 0 and to the level's size minus 1, and missing
                      // dimension sizes give a limit of -1.
                      if(startRow<0)
                       startRow=0;
                    
                      if(endRow>rws/scale-1)
                       endRow=rws/scale-1;
                    
                      if(startColumn<0)
                       startColumn=0;
                    
                      if(endColumn>cls/scale-1)
                       endColumn=cls/scale-1;
                    
                      // The adjusted window is copied only when the caller supplied an array; it
                      // is computed either way because the buffer size depends on it.
                      if(outWindow!=null)
                      {
                      outWindow[0]=startRow;
                      outWindow[1]=startColumn;
                      outWindow[2]=endRow;
                      outWindow[3]=endColumn;
                      }
                    }

					// A null BLOB gives a null result, and the finally block still closes the
					// statement.
					if(oraBlob==null) return null;



					is = oraBlob.getBinaryStream();
                    // Bytes needed for the window, rounded up to a whole byte. Example: rows 0 to
                    // 9 and columns 0 to 9 at 1BIT give (10*10*1+7)/8 = 13 bytes; at 8BIT_U they
                    // give 100 bytes.
                    int returnedBitmapSize=(int)(((endRow-startRow+1)*(endColumn-startColumn+1)*cellBits+7)/8);
                    // The buffer length is fixed by the window; if the stream holds fewer bytes,
                    // the unread tail stays zero.
                    byte[] buffer = new byte[returnedBitmapSize];

			// read the bitmap chunk by chunk, the last chunk being shorter
			for(int i=0;i<buffer.length/CHUNKSIZE+1;i++)
			{
			     // There are length/CHUNKSIZE+1 passes. Example: 5000 bytes gives two passes of
			     // 4096 and 904 bytes; exactly 4096 bytes gives a second pass of length 0, which
			     // reads nothing.
			     int readLen;
			     if(buffer.length<=CHUNKSIZE*(i+1))
	                  readLen=buffer.length-CHUNKSIZE*i;
			     else
	                  readLen=CHUNKSIZE;
			     // readNBytes keeps reading until the requested count is filled or the stream
			     // ends, so each pass fills its slice unless the BLOB is shorter than the computed
			     // size.
			     is.readNBytes(buffer,CHUNKSIZE*i,readLen);
			}

					// The buffer is returned whole; the finally block then closes the stream,
					// frees the temporary BLOB and closes the statement.
					return buffer;

				}
				catch(Exception e)
				{
                    // Failures are printed in debug mode and reported as null.
                    if(JGeoRaster.m_debug)
                       e.printStackTrace();
					return null;
				}
				finally
				{
					try
					{
							if(is!=null) is.close();

					}
					catch(Exception e)
					{
                        if(JGeoRaster.m_debug)
                           e.printStackTrace();
					}

					try
					{
							if(oraBlob!=null) oraBlob.free();
					}
					catch(Exception e)
					{
                        if(JGeoRaster.m_debug)
                           e.printStackTrace();
					}

                    try
                    {
                        if(cs!=null) cs.close();
                    }
                    catch(Exception e)
                    {
                        if(JGeoRaster.m_debug)
                          e.printStackTrace();
                    }
        
        

				}
   }


    /**
     * Drop all raster data blocks.
     *
     */
    public void dropAllRasterBlocks() throws Exception
    {
       // Deletes every row of this raster's ID from its raster data table; the table name is
       // inlined while the raster ID is bound as a NUMBER.
       String sqlstr="delete from "+m_georaster.getSchemaName()+"."+m_georaster.getRasterDataTable()+" where rasterID=?";
      try (PreparedStatement ps = m_georaster.getConnection().prepareStatement(sqlstr))
      {
        OraclePreparedStatement ops = (OraclePreparedStatement)ps;
        // setNUMBER is needed because the raster ID is held as an oracle.sql.NUMBER.
        ops.setNUMBER(1,m_georaster.getRasterID());
        ps.execute();
      }
    }

	/**
	 * Inserts an empty BLOB data for the specified raster 
	 * data block or tile. The raster data block must be a valid block.
	 * This action will lock a row for the specified SDO_GEORASTER raster
	 * data table.
	 *
	 * @param pyramidLevel
	 *        the pyramidLevel of the raster block.
    * @param bandBlockNumber
    *        the band number of the raster block
	 * @param rowBlockNumber
	 *        the row number of the raster block.
	 * @param columnBlockNumber
	 *        the column number of the raster block.
	 * @param mbr
	 *        the block MBR.
	 *
	 * @return
	 */
  public BLOB initRasterBlock(int pyramidLevel,int bandBlockNumber, int rowBlockNumber,int columnBlockNumber,JGeometry mbr) throws Exception
  {
      // Deprecated form that casts the Blob result to the driver BLOB class.
      return (BLOB)initRasterBlockJS(pyramidLevel,bandBlockNumber, rowBlockNumber,columnBlockNumber,mbr);
  }
  /**
   * Inserts a new block row with an empty BLOB and returns that BLOB's locator, ready to be filled
   * by storeRasterBlock or appendRasterBlock.
   */
  public Blob initRasterBlockJS(int pyramidLevel,int bandBlockNumber, int rowBlockNumber,int columnBlockNumber,JGeometry mbr) throws Exception
  {
      // The insert has no column list, so the six binds and EMPTY_BLOB must follow the table's
      // column order; RETURNING rebuilds the row as an MDSYS.SDO_RASTER to bring back the new
      // locator.
      try (CallableStatement cs = m_georaster.getConnection().prepareCall(
        "begin\n"+
        "  insert into "+m_georaster.getSchemaName()+"."+
        Util.enquoteTableName(m_georaster.getConnection(),m_georaster.getRasterDataTable())+
        " values (?,?,?,?,?,?, EMPTY_BLOB())    RETURNING MDSYS.SDO_RASTER(rasterid, pyramidlevel, bandblocknumber, rowblocknumber, columnblocknumber, blockmbr, rasterblock) INTO ?; \n"+
        "end;\n"))
      {
          ((OracleCallableStatement)cs).setNUMBER(1,m_georaster.getRasterID());
          // Positions 2 to 5 are the pyramid level and the band, row and column block numbers;
          // position 6 is the block MBR converted by JGeometry.storeJS.
          cs.setInt(2,pyramidLevel);
          cs.setInt(3,bandBlockNumber);
          cs.setInt(4,rowBlockNumber);
          cs.setInt(5,columnBlockNumber);
          cs.setObject(6, JGeometry.storeJS(mbr,m_georaster.getConnection()));
          cs.registerOutParameter(7, Types.STRUCT,"MDSYS.SDO_RASTER");

          cs.execute();

          // Attribute index 6 is the seventh SDO_RASTER attribute, rasterblock in the RETURNING
          // list, which holds the BLOB just inserted.
          return (Blob)JGeoRaster.getOracleSTRUCTJS(cs.getObject(7)).getAttributes()[6];
      }

  }


    /**
     * Store the raster block into the BLOB.
     * This action will lock the corresponding
     * row for the specified SDO_GEORASTER raster
     * data table if BLOB is from 
     * InitRasterBlockLocator.
     *
     * @param is
     *        the image input stream as raster block data.
     * @param blob
     *        the target BLOB.
     */
    public void storeRasterBlock(ImageInputStream is,Blob blob) throws Exception
    {
        // setBinaryStream(1L) starts writing at the first byte of the BLOB, since JDBC BLOB
        // positions start at 1.
        try (OutputStream os = blob.setBinaryStream(1L))
        {
            byte[] buffer = new byte[CHUNKSIZE];
            int readLen=0;
            // reset returns the image stream to the caller's most recent unmatched mark, so a
            // caller that marked the stream gets the whole block written; without such a mark the
            // stream is read from its current position.
            is.reset();
            // Copies in CHUNKSIZE pieces until read returns 0 or -1.
            readLen=is.read(buffer,0,CHUNKSIZE);
            while(readLen>0)
            {
              os.write(buffer,0,readLen);
              readLen=is.read(buffer,0,CHUNKSIZE);
            }
            // Flushes before try-with-resources closes the stream, so buffered bytes reach the
            // BLOB.
            os.flush();
        }
    }

    /**
     * Store the raster block into the BLOB.
     * This action will lock the corresponding
     * row for the specified SDO_GEORASTER raster
     * data table if BLOB is from 
     * InitRasterBlockLocator.
     *
     * @param data
     *        the raster block data.
     * @param blob
     *        the target BLOB.
     */
    public void storeRasterBlock(byte[] data,Blob blob) throws Exception
    {
        // Writes the array into the BLOB from position 1, overwriting from the start.
        try (OutputStream os = blob.setBinaryStream(1L))
        {

            // Writes full chunks and then the remainder. Example: 10000 bytes are written as 4096,
            // 4096 and 1808 bytes; an empty array writes nothing and only flushes.
            for(int i=0;i<data.length;i=i+CHUNKSIZE)
            {
              if(i+CHUNKSIZE>data.length)
                os.write(data,i,data.length-i);
              else
                os.write(data,i,CHUNKSIZE);
            }
            os.flush();

        }
    }
    
    /**
     * Append the raster block into the BLOB.
     * This action will lock the corresponding
     * row for the specified SDO_GEORASTER raster
     * data table if BLOB is from 
     * InitRasterBlockLocator.
     *
     * @param data
     *        the raster block data.
     * @param blob
     *        the target BLOB.
     */
    public void appendRasterBlock(byte[] data,Blob blob) throws Exception
    {
        // Writing starts one past the current length, so a BLOB of 10 bytes gets the new data from
        // position 11 and keeps its existing bytes.
        try (OutputStream os = blob.setBinaryStream(blob.length()+1))
        {

            // Same chunking as storeRasterBlock: full CHUNKSIZE pieces, then the remainder.
            for(int i=0;i<data.length;i=i+CHUNKSIZE)
            {
              if(i+CHUNKSIZE>data.length)
                os.write(data,i,data.length-i);
              else
                os.write(data,i,CHUNKSIZE);
            }
            os.flush();

        }
    }


	/**
	 * Changes cell value for a point type feature with a
	 * specified value.
	 *
   * @param x
   *        the x coordinate of the point.
   * @param y
   *        the y coordinate of the point.
	 * @param value 
	 *        the value for the change. 
	 */
  public void changeCellValue(long x,
                              long y,
                              String value,
                              double fill,
                              double[] bandNum) throws Exception
  {
    // A single cell is handled as a one-by-one window whose corners are both x,y.
    changeCellValue(x,y,x,y,value,fill,bandNum);
  }

	/**
	 * Changes cell value for a rectangular window with a
	 * specified value.
	 *
   * @param x1
   *        the minX coordinate of the rectangle.
   * @param y1
   *        the minY coordinate of the rectangle.
   * @param x2
   *        the maxX coordinate of the rectangle.
   * @param y2
   *        the maxY coordinate of the rectangle.
	 * @param value 
	 *        the value for the change. 
	 */
  public void changeCellValue(long x1,
                              long y1,
                              long x2,
                              long y2,
                              String value,
                              double fill,
                              double[] bandNum) throws Exception
  {
    // The window corners are written into the PL/SQL text in the order x1, y1, x2, y2.
    String extent = "sdo_number_array("+x1+","+y1+","+x2+","+y2+")";
    String bandNumber="";
    // The band list is appended as an extra sdo_number_array argument only when it has at least
    // one entry; doubles print with a decimal point, so band 1 becomes 1.0.
    if(bandNum!=null && bandNum.length>0)
    {
      bandNumber=",sdo_number_array("+bandNum[0];
      for(int i=1;i<bandNum.length;i++)
         bandNumber+=","+bandNum[i];
      bandNumber+=")";
    }

    // The georaster row is selected for update so it stays locked while changeCellValue runs. The
    // raster ID is inlined as a double and the RDT is uppercased in Java before the comparison,
    // and fill is inlined as text.
    String sqlstr=
        "declare\n"+
        "  gr sdo_georaster;\n"+
        "begin\n"+
        "   SELECT a."+m_georaster.getGeoRasterColumn()+" into gr"+
        "   FROM "+m_georaster.getSchemaName()+"."+m_georaster.getGeoRasterTable()+" a "+
        "WHERE a."+m_georaster.getGeoRasterColumn()+".rasterid="+m_georaster.getRasterID().doubleValue()+" and "+
        "a."+m_georaster.getGeoRasterColumn()+".RASTERDATATABLE='"+m_georaster.getRasterDataTable().toUpperCase()+"' "+
        " for update;\n"+
        "   sdo_geor.changeCellValue(gr,"+extent+",?,"+fill+bandNumber+");\n"+
        "end;";

      try (PreparedStatement ps = m_georaster.getConnection().prepareStatement(sqlstr))
      {
          // The new value is the only bind, at position 1.
          ps.setString(1,value);
          ps.execute();
      }
  }

	/**
	 * Changes cell value for a geometry with a
	 * specified value.
	 *
   * @param geometry
   *        the geometry.
	 * @param value
	 *        the value for the change.
	 */
  public void changeCellValue(JGeometry geometry,
                              String value,
                              double fill,
                              double[] bandNum) throws Exception
  {

    // The band list is added only when non-empty, as in the window form.
    String bandNumber="";
    if(bandNum!=null && bandNum.length>0)
    {
      bandNumber=",sdo_number_array("+bandNum[0];
      for(int i=1;i<bandNum.length;i++)
         bandNumber+=","+bandNum[i];
      bandNumber+=")";
    }

    // Same locked select as the window form, but changeCellValue takes the geometry at bind 1 and
    // the value at bind 2.
    String sqlstr=
        "declare\n"+
        "gr sdo_georaster;\n"+
        "begin\n"+
        "   SELECT a."+m_georaster.getGeoRasterColumn()+" into gr"+
        "   FROM "+m_georaster.getSchemaName()+"."+m_georaster.getGeoRasterTable()+" a "+
        "WHERE a."+m_georaster.getGeoRasterColumn()+".rasterid="+m_georaster.getRasterID().doubleValue()+" and "+
        "a."+m_georaster.getGeoRasterColumn()+".RASTERDATATABLE='"+m_georaster.getRasterDataTable().toUpperCase()+"' "+
        " for update;\n"+
        "  sdo_geor.changeCellValue(gr,?,?,"+fill+bandNumber+");\n"+
        "end;";

        try (PreparedStatement ps = m_georaster.getConnection().prepareStatement(sqlstr))
        {
          // JGeometry.storeJS converts the geometry into the database object that setObject binds.
          ps.setObject(1,JGeometry.storeJS(geometry,m_georaster.getConnection()));
          ps.setString(2,value);

          ps.execute();

        }

  }

	/**
	 * Gets cell value for a point type feature with a
	 * specified value.
	 *
   * @param geometry 
   *        the geometry of the subset area.
   * @param bandNumber 
   *        the band number of the raster
   * @param layerNumber 
   *        the layer number of a multi-layer raster type, 
   *         starting from 0
	 */
  public double getCellValue(JGeometry geometry,  int bandNumber, int layerNumber)throws Exception
  {

    // The band and layer numbers are inlined, the geometry is bound at position 2, and the scalar
    // result comes back at position 1; the row is read without a lock.
    String sqlstr=
        "declare\n"+
        "  gr sdo_georaster;\n"+
        "begin\n"+
        "   SELECT a."+m_georaster.getGeoRasterColumn()+" into gr  "+
        "FROM "+m_georaster.getSchemaName()+"."+m_georaster.getGeoRasterTable()+" a "+
        "WHERE a."+m_georaster.getGeoRasterColumn()+".rasterid="+m_georaster.getRasterID().doubleValue()+" and "+
        "a."+m_georaster.getGeoRasterColumn()+".RASTERDATATABLE='"+m_georaster.getRasterDataTable().toUpperCase()+"';\n"+
        "   ?:=sdo_geor.getCellValue(gr,"+bandNumber+",?,"+layerNumber+");\n"+
        "end;";

        double retValue=0;
        try (CallableStatement cs = m_georaster.getConnection().prepareCall(sqlstr))
        {
          // The out parameter is registered first because it is the first question mark in the
          // text.
          cs.registerOutParameter(1, Types.DOUBLE);
          cs.setObject(2,JGeometry.storeJS(geometry,m_georaster.getConnection()));

          cs.execute();
          retValue = cs.getDouble(1);
        }


       return retValue;

  }

	/**
	 * Gets cell value for a the specified cell.
	 *
   * @param bandNumber 
   *        the band number of the raster
   * @param rowNumber
        The row number of the cell.
   * @param columnNumber
        The column number of the cell.
   * @param layerNumber 
   *        the layer number of multi-layer data raster type
   * @return 
	 */
  public double getCellValue(int bandNumber,int rowNumber,int columnNumber, int layerNumber)throws Exception
  {

    // Every argument is inlined, so the block has one bind: the returned cell value at position 1.
    String sqlstr=
        "declare\n"+
        "  gr sdo_georaster;\n"+
        "begin\n"+
        "   SELECT a."+m_georaster.getGeoRasterColumn()+" into gr  "+
        "FROM "+m_georaster.getSchemaName()+"."+m_georaster.getGeoRasterTable()+" a "+
        "WHERE a."+m_georaster.getGeoRasterColumn()+".rasterid="+m_georaster.getRasterID().doubleValue()+" and "+
        "a."+m_georaster.getGeoRasterColumn()+".RASTERDATATABLE='"+m_georaster.getRasterDataTable().toUpperCase()+"' ;\n"+
        "   ?:=sdo_geor.getCellValue(gr,"+bandNumber+","+rowNumber+","+columnNumber+","+layerNumber+");\n"+
        "end;";

        double retValue=0;
        try (CallableStatement cs = m_georaster.getConnection().prepareCall(sqlstr))
        {
          cs.registerOutParameter(1, Types.DOUBLE);

          cs.execute();
          retValue = cs.getDouble(1);
        }

       // retValue stays 0 only if execute throws; in that case the exception propagates instead.
       return retValue;

  }

    /**
     * Gets cell values in an intersection window.
     *
     * @param geometry
             The geometry of the window.
     * @param bandNumber 
     *        the band number of the raster
     * @param withXY
             The true to return with cell-spaces 
             x y coordinates
     * @return a BigDecimal[] object
     */
    public BigDecimal[] getCellValues(JGeometry geometry,int bandNumber, String withXY)throws Exception
    {
        // Returns values for the cells under the geometry as an SDO_NUMBER_ARRAY; withXY is passed
        // through as text to decide whether cell coordinates are included.
        String sqlstr=
            "declare\n"+
            "  gr sdo_georaster;\n"+
            "begin\n"+
            "   SELECT a."+m_georaster.getGeoRasterColumn()+" into gr  "+
            "FROM "+m_georaster.getSchemaName()+"."+m_georaster.getGeoRasterTable()+" a "+
            "WHERE a."+m_georaster.getGeoRasterColumn()+".rasterid="+m_georaster.getRasterID().doubleValue()+" and "+
            "a."+m_georaster.getGeoRasterColumn()+".RASTERDATATABLE='"+m_georaster.getRasterDataTable().toUpperCase()+"' ;\n"+
            "   ?:=sdo_geor.getCellValue(gr,"+bandNumber+",?,?);\n"+
            "end;";

            try (CallableStatement cs = m_georaster.getConnection().prepareCall(sqlstr))
            {
              cs.registerOutParameter(1,Types.ARRAY,"MDSYS.SDO_NUMBER_ARRAY");
              cs.setObject(2,JGeometry.storeJS(geometry,m_georaster.getConnection()));
              cs.setString(3,withXY);

              cs.execute();
              // The driver returns the SDO_NUMBER_ARRAY elements as BigDecimal values.
              return (BigDecimal[])cs.getArray(1).getArray();
            }


    }

    /**
     * Gets cell values in an intersection window.
     *
     * @param bandNumber 
     *        the band number of the raster
   * @param rowNumber
        The row number of the cell.
   * @param columnNumber
        The column number of the cell.
     * @param withXY
             The true to return with cell-spaces 
             x y coordinates
     * @return a BigDecimal[] object
     */
    public BigDecimal[] getCellValues(int bandNumber,int rowNumber,int columnNumber, String withXY)throws Exception
    {

        // Cell form of getCellValues: band, row and column are inlined, withXY is bound at
        // position 2, and the array result is at position 1.
        String sqlstr=
            "declare\n"+
            "  gr sdo_georaster;\n"+
            "begin\n"+
            "   SELECT a."+m_georaster.getGeoRasterColumn()+" into gr  "+
            "FROM "+m_georaster.getSchemaName()+"."+m_georaster.getGeoRasterTable()+" a "+
            "WHERE a."+m_georaster.getGeoRasterColumn()+".rasterid="+m_georaster.getRasterID().doubleValue()+" and "+
            "a."+m_georaster.getGeoRasterColumn()+".RASTERDATATABLE='"+m_georaster.getRasterDataTable().toUpperCase()+"';\n"+
            "   ?:=sdo_geor.getCellValue(gr,"+bandNumber+","+rowNumber+","+columnNumber+",?);\n"+
            "end;";

            try (CallableStatement cs = m_georaster.getConnection().prepareCall(sqlstr))
            {
              cs.registerOutParameter(1,Types.ARRAY,"MDSYS.SDO_NUMBER_ARRAY");
              cs.setString(2,withXY);

              cs.execute();
              return (BigDecimal[])cs.getArray(1).getArray();
            }


    }

   /** 
    * Generate and update block MBRs using the imageGeometry
    * of the georeferenced raster.
    *
    */ 
  public void generateBlockMBR() throws Exception
  {
    // sdo_geor.generateBlockMBR changes only the local gr, so the UPDATE that follows is what
    // stores the new block MBRs back into the georaster row; without it the change would be lost.
    String sqlstr=
        "declare\n"+
        "  gr sdo_georaster;\n"+
        "begin\n"+
        "   SELECT a."+m_georaster.getGeoRasterColumn()+" into gr  "+
        "FROM "+m_georaster.getSchemaName()+"."+m_georaster.getGeoRasterTable()+" a "+
        "WHERE a."+m_georaster.getGeoRasterColumn()+".rasterid="+m_georaster.getRasterID().doubleValue()+" and "+
        "a."+m_georaster.getGeoRasterColumn()+".RASTERDATATABLE='"+m_georaster.getRasterDataTable().toUpperCase()+"';\n"+
        "   sdo_geor.generateBlockMBR(gr);\n"+
        "   UPDATE "+m_georaster.getSchemaName()+"."+m_georaster.getGeoRasterTable()+" a SET "+
        "a."+m_georaster.getGeoRasterColumn()+"=gr WHERE "+
        "a."+m_georaster.getGeoRasterColumn()+".rasterid="+m_georaster.getRasterID().doubleValue()+" and "+
        "a."+m_georaster.getGeoRasterColumn()+".RASTERDATATABLE='"+m_georaster.getRasterDataTable().toUpperCase()+"';\n"+
        "end;";

        try (PreparedStatement ps = m_georaster.getConnection().prepareStatement(sqlstr))
        {
          ps.execute();
        }
  }


	/**
	 * Gets the value of the bitmap mask bit at the specified location.
	 *
         * @param bandNumber
         *        The band number.
         * @param x
         *        The x coordinate of the cell.
         * @param y
         *        The y coordinate of the cell.
         * @param torig
         *        The origin of the xy value.
	 *
	 * @return
	 */
  public byte getBitmapMaskValue(int bandNumber,int x,int y,int torig) throws Exception
  {

    // The row is selected for update, the arguments are inlined, and the single bind is the result
    // at position 1.
    String sqlstr=
        "declare\n"+
        "  gr sdo_georaster;\n"+
        "begin\n"+
        "   SELECT a."+m_georaster.getGeoRasterColumn()+" into gr  "+
        "FROM "+m_georaster.getSchemaName()+"."+m_georaster.getGeoRasterTable()+" a "+
        "WHERE a."+m_georaster.getGeoRasterColumn()+".rasterid="+m_georaster.getRasterID().doubleValue()+" and "+
        "a."+m_georaster.getGeoRasterColumn()+".RASTERDATATABLE='"+m_georaster.getRasterDataTable().toUpperCase()+"'"+
        " for update;\n"+
        "   ?:=sdo_geor.getBitmapMaskValue(gr,"+bandNumber+","+x+","+y+","+torig+");\n"+
        "end;";

        byte retValue=0;
        try (CallableStatement cs = m_georaster.getConnection().prepareCall(sqlstr))
        {
          // The result is registered as a double and read with getByte, which narrows the numeric
          // value to a byte.
          cs.registerOutParameter(1, Types.DOUBLE);

          cs.execute();
          retValue = cs.getByte(1);
        }


       return retValue;

  }

	/**
	 * Gets the value(0 or 1) of the bitmap mask bit at the 
         * specified vector geometry location.
	 *
         * @param geometry
         *        The vector geometry.
	 *
	 * @return
	 */
  public byte getBitmapMaskValue(int layerNumber,int bandNumber,JGeometry geometry) throws Exception
  {

    // Geometry form: layer and band numbers are inlined, the geometry is bound at position 2, and
    // the result is at position 1.
    String sqlstr=
        "declare\n"+
        "  gr sdo_georaster;\n"+
        "begin\n"+
        "   SELECT a."+m_georaster.getGeoRasterColumn()+" into gr  "+
        "FROM "+m_georaster.getSchemaName()+"."+m_georaster.getGeoRasterTable()+" a "+
        "WHERE a."+m_georaster.getGeoRasterColumn()+".rasterid="+m_georaster.getRasterID().doubleValue()+" and "+
        "a."+m_georaster.getGeoRasterColumn()+".RASTERDATATABLE='"+m_georaster.getRasterDataTable().toUpperCase()+"'"+
        " for update;\n"+
        "   ?:=sdo_geor.getBitmapMaskValue(gr,"+layerNumber+","+bandNumber+",?);\n"+
        "end;";

        byte retValue=0;
        try (CallableStatement cs = m_georaster.getConnection().prepareCall(sqlstr))
        {
          cs.registerOutParameter(1, Types.DOUBLE);
          cs.setObject(2,JGeometry.storeJS(geometry,m_georaster.getConnection()));

          cs.execute();
          retValue = cs.getByte(1);
        }


       return retValue;

  }

    /**
     * Return a BLOB locator of the specified raster data block.
     *
     * @param pyramidLevel
     *        the pyramidLevel of the raster block.
     * @param rowBlockNumber
     *        the row number of the raster block.
     * @param columnBlockNumber
     *        the column number of the raster block.
     *
     * @return
     */
   @Deprecated
   BLOB getRasterBlockLocator(int pyramidLevel,long bandBlockNumber,long rowBlockNumber, long columnBlockNumber,boolean forUpdate,boolean convertAll) throws Exception
   {
        // Package-private deprecated form that casts the Blob result to the driver BLOB class.
        return (BLOB)getRasterBlockLocatorJS(pyramidLevel,bandBlockNumber,rowBlockNumber, columnBlockNumber,forUpdate,convertAll);
   }

   /**
    * Returns the locator of one stored block. The georaster row is selected for update, and the
    * two booleans are written into the text as 'TRUE' or 'FALSE'.
    */
   public Blob getRasterBlockLocatorJS(int pyramidLevel,long bandBlockNumber,long rowBlockNumber, long columnBlockNumber,boolean forUpdate,boolean convertAll) throws Exception
   {

        String sqlstr=
            "declare\n"+
            "  gr sdo_georaster;\n"+
            "begin\n"+
            "   SELECT a."+m_georaster.getGeoRasterColumn()+" into gr   "+
            "FROM "+m_georaster.getSchemaName()+"."+m_georaster.getGeoRasterTable()+" a "+
            "WHERE a."+m_georaster.getGeoRasterColumn()+".rasterid="+m_georaster.getRasterID().doubleValue()+"  "+
            " and a."+m_georaster.getGeoRasterColumn()+".RASTERDATATABLE='"+m_georaster.getRasterDataTable().toUpperCase()+"'"+
            " for update;\n"+
            "   sdo_geor.getRasterBlockLocator(gr,"+pyramidLevel+","+bandBlockNumber+","+rowBlockNumber+","+columnBlockNumber+",?,"+(forUpdate?"'TRUE'":"'FALSE'")+","+(convertAll?"'TRUE'":"'FALSE'")+");\n"+
            "end;";

            try (CallableStatement cs = m_georaster.getConnection().prepareCall(sqlstr))
            {
                cs.registerOutParameter(1, Types.BLOB);
              cs.execute();

              // The locator is returned as is; its bytes are not read here.
              return cs.getBlob(1);
            }

   }

    /**
     * Gets raster block bytes.
     *
     * @param pyramidLevel
     *        the pyramidLevel of the raster block.
     * @param rowBlockNumber
     *        the row number of the raster block.
     * @param columnBlockNumber
     *        the column number of the raster block.
     *
     * @return
     */
   public byte[] getRasterBlock(int pyramidLevel,long bandBlockNumber,long rowBlockNumber, long columnBlockNumber,boolean forUpdate,boolean convertAll) throws Exception
   {

        // Same locked lookup as getRasterBlockLocatorJS, followed by reading the whole block into
        // memory.
        String sqlstr=
            "declare\n"+
            "  gr sdo_georaster;\n"+
            "begin\n"+
            "   SELECT a."+m_georaster.getGeoRasterColumn()+" into gr   "+
            "FROM "+m_georaster.getSchemaName()+"."+m_georaster.getGeoRasterTable()+" a "+
            "WHERE a."+m_georaster.getGeoRasterColumn()+".rasterid="+m_georaster.getRasterID().doubleValue()+"  "+
            " and a."+m_georaster.getGeoRasterColumn()+".RASTERDATATABLE='"+m_georaster.getRasterDataTable().toUpperCase()+"'"+
            " for update;\n"+
            "   sdo_geor.getRasterBlockLocator(gr,"+pyramidLevel+","+bandBlockNumber+","+rowBlockNumber+","+columnBlockNumber+",?,"+(forUpdate?"'TRUE'":"'FALSE'")+","+(convertAll?"'TRUE'":"'FALSE'")+");\n"+
            "end;";

            try (CallableStatement cs = m_georaster.getConnection().prepareCall(sqlstr))
            {
                cs.registerOutParameter(1, Types.BLOB);
              cs.execute();

              Blob blob=cs.getBlob(1);

              // BLOB positions start at 1, so getBytes(1, length) returns every byte; the length
              // is cast to int.
              return blob.getBytes(1,(int)blob.length());
            }

   }


  /**
  * Return a BLOB locator of the specified georaster or data band.
  *
  * @param bandNumber
  *        the band number.
  * @param option
  *        the options.
  * @param values
        No data value.
  *
  * @return
  */
  @Deprecated
  public BLOB getRasterData(int bandNumber,String option,double[] values) throws Exception
  {
     // Deprecated form that casts the Blob result to the driver BLOB class.
     return (BLOB)getRasterDataJS(bandNumber, option,values);
  }

  public Blob getRasterDataJS(int bandNumber,String option,double[] values) throws Exception
  {
      String valuesStr="";
      // No-data values are added as an sdo_number_array argument only when the array is non-empty.
      if(values!=null && values.length>0)
      {
        valuesStr=",sdo_number_array("+values[0];
        for(int i=1;i<values.length;i++)
          valuesStr+=","+values[i];
        valuesStr+=")";
      }

      // The band number is inlined; bind 1 is the out BLOB and bind 2 the option text.
      String sqlstr=
          "declare\n"+
          "  gr sdo_georaster;\n"+
          "begin\n"+
          "   SELECT a."+m_georaster.getGeoRasterColumn()+" into gr   "+
          "FROM "+m_georaster.getSchemaName()+"."+m_georaster.getGeoRasterTable()+" a "+
          "WHERE a."+m_georaster.getGeoRasterColumn()+".rasterid="+m_georaster.getRasterID().doubleValue()+"  "+
          " and a."+m_georaster.getGeoRasterColumn()+".RASTERDATATABLE='"+m_georaster.getRasterDataTable().toUpperCase()+"'"+
          " for update;\n"+
          "   sdo_geor.getRasterData(gr,"+bandNumber+",?,?"+valuesStr+");\n"+
          "end;";

          try (CallableStatement cs = m_georaster.getConnection().prepareCall(sqlstr))
          {
              cs.registerOutParameter(1, Types.BLOB);
              cs.setString(2,option);
              cs.execute();

              return cs.getBlob(1);
          }

  }

  /**
  * Sets the bitmap mask from another georaster and stores the
  * updated georaster.
  *
  * @param bandNumber
  *        the band number.
  * @param georaster
  *        the source georaster.
  * @param successFlag
  *        the flag passed to sdo_geor.setBitmapMask.
  */
   public void setBitmapMask(int bandNumber,JGeoRaster georaster,String successFlag) throws Exception
   {

        // Locks this raster's row, reads the source georaster without a lock, applies its mask to
        // gr, then writes gr back with an UPDATE, since setBitmapMask changes only the local copy.
        String sqlstr=
            "declare\n"+
            "  gr sdo_georaster;\n"+
            "  gr1 sdo_georaster;\n"+
            "begin\n"+
            "   SELECT a."+m_georaster.getGeoRasterColumn()+" into gr  "+
            "FROM "+m_georaster.getSchemaName()+"."+m_georaster.getGeoRasterTable()+" a "+
            "WHERE a."+m_georaster.getGeoRasterColumn()+".rasterid="+m_georaster.getRasterID().doubleValue()+
            " and a."+m_georaster.getGeoRasterColumn()+".RASTERDATATABLE='"+m_georaster.getRasterDataTable().toUpperCase()+"'"+
            " for update;\n"+
            "   SELECT a."+georaster.getGeoRasterColumn()+" into gr1  "+
            "FROM "+georaster.getSchemaName()+"."+georaster.getGeoRasterTable()+" a "+
            "WHERE a."+georaster.getGeoRasterColumn()+".rasterid="+georaster.getRasterID().doubleValue()+
            " and a."+georaster.getGeoRasterColumn()+".RASTERDATATABLE='"+georaster.getRasterDataTable().toUpperCase()+"';\n"+
            "   sdo_geor.setBitmapMask(gr,"+bandNumber+",gr1,?);\n"+
            "   UPDATE "+m_georaster.getSchemaName()+"."+m_georaster.getGeoRasterTable()+" a SET "+
            "a."+m_georaster.getGeoRasterColumn()+"=gr WHERE "+
            "a."+m_georaster.getGeoRasterColumn()+".rasterid="+m_georaster.getRasterID().doubleValue()+" and "+
            "a."+m_georaster.getGeoRasterColumn()+".RASTERDATATABLE='"+m_georaster.getRasterDataTable().toUpperCase()+"';\n"+
            "end;";

            try (PreparedStatement ps = m_georaster.getConnection().prepareStatement(sqlstr))
            {
              // successFlag is the only bind and is passed through as text.
              ps.setString(1,successFlag);
              ps.execute();
            }

   }

  /**
  * Validate the georeferencing information of the block MBRs.
  *
  * @return
  *        true if the database returns TRUE.
  */

   public boolean validateBlockMBR() throws Exception
   {

        // The result is read as text from position 1; the row is not locked.
        String sqlstr=
            "declare\n"+
            "  gr sdo_georaster;\n"+
            "begin\n"+
            "   SELECT a."+m_georaster.getGeoRasterColumn()+" into gr  "+
            "FROM "+m_georaster.getSchemaName()+"."+m_georaster.getGeoRasterTable()+" a "+
            "WHERE a."+m_georaster.getGeoRasterColumn()+".rasterid="+m_georaster.getRasterID().doubleValue()+" and "+
            "a."+m_georaster.getGeoRasterColumn()+".RASTERDATATABLE='"+m_georaster.getRasterDataTable().toUpperCase()+"' ;\n"+
            "   ?:=sdo_geor.validateBlockMBR(gr);\n"+
            "end;";
        try (CallableStatement cs = m_georaster.getConnection().prepareCall(sqlstr))
        {
            cs.registerOutParameter(1, Types.VARCHAR);
          cs.execute();

          // Any value other than TRUE in any letter case gives false; a NULL result throws
          // NullPointerException from toUpperCase.
          return cs.getString(1).toUpperCase().equals("TRUE");
        }

   }

  /**
  * Initialize the raster data table with empty blocks for
  * every pyramid level of the raster.
  *
  */
   public void initRDT() throws Exception
   {

    // Rebuilds the raster data table rows for this raster: all existing rows are deleted and one
    // row with an empty BLOB is inserted for every block of every pyramid level, all in one PL/SQL
    // block.
    long bandBlockSize=0;
    long columnBlockSize=0;
    long rowBlockSize=0;
    boolean isBlocked = false;
    long bandSize = 0;
    long columnSize = 0;
    long rowSize = 0;
    long pyramidMaxLevel = 0;

    try
    {
      // Dimension 0 holds rows, 1 columns and 2 bands; a missing size makes longValue throw, which
      // the catch reports.
      columnSize = m_georaster.getMetadataObject().getRasterInfo().getDimensionSize(1).longValue();
      rowSize = m_georaster.getMetadataObject().getRasterInfo().getDimensionSize(0).longValue();
      bandSize = m_georaster.getMetadataObject().getRasterInfo().getDimensionSize(2).longValue();
      
      // Any blocking type other than NONE, in any case, means the block counts below are computed
      // from the block sizes.
      isBlocked = !m_georaster.getMetadataObject().getRasterInfo().getBlockingType().equalsIgnoreCase("NONE");
      pyramidMaxLevel = m_georaster.getMetadataObject().getRasterInfo().getPyramidMaxLevel().longValue();

      if(isBlocked)
      {
        columnBlockSize = m_georaster.getMetadataObject().getRasterInfo().getBlockSize(1).longValue();
        rowBlockSize = m_georaster.getMetadataObject().getRasterInfo().getBlockSize(0).longValue();
      
        // Without a band block size, all bands share one band block.
        if(m_georaster.getMetadataObject().getRasterInfo().getBlockSize(2)==null)
          bandBlockSize=bandSize;
        else
          bandBlockSize = m_georaster.getMetadataObject().getRasterInfo().getBlockSize(2).longValue();
      }
    }
    catch(Exception e)
    {
      // Any metadata failure is reported as GeoRasterException with an empty message, and nothing
      // has been deleted yet.
      throw new GeoRasterException("");
    }

   NUMBER rid = m_georaster.getRasterID();
            
   String rdt = m_georaster.getSchemaName()+"."+m_georaster.getRasterDataTable();
      
   // The delete and all inserts run in the same block, so the table is rebuilt in one database
   // call.
   String sqlstr="begin\ndelete from "+rdt+" where rasterID="+rid.doubleValue()+";\n";
   // Levels run from 0 up to and including the maximum pyramid level; a maximum of 2 gives levels
   // 0, 1 and 2.
   for(int level=0;level<=pyramidMaxLevel;level++)
	 {	
	   // An unblocked raster gets one row per level with band, row and column block numbers all 0.
	   if(!isBlocked)
		   sqlstr+="insert into "+rdt+" values("+    
                         rid.doubleValue()+","+level+",0,0,0,null, EMPTY_BLOB()); \n";
       else
	   {  
		// levelScale is 2 to the power of the level, computed by doubling so it stays an exact
		// long.
		long levelScale=1; 
		 for(int i=0;i<level;i++)
			levelScale*=2;

		// Level sizes round up. Example: 1000 columns and 600 rows at level 1 give 500 by 300;
		// with 256-cell blocks that is 2 column blocks and 2 row blocks, and 3 bands with a band
		// block size of 3 give 1 band block, so 4 rows are inserted for that level.
		long pyramidColumns=(long)Math.ceil((double)columnSize/levelScale);
		long pyramidRows=(long)Math.ceil((double)rowSize/levelScale);
			 
		long columnBlocks=(long)Math.ceil((double)pyramidColumns/columnBlockSize);
		long rowBlocks=(long)Math.ceil((double)pyramidRows/rowBlockSize);
		long bandBlocks=(long)Math.ceil((double)bandSize/bandBlockSize);

		// Rows are inserted with the row block outermost, then the column block, then the band
		// block, each with a null MBR and EMPTY_BLOB.
		for(int rowBlock=0;rowBlock<rowBlocks;rowBlock++)
		 for(int columnBlock=0;columnBlock<columnBlocks;columnBlock++)
			   for(int bandBlock=0;bandBlock<bandBlocks;bandBlock++)
				 sqlstr+="insert into "+rdt+" values("+    
					rid.doubleValue()+","+level+","+bandBlock+","+rowBlock+","+columnBlock+",null, EMPTY_BLOB()); \n";
       }
    }
   // The block is closed only after every level has been added, so the whole statement is sent to
   // the database as one text.
   sqlstr+="end;\n";

   Connection conn = m_georaster.getConnection();
   
   // The statement has no binds; every value is already written into the SQL text.
   try (CallableStatement cs = conn.prepareCall(sqlstr))
   {
     cs.execute();
   }
      

   }

}
