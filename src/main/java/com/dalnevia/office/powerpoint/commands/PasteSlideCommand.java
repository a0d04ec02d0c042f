/*
 * Inserts one pasted slide into a presentation and undoes or redoes that insertion. `load` reads a
 * serialized slide from the undo file and immediately runs `insertSlide` to wire it into the
 * target `SlideShow`. `insertSlide` first registers the notes and attaches the slide to the
 * presentation. It then makes sure the slide's master chain exists in the presentation, either by
 * reusing a master with the same name and a matching layout, or by importing the master together
 * with its layouts. After that it registers fonts, fills in a missing theme, picks a free theme
 * file name, and calls `b(slide)` on every shape. `redo` and `undo` rely on both fields having
 * been set by `load` first.
 */
package com.dalnevia.office.powerpoint.commands;

import com.dalnevia.office.OOXML.PowerPointDrawML.theme.Theme;

import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;

import org.apache.poi.hslf.model.LayoutMaster;
import org.apache.poi.hslf.model.PPFont;
import org.apache.poi.hslf.model.PPTXTable;
import org.apache.poi.hslf.model.Shape;
import org.apache.poi.hslf.model.ShapeGroup;
import org.apache.poi.hslf.model.Sheet;
import org.apache.poi.hslf.model.Slide;
import org.apache.poi.hslf.model.SlideMaster;
import org.apache.poi.hslf.usermodel.SlideShow;

public class PasteSlideCommand extends PowerPointUndoCommand
{
    @Override
    public final int getCommandType()
    {
        // Each command class in this document returns its own type number (43, 1, 32, 33 and 35).
        return 43;
    }

    public SlideShow _slideShow;
    public Slide _newSlide;

    @Override
    public final void redo()
    {
        // `_slideNo` is 1-based, so a slide numbered 3 is reinserted at index 2, the same index
        // `undo` removes.
        this._slideShow.a(this._newSlide._slideNo - 1, this._newSlide);
    }

    @Override
    public final void undo()
    {
        this._slideShow.g(this._newSlide._slideNo - 1);
    }

    @Override
    public final void load(SlideShow slideShow, RandomAccessFile file) throws IOException
    {
        // Reads the length-prefixed record that `save` writes, so the slide is linked into the
        // presentation at load time rather than at the first `redo`.
        this._newSlide = ((Slide)readObject(file));
        this._slideShow = slideShow;
        insertSlide(this._newSlide, this._slideShow);
    }

    @Override
    public final void save(RandomAccessFile file) throws IOException
    {
        writeObject(file, this._newSlide);
    }

    /**
     * Sets `_masterShape` from `Shape.b(shape)` for each of the sheet's shapes where `Y()` holds.
     * Callers run this after changing a `_masterSheet`, so the links follow the new master.
     * `sheet._masterSheet` must be non-null because it is dereferenced first.
     */
    private static void linkShapesToMaster(Sheet sheet)
    {
        Sheet masterSheet = sheet._masterSheet;
        List<Shape> masterShapes = new ArrayList<>(masterSheet._shapes);

        Sheet parentMaster = masterSheet.b();
        if (parentMaster != null)
            masterShapes.addAll(parentMaster._shapes);

        for (Shape shape : sheet._shapes)
            if (shape.Y())
                shape._masterShape = Shape.b(shape);
    }

    // Picks the first "themeN.xml" name (N >= 2) not yet used by any slide master.
    private static void assignThemeFileName(Slide slide, SlideShow slideShow)
    {
        // Only equality with the candidate is tested, so duplicate or null names in this list are
        // harmless; with no slides the outer loop never runs and the name stays `theme1.xml`.
        List<String> themeFileNames = new ArrayList<>();
        for (Slide existingSlide : slideShow._slides)
            themeFileNames.add(existingSlide.b()._themeFileName);

        boolean nameIsFree = false;
        String candidate = "theme1.xml";
        int index = 2;
        // Trace with names {`theme1.xml`, `theme2.xml`}: `theme2.xml` hits the second entry, so
        // `index` becomes 3 and the loop repeats; `theme3.xml` matches nothing, `nameIsFree` stays
        // true and the loop ends.
        while ((!nameIsFree) && (!themeFileNames.isEmpty()))
        {
            candidate = "theme" + index + ".xml";
            Iterator<String> nameIterator = themeFileNames.iterator();
            while (nameIterator.hasNext())
            {
                String existing = nameIterator.next();
                // A mismatch sets `nameIsFree` only provisionally; any later match in the list
                // resets it and breaks out so the next index is tried.
                if (!candidate.equals(existing))
                {
                    nameIsFree = true;
                }
                else
                {
                    index++;
                    nameIsFree = false;
                    break;
                }
            }
        }
        slide.b()._themeFileName = candidate;
    }

    /**
     * Also called from `load`. The slide's own objects are attached to `slideShow` before any
     * master or layout decisions are made.
     */
    public static void insertSlide(Slide slide, SlideShow slideShow)
    {
        slideShow.a(slide._notes);

        slide.a(slideShow);
        slide.b().a(slideShow);

        slide._masterSheet.a(slideShow);
        Sheet slideMaster = slide.b();

        // Membership is decided by identity (`==`), so an equal but separate master object counts
        // as absent.
        boolean masterPresent = false;
        for (SlideMaster master : slideShow._masters)
        {
            if (slideMaster == master)
            {
                masterPresent = true;
                break;
            }
        }

        // The slide's master is not part of this presentation yet
        if (!masterPresent)
        {
            SlideMaster sameNameMaster = null;
            for (SlideMaster master : slideShow._masters)
            {
                // Masters are matched by the `_name` of their `e()` result; the first match in
                // list order wins.
                if (slideMaster.e()._name.equals(master.e()._name))
                {
                    sameNameMaster = master;
                    break;
                }
            }

            if (sameNameMaster != null)
            {
                // When the slide hangs directly off a `SlideMaster`, it is simply repointed to the
                // existing same-named master.
                if (slide._masterSheet instanceof SlideMaster)
                {
                    slide._masterSheet = sameNameMaster;
                    linkShapesToMaster(slide);
                }
                else
                {
                    // Otherwise the slide's `_masterSheet` is treated as a `LayoutMaster` (the
                    // cast further down relies on this). The first choice is an existing layout
                    // with the same name whose master is the same-named master.
                    List<LayoutMaster> layouts = slideShow._layoutMasters;
                    String layoutName = slide._masterSheet._name;

                    LayoutMaster matchingLayout = null;
                    for (LayoutMaster layout : layouts)
                    {
                        if (layout._name.equals(layoutName) && sameNameMaster == (SlideMaster)layout._masterSheet)
                        {
                            matchingLayout = layout;
                            break;
                        }
                    }

                    if (matchingLayout == null)
                    {
                        // Fall back to a layout of the same master that matches every shape of the slide
                        List<Shape> slideShapes = slide._shapes;
                        // A layout qualifies only if each slide shape gets true from
                        // `shape.a(...)` against at least one layout shape. A slide with no shapes
                        // therefore takes the first layout of that master.
                        for (LayoutMaster layout : layouts)
                        {
                            if (sameNameMaster != (SlideMaster)layout._masterSheet)
                                continue;

                            boolean allShapesMatch = true;
                            for (Shape shape : slideShapes)
                            {
                                boolean matched = false;
                                for (Shape layoutShape : layout._shapes)
                                {
                                    if (shape.a(layoutShape))
                                        matched = true;
                                }
                                if (!matched)
                                {
                                    allShapesMatch = false;
                                    break;
                                }
                            }
                            if (allShapesMatch)
                            {
                                matchingLayout = layout;
                                break;
                            }
                        }
                    }

                    if (matchingLayout != null)
                    {
                        slide._masterSheet = matchingLayout;
                        linkShapesToMaster(slide);
                    }
                    else
                    {
                        // No layout fits, so the slide keeps its own layout. The layout is
                        // reparented under the existing master, registered, and numbered from
                        // `slideShow.c()` after it has been added.
                        LayoutMaster layoutMaster = (LayoutMaster)slide._masterSheet;

                        layoutMaster._masterSheet = sameNameMaster;

                        slideShow.a(layoutMaster);
                        layoutMaster._sheetNo = slideShow.c();

                        linkShapesToMaster(layoutMaster);
                    }
                }
            }
            else
            {
                // No master of that name exists, so the slide's master chain is imported as new
                // sheets, each numbered from `slideShow.c()`.
                Sheet masterSheet = slide._masterSheet;
                if ((masterSheet instanceof SlideMaster))
                {
                    slideShow.a((SlideMaster)masterSheet);
                    masterSheet._sheetNo = slideShow.c();
                }
                else
                {
                    // For a layout, its parent from `b()` is imported together with every layout
                    // listed on that parent, in list order.
                    SlideMaster parentMaster = masterSheet.b();
                    parentMaster._sheetNo = slideShow.c();
                    slideShow.a(parentMaster);

                    for (LayoutMaster layoutMaster : parentMaster._layoutMasters)
                    {
                        slideShow.a(layoutMaster);
                        layoutMaster._sheetNo = slideShow.c();
                    }
                }
            }
        }

        HashSet<String> fontSet = new HashSet<>();
        // `slideShow.a(slide, fontSet)` yields the slide's font names; each non-null name is
        // registered as a new `PPFont`, and null entries are skipped.
        List<String> fontNames = new ArrayList<>(slideShow.a(slide, fontSet));
        for (String fontName : fontNames)
            if (fontName != null)
                slideShow.a(new PPFont(0, 0, 0, fontName));
        // The theme is borrowed only when `slide.e()` is null; an existing theme is left as it is.
        if (slide.e() == null)
        {
            // The theme comes from a neighbouring slide by index. For _slideNo 3 that is index 1
            // when slideShow.getSlideCount() > 0, else index 2. The same theme goes to the slide, b() and the
            // master sheet.
            Theme theme = slideShow.getSlide(slide._slideNo - (slideShow.getSlideCount() > 0 ? 2 : 1)).e();
            slide._theme = theme;
            slide.b()._theme = theme;
            slide._masterSheet._theme = theme;
        }
        // The theme file name is reassigned on every insert, after the theme itself is settled.
        assignThemeFileName(slide, slideShow);

        // Tables and groups are opened only one level deep: their cells or children get
        // `b(slide)`, while the table or group object itself does not.
        Iterator<Shape> shapeIterator = slide._shapes.iterator();
        while (shapeIterator.hasNext())
        {
            Shape shape = shapeIterator.next();
            if ((shape instanceof PPTXTable))
            {
                for (Shape cell : ((PPTXTable)shape).F())
                {
                    cell.b(slide);
                }
            }
            else if ((shape instanceof ShapeGroup))
            {
                for (Shape child : ((ShapeGroup)shape).e())
                {
                    child.b(slide);
                }
            }
            else
            {
                shape.b(slide);
            }
        }
    }
}
