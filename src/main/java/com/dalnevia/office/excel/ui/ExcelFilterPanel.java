/*
 * Drives a drop-down autofilter panel for one spreadsheet column. loadFilterValues fills a main
 * list and a check list from the column's distinct cell texts, and onItemClick routes taps from
 * the main, check and custom lists to sorting, clearing or filtering. Each action builds POI
 * column-filter objects and hands them, with rowIndex, columnIndex and selectedRow, to the
 * viewer's filterColumn or sortRange. Swaps between lists and panel moves run through animations,
 * and onAnimationEnd tells them apart by identity. autoFilter, columnIndex, rowIndex, filterIndex
 * and the bounds are public and not assigned here, so they must be set before loadFilterValues,
 * which fixes selectedRow and filterValues for the later actions.
 */
package com.dalnevia.office.excel.ui;

import android.graphics.Rect;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.TranslateAnimation;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.Toast;

import com.fenlerel.android.AppContext;
import com.dalnevia.office.excel.ExcelViewer;
import com.dalnevia.office.excel.R;
import com.dalnevia.office.excel.sort.SortHelper;
import com.dalnevia.office.excel.tableView.TableView;
import com.dalnevia.office.util.DialogUtils;

import java.lang.ref.WeakReference;
import java.util.ArrayList;

import org.apache.poi.hssf.record.AutoFilter12Record;
import org.apache.poi.hssf.record.AutoFilterRecord;
import org.apache.poi.hssf.usermodel.AutoFilter.CustomFilter;
import org.apache.poi.hssf.usermodel.AutoFilter.ListFilter;
import org.apache.poi.hssf.usermodel.AutoFilter.Condition;
import org.apache.poi.hssf.usermodel.AutoFilter.ColumnFilter;
import org.apache.poi.hssf.usermodel.HSSFRow;
import org.apache.poi.hssf.usermodel.HSSFSheet;
import org.apache.poi.hssf.usermodel.HSSFCell;

/**
 * Implements the click, item-click and animation callbacks and both task listener interfaces, so
 * one instance can receive all of them; each callback identifies its source by comparing
 * references with this panel's own views and animations.
 */
public final class ExcelFilterPanel implements View.OnClickListener, Animation.AnimationListener, AdapterView.OnItemClickListener, FilterSortTask.Listener, FilterValuesTask.Listener {
    private final int animationDuration=280;
    private final int minPanelWidth=200;
    /**
     * Holds the viewer only weakly, so getViewer can return null once the viewer is collected;
     * focusTable checks for that, while the view getters below dereference it directly.
     */
    public WeakReference<ExcelViewer> viewerRef=null;
    public ArrayAdapter<String> mainAdapter=null,checkAdapter=null;
    public AnimationSet expandAnimation=null,hideAnimation=null;
    /**
     * Scratch rectangle reused by showCustomList, showCheckList, setPosition and onAnimationEnd;
     * its contents are only valid right after the getDrawingRect call that fills it.
     */
    public Rect visibleRect=new Rect();
    /**
     * Sorted, duplicate-free cell texts from the last loadFilterValues call; runFilterTask passes
     * this same list to the values dialog.
     */
    private ArrayList<String> filterValues=null;
    /**
     * Current left and top margins of the panel as last applied by setPosition; onAnimationEnd
     * uses them as the start point of the move animation and recomputes them.
     */
    private int offsetX=0,offsetY=0;
    public int columnIndex=0;
    public int rowIndex=0;
    public int boundTop=0;
    public int fallbackX=0;
    public int boundBottom=0;
    public int anchorY=0;
    /**
     * Allowed horizontal and vertical bounds in pixels used by onAnimationEnd to keep the expanded
     * panel on screen.
     */
    public int minX=0,maxX=0;
    public int minY=0,maxY=0;
    /**
     * Last data row passed to filterColumn and used as the sort end; set only by loadFilterValues.
     */
    private int selectedRow=0;
    private TranslateAnimation moveAnimation=null;
    public AnimationSet checkListAnimation=null,mainToCheckAnimation=null,customListAnimation=null;
    public TranslateAnimation buttonsMoveAnimation=null,customListMoveAnimation=null;
    /**
     * Column-filter model for the sheet; every action returns without change while it is null.
     */
    public org.apache.poi.hssf.usermodel.AutoFilter autoFilter=null;
    /**
     * -1 makes loadFilterValues search for the last data row with findLastRow; any other value
     * makes it take the row from the filter and is passed on to sortRange.
     */
    public int filterIndex=-1;
    
    public ExcelFilterPanel(ExcelViewer ev) {
        viewerRef=new WeakReference<ExcelViewer>(ev);
    }
    
    public ExcelViewer getViewer() {
        return viewerRef.get();
    }
    
    public final ListView getMainList() {
        ListView list=(ListView)viewerRef.get().findViewByIdRes(R.id.excel_filter_main_list);
        return list;
    }
    
    public final ListView getCheckList() {
        ListView list=(ListView)viewerRef.get().findViewByIdRes(R.id.excel_filter_check_list);
        return list;
    }
    
    public final ListView getCustomList() {
        ListView list=(ListView)viewerRef.get().findViewByIdRes(R.id.excel_customfilters);
        return list;
    }
    
    public LinearLayout getButtonLayout() {
        LinearLayout layout=(LinearLayout)viewerRef.get().findViewByIdRes(R.id.excel_filter_buttons);
        return layout;
    }
    
    public final LinearLayout getFilterLayout() {
        LinearLayout layout=(LinearLayout)viewerRef.get().findViewByIdRes(R.id.excel_filter_view);
        return layout;
    }
    
    public Button getOkButton() {
        Button button=(Button)viewerRef.get().findViewByIdRes(R.id.excel_filter_ok);
        return button;
    }
    
    public Button getCancelButton() {
        Button button=(Button)viewerRef.get().findViewByIdRes(R.id.excel_filter_cancel);
        return button;
    }
    
    @Override
    public final void onItemClick(AdapterView<?> adapter,View view,int pos,long id) {
        try {
            ListView list=getMainList();
            if (adapter==list) {
                // ArrayAdapter reports each row's position as its id, so pos becomes the adapter
                // position of the tapped row.
                pos=(int)id;
                // Positions 0 to 4 are the five fixed action rows that loadFilterValues adds
                // first, in the same order.
                switch (pos) {
                    case 0:
                    try {
                        focusTable();
                        clearFilter();
                    } catch (Throwable te) {
                        getViewer().reportError(te);
                    }
                    break;
                    case 1:
                    try {
                        focusTable();
                        applySort(true);
                    } catch (Throwable te) {
                        getViewer().reportError(te);
                    }
                    break;
                    case 2:
                    try {
                        focusTable();
                        applySort(false);
                    } catch (Throwable te) {
                        getViewer().reportError(te);
                    }
                    break;
                    case 3:
                    try {
                        // When an animation exists, the list swap waits until onAnimationEnd sees
                        // customListAnimation finish; otherwise the swap happens at once.
                        if (customListAnimation!=null) {
                            getMainList().startAnimation(customListAnimation);
                        } else showCustomList();
                    } catch (Throwable te) {
                        getViewer().reportError(te);
                    }
                    break;
                    case 4:
                    try {
                        if (mainToCheckAnimation!=null) {
                            getMainList().startAnimation(mainToCheckAnimation);
                        } else showCheckList();
                    } catch (Throwable te) {
                        getViewer().reportError(te);
                    }
                    break;
                    // Past the fixed rows come the distinct values and then the two rows
                    // loadFilterValues appends last. With three values the count is 5+3+2=10, so
                    // rows 5 to 7 are values, 8 calls applySortFilter(true) and 9 calls
                    // applySortFilter(false).
                    default:
                    try {
                        int len=this.mainAdapter.getCount();
                        if (pos==len-2) {
                            focusTable();
                            applySortFilter(true);
                        } else if (pos==len-1) {
                            focusTable();
                            applySortFilter(false);
                        } else {
                            focusTable();
                            Object objFilter=list.getItemAtPosition(pos);
                            if (objFilter==null) return;
                            String filter=(String)objFilter;
                            ExcelViewer ev=getViewer();
                            try {
                                ev.getTableView();
                                if (autoFilter==null) return;
                                // Builds the same two-entry pair the OK button builds, but with a
                                // single text condition for the tapped value, so picking one value
                                // filters to that value alone.
                                CustomFilter aad=new CustomFilter();
                                aad.a(columnIndex);
                                aad.a((AutoFilterRecord)null);
                                Condition cc=new org.apache.poi.hssf.usermodel.AutoFilter.Condition();
                                cc.a(columnIndex);
                                cc.a(5.0);
                                cc.b(0);
                                cc.c(2);
                                aad.a(cc);
                                ListFilter adc=new ListFilter();
                                adc.a(columnIndex);
                                adc.a((AutoFilter12Record)null);
                                adc.c(0);
                                adc.a(true);
                                adc.d(0);
                                cc=new org.apache.poi.hssf.usermodel.AutoFilter.Condition();
                                cc.a(columnIndex);
                                cc.a(0.0);
                                cc.b(6);
                                cc.a(filter);
                                cc.c(2);
                                adc.a(cc);
                                ArrayList<ColumnFilter> crs=new ArrayList<ColumnFilter>();
                                crs.add(aad);
                                crs.add(adc);
                                // The first entry of the list is the CustomFilter and the second
                                // the ListFilter; showCheckList reads the second entry back when
                                // it restores checks.
                                ev.filterColumn(rowIndex,columnIndex,selectedRow,crs);
                            } catch (Throwable te) {
                                ev.reportError(te);
                            }
                        }
                    } catch (Throwable te) {
                        getViewer().reportError(te);
                    }
                }
                return;
            }
        } catch (Throwable te) {
            return;
        }
        
        try {
            ListView list=getCheckList();
            if (adapter==list) {
                // Row 0 of the check list is the select-all entry added first in loadFilterValues.
                pos=(int)id;
                try {
                    ListView checks=getCheckList();
                    int count=checks.getCount();
                    // Tapping select-all copies its new state to every value row.
                    if (pos==0) {
                        boolean status=checks.isItemChecked(pos);
                        for (int t=1;t<count;t++) checks.setItemChecked(t,status);
                    } else {
                        // Tapping a value row rechecks select-all only when every value row is
                        // checked; with values A, B, C and B unchecked, row 0 ends unchecked.
                        boolean selectAll=true;
                        for (int t=1;t<count;t++) {
                            if (checks.isItemChecked(t)) continue;
                            selectAll=false;
                            break;
                        }
                        checks.setItemChecked(0,selectAll);
                    }
                } catch (Throwable te) {
                }
                return;
            }
        } catch (Throwable te) {
            return;
        }
        
        try {
            ListView list=getCustomList();
            if (adapter==list) {
                pos=(int)id;
                // Rows 0 to 6 of the custom list each open the values dialog with their own pair
                // of codes; row 7 opens the sort dialog and rows 8 and 9 apply list filters
                // directly.
                switch (pos) {
                    case 0:
                    try {
                        focusTable();
                        runFilterTask(2,0);
                    } catch (Throwable te) {
                        getViewer().reportError(te);
                    }
                    break;
                    case 1:
                    try {
                        focusTable();
                        runFilterTask(5,0);
                    } catch (Throwable te) {
                        getViewer().reportError(te);
                    }
                    break;
                    case 2:
                    try {
                        focusTable();
                        runFilterTask(4,0);
                    } catch (Throwable te) {
                        getViewer().reportError(te);
                    }
                    break;
                    case 3:
                        try {
                            focusTable();
                            runFilterTask(6,0);
                        } catch (Throwable te) {
                            getViewer().reportError(te);
                        }
                    break;
                    case 4:
                        try {
                            focusTable();
                            runFilterTask(1,0);
                        } catch (Throwable te) {
                            getViewer().reportError(te);
                        }
                    break;
                    case 5:
                        try {
                            focusTable();
                            runFilterTask(3,0);
                        } catch (Throwable te) {
                            getViewer().reportError(te);
                        }
                    break;
                    case 6:
                        try {
                            focusTable();
                            runFilterTask(6,3);
                        } catch (Throwable te) {
                            getViewer().reportError(te);
                        }
                    break;
                    case 7:
                        try {
                            focusTable();
                        } catch (Throwable te) {
                            getViewer().reportError(te);
                            // Stops here when focusing fails, so the sort dialog is not opened.
                            break;
                        }
                        try {
                            ExcelViewer ev=getViewer();
                            // The dialog receives this panel as its listener; a failure to show it
                            // is ignored.
                            DialogUtils.showDialog(new FilterSortTask(ev.activity,this));
                        } catch (Throwable te) {
                        }
                    break;
                    case 8:
                        try {
                            focusTable();
                            ExcelViewer ev=getViewer();
                            try {
                                ev.getTableView();
                                if (autoFilter==null) return;
                                CustomFilter aad=new CustomFilter();
                                aad.a(columnIndex);
                                aad.a((AutoFilterRecord)null);
                                Condition cc=new org.apache.poi.hssf.usermodel.AutoFilter.Condition();
                                cc.a(columnIndex);
                                cc.a(5.0);
                                cc.b(0);
                                cc.c(2);
                                aad.a(cc);
                                ListFilter adc=new ListFilter();
                                adc.a(columnIndex);
                                adc.a((AutoFilter12Record)null);
                                adc.c(0);
                                adc.a(true);
                                adc.d(1);
                                cc=new org.apache.poi.hssf.usermodel.AutoFilter.Condition();
                                cc.a(columnIndex);
                                cc.a(0.0);
                                cc.b(4);
                                cc.c(4);
                                adc.a(cc);
                                // Applies the pair only when the list filter's g collection is
                                // non-empty; otherwise falls back to applySortFilter(true).
                                if (adc.g.size()>0) {
                                    ArrayList<ColumnFilter> crs=new ArrayList<ColumnFilter>();
                                    crs.add(aad);
                                    crs.add(adc);
                                    ev.filterColumn(rowIndex,columnIndex,selectedRow,crs);
                                } else applySortFilter(true);
                            } catch (Throwable te) {
                                ev.reportError(te);
                            }
                        } catch (Throwable te) {
                            getViewer().reportError(te);
                        }
                    break;
                    case 9:
                        try {
                            focusTable();
                            ExcelViewer ev=getViewer();
                            try {
                                ev.getTableView();
                                if (autoFilter==null) return;
                                CustomFilter aad=new CustomFilter();
                                aad.a(columnIndex);
                                aad.a((AutoFilterRecord)null);
                                Condition cc=new org.apache.poi.hssf.usermodel.AutoFilter.Condition();
                                cc.a(columnIndex);
                                cc.a(5.0);
                                cc.b(0);
                                cc.c(2);
                                aad.a(cc);
                                ListFilter adc=new ListFilter();
                                adc.a(columnIndex);
                                adc.a((AutoFilter12Record)null);
                                adc.c(0);
                                adc.a(true);
                                adc.d(2);
                                cc=new org.apache.poi.hssf.usermodel.AutoFilter.Condition();
                                cc.a(columnIndex);
                                cc.a(0.0);
                                cc.b(4);
                                cc.c(1);
                                adc.a(cc);
                                if (adc.g.size()>0) {
                                    ArrayList<ColumnFilter> crs=new ArrayList<ColumnFilter>();
                                    crs.add(aad);
                                    crs.add(adc);
                                    ev.filterColumn(rowIndex,columnIndex,selectedRow,crs);
                                } else applySortFilter(true);
                            } catch (Throwable te) {
                                ev.reportError(te);
                            }
                        } catch (Throwable te) {
                            getViewer().reportError(te);
                        }
                    break;
                    default:
                        // Unknown rows only return focus to the table.
                        try {
                            focusTable();
                        } catch (Throwable te) {
                            getViewer().reportError(te);
                        }
                }
                return;
            }
        } catch (Throwable te) {
            return;
        }
    }
    
    /**
     * Replaces the main list with the custom list in the same slot: the custom list takes the main
     * list's current height and full width, so the panel keeps its size.
     */
    private void showCustomList() {
        LinearLayout layout=getFilterLayout();
        ListView main=getMainList();
        ListView list=getCustomList();
        // Must be read before the main list is set to GONE, as the height is taken from its
        // drawing rectangle.
        main.getDrawingRect(visibleRect);
        ViewGroup.LayoutParams params=list.getLayoutParams();
        if (params!=null) {
            params.height=visibleRect.height();
            params.width=ViewGroup.LayoutParams.FILL_PARENT;
        }
        list.setVisibility(View.VISIBLE);
        list.requestLayout();
        list.requestFocus();
        main.setVisibility(View.GONE);
        layout.requestLayout();
        if (this.customListMoveAnimation!=null) list.startAnimation(this.customListMoveAnimation);
    }
    
    /**
     * Replaces the main list with the check list, sets each row's check from the column's current
     * filter and then reveals the OK and Cancel buttons.
     */
    private void showCheckList() {
        LinearLayout layout=getFilterLayout();
        ListView main=getMainList();
        ListView list=getCheckList();
        main.getDrawingRect(visibleRect);
        ViewGroup.LayoutParams params=list.getLayoutParams();
        if (params!=null) {
            params.height=visibleRect.height();
            params.width=ViewGroup.LayoutParams.FILL_PARENT;
        }
        // Reserves the height of 34 converted units below the list for the button row.
        int headersize=getViewer().getTableView().getUnitConverter().toPixels(34);
        layout.getDrawingRect(visibleRect);
        // Shrinks the list when the panel leaves less than headersize below it. With a 400 px
        // panel, a 380 px list and a 68 px header the gap is 20, so the list becomes 400-2-68=330
        // px.
        if (visibleRect.height()-params.height<headersize) {
            params.height=(visibleRect.height()-2)-headersize;
        }
        list.setVisibility(View.VISIBLE);
        list.requestLayout();
        list.requestFocus();
        ArrayList<String> checkedValues=null;
        int count=list.getCount();
        // Restore the checked values only when the current filter is a plain list of text values
        if (autoFilter!=null) {
            // Restoring needs exactly two filter entries, the second of kind 2 with both checked
            // fields zero; any other shape leaves checkedValues null.
            ArrayList<ColumnFilter> crs=autoFilter.b(columnIndex);
            if (crs!=null && crs.size()==2) {
                ColumnFilter dc=crs.get(1);
                if (dc!=null && dc.a()==2) {
                    ListFilter adc=(ListFilter)dc;
                    if (adc.b()==0 && adc.c()==0) {
                        int len=adc.g.size();
                        if (len>0) {
                            checkedValues=new ArrayList<String>(len);
                            for (int i=0;i<len;i++) {
                                Condition cc=adc.b(i);
                                if (cc!=null) {
                                    // One condition of any other shape drops the whole restore, so
                                    // all rows end up checked rather than a partial selection.
                                    if (cc.b()==6 && cc.h()==2) {
                                        String v=cc.i();
                                        if (v!=null) checkedValues.add(v);
                                    } else {
                                        checkedValues.clear();
                                        checkedValues=null;
                                        System.gc();
                                        break;
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }
        // With nothing to restore every row, select-all included, is checked.
        if (checkedValues==null)
            for (int i=0;i<count;i++) list.setItemChecked(i,true);
        else {
            // When restoring, select-all is cleared and a value row is checked only when its text
            // exactly equals a stored value, as containsValue does no case folding.
            list.setItemChecked(0,false);
            for (int i=1;i<count;i++) list.setItemChecked(i,containsValue((String)list.getItemAtPosition(i),checkedValues));
        }
        main.setVisibility(View.GONE);
        layout.requestLayout();
        // With an animation the buttons appear when onAnimationEnd sees checkListAnimation finish;
        // otherwise they are shown at once.
        if (checkListAnimation!=null) list.startAnimation(this.checkListAnimation);
        else getButtonLayout().setVisibility(View.VISIBLE);
    }
    
    /**
     * Moves the panel by setting its left and top margins, clamping both to at least 0 and leaving
     * at least 200 converted units of width inside the table view.
     */
    public void setPosition(int x,int y) {
        LinearLayout layout=getFilterLayout();
        ViewGroup.LayoutParams params=layout.getLayoutParams();
        if (x<0) x=0;
        if (y<0) y=0;
        // Offsets are reset first, so a layout whose params are not FrameLayout params keeps zero
        // offsets and is not moved.
        offsetX=0;
        offsetY=0;
        if (params instanceof FrameLayout.LayoutParams==false) return;
        offsetX=x;
        offsetY=y;
        try {
            TableView tv=getViewer().getTableView();
            tv.getDrawingRect(visibleRect);
            int fullWidth=visibleRect.width();
            int freeWidth=fullWidth-offsetX;
            int minmumWidth=tv.getUnitConverter().toPixels(200);
            // Pulls the panel left when too little width remains. With a 1000 px table, 400 px
            // minimum and x=800, free width is 200, so offsetX becomes 600.
            if (freeWidth<minmumWidth) {
                offsetX=fullWidth-minmumWidth;
                if (offsetX<0) offsetX=0;
            }
        } catch (Throwable te) {
        }
        // The first call replaces the plain FrameLayout params with OffsetLayoutParams built from
        // them; later calls change the margins in place and only request a new layout.
        if (params instanceof OffsetLayoutParams==false) {
            OffsetLayoutParams oparams=OffsetLayoutParams.from((FrameLayout.LayoutParams)params);
            oparams.setMargins(offsetX,offsetY,0,0);
            layout.setLayoutParams(oparams);
        } else {
            OffsetLayoutParams oparams=(OffsetLayoutParams)params;
            oparams.setMargins(offsetX,offsetY,0,0);
            layout.requestLayout();
        }
    }
    
    /**
     * Does nothing when the panel is already hidden; with hideAnimation the panel is set to GONE
     * only in onAnimationEnd.
     */
    public final void hide() {
        LinearLayout layout=getFilterLayout();
        if (layout.getVisibility()!=View.VISIBLE) return;
        if (hideAnimation==null) layout.setVisibility(View.GONE);
        else layout.startAnimation(hideAnimation);
    }
    
    public final boolean isVisible() {
        return getFilterLayout().getVisibility()==View.VISIBLE;
    }
    
    // Integers sort before text; integers compare numerically, text lexicographically
    private static final int compareValues(String value1,String value2) {
        int value1Number=0,value2Number=0;
        boolean isNumber=false;
        try {
            value1Number=Integer.parseInt(value1);
            isNumber=true;
        } catch (Throwable te) {
            isNumber=false;
        }
        boolean isNumber2=false;
        try {
            value2Number=Integer.parseInt(value2);
            isNumber2=true;
        } catch (Throwable te) {
            isNumber2=false;
        }
        if (isNumber) {
            if (isNumber2==false) return -1;
            if (value1Number<value2Number) return -1;
            if (value1Number>value2Number) return 1;
            return 0;
        }
        if (isNumber2) return 1;
        return value1.compareTo(value2);
    }
    
    // Binary-search insertion into a sorted list; values already present are skipped
    private static final void insertSorted(String text,ArrayList<String> list) {
        // Null list or text leaves the list unchanged; empty and one-item lists are handled before
        // the search because the loop needs at least two items.
        if (list==null) return;
        if (text==null) return;
        int length=list.size();
        int end=length-1;
        if (end<0) {
            list.add(text);
            return;
        }
        if (end==0) {
            String first=list.get(end);
            int comp=compareValues(text,first);
            if (comp>0) {
                list.add(text);
                return;
            }
            // Equal to the single item means a duplicate, so nothing is added.
            if (comp<0) list.add(0,text);
            return;
        }
        int start=0;
        while (true) {
            // The +1 keeps middle strictly above start, so setting start=middle always shrinks the
            // range and the loop ends.
            int middle=((start+end)/2)+1;
            String mv=list.get(middle);
            int comp=compareValues(text,mv);
            if (comp<0) end=middle-1;
            else if (comp>0) start=middle;
            else return;
            if (start>=end) break;
        }
        // The loop stops with one candidate at start, and the final compare puts the text before
        // or after it. Inserting "4" into ["1","3","5"]: middle 2 ("5") gives end=1, middle 1
        // ("3") gives start=1; "4" is greater than "3", so it goes to index 2.
        String first=list.get(start);
        int comp=compareValues(text,first);
        if (comp>0) {
            if (start<list.size()-1) list.add(start+1,text);
            else {
                list.add(text);
            }
        } else if (comp<0)
            list.add(start,text);
    }
    
    /**
     * Fills both adapters for one column and returns true, or false when the column lies outside
     * the range bounded by filter.c() and filter.d(), when mainAdapter is null, or on any
     * exception.
     */
    public boolean loadFilterValues(int column,TableView tv,org.apache.poi.hssf.usermodel.AutoFilter filter) {
        try {
            if (column<filter.c()) return false;
            if (column>filter.d()) return false;
            this.getViewer();
            if (mainAdapter==null) return false;
            mainAdapter.clear();
            checkAdapter.clear();
            // Main list layout is five fixed actions, then the values, then two trailing entries;
            // onItemClick depends on this exact order.
            mainAdapter.add(AppContext.get().getString(R.string.ef_clear_filter));
            mainAdapter.add(AppContext.get().getString(R.string.ef_stol));
            mainAdapter.add(AppContext.get().getString(R.string.ef_ltos));
            mainAdapter.add(AppContext.get().getString(R.string.ef_custom));
            mainAdapter.add(AppContext.get().getString(R.string.ef_multiplechoice));
            checkAdapter.add(AppContext.get().getString(R.string.ef_selectall));
            int start=filter.a()+1;
            int end=tv.getRowsCount();
            // When filterIndex is set, selectedRow comes from the filter but the scan still runs
            // to the sheet's row count; otherwise the scan stops at the row findLastRow finds.
            if (this.filterIndex!=-1) this.selectedRow=filter.b();
            else {
                end=findLastRow(filter,end,tv.getActiveSheet());
                this.selectedRow=end;
            }
            // Caps the scan at 151 rows, start through start+150 inclusive; with start 2 and end
            // 400, rows 2 to 152 are read.
            if ((end-start)>150) end=start+150;
            HSSFSheet sheet=tv.getActiveSheet();
            if (filterValues==null) filterValues=new ArrayList<String>();
            else filterValues.clear();
            for (int i=start;i<=end;i++) {
                // Only rows accepted by filter.a for this column contribute values; empty or null
                // cell texts are skipped.
                if (filter.a(sheet,i,column)) {
                    HSSFCell cell=tv.getCellAt(i,column);
                    if (cell==null) continue;
                    String text=tv.formatCellText(cell,true,false,false);
                    if (text==null) continue;
                    if (text.length()<=0) continue;
                    // insertSorted keeps filterValues ordered and without duplicates, so each text
                    // appears once in both lists.
                    insertSorted(text,filterValues);
                }
            }
            int len=filterValues.size();
            for (int i=0;i<len;i++) {
                String v=filterValues.get(i);
                if (v!=null) {
                    this.mainAdapter.add(v);
                    this.checkAdapter.add(v);
                }
            }
            mainAdapter.add(AppContext.get().getString(R.string.ef_matchblanks));
            mainAdapter.add(AppContext.get().getString(R.string.ef_matchnonblanks));
            // Asks for a new layout, since the list contents changed.
            getFilterLayout().requestLayout();
            return true;
        } catch (Throwable te) {
            return false;
        }
    }
    
    // Extends the filter range downwards while rows still contain non-blank cells
    private static final int findLastRow(org.apache.poi.hssf.usermodel.AutoFilter filter,int lastRow,HSSFSheet sheet) {
        // Returns lastRow unchanged when filter or sheet is null, or when an exception occurs
        // while scanning.
        if (filter==null) return lastRow;
        if (sheet==null) return lastRow;
        try {
            int sRow=filter.b();
            int start=filter.c();
            int end=filter.d();
            // A negative end column is replaced by sheet.n(), and the width is capped at 256
            // columns.
            if (end<0) end=sheet.n();
            if ((end-start)>255) end=start+255;
            // Starts just below filter.b() and never reaches lastRow. If filter.b() is 5, rows 6
            // and 7 have cells whose c field is not 3 and row 8 has none, the result is 7.
            for (int i=sRow+1;i<lastRow;i++) {
                HSSFRow row=sheet.d(i);
                if (row!=null) {
                    boolean found=false;
                    for (int col=start;col<=end;col++) {
                        HSSFCell cell=row.b(col);
                        if (cell!=null && cell.c!=3) {
                            found=true;
                            break;
                        }
                    }
                    if (found) sRow=i;
                    else break;
                } else return sRow;
            }
            return sRow;
        } catch (Throwable te) {
        }
        return lastRow;
    }
    
    @Override
    public final void onAnimationEnd(Animation animation) {
        if (animation==this.hideAnimation) {
            getFilterLayout().setVisibility(View.GONE);
            return;
        }
        if (animation==this.expandAnimation) {
            try {
                LinearLayout layout=getFilterLayout();
                layout.getDrawingRect(this.visibleRect);
                int filterWidth=this.visibleRect.width();
                int filterHeight=this.visibleRect.height();
                TableView tv=this.getViewer().getTableView();
                int headersize=tv.getUnitConverter().toPixels(32);
                // Panels shorter than five header rows grow to six rows plus 4 px; with a 64 px
                // header a 250 px panel becomes 388 px.
                if (filterHeight<headersize*5) {
                    filterHeight=(headersize*6)+4;
                    ViewGroup.LayoutParams params=layout.getLayoutParams();
                    if (params!=null) params.height=filterHeight;
                }
                int oldOffsetX=offsetX;
                int oldOffsetY=offsetY;
                // Keep the panel inside the allowed bounds
                if ((this.anchorY+filterHeight)>this.maxY) {
                    offsetX=this.fallbackX;
                    offsetY=maxY-filterHeight;
                }
                // The lower bound is checked first, so a panel wider than the allowed range ends
                // up at maxX-filterWidth.
                if (offsetX<this.minX) offsetX=this.minX;
                else if ((offsetX+filterWidth)>this.maxX) offsetX=maxX-filterWidth;
                if (offsetY<this.minY) offsetY=this.minY;
                else if ((offsetY+filterHeight)>this.maxY) offsetY=maxY-filterHeight;
                // A panel still taller than the space below offsetY is cut to that space.
                if (filterHeight>(this.maxY-offsetY)) {
                    filterHeight=(this.maxY-offsetY);
                    ViewGroup.LayoutParams params=layout.getLayoutParams();
                    if (params!=null) params.height=filterHeight;
                }
                // Type 0 is Animation.ABSOLUTE, so the panel slides by the pixel difference
                // between the old and new offsets; the margins are not changed until the move
                // ends.
                moveAnimation=new TranslateAnimation(0,0.0f,0,offsetX-oldOffsetX,0,0.0f,0,offsetY-oldOffsetY);
                moveAnimation.setAnimationListener(this);
                moveAnimation.setDuration(280);
                layout.startAnimation(moveAnimation);
            } catch (Throwable te) {
            }
        } else if (this.moveAnimation!=null && animation==moveAnimation) {
            // Posting the update runs setPosition after the current animation callback returns,
            // turning the animated shift into real margins; setPosition may still pull offsetX
            // left for the minimum width.
            getFilterLayout().post(new Runnable() {
                    @Override
                    public final void run() {
                        try {
                            setPosition(offsetX,offsetY);
                        } catch (Throwable te) {
                        }
                    }
                });
        } else if (mainToCheckAnimation!=null && mainToCheckAnimation==animation) {
            showCheckList();
        } else if (customListAnimation!=null && customListAnimation==animation) {
            showCustomList();
        } else if (checkListAnimation!=null && checkListAnimation==animation) {
            this.getButtonLayout().setVisibility(View.VISIBLE);
            if (buttonsMoveAnimation!=null) getButtonLayout().startAnimation(buttonsMoveAnimation);
        }
    }
    
    @Override
    public final void onAnimationRepeat(Animation animation) {
    }
    
    @Override
    public final void onAnimationStart(Animation animation) {
    }
    
    @Override
    public final void onClick(View view) {
        if (view==null) return;
        if (view==this.getOkButton()) {
            focusTable();
            ExcelViewer ev=this.getViewer();
            try {
                ev.getTableView();
                if (autoFilter==null) return;
                CustomFilter aad=new CustomFilter();
                aad.a(this.columnIndex);
                aad.a((AutoFilterRecord)null);
                Condition cc=new org.apache.poi.hssf.usermodel.AutoFilter.Condition();
                cc.a(this.columnIndex);
                cc.a(5.0);
                cc.b(0);
                cc.c(2);
                aad.a(cc);
                ListFilter adc=new ListFilter();
                adc.a(this.columnIndex);
                adc.a((AutoFilter12Record)null);
                adc.c(0);
                adc.a(true);
                adc.d(0);
                ListView list=getCheckList();
                int count=list.getCount();
                // Row 0 is select-all and is skipped; each checked value row adds one text
                // condition, so checking "A" and "C" adds two.
                for (int i=1;i<count;i++) {
                    if (!list.isItemChecked(i)) continue;
                    String item=(String)list.getItemAtPosition(i);
                    cc=new org.apache.poi.hssf.usermodel.AutoFilter.Condition();
                    cc.a(this.columnIndex);
                    cc.a(0.0);
                    cc.b(6);
                    cc.a(item);
                    cc.c(2);
                    adc.a(cc);
                }
                // With no value checked the list filter's g collection is empty and
                // applySortFilter(true) is used instead.
                if (adc.g.size()>0) {
                    ArrayList<ColumnFilter> crs=new ArrayList<ColumnFilter>();
                    crs.add(aad);
                    crs.add(adc);
                    ev.filterColumn(this.rowIndex,this.columnIndex,this.selectedRow,crs);
                } else applySortFilter(true);
            } catch (Throwable ethrowable) {
                ev.reportError(ethrowable);
            }
        } else if (view==this.getCancelButton()) {
            this.focusTable();
        }
    }
    
    /**
     * Sorts the rows below the filter's header row by this column, from autoFilter.a()+1 down to
     * selectedRow, or to the table's row count when selectedRow is negative.
     */
    private final void applySort(boolean asc) {
        ExcelViewer ev=this.getViewer();
        TableView tv=ev.getTableView();
        if (tv==null) return;
        try {
            if (autoFilter==null) return;
            int end=tv.getRowsCount();
            if (this.selectedRow>=0) end=this.selectedRow;
            int endCol=autoFilter.d();
            // A negative end column is replaced by the start column plus 8, so the sort range
            // covers nine columns.
            if (endCol<0) endCol=autoFilter.c()+8;
            org.apache.poi.hssf.b.CellRangeAddress range=new org.apache.poi.hssf.b.CellRangeAddress(autoFilter.a()+1,end,autoFilter.c(),endCol);
            int cindex=this.columnIndex;
            int findex=this.filterIndex;
            try {
                HSSFSheet sheet=ev.getTableView().getActiveSheet();
                if (sheet==null) return;
                // Ranges with merged cells are not sorted; a long toast is shown at the top center
                // (gravity 49 is TOP plus CENTER_HORIZONTAL) instead.
                boolean hasMerge=SortHelper.hasMergedCells(sheet,range);
                if (hasMerge) {
                    Toast t=Toast.makeText(ev.activity,R.string.sortmerge,Toast.LENGTH_LONG);
                    t.setGravity(49,0,30);
                    t.show();
                    return;
                }
                SortHelper.SortOptions sopts=new SortHelper.SortOptions();
                sopts.keys.add(new SortHelper.SortKey(cindex,!asc));
                ev.sortRange(sopts,range,findex);
            } catch (Throwable te) {
                ev.reportError(te);
            }
        } catch (Throwable te) {
            ev.reportError(te);
        }
    }
    
    /**
     * Removes this column's filter by passing a null filter list; does nothing when autoFilter.h
     * reports nothing for this column.
     */
    private void clearFilter() {
        ExcelViewer ev=this.getViewer();
        try {
            ev.getTableView();
            if (autoFilter==null) return;
            if (!this.autoFilter.h(this.columnIndex)) return;
            // Uses autoFilter.b() as the last row here, not selectedRow as the other actions do.
            int end=autoFilter.b();
            ev.filterColumn(this.rowIndex,this.columnIndex,end,(ArrayList<ColumnFilter>)null);
        } catch (Throwable te) {
            ev.reportError(te);
        }
    }
    
    /**
     * Applies one CustomFilter with a single condition whose type is 12 for true and 14 for false;
     * the two trailing main-list rows and the empty-selection fallbacks all go through here.
     */
    private final void applySortFilter(boolean asc) {
        ExcelViewer ev=getViewer();
        try {
            ev.getTableView();
            if (autoFilter==null) return;
            CustomFilter aad=new CustomFilter();
            aad.a(this.columnIndex);
            aad.a((AutoFilterRecord)null);
            Condition cc=new org.apache.poi.hssf.usermodel.AutoFilter.Condition();
            cc.a(this.columnIndex);
            cc.a(0.0);
            if (asc) cc.b(12);
            else cc.b(14);
            cc.c(2);
            aad.a(cc);
            ArrayList<ColumnFilter> crs=new ArrayList<ColumnFilter>();
            crs.add(aad);
            ev.filterColumn(this.rowIndex,this.columnIndex,selectedRow,crs);
        } catch (Throwable te) {
            ev.reportError(te);
        }
    }
    
    /**
     * Called first by every action so the table regains focus; safe when the viewer or table is
     * gone.
     */
    private void focusTable() {
        ExcelViewer ev=this.getViewer();
        if (ev!=null) {
            TableView tv=ev.getTableView();
            if (tv!=null) tv.requestFocus();
        }
    }
    
    /**
     * Exact, case-sensitive match; null value or null list yields false.
     */
    private static boolean containsValue(String value,ArrayList<String> values) {
        if (values==null) return false;
        if (value==null) return false;
        int len=values.size();
        for (int i=0;i<len;i++) {
            String v=values.get(i);
            if (v!=null && value.compareTo(v)==0) return true;
        }
        return false;
    }
    
    /**
     * Opens the values dialog with the two codes and filterValues from the last loadFilterValues;
     * any failure to open it is ignored.
     */
    private void runFilterTask(int type,int textFilter) {
        try {
            ExcelViewer ev=this.getViewer();
            FilterValuesTask task=new FilterValuesTask(ev.activity,this,type,textFilter,true,this.filterValues);
            DialogUtils.showDialog(task);
        } catch (Throwable te) {
            
        }
    }

    @Override
    public final void applyCustomFilter(int operator1, String filter1, int operator2, String filter2, boolean and)
    {
        Condition cc1=buildCriterion(operator1, filter1);
        Condition cc2=buildCriterion(operator2, filter2);
        if (cc1==null && cc2==null)
        {
            clearFilter();
            return;
        }
        ExcelViewer ev=getViewer();
        try
        {
            ev.getTableView();
            if (autoFilter==null)
                return;
            CustomFilter aad=new CustomFilter();
            aad.a(columnIndex);
            aad.a((AutoFilterRecord)null);
            if (cc1!=null)
            {
                aad.a(cc1);
                if (cc2!=null)
                {
                    aad.b(cc2);
                    aad.a(and);
                }
            }
            else
                aad.a(cc2);
            ArrayList<ColumnFilter> crs=new ArrayList<ColumnFilter>();
            crs.add(aad);
            ev.filterColumn(rowIndex,columnIndex,selectedRow,crs);
        }
        catch (Throwable te)
        {
            ev.reportError(te);
        }
    }
    
    // Reads the value as a number, a percentage or a boolean; anything else becomes a text criterion
    private org.apache.poi.hssf.usermodel.AutoFilter.Condition buildCriterion(int operator,String filter)
    {
        if (operator==0)
            return null;
        if (filter==null)
            return null;
        try
        {
            Condition cc=new org.apache.poi.hssf.usermodel.AutoFilter.Condition();
            cc.a(columnIndex);
            cc.c(operator);
            cc.b(4);
            double rk=Double.NaN;
            try
            {
                Double value=Double.valueOf(filter);
                rk=value.doubleValue();
            }
            catch (Throwable te)
            {
            }
            // Double.valueOf accepts "NaN", which leaves rk as NaN, so that input falls through to
            // the percent check and then to text.
            if (Double.isNaN(rk))
            {
                try
                {
                    if (filter.endsWith("%"))
                    {
                        String value=filter.substring(0,filter.length()-1);
                        Double rate=Double.valueOf(value);
                        rk=rate.doubleValue()/100.0;
                    }
                }
                catch (Throwable te)
                {
                }
            }
            if (!Double.isNaN(rk))
            {
                cc.a(rk);
                return cc;
            }
            rk=1.0;
            // Only the whole words true and false in any case count as booleans; the text kept for
            // a text criterion is the original filter, not the lowered copy.
            String lfilter=filter.toLowerCase();
            if (lfilter.compareTo("true")==0)
            {
                cc.b(8);
                cc.a(rk);
                return cc;
            }
            if (lfilter.compareTo("false")==0)
            {
                cc.b(8);
                cc.a(0.0);
                return cc;
            }
            cc.b(6);
            cc.a(filter);
            return cc;
        }
        catch (Throwable te)
        {
        }
        return null;
    }

    @Override
    public final void applyRuleFilter(boolean disabled, int ruleIndex, boolean hidden)
    {
        ExcelViewer ev=getViewer();
        try
        {
            org.apache.poi.hssf.usermodel.AutoFilter.Top10Filter ajd=new org.apache.poi.hssf.usermodel.AutoFilter.Top10Filter();
            ajd.a(this.columnIndex);
            ajd.b(disabled);
            ajd.b(ruleIndex);
            ajd.a(hidden);
            ArrayList<ColumnFilter> crs=new ArrayList<ColumnFilter>();
            crs.add(ajd);
            ev.filterColumn(this.rowIndex,this.columnIndex,this.selectedRow,crs);
        }
        catch (Throwable te)
        {
            ev.reportError(te);
        }
    }
}
