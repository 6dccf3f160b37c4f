/*
 * One code set entry: a key used for lookups, a display name, a sort value and other named data.
 */
package com.jalrelia.gaia.dal.entities;

public interface ICodeData {
    
    public String getKey();
    
    public String getName();
    
    public String getSort();
    
    public String getSeek();
    
    public boolean matchKey(String key);

    public Object getData(String name);
}
