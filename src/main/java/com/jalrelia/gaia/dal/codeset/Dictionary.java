/*
 * Holds one named code set as an ordered list plus a key-to-entry map built once in the
 * constructor, along with the caching settings that DictionaryManager reads when registering it.
 * Lookups go through the map, while iteration, array export, filtering, sorting and toMap all work
 * on the list. Sorting therefore changes the order these methods return but never affects lookups.
 */
package com.jalrelia.gaia.dal.codeset;

import com.jalrelia.gaia.dal.entities.ICodeData;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;

public class Dictionary implements Serializable {

    private static final long serialVersionUID = 9105105415335995841L;

    private static final Logger logger = Logger.getLogger(Dictionary.class);

    private boolean cachable;
    private int cachingTime;

    private String codeName = "";
    private List<ICodeData> list = null;
    private Map<String, ICodeData> words = new HashMap<String, ICodeData>();

    public Dictionary(String codeName, List<ICodeData> list, boolean cachable, int cachingTime) {
        this.list = list;
        this.codeName = codeName;
        this.cachable = cachable;
        this.cachingTime = cachingTime;

        // The map is filled only here from the same list object, so entries added to that list
        // later are not found by lookup; a null list leaves the map empty.
        CodeSetUtility.convertToCodeMapping(words, this.list);
    }

    public String getName() {
        return codeName;
    }

    public ICodeData lookup(String word) {
        // An unknown word yields null rather than an exception.
        if (words.containsKey(word))
            return words.get(word);
        else
            return null;
    }

    public Iterator<ICodeData> iterator() {
        return list.iterator();
    }

    public ICodeData[] toArray() {
        return list.toArray(new ICodeData[0]);
    }

    /**
     * Sorts the shared list in place by comparing getSort strings, and descending order negates
     * each result; for example, sort values "10" and "9" order as "10", "9" when ascending,
     * because the comparison is by string, not by number.
     */
    public void sortDictionary(final boolean ascending) {
        Collections.sort(list, new Comparator<ICodeData>() {

            @SuppressWarnings("unchecked")
            @Override
            public int compare(ICodeData a, ICodeData b) {
                if (null == a.getSort() && null == b.getSort())
                    return 0;

                // entries without a sort value always come first, whatever the direction
                if (null == a.getSort())
                    return -1;

                if (null == b.getSort())
                    return 1;

                return a.getSort().compareTo(b.getSort()) * (ascending ? 1 : -1);
            }

        });
    }

    /**
     * Maps each key to its display name; for duplicate keys, the name of the last entry in list
     * order wins.
     */
    public Map toMap() {
        Map result = new HashMap();
        for (ICodeData data : list)
            result.put(data.getKey(), data.getName());

        return result;
    }

    public boolean isCachable() {
        return cachable;
    }

    public void setCachable(boolean cachable) {
        this.cachable = cachable;
    }

    public int getCachingTime() {
        return cachingTime;
    }

    public void setCachingTime(int cachingTime) {
        this.cachingTime = cachingTime;
    }

    /**
     * Keeps list order and includes only entries for which the filter returns true; the filter
     * must not be null.
     */
    public ICodeData[] toArray(IDictionaryFilter filter) {
        List<ICodeData> retOfList = new ArrayList<ICodeData>();
        for (ICodeData cd : list) {
            if (filter.filter(cd)) {
                retOfList.add(cd);
            }
        }

        return retOfList.toArray(new ICodeData[] {});
    }
}
