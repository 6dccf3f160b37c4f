/*
 * MyBatis type handler that stores a Date as an integer day count, delegating both directions to
 * DateManager, where day 1 is the day after 1899-12-31.
 */
package com.jalrelia.gaia.dal.typehandlers;

import com.jalrelia.gaia.dal.utils.DateManager;

import java.sql.CallableStatement;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Date;

import org.apache.ibatis.type.BaseTypeHandler;
import org.apache.ibatis.type.JdbcType;

/**
 * 自定义实现int=》date转换
 */
public class DateToIntTypeHandler extends BaseTypeHandler {

    @Override
    public Object getNullableResult(ResultSet rs, String columnName) throws SQLException {
        Integer dateInt = rs.getInt(columnName);
        if (dateInt != null) {
            // int2Date adds the count to 1899-12-31, so a stored 1 reads back as 1900-01-01.
            return DateManager.int2Date(dateInt);
        }
        return null;
    }

    @Override
    public Object getNullableResult(CallableStatement cs, int columnIndex) throws SQLException {
        Integer dateInt = cs.getInt(columnIndex);
        if (dateInt != null) {
            return DateManager.int2Date(dateInt);
        }
        return null;
    }

    @Override
    public void setNonNullParameter(PreparedStatement ps, int i, Object parameter,
            JdbcType jdbcType) throws SQLException {
        Date date = (Date)parameter;
        // date2int keeps only the calendar date, so any time of day is lost on the round trip.
        ps.setInt(i, DateManager.date2int(date));
    }

}
