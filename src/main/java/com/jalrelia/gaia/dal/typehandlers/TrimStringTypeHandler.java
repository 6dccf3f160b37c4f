/*
 * Extends MyBatis's string handler so that strings read from a result set or callable statement
 * come back with leading and trailing whitespace trimmed, as happens with padded CHAR columns.
 */
package com.jalrelia.gaia.dal.typehandlers;

import java.sql.CallableStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

import org.apache.ibatis.type.StringTypeHandler;

public class TrimStringTypeHandler extends StringTypeHandler
{

    @Override
    public Object getResult(CallableStatement cs, int columnIndex) throws SQLException
    {
        Object o = super.getResult(cs, columnIndex);
        // Null and any non-String value pass through unchanged.
        if (o instanceof String)
        {
            return ((String) o).trim();
        } 
        else
        {
            return o;
        }
    }

    @Override
    public Object getResult(ResultSet rs, String columnName) throws SQLException
    {
        Object o = super.getResult(rs, columnName);
        if (o instanceof String)
        {
            return ((String) o).trim();
        } 
        else
        {
            return o;
        }
    }

}
