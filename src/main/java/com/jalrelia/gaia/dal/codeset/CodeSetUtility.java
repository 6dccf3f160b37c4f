/*
 * Indexes a list of code entries by key into a caller-supplied map; if either is null, nothing
 * happens, and a later duplicate key replaces an earlier entry.
 */
package com.jalrelia.gaia.dal.codeset;

import com.jalrelia.gaia.dal.entities.ICodeData;

import java.util.List;
import java.util.Map;

public class CodeSetUtility {
    
    public static void convertToCodeMapping(Map<String, ICodeData> mapping, List<ICodeData> list) {
        if (null == list || null == mapping)
            return;
        for (ICodeData data : list)
            mapping.put(data.getKey(), data);
    }
}
