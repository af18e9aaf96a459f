/*
 * Splits a record string on the literal marker "[|-A-|]" into four fixed search terms, then a
 * counted list of extras, then a counted list of tags. Each piece is parsed by its own SearchTerm.
 */
package com.evvinia.lib.shelfapps;

import java.util.regex.Pattern;

public class RecordParser
{
  public SearchTerm label = new SearchTerm();
  public SearchTerm category = new SearchTerm();
  public SearchTerm code = new SearchTerm();
  public SearchTerm summary = new SearchTerm();

  public SearchTerm[] extras = new SearchTerm[0];
  public SearchTerm[] tags = new SearchTerm[0];

  public void parse(String data)
  {
    // Empty input returns early and leaves the earlier extras and tags in place.
    if (data.length() == 0)
    {
      return;
    }

    extras = new SearchTerm[0];
    tags = new SearchTerm[0];

    // A limit of -1 keeps trailing empty pieces, so the counted positions stay aligned.
    String[] parts = data.split(Pattern.quote("[|-A-|]"), -1);

    if (parts[0].length() > 1)
    {
      label.parse(parts[0]);
    }
    if (parts[1].length() > 1)
    {
      category.parse(parts[1]);
    }
    if (parts[2].length() > 1)
    {
      code.parse(parts[2]);
    }
    if (parts[3].length() > 1)
    {
      summary.parse(parts[3]);
    }

    int index = 5;

    if (parts[4].length() > 0)
    {
      int num = Integer.parseInt(parts[4]);

      extras = new SearchTerm[num];
      for (int i = 0; i < num; i++)
      {
        SearchTerm field = new SearchTerm();
        field.parse(parts[index]);
        extras[i] = field;
        index++;
      }
    }
    // For the pieces [l, c, k, s, "2", e1, e2, "1", t1], the extras loop leaves index at 7, so the
    // tag count is read from piece 7 and the tags start at piece 8.
    index++;
    if (parts[index - 1].length() > 0)
    {
      int num = Integer.parseInt(parts[index - 1]);

      tags = new SearchTerm[num];
      for (int i = 0; i < num; i++)
      {
        SearchTerm field = new SearchTerm();
        field.parse(parts[index]);
        tags[i] = field;
        index++;
      }
    }
  }

}
