/*
 * Turns the DrawML shape state inherited from DrawMLBase into HSLF shape objects. createShape
 * picks a concrete class from shapeType and the placeholder, text-box and table flags. It then
 * sets the sheet, anchor, rotation, flips, line and fill. For text shapes it also builds a TextRun
 * from the paragraphs of the DrawingData stored by setDrawing, so setDrawing has to run before
 * createShape reaches a text shape. Placeholder shapes are linked to matching shapes found by
 * walking the _masterSheet chain. createGroupShape applies the same rotated-anchor logic to a
 * ShapeGroup supplied by the caller.
 */
package com.dalnevia.office.powerpoint.formats.drawml;

import android.graphics.Matrix;
import android.graphics.RectF;

import com.dalnevia.office.OOXML.PowerPointDrawML.DrawMLBase;
import com.dalnevia.office.OOXML.PowerPointDrawML.DrawingData;
import com.dalnevia.office.OOXML.PowerPointDrawML.handlers.text.CharProperties;
import com.dalnevia.office.OOXML.PowerPointDrawML.handlers.text.TextLevelStyle;
import com.dalnevia.office.OOXML.PowerPointDrawML.theme.FillProperties;
import com.dalnevia.office.OOXML.PowerPointDrawML.theme.LineProperties;
import com.dalnevia.office.powerpoint.formats.ShapeContext;
import com.dalnevia.office.powerpoint.formats.text.CharScriptDetector;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Vector;

import org.apache.poi.hslf.model.AutoShape;
import org.apache.poi.hslf.model.Fill;
import org.apache.poi.hslf.model.Freeform;
import org.apache.poi.hslf.model.LayoutMaster;
import org.apache.poi.hslf.model.MetaChar;
import org.apache.poi.hslf.model.PPTXTable;
import org.apache.poi.hslf.model.Picture;
import org.apache.poi.hslf.model.Shape;
import org.apache.poi.hslf.model.ShapeGroup;
import org.apache.poi.hslf.model.Sheet;
import org.apache.poi.hslf.model.SimpleShape;
import org.apache.poi.hslf.model.TableCell;
import org.apache.poi.hslf.model.TextBox;
import org.apache.poi.hslf.model.TextProps;
import org.apache.poi.hslf.model.TextRun;
import org.apache.poi.hslf.model.TextShape;
import org.apache.poi.hslf.model.color.PPColor;
import org.apache.poi.hslf.model.TextPropsConverter;
import org.apache.poi.hslf.record.OEPlaceholderAtom;
import org.apache.poi.hslf.usermodel.RichTextRun;

/**
 * ShapeBuilder — converts the parsed DrawML state held by this builder into a
 * concrete HSLF {@link Shape} instance.
 */
public final class ShapeBuilder extends DrawMLBase {

    /**
     * Static instances shared by every builder; each Picture, Freeform, text box, AutoShape and
     * TableCell created below receives one of these as its constructor argument instead of a
     * per-shape parent.
     */
    private static final PPTXTable defaultTable = new PPTXTable();
    private static final ShapeGroup defaultGroup = new ShapeGroup();

    /**
     * Builds and returns the concrete HSLF {@link Shape} described by this builder's
     * current state, including its text runs for text shapes.
     *
     * @param sheet used for the shape's sheet and for master-placeholder ancestry walks.
     */
    public final Shape createShape(Sheet sheet) {
        SimpleShape shape;
        // The branch order matters: shapeType 75 is tested before hasPlaceholder, so a placeholder
        // picture stays a Picture. Every other placeholder becomes a TextBox before the freeform,
        // text-box, table or autoshape cases are considered.
        if (shapeType == 75) {
            Picture pic = new Picture(pictureId, defaultGroup);
            // pictureId is reset once used, so a later shape built by the same builder does not
            // reuse it unless it is set again.
            pictureId = 0;
            shape = pic;

            // crop
            if (cropLeft != null) pic.b(scaleUnits(cropLeft));
            if (cropTop != null) pic.c(scaleUnits(cropTop));
            if (cropRight != null) pic.e(scaleUnits(cropRight));
            if (cropBottom != null) pic.d(scaleUnits(cropBottom));
            if (hasPlaceholder) {
                applyMasterPlaceholder(shape, sheet);
            }
        } else if (hasPlaceholder) {
            // Placeholder shapes are built as text boxes
            TextBox tb = new TextBox((ShapeGroup) null);
            tb._placeholderType = placeholderType;

            // link with TextShape on layout slide
            TextShape layoutShape = null;
            Sheet layout = sheet._masterSheet;
            // The labeled loop climbs from the sheet's master to each higher master. It stops at
            // the first TextShape whose _placeholderType equals the mapped type, and the labeled
            // break leaves both loops at once. If no sheet has one, _masterShape stays null.
            parent_loop:
            while (layout != null) {
                for (Shape l : layout._shapes) {
                    if (!(l instanceof TextShape))
                        continue;

                    int lId = ((TextShape) l)._placeholderType;
                    if (lId == OEPlaceholderAtom.c(placeholderType)) {
                        layoutShape = (TextShape) l;
                        break parent_loop;
                    }
                }

                // search the layout of an upper level
                layout = layout._masterSheet;
            }
            tb._masterShape = layoutShape;

            shape = tb;
        } else if (shapeType == 0) {
            Freeform sh = new Freeform(defaultGroup);
            shape = sh;

            sh.a(customPath);
            if (hasPlaceholder) {
                applyMasterPlaceholder(shape, sheet);
            }
        } else if (isTextBox) {
            shape = new TextBox(defaultGroup);
        } else if (isTable) {
            shape = new TableCell(defaultTable);
        } else {
            shape = new AutoShape(shapeType, defaultGroup);
        }

        shape.b(sheet);

        // A zero width and height means this builder carries no explicit geometry. The shape then
        // keeps whatever applyMasterPlaceholder copied from its master.
        if (this.width != 0 || height != 0) {
            int angle = Shape.g(rotation >> 16);

            RectF anchor = new RectF(left, top, left + width, top + height);

            // For rotations in these two ranges, the anchor is turned 90 degrees about its own
            // centre. This swaps its width and height and keeps the centre fixed. Example: left 0,
            // top 0, width 200, height 100 has centre (100,50). It becomes left 50, top -50, right
            // 150, bottom 150, which is 100 wide and 200 tall.
            if ((angle >= 45 && angle < 135) || (angle >= 225 && angle < 315)) {
                float centerX = anchor.left + anchor.width() / 2;
                float centerY = anchor.top + anchor.height() / 2;
                Matrix m = new Matrix();
                m.setRotate(90, centerX, centerY);
                m.mapRect(anchor);
            }

            shape.e(anchor);
            if (rotation != 0)
                shape.f(rotation);

            shape.setFlipHorizontal(flipHorizontal);
            shape.setFlipVertical(flipVertical);
        }

        LineProperties lineProps = this.lineProps;
        if (lineProps != null) {
            // Only the value 1 counts as having a line. Width, dash style and colour are applied
            // only in that case, so a shape without a line keeps the defaults for those.
            boolean isLine = lineProps.hasLine == 1;
            shape.g(isLine);
            if (isLine) {
                shape.h(lineProps.lineWidthEmu);
                shape.i(lineProps.lineDashStyle);
                shape.c(lineProps.color);
            }
        }

        applyFill(shape, this.fillProperties);

        if (shape instanceof TextShape) {
            // A value of -1 in these four text fields means unset, and the shape's own value is
            // left untouched.
            if (textAnchor != -1) {
                ((TextShape) shape).n(textAnchor);
            }
            if (textWrap != -1) {
                ((TextShape) shape).l(textWrap);
            }
            if (textDirection != -1) {
                ((TextShape) shape).m(textDirection);
            }
            if (textFlags != -1) {
                ((TextShape) shape).e(textFlags);
            }

            TextShape txt = (TextShape) shape;

            // Create the TextRun, apply master text styles for placeholder shapes,
            // then fill it from the DrawML paragraphs.
            TextRun trun = txt.getTextRun();
            txt.a(trun);
            // Master level styles go into the run before applyTextRuns adds text. This step does
            // nothing unless the shape passes txt.Y() and the context sheet is a LayoutMaster.
            applyMasterTextStyles(txt, shapeContext, trun);

            int runType;
            // Uses the same table as mapTextType. For example, placeholderType 2 gives run type 1,
            // and an unlisted value such as 7 falls to 4.
            switch (placeholderType) {
                case 1:
                case 13:
                case 17:
                    runType = 0;
                    break;
                case 2:
                case 4:
                case 14:
                case 16:
                    runType = 1;
                    break;
                case 6:
                case 12:
                case 18:
                    runType = 2;
                    break;
                case 3:
                case 15:
                    runType = 6;
                    break;
                default:
                    runType = 4;
            }
            trun._runType = runType;
            applyTextRuns(drawing.getParagraphs(), trun);

            // When no paragraph produced a rich text run, an empty string is still handed to the
            // shape.
            if (trun._rtRuns.isEmpty())
                txt.a("");
        }

        shape.b(sheet);

        shape._originalShapeID = originalShapeId;

        return shape;
    }

    /**
     * A null FillProperties leaves the shape's fill alone. A fillType of -1 turns the fill flag
     * off and skips all other fill settings.
     */
    public static void applyFill(Shape shape, FillProperties fillProperties) {
        if (fillProperties == null)
            return;
        if (fillProperties.fillType == -1) {
            shape.d(false);
            return;
        }
        shape.d(true);

        Fill fill = shape.getFill();
        fill.a(fillProperties.fillType);
        if (fillProperties.foreColor != null) {
            fill.a(fillProperties.foreColor);
        }
        if (fillProperties.backColor != null) {
            fill.b(fillProperties.backColor);
        }

        if (fillProperties.gradientColors.size() > 0) {
            int count = fillProperties.gradientColors.size();
            ArrayList<Fill.GradientStop> gradColor = new ArrayList<>();
            for (int i = 0; i < count; i++) {
                Fill.GradientStop grad = new Fill.GradientStop();
                grad.a = fillProperties.gradientColors.get(i);
                // Positions are scaled like scaleUnits and later divided by 100. Example: 100000
                // becomes 100000*2048/3125 = 65536, then 655.36.
                grad.b = ((fillProperties.gradientPositions.get(i) << 11) / 3125);
                gradColor.add(grad);
            }

            // Sorts the stops in ascending order of their scaled position, so the colour and
            // position lists built next are ordered along the gradient.
            Collections.sort(gradColor, new Comparator<Fill.GradientStop>() {
                @Override
                public int compare(Fill.GradientStop color, Fill.GradientStop color2) {
                    return (int) (color.b - color2.b);
                }
            });

            List<PPColor> colors = new ArrayList<>();
            List<Float> poses = new ArrayList<>();
            for (Fill.GradientStop grad : gradColor) {
                colors.add(grad.a);
                poses.add(grad.b / 100f);
            }

            fill.a(colors, poses);
        }

        if (fillProperties.pictureData != -1) {
            fill.b(fillProperties.pictureData);
        }

        // Property 395 receives the gradient angle only for fillType 7. Property 396 is always set
        // to 100, and property 442 always receives rotateWithShape.
        if (fillProperties.fillType == 7) {
            shape.a((short) 395, fillProperties.gradientAngle);
        }
        shape.a((short) 396, 100);

        shape.a((short) 442, fillProperties.rotateWithShape);
    }

    /**
     * Appends every paragraph to trun in order. A null list adds nothing. A paragraph with null
     * segments is skipped entirely, with no break after it. An empty paragraph adds only a "\r" in
     * its paragraph style, and only when it is not the last one.
     */
    private static void applyTextRuns(Vector<DrawingData.TextParagraph> paragraphs, TextRun trun) {
        if (paragraphs == null) {
            return;
        }
        for (DrawingData.TextParagraph p : paragraphs) {
            List<DrawingData.TextSegment> segments = p.segments;
            if (segments == null) {
                continue;
            }
            if (segments.isEmpty()) {
                if (p != paragraphs.lastElement()) {
                    trun.a("\r", p.paragraphStyle);
                }
                continue;
            }

            for (DrawingData.TextSegment s : segments) {
                // Split the segment text into script spans, each with its own font slot.
                List<CharScriptDetector.FormatSpan> spans = CharScriptDetector.detectSpans(s.text, trun);

                // Field types 7 and 8 insert a date or slide-number meta character. Its position
                // is the text builder's length minus one, read after detectSpans has processed the
                // segment text.
                if (s.fieldType == 7) {
                    trun.a(new MetaChar.GenericDateMetaChar(trun._textBuilder.length() - 1));
                } else if (s.fieldType == 8) {
                    trun.a(new MetaChar.SlideNumberMetaChar(trun._textBuilder.length() - 1));
                }

                for (CharScriptDetector.FormatSpan span : spans) {
                    // Choose the font typeface from the span's font slot.
                    CharProperties cp = s.properties;
                    // The typeface must be chosen before TextPropsConverter.a(runProps) below, because the
                    // conversion reads it from the shared segment properties. Unknown slots fall
                    // back to the Latin font.
                    switch (span.fontSlot) {
                        case 0:
                            cp.fontTypeface = cp.latinFontTypeface;
                            break;
                        case 1:
                            cp.fontTypeface = cp.csFontTypeface;
                            break;
                        case 2:
                            cp.fontTypeface = cp.eaFontTypeface;
                            break;
                        case 3:
                            cp.fontTypeface = cp.symFontTypeface;
                            break;
                        default:
                            cp.fontTypeface = cp.latinFontTypeface;
                            break;
                    }

                    // cp and runProps are the same segment object, so the typeface chosen above is
                    // what the run conversion sees. The last span processed also leaves its
                    // typeface in the segment. Paragraph props go into _props.a(), run props into
                    // _props._props[1], and the paragraph's level is set on the rich run.
                    RichTextRun rtr = span.textRun;
                    TextLevelStyle ps = p.paragraphStyle;
                    CharProperties runProps = s.properties;
                    TextProps tAtts = TextPropsConverter.a(ps);
                    TextProps rAtts = TextPropsConverter.a(runProps);
                    rtr._props.a().putAll(tAtts);
                    rtr._props._props[1].putAll(rAtts);
                    rtr.i(ps.level);
                }
            }

            // Paragraph identity is checked against the vector's last element, so every paragraph
            // except the final one is followed by trun.d().
            if (p != paragraphs.lastElement()) {
                trun.d();
            }
        }
    }

    private void applyMasterTextStyles(TextShape txt, ShapeContext sctx, TextRun trun) {
        if (!txt.Y() || !(sctx.getSheet() instanceof LayoutMaster)) {
            return;
        }
        TextLevelStyle[] styles = drawing.levelStyles;
        // The index i of each non-null level style is passed as the level. Its character
        // properties and paragraph properties are converted separately and given to trun under
        // that index.
        for (int i = 0; i < styles.length; i++) {
            TextLevelStyle element = styles[i];
            if (element != null) {
                trun.b(i, TextPropsConverter.a(element.charProperties));
                trun.a(i, TextPropsConverter.a(element));
            }
        }
    }

    /**
     * Searches only when a master sheet exists and either the mapped type or the id is known. If
     * the exact type-and-id search fails while both are known, it retries by type alone with id
     * -1.
     */
    private void applyMasterPlaceholder(SimpleShape shape, Sheet sheet) {
        TextShape masterShape = null;
        Sheet master = sheet._masterSheet;
        int masterType = OEPlaceholderAtom.c(placeholderType);
        if ((master != null) && ((masterType != -1) || (placeholderId != -1))) {
            masterShape = findPlaceholder(master, 0, masterType, placeholderId);
            if ((masterShape == null) && (placeholderId != -1) && (masterType != -1)) {
                masterShape = findPlaceholder(master, 0, masterType, -1);
            }
        }
        if (masterShape != null) {
            shape._masterShape = masterShape;
            // Geometry is copied from the master only when this builder has zero width and height.
            // Anchor, rotation and both flips then come from the master shape. Otherwise
            // createShape's own anchor is kept.
            if (this.width == 0 && height == 0) {
                int angle = Shape.g(rotation >> 16);

                RectF anchor = new RectF(left, top, left + width, top + height);
                if ((angle >= 45 && angle < 135) || (angle >= 225 && angle < 315)) {
                    float centerX = anchor.left + anchor.width() / 2;
                    float centerY = anchor.top + anchor.height() / 2;
                    Matrix m = new Matrix();
                    m.setRotate(90, centerX, centerY);
                    m.mapRect(anchor);
                }
                shape.e(masterShape.getAnchorInMasterUnits());
                shape.f(masterShape.rotationFixed());
                shape.setFlipHorizontal(masterShape.getFlipHorizontal());
                shape.setFlipVertical(masterShape.getFlipVertical());
            }
        }
    }

    private TextShape findPlaceholder(Sheet master, int level, int phType, int phId) {
        List<Shape> list;
        TextShape placeholder = null;
        // An id of -2 searches only the topmost sheet, the one with no further master, and matches
        // by mapped type. Sheets in between are passed over.
        if (phId == -2) {
            while (master != null) {
                list = master._shapes;
                master = master._masterSheet;
                if (master == null) {
                    placeholder = findPlaceholderByType(0, OEPlaceholderAtom.c(phType), list);
                    if (placeholder != null) {
                        return placeholder;
                    }
                }
            }
        } else {
            while (master != null) {
                list = master._shapes;
                placeholder = findPlaceholderInList(0, phType, phId, list);
                if (placeholder != null) {
                    return placeholder;
                }
                master = master._masterSheet;
                if (master == null) {
                    // At the topmost sheet, the type is repeatedly remapped through
                    // OEPlaceholderAtom.c and searched by type alone. The loop stops on a match or
                    // when the mapping returns its own input.
                    do {
                        int prevPHType = OEPlaceholderAtom.c(phType);
                        placeholder = findPlaceholderByType(0, prevPHType, list);
                        if (placeholder != null) {
                            return placeholder;
                        }
                        if (prevPHType == phType) {
                            break;
                        }
                        phType = prevPHType;
                    } while (true);
                }
            }
        }
        return null;
    }

    /**
     * Depth-first search through nested ShapeGroups, returning the first TextShape whose type and
     * placement id both match. Text shapes with both values at -1 are skipped as non-placeholders.
     */
    private TextShape findPlaceholderInList(int nestedLevel, int phType, int phId, List<Shape> list) {
        TextShape placeholderId;
        TextShape placeholderType = null;
        for (Shape sh : list) {
            if (sh instanceof TextShape) {
                placeholderType = (TextShape) sh;

                int phTypeTmp = placeholderType._placeholderType;
                int phIdTmp = placeholderType._placementId;
                if ((phTypeTmp == -1) && (phIdTmp == -1)) {
                    continue;
                }
                if ((phTypeTmp == phType) && (phIdTmp == phId)) {
                    return placeholderType;
                }
            } else if (sh instanceof ShapeGroup) {
                placeholderId = findPlaceholderInList(nestedLevel, phType, phId, ((ShapeGroup) sh)._shapes);
                if (placeholderId != null) {
                    return placeholderId;
                }
            }
        }
        return null;
    }

    /**
     * Depth-first search by type only. It never matches when phType is -1, so an unmapped type
     * always yields null.
     */
    private TextShape findPlaceholderByType(int nestedLevel, int phType, List<Shape> list) {
        TextShape placeholderType = null;
        for (Shape sh : list) {
            TextShape placeholderId;
            if (sh instanceof TextShape) {
                placeholderType = (TextShape) sh;
                int phTypeTmp = placeholderType._placeholderType;
                if ((phTypeTmp == phType) && (phType != -1)) {
                    return placeholderType;
                }
            } else if (sh instanceof ShapeGroup) {
                placeholderId = findPlaceholderByType(nestedLevel, phType, ((ShapeGroup) sh)._shapes);
                if (placeholderId != null) {
                    return placeholderId;
                }
            }
        }
        return null;
    }

    /**
     * Multiplies by 2048/3125, which is 0.65536. Example: 100000 << 11 is 204800000, and dividing
     * by 3125 gives 65536. The shift stays within int range only for magnitudes below 1048576.
     */
    private static int scaleUnits(int val) {
        return (val << 11) / 3125;
    }

    public final void createGroupShape(Sheet sheet, ShapeGroup shape) {
        shape.b(sheet);

        // Unlike createShape, groups get their anchor set even when width and height are zero.
        int angle = Shape.g(rotation >> 16);

        RectF anchor = new RectF(left, top, left + width, top + height);

        if ((angle >= 45 && angle < 135) || (angle >= 225 && angle < 315)) {
            float centerX = anchor.left + anchor.width() / 2;
            float centerY = anchor.top + anchor.height() / 2;
            Matrix m = new Matrix();
            m.setRotate(90, centerX, centerY);
            m.mapRect(anchor);
        }

        shape.e(anchor);

        // The child coordinate rectangle is built from the child offsets and sizes, separate from
        // the group's own anchor.
        RectF clientAnchor = new RectF(childLeft, childTop, childLeft + childWidth, childTop + childHeight);
        shape.b(clientAnchor);

        // The rotation passed on is the Shape.g result shifted back left by 16. Only that value
        // reaches the group, not the low 16 bits of the original rotation.
        shape.f(angle << 16);

        shape.b(sheet);
        shape._originalShapeID = originalShapeId;
    }

    public final void setDrawing(DrawingData drawing) {
        this.drawing = drawing;
        // The style colours are applied to the drawing as soon as it is stored. createShape later
        // reads paragraphs and level styles from this object.
        this.drawing.applyStyleColor(styleData);
    }

    /**
     * Maps a placeholder type to a run type. Types 1, 13 and 17 give 0. Types 2, 4, 14 and 16 give
     * 1. Types 6, 12 and 18 give 2. Types 3 and 15 give 6. Every other value, including -1, gives
     * 4.
     */
    public static int mapTextType(int pptxType) {
        switch (pptxType) {
            case 1:
            case 13:
            case 17:
                return 0;
            case 2:
            case 4:
            case 14:
            case 16:
                return 1;
            case 6:
            case 12:
            case 18:
                return 2;
            case 3:
            case 15:
                return 6;
            default:
                return 4;
        }
    }
}
