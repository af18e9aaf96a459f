/*
 * Reads character text line by line and hands each kept line to hooks that subclasses override:
 * split on tabs, split on commas with quote handling, or passed whole, chosen by the public mode
 * flags with tabMode checked first. read calls reset, feeds every line, then returns the string
 * from finish. Any exception from reading or from a hook stops the run, and its message is
 * returned instead.
 */
package com.evvinia.lib.shelfapps;

import java.io.BufferedReader;
import java.util.ArrayList;

import org.xml.sax.InputSource;

public class DelimitedReader
{
  public boolean done = false;
  public boolean commaMode = false;
  public boolean tabMode = false;
  public boolean keepBlankLines = false;

  public String read(InputSource source)
  {
    return readAll(source);
  }

  private String readAll(InputSource source)
  {
    reset();
    try
    {
      String line;
      BufferedReader reader = new BufferedReader(source.getCharacterStream());

      while (true)
      {
        line = reader.readLine();
        if (line == null)
        {
          break;
        }
        // Empty lines are skipped unless keepBlankLines is set; a line of only spaces is not empty
        // here and still reaches a hook.
        if ((line.length() != 0) || keepBlankLines)
        {
          if (tabMode)
          {
            onRecord(splitTabs(line));
          }
          else if (commaMode)
          {
            onRecord(splitCsv(line));
          }
          else
          {
            onLine(line);
          }
        }
      }
      return finish();
    }
    catch (Exception e)
    {
      return e.getMessage();
    }
  }

  public static String[] splitTabs(String line)
  {
    // String.split drops trailing empty fields, so "a\tb\t\t" gives two parts.
    String[] parts = line.split("[\t]");

    for (int i = 0; i < parts.length; i++)
    {
      parts[i] = unquote(parts[i]);
    }
    return parts;
  }

  public static String unquote(String in)
  {
    // Trims, then strips at most one leading and one trailing quote, trimming again after each.
    String line = in.trim();

    if (line.startsWith("\""))
    {
      line = line.substring(1).trim();
    }
    if (line.endsWith("\""))
    {
      line = line.substring(0, line.length() - 1).trim();
    }
    return line;
  }

  public static String[] splitCsv(String line1)
  {
    String line = line1.trim();
    ArrayList<String> parts = new ArrayList<String>();
    int sIndex;
    int eIndex;
    int sz;

    while (line.length() > 0)
    {
      if (line.startsWith("\""))
      {
        sIndex = 1;
        // A quoted field ends at a quote followed by a comma, and sIndex moves the cut so the
        // closing quote stays in the part for unquote to strip. For "\"a,b\", c" eIndex is 4, the
        // part is "\"a,b\"" and the rest is "c".
        eIndex = line.indexOf("\",");
      }
      else
      {
        sIndex = 0;
        eIndex = line.indexOf(",");
      }
      if (eIndex < 0)
      {
        parts.add(line);
        line = "";
      }
      else
      {
        parts.add(line.substring(0, eIndex + sIndex));
        line = line.substring(eIndex + sIndex + 1).trim();
      }
    }
    sz = parts.size();

    String[] toks = new String[sz];

    for (int i = 0; i < sz; i++)
    {
      toks[i] = unquote(parts.get(i));
    }

    return toks;
  }

  protected void reset()
  {
    done = false;
  }

  protected String finish()
  {
    return "";
  }

  protected void onLine(String line) throws Exception
  {
  }

  protected void onRecord(String[] parts) throws Exception
  {
  }

}
