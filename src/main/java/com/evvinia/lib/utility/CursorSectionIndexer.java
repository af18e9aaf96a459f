/*
 * Turns one text column of a cursor into list index sections and attaches a side index view to a
 * list. bindCursor stores the cursor and column and calls rebuildSections, which walks every row,
 * derives a label per row from sortMode, and records the first row of each new label in
 * sectionPositions and its order in sections. getPositionForSection then maps a chosen section
 * back to that row. attachIndexSelector, called directly or 150 ms later through
 * AttachIndexRunnable, wraps the list in a FrameLayout when needed and places a ListIndexSelector
 * along its right edge.
 */
package com.evvinia.lib.utility;

import android.app.Activity;
import android.content.Context;
import android.database.Cursor;
import android.os.Handler;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.FrameLayout;
import android.widget.SectionIndexer;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;

public class CursorSectionIndexer implements SectionIndexer {
	/**
	 * Picks the labelling rule in rebuildSections: 1 keeps letter case for first letters, 2 labels
	 * every sectionStep-th row with its full value, 3 uses the first four characters, 4 maps
	 * values to Y/N, 5 uses the full value, and any other value, 0 included, uses the upper-cased
	 * first letter. A change takes effect only at the next rebuildSections.
	 */
	public int sortMode = 0;
	
	protected Context context;
	protected String columnName = "";
	/**
	 * Stays -1 until the named column is found; rebuildSections yields no sections while it is
	 * negative.
	 */
	protected int columnIndex = -1;
	protected Cursor cursor = null;
	/**
	 * Maps each label to the row where it first appears; insertion order follows the cursor.
	 */
	LinkedHashMap<String,Integer> sectionPositions = new LinkedHashMap<String,Integer>();
	/**
	 * One entry per cursor row holding that row's value, null read as empty and mapped to Y/N in
	 * mode 4.
	 */
	public List<String> sectionLabels = new ArrayList<String>();
    /**
     * Labels in first-seen order; rebuildSections always replaces this array, so once the
     * constructor returns it is never null.
     */
    public String[] sections = null;
	
	public CursorSectionIndexer(Context ctx, Cursor crsr, String colName) {
		context = ctx;
		bindCursor(crsr,colName);
	}
	
	@Override
	public int getSectionForPosition(int position) {
        return 0;
	}

	@Override
	public int getPositionForSection(int section) {
		// Negative sections and an empty index map to row 0; a section past the end is clamped to
		// the last, so with three sections a request for 5 reads sections[2].
		if (section < 0 || sections.length == 0) {
			return 0;
		}
		return sectionPositions.get(sections[(section >= sections.length) ? sections.length-1 : section]);
	}

	@Override
	public Object[] getSections() {
		return sections;
	}


	//--------------------
	
	static void attachIndexSelector(final Activity activity, AbsListView listView, int color, CursorSectionIndexer indexer) {
	  try {
		  ListIndexSelector mIndexSelector = new ListIndexSelector(activity);
		  // Stops quietly when the selector cannot bind to this list and indexer.
		  if (!mIndexSelector.bindListView(listView,indexer)) return;
		  mIndexSelector.backgroundColor = 0xFFFFFF;
		  mIndexSelector.textColor = color;
		  mIndexSelector.textSize = UiHelper.dpToPx(activity,16);
		  mIndexSelector.sidePadding = 8;
		  mIndexSelector.showLeftBorder = true;
		  mIndexSelector.initPaint();
		  // The measured height is zero if the list has not been measured yet.
		  int indexHeight = listView.getMeasuredHeight();
		  int indexWidth = UiHelper.dpToPx(activity,40);
		  ViewGroup parent = (ViewGroup)listView.getParent();
		  // The selector is laid over the list with right gravity, which needs a FrameLayout
		  // parent; otherwise the list is moved into a new FrameLayout put at the list's old child
		  // index, keeping its layout params.
		  if (!(parent instanceof FrameLayout)) {
			  int index = parent.indexOfChild(listView); 
			  FrameLayout parent2 = new FrameLayout(activity);
			  parent.removeView(listView);		  
			  parent2.addView(listView, listView.getLayoutParams());
			  parent.addView(parent2,index);		
			  parent = parent2;
			  AppLog.verbose("list", "adding framelayout for index");
		  }
		  // The selector is 40 dp wide, as tall as the list, pinned to the right edge.
		  parent.addView( mIndexSelector, new FrameLayout.LayoutParams(indexWidth,indexHeight, Gravity.RIGHT));
		  // The cast throws when the list's params carry no margins; the catch below logs it and
		  // the steps after it are skipped.
		  ViewGroup.MarginLayoutParams mlp = (ViewGroup.MarginLayoutParams)listView.getLayoutParams();
		  // Keeps list content out of the strip the selector covers, plus 8 px.
		  mlp.rightMargin = indexWidth + 8;
		  listView.setLayoutParams(mlp);	
		  listView.setNestedScrollingEnabled(false);
		  listView.setVerticalScrollBarEnabled(true);
		  listView.setScrollbarFadingEnabled(true);
		  listView.setVerticalFadingEdgeEnabled(true);
		  listView.setFastScrollEnabled(false);
	  } catch( Exception e )
      { 
		  // Every exception during setup is logged at verbose level and swallowed, leaving any
		  // view changes already made in place.
		  AppLog.verbose("list","set indexer error: " + e.getMessage());
      }
	}
	
	/**
	 * A blank name keeps the previous column name, which starts empty. getColumnIndex gives -1 for
	 * an unknown column, and a null cursor leaves columnIndex as it was; rebuildSections then
	 * returns no sections in both cases.
	 */
	public void bindCursor(Cursor crsr, String cName) {
		cursor = crsr;
		if (!CommonUtils.isNullOrBlank(cName)) columnName = cName;
		if (cursor != null && columnName != null) {
			columnIndex = cursor.getColumnIndex(columnName);
		}
		rebuildSections();
	}
	
	/**
	 * Must run again whenever the cursor's rows or sortMode change, since every index structure is
	 * derived here in one pass that leaves the cursor after its last row.
	 */
	public void rebuildSections() {
		List<String> sectionLabelsList = new LinkedList<String>();
		sectionPositions.clear();
		sectionLabels.clear();
		if ( cursor == null || columnIndex < 0) {
			sections = new String[0];
			return;
		}
		final int TARGET_NUMBER_OF_SECTIONS = 75;
		
		int index=0;
		// Only mode 2 uses the step: ceil(rows / 75), at least 1, so 200 rows give a step of 3 and
		// labels at rows 0, 3, 6 and so on, about 67 sections.
		int sectionStep = Math.max(1,(int)Math.ceil((float)cursor.getCount() / (float)TARGET_NUMBER_OF_SECTIONS));
		boolean reversed = sortMode == 1;
		// Caps for the first-letter rule: normally anything above "Z" becomes "Z"; in mode 1
		// letters run up to "z" and symbols between "Z" and "a" become "a".
		String Z = reversed ? "z" : "Z";
		String z = reversed ? "a" : "Z";
		for(boolean hasItem = cursor.moveToFirst(); hasItem; hasItem = cursor.moveToNext(), index++) {
			
	        String value = cursor.getString(columnIndex);
			if (value == null) value="";
			if (sortMode == 4 && !CommonUtils.isNullOrBlank(value)) {
				// Mode 4 treats the text "0" as N and any other non-blank value as Y.
				value = "0".equalsIgnoreCase(value) ? "N" : "Y";
			}
			sectionLabels.add(value);
			// section label, "0" when no other label applies
			String thisLetter = "0";
	        if (sortMode == 4) {
	        	thisLetter = ResourceText.getString(context,StringRes2.txt_none);
	        	if (!CommonUtils.isNullOrBlank(value)) {
	        		thisLetter = value;
	        	}
			} else if (sortMode == 3) {
	        	thisLetter = ResourceText.getString(context,StringRes2.txt_none);
	        	if (!CommonUtils.isNullOrBlank(value)) {
	        		thisLetter = value.substring(0,Math.min(4, value.length()));
	        	}
	        } else if (sortMode == 5) {
	        	if (!CommonUtils.isNullOrBlank(value)) {
	        		thisLetter = value;
	        	}
	        } else if (sortMode == 2) {
		        //sections every sectionStep rows
				if ((index%sectionStep) == 0) {
					if (!CommonUtils.isNullOrBlank(value)) {
						thisLetter = value;
					}
				} else {
					// Rows between steps get no label, so they never start a section.
					thisLetter = null;
				}
	        } else {
				// Examples in mode 0: "apple" gives "A", "3rd" gives "#" because "3" sorts before
				// "A", and "é" upper-cases to "É", which sorts above "Z" and becomes "Z".
				if (!CommonUtils.isNullOrBlank(value)) {
					thisLetter = value.substring(0,1);
					if (!reversed) thisLetter= thisLetter.toUpperCase();
					if (thisLetter.compareTo("A")<0) thisLetter = "#";
					if (thisLetter.compareTo("Z")>0 && thisLetter.compareTo("a")<0) thisLetter = z;
					if (thisLetter.compareTo(Z)>0) thisLetter = Z;
				} else { 
					thisLetter = "-";
				}
	        }
			// Only a label's first row is kept and a repeat adds nothing, so sections cover
			// contiguous rows only when the cursor is ordered by label.
			if (!CommonUtils.isNullOrBlank(thisLetter) && !sectionPositions.containsKey(thisLetter)) {
				sectionLabelsList.add(thisLetter);
				sectionPositions.put(thisLetter,index);
			}			
		}
    	//now populated sections
        sections = new String[sectionLabelsList.size()];
        sectionLabelsList.toArray(sections);
	}
	
	/**
	 * Moves the shared cursor to idx and returns the raw column value, without the mode 4 Y/N
	 * mapping that sectionLabels holds.
	 */
	public String getValueAt(int idx) {
		cursor.moveToPosition(idx);
		return cursor.getString(columnIndex);
	}
	
	/**
	 * Posts the attach 150 ms later on uiHandler; AttachIndexRunnable then forwards it to the
	 * activity's UI thread.
	 */
	public static void attachIndexSelectorDelayed(final Activity activity, Handler uiHandler, final AbsListView listView, final int color, final CursorSectionIndexer indexer) {
		uiHandler.postDelayed(new AttachIndexRunnable(activity,listView,color,indexer), 150);
	}
}
