package com.dalnevia.office.pdf;

import android.os.Bundle;
import android.view.View;

import com.fenlerel.pdf.ui.BasePDFView;

public class ReflowFragment extends com.fenlerel.pdf.ui.reflow.ReflowFragment {
    /**
     * The listener exists before onActivityCreated sets controller, so a click that arrives
     * earlier is ignored.
     */
    View.OnClickListener clickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (controller != null) {
                controller.toggleNightModeOrEdit();
            }
        }
    };
    private PdfDocumentController controller;

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {

        super.onActivityCreated(savedInstanceState);

        b.setOnClickListener(clickListener);

        controller = PdfDocumentController.getFrom(getActivity());
        b.setOnScrollChangeListener(controller);
        b.setOnScaleChangeListener(controller);
        b.setVerticalScrollBarEnabled(false);
        b.setHorizontalScrollBarEnabled(false);

        // The view starts at half scale.
        b.setScale(0.5f);
    }

    @Override
    public final void a(BasePDFView view, int pageNum) {
        super.a(view, pageNum);
    }

    /**
     * Page changes reach the controller after the base handling, and only once it is set.
     */
    @Override
    public final void b(BasePDFView view, int pageNum) {
        super.b(view, pageNum);
        if (controller != null) {
            controller.onPageSelected(pageNum);
        }
    }
}
