package com.dalnevia.office.powerpoint.save.ppt;

import org.apache.poi.ddf.EscherContainerRecord;
import org.apache.poi.ddf.EscherOptRecord;
import org.apache.poi.hslf.model.Background;

/**
 * Writes a sheet's background into its drawing's background shape: its fill properties.
 */
final class BackgroundWriter {
    private final EscherContainerRecord container;
    private final Background background;
    private EscherOptRecord opt;

    BackgroundWriter(EscherContainerRecord container, Background background) {
        this.container = container;
        this.background = background;
    }

    /** Finds or adds the shape's options, emptied of fill properties. */
    void prepare() {
        opt = (EscherOptRecord) container.b((short) 0xF00B);
        if (opt == null) {
            opt = new EscherOptRecord();
            container.d().add(Math.min(1, container.d().size()), opt);
        }
        for (int i = opt.properties.size() - 1; i >= 0; i--) {
            int id = opt.properties.get(i).e();
            if (id >= 384 && id <= 447) opt.properties.remove(i);
        }
    }

    void write() {
        ShapeWriter.writeFill(opt, background);
    }
}
