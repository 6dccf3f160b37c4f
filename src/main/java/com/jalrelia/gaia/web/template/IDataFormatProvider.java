package com.jalrelia.gaia.web.template;

import com.jalrelia.gaia.biz.entities.SysObjectPropsEntity;

/**
 *  class can format value by object definition
 */
public interface IDataFormatProvider {
    /**
     * Chooses the formatter for a value from its property definition.
     */
    public IDataFormat getDataFormat(SysObjectPropsEntity property);
}
