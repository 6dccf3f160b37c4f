/*
 * MyBatis type handler that maps java.util.Date to an eight-digit yyyyMMdd string column and back,
 * with writes and reads sharing one formatter instance.
 */
package com.jalrelia.gaia.dal.typehandlers;

import java.sql.CallableStatement;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.apache.ibatis.type.BaseTypeHandler;
import org.apache.ibatis.type.JdbcType;

/**
 * 功能：自定义实现date=>char(8)类型转换
 */
public class Char8DateHandler extends BaseTypeHandler {
    /**
     * SimpleDateFormat keeps mutable state, so every method that uses this instance is
     * synchronized on the handler.
     */
    private final SimpleDateFormat sdfChar8 = new SimpleDateFormat("yyyyMMdd");

    @Override
    public synchronized void setNonNullParameter(PreparedStatement ps, int i, Object parameter,
            JdbcType jdbcType) throws SQLException {

        if (parameter == null) {
            // Reached only if a caller passes null directly, and writes SQL NULL.
            ps.setString(i, null);
        } else {
            Date date = (Date)parameter;
            ps.setString(i, sdfChar8.format(date));
        }
    }

    @Override
    public synchronized Object getNullableResult(ResultSet rs, String columnName) throws SQLException {

        String string = rs.getString(columnName);
        // SQL NULL maps to null, and text the formatter cannot parse is rethrown as an
        // SQLException wrapping the ParseException.
        if (string != null) {
            try {
                return sdfChar8.parse(string);
            } catch (ParseException e) {
                throw new SQLException(e);
            }
        }

        return null;
    }

    @Override
    public synchronized Object getNullableResult(CallableStatement cs, int columnIndex) throws SQLException {

        // Follows the same null and parse rules as the ResultSet variant.
        String string = cs.getString(columnIndex);
        if (string != null) {
            try {
                return sdfChar8.parse(string);
            } catch (ParseException e) {
                throw new SQLException(e);
            }
        }

        return null;
    }
}
