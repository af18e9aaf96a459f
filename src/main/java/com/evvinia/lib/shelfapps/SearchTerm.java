/*
 * Parses one field definition from a "||--||"-delimited string into kind, width, text, limit and
 * flags, and answers flag and parameter queries on the flags text.
 */
package com.evvinia.lib.shelfapps;

import java.util.regex.Pattern;

public class SearchTerm
{
    private static final String FIELDDELIMITER = "||--||";
    
    public String label = "";
    public int kind = -1; //-1 means no kind
    public int width = 0;
    public String text = "";
    public int limit = 0;
    public String flags = "";
 
    public boolean hasFlag(String flag)
    {
        return flags.contains(flag);
    }

    
    public void parse(String text)
    {
        try
        {
            String parts[] = text.split(Pattern.quote(FIELDDELIMITER));

            // Empty numeric parts keep their current values. The flag codes 0, 1 and 2 become no
            // flags, "#ANC#" and "#REP#". For example, "3||--||120||--||Title||--||0||--||1" gives
            // kind 3, width 120, text "Title" and flags "#ANC#".
            if ((parts.length >= 1) && (parts[0].length() > 0)) kind = Integer.parseInt(parts[0]);
            if ((parts.length >= 2) && (parts[1].length() > 0)) width = Integer.parseInt(parts[1]);
            if (parts.length >= 3) this.text = parts[2];
            if ((parts.length >= 4) && (parts[3].length() > 0)) limit = Integer.parseInt(parts[3]);
            if (parts.length >= 5)  flags = parts[4].toUpperCase();
            if (flags.equals("0")) flags = "";
            if (flags.equals("1")) flags = "#ANC#";
            if (flags.equals("2")) flags = "#REP#";
            
        }
        catch (Exception e)
        {
            //bad data, no data
            kind = -1;
            // A number that fails to parse resets kind and text, but leaves width and limit as
            // they were parsed before the failure.
            this.text = "";
        }
    }
    
    @Override
    public String toString()
    {
        return label;
    }
    
    public String getParamValue()
    {
        // Builds "#!!-4", so only parameter 4 is found.
        String start = "#!!-" + 4;
        String end = "-!!#";
        
        int offset1 = flags.indexOf(start);
        int offset2 = flags.indexOf(end);
        
        if((offset1 > 0) && (offset2 > offset1))
        {
            // For flags "X#!!-4abc-!!#" the start marker is at 1 and the end marker at 9, so the
            // result is "abc".
            return flags.substring(offset1 + start.length(), offset2);
        }
        
        return "";
    }
}
