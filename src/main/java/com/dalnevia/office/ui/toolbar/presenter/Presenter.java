package com.dalnevia.office.ui.toolbar.presenter;

import com.dalnevia.office.ui.common.base.UiModel;

/** The presenter of an editor screen; ViewerPresenter is the viewers' one. */
public interface Presenter extends UiModel
{
}
