/*
 * Orders integer indexes by the case-insensitive text of the labels they point to, so an index
 * list can be sorted while the labels stay in place.
 */
package com.evvinia.lib.shelfapps;

import java.util.Comparator;
import java.util.List;

public class LabelIndexComparator implements Comparator<Integer>
{
    public List<String> labels = null;

    public LabelIndexComparator(List<String> labels)
    {
        this.labels = labels;
    }
    
    //compares the labels at the given indexes
    @Override
    public int compare(Integer a, Integer b)
    {
        if (this.labels == null) return 0;
        
        boolean oa = (a < 0) || (a >= labels.size());
        
        boolean ob = (b < 0) || (b >= labels.size());
        // Out-of-range indexes sort after valid ones, and empty or null labels after non-empty
        // ones. For example, labels ["b", "", "A"] order indexes 0, 1, 2 as 2, 0, 1.
        if (oa || ob) return (oa == ob) ? 0 : (oa ? 1 : -1);
        
        String sa = this.labels.get(a);
        boolean ea = (sa == null) || (sa.length() == 0);
        String sb = this.labels.get(b);
        boolean eb = (sb == null) || (sb.length() == 0);
        if (ea || eb) return (ea == eb) ? 0 : (ea ? 1 : -1);
        return sa.compareToIgnoreCase(sb);
    }
}
