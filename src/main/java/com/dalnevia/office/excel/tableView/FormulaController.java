package com.dalnevia.office.excel.tableView;

import java.util.ArrayList;

/**
 * The ranges a formula being typed refers to, each shown on the table in its own colour; the
 * active one follows the touches (TableView.setMultipleSelection hands it to the table).
 */
public class FormulaController {

	private static final int[] COLORS = { 0xFF4472C4, 0xFFED7D31, 0xFF7030A0, 0xFF70AD47, 0xFFC00000, 0xFF00B0F0 };

	public final ArrayList<Selection> selections = new ArrayList<>();
	public final ArrayList<Integer> fillColors = new ArrayList<>();
	public final ArrayList<Integer> borderColors = new ArrayList<>();
	public int activeIndex = -1;
	private boolean active = true;
	private boolean editing = true;

	/** Adds a referenced range in the next colour and makes it the active one. */
	public Selection addSelection(Selection selection) {
		int color = COLORS[selections.size() % COLORS.length];
		selections.add(selection);
		borderColors.add(color);
		fillColors.add(color & 0xFFFFFF | 0x30000000);
		activeIndex = selections.size() - 1;
		return selection;
	}

	public int getColor(int index) {
		return index >= 0 && index < borderColors.size() ? borderColors.get(index) : COLORS[0];
	}

	public boolean hasActiveSelection() {
		return activeIndex >= 0 && activeIndex < selections.size();
	}

	public Selection getActiveSelection() {
		return hasActiveSelection() ? selections.get(activeIndex) : null;
	}

	public Selection getSelection(int index) {
		return index >= 0 && index < selections.size() ? selections.get(index) : null;
	}

	/** The range touches change: the active one, a new one when there is none. */
	public Selection getSelection() {
		Selection selection = getActiveSelection();
		return selection != null ? selection : addSelection(new Selection());
	}

	public boolean isActive() {
		return active;
	}

	public void setActive(boolean active) {
		this.active = active;
	}

	public boolean isEditing() {
		return editing;
	}

	public void setEditing(boolean editing) {
		this.editing = editing;
	}

	/** A touch moved the active range: it stays the active one. */
	public void onSelectionChanged() {
		if (!hasActiveSelection() && !selections.isEmpty()) {
			activeIndex = selections.size() - 1;
		}
	}
}
