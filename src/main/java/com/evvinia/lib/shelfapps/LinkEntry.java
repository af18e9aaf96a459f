/*
 * Parses one delimited definition line into a link entry and derives flags, type ids and a source
 * id from marker tokens in its template. parseLine fills the code text, type id, display name,
 * values, template and field layout, then forces a rebuild. The rebuild appends the column tags
 * the layout needs, clears and re-derives the flags from the template, and appends a default
 * region when no link marker exists. containsMarker rebuilds lazily before testing. Layout edits
 * are picked up by refresh, which rebuilds even when the template is unchanged.
 */
package com.evvinia.lib.shelfapps;

import java.util.ArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class LinkEntry
{
    public int typeId = 0;
    public String codeText = "";
    public String displayName = "";
    public String values[] = { "" };

    public ArrayList<Integer> typeIds = new ArrayList<Integer>();
    public String title;
    public boolean ifNothing = false;
    public boolean hasImage = false;
    public boolean imageOnly = false;
    public boolean generic = false;
    public boolean deleteOnPc = false;
    public String template = "";
    public RecordParser layout = new RecordParser();
    public String sourceId = "";

    /**
     * Template as it stood at the start of the last rebuild, before column tags were appended. A
     * non-forced rebuild is skipped while the template still equals it.
     */
    private String lastTemplate = "";

    /**
     * Each pattern is built by swapping ? for a capture group and # for a literal-hash class. This
     * one matches text such as "#SOURCE-12#" in any case and captures "12".
     */
    public static final Pattern sourcePattern = Pattern.compile("#SOURCE-?#".replace("?", "([0-9]*)").replace("#", "[\\#]"), Pattern.CASE_INSENSITIVE);
    /**
     * Matches link markers whose captured part holds letters, digits, dots, whitespace or
     * asterisks.
     */
    public static final Pattern linkPattern = Pattern.compile("#L-?#".replace("?", "([a-z\\.\\s0-9\\*]*)").replace("#", "[\\#]"), Pattern.CASE_INSENSITIVE);
    private static final Pattern versionPattern = Pattern.compile("#VERSION-?#".replace("?", "([0-9]*)").replace("#", "[\\#]"), Pattern.CASE_INSENSITIVE);
    private static final Pattern parmPattern = Pattern.compile("#COL={col}#".replace("{col}", "([0-9]*)").replace("#", "[\\#]"), Pattern.CASE_INSENSITIVE);
    private static final Pattern customPattern = Pattern.compile("#!!-?-!!#".replace("?", "([^!]*)").replace("#", "[\\#]"), Pattern.CASE_INSENSITIVE);

    public LinkEntry()
    {

    }

    public boolean hasType(int id)
    {
        if (typeIds.contains((Integer) id)) return true;
        return false;
    }

    public boolean parseLine(String text)
    {
        // Fields are separated by the literal "[|-Y-|]" in the order code text, values, template,
        // layout. A line with fewer than two fields is rejected and leaves the entry unchanged.
        String parts[] = text.split(Pattern.quote("[|-Y-|]"));
        if (parts.length < 2) return false;

        this.codeText = parts[0];

        int i = this.codeText.indexOf("_");

        this.displayName = this.codeText;
        // A code such as "12_extra" gives typeId 12 and a display name made of the source file
        // name for 12 followed by "_extra". A non-numeric code leaves typeId as it was and
        // displayName as the raw text, because the exception is swallowed.
        try
        {
            if (i > 0)
            {
                this.typeId = Integer.parseInt(this.codeText.substring(0, i));
                this.displayName = SearchSources.getSourceFileName(this.typeId) + this.codeText.substring(i);
            }
            else
            {
                this.typeId = Integer.parseInt(this.codeText);
                this.displayName = SearchSources.getSourceFileName(this.typeId);
            }
        }
        catch (Exception e)
        {
        }

        // Values are separated by the literal "[|-Z-|]". A field without that separator gives a
        // one-element array.
        this.values = parts[1].split(Pattern.quote("[|-Z-|]"));

        if (parts.length >= 3) this.template = parts[2];

        // Layout parsing and the series rule run only when a fourth field exists.
        if (parts.length >= 4)
        {
            this.layout.parse(parts[3]);
            applyNoSeries();
        }

        // The rebuild is forced so the derived flags follow the new template even when it equals
        // the previous one.
        refresh();

        if (parts.length >= 5) { }

        return true;
    }

    public boolean hasAnyType(ArrayList<Integer> ids)
    {
        for (int i = 0; i < ids.size(); i++)
        {
            if (typeIds.contains((Integer) ids.get(i))) return true;
        }
        return false;
    }

    public void refresh() { rebuild(true); }

    private void rebuild(boolean force)
    {
        // lastTemplate is recorded before tags are appended, so a template this pass extends
        // differs on the next non-forced call and is processed again. The contains checks below
        // keep any tag from being added twice.
        if ((!force) && (this.template.equals(this.lastTemplate))) return;

        this.lastTemplate = this.template;

        // Every derived value is cleared first, so markers removed from the template stop
        // counting.
        this.generic = false;
        this.ifNothing = false;
        this.imageOnly = false;
        this.hasImage = false;
        this.deleteOnPc = false;
        this.sourceId = "";

        //if adding image
        String tag = "#COL={col}#".replace("{col}", "5");
        if ((this.template.contains("#IMAGEONLY#")) && (!this.template.contains(tag))) this.template += tag;
        if ((this.layout.code.text.length() > 0) && (!this.template.contains(tag))) this.template += tag;

        //if adding category
        tag = "#COL={col}#".replace("{col}", "2");
        if ((this.layout.category.text.length() > 0) && (!this.template.contains(tag))) this.template += tag;

        //if adding summary
        tag = "#COL={col}#".replace("{col}", "17");
        if ((this.layout.summary.text.length() > 0) && (!this.template.contains(tag))) this.template += tag;

        //if adding custom field
        for (int i = 0; i < this.layout.tags.length; i++)
        {
            // Each layout tag with text adds a column tag named by its kind; a kind 9 tag, for
            // example, gives "#COL=9#".
            if (this.layout.tags[i].text.length() > 0)
            {
                tag = "#COL={col}#".replace("{col}", this.layout.tags[i].kind + "");
                if (!this.template.contains(tag)) this.template += tag;
            }
        }

        // typeIds is rebuilt from scratch. Markers add ids in the order 1, 2, 4, 3, 5, not numeric
        // order.
        this.typeIds.clear();

        if (this.template.contains("#LIST#")) this.template = this.template.replace("#LIST#", "#LISTS##");
        if (this.template.contains("#PC-DEL#")) this.deleteOnPc = true;
        if (this.template.contains("#GENERIC#")) this.generic = true;
        if (this.template.contains("#IFNOTHING#")) this.ifNothing = true;
        if (this.template.contains("#ISBNLOOKUP#")) ;
        // Image-only sets both imageOnly and hasImage. hasImage is also set by a column 5 tag,
        // including one appended above.
        if (this.template.contains("#IMAGEONLY#")) this.imageOnly = (this.hasImage = true);
        if (this.template.contains("#COL={col}#".replace("{col}", "5"))) this.hasImage = true;
        if (this.template.contains("#UPC#")) ;
        if (this.template.contains("#TYPE=1#")) this.typeIds.add(Integer.valueOf(1));
        if (this.template.contains("#TYPE=2#")) this.typeIds.add(Integer.valueOf(2));
        if (this.template.contains("#TYPE=4#")) this.typeIds.add(Integer.valueOf(4));
        if (this.template.contains("#TYPE=3#")) this.typeIds.add(Integer.valueOf(3));
        if (this.template.contains("#TYPE=5#")) this.typeIds.add(Integer.valueOf(5));

        Matcher m = sourcePattern.matcher(this.template);
        // Only the first source marker counts. This pattern has one group, so "#SOURCE-7#" gives
        // "7" and "#SOURCE-#" gives an empty id.
        if (m.find()) this.sourceId = m.group(m.groupCount());

        m = linkPattern.matcher(this.template);
        if (!m.find()) this.template += SearchSources.regionAll;
    }

    private void applyNoSeries()
    {
        SearchTerm seriesDefinition = null;

        // Only whether a kind 10 tag exists matters. If one does, every kind 2 tag gets "#NOSER#",
        // and hasFlag prevents a duplicate.
        for (SearchTerm t : this.layout.tags) if (t.kind == 10) seriesDefinition = t;
        if (seriesDefinition != null)
        {
            for (SearchTerm t : this.layout.tags) if (t.kind == 2)
            {
                if (!t.hasFlag("#NOSER#")) t.flags += "#NOSER#";
            }
        }
    }

    public boolean containsMarker(String template)
    {
        // The rebuild runs only when the template changed since the last one. The marker is then
        // tested as a plain substring.
        rebuild(false);
        return this.template.contains(template);
    }
}
