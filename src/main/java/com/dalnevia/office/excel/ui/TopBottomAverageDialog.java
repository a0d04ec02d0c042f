/*
 * Dialog for creating or editing a rank or average conditional-format rule. A spinner picks the
 * rule kind, and a number picker and percent box appear only for the first two positions. onStart
 * maps an existing rule back to a spinner position and picker value. apply() maps the chosen
 * position to one call on ApplyListener, passing the range inherited from
 * ConditionalFormattingDialog.
 */
package com.dalnevia.office.excel.ui;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.CheckBox;
import android.widget.Spinner;

import com.fenlerel.widgets.NumberPicker;
import com.fenlerel.widgets.NumberPickerFormatterChanger;
import com.dalnevia.office.excel.R;

/**
 * The order of spinner positions is a contract shared by onStart, apply and onItemSelected, so it
 * must match the layout's entry list.
 */
public final class TopBottomAverageDialog extends ConditionalFormattingDialog implements AdapterView.OnItemSelectedListener {

	/**
	 * When null, apply() does nothing.
	 */
	protected ApplyListener									listener;
	
	public TopBottomAverageDialog(Context context, org.apache.poi.hssf.usermodel.HSSFSheet sheet, ApplyListener listener) {
		super(context, sheet);
		this.listener=listener;
	}		
	
	private Spinner getRulesSpinner() {
		return (Spinner)findViewById(R.id.conditional_formatting_rules);
	}
	
	private NumberPicker getArgumentPicker() {
		return (NumberPicker)findViewById(R.id.conditional_formatting_argument);
	}
	
	private CheckBox getPercentBox() {
		return (CheckBox)findViewById(R.id.conditional_formatting_percent);
	}
	
	@Override
	protected final void onCreate(Bundle savedInstanceState) {
		LayoutInflater inflater=LayoutInflater.from(getContext());
		View contentView=inflater.inflate(R.layout.conditional_formatting_top_bottom_average_dialog, null);		
		setView(contentView);
		
		
		setTitle(R.string.conditional_formatting_highlight_cells);
		
		super.onCreate(savedInstanceState);
	}           
	
	@Override
	protected final void onStart() {
		super.onStart();				
		
		try {
			Spinner rulesSpinner=getRulesSpinner();
			rulesSpinner.setOnItemSelectedListener(this);
			
			NumberPicker argumentPicker=getArgumentPicker();
			// The picker accepts ranks 1 to 1000 and starts at 10; an existing rule may overwrite
			// that value below.
			argumentPicker.setFormatter(NumberPickerFormatterChanger.getFormatter(10));
			
			argumentPicker.setRange(1, 1000);
			argumentPicker.setCurrent(10);
			
			// With no rule to edit, the spinner keeps its default selection and the picker keeps
			// 10.
			if (null!=rule) {
				int position=-1;
				
				int type=rule.c();
				switch (type) {
					case 14: {
						org.apache.poi.hssf.usermodel.ConditionalFormats.TopBottomRule topBottomCondition=(org.apache.poi.hssf.usermodel.ConditionalFormats.TopBottomRule)rule;
						boolean bottom=topBottomCondition.e();
						// A rule with e() true selects position 1, which apply() sends back with
						// bottom=true; otherwise position 0.
						position=bottom ? 1 : 0;
						break;
					}
					case 0: {
						org.apache.poi.hssf.usermodel.ConditionalFormats.AverageRule averageCondition=(org.apache.poi.hssf.usermodel.ConditionalFormats.AverageRule)rule;
						
						boolean above=averageCondition.d();
						boolean equalTo=averageCondition.e();
						
						int stdDevCount=averageCondition.f();
						// Values 1 to 3 of f() choose the pairs 6/7, 8/9 and 10/11 by d(),
						// ignoring e(); any other value, including 0, falls to positions 2 to 5.
						switch (stdDevCount) {
							case 1: {
								position=(above ? 6 : 7);
								break;
							}
							case 2: {
								position=(above ? 8 : 9);
								break;
							}
							case 3: {
								position=(above ? 10 : 11);
								break;
							}
							// Example: d() true and e() false give position 2, which apply() sends
							// back as applyAverage(range, true, false, 0).
							default: {
								if (above)
									position=(equalTo ? 4 : 2);
								else
									position=(equalTo ? 5 : 3);
							}
						}
						
						break;
					}
				}

				// Stays -1 when c() is neither 14 nor 0, so the spinner keeps its default.
				if (-1!=position)
					rulesSpinner.setSelection(position);
				
				// Only value 14 carries a rank and percent flag, so average rules leave the picker
				// and checkbox as set above.
				int rankType=rule.c();
				if (rankType==14) {
					int rank=((org.apache.poi.hssf.usermodel.ConditionalFormats.TopBottomRule)rule).f();
					argumentPicker.setCurrent(rank);

					boolean percent=((org.apache.poi.hssf.usermodel.ConditionalFormats.TopBottomRule)rule).d();
					CheckBox percentBox=getPercentBox();
					percentBox.setChecked(percent);
				}	
			}			
		} catch (Throwable ignore) {}
	}
	
    @Override
    protected final void apply() {
    	// Without a listener there is nowhere to send the result, so the choice is dropped.
    	if (null==listener)
    		return;    	   	
    	
    	// A spinner with nothing selected reports -1, which matches no case, so nothing is
    	// applied.
    	switch (getRulesSpinner().getSelectedItemPosition()) {
    		case 0: {				
    			int current=getArgumentPicker().getCurrent();
    			boolean percent=getPercentBox().isChecked();
    			listener.applyNumeric(range, current, false, percent);
    			break;
    		}
    		case 1: {
    			int current=getArgumentPicker().getCurrent();
    			boolean percent=getPercentBox().isChecked();
    			listener.applyNumeric(range, current, true, percent);					
    			break;
    		}
    		// Positions 2 to 5 pass stdDevs 0 and vary above and equalOrAbove; positions 6 to 11
    		// pass equalOrAbove false with stdDevs 1, 2 or 3, alternating above true and false.
    		case 2: {
    			listener.applyAverage(range, true, false, 0);				
    			break;
    		}
    		case 3: {
    			listener.applyAverage(range, false, false, 0);								
    			break;
    		}
    		case 4: {
    			listener.applyAverage(range, true, true, 0);								
    			break;
    		}
    		case 5: {
    			listener.applyAverage(range, false, true, 0);								
    			break;
    		}
    		case 6: {
    			listener.applyAverage(range, true, false, 1);								
    			break;
    		}
    		case 7: {
    			listener.applyAverage(range, false, false, 1);								
    			break;
    		}
    		case 8: {
    			listener.applyAverage(range, true, false, 2);								
    			break;
    		}
    		case 9: {
    			listener.applyAverage(range, false, false, 2);								
    			break;
    		}
    		case 10: {
    			listener.applyAverage(range, true, false, 3);								
    			break;
    		}
    		case 11: {
    			listener.applyAverage(range, false, false, 3);								
    			break;
    		}    		
    	}
    }	
	
	@Override
	public final void onNothingSelected(AdapterView<?> parent) {}
	
	/**
	 * Only the two rank positions use the picker and checkbox; INVISIBLE hides them for the other
	 * positions but keeps their space so the layout does not shift.
	 */
	@Override
	public final void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
		NumberPicker argument=getArgumentPicker();
		CheckBox percentage=getPercentBox();
		
		switch (position) {
			case 0:
			case 1: {
				argument.setVisibility(View.VISIBLE);
				percentage.setVisibility(View.VISIBLE);
				break;
			}
			default: {
				argument.setVisibility(View.INVISIBLE);
				percentage.setVisibility(View.INVISIBLE);
			}
		}
	}		
		
	/**
	 * Receives exactly one call per apply(); the cellRange argument is the inherited range field.
	 */
	public interface ApplyListener {		
		/**
		 * rankNumber comes from the picker (1 to 1000), and percent comes from the checkbox.
		 */
		public void applyNumeric(org.apache.poi.hssf.usermodel.DifferentialFormats.DifferentialFormat cellRange, int rankNumber, boolean bottom, boolean percent);
		/**
		 * stdDevs is 0 for a plain average comparison, or 1 to 3; equalOrAbove is only ever true
		 * when stdDevs is 0.
		 */
		public void applyAverage(org.apache.poi.hssf.usermodel.DifferentialFormats.DifferentialFormat cellRange, boolean above, boolean equalOrAbove, int stdDevs);
	}
}
