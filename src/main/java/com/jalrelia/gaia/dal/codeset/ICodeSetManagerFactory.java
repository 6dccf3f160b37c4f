/*
 * Supplies the code set manager that DictionaryManager requests on every dictionary build.
 */
package com.jalrelia.gaia.dal.codeset;

public interface ICodeSetManagerFactory {
    
    AbstractCodeSetManager buildCodeSetManager();
}
