package com.dalnevia.office.ui.mode.toggle;

/**
 * The switch between viewing and editing the workbook (and full screen, which hides the editing
 * bars too). A switch asked for before the screen is ready waits as requested.
 */
public final class ModeToggle {

	public boolean viewMode = true;
	private boolean fullScreen;
	private boolean toggleRequested;

	public void setViewMode(boolean viewMode) {
		this.viewMode = viewMode;
		toggleRequested = false;
	}

	public void setFullScreen(boolean fullScreen) {
		this.fullScreen = fullScreen;
	}

	public boolean isFullScreen() {
		return fullScreen;
	}

	/** The mode should change as soon as the screen is ready. */
	public void requestToggle() {
		toggleRequested = true;
	}

	public boolean isToggleRequested() {
		return toggleRequested;
	}

	/** Back to view mode, nothing asked. */
	public void reset() {
		viewMode = true;
		fullScreen = false;
		toggleRequested = false;
	}
}
