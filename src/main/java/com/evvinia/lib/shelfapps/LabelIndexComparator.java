package com.evvinia.lib.shelfapps;

import java.util.Comparator;
import java.util.List;

/**
 * Orders label indexes; out-of-range indexes and empty labels go last.
 */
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
        // A null list makes every pair compare equal, so a sort leaves the order as it is.
        if (this.labels == null) return 0;
        
        if ((a < 0) || (a >= labels.size())) return -1;
        
        if ((b < 0) || (b >= labels.size())) return 1;
        
        String sa = this.labels.get(a);
        if ((sa == null) || (sa.length() == 0)) return 1;
        String sb = this.labels.get(b);
        if ((sb == null) || (sb.length() == 0)) return -1;
        return sa.compareToIgnoreCase(sb);
    }
}
