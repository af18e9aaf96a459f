/*
 * Holds what a sort query is assembled from: join and left-join clause lists, selected columns,
 * join prefixes, a join template, an alias counter and the columns already sorted on. The lists
 * are kept by reference, so caller and builder share the same list instances.
 */
package com.evvinia.lib.shelfapps;

import java.util.ArrayList;
import java.util.List;

public class SortBuilder
{
    public List<String> leftJoins;
    public List<String> joins;
    public List<String> selectColumns;
    public String[] sortColumns = new String[0];
    public ArrayList<Integer> sortedColumns = new ArrayList<Integer>();
    public int aliasCount = 0;
    public String joinPrefix;
    public String leftJoinPrefix;
    public String joinTemplate;
    
    /**
     * The tags argument is not stored, so sortColumns stays an empty array.
     */
    public SortBuilder(List<String> leftJoins, List<String> joins, List<String> selectColumns, String tags, String joinPrefix, String leftJoinPrefix, String joinTemplate)
    {
        this.leftJoins = leftJoins;
        this.joins = joins;
        this.selectColumns = selectColumns;
        this.joinPrefix = joinPrefix;
        this.leftJoinPrefix = leftJoinPrefix;
        this.joinTemplate = joinTemplate;
    }
}
