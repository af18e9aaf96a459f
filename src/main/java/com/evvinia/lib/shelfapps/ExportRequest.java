/*
 * A plain holder with public fields whose defaults mean all items, CSV, main columns and a file
 * target. ExportAssign changes the fields as dialogs answer and clears resultFiles before each
 * run.
 */
package com.evvinia.lib.shelfapps;

import java.util.ArrayList;
import java.util.List;

/**
 * One export as ExportAssign sets it up and ShelfExporter writes it: which items, in which format
 * and columns, to which target.
 */
public class ExportRequest
{
    /** a shelf name, or an "id,name,id,name" list when shelfId is -998 */
    public String shelfName = "";
    /** -1 all items, -998 several shelves */
    public long shelfId = -1L;
    /** base name of the file; '*' stands for each shelf's name, one file per shelf */
    public String fileName = "";
    /** comma separated item ids, exported instead of a shelf */
    public String idList = "";
    /** 0 file, 1 email, 2 clipboard */
    public int target = 0;
    /** 1 CSV, 2 TSV, 3 XML, 4 unquoted CSV */
    public int format = 1;
    /** columns: 0 code, 1 title, 2 main, 3 all, 4 all with field numbers, 5 code and title, 6 custom */
    public int exportType = 2;
    /** a folder the file is copied to, or null */
    public String altFolder = null;
    /** the names of the files written */
    public List<String> resultFiles = new ArrayList<String>();
    public String resultMessage = null;
}
