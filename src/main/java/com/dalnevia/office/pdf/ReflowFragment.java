/*
 * Connects the library reflow view to the document controller: a tap calls
 * toggleFullscreenOrCreateAnnotation, scroll and scale changes go to the controller as listener,
 * and current-page changes are passed on through onPageSelected.
 */
package com.dalnevia.office.pdf;

import android.os.Bundle;
import android.view.View;

import com.fenlerel.pdf.ui.BasePDFView;

public class ReflowFragment extends com.fenlerel.pdf.ui.reflow.ReflowFragment {
    View.OnClickListener clickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // A null controller, before onActivityCreated has set it, makes the click do nothing.
            if (controller != null) {
                controller.toggleFullscreenOrCreateAnnotation();
            }
        }
    };
    private PdfDocumentController controller;

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {

        super.onActivityCreated(savedInstanceState);

        reflowView.setOnClickListener(clickListener);

        controller = PdfDocumentController.getFrom(getActivity());
        reflowView.setOnScrollChangeListener(controller);
        reflowView.setOnScaleChangeListener(controller);
        reflowView.setVerticalScrollBarEnabled(false);
        reflowView.setHorizontalScrollBarEnabled(false);

        // The reflowed view starts at half scale with both scroll bars hidden.
        reflowView.setScale(0.5f);
    }

    @Override
    public final void onPageReflowed(BasePDFView view, int pageNum) {
        super.onPageReflowed(view, pageNum);
    }

    @Override
    public final void onCurrentPageChanged(BasePDFView view, int pageNum) {
        super.onCurrentPageChanged(view, pageNum);
        if (controller != null) {
            controller.onPageSelected(pageNum);
        }
    }
}
