/*
 * MyBatis type handler that stores a Boolean as a one-character string: true is written as "1" and
 * false as "0", and on read only the exact string "1" becomes true.
 */
package com.jalrelia.gaia.dal.typehandlers;

import java.sql.CallableStatement;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

import org.apache.ibatis.type.BaseTypeHandler;
import org.apache.ibatis.type.JdbcType;

/**
 * 功能：自定义实现boolean=>string(char(1))类型转换
 */

public class BooleanToString extends BaseTypeHandler {

    @Override
    public Object getNullableResult(ResultSet rs, String columnName) throws SQLException {
        String booleanStr = rs.getString(columnName);
        // Any other value gives false, including SQL NULL, "0" and a padded " 1", so reads never
        // return null.
        if ("1".equals(booleanStr)) {
            return new Boolean(true);
        } else {
            return new Boolean(false);
        }
    }

    @Override
    public Object getNullableResult(CallableStatement cs, int columnIndex) throws SQLException {
        String booleanStr = cs.getString(columnIndex);
        if ("1".equals(booleanStr)) {
            return new Boolean(true);
        } else {
            return new Boolean(false);
        }
    }

    @Override
    public void setNonNullParameter(PreparedStatement ps, int i, Object parameter,
            JdbcType jdbcType) throws SQLException {
        // 非Boolean参数不设置任何值
        if (parameter instanceof Boolean) {
            Boolean param = (Boolean)parameter;
            // Unboxing cannot fail here because the instanceof check already rules out null.
            if (param) {
                ps.setString(i, "1");
            } else {
                ps.setString(i, "0");
            }
        }
    }
}
