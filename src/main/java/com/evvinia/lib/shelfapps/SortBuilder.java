package com.evvinia.lib.shelfapps;

import java.util.ArrayList;
import java.util.List;

public class SortBuilder
{
    public List<String> names;
    public List<String> codes;
    public List<String> labels;
    public String[] tags = new String[0];
    public ArrayList<Integer> matchTypes = new ArrayList<Integer>();
    public int selectedIndex = 0;
    public String title;
    public String author;
    public String publisher;
    
    /**
     * The tags argument is not stored, so tags stays an empty array.
     */
    public SortBuilder(List<String> names, List<String> codes, List<String> labels, String tags, String title, String author, String publisher)
    {
        this.names = names;
        this.codes = codes;
        this.labels = labels;
        this.title = title;
        this.author = author;
        this.publisher = publisher;
    }
}
