/*
 * Shows a sheet's conditional formats as a list in a dialog and lets the user delete them one at a
 * time. onStart wraps the collection returned by sheet.u() in a RulesAdapter. For each row,
 * getView builds the title by passing each of the format's rules through describeRule, and builds
 * the subtitle from the format's cell ranges. Each row's delete button asks for confirmation, then
 * reports the row position to RuleRemovedListener. After that report the adapter re-reads its
 * count, and the dialog closes once it reaches zero.
 */
package com.dalnevia.office.excel.ui;

import android.app.Dialog;
import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Typeface;
import android.os.Bundle;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.TextAppearanceSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import com.dalnevia.libfilemng.fragment.dialog.DeleteConfirmationDialog;
import com.dalnevia.office.excel.R;
import com.dalnevia.office.util.DialogUtils;

import java.lang.ref.WeakReference;

/**
 * A list dialog whose rows and delete buttons all read from the sheet given to the constructor.
 */
public final class ConditionalFormattingRulesDialog extends android.support.v7.app.AlertDialog {

	/**
	 * Source of the formats listed by onStart and of the workbook used to print formulas in each
	 * row.
	 */
	protected org.apache.poi.hssf.usermodel.HSSFSheet			sheet;
	
    /**
     * Held weakly, and used only for the delete confirmation dialog, through getSafeContext.
     */
    protected WeakReference<Context>			contextRef		=null;
    /**
     * Receives the position of a deleted row; it may be null, in which case confirming a delete
     * only refreshes or closes the list.
     */
    protected RuleRemovedListener				listener;
    
    public ConditionalFormattingRulesDialog(Context context, org.apache.poi.hssf.usermodel.HSSFSheet sheet, RuleRemovedListener listener) {
        super(context);
        this.sheet=sheet;
        this.listener=listener;
        this.contextRef=new WeakReference<Context>(context);
    }

    /**
     * Appends a localized one-line description of a single rule to sb, choosing the wording by the
     * value of rule.c(); values not handled here, and cases 7 and 13, append nothing.
     */
    private static void describeRule(StringBuilder sb, Context context, org.apache.poi.hssf.usermodel.HSSFWorkbook workbook, org.apache.poi.hssf.usermodel.ConditionalFormats.Rule rule) {
    	switch (rule.c()) {
    		// Example: f()=2 with e() and d() both true gives "2 <std dev> <equal to or> <above
    		// average>"; a zero or negative f() drops the leading count.
    		case 0: {
    			org.apache.poi.hssf.usermodel.ConditionalFormats.AverageRule condition=(org.apache.poi.hssf.usermodel.ConditionalFormats.AverageRule)rule;
    			int stdDevCount=condition.f();
    			
    			if (stdDevCount>0) {
    				sb.append(stdDevCount);
    				String stdDevText=context.getString(R.string.conditional_formatting_std_dev);
    				sb.append(' ').append(stdDevText).append(' ');
    			}
    			
    			if (condition.e())
    				sb.append(context.getString(R.string.conditional_formatting_equal_to_or)).append(' ');
    			
    			String averageDescription=(condition.d() ? context.getString(R.string.conditional_formatting_above_average) : context.getString(R.string.conditional_formatting_below_average));
    			sb.append(averageDescription);
    			
    			break;
    		}
    		// These four values share the TextRule layout, and the nested switch on textRule.c()
    		// uses the same four values to pick the operator word.
    		case 1:
    		case 5:
    		case 8:
    		case 12: {
    			org.apache.poi.hssf.usermodel.ConditionalFormats.TextRule textRule=(org.apache.poi.hssf.usermodel.ConditionalFormats.TextRule)rule;
    			String leading=context.getString(R.string.conditional_formatting_cell_value);
    			String value=textRule.d();

    			sb.append(leading).append(' ');
    			
    			int operatorType=textRule.c();
	    		String operator="";
	    		// Any other value leaves operator empty, so the text still prints as "<cell value>
	    		// '...'".
	    		switch (operatorType) {
    				case 1: {
    					operator=context.getString(R.string.conditional_formatting_begins_with);
    					break;
    				}
    				case 5: {
    					operator=context.getString(R.string.conditional_formatting_contains);
    					break;
    				}
    				case 8: {
    					operator=context.getString(R.string.conditional_formatting_ends_with);
    					break;
    				}
    				case 12: {
    					operator=context.getString(R.string.conditional_formatting_does_not_contain);
    					break;
    				}
    			}
	    		
	    		sb.append(operator).append(" '");
	    		// A null value still prints the quotes, giving an empty pair ''.
	    		if (value!=null)
	    			sb.append(value);	    		
    			sb.append('\'');
    			
    			break;
    		}
    		case 3: {
    			String blank=context.getString(R.string.conditional_formatting_blank);
    			sb.append(blank);
    			break;
    		}
    		case 2: {
    			org.apache.poi.hssf.usermodel.ConditionalFormats.CellValueRule cellRule=(org.apache.poi.hssf.usermodel.ConditionalFormats.CellValueRule)rule;

    			// Without a workbook the formulas cannot be turned into text, so the whole
    			// description is skipped and nothing is appended.
    			if (null!=workbook) {
	    			String leading=context.getString(R.string.conditional_formatting_cell_value);
	    			sb.append(leading).append(' ');

	    			int operatorToken=cellRule.d();
					// The four text operators (0, 2, 3, 10) open a quote that the second switch
					// closes; the between operators (1, 9) write only a space; the rest write a
					// comparison symbol.
					switch (operatorToken) {
		    			case 0:
		    				sb.append(context.getString(R.string.conditional_formatting_begins_with)).append(" '");							
		    				break;
		    			case 1:
		    				sb.append(context.getString(R.string.conditional_formatting_between)).append(' ');			
		    				break;
		    			case 2:
		    				sb.append(context.getString(R.string.conditional_formatting_contains)).append(" '");
		    				break;
		    			case 3:
		    				sb.append(context.getString(R.string.conditional_formatting_ends_with)).append(" '");
		    				break;
		    			case 4:
		    				sb.append("= ");
		    				break;
		    			case 5:
		    				sb.append("> ");
		    				break;
		    			case 6:
		    				sb.append(">= ");	
		    				break;
		    			case 7:
		    				sb.append("< ");							
		    				break;
		    			case 8:
		    				sb.append("<= ");
		    				break;
		    			case 9:
		    				sb.append(context.getString(R.string.conditional_formatting_not_between)).append(' ');
		    				break;
		    			case 10:
		    				sb.append(context.getString(R.string.conditional_formatting_does_not_contain)).append(" '");							
		    				break;
		    			case 11:
		    				sb.append("<> ");							
		    				break;
	    			}
	    			
	    			org.apache.poi.hssf.record.formula.Ptg[] tokens1=cellRule.e();
	    			if ((null!=tokens1) && (tokens1.length>0)) {
	    				sb.append(org.apache.poi.hssf.a.FormulaConverter.a(workbook, tokens1, true));	    				
	    			}

	    			// Example: d()=1 gives "<cell value> <between> A1 <and> 10", where the second
	    			// bound comes from f(); d()=6 stops after ">= " and the first formula.
	    			switch (operatorToken) {
	    				case 0:
	    				case 2:
	    				case 3:
	    				case 10: {
	    					sb.append('\'');
	    					break;
	    				}
	    				case 1:
	    				case 9: {
				    		String and=context.getString(R.string.conditional_formatting_and);
				    		sb.append(' ').append(and).append(' ');

				    		org.apache.poi.hssf.record.formula.Ptg[] tokens2=cellRule.f();
				    		if ((null!=tokens2) && (tokens2.length>0)) {
				    			sb.append(org.apache.poi.hssf.a.FormulaConverter.a(workbook, tokens2, true));	    				
				    		}				    		
	    					break;
	    				}	    				
	    			}
    			}
    			
    			break;
    		}
    		case 16: {
    			String colorScales=context.getString(R.string.conditional_formatting_color_scales);
    			sb.append(colorScales);
    			break;
    		}
    		case 6: {
    			String dataBars=context.getString(R.string.conditional_formatting_data_bars);
    			sb.append(dataBars);
    			break;
    		}
    		case 15: {
    			org.apache.poi.hssf.usermodel.ConditionalFormats.TimePeriodRule dateRule=(org.apache.poi.hssf.usermodel.ConditionalFormats.TimePeriodRule)rule;
        		String dateScope="";
        		// A d() outside 0..9 leaves dateScope empty, so nothing visible is appended.
        		switch (dateRule.d()) {
        			case 0: {
            			dateScope=context.getString(R.string.conditional_formatting_dates_occurring_in_the_last_7_days);
            			break;
        			}
        			case 1: {
            			dateScope=context.getString(R.string.conditional_formatting_dates_occurring_last_month);
        				break;
        			}
        			case 2: {
            			dateScope=context.getString(R.string.conditional_formatting_dates_occurring_last_week);
        				break;
        			}
        			case 3: {
            			dateScope=context.getString(R.string.conditional_formatting_dates_occurring_next_month);
        				break;
        			}
        			case 4: {
            			dateScope=context.getString(R.string.conditional_formatting_dates_occurring_next_week);
        				break;
        			}
        			case 5: {
            			dateScope=context.getString(R.string.conditional_formatting_dates_occurring_this_month);
        				break;
        			}
        			case 6: {
            			dateScope=context.getString(R.string.conditional_formatting_dates_occurring_this_week);
        				break;
        			}
        			case 7: {
            			dateScope=context.getString(R.string.conditional_formatting_dates_occurring_today);
        				break;
        			}
        			case 8: {
            			dateScope=context.getString(R.string.conditional_formatting_dates_occurring_tomorrow);
        				break;
        			}
        			case 9: {
            			dateScope=context.getString(R.string.conditional_formatting_dates_occurring_yesterday);
        				break;
        			}
        		}
    			sb.append(dateScope);
    			break;
    		}
    		case 7:
    			break;
    		case 4: {
    			String errror=context.getString(R.string.conditional_formatting_error);
    			sb.append(errror);
    			break;
    		}
    		case 9: {
    			org.apache.poi.hssf.usermodel.ConditionalFormats.FormulaRule formulaConditon=(org.apache.poi.hssf.usermodel.ConditionalFormats.FormulaRule)rule;
    			if (null!=workbook) {
	    			String formulaType=context.getString(R.string.conditional_formatting_formula);
	    			// The line break matters: getView draws everything after the first '\n' in a
	    			// smaller italic style, so the formula text appears under the label.
	    			sb.append(formulaType).append("\n");
	    			
	    			org.apache.poi.hssf.record.formula.Ptg[] formulaTokens=formulaConditon.d();
	    			if ((null!=formulaTokens) && (formulaTokens.length>0)) {
	    				
	    				sb.append(org.apache.poi.hssf.a.FormulaConverter.a(workbook, formulaTokens, true));
	    			}
    			}
    			break;
    		}
    		case 10: {
    			String noBlank=context.getString(R.string.conditional_formatting_no_blank);
    			sb.append(noBlank);
    			break;
    		}
    		case 11: {
    			String noError=context.getString(R.string.conditional_formatting_no_error);
    			sb.append(noError);
    			break;
    		}
    		case 14: {
    			org.apache.poi.hssf.usermodel.ConditionalFormats.TopBottomRule topBottom=(org.apache.poi.hssf.usermodel.ConditionalFormats.TopBottomRule)rule;
    			// Example: e() false, f()=10 and d() true gives "<top> 10%".
    			String topBottomType=(topBottom.e() ? context.getString(R.string.conditional_formatting_bottom) : context.getString(R.string.conditional_formatting_top));
    			sb.append(topBottomType).append(' ').append(topBottom.f());
    			if (topBottom.d())
    				sb.append('%');
    			break;
    		}
			case 13:
				break;
    	}    	
    }    
    
    /**
     * Prefers the context passed to the constructor, and falls back to the dialog's own context
     * once the weak reference has been cleared.
     */
    protected final Context getSafeContext() {
    	Context context=null;
    	if (null!=contextRef)
    		context=contextRef.get();

    	if (null==context)
    		context=getContext();
    	return context;
    }        
    
	@Override
	protected final void onCreate(Bundle savedInstanceState) {
		// The view is set before super.onCreate so that it is already in place when the base
		// AlertDialog builds its layout.
		LayoutInflater inflater=LayoutInflater.from(getContext());
		View contentView=inflater.inflate(R.layout.conditional_formatting_rules_manager_list, null);		
		setView(contentView);
		
		setTitle(R.string.conditional_formatting_rules_manager);
		
		super.onCreate(savedInstanceState);
	}    
	
	/**
	 * The adapter is rebuilt on every start, so reopening the dialog shows the current state of
	 * the sheet's formats.
	 */
	@Override
	protected final void onStart() {
		super.onStart();
		
		// Any failure here, such as a missing list view, is swallowed and leaves the list empty.
		try {
			if (null!=sheet) {
				org.apache.poi.hssf.usermodel.ConditionalFormats conditionalFormattingRules=sheet.u();
				
				if (null!=conditionalFormattingRules) {
					Context context=getContext();
					RulesAdapter rulesAdapter=new RulesAdapter(context, conditionalFormattingRules);
					ListView listView=(ListView)findViewById(R.id.conditional_formatting_rules_manager_list);
					listView.setAdapter(rulesAdapter);
				}
			}
		} catch (Throwable ignore) {}
	}
	
	/**
	 * Called with the adapter position of a row whose deletion the user confirmed.
	 */
	public interface RuleRemovedListener {
		public void onRuleRemoved(int index);
	}
    
    /**
     * Serves rows straight from the formats collection rather than from ArrayAdapter's own item
     * list, which is why getCount and getItem are overridden.
     */
    protected final class RulesAdapter extends ArrayAdapter {

        protected org.apache.poi.hssf.usermodel.ConditionalFormats rules;

        public RulesAdapter(Context	context, org.apache.poi.hssf.usermodel.ConditionalFormats rules) {
            super(context,
                    R.layout.conditional_formatting_rules_manager_item,
                    R.id.conditional_formatting_rules_manager_item_title);
            this.rules=rules;
        }

        @Override
        public int getCount() {
            // Read from the collection on every call, so a delete made by the listener shows up in
            // the next count.
            return rules.e();
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            // The base class inflates the item layout and writes getItem's empty string into the
            // title view, which the code below then replaces.
            View v=super.getView(position, convertView, parent);

            try {
            	final org.apache.poi.hssf.usermodel.ConditionalFormats.ConditionalFormat rule=rules.f(position);            	
            	
            	try {
	                TextView primaryText=(TextView)v.findViewById(R.id.conditional_formatting_rules_manager_item_title);
	                String primaryDescription="";
	
	        		// d() bounds the loop over b(i); the first rule is described before the loop
	        		// so that separators go only between rules.
	        		int ruleCount=rule.d();
	        		if (ruleCount>=0) {
	        			StringBuilder sb=new StringBuilder();
	        			Context context=ConditionalFormattingRulesDialog.this.getContext();
	        			org.apache.poi.hssf.usermodel.HSSFWorkbook workbook=sheet.m();
	        			
	        			describeRule(sb, context, workbook, rule.b(0));
	        			for (int i=1; i<ruleCount; i++) {
	        				org.apache.poi.hssf.usermodel.ConditionalFormats.Rule nthRule=rule.b(i);
	        				// Because of the '\n' here, a format with several rules draws every
	        				// rule after the first in the small style as well.
	        				sb.append(", \n");
	        				describeRule(sb, context, workbook, nthRule);
	        			}
	        			
	        			primaryDescription=sb.toString();
	        		}
	        		
	                int firstNewLineIndex=primaryDescription.indexOf('\n');
	                
	                // Example: "<formula>\nA1>5" with a 40px title keeps "<formula>" at 40px and
	                // draws the rest italic at (int)(40*0.6)=24px.
	                if (firstNewLineIndex>=0) {
	                	float textSize=primaryText.getTextSize();
	                	int smallSize=(int)(textSize * 0.6f);
	                	
		                SpannableString ss=new SpannableString(primaryDescription);
		                
		                TextAppearanceSpan tas=new TextAppearanceSpan("Ariel", Typeface.ITALIC, smallSize, null, null);
		                // INCLUSIVE_EXCLUSIVE means text inserted at the newline takes the small
		                // style, while text added at the end does not.
		                ss.setSpan(tas, firstNewLineIndex, ss.length(), Spanned.SPAN_INCLUSIVE_EXCLUSIVE);
		                primaryText.setText(ss);
	                } else {
	                	primaryText.setText(primaryDescription);
	                }
            	} catch (Throwable ignore) {}
            	
            	TextView subtitle=(TextView)v.findViewById(R.id.conditional_formatting_rules_manager_item_subtitle);
                String subtitleValue="";                
                
        		// The ranges from a(i) are joined with a bare comma, for example "A1:B5,D2:D9".
        		int rangeCount=rule.c();
        		if (rangeCount>=0) {
        			String firstRange=org.apache.poi.hssf.b.CellRangeAddress.a(rule.a(0));
        			
        			StringBuilder sb=new StringBuilder(firstRange);
        			
        			for (int i=1; i<rangeCount; i++) {
        				String nthRange=org.apache.poi.hssf.b.CellRangeAddress.a(rule.a(i));
        				
        				sb.append(',').append(nthRange);
        			}
        			
        			subtitleValue=sb.toString();
        		}
        		
            	subtitle.setText(subtitleValue);

                ColorStateList textColors=subtitle.getTextColors();
                // Alpha 187 of 255 (about 73%) makes the subtitle lighter than its layout color on
                // every redraw, including reused views.
                ColorStateList transparentColors=textColors.withAlpha(187);
                subtitle.setTextColor(transparentColors);

                Button deleteButton=(Button)v.findViewById(R.id.conditional_formatting_rules_manager_item_delete);
                // A new listener is bound to this position each time, so a recycled view never
                // keeps the position of an earlier row.
                deleteButton.setOnClickListener(new RuleDeleteListener(position));
                
            } catch (Throwable ignore) {}
            return v;
        }    
        
        @Override
        public Object getItem(int position) {
        	return "";
        }
        
        /**
         * Opens the delete confirmation for one row, and on confirmation reports the row's
         * position and refreshes or closes the dialog.
         */
        protected final class RuleDeleteListener implements View.OnClickListener, DeleteConfirmationDialog.ConfirmationCallback {
        	
        	protected int position;
        	
        	public RuleDeleteListener(int position) {
				this.position=position;
			}
        	
			@Override
			public final void onClick(View v) {
				try {
					// Uses the constructor's context where it is still alive, so the confirmation
					// dialog is created from the caller's context.
					Context context=getSafeContext();
					String conditionalFormattingRuleTitle=context.getString(R.string.conditional_formatting_rule);
					Dialog dialog=DeleteConfirmationDialog.createConfirmationDialog(context, this, conditionalFormattingRuleTitle, R.string.confirm_delete_item, R.string.delete);
					DialogUtils.showDialog(dialog);
				} catch (Throwable ignore) {}				
			}

			@Override
			public final void onConfirmed() {
				
				if (null!=listener)
					listener.onRuleRemoved(position);				
				
				// The count is read after the listener has run; if the listener removed the format
				// and none remain, the dialog closes, otherwise the list redraws.
				if (getCount()<=0) {
					dismiss();
				} else {
					notifyDataSetChanged();
				}
			}

			@Override
			public final void onCancelled() {}
        }
    }
}
