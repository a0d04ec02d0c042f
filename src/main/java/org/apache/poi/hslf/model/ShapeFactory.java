/*
 * Turns Escher drawing containers into Shape objects. The entry builder picks the shape class from
 * the container kind and shape type, then a property step copies opt properties, anchor, flips and
 * colors and rescales legacy adjust values. Text shapes get a TextRun split into rich runs at
 * paragraph, character and script boundaries, while links, OLE data and media are looked up in the
 * document's external object list. Groups flagged as tables become a PPTXTable laid on the grid of
 * distinct cell edges. Built shapes stay in a static map by shape id, which later master-shape
 * lookups read.
 */
package org.apache.poi.hslf.model;

import android.graphics.Matrix;
import android.graphics.RectF;

import com.fenlerel.awt.Color;
import com.fenlerel.util.ColorUtil;
import com.dalnevia.office.OOXML.PowerPointDrawML.theme.LineProperties;
import com.dalnevia.office.powerpoint.ShapeBounds;
import com.dalnevia.office.powerpoint.formats.text.CharScriptDetector;
import com.dalnevia.office.powerpoint.save.ppt.PptWriter;
import com.dalnevia.office.util.LengthParser;

import java.io.IOException;
import java.io.InputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.SortedSet;
import java.util.TreeSet;

import org.apache.poi.BaseRecord;
import org.apache.poi.ddf.EscherBoolProperty;
import org.apache.poi.ddf.EscherChildAnchorRecord;
import org.apache.poi.ddf.EscherClientAnchorRecord;
import org.apache.poi.ddf.EscherClientDataRecord;
import org.apache.poi.ddf.EscherContainerRecord;
import org.apache.poi.ddf.EscherOptRecord;
import org.apache.poi.ddf.EscherProperty;
import org.apache.poi.ddf.EscherRecord;
import org.apache.poi.ddf.EscherSecondaryOptRecord;
import org.apache.poi.ddf.EscherSimpleProperty;
import org.apache.poi.ddf.EscherSpRecord;
import org.apache.poi.ddf.EscherSpgrRecord;
import org.apache.poi.ddf.EscherTertiaryOptRecord;
import org.apache.poi.ddf.EscherTextboxRecord;
import org.apache.poi.hslf.model.color.PPColor;
import org.apache.poi.hslf.model.color.PPTRGBColor;
import org.apache.poi.hslf.model.color.PPTSchemeColor;
import org.apache.poi.hslf.model.color.PPTXRGBColor;
import org.apache.poi.hslf.record.AnimationInfo;
import org.apache.poi.hslf.record.BaseTextPropAtom;
import org.apache.poi.hslf.record.CString;
import org.apache.poi.hslf.record.Document;
import org.apache.poi.hslf.record.EscherTextboxWrapper;
import org.apache.poi.hslf.record.ExEmbed;
import org.apache.poi.hslf.record.ExHyperlink;
import org.apache.poi.hslf.record.ExMCIMovie;
import org.apache.poi.hslf.record.ExObjList;
import org.apache.poi.hslf.record.ExVideoContainer;
import org.apache.poi.hslf.record.ExWAVAudioEmbedded;
import org.apache.poi.hslf.record.ExWAVAudioEmbeddedAtom;
import org.apache.poi.hslf.record.ExWAVAudioLink;
import org.apache.poi.hslf.record.ExtendedParagraphHeaderAtom;
import org.apache.poi.hslf.record.ExtraParagraphStyleAtom;
import org.apache.poi.hslf.record.InteractiveInfo;
import org.apache.poi.hslf.record.InteractiveInfoAtom;
import org.apache.poi.hslf.record.MetaCharAtom;
import org.apache.poi.hslf.record.OEPlaceholderAtom;
import org.apache.poi.hslf.record.OEShapeAtom;
import org.apache.poi.hslf.record.OutlineTextRefAtom;
import org.apache.poi.hslf.record.Record;
import org.apache.poi.hslf.record.RecordTypes;
import org.apache.poi.hslf.record.TextRulerAtom;
import org.apache.poi.hslf.record.TxInteractiveInfoAtom;
import org.apache.poi.hslf.usermodel.RichTextRun;
import org.apache.poi.util.LittleEndian;

/**
 * Holds only static members; besides the lazily built comparators, its one piece of shared state
 * is the shape map, which grows with every registered shape and is not cleared anywhere in this
 * class.
 */
public final class ShapeFactory {
    /**
     * Comparators for the cell-border search, created on first use and then reused: b_3 orders by
     * left edge and c by right edge; on equal edges each returns 0 when the second shape's
     * vertical span lies inside the first's, otherwise it compares tops.
     */
    private static Comparator<Shape> b_3;
    private static Comparator<Shape> c;
    /**
     * d_3 orders by top edge and e by bottom edge; on equal edges each returns 0 when the second
     * shape's horizontal span lies inside the first's, otherwise it compares left edges.
     */
    private static Comparator<Shape> d_3;
    private static Comparator<Shape> e;
    /**
     * f orders by top and then by left edge, so a corner shape matches a cell only when both
     * coordinates are exactly equal.
     */
    private static Comparator<Shape> f;
    /**
     * Shapes by the id from their sp record; id 0 is not stored, and a later shape with the same
     * id replaces the earlier entry. The property step reads it through property 769 to set
     * _masterShape, so only shapes built by earlier calls can be found.
     */
    private static Map<Integer, Shape> a = new HashMap<>();

    /**
     * Builds one shape from spContainer and registers it by id. For ordinary shapes the class is
     * chosen first, then the property step runs, then text, OLE data and hyperlink are attached;
     * group containers instead recurse into their children and may be swapped for a table. parent
     * is stored on the new shape and sheet is passed to it before the property step.
     */
    public static Shape a(EscherContainerRecord spContainer, Document document, ShapeGroup parent, Sheet sheet) {
        Shape shape;
        // group container: the first child describes the group itself
        if (spContainer.aU_() == -4093) {
            // Index 0 holds the group's own sp container, used for its properties and its spgr
            // rectangle; the members start at index 1.
            EscherContainerRecord groupSpContainer = (EscherContainerRecord) spContainer.d().get(0);
            ShapeGroup group = new ShapeGroup();
            shape = group;
            shape._parent = parent;
            group.b(sheet);
            // Applies the group's properties, anchor and flips from that first child, the same
            // step every other shape goes through.
            a(groupSpContainer, shape);

            // The spgr record's four fields go into a RectF as left, top, right and bottom; e.g.
            // 0, 0, 1000, 500 gives a 1000 by 500 rectangle for the group's children.
            EscherSpgrRecord spgr = (EscherSpgrRecord) groupSpContainer.b((short) -4087);
            group.b(new RectF(spgr.field_1_rectX1, spgr.field_2_rectY1, spgr.field_3_rectX2, spgr.field_4_rectY2));
            // Children are built only after the group itself is set up, each as a full recursive
            // call with the group as parent.
            b(spContainer, document, group);
            // Reads the tertiary opt record of the first child again; property 927 holding 1
            // triggers the table rebuild, while any other value or a complex property keeps the
            // group.
            EscherTertiaryOptRecord t = (EscherTertiaryOptRecord) ((EscherContainerRecord) spContainer.d().get(0))
                    .b((short) -3806);
            if (t != null) {
                EscherProperty prop = t.b((short) 927);
                // a group flagged as table is rebuilt as a table
                if ((prop instanceof EscherSimpleProperty) && ((EscherSimpleProperty) prop).b() == 1) {
                    // The table is built from the group's already built children; it then gets the
                    // same parent, sheet and properties the group had, and from here on it
                    // replaces the group as the returned and registered shape.
                    shape = a(group, sheet, parent);
                    shape._parent = parent;
                    shape.b(sheet);
                    a(groupSpContainer, shape);
                }
            }
        } else {
            // The shape type is the upper 12 bits of options; e.g. options 0x0CA2 shifts to 0xCA,
            // which is 202 and yields a text box below.
            short type = (short) (spContainer.f().options >> 4);
            // Type 13 is handled as 239, which falls to the default branch and makes an AutoShape
            // of type 239.
            if (type == 13) {
                type = 239;
            }

            switch (type) {
                // Types 75 and 201 are resolved from the client data: an InteractiveInfo action
                // byte picks OLE or movie, an OEShapeAtom alone picks OLE, and anything unresolved
                // ends up as a Picture.
                case 75:
                case 201: {
                    EscherContainerRecord clientAnchor = (EscherContainerRecord) spContainer.b((short) -4079);
                    if (clientAnchor != null) {
                        InteractiveInfo iinfo = (InteractiveInfo) a(clientAnchor, RecordTypes.InteractiveInfo.typeID);
                        if (iinfo != null && iinfo.infoAtom != null) {
                            // Byte 8 of the info atom decides: 5 makes an OLE shape, 6 a movie or
                            // audio shape, and every other value leaves shape null for the Picture
                            // fallback.
                            switch (iinfo.infoAtom._data[8]) {
                                case 5:
                                    shape = new OLEShape(parent);
                                    break;
                                case 6: {
                                    // The movie is matched by the OE shape id; with no matching
                                    // video container the audio builder is used instead, which
                                    // returns a Picture when the document has no external object
                                    // list.
                                    ExVideoContainer ci = a(document, spContainer);
                                    if (ci != null) {
                                        MovieShape mci = new MovieShape(-1, parent);
                                        mci._externalPath = org.apache.poi.util.TextBytes.getFromUnicodeLE(ci.pathAtom._text);
                                        // Same child as clientAnchor above; when it holds an
                                        // AnimationInfo, its animation atom's aV_() value becomes
                                        // the movie's _mask.
                                        EscherContainerRecord clientData = (EscherContainerRecord) spContainer.b((short) -4079);
                                        if (clientData != null) {
                                            AnimationInfo ainfo = (AnimationInfo) a(clientData, RecordTypes.AnimationInfo.typeID);
                                            if (ainfo != null) {
                                                mci._mask = ainfo.animationAtom.aV_();
                                            }
                                        }
                                        shape = mci;
                                    } else {
                                        shape = a(spContainer, document, parent);
                                    }
                                    break;
                                }
                                default:
                                    shape = null;
                                    break;
                            }
                        } else if (a(clientAnchor, RecordTypes.OEShapeAtom.typeID) != null) {
                            shape = new OLEShape(parent);
                        } else {
                            shape = null;
                        }
                    } else {
                        shape = null;
                    }

                    // Every unresolved case of these two types, including a container without
                    // client data, ends as a Picture with id -1.
                    if (shape == null) {
                        shape = new Picture(-1, parent);
                    }
                    break;
                }
                case 202:
                    shape = new TextBox(parent);
                    break;
                // Types 0 and 100 become a Freeform when the opt record carries property 325,
                // which the generic property copy stores as a list of byte arrays; otherwise an
                // AutoShape. This branch needs an opt record: without one the call on opt throws a
                // NullPointerException.
                case 0:
                case 100: {
                    EscherOptRecord opt = (EscherOptRecord) spContainer.b((short) -4085);
                    if (opt.b((short) 325) != null) {
                        shape = new Freeform(parent);
                    } else {
                        shape = new AutoShape(type, parent);
                    }
                    break;
                }
                default:
                    shape = new AutoShape(type, parent);
                    break;
            }

            // The property step that follows calls shape.getSheet() for the master lookup and for
            // color resolution.
            shape.b(sheet);
            a(spContainer, shape);

            // Placeholder data comes from an OEPlaceholderAtom in the client data; placeholderSize
            // is narrowed to a byte.
            if (shape instanceof TextShape) {
                TextShape txtshape = (TextShape) shape;
                EscherContainerRecord containerRecord = (EscherContainerRecord) spContainer.b((short) -4079);
                if (containerRecord != null) {
                    Record r = a(containerRecord, RecordTypes.OEPlaceholderAtom.typeID);
                    if (r instanceof OEPlaceholderAtom) {
                        OEPlaceholderAtom oep = (OEPlaceholderAtom) r;
                        txtshape._placeholderType = oep.placeholderId;
                        txtshape._placementId = oep.placementId;
                        txtshape._placeholderSize = (byte) oep.placeholderSize;
                    }
                }
                // The text run is built after the properties and placeholder fields are set, and
                // its builder reads the shape's sheet to find slide text and extra paragraph
                // styles.
                txtshape.a(a(spContainer, document, txtshape));
            }

            // OLE data is read only when an ExEmbed matches the shape's object id; otherwise these
            // fields stay unset.
            if (shape instanceof OLEShape) {
                OLEShape ole = (OLEShape) shape;
                org.apache.poi.hslf.usermodel.SlideShow ss = sheet.g();
                ExEmbed exEmbed = a(document, ole);
                if (exEmbed != null) {
                    // persistId is both the key of the stream read into _data and the value kept
                    // as _chartId.
                    int persistId = exEmbed.oleObjAtom.l();
                    InputStream is = ss.w.get(persistId);
                    ole._chartId = persistId;

                    // A failed read leaves _data unset, but the remaining object fields below are
                    // still copied.
                    try {
                        byte[] buf = PptWriter.readStream(is);
                        ole._data = buf;
                    } catch (IOException e) {
                        new StringBuilder("Can not convert to byte array: ").append(e);
                    }
                    ole.drawAspect = exEmbed.oleObjAtom.h();
                    ole.type = exEmbed.oleObjAtom.i();
                    ole.subType = exEmbed.oleObjAtom.k();
                    ole.flags = exEmbed.oleObjAtom.m();

                    // Each name stays null when its record is absent from the ExEmbed.
                    ole.menuName = exEmbed.menuName == null ? null : org.apache.poi.util.TextBytes.getFromUnicodeLE(exEmbed.menuName._text);
                    ole.clipboardName = exEmbed.clipboardName == null ? null
                            : org.apache.poi.util.TextBytes.getFromUnicodeLE(exEmbed.clipboardName._text);
                    ole.progId = exEmbed.progId == null ? null : org.apache.poi.util.TextBytes.getFromUnicodeLE(exEmbed.progId._text);
                }
            }

            // Every non-group shape gets a hyperlink field, null when its client data holds no
            // InteractiveInfo.
            shape._hyperlink = a(spContainer, document.exObjList);
        }

        if (shape != null) {
            // (short) 0xF00A is -4086, the same record the property step reads flags from. Id 0,
            // or no sp record, means the shape is not registered, while _originalShapeID is still
            // set from the record's other id field, or 0 without a record.
            EscherSpRecord sp = (EscherSpRecord) spContainer.b((short) 0xF00A);
            int shapeId = sp == null ? 0 : sp.field_1_shapeId;
            if (shapeId != 0) {
                a.put(shapeId, shape);
            }

            shape._originalShapeID = sp == null ? 0 : sp._original_field_1_shapeId;
        }

        return shape;
    }

    /**
     * Builds an invisible placeholder cell for a grid slot covered by a spanning cell; the merge
     * loop skips it because _visible is false, and the two flags tell whether it continues the
     * span sideways, downward or both.
     */
    private static TableCell a(boolean isHorizontalMerge, boolean isVerticalMerge, Sheet sh, ShapeGroup anchor, PPTXTable table) {
        TableCell cell = new TableCell(table);
        cell.b(sh);
        cell._vMerge = isVerticalMerge;
        cell._hMerge = isHorizontalMerge;
        cell._parent = anchor;
        cell._visible = false;
        return cell;
    }

    /**
     * Turns a border shape into LineProperties: hasLine is -1 when no shape was found or
     * shape.aa() returns false, otherwise 1 with color resolved against the shape's sheet, width
     * from af() and dash style from ad().
     */
    private static LineProperties a(Shape shape) {
        LineProperties properties = new LineProperties();
        if (shape == null || !shape.aa()) {
            properties.hasLine = -1;
        } else {
            Sheet sh = shape.getSheet();
            Color lineColor = shape.ab().a(sh);
            properties.color = new PPTXRGBColor(lineColor);
            properties.hasLine = 1;
            properties.lineWidthEmu = shape.af();
            properties.lineDashStyle = shape.ad();
        }
        return properties;
    }

    /**
     * Assigns six borders to a cell. Each slot is looked up with Collections.binarySearch, which
     * calls compare(element, key), so the list element is the left argument and the cell the right
     * one: a vertical line matches when it shares the cell's edge and its vertical span covers the
     * cell's. A negative search result yields LineProperties with hasLine -1.
     */
    private static void a(TableCell cell, List<Shape> aHorizontalLines, List<Shape> aVerticalLines, List<Shape> aTopCorners, List<Shape> aBottomCorners) {
        // The comparators are created once and kept in static fields, so every later table reuses
        // the same instances.
        if (b_3 == null) {
            b_3 = new Comparator() {
                @Override
                public final int compare(Object obj1, Object obj2) {
                    final Shape lhs = (Shape) obj1;
                    final Shape rhs = (Shape) obj2;

                    final RectF lLeftBounds = ShapeBounds.Normalizer.normalize(lhs.getAnchorInMasterUnits());
                    final RectF rLeftBounds = ShapeBounds.Normalizer.normalize(rhs.getAnchorInMasterUnits());
                    if (Float.compare(lLeftBounds.left, rLeftBounds.left) != 0) {
                        return Float.compare(lLeftBounds.left, rLeftBounds.left);
                    }
                    // Example: a line with left 100, top 0, bottom 200 and a cell with left 100,
                    // top 50, bottom 120 compare as 0, a match; a cell from 150 to 250 overlaps
                    // but is not covered, so it is ordered by its top instead.
                    if (rLeftBounds.top >= lLeftBounds.top && rLeftBounds.bottom <= lLeftBounds.bottom) {
                        return 0;
                    }
                    return Float.compare(lLeftBounds.top, rLeftBounds.top);
                }
            };
        }
        if (c == null) {
            c = new Comparator() {
                @Override
                public final int compare(Object obj1, Object obj2) {
                    final Shape lhs = (Shape) obj1;
                    final Shape rhs = (Shape) obj2;

                    final RectF lRightBounds = ShapeBounds.Normalizer.normalize(lhs.getAnchorInMasterUnits());
                    final RectF rRightBounds = ShapeBounds.Normalizer.normalize(rhs.getAnchorInMasterUnits());
                    if (Float.compare(lRightBounds.right, rRightBounds.right) != 0) {
                        return Float.compare(lRightBounds.right, rRightBounds.right);
                    }
                    if (rRightBounds.top >= lRightBounds.top && rRightBounds.bottom <= lRightBounds.bottom) {
                        return 0;
                    }
                    return Float.compare(lRightBounds.top, rRightBounds.top);
                }
            };
        }

        if (d_3 == null) {
            d_3 = new Comparator() {
                @Override
                public final int compare(Object obj1, Object obj2) {
                    final Shape lhs = (Shape) obj1;
                    final Shape rhs = (Shape) obj2;

                    final RectF lTopBounds = ShapeBounds.Normalizer.normalize(lhs.getAnchorInMasterUnits());
                    final RectF rTopBounds = ShapeBounds.Normalizer.normalize(rhs.getAnchorInMasterUnits());
                    if (Float.compare(lTopBounds.top, rTopBounds.top) != 0) {
                        return Float.compare(lTopBounds.top, rTopBounds.top);
                    }
                    if (rTopBounds.left >= lTopBounds.left && rTopBounds.right <= lTopBounds.right) {
                        return 0;
                    }
                    return Float.compare(lTopBounds.left, rTopBounds.left);
                }
            };
        }
        if (e == null) {
            e = new Comparator() {
                @Override
                public final int compare(Object obj1, Object obj2) {
                    final Shape lhs = (Shape) obj1;
                    final Shape rhs = (Shape) obj2;

                    final RectF lBottomBounds = ShapeBounds.Normalizer.normalize(lhs.getAnchorInMasterUnits());
                    final RectF rBottomBounds = ShapeBounds.Normalizer.normalize(rhs.getAnchorInMasterUnits());
                    if (Float.compare(lBottomBounds.bottom, rBottomBounds.bottom) != 0) {
                        return Float.compare(lBottomBounds.bottom, rBottomBounds.bottom);
                    }
                    if (rBottomBounds.left >= lBottomBounds.left && rBottomBounds.right <= lBottomBounds.right) {
                        return 0;
                    }
                    return Float.compare(lBottomBounds.left, rBottomBounds.left);
                }
            };
        }

        if (f == null) {
            f = new Comparator() {
                @Override
                public final int compare(Object obj1, Object obj2) {
                    final Shape lhs = (Shape) obj1;
                    final Shape rhs = (Shape) obj2;

                    final RectF lLeftBounds = ShapeBounds.Normalizer.normalize(lhs.getAnchorInMasterUnits());
                    final RectF rLeftBounds = ShapeBounds.Normalizer.normalize(rhs.getAnchorInMasterUnits());
                    if (Float.compare(lLeftBounds.top, rLeftBounds.top) != 0) {
                        return Float.compare(lLeftBounds.top, rLeftBounds.top);
                    }
                    return Float.compare(lLeftBounds.left, rLeftBounds.left);
                }
            };
        }

        // Index 3 is fed from the left-edge search and index 1 from the right-edge search, each
        // refined by the vertical helper to prefer a line spanning the cell exactly.
        int fountIndex = Collections.binarySearch(aVerticalLines, cell, b_3);
        fountIndex = b(aVerticalLines, fountIndex, cell);
        cell.a(3, a(fountIndex >= 0 ? aVerticalLines.get(fountIndex) : null), true);
        fountIndex = Collections.binarySearch(aVerticalLines, cell, c);
        fountIndex = b(aVerticalLines, fountIndex, cell);
        cell.a(1, a(fountIndex >= 0 ? aVerticalLines.get(fountIndex) : null), true);
        // Index 0 takes the top-edge match and index 2 the bottom-edge match, refined by the
        // horizontal helper.
        fountIndex = Collections.binarySearch(aHorizontalLines, cell, d_3);
        fountIndex = a(aHorizontalLines, fountIndex, cell);
        cell.a(0, a(fountIndex >= 0 ? aHorizontalLines.get(fountIndex) : null), true);
        fountIndex = Collections.binarySearch(aHorizontalLines, cell, e);
        fountIndex = a(aHorizontalLines, fountIndex, cell);
        cell.a(2, a(fountIndex >= 0 ? aHorizontalLines.get(fountIndex) : null), true);
        // Indexes 4 and 5 come from the two corner lists, matched by exact top and left through f
        // and not refined.
        fountIndex = Collections.binarySearch(aTopCorners, cell, f);
        cell.a(4, a(fountIndex >= 0 ? aTopCorners.get(fountIndex) : null), true);
        fountIndex = Collections.binarySearch(aBottomCorners, cell, f);
        cell.a(5, a(fountIndex >= 0 ? aBottomCorners.get(fountIndex) : null), true);
    }

    // Looks along the same row of horizontal lines for a line that spans the cell exactly
    private static int a(List<Shape> aHorizontalLines, int fountIndex, TableCell cell) {
        // Returns the input unchanged for a miss. From a hit it walks outward, lower indexes
        // first, only through lines with the hit's top, and returns the first whose left and right
        // equal the cell's exactly and which either replaces a hit of different width or has a
        // larger ae() than the hit; otherwise the hit stands.
        if (fountIndex < 0) {
            return fountIndex;
        }
        boolean fixedExactWidth = true;

        final RectF curRect = ShapeBounds.Normalizer.normalize(cell.getAnchorInMasterUnits());
        final RectF fountRect = ShapeBounds.Normalizer.normalize(aHorizontalLines.get(fountIndex).getAnchorInMasterUnits());

        // Example: the hit spans 0 to 300 and the cell 100 to 200, so widths differ and any
        // neighbour at the same top spanning exactly 100 to 200 is taken; when widths match, a
        // neighbour must also have a larger ae().
        if (curRect.width() != fountRect.width()) {
            fixedExactWidth = false;
        }

        float width = aHorizontalLines.get(fountIndex).ae();
        Float cellLeft = ShapeBounds.Normalizer.normalize(cell.getAnchorInMasterUnits()).left;
        Float cellRight = ShapeBounds.Normalizer.normalize(cell.getAnchorInMasterUnits()).right;
        Float lineTop = ShapeBounds.Normalizer.normalize(aHorizontalLines.get(fountIndex).getAnchorInMasterUnits()).top;
        // Relies on the list being sorted by top, so lines of one row are adjacent and the scan
        // can stop at the first different top.
        for (int i = fountIndex - 1; i >= 0; i--) {
            RectF lineRect = ShapeBounds.Normalizer.normalize(aHorizontalLines.get(i).getAnchorInMasterUnits());
            if (lineRect.top != lineTop.floatValue()) {
                break;
            } else if (cellLeft.floatValue() == lineRect.left && cellRight.floatValue() == lineRect.right) {
                if (!fixedExactWidth || width < aHorizontalLines.get(i).ae()) {
                    return i;
                }
            }
        }
        for (int i = fountIndex + 1; i < aHorizontalLines.size(); i++) {
            RectF lineRect = ShapeBounds.Normalizer.normalize(aHorizontalLines.get(i).getAnchorInMasterUnits());
            if (lineRect.top != lineTop.floatValue()) {
                break;
            } else if (cellLeft.floatValue() == lineRect.left && cellRight.floatValue() == lineRect.right) {
                if (!fixedExactWidth || width < aHorizontalLines.get(i).ae()) {
                    return i;
                }
            }
        }
        return fountIndex;
    }

    // Looks along the same column of vertical lines for a line that spans the cell exactly
    private static int b(List<Shape> aVerticalLines, int fountIndex, TableCell cell) {
        // Same walk as the horizontal helper with axes swapped: neighbours must share the hit's
        // left edge, and a candidate must have the cell's exact top and bottom.
        if (fountIndex < 0) {
            return fountIndex;
        }
        boolean fixedExactHeight = true;
        final RectF curRect = ShapeBounds.Normalizer.normalize(cell.getAnchorInMasterUnits());
        final RectF fountRect = ShapeBounds.Normalizer.normalize(aVerticalLines.get(fountIndex).getAnchorInMasterUnits());

        // Example: the hit spans 0 to 400 and the cell 100 to 200, so heights differ and a
        // neighbour on the same x spanning exactly 100 to 200 replaces it.
        if (curRect.height() != fountRect.height()) {
            fixedExactHeight = false;
        }

        float width = aVerticalLines.get(fountIndex).ae();
        Float cellTop = ShapeBounds.Normalizer.normalize(cell.getAnchorInMasterUnits()).top;
        Float cellBottom = ShapeBounds.Normalizer.normalize(cell.getAnchorInMasterUnits()).bottom;
        Float lineLeft = ShapeBounds.Normalizer.normalize(aVerticalLines.get(fountIndex).getAnchorInMasterUnits()).left;
        for (int i = fountIndex - 1; i >= 0; i--) {
            RectF lineRect = ShapeBounds.Normalizer.normalize(aVerticalLines.get(i).getAnchorInMasterUnits());
            if (lineRect.left != lineLeft.floatValue()) {
                break;
            } else if (cellTop.floatValue() == lineRect.top && cellBottom.floatValue() == lineRect.bottom) {
                if (!fixedExactHeight || width < aVerticalLines.get(i).ae()) {
                    return i;
                }
            }
        }
        for (int i = fountIndex + 1; i < aVerticalLines.size(); i++) {
            RectF lineRect = ShapeBounds.Normalizer.normalize(aVerticalLines.get(i).getAnchorInMasterUnits());
            if (lineRect.left != lineLeft.floatValue()) {
                break;
            } else if (cellTop.floatValue() == lineRect.top && cellBottom.floatValue() == lineRect.bottom) {
                if (!fixedExactHeight || width < aVerticalLines.get(i).ae()) {
                    return i;
                }
            }
        }
        return fountIndex;
    }

    /**
     * Rebuilds a table from a group's children. Line-like children become border pieces, every
     * other child must be a TextShape and becomes a cell; cells are placed on a grid of distinct
     * edges, spans get placeholder cells, and row heights and column widths follow from the grid
     * spacing.
     */
    private static PPTXTable a(ShapeGroup trg, Sheet sh, ShapeGroup parent) {
        List<Shape> allShapes = trg._shapes;

        List<Shape> aCurCells = new ArrayList<>();

        List<Shape> aVerticalLines = new ArrayList<>();

        List<Shape> aHorizontalLines = new ArrayList<>();

        List<Shape> aTopCorners = new ArrayList<>();

        List<Shape> aBottomCorners = new ArrayList<>();

        PPTXTable table = new PPTXTable();

        for (Shape shape : allShapes) {
            RectF chAnchor = ShapeBounds.Normalizer.normalize(shape.getAnchorInMasterUnits());

            // A child counts as a border piece when its anchor is empty or its type is 20; all
            // other children are cast to TextShape, so any other kind throws ClassCastException.
            if (chAnchor.isEmpty() || shape.getShapeType() == 20) {
                // Type 20 with a real area is a corner piece: unflipped goes to the bottom list,
                // vertically flipped to the top list. Empty anchors split by orientation: e.g.
                // left 0, top 100, right 300, bottom 100 has zero height and is horizontal;
                // otherwise the piece is vertical.
                if (!chAnchor.isEmpty()) {
                    if (!shape.getFlipVertical()) {
                        aBottomCorners.add(shape);
                    } else {
                        aTopCorners.add(shape);
                    }
                } else if (chAnchor.height() == 0) {
                    aHorizontalLines.add(shape);
                } else {
                    aVerticalLines.add(shape);
                }
                continue;
            }

            TextShape stringShape = (TextShape) shape;

            // Each cell wraps its text shape and points back to the table being built.
            TableCell cell = new TableCell(stringShape);
            cell._table = table;
            aCurCells.add(cell);
        }
        Comparator<Shape> leftSorter = new Comparator<Shape>() {

            @Override
            public final int compare(Shape obj1, Shape obj2) {
                final Shape lhs = (Shape) obj1;
                final Shape rhs = (Shape) obj2;

                final RectF lLeftBounds = ShapeBounds.Normalizer.normalize(lhs.getAnchorInMasterUnits());
                final RectF rLeftBounds = ShapeBounds.Normalizer.normalize(rhs.getAnchorInMasterUnits());

                int res = Float.compare(lLeftBounds.left, rLeftBounds.left);

                return res;
            }
        };

        Comparator<Shape> topSorter = new Comparator<Shape>() {

            @Override
            public final int compare(Shape obj1, Shape obj2) {
                final Shape lhs = (Shape) obj1;
                final Shape rhs = (Shape) obj2;

                final RectF lLeftBounds = ShapeBounds.Normalizer.normalize(lhs.getAnchorInMasterUnits());
                final RectF rLeftBounds = ShapeBounds.Normalizer.normalize(rhs.getAnchorInMasterUnits());
                int res = Float.compare(lLeftBounds.top, rLeftBounds.top);
                return res;
            }
        };

        // Collections.sort is stable, so sorting by left and then by top leaves cells in row order
        // with each row left to right; the corner lists get the same order.
        Collections.sort(aCurCells, leftSorter);
        Collections.sort(aCurCells, topSorter);

        Collections.sort(aBottomCorners, leftSorter);
        Collections.sort(aBottomCorners, topSorter);

        Collections.sort(aTopCorners, leftSorter);
        Collections.sort(aTopCorners, topSorter);

        // Horizontal lines order by top, then left, then width, so lines of one row sit together
        // for the neighbour walk; vertical lines below use left, top and height the same way.
        Collections.sort(aHorizontalLines, new Comparator<Shape>() {

            @Override
            public final int compare(Shape obj1, Shape obj2) {
                final Shape lhs = (Shape) obj1;
                final Shape rhs = (Shape) obj2;

                final RectF lLeftBounds = ShapeBounds.Normalizer.normalize(lhs.getAnchorInMasterUnits());
                final RectF rLeftBounds = ShapeBounds.Normalizer.normalize(rhs.getAnchorInMasterUnits());
                int res = Float.compare(lLeftBounds.top, rLeftBounds.top);

                if (res == 0) {
                    res = Float.compare(lLeftBounds.left, rLeftBounds.left);
                    if (res == 0) {
                        res = Float.compare(lLeftBounds.width(), rLeftBounds.width());
                    }
                }

                return res;
            }
        });

        Collections.sort(aVerticalLines, new Comparator<Shape>() {

            @Override
            public final int compare(Shape obj1, Shape obj2) {
                final Shape lhs = (Shape) obj1;
                final Shape rhs = (Shape) obj2;

                final RectF lLeftBounds = ShapeBounds.Normalizer.normalize(lhs.getAnchorInMasterUnits());
                final RectF rLeftBounds = ShapeBounds.Normalizer.normalize(rhs.getAnchorInMasterUnits());

                int res = Float.compare(lLeftBounds.left, rLeftBounds.left);
                if (res == 0) {
                    res = Float.compare(lLeftBounds.top, rLeftBounds.top);

                    if (res == 0) {
                        res = Float.compare(lLeftBounds.height(), rLeftBounds.height());
                    }
                }

                return res;
            }
        });

        SortedSet<Float> mTableAnchor_left_right = new TreeSet<>();
        SortedSet<Float> mTableAnchor_Top_Bottom = new TreeSet<>();

        for (Shape shape : aCurCells) {
            mTableAnchor_left_right.add(ShapeBounds.Normalizer.normalize(shape.getAnchorInMasterUnits()).right);
            mTableAnchor_left_right.add(ShapeBounds.Normalizer.normalize(shape.getAnchorInMasterUnits()).left);
            mTableAnchor_Top_Bottom.add(ShapeBounds.Normalizer.normalize(shape.getAnchorInMasterUnits()).top);
            mTableAnchor_Top_Bottom.add(ShapeBounds.Normalizer.normalize(shape.getAnchorInMasterUnits()).bottom);
        }

        // the distinct cell edges form the column and row grid lines
        List<Float> mTableLineX = new ArrayList<>(mTableAnchor_left_right);
        List<Float> mTableLineY = new ArrayList<>(mTableAnchor_Top_Bottom);

        // One slot per gap between grid lines. At least one cell is needed: with none, both sizes
        // are -1 and the allocation throws NegativeArraySizeException.
        TableCell[][] cells = new TableCell[mTableLineY.size() - 1][mTableLineX.size() - 1];

        // place each cell at the grid position of its top left corner
        int cellIdx = 0;
        for (int row = 0; row < cells.length; row++) {
            for (int col = 0; col < cells[row].length; col++) {
                if (cellIdx < aCurCells.size()) {
                    TableCell cell = (TableCell) aCurCells.get(cellIdx);
                    if (mTableLineX.get(col).floatValue() == ShapeBounds.Normalizer.normalize(cell.getAnchorInMasterUnits()).left
                            && mTableLineY.get(row).floatValue() == ShapeBounds.Normalizer.normalize(cell.getAnchorInMasterUnits()).top) {
                        cells[row][col] = cell;
                        cell.g(false);
                        // Borders are computed as soon as a cell is placed, from the sorted line
                        // and corner lists.
                        a(cell, aHorizontalLines, aVerticalLines, aBottomCorners, aTopCorners);
                        cellIdx++;
                    }
                } else {
                    cells[row][col] = null;
                }
            }
        }

        // cells spanning several grid lines get merged placeholder cells
        for (int row = 0; row < mTableLineY.size() - 1; row++) {
            for (int col = 0; col < mTableLineX.size() - 1; col++) {
                // Only placed, visible cells are expanded; placeholders created here are
                // invisible, so they never spawn further placeholders.
                if (cells[row][col] != null && cells[row][col]._visible) {
                    int nextCol = col + 1;
                    Float cur_left_right = mTableLineX.get(nextCol);
                    int nextRow = row + 1;
                    Float cur_top_bottom = mTableLineY.get(nextRow);
                    Shape ci = cells[row][col];
                    if (ShapeBounds.Normalizer.normalize(ci.getAnchorInMasterUnits()).right > cur_left_right
                            && ShapeBounds.Normalizer.normalize(ci.getAnchorInMasterUnits()).bottom == cur_top_bottom.floatValue()) {
                        for (int newCellShift = 0; ShapeBounds.Normalizer.normalize(ci.getAnchorInMasterUnits()).right
                                > mTableLineX.get(col + newCellShift + 1); newCellShift++) {
                            cells[row][nextCol + newCellShift] = a(true, false, sh, parent, table);
                        }
                    } else if (ShapeBounds.Normalizer.normalize(ci.getAnchorInMasterUnits()).bottom > cur_top_bottom
                            && ShapeBounds.Normalizer.normalize(ci.getAnchorInMasterUnits()).right == cur_left_right.floatValue()) {
                        // Taller than one row and ending on the next column line: vertical
                        // placeholders fill the column in the same way.
                        for (int newCellShift = 0; ShapeBounds.Normalizer.normalize(ci.getAnchorInMasterUnits()).bottom
                                > mTableLineY.get(row + newCellShift + 1); newCellShift++) {
                            cells[nextRow + newCellShift][col] = a(false, true, sh, parent, table);
                        }
                    } else if (ShapeBounds.Normalizer.normalize(ci.getAnchorInMasterUnits()).right > cur_left_right
                            && ShapeBounds.Normalizer.normalize(ci.getAnchorInMasterUnits()).bottom > cur_top_bottom) {
                        // Spanning both ways: the first row gets horizontal placeholders, the
                        // first column vertical ones, and the block between them cells flagged
                        // both ways. endCol and endRow end on the first line at or past the cell's
                        // right and bottom edges, which bounds that inner block.
                        int width_idx = 0;
                        int endCol;
                        while (true) {
                            float right = ShapeBounds.Normalizer.normalize(ci.getAnchorInMasterUnits()).right;
                            endCol = col + width_idx + 1;
                            if (!(right > mTableLineX.get(endCol))) {
                                break;
                            }
                            cells[row][endCol] = a(true, false, sh, parent, table);
                            width_idx++;
                        }
                        int heigh_idx = 0;
                        int endRow;
                        while (true) {
                            float bottom = ShapeBounds.Normalizer.normalize(ci.getAnchorInMasterUnits()).bottom;
                            endRow = row + heigh_idx + 1;
                            if (!(bottom > mTableLineY.get(endRow))) {
                                break;
                            }
                            cells[endRow][col] = a(false, true, sh, parent, table);
                            heigh_idx++;
                        }
                        for (; nextRow < endRow; nextRow++) {
                            for (int lch = nextCol; lch < endCol; lch++) {
                                cells[nextRow][lch] = a(true, true, sh, parent, table);
                            }
                        }
                    }
                }
            }
        }

        // Rows are added in grid order with one entry per slot; a slot that got neither a cell nor
        // a placeholder is added as null.
        for (TableCell[] line : cells) {
            table.addRow();
            for (TableCell l : line) {
                table.addCell(l);
            }
        }

        List<Float> aRowHeights = new ArrayList<>();
        List<Float> aColumnWidths = new ArrayList<>();

        // Each size is the gap between neighbouring grid lines times 576/72, which is 8: lines at
        // 0 and 50 give 400.
        for (int i = 1; i < mTableLineY.size(); ++i) {
            aRowHeights.add(Float.valueOf((mTableLineY.get(i).floatValue() - mTableLineY.get(i - 1).floatValue())
                    * 576.0F / 72.0F));
        }

        table._rowHeights = aRowHeights;

        for (int i = 1; i < mTableLineX.size(); ++i) {
            aColumnWidths.add(Float.valueOf((mTableLineX.get(i).floatValue() - mTableLineX.get(i - 1).floatValue())
                    * 576.0F / 72.0F));
        }

        table._columnWidths = aColumnWidths;

        return table;
    }

    /**
     * Builds an AudioShape from the media entry whose media atom id equals the shape's OE shape
     * id: an embedded wave sets _soundDataId from the first four bytes of its wave atom, a linked
     * wave sets _wavLink from its path. The first matching entry with its atom or path ends the
     * scan; with no match the shape stays without sound data.
     */
    private static Shape a(EscherContainerRecord spContainer, Document document, ShapeGroup parent) {
        AudioShape mci = new AudioShape(parent);

        int oleShapeId = a(spContainer);

        ExObjList exObjList = document.exObjList;
        // Without an external object list no audio can be found, so a Picture with id -1 is
        // returned and the animation data below is skipped.
        if (exObjList == null) {
            return new Picture(-1, parent);
        }

        Record[] ch = exObjList.getChildRecords();
        for (Record sh : ch) {
            if (sh instanceof ExWAVAudioEmbedded) {
                ExWAVAudioEmbedded wav = (ExWAVAudioEmbedded) sh;
                if (wav._mediaAtom != null && wav._mediaAtom.h() == oleShapeId) {
                    ExWAVAudioEmbeddedAtom atom = wav._waveAtom;
                    if (atom != null) {
                        mci._soundDataId = (int) LittleEndian.d(atom._recdata, 0, 4);
                        break;
                    }
                }
            } else if (sh instanceof ExWAVAudioLink) {
                ExWAVAudioLink wav = (ExWAVAudioLink) sh;
                if (wav._mediaAtom != null && wav._mediaAtom.h() == oleShapeId) {
                    CString str = wav._pathAtom;
                    if (str != null) {
                        mci._wavLink = org.apache.poi.util.TextBytes.getFromUnicodeLE(str._text);
                        break;
                    }
                }
            }
        }

        // Animation settings come from the client data: _mask from aV_(), and
        // _shouldPlayAcrossSlides is true when h() of the animation atom returns 999.
        EscherContainerRecord containerRecord = (EscherContainerRecord) spContainer.b((short) -4079);
        if (containerRecord != null) {
            AnimationInfo ainfo = (AnimationInfo) a(containerRecord, RecordTypes.AnimationInfo.typeID);
            if (ainfo != null) {
                mci._mask = ainfo.animationAtom.aV_();
                mci._shouldPlayAcrossSlides = ainfo.animationAtom.h() == 999;
            }
        }

        return mci;
    }

    /**
     * Returns the video container of the first ExMCIMovie whose media atom id equals the shape's
     * OE shape id, or null when the shape has no OE shape id, the document has no external object
     * list, or nothing matches.
     */
    private static ExVideoContainer a(Document document, EscherContainerRecord spContainer) {
        int oleShapeId = a(spContainer);
        if (oleShapeId == -1) {
            return null;
        }

        ExObjList exObjList = document.exObjList;
        if (exObjList == null) {
            return null;
        }

        Record[] ch = exObjList.getChildRecords();
        for (Record aCh : ch) {
            if (aCh instanceof ExMCIMovie) {
                ExMCIMovie mci = (ExMCIMovie) aCh;
                ExVideoContainer ci = mci.exVideo;
                if (ci.mediaAtom.h() == oleShapeId) {
                    return ci;
                }
            }
        }

        return null;
    }

    /**
     * The OE shape id is the value of the first four bytes of the OEShapeAtom's record data; -1
     * signals that the shape has no client data or no such atom.
     */
    private static int a(EscherContainerRecord spContainer) {
        EscherContainerRecord containerRecord = (EscherContainerRecord) spContainer.b((short) -4079);
        if (containerRecord != null) {
            OEShapeAtom shp = (OEShapeAtom) a(containerRecord, RecordTypes.OEShapeAtom.typeID);
            if (shp != null) {
                return (int) LittleEndian.d(shp._recdata, 0, 4);
            }
        }
        return -1;
    }

    /**
     * Matches ExEmbed entries by object id: the value read for id 267, with default 0, is compared
     * with each object atom's j() value and the first equal entry is returned.
     */
    private static ExEmbed a(Document document, OLEShape ole) {
        ExObjList exObjList = document.exObjList;
        if (exObjList == null) {
            return null;
        }

        int shapeId = (Integer) ole.b((short) 267, Integer.valueOf(0));
        for (Record aCh : exObjList.getChildRecords()) {
            if (aCh instanceof ExEmbed) {
                ExEmbed ch = (ExEmbed) aCh;
                if (ch.oleObjAtom.j() == shapeId) {
                    return ch;
                }
            }
        }

        return null;
    }

    /**
     * Parses the container's raw bytes from offset 8 onward, skipping the first eight bytes, and
     * returns the first child record of the wanted type, or null.
     */
    private static Record a(EscherContainerRecord containerRecord, int typeId) {
        Record record = null;
        byte[] b = containerRecord.aR_();
        Record[] cc = Record.findChildRecords(b, 8, b.length - 8);
        for (Record aCc : cc) {
            if (aCc.getRecordType() == typeId) {
                record = aCc;
                break;
            }
        }
        return record;
    }

    /**
     * Builds the text run from one of three sources in this priority: an OutlineTextRefAtom
     * pointing into the slide's list-with-text records, the textbox's own records, or empty text.
     * A TextRulerAtom, when present, then sets margins, indents and tab size.
     */
    private static TextRun a(EscherContainerRecord spContainer, Document document, TextShape shape) {
        Sheet sheet = shape.getSheet();

        BaseRecord tbRecord = spContainer.b((short) -4083);
        EscherTextboxWrapper escherTextbox = tbRecord != null ? new EscherTextboxWrapper((EscherTextboxRecord) tbRecord) : null;

        OutlineTextRefAtom rtda = null;
        TextRulerAtom ruler = null;

        // When the textbox holds several of either atom, the last one seen is kept.
        if (escherTextbox != null) {
            for (BaseRecord ch : escherTextbox.d()) {
                if (ch instanceof OutlineTextRefAtom) {
                    rtda = (OutlineTextRefAtom) ch;
                } else if (ch instanceof TextRulerAtom) {
                    ruler = (TextRulerAtom) ch;
                }
            }
        }

        TextRun run;
        // The outline path needs the sheet to be a Slide: another sheet type throws
        // ClassCastException at the cast below.
        if (rtda != null) {
            // slide numbers start from 1
            List<org.apache.poi.hslf.record.TextRecords> runs = document.getSlideSlideListWithText().slideAtomsSets[((Slide) sheet)._slideNo - 1].c;
            int tiIndex = rtda._index;
            org.apache.poi.hslf.record.TextRecords ti;
            // An index past the slide's text records falls back to empty TextRecords, so the run
            // gets empty text rather than failing.
            if (tiIndex < runs.size()) {
                ti = runs.get(tiIndex);
            } else {
                ti = new org.apache.poi.hslf.record.TextRecords();
            }
            run = new TextRun(shape);
            run._outlineTextRefIndex = tiIndex;
            ExtraParagraphStyleAtom extraParagraphStyleAtom;

            // The extra paragraph style is keyed by sheet number and text type, with 4 used when
            // the records have no header; it stays null when the sheet's g() is null or the
            // document has no style map.
            if (sheet.g() != null) {
                int sheetNo = sheet._sheetNo;
                int runType = ti.a != null ? ti.a.textType : 4;
                if (document._extraParagraphStyles != null) {
                    ExtendedParagraphHeaderAtom key = new ExtendedParagraphHeaderAtom(sheetNo, runType);
                    extraParagraphStyleAtom = document._extraParagraphStyles.get(key);
                } else {
                    extraParagraphStyleAtom = null;
                }
            } else {
                extraParagraphStyleAtom = null;
            }

            a(run, ti, null, extraParagraphStyleAtom, document.exObjList);
        } else if (escherTextbox != null) {
            // Textbox path: span lengths and levels come from the base text prop atom, and the
            // ruler is fetched again by record type. A shape without client data passes null to
            // the path helper, which yields a null extra style.
            BaseTextPropAtom bpAtom = (BaseTextPropAtom) escherTextbox.c(BaseTextPropAtom.a);
            ruler = (TextRulerAtom) escherTextbox.c((short) RecordTypes.TextRulerAtom.typeID);
            run = new TextRun(shape);

            ExtraParagraphStyleAtom extraStyleAtom = (ExtraParagraphStyleAtom) a(
                    (BaseRecord) (EscherContainerRecord) spContainer.b((short) -4079),
                    (short) RecordTypes.ExtraParagraphStyleAtom.typeID);
            a(run, escherTextbox._ths, bpAtom, extraStyleAtom, document.exObjList);
        } else {
            // No textbox and no outline reference: the run gets empty TextRecords, so empty text
            // with default properties.
            run = new TextRun(shape);
            a(run, new org.apache.poi.hslf.record.TextRecords(), null, null, document.exObjList);
        }

        // Ruler values per level, -1 meaning unset, for five levels, so both arrays must hold at
        // least five entries. With a margin the indent is stored relative to it: margin 288 and
        // indent 576 give 288; margin 576 without indent gives 2*288-576 = 0 on level 2. Without a
        // margin, margin 0 and the raw indent are stored.
        if (ruler != null) {
            final int[] mLeftMarginArr = ruler._leftMargins;
            final int[] mIndentArr = ruler._indents;
            for (int i = 0; i < 5; ++i) {
                final int mLeftMargin = mLeftMarginArr[i];
                final int mIndent = mIndentArr[i];

                boolean hasLeftMargin = mLeftMargin != -1;
                boolean hasIndent = mIndent != -1;

                if (hasLeftMargin || hasIndent) {

                    if (hasLeftMargin) {
                        final int indent = hasIndent ? (mIndent - mLeftMargin) : (i * 288 - mLeftMargin);
                        run.d(i, mLeftMargin);
                        run.e(i, indent);
                    } else {
                        run.d(i, 0);
                        run.e(i, mIndent);
                    }
                }
            }

            int defaultTabSize = ruler._defaultTabSize;

            // A non-zero default tab size is copied to every rich run as property 14, after the
            // runs exist.
            if (defaultTabSize != 0) {
                for (RichTextRun r : run._rtRuns) {
                    r.a(14, Integer.valueOf(defaultTabSize));
                }
            }
        }

        return run;
    }

    /**
     * Scans the shape's children with aU_() of -4079, parsing only containers and client data
     * records, and returns a hyperlink for the first InteractiveInfo found; a
     * TxInteractiveInfoAtom is paired with it only when it follows immediately.
     */
    private static Hyperlink a(EscherContainerRecord spContainer, ExObjList exObjList) {
        for (BaseRecord ch : spContainer.d()) {
            if (ch.aU_() == -4079) {
                Record[] records = null;
                if (ch instanceof EscherContainerRecord || ch instanceof EscherClientDataRecord) {
                    byte[] data = ch.aR_();
                    records = Record.findChildRecords(data, 8, data.length - 8);
                }

                if (records != null) {
                    for (int i = 0; i < records.length; i++) {
                        // the first InteractiveInfo record, optionally followed by its text range
                        if (records[i] instanceof InteractiveInfo) {
                            InteractiveInfo hldr = (InteractiveInfo) records[i];
                            TxInteractiveInfoAtom txinfo = null;
                            if (i + 1 < records.length && records[i + 1] instanceof TxInteractiveInfoAtom) {
                                txinfo = (TxInteractiveInfoAtom) records[i + 1];
                            }
                            return a(hldr, txinfo, exObjList);
                        }
                    }
                }
            }
        }

        return null;
    }

    /**
     * Builds one hyperlink per hyperlink entry of the text records, dropping entries that resolve
     * to null; the result is an empty array when there are none.
     */
    private static Hyperlink[] a(org.apache.poi.hslf.record.TextRecords ti, ExObjList exObjList) {
        List<Hyperlink> tiLinks = new ArrayList<>();
        for (org.apache.poi.hslf.record.TextHyperlinkRecords link : ti.g) {
            Hyperlink hyperlink = a(link.a, link.b, exObjList);
            if (hyperlink != null) {
                tiLinks.add(hyperlink);
            }
        }
        return tiLinks.toArray(new Hyperlink[tiLinks.size()]);
    }

    /**
     * Decodes an InteractiveInfoAtom's bytes: bit 0 of byte 11 sets _highlightClick, bytes 4 to 7
     * hold the hyperlink id, and bytes 8, 10 and 12 decide the type. Without an external object
     * list only the case of byte 12 equal to -1 still yields a hyperlink.
     */
    private static Hyperlink a(InteractiveInfo hldr, TxInteractiveInfoAtom txinfo, ExObjList exObjList) {
        InteractiveInfoAtom info = hldr.infoAtom;

        if (exObjList == null && info._data[12] != -1) {
            return null;
        }

        Hyperlink hyperlink = new Hyperlink();
        hyperlink._highlightClick = (info._data[11] & 0x1) != 0;

        // Byte 12 equal to -1 produces a hyperlink with a(-1) and no lookup, which is why this
        // case also works without an object list.
        if (info._data[12] == -1) {
            hyperlink.a(-1);
            return hyperlink;
        }

        int hyperlinkId = (int) LittleEndian.d(info._data, 4, 4);

        // Title and address stay null when no ExHyperlink has that id or its name records are
        // absent.
        ExHyperlink exHyperlink = exObjList.c(hyperlinkId);
        if (exHyperlink != null) {
            hyperlink._title = exHyperlink.friendlyName == null ? null
                    : org.apache.poi.util.TextBytes.getFromUnicodeLE(exHyperlink.friendlyName._text);
            hyperlink._address = exHyperlink.address == null ? null
                    : org.apache.poi.util.TextBytes.getFromUnicodeLE(exHyperlink.address._text);
        }

        // Action byte 4 copies byte 12 as the type; action 3 maps byte 10 values 1, 2, 3, 4 and 6
        // to 0, 1, 2, 3 and 50, and any other value keeps the default type.
        if (info._data[8] == 4) {
            hyperlink._type = info._data[12];
        } else if (info._data[8] == 3) {
            switch (info._data[10]) {
                case 1:
                    hyperlink._type = 0;
                    break;
                case 2:
                    hyperlink._type = 1;
                    break;
                case 3:
                    hyperlink._type = 2;
                    break;
                case 4:
                    hyperlink._type = 3;
                    break;
                case 6:
                    hyperlink._type = 50;
                    break;
                default:
                    break;
            }
        }

        // With a text range atom, bytes 0 to 3 give the start and bytes 4 to 7 the end index
        // within the text.
        if (txinfo != null) {
            hyperlink._startIndex = (int) LittleEndian.d(txinfo._data, 0, 4);
            hyperlink._endIndex = (int) LittleEndian.d(txinfo._data, 4, 4);
        }

        return hyperlink;
    }

    /**
     * Fills a run from text records: text and run type (4 when there is no header), then rich runs
     * from the style atom if present, else from base text prop spans, else one unstyled run, and
     * finally meta characters and hyperlinks.
     */
    private static void a(TextRun run, org.apache.poi.hslf.record.TextRecords ti, BaseTextPropAtom bpAtom, ExtraParagraphStyleAtom extraParagraphStyleAtom, ExObjList exObjList) {
        String str;
        if (ti.b != null) {
            str = ti.b.h();
        } else {
            str = "";
        }

        run._runType = ti.a != null ? ti.a.textType : 4;

        List<TextProps> paragraphProps = null;
        List<TextProps> characterProps = null;

        // The style atom gets the text length through c(...) before its paragraph and character
        // styles are converted.
        if (ti.c != null) {
            ti.c.c(str.length());
            paragraphProps = TextPropsConverter.a(ti.c.paragraphStyles);
            characterProps = TextPropsConverter.b(ti.c.charStyles);
            a(run, paragraphProps, characterProps, str, ti, extraParagraphStyleAtom);
        } else if (bpAtom != null) {
            paragraphProps = new ArrayList<>();
            characterProps = new ArrayList<>();
            int[] paragraphLengths = bpAtom._spanLengths;
            short[] paragraphLevels = bpAtom._spanLevels;
            // Each base span gives one paragraph entry with its length and level and one character
            // entry of the same length with level -1, so both lists cover the text identically.
            for (int i = 0; i < paragraphLengths.length; i++) {
                TextProps p = new TextProps(paragraphLengths[i], paragraphLevels[i]);
                paragraphProps.add(new TextProps(p));
                p = new TextProps(paragraphLengths[i], -1);
                characterProps.add(new PPCharacterProperties(p));
            }
            a(run, paragraphProps, characterProps, str, ti, extraParagraphStyleAtom);
        } else {
            a(run, new ArrayList<TextProps>(), new ArrayList<TextProps>(), str, ti, extraParagraphStyleAtom);
        }

        a(run, ti);
        run._hyperlinks = a(ti, exObjList);
    }

    /**
     * Adds a meta character for each slide number, date-time, generic date and footer atom; other
     * atom types are ignored.
     */
    private static void a(TextRun run, org.apache.poi.hslf.record.TextRecords ti) {
        for (MetaCharAtom atom : ti.d) {
            int id = (int) atom.getRecordType();
            if (id == RecordTypes.SlideNumberMCAtom.typeID) {
                run.a(new MetaChar.SlideNumberMetaChar(atom.h()));
            } else if (id == RecordTypes.DateTimeMCAtom.typeID || id == RecordTypes.RTFDateTimeMCAtom.typeID) {
                // Date-time atoms carry the localized pattern of a default SimpleDateFormat, so
                // the pattern depends on the default locale at parse time.
                String pattern = new SimpleDateFormat().toLocalizedPattern();
                run.a(new MetaChar.DateTimeMetaChar(atom.h(), pattern));
            } else if (id == RecordTypes.GenericDateMCAtom.typeID) {
                run.a(new MetaChar.GenericDateMetaChar(atom.h()));
            } else if (id == RecordTypes.FooterMCAtom.typeID) {
                run.a(new MetaChar.FooterMetaChar(atom.h()));
            }
        }
    }

    /**
     * Splits text into rich runs by overlaying paragraph and character spans. With either list
     * empty, the whole text becomes one run, styled from the first entries only when the style
     * atom had both style lists.
     */
    private static void a(TextRun run, List<TextProps> paragraphProps, List<TextProps> characterProps, String str, org.apache.poi.hslf.record.TextRecords ti, ExtraParagraphStyleAtom extraParagraphStyleAtom) {
        if (paragraphProps.size() == 0 || characterProps.size() == 0) {
            RichTextRun rt = new RichTextRun(run, 0, str.length());
            run.a(str, rt);
            if (ti.c != null && ti.c.paragraphStyles.size() > 0 && ti.c.charStyles.size() > 0) {
                TextProps paragraph = paragraphProps.get(0);
                TextProps character = characterProps.get(0);
                rt.a(paragraph, character);
                if (extraParagraphStyleAtom != null) {
                    rt.c(TextPropsConverter.a(extraParagraphStyleAtom.c(0)));
                }
            }
        } else {
            TextProps localparagraphstyle = null;
            int ppos = 0;
            int cpos = 0;
            int parRest = -1;
            int charRest = -1;
            int nextPos;
            // parRest and charRest hold what is left of the current paragraph and character span,
            // -1 meaning a fresh span. Each step cuts the shorter remainder, advances the cursor
            // of every span it used up, and carries the leftover. Example: paragraph [10],
            // characters [4, 6]: step one cuts 4 and leaves parRest 6, step two cuts 6 and ends
            // both spans.
            for (int spos = 0; spos <= str.length() && ppos < paragraphProps.size() && cpos < characterProps.size(); spos = nextPos) {
                TextProps paragraph = paragraphProps.get(ppos);
                TextProps character = characterProps.get(cpos);
                // Character flags 16 to 19 form a 4-bit index into the extra paragraph styles,
                // flag 16 as bit 0; flags 16 and 18 set give 1 + 4 = 5. The style found applies to
                // every rich run made in this step.
                if (extraParagraphStyleAtom != null) {
                    boolean f0 = a(character.get(Integer.valueOf(16)));
                    boolean f1 = a(character.get(Integer.valueOf(17)));
                    boolean f2 = a(character.get(Integer.valueOf(18)));
                    boolean f3 = a(character.get(Integer.valueOf(19)));
                    boolean[] mask = new boolean[]{f0, f1, f2, f3};
                    int mask_size = 0;
                    for (int flag_it = 0; flag_it < 4; ++flag_it) {
                        mask_size += (mask[flag_it] ? 1 : 0) << flag_it;
                    }

                    localparagraphstyle = TextPropsConverter.a(extraParagraphStyleAtom.c(mask_size));
                }

                int parLen = paragraph._charactersCovered;
                int charLen = character._charactersCovered;
                // Both spans start together only on the first step or right after a step that
                // ended both; equal lengths then consume one of each.
                boolean parRunOver = parRest == -1 && charRest == -1;
                if (parRest == -1) {
                    parRest = parLen;
                }
                if (charRest == -1) {
                    charRest = charLen;
                }
                int partLength;
                int nextParRest;
                if (parLen == charLen && parRunOver) {
                    ppos++;
                    cpos++;
                    partLength = charLen;
                    nextParRest = -1;
                    charRest = -1;
                } else if (parRest >= parLen) {
                    if (charRest < charLen) {
                        if (parRest == charRest) {
                            ppos++;
                            cpos++;
                            partLength = charRest;
                            nextParRest = -1;
                            charRest = -1;
                        } else if (charRest >= parRest) {
                            ppos++;
                            partLength = parRest;
                            charRest -= parRest;
                            nextParRest = -1;
                        } else {
                            cpos++;
                            partLength = charRest;
                            nextParRest = parRest - charRest;
                            charRest = -1;
                        }
                    } else if (parRest < charRest) {
                        ppos++;
                        partLength = parRest;
                        charRest -= parRest;
                        nextParRest = -1;
                    } else {
                        cpos++;
                        partLength = charRest;
                        nextParRest = parRest - charRest;
                        charRest = -1;
                    }
                } else if (parRest == charRest) {
                    ppos++;
                    cpos++;
                    partLength = parRest;
                    nextParRest = -1;
                    charRest = -1;
                } else if (parRest >= charRest) {
                    cpos++;
                    partLength = charRest;
                    nextParRest = parRest - charRest;
                    charRest = -1;
                } else {
                    ppos++;
                    partLength = parRest;
                    charRest -= parRest;
                    nextParRest = -1;
                }
                // nextPos advances by the full length even when the part is cut: a span reaching
                // one past the text end, e.g. length 6 on 5 characters, is cut to 5 for substring,
                // and the next spos of 6 ends the loop.
                nextPos = spos + partLength;
                if (nextPos > str.length()) {
                    partLength--;
                }
                if (partLength < 0) {
                    partLength = 0;
                }
                String part = str.substring(spos, spos + partLength);

                // Script splitting runs only when the character span carries property 15, 12 or
                // 14, the ids the script mapper assigns to scripts 1, 2 and 3.
                if (part.length() > 0 && (character.containsKey(Integer.valueOf(15))
                        || character.containsKey(Integer.valueOf(12)) || character.containsKey(Integer.valueOf(14)))) {
                    // split the part wherever the character script changes
                    char[] chars = part.toCharArray();
                    int charsStart = 0;
                    // Each script change closes the segment before it; e.g. two characters of one
                    // script followed by two of another emit segment 0 to 2 here and 2 to 4 after
                    // the loop.
                    int curScript = CharScriptDetector.getScript(chars[0]);
                    for (int i = 1; i < chars.length; i++) {
                        int newScript = CharScriptDetector.getScript(chars[i]);
                        if (newScript == curScript) {
                            continue;
                        }
                        a(run, localparagraphstyle, paragraph, character, i, charsStart, part, curScript, spos);
                        charsStart = i;
                        curScript = newScript;
                    }
                    // A part of one script stays one run; its font substitution is applied to the
                    // shared character props rather than a copy, so the change stays on that
                    // object for later parts.
                    if (charsStart > 0) {
                        a(run, localparagraphstyle, paragraph, character, chars.length, charsStart, part, curScript, spos);
                    } else {
                        a(curScript, character);
                        a(run, localparagraphstyle, paragraph, character, partLength, 0, part, spos);
                    }
                } else {
                    a(run, localparagraphstyle, paragraph, character, partLength, 0, part, spos);
                }
                parRest = nextParRest;
            }
        }
    }

    /**
     * Emits the segment from charsStart up to the end index length, with a copy of the character
     * props. Coverage is the span's remaining coverage when the segment reaches the end of the
     * part, else the segment length: for a 4-character part fully covered, segments 0 to 2 and 2
     * to 4 both get 2.
     */
    private static void a(
        TextRun run,
        TextProps localparagraphstyle,
        TextProps localparagraph,
        TextProps character,
        int length, int charsStart, String allText,
        int curScript, int offset) {

        String part = allText.substring(charsStart, length);
        TextProps localcharacter = new TextProps(character);
        localcharacter._charactersCovered = (length == allText.length()) ? character._charactersCovered - charsStart : length - charsStart;
        a(curScript, localcharacter);

        a(run, localparagraphstyle, localparagraph, localcharacter, length - charsStart, charsStart, part, offset);
    }

    private static void a(TextRun run, TextProps localparagraphstyle, TextProps localparagraph, TextProps localcharacter, int length, int charsStart, String part, int offset) {
        // The run position is the part's text offset plus its start inside the part; the extra
        // paragraph style, when found, is applied through c(...).
        RichTextRun rt = new RichTextRun(run, offset + charsStart, length, localparagraph, localcharacter);
        if (localparagraphstyle != null) {
            rt.c(localparagraphstyle);
        }
        run.a(part, rt);
    }

    /**
     * Scripts 1, 2 and 3 map to properties 15, 12 and 14; if the props hold that property, its
     * value is added as property 8. Any other script maps to 8 itself and changes nothing.
     */
    private static void a(int script, TextProps character) {
        int propName;
        switch (script) {
            case 1:
                propName = 15;
                break;
            case 2:
                propName = 12;
                break;
            case 3:
                propName = 14;
                break;
            default:
                propName = 8;
                break;
        }
        if (propName != 8) {
            TextProp customFont = character.get(propName);
            if (customFont != null) {
                character.a(new TextProp(8, customFont._value));
            }
        }
    }

    /**
     * A missing prop reads as false; a present prop must hold a Boolean, since the value is cast
     * and unboxed.
     */
    private static boolean a(TextProp prop)
    {
        if(prop == null) return false;
        Boolean isTrue = (Boolean)prop._value;
        return isTrue;
    }

    /**
     * Builds the group's members from index 1 on; only children whose h() is true are treated as
     * containers, built with the group as parent and the group's sheet, and passed to parent.d.
     * Nested groups recurse through the entry builder.
     */
    private static void b(EscherContainerRecord spContainer, Document document, ShapeGroup parent){
        List<BaseRecord> ch = spContainer.d();
        for(int i = 1; i < ch.size(); i++){
            BaseRecord baseChild =  ch.get(i);

            if(baseChild instanceof EscherRecord && ((EscherRecord)baseChild).h()){
                EscherContainerRecord child = (EscherContainerRecord) baseChild;
                Shape shape = a(child, document, parent, parent.getSheet());
                parent.d(shape);
            }
        }
    }

    /**
     * Applies drawing properties in a fixed order: generic opt properties, master link, secondary
     * and tertiary opt properties, anchor, flips, line color, shadow, fill colors, fill type and
     * angle, and last the adjust conversion, which reads the anchor, flips and rotation set before
     * it. Ids skipped by the generic copy are set here instead.
     */
    public static void a(EscherContainerRecord spContainer, Shape shape){
        EscherOptRecord ops = (EscherOptRecord) spContainer.b((short) -4085);
        b(ops, shape);
        // Property 769 names a master shape id; it is looked up only when the sheet has a master
        // sheet, and the result is null when no shape with that id was registered yet.
        int ddID = a(ops, (short) 769, -1);
        if (ddID != -1 && shape.getSheet()._masterSheet != null) {
            shape._masterShape = a.get(ddID);
        }

        b((EscherSecondaryOptRecord) spContainer.b((short) -3807), shape);
        b((EscherTertiaryOptRecord) spContainer.b((short) -3806), shape);

        // The sp record is required here: its flags are read without a null check. Flag value 2
        // selects the child anchor, 0x40 the horizontal flip and 0x80 the vertical flip.
        int flags = ((EscherSpRecord) spContainer.b((short) -4086)).field_2_flags;
        EscherChildAnchorRecord anchor;
        // A child anchor is used only when flag value 2 is set and the record exists; otherwise
        // the client anchor is tried, and a shape with neither gets no anchor from this step.
        if ((flags & 2) != 0 && (anchor = (EscherChildAnchorRecord) spContainer.b((short) -4081)) != null) {
            RectF anchorAnchorRect = new RectF(anchor.field_1_dx1, anchor.field_2_dy1, anchor.field_3_dx2, anchor.field_4_dy2);
            Shape.a(shape, anchorAnchorRect, true);
            shape.e(anchorAnchorRect);
        } else {
            b(spContainer, shape);
        }

        shape.setFlipVertical((flags & 0x80) != 0);
        shape.setFlipHorizontal((flags & 0x40) != 0);

        if (ops != null && shape instanceof SimpleShape) {
            SimpleShape ss = (SimpleShape) shape;
            // Line color: 448 defaults to 0 and its alpha 449 to 65535, which the resolver turns
            // into full opacity. When 448 is absent the color is set through the overload taking
            // the property id.
            EscherSimpleProperty p = (EscherSimpleProperty) ops.b((short) 448);
            int color = p != null ? p.b() : 0;
            int alpha = a(ops, (short) 449, 65535);
            PPColor lineColor = a(color, alpha, ops, shape);
            if (p == null) {
                ss.c((short) 448, lineColor);
            } else {
                ss.c(lineColor);
            }
        }
        a(ops, shape);

        if (ops != null) {
            EscherBoolProperty hidden = (EscherBoolProperty) ops.b((short) 443);

            // Fill colors are set unless property 443 exists and its a() is false. A missing 385
            // becomes 0xFFFFFF and goes through P().c instead of P().a.
            if (hidden == null || hidden.a()) {
                EscherSimpleProperty color1Property = (EscherSimpleProperty) ops.b((short) 385);
                int color = color1Property == null ? 0xFFFFFF : color1Property.b();
                int alpha = a(ops, (short) 386, 65535);

                PPColor fillColor = a(color, alpha, ops, shape);
                if (color1Property == null) {
                    shape.P().c(fillColor);
                } else {
                    shape.P().a(fillColor);
                }
            }

            // A second fill color is set only when 387 is a simple property, with 388 as its
            // alpha.
            EscherProperty color2Property = ops.b((short) 387);
            if (color2Property instanceof EscherSimpleProperty) {
                int color = ((EscherSimpleProperty) color2Property).b();
                int alpha = a(ops, (short) 388, 65535);
                shape.P().b(a(color, alpha, ops, shape));
            }
            EscherSimpleProperty type = (EscherSimpleProperty) ops.b((short) 384);
            // A fill type of 4 is stored on the shape as 7; other values keep what the generic
            // copy stored.
            if (type != null && type.b() == 4) {
                shape.a((short) 384, Integer.valueOf(7));
            }

            EscherSimpleProperty angle = (EscherSimpleProperty) ops.b((short) 395);
            // The angle is the high 16 bits of 395, converted by a(int): 0x005A0000 gives 90 and
            // then (450 - 90) % 360 = 0.
            if (angle != null) {
                shape.a((short) 395, Integer.valueOf(a(angle.b() >> 16)));
            }
        }

        // The adjust conversion must stay last because it reads the anchor and flips set above.
        b(shape);
    }

    /**
     * Shadow color is resolved only for a SimpleShape with an opt record, when ShadowStyle.a
     * accepts property 575 and at least one of properties 517, 518, 521, 522, 523 or 524 is
     * present. Color 513 defaults to 0 and opacity 516 to 0x00FF00, which shifts right 8 to 255,
     * full opacity.
     */
    private static void a(EscherOptRecord ops, Shape shape) {
        if(ops == null) {
            return;
        }

        if(!(shape instanceof SimpleShape)) {
            return;
        }

        boolean fAdjustShape = ShadowStyle.a(a(ops, (short) 575, 0));
        if(!fAdjustShape) {
            return;
        }

        if(!a(ops, (short) 517) &&
                !a(ops, (short) 518) &&
                !a(ops, (short) 521) &&
                !a(ops, (short) 524) &&
                !a(ops, (short) 522) &&
                !a(ops, (short) 523)
                ) {
            return;
        }

        int colorValue = a(ops, (short) 513, 0);
        int colorOpacity = a(ops, (short) 516, 0x00FF00);
        PPColor resolvedColor = a(colorValue, colorOpacity, ops, shape);
        shape.a((short) 513, resolvedColor);

        final short[] mAdjustValuesIds = new short[]{};

        for (int i = 0; i < mAdjustValuesIds.length; i++) {
            short opId = mAdjustValuesIds[i];
            if(a(ops, opId)) {

                int sprm = a(ops, opId, 0);
                byte[] val = new byte[]{
                        (byte) (sprm), (byte) (sprm >> 8), (byte) (sprm >> 16), (byte) (sprm >> 24)};
                int int_part = LittleEndian.b(val, 0);
                short short_part = LittleEndian.a(val, 2);
                float float_part;

                if (short_part >= 0) {
                    float_part = short_part + int_part / 65536.0F;
                } else {
                    // negative values are stored mirrored around -1
                    float_part = -2.0F - short_part + int_part / 65536.0F;
                }

                shape.a(opId, Float.valueOf(float_part));

            }
        }
    }

    /**
     * Copies opt properties onto the shape by id: simple values as Integer, property 442 as
     * Boolean, bool properties flag by flag, arrays 325 and 326 as lists of copied byte arrays,
     * and 407 as gradient stops; other complex properties are dropped.
     */
    private static void b(EscherOptRecord opt, Shape shape){
        if(opt == null) return;
        List<EscherProperty> props = opt.properties;
        for(EscherProperty prop : props){
            short propertyId = prop.e();

            // these are resolved separately
            if (propertyId == 769 || propertyId == 385 || propertyId == 387 || propertyId == 395
                    || propertyId == 448 || propertyId == 449 || propertyId == 513) {
                continue;
            }
            if (prop instanceof EscherSimpleProperty) {
                EscherSimpleProperty p = (EscherSimpleProperty)prop;
                if (prop instanceof EscherBoolProperty) {
                    // a boolean group holds up to 16 flags together with their "used" bits
                    int maskStart = (p.e() & 0xfff0);
                    int maskEnd = p.e() | 0x000f;
                    int val = p.b();
                    // The 16 ids from maskStart to maskEnd share one value: id i reads value bit
                    // maskEnd - i and is stored only when bit maskEnd - i + 16 is set. Example for
                    // id 443 (maskStart 432, maskEnd 447): value 0x00100010 has bits 20 and 4 set,
                    // so 443 is stored as true.
                    for (int i = maskStart; i <= maskEnd; ++i)
                    {
                        int bidx = maskEnd - i;
                        int mask = 1 << bidx;

                        int maskBE = 1 << maskEnd + 16 - i;
                        int boolval = maskBE & val;
                        if (boolval != 0) {
                            shape.a((short)i, Boolean.valueOf((mask & val) != 0));
                        }
                    }
                } else {
                    short propertyID = p.e();
                    if (propertyID == 442)
                    {
                        // Property 442 is stored as a Boolean, any non-zero value meaning true.
                        shape.a(propertyID, Boolean.valueOf(p.b() != 0));
                    }
                    else
                    {
                        shape.a(p.e(), Integer.valueOf(p.b()));
                    }
                }
            } else {
                short complexId = prop.e();
                switch (complexId) {
                    case 325:
                    case 326:
                        org.apache.poi.ddf.EscherArrayProperty comProp = (org.apache.poi.ddf.EscherArrayProperty) prop;
                        List<Object> propVals = new ArrayList<>();
                        // Each element is copied, so later changes to the record do not reach the
                        // shape's list.
                        for (int i = 0; i < comProp.a(); i++) {
                            byte[] pointContainer = comProp.d(i);
                            propVals.add(Arrays.copyOf(pointContainer, pointContainer.length));
                        }
                        shape.a(complexId, propVals);
                        break;
                    case 407:
                        a(shape, prop, opt);
                        break;
                    default:
                        break;
                }
            }
        }
    }

    /**
     * Builds gradient stops from array property 407: each element holds a color read from offset 0
     * and a position read from offset 4 and divided by 65536, so 0x8000 is 0.5. Element data
     * starts 6 bytes into the array bytes, and the element size comes from the array's size field.
     */
    private static void a(Shape shape, EscherProperty prop, EscherOptRecord ops) {
        List<PPColor> colorStops = new ArrayList<>();
        List<Float> offsets = new ArrayList<>();

        org.apache.poi.ddf.EscherArrayProperty pr = (org.apache.poi.ddf.EscherArrayProperty) prop;
        int max = pr.a();
        EscherSimpleProperty c0p = (EscherSimpleProperty) ops.b((short) 386);
        // Stop alpha runs linearly from c1 (388 shifted right 8) at position 0 to c0 (386 shifted
        // right 8) at position 1, clamped to 0..255; e.g. c0 255 and c1 0 at 0.5 give 127. Missing
        // values count as 0xFFFF, which clamps to 255.
        int c1 = 0xFFFF;
        int c0 = c0p != null ? c0p.b() >> 8 : 0xFFFF;
        EscherSimpleProperty c1p = (EscherSimpleProperty) ops.b((short) 388);
        if (c1p != null) {
            c1 = c1p.b() >> 8;
        }

        byte[] mEscherComplexData = new byte[org.apache.poi.ddf.EscherArrayProperty.getActualSizeOfElements(pr.b())];

        for (int i = 0; i < max; i++) {
            int len = mEscherComplexData.length;
            System.arraycopy(pr.c, len * i + 6, mEscherComplexData, 0, mEscherComplexData.length);

            int rgb = LittleEndian.c(mEscherComplexData, 0);
            float offset = LittleEndian.c(mEscherComplexData, 4) / 65536.0F;

            int alpha = (int) ((c0 - c1) * offset) + c1;
            int c_a = alpha > 255 ? 255 : alpha;
            c_a = c_a < 0 ? 0 : c_a;
            // The color's low byte and ColorUtil.red(rgb) trade places in the toColor call before
            // the stop is stored.
            rgb = ColorUtil.toColor(rgb & 0xFF, ColorUtil.green(rgb), ColorUtil.red(rgb), c_a);
            colorStops.add(new PPTRGBColor(rgb));
            offsets.add(Float.valueOf(offset));
        }
        shape.getFill().a(colorStops, offsets);
    }

    /**
     * Converts an angle by (450 - angle) % 360: 90 gives 0 and 0 gives 90; Java's remainder keeps
     * the sign, so 500 gives -50.
     */
    public static int a(int angle)
    {
        return (450 - angle) % 360;
    }

    /**
     * Resolves a color value with opacity into a scheme or RGB color. Flag 0x08000000 means a
     * scheme index, flag 0x10000000 a system color computed below, and anything else is used
     * directly. Alpha is opacity shifted right 8, clamped to 1..255: 65535 gives 255, 0 gives 1.
     */
    private static PPColor a(int opColor, int opacity, EscherOptRecord ops, Shape shape) {
        int c = opColor;
        int c_a = Math.max(1, Math.min(0xFF, opacity >> 8));
        boolean fPaletteClr = (c & 0x08000000) != 0;
        boolean fSystemClr = (c & 0x10000000) != 0;
        if (fPaletteClr) {
            // The scheme index is the value minus the flag, e.g. 0x08000002 gives index 2, keeping
            // the computed alpha.
            return new PPTSchemeColor(c - 0x08000000, c_a);
        } else if (fSystemClr) {
            // System colors pack a brightness in bits 16 to 23, a modification in bits 8 to 11 and
            // option bits in bits 12 to 15, shifted so they test as 0x80, 0x40 and 0x20.
            int brightness = c >> 16 & 0xff;
            int modification = (c & 0xF00) >> 8;
            int customProperties = (c & 0xF000) >> 8;

            // property the base color is taken from, 0 when a fixed color is used
            int valTag = 385;
            int rgb1 = 0xFFFFFF;
            int valDefault;
            // The low byte picks the base: some values give a fixed RGB and no property, others
            // read the base from property 385, 448, 513, 387 or 450; 0xf1 reads 448 when bit value
            // 8 of 511 is set, else 385.
            switch (c & 0xFF) {
                case 0x00:
                case 0x02:
                case 0x0C:
                case 0x10:
                case 0x13:
                    valDefault = 0;
                    rgb1 = 13160660;
                    valTag = 0;
                    break;
                case 0x01:
                case 0x09:
                case 0x0E:
                case 0x0F:
                case 0x12:
                    valDefault = 0;
                    rgb1 = 0;
                    valTag = 0;
                    break;
                case 0x03:
                case 0x06:
                    valDefault = 0;
                    rgb1 = 6956042;
                    valTag = 0;
                    break;
                case 0x08:
                case 0x0A:
                case 0x0B:
                    valDefault = 0;
                    rgb1 = 8421504;
                    valTag = 0;
                    break;
                case 0x0D:
                    valDefault = 0;
                    rgb1 = 14811135;
                    valTag = 0;
                    break;
                case 0xf0:
                case 0xf4:
                case 0xf7:
                case 0xff:
                    valDefault = a(ops, (short) 385, 0xFFFFFF);
                    break;
                case 0xf1:
                    if ((a(ops, (short) 511, 0) & 0x8) != 0) {
                        valDefault = a(ops, (short) 448, 0);
                        valTag = 448;
                    } else {
                        valDefault = a(ops, (short) 385, 0xFFFFFF);
                    }
                    break;
                case 0xf2:
                    valDefault = a(ops, (short) 448, 0);
                    valTag = 448;
                    break;
                case 0xf3:
                    valDefault = a(ops, (short) 513, 0x808080);
                    valTag = 513;
                    break;
                case 0xf5:
                    valDefault = a(ops, (short) 387, 0xFFFFFF);
                    valTag = 387;
                    break;
                case 0xf6:
                    valDefault = a(ops, (short) 450, 0xFFFFFF);
                    valTag = 450;
                    break;
                default:
                    valDefault = 0;
                    valTag = 0;
                    break;
            }
            // A property-based base is resolved with full alpha, unless it is itself a system
            // color, which would recurse again; its outer bytes are then exchanged, e.g.
            // 0xFF112233 becomes 0xFF332211 with alpha and the middle byte kept.
            if (valTag != 0 && (0x10000000 & valDefault) == 0) {
                int argb = a(valDefault, 255, ops, shape).a(shape.getSheet())._argb;
                // swap red and blue
                rgb1 = ~0xff00ff & argb | (argb & 0xff) << 16 | argb >> 16 & 0xff;
            }

            // Option 0x80 turns the base gray with weights 28, 151 and 77, which sum to 256, so a
            // color with all channels 200 stays 200.
            if ((customProperties & 0x80) != 0) {
                int gray = (rgb1 & 0xFF) * 28 + ColorUtil.green(rgb1) * 151 + ColorUtil.red(rgb1) * 77 >> 8;
                rgb1 = ColorUtil.toColor(gray, gray, gray, 0);
            }

            int redComp;
            int greenComp;
            int blueComp;
            // Modifications 1 to 6 scale, lighten, add, subtract, subtract from brightness or
            // threshold each channel. Darken with brightness 128 halves red 200 to 100; lighten
            // gives 100 * 128 + 127 * 255 = 45185, shifted right 8 to 176.
            switch (modification) {
                case 1:
                    // darken
                    redComp = ColorUtil.red(rgb1) * brightness >> 8;
                    greenComp = ColorUtil.green(rgb1) * brightness >> 8;
                    blueComp = brightness * (rgb1 & 0xFF) >> 8;
                    rgb1 = ColorUtil.toColor(redComp, greenComp, blueComp, 0);
                    break;

                case 2: {
                    // lighten
                    int offset = (255 - brightness) * 255;
                    redComp = ColorUtil.red(rgb1) * brightness + offset >> 8;
                    greenComp = ColorUtil.green(rgb1) * brightness + offset >> 8;
                    blueComp = offset + brightness * (rgb1 & 0xFF) >> 8;
                    rgb1 = ColorUtil.toColor(redComp, greenComp, blueComp, 0);
                    break;
                }

                case 3:
                    // add
                    redComp = ColorUtil.red(rgb1) + brightness;
                    greenComp = ColorUtil.green(rgb1) + brightness;
                    blueComp = (rgb1 & 0xFF) + brightness;
                    if (redComp > 255) {
                        redComp = 255;
                    }
                    if (greenComp > 255) {
                        greenComp = 255;
                    }
                    if (blueComp > 255) {
                        blueComp = 255;
                    }
                    rgb1 = ColorUtil.toColor(redComp, greenComp, blueComp, 0);
                    break;

                case 4:
                    // subtract
                    redComp = ColorUtil.red(rgb1) - brightness;
                    greenComp = ColorUtil.green(rgb1) - brightness;
                    blueComp = (rgb1 & 0xFF) - brightness;
                    if (redComp < 0) {
                        redComp = 0;
                    }
                    if (greenComp < 0) {
                        greenComp = 0;
                    }
                    if (blueComp < 0) {
                        blueComp = 0;
                    }
                    rgb1 = ColorUtil.toColor(redComp, greenComp, blueComp, 0);
                    break;

                case 5:
                    // reverse subtract
                    redComp = brightness - ColorUtil.red(rgb1);
                    greenComp = brightness - ColorUtil.green(rgb1);
                    blueComp = brightness - (rgb1 & 0xFF);
                    if (redComp < 0) {
                        redComp = 0;
                    }
                    if (greenComp < 0) {
                        greenComp = 0;
                    }
                    if (blueComp < 0) {
                        blueComp = 0;
                    }
                    rgb1 = ColorUtil.toColor(redComp, greenComp, blueComp, 0);
                    break;

                case 6:
                    // black and white threshold
                    redComp = ColorUtil.red(rgb1) < brightness ? 0 : 255;
                    greenComp = ColorUtil.green(rgb1) < brightness ? 0 : 255;
                    blueComp = (rgb1 & 0xFF) < brightness ? 0 : 255;
                    rgb1 = ColorUtil.toColor(redComp, greenComp, blueComp, 0);
                    break;

                default:
                    break;
            }

            // Option 0x40 flips the top bit of each channel, so 0x10 becomes 0x90.
            if ((customProperties & 0x40) != 0) {
                rgb1 = ColorUtil.toColor(ColorUtil.red(rgb1) ^ 0x80, ColorUtil.green(rgb1) ^ 0x80, rgb1 & 0xFF ^ 0x80, 0);
            }

            // Option 0x20 inverts each channel, e.g. 200 becomes 55; either way the result
            // replaces c.
            if ((customProperties & 0x20) != 0) {
                c = ColorUtil.toColor(255 - ColorUtil.red(rgb1), 255 - ColorUtil.green(rgb1), 255 - (rgb1 & 0xFF), 0);
            } else {
                c = rgb1;
            }
        }
        // Only the RGB of c survives: the alpha computed from opacity replaces whatever alpha byte
        // c held.
        Color baseColor = new Color(c, true);
        Color finalColor = new Color(baseColor.getRed(), baseColor.getGreen(), baseColor.getBlue(), c_a);
        return new PPTRGBColor(finalColor);
    }

    /**
     * Reads a simple property as int; returns defaultValue when ops is null, the property is
     * missing or it is complex.
     */
    private static int a(EscherOptRecord ops, short i, int defaultValue)
    {
        if(ops == null) return defaultValue;

        EscherProperty prop = ops.b(i);
        if(prop == null) return defaultValue;

        if(prop instanceof EscherSimpleProperty) {
            return ((EscherSimpleProperty)prop).b();
        }

        return defaultValue;
    }

    /**
     * True when the property exists, whether simple or complex.
     */
    private static boolean a(EscherOptRecord ops, short i)
    {
        if(ops == null) return false;
        EscherProperty prop = ops.b(i);
        if(prop == null) return false;
        return true;
    }

    /**
     * Client anchor path: the RectF takes field_2_col1, field_1_flag, field_3_dx1 and field_4_row1
     * as left, top, right and bottom, in that order, and is passed on the same way as the child
     * anchor.
     */
    private static void b(EscherContainerRecord spContainer, Shape shape)
    {
        EscherClientAnchorRecord anchor = (EscherClientAnchorRecord) spContainer.b((short) -4080);
        if (anchor != null) {
            RectF anchorClientRect = new RectF(anchor.field_2_col1, anchor.field_1_flag, anchor.field_3_dx1, anchor.field_4_row1);
            Shape.a(shape, anchorClientRect, true);
            shape.e(anchorClientRect);
        }
    }

    /**
     * Creates a placeholder text box with no parent group; placeholder type 2 gets run type 1,
     * every other type run type 0.
     */
    static TextShape a(byte placeholderType, int placementId){
        TextBox shape = new TextBox((ShapeGroup) null);
        shape._placeholderType = placeholderType;
        shape._placementId = placementId;
        if(placeholderType == 2){
            shape.getTextRun()._runType = 1;
        } else{
            shape.getTextRun()._runType = 0;
        }
        return shape;
    }

    /**
     * Searches p's own child records for typePath, using an empty path so the walk ends at once; a
     * null p gives null.
     */
    public static Record a(BaseRecord p, short typePath){
        return a(p, 0, new short[]{}, typePath);
    }

    /**
     * Depth-first walk: at each level the children returned by p.a for the next path id are
     * searched in order and the first hit ends the search; at the path's end the raw data is
     * parsed from offset 8.
     */
    private static Record a(BaseRecord p, int pathIdx, short[] path, short typePath){
        if(p == null) return null;

        if (pathIdx == path.length) {
            byte[] data = p.aR_();
            Record[] ch = Record.findChildRecords(data, 8, data.length - 8);
            for (Record aCh : ch) {
                if (aCh.getRecordType() == typePath) {
                    return aCh;
                }
            }

            return null;
        }

        short currentPath = path[pathIdx];
        List<BaseRecord> ch = p.a(currentPath);
        for (BaseRecord aCh : ch) {
            Record rec = a(aCh, pathIdx + 1, path, typePath);
            if (rec != null) return rec;
        }

        return null;
    }

    // Converts the legacy adjust values of preset shapes into their OOXML counterparts
    private static void b(Shape shape){
        // Each branch reads adjust values 327 and up and rewrites them on a new scale, often in
        // another slot order; a factor of width or height over the shorter side, taken from the
        // anchor through LengthParser.convertLength, appears where a value depends on proportions.
        // Missing values get fixed defaults in some branches and stay missing in others.
        int type = shape.getShapeType();
        switch (type) {
            // A value scaled by 50000/10800: 5400 becomes 25000.
            case 2: {
                Integer adj1 = (Integer) shape.a((short) 327);
                if (adj1 != null) {
                    shape.a((short) 327, Integer.valueOf((int) Math.round((float) adj1.intValue() / 10800.0 * 50000.0)));
                }
                break;
            }
            // A value scaled by 100000/21600: 5400 becomes 25000.
            case 5: {
                Integer adj1 = (Integer) shape.a((short) 327);
                if (adj1 != null) {
                    shape.a((short) 327, Integer.valueOf((int) Math.round((float) adj1.intValue() / 21600.0 * 100000.0)));
                }
                break;
            }
            // Scaled by width over the shorter side: adj 5400 on a square gives 25000; with no
            // value, a square gets 25000 and a shape twice as wide as tall 50000.
            case 7: {
                Integer adj1 = (Integer) shape.a((short) 327);
                RectF bounds = shape.getAnchorInMasterUnits();
                int width = LengthParser.convertLength((int) bounds.width());
                float minSide = Math.min(width, LengthParser.convertLength((int) bounds.height()));
                if (adj1 != null) {
                    shape.a((short) 327, Integer.valueOf((int) Math.round(width * 100000.0 * (float) adj1.intValue()
                            / (minSide * 21600.0))));
                } else {
                    shape.a((short) 327, Integer.valueOf((int) Math.round(width / 4.0 * 100000.0 / minSide)));
                }
                break;
            }
            case 8: {
                // The vertical flip is inverted before the value is converted; on a square, 10800
                // becomes 50000.
                shape.setFlipVertical(!shape.getFlipVertical());
                Integer adj1 = (Integer) shape.a((short) 327);
                if (adj1 != null) {
                    RectF bounds = shape.getAnchorInMasterUnits();
                    int width = LengthParser.convertLength((int) bounds.width());
                    shape.a((short) 327, Integer.valueOf((int) Math.round((float) width
                            / Math.min(width, LengthParser.convertLength((int) bounds.height())) * 50000.0F
                            * adj1.intValue() / 10800.0)));
                }
                break;
            }
            // Same conversion as the case above without the flip change; a missing value is set to
            // 41728.
            case 9: {
                Integer adj1 = (Integer) shape.a((short) 327);
                if (adj1 != null) {
                    RectF bounds = shape.getAnchorInMasterUnits();
                    int width = LengthParser.convertLength((int) bounds.width());
                    shape.a((short) 327, Integer.valueOf((int) Math.round((float) width
                            / Math.min(width, LengthParser.convertLength((int) bounds.height())) * 50000.0F
                            * ((float) adj1.intValue() / 10800.0))));
                } else {
                    shape.a((short) 327, Integer.valueOf(41728));
                }
                break;
            }
            // Scaled by 50000/10800, or set to 29287 when missing.
            case 10: {
                Integer adj1 = (Integer) shape.a((short) 327);
                if (adj1 != null) {
                    shape.a((short) 327, Integer.valueOf((int) Math.round((float) adj1.intValue() / 10800.0 * 50000.0)));
                } else {
                    shape.a((short) 327, Integer.valueOf(29287));
                }
                break;
            }
            // Scaled by 50000/10800 only when present.
            case 11:
            case 21:
            case 23:
            case 84: {
                Integer adj1 = (Integer) shape.a((short) 327);
                if (adj1 != null) {
                    shape.a((short) 327, Integer.valueOf((int) Math.round((float) adj1.intValue() / 10800.0 * 50000.0)));
                }
                break;
            }
            // The two slots swap: 327 is built from adj2 as (10800 - adj2)/10800*100000, default
            // 50000, and 328 from adj1 as the side ratio times (21600 - adj1)/21600*100000,
            // default 25000. On a square, adj1 16200 gives 25000.
            case 13:
            case 94:
            case 239: {
                Integer adj1 = (Integer) shape.a((short) 327);
                Integer adj2 = (Integer) shape.a((short) 328);
                int val1;
                if (adj1 != null) {
                    RectF bounds = shape.getAnchorInMasterUnits();
                    int width = LengthParser.convertLength((int) bounds.width());
                    val1 = (int) Math.round((float) width / Math.min(width,
                            LengthParser.convertLength((int) bounds.height())) * 100000.0F
                            * ((21600.0 - (float) adj1.intValue()) / 21600.0));
                } else {
                    val1 = 25000;
                }
                shape.a((short) 327, Integer.valueOf(adj2 != null
                        ? (int) Math.round((10800.0 - (float) adj2.intValue()) / 10800.0 * 100000.0) : 50000));
                shape.a((short) 328, Integer.valueOf(val1));
                break;
            }
            // Complemented against 21600 and scaled by the side ratio: on a square, 16200 gives
            // 25000; a missing value becomes 40000.
            case 15:
            case 55: {
                Integer adj1 = (Integer) shape.a((short) 327);
                if (adj1 != null) {
                    RectF bounds = shape.getAnchorInMasterUnits();
                    int width = LengthParser.convertLength((int) bounds.width());
                    shape.a((short) 327, Integer.valueOf((int) Math.round((float) width
                            / Math.min(width, LengthParser.convertLength((int) bounds.height())) * 100000.0F
                            * ((21600.0 - (float) adj1.intValue()) / 21600.0))));
                } else {
                    shape.a((short) 327, Integer.valueOf(40000));
                }
                break;
            }
            // Scaled by 100000/21600 only when present.
            case 16: {
                Integer adj1 = (Integer) shape.a((short) 327);
                if (adj1 != null) {
                    shape.a((short) 327, Integer.valueOf((int) Math.round((float) adj1.intValue() / 21600.0 * 100000.0)));
                }
                break;
            }
            // Both angles go through LengthParser.convertAngle, and negative results are moved up
            // by 21600000, e.g. -5400000 becomes 16200000.
            case 19: {
                Integer adj1 = (Integer) shape.a((short) 327);
                Integer adj2 = (Integer) shape.a((short) 328);
                if (adj1 != null) {
                    int rotation = LengthParser.convertAngle(adj1);
                    shape.a((short) 327, Integer.valueOf(rotation < 0 ? rotation + 21600000 : rotation));
                }
                if (adj2 != null) {
                    int rotation = LengthParser.convertAngle(adj2);
                    shape.a((short) 328, Integer.valueOf(rotation < 0 ? rotation + 21600000 : rotation));
                }
                break;
            }
            // Scaled by 50000/10800, or set to 31198 when missing.
            case 22: {
                Integer adj1 = (Integer) shape.a((short) 327);
                if (adj1 != null) {
                    shape.a((short) 327, Integer.valueOf((int) Math.round((float) adj1.intValue() / 10800.0 * 50000.0)));
                } else {
                    shape.a((short) 327, Integer.valueOf(31198));
                }
                break;
            }
            // Rotation is the high 16 bits of the value read for id 4 (default 0), reduced into
            // 0..359, e.g. -90 becomes 270. Adjust values 327 to 329 are scaled by 100000/21600.
            case 33:
            case 34:
            case 35:
            case 36:
            case 37:
            case 38:
            case 39:
            case 40: {
                Boolean flipH = (Boolean) shape.a((short) 3007);
                Boolean flipV = (Boolean) shape.a((short) 3008);
                float rotation = ((Integer) shape.b((short) 4, Integer.valueOf(0))).intValue() >> 16;
                float reduced = rotation - (int) (rotation / 360.0F) * 360.0F;
                int angle;
                if (reduced < 0.0F) {
                    angle = (int) (reduced + 360.0F);
                } else {
                    angle = (int) reduced;
                }
                RectF bounds = shape.getAnchorInMasterUnits();
                if (angle >= 45 && angle < 135 || angle >= 225 && angle < 315) {
                    float centerX = bounds.left + bounds.width() / 2.0F;
                    float centerY = bounds.top + bounds.height() / 2.0F;
                    Matrix matrix = new Matrix();
                    matrix.setRotate(-90.0F, centerX, centerY);
                    matrix.mapRect(bounds);
                }
                Integer adj1 = (Integer) shape.a((short) 327);
                if (adj1 != null) {
                    shape.a((short) 327, Integer.valueOf((int) Math.round((float) adj1.intValue() / 21600.0 * 100000.0)));
                }
                Integer adj2 = (Integer) shape.a((short) 328);
                if (adj2 != null) {
                    shape.a((short) 328, Integer.valueOf((int) Math.round((float) adj2.intValue() / 21600.0 * 100000.0)));
                }
                Integer adj3 = (Integer) shape.a((short) 329);
                if (adj3 != null) {
                    shape.a((short) 329, Integer.valueOf((int) Math.round((float) adj3.intValue() / 21600.0 * 100000.0)));
                }
                // At exactly 90 or 270 degrees the rotation is rewritten from the flips: base 180
                // without horizontal flip, plus 360 without vertical flip, giving (base - angle) *
                // 60000; with vertical flip only, (180 + angle) * 60000; with both flips it stays.
                // No flips at 90 gives 27000000 before normalizeAngle.
                if (angle == 90 || angle == 270) {
                    int baseAngle = 0;
                    if (flipH == null || !flipH) {
                        baseAngle = 180;
                    }
                    if (flipV == null || !flipV) {
                        baseAngle += 360;
                        shape.a((short) 4, Integer.valueOf(LengthParser.normalizeAngle((baseAngle - angle) * 60000)));
                    } else if (baseAngle != 0) {
                        shape.a((short) 4, Integer.valueOf(LengthParser.normalizeAngle((baseAngle + angle) * 60000)));
                    }
                }
                break;
            }
            // Four values are scaled by 100000/21600 and written in reverse slot order, adj4 to
            // 327 through adj1 to 330, each with its own default; e.g. a missing adj2 puts 112500
            // in 329.
            case 41:
            case 44:
            case 47:
            case 50: {
                Integer adj1 = (Integer) shape.a((short) 327);
                Integer adj2 = (Integer) shape.a((short) 328);
                Integer adj3 = (Integer) shape.a((short) 329);
                Integer adj4 = (Integer) shape.a((short) 330);
                int val1 = adj1 != null ? (int) Math.round((float) adj1.intValue() / 21600.0 * 100000.0) : -38333;
                int val2 = adj2 != null ? (int) Math.round((float) adj2.intValue() / 21600.0 * 100000.0) : 112500;
                int val3 = adj3 != null ? (int) Math.round((float) adj3.intValue() / 21600.0 * 100000.0) : -8333;
                shape.a((short) 327, Integer.valueOf(adj4 != null
                        ? (int) Math.round((float) adj4.intValue() / 21600.0 * 100000.0) : 18750));
                shape.a((short) 328, Integer.valueOf(val3));
                shape.a((short) 329, Integer.valueOf(val2));
                shape.a((short) 330, Integer.valueOf(val1));
                break;
            }
            // Six values, scaled by 100000/21600 and written in reverse slot order, adj6 landing
            // in 327 and adj1 in 332.
            case 42:
            case 45:
            case 48:
            case 51: {
                Integer adj1 = (Integer) shape.a((short) 327);
                Integer adj2 = (Integer) shape.a((short) 328);
                Integer adj3 = (Integer) shape.a((short) 329);
                Integer adj4 = (Integer) shape.a((short) 330);
                Integer adj5 = (Integer) shape.a((short) 331);
                Integer adj6 = (Integer) shape.a((short) 332);
                int val1 = adj1 != null ? (int) Math.round((float) adj1.intValue() / 21600.0 * 100000.0) : -46667;
                int val2 = adj2 != null ? (int) Math.round((float) adj2.intValue() / 21600.0 * 100000.0) : 112500;
                int val3 = adj3 != null ? (int) Math.round((float) adj3.intValue() / 21600.0 * 100000.0) : -16667;
                int val4 = adj4 != null ? (int) Math.round((float) adj4.intValue() / 21600.0 * 100000.0) : 18750;
                int val5 = adj5 != null ? (int) Math.round((float) adj5.intValue() / 21600.0 * 100000.0) : -8333;
                shape.a((short) 327, Integer.valueOf(adj6 != null
                        ? (int) Math.round((float) adj6.intValue() / 21600.0 * 100000.0) : 18750));
                shape.a((short) 328, Integer.valueOf(val5));
                shape.a((short) 329, Integer.valueOf(val4));
                shape.a((short) 330, Integer.valueOf(val3));
                shape.a((short) 331, Integer.valueOf(val2));
                shape.a((short) 332, Integer.valueOf(val1));
                break;
            }
            // Eight values, scaled the same way and reversed, adj8 landing in 327 and adj1 in 334.
            case 43:
            case 46:
            case 49:
            case 52: {
                Integer adj1 = (Integer) shape.a((short) 327);
                Integer adj2 = (Integer) shape.a((short) 328);
                Integer adj3 = (Integer) shape.a((short) 329);
                Integer adj4 = (Integer) shape.a((short) 330);
                Integer adj5 = (Integer) shape.a((short) 331);
                Integer adj6 = (Integer) shape.a((short) 332);
                Integer adj7 = (Integer) shape.a((short) 333);
                Integer adj8 = (Integer) shape.a((short) 334);
                int val1 = adj1 != null ? (int) Math.round((float) adj1.intValue() / 21600.0 * 100000.0) : 108333;
                int val2 = adj2 != null ? (int) Math.round((float) adj2.intValue() / 21600.0 * 100000.0) : 113023;
                int val3 = adj3 != null ? (int) Math.round((float) adj3.intValue() / 21600.0 * 100000.0) : 116667;
                int val4 = adj4 != null ? (int) Math.round((float) adj4.intValue() / 21600.0 * 100000.0) : 100000;
                int val5 = adj5 != null ? (int) Math.round((float) adj5.intValue() / 21600.0 * 100000.0) : 116667;
                int val6 = adj6 != null ? (int) Math.round((float) adj6.intValue() / 21600.0 * 100000.0) : 18750;
                int val7 = adj7 != null ? (int) Math.round((float) adj7.intValue() / 21600.0 * 100000.0) : 108333;
                shape.a((short) 327, Integer.valueOf(adj8 != null
                        ? (int) Math.round((float) adj8.intValue() / 21600.0 * 100000.0) : 18750));
                shape.a((short) 328, Integer.valueOf(val7));
                shape.a((short) 329, Integer.valueOf(val6));
                shape.a((short) 330, Integer.valueOf(val5));
                shape.a((short) 331, Integer.valueOf(val4));
                shape.a((short) 332, Integer.valueOf(val3));
                shape.a((short) 333, Integer.valueOf(val2));
                shape.a((short) 334, Integer.valueOf(val1));
                break;
            }
            // 328 becomes (8100 - adj1)/5400*50000 + 25000, so 2700 gives 75000 and a missing
            // value 50000; 327 is adj2 scaled by 33333/7200, default 12500.
            case 53: {
                Integer adj1 = (Integer) shape.a((short) 327);
                Integer adj2 = (Integer) shape.a((short) 328);
                int val1 = adj1 != null
                        ? (int) (Math.round((8100.0 - (float) adj1.intValue()) / 5400.0 * 50000.0) + 25000.0) : 50000;
                shape.a((short) 327, Integer.valueOf(adj2 != null
                        ? (int) Math.round((float) adj2.intValue() / 7200.0 * 33333.0) : 12500));
                shape.a((short) 328, Integer.valueOf(val1));
                break;
            }
            // Like the case above, but adj2 is first complemented against 21600, so 14400 gives
            // 33333.
            case 54: {
                Integer adj1 = (Integer) shape.a((short) 327);
                Integer adj2 = (Integer) shape.a((short) 328);
                int val1 = adj1 != null
                        ? (int) (Math.round((8100.0 - (float) adj1.intValue()) / 5400.0 * 50000.0) + 25000.0) : 50000;
                shape.a((short) 327, Integer.valueOf(adj2 != null
                        ? (int) Math.round((21600.0 - (float) adj2.intValue()) / 7200.0 * 33333.0) : 12500));
                shape.a((short) 328, Integer.valueOf(val1));
                break;
            }
            // Complemented against 10800 and scaled by 50000/10800: 5400 becomes 25000.
            case 58:
            case 59:
            case 60:
            case 92:
            case 187: {
                Integer adj1 = (Integer) shape.a((short) 327);
                if (adj1 != null) {
                    shape.a((short) 327, Integer.valueOf((int) Math.round((10800.0
                            - (float) adj1.intValue()) / 10800.0 * 50000.0)));
                }
                break;
            }
            // 329 becomes 16667 only when it already holds a value; the shared conversion below
            // then runs.
            case 62:
                if ((Integer) shape.a((short) 329) != null) {
                    shape.a((short) 329, Integer.valueOf(16667));
                }
                // fall through
            case 61:
            case 63:
            case 106: {
                // Both values are scaled by 100000/21600 and shifted down by 50000, so 10800
                // becomes 0; missing values become -43750 and 70000.
                Integer adj1 = (Integer) shape.a((short) 327);
                if (adj1 != null) {
                    shape.a((short) 327, Integer.valueOf((int) (Math.round((float) adj1.intValue()
                            / 21600.0 * 100000.0) - 50000.0)));
                } else {
                    shape.a((short) 327, Integer.valueOf(-43750));
                }
                Integer adj2 = (Integer) shape.a((short) 328);
                if (adj2 != null) {
                    shape.a((short) 328, Integer.valueOf((int) (Math.round((float) adj2.intValue()
                            / 21600.0 * 100000.0) - 50000.0)));
                } else {
                    shape.a((short) 328, Integer.valueOf(70000));
                }
                break;
            }
            // 327 is scaled by 20000/4460, default 13005; 328 becomes (adj2 - 8640)/4320*20000 -
            // 10000, so 8640 gives -10000 and 12960 gives 10000.
            case 64: {
                Integer adj1 = (Integer) shape.a((short) 327);
                if (adj1 != null) {
                    shape.a((short) 327, Integer.valueOf((int) Math.round((float) adj1.intValue() / 4460.0 * 20000.0)));
                } else {
                    shape.a((short) 327, Integer.valueOf(13005));
                }
                Integer adj2 = (Integer) shape.a((short) 328);
                if (adj2 != null) {
                    shape.a((short) 328, Integer.valueOf((int) (Math.round(((float) adj2.intValue()
                            - 8640.0) / 4320.0 * 20000.0) - 10000.0)));
                }
                break;
            }
            // Complemented against 21600 and scaled by 50000/10800: 16200 becomes 25000; a missing
            // value becomes 12500.
            case 65: {
                Integer adj1 = (Integer) shape.a((short) 327);
                if (adj1 != null) {
                    shape.a((short) 327, Integer.valueOf((int) Math.round((21600.0
                            - (float) adj1.intValue()) / 10800.0 * 50000.0)));
                } else {
                    shape.a((short) 327, Integer.valueOf(12500));
                }
                break;
            }
            // Like the 13, 94 and 239 branch, but adj1 is used directly rather than complemented,
            // with default 33333.
            case 66: {
                Integer adj1 = (Integer) shape.a((short) 327);
                Integer adj2 = (Integer) shape.a((short) 328);
                int val1;
                if (adj1 != null) {
                    RectF bounds = shape.getAnchorInMasterUnits();
                    int width = LengthParser.convertLength((int) bounds.width());
                    val1 = (int) Math.round((float) width / Math.min(width,
                            LengthParser.convertLength((int) bounds.height())) * 100000.0F
                            * ((float) adj1.intValue() / 21600.0));
                } else {
                    val1 = 33333;
                }
                shape.a((short) 327, Integer.valueOf(adj2 != null
                        ? (int) Math.round((10800.0 - (float) adj2.intValue()) / 10800.0 * 100000.0) : 50000));
                shape.a((short) 328, Integer.valueOf(val1));
                break;
            }
            // Height over the shorter side times (21600 - adj1)/21600*100000 goes to 328, default
            // 25000; 327 comes from adj2 as in the branches above.
            case 67: {
                int val1 = 25000;
                Integer adj1 = (Integer) shape.a((short) 327);
                Integer adj2 = (Integer) shape.a((short) 328);
                if (adj1 != null) {
                    RectF bounds = shape.getAnchorInMasterUnits();
                    int width = LengthParser.convertLength((int) bounds.width());
                    int height = LengthParser.convertLength((int) bounds.height());
                    val1 = (int) Math.round((float) height / Math.min(width, height) * 100000.0F
                            * ((21600.0 - (float) adj1.intValue()) / 21600.0));
                }
                shape.a((short) 327, Integer.valueOf(adj2 != null
                        ? (int) Math.round((10800.0 - (float) adj2.intValue()) / 10800.0 * 100000.0) : 50000));
                shape.a((short) 328, Integer.valueOf(val1));
                break;
            }
            // Same as the case above without complementing adj1: on a square, 5400 gives 25000.
            case 68: {
                int val1 = 25000;
                Integer adj1 = (Integer) shape.a((short) 327);
                Integer adj2 = (Integer) shape.a((short) 328);
                if (adj1 != null) {
                    RectF bounds = shape.getAnchorInMasterUnits();
                    int width = LengthParser.convertLength((int) bounds.width());
                    int height = LengthParser.convertLength((int) bounds.height());
                    val1 = (int) Math.round((float) height / Math.min(width, height) * 100000.0F
                            * ((float) adj1.intValue() / 21600.0));
                }
                shape.a((short) 327, Integer.valueOf(adj2 != null
                        ? (int) Math.round((10800.0 - (float) adj2.intValue()) / 10800.0 * 100000.0) : 50000));
                shape.a((short) 328, Integer.valueOf(val1));
                break;
            }
            // Width ratio times adj1/10800*50000 goes to 328; on a square, 5400 gives 25000.
            case 69: {
                int val1 = 25000;
                Integer adj1 = (Integer) shape.a((short) 327);
                Integer adj2 = (Integer) shape.a((short) 328);
                if (adj1 != null) {
                    RectF bounds = shape.getAnchorInMasterUnits();
                    int width = LengthParser.convertLength((int) bounds.width());
                    val1 = (int) Math.round((float) width / Math.min(width,
                            LengthParser.convertLength((int) bounds.height())) * 50000.0F
                            * ((float) adj1.intValue() / 10800.0));
                }
                shape.a((short) 327, Integer.valueOf(adj2 != null
                        ? (int) Math.round((10800.0 - (float) adj2.intValue()) / 10800.0 * 100000.0) : 50000));
                shape.a((short) 328, Integer.valueOf(val1));
                break;
            }
            // Here adj1 feeds 327 and adj2 the height-ratio value in 328.
            case 70: {
                int val1 = 25000;
                Integer adj1 = (Integer) shape.a((short) 327);
                Integer adj2 = (Integer) shape.a((short) 328);
                int val2 = adj1 != null
                        ? (int) Math.round((10800.0 - (float) adj1.intValue()) / 10800.0 * 100000.0) : 50000;
                if (adj2 != null) {
                    RectF bounds = shape.getAnchorInMasterUnits();
                    int width = LengthParser.convertLength((int) bounds.width());
                    int height = LengthParser.convertLength((int) bounds.height());
                    val1 = (int) Math.round((float) height / Math.min(width, height) * 50000.0F
                            * ((float) adj2.intValue() / 10800.0));
                }
                shape.a((short) 327, Integer.valueOf(val2));
                shape.a((short) 328, Integer.valueOf(val1));
                break;
            }
            // Slots cross over: adj1 becomes 328, adj2 becomes 327 and adj3 stays in 329, each
            // only when present; adj1 5400 gives 25000 and adj3 10800 gives 25000.
            case 76:
            case 182: {
                Integer adj1 = (Integer) shape.a((short) 327);
                Integer adj2 = (Integer) shape.a((short) 328);
                Integer adj3 = (Integer) shape.a((short) 329);
                if (adj1 != null) {
                    shape.a((short) 328, Integer.valueOf((int) Math.round((10800.0
                            - (float) adj1.intValue()) * 50000.0 / 10800.0)));
                }
                if (adj2 != null) {
                    shape.a((short) 327, Integer.valueOf((int) Math.round((10800.0
                            - (float) adj2.intValue()) * 100000.0 / 10800.0)));
                }
                if (adj3 != null) {
                    shape.a((short) 329, Integer.valueOf((int) Math.round((float) adj3.intValue()
                            * 25000.0 / 10800.0)));
                }
                break;
            }
            // Four linked values: val2 comes from adj2 and val3 from adj3, and they are computed
            // first because val4 scales by 100000 minus val3 and val1 by twice val2. Types 77 and
            // 78 measure against the width, 79 and 80 against the height, and the divisors differ
            // per type.
            case 77:
            case 78:
            case 79:
            case 80: {
                Integer adj1 = (Integer) shape.a((short) 327);
                Integer adj2 = (Integer) shape.a((short) 328);
                Integer adj3 = (Integer) shape.a((short) 329);
                Integer adj4 = (Integer) shape.a((short) 330);
                RectF bounds = shape.getAnchorInMasterUnits();
                int width = LengthParser.convertLength((int) bounds.width());
                int height = LengthParser.convertLength((int) bounds.height());
                float minSide = Math.min(width, height);
                int val2;
                if (adj2 != null) {
                    // val2 uses the height ratio for 77 and 78 and the width ratio for 79 and 80,
                    // complemented against 10800; on a square, adj2 5400 gives 25000.
                    val2 = (int) Math.round((shape.getShapeType() != 80 && shape.getShapeType() != 79 ? height / minSide * 50000.0F
                            : width / minSide * 50000.0F) * ((10800.0 - (float) adj2.intValue()) / 10800.0));
                } else {
                    val2 = 25000;
                }
                int val3;
                if (adj3 != null) {
                    float scale;
                    if (shape.getShapeType() != 80 && shape.getShapeType() != 79) {
                        scale = width / minSide * 100000.0F;
                    } else {
                        scale = height / minSide * 100000.0F;
                    }
                    // adj3 is used directly for 77 and 79 and complemented against 21600 for 78
                    // and 80.
                    if (shape.getShapeType() != 77 && shape.getShapeType() != 79) {
                        val3 = (int) Math.round(scale * ((21600.0 - (float) adj3.intValue()) / 21600.0));
                    } else {
                        val3 = (int) Math.round(scale * ((float) adj3.intValue() / 21600.0));
                    }
                } else {
                    val3 = 25000;
                }
                int val4;
                if (adj1 != null) {
                    float scale;
                    if (shape.getShapeType() != 80 && shape.getShapeType() != 79) {
                        scale = 100000.0F - val3 * (minSide / width);
                    } else {
                        scale = 100000.0F - val3 * (minSide / height);
                    }
                    // adj1 is complemented for 77 and 79 and used directly for 78 and 80, with
                    // divisor 17471 for 77 and 78 and 16200 for the others.
                    val4 = shape.getShapeType() == 77
                            ? (int) Math.round(scale * ((21600.0 - (float) adj1.intValue()) / 17471.0))
                            : shape.getShapeType() == 78
                            ? (int) Math.round(scale * ((float) adj1.intValue() / 17471.0))
                            : shape.getShapeType() == 80
                            ? (int) Math.round(scale * ((float) adj1.intValue() / 16200.0))
                            : (int) Math.round(scale * ((21600.0 - (float) adj1.intValue()) / 16200.0));
                } else {
                    val4 = 64977;
                }
                int val1;
                if (adj4 != null) {
                    // val1 scales twice val2 by (10800 - adj4) over 4629 for type 80 and over 5400
                    // otherwise.
                    float scale = val2 << 1;
                    val1 = shape.getShapeType() == 80
                            ? (int) Math.round(scale * ((10800.0 - (float) adj4.intValue()) / 4629.0))
                            : (int) Math.round(scale * ((10800.0 - (float) adj4.intValue()) / 5400.0));
                } else {
                    val1 = 25000;
                }
                shape.a((short) 327, Integer.valueOf(val1));
                shape.a((short) 328, Integer.valueOf(val2));
                shape.a((short) 329, Integer.valueOf(val3));
                shape.a((short) 330, Integer.valueOf(val4));
                break;
            }
            // Same pattern for types 81 and 82: val3 must exist before val4, which subtracts twice
            // val3 weighted by the shorter side, and 327 scales twice val2; defaults are 34068,
            // 12500, 50000 and 34068.
            case 81:
            case 82: {
                Integer adj1 = (Integer) shape.a((short) 327);
                Integer adj2 = (Integer) shape.a((short) 328);
                Integer adj3 = (Integer) shape.a((short) 329);
                Integer adj4 = (Integer) shape.a((short) 330);
                RectF bounds = shape.getAnchorInMasterUnits();
                int width = LengthParser.convertLength((int) bounds.width());
                int height = LengthParser.convertLength((int) bounds.height());
                float minSide = Math.min(width, height);
                int val2;
                if (adj2 != null) {
                    val2 = (int) Math.round((shape.getShapeType() == 82 ? width / minSide * 50000.0F : height / minSide * 50000.0F)
                            * ((10800.0 - (float) adj2.intValue()) / 10800.0));
                } else {
                    val2 = 34068;
                }
                int val3 = 12500;
                if (adj3 != null) {
                    val3 = (int) Math.round((shape.getShapeType() == 82 ? height / minSide * 50000.0F : width / minSide * 50000.0F)
                            * ((float) adj3.intValue() / 10800.0));
                }
                int val4 = adj1 != null
                        ? shape.getShapeType() == 82
                        ? (int) Math.round((float) (100000.0 - val3 * 2.0 * (minSide / height))
                        * ((10800.0 - (float) adj1.intValue()) / 8100.0))
                        : (int) Math.round((float) (100000.0 - val3 * 2.0 * (minSide / width))
                        * ((10800.0 - (float) adj1.intValue()) / 7364.0))
                        : 50000;
                shape.a((short) 327, Integer.valueOf(adj4 != null
                        ? (int) Math.round((float) (val2 << 1) * ((10800.0 - (float) adj4.intValue()) / 5400.0))
                        : 34068));
                shape.a((short) 328, Integer.valueOf(val2));
                shape.a((short) 329, Integer.valueOf(val3));
                shape.a((short) 330, Integer.valueOf(val4));
                break;
            }
            // A chain: val2 from adj2, then val3 scaled by 50000 - val2, then val4 scaled by
            // 100000 - 2*val3, and 327 from twice val2; with adj2 missing, val2 is 15000 and adj3
            // 5400 gives val3 35000.
            case 83: {
                Integer adj1 = (Integer) shape.a((short) 327);
                Integer adj2 = (Integer) shape.a((short) 328);
                Integer adj3 = (Integer) shape.a((short) 329);
                Integer adj4 = (Integer) shape.a((short) 330);
                int val2;
                if (adj2 != null) {
                    val2 = (int) Math.round((10800.0 - (float) adj2.intValue()) / 10800.0 * 50000.0);
                } else {
                    val2 = 15000;
                }
                int val3;
                if (adj3 != null) {
                    val3 = (int) Math.round((50000.0F - val2) * ((float) adj3.intValue() / 5400.0));
                } else {
                    val3 = 18515;
                }
                int val4 = adj1 != null
                        ? (int) Math.round((float) (100000.0 - val3 * 2.0) * ((10000.0 - (float) adj1.intValue()) / 5400.0))
                        : 48123;
                shape.a((short) 327, Integer.valueOf(adj4 != null
                        ? (int) Math.round((float) (val2 << 1) * ((10800.0 - (float) adj4.intValue()) / 2700.0))
                        : 12500));
                shape.a((short) 328, Integer.valueOf(val2));
                shape.a((short) 329, Integer.valueOf(val3));
                shape.a((short) 330, Integer.valueOf(val4));
                break;
            }
            case 85:
            case 86: {
                Integer adj1 = (Integer) shape.a((short) 327);
                if (adj1 != null) {
                    RectF bounds = shape.getAnchorInMasterUnits();
                    int width = LengthParser.convertLength((int) bounds.width());
                    int height = LengthParser.convertLength((int) bounds.height());
                    shape.a((short) 327, Integer.valueOf((int) Math.round((float) height
                            / Math.min(width, height) * 50000.0F * ((float) adj1.intValue() / 10800.0))));
                }
                break;
            }
            case 87:
            case 88: {
                Integer adj1 = (Integer) shape.a((short) 327);
                Integer adj2 = (Integer) shape.a((short) 328);
                // 328 is set first, from adj2 or to 50000 when only adj1 exists, because 327 is
                // computed from it; whenever adj1 exists, 328 is therefore set before the cast
                // below reads it.
                if (adj2 != null) {
                    shape.a((short) 328, Integer.valueOf((int) Math.round((float) adj2.intValue() / 21600.0 * 100000.0)));
                } else if (adj1 != null) {
                    shape.a((short) 328, Integer.valueOf(50000));
                }
                if (adj1 != null) {
                    RectF bounds = shape.getAnchorInMasterUnits();
                    int width = LengthParser.convertLength((int) bounds.width());
                    int height = LengthParser.convertLength((int) bounds.height());
                    float minSide = Math.min(width, height);
                    // 327 is the smaller distance of the clamped position to 0 or 100000, halved,
                    // times height over the shorter side, times adj1/5400: position 50000 on a
                    // square with 5400 gives 25000.
                    float position = ((Integer) shape.a((short) 328)).intValue();
                    double positionValue = position;
                    if (positionValue < 0.0) {
                        position = 0.0F;
                    } else if (positionValue > 100000.0) {
                        position = 100000.0F;
                    }
                    shape.a((short) 327, Integer.valueOf((int) Math.round((float) Math.max(Math.min(100000.0F
                            - position, position) / 2.0 * (height / minSide), 0.0)
                            * ((float) adj1.intValue() / 5400.0))));
                }
                break;
            }
            // Slots reorder: adj2 feeds 327 as (adj2 - 15500)/5100*50000, so 18050 gives 25000;
            // adj1 feeds 328 and adj3 feeds 329.
            case 89:
            case 90: {
                Integer adj1 = (Integer) shape.a((short) 327);
                Integer adj2 = (Integer) shape.a((short) 328);
                Integer adj3 = (Integer) shape.a((short) 329);
                int val1 = adj1 != null
                        ? (int) Math.round((21600.0 - (float) adj1.intValue()) / 21600.0 * 50000.0) : 25000;
                int val2 = adj2 != null
                        ? (int) Math.round(((float) adj2.intValue() - 15500.0) / 5100.0 * 50000.0) : 30000;
                int val3 = adj3 != null
                        ? (int) Math.round((float) adj3.intValue() / 10800.0 * 50000.0) : 30000;
                shape.a((short) 327, Integer.valueOf(val2));
                shape.a((short) 328, Integer.valueOf(val1));
                shape.a((short) 329, Integer.valueOf(val3));
                break;
            }
            // adj1 moves to 329 and adj2 to 327, and 328 and 330 are set to 25000 and 43750
            // whatever the input.
            case 91: {
                Integer adj1 = (Integer) shape.a((short) 327);
                Integer adj2 = (Integer) shape.a((short) 328);
                if (adj1 != null) {
                    shape.a((short) 329, Integer.valueOf((int) Math.round((21600.0
                            - (float) adj1.intValue()) * 25000.0 / 21600.0)));
                } else {
                    shape.a((short) 329, Integer.valueOf(25000));
                }
                if (adj2 != null) {
                    shape.a((short) 327, Integer.valueOf((int) Math.round((6080.0
                            - (float) adj2.intValue()) * 50000.0 / 6080.0)));
                } else {
                    shape.a((short) 327, Integer.valueOf(25000));
                }
                shape.a((short) 328, Integer.valueOf(25000));
                shape.a((short) 330, Integer.valueOf(43750));
                break;
            }
            // Width ratio times 84375 times (21600 - adj1)/18225 goes to 328, default 25000; 327
            // comes from adj2.
            case 93: {
                Integer adj1 = (Integer) shape.a((short) 327);
                Integer adj2 = (Integer) shape.a((short) 328);
                int val1;
                if (adj1 != null) {
                    RectF bounds = shape.getAnchorInMasterUnits();
                    int width = LengthParser.convertLength((int) bounds.width());
                    val1 = (int) Math.round((float) width / Math.min(width,
                            LengthParser.convertLength((int) bounds.height()))
                            * 84375.0F * ((21600.0 - (float) adj1.intValue()) / 18225.0));
                } else {
                    val1 = 25000;
                }
                shape.a((short) 327, Integer.valueOf(adj2 != null
                        ? (int) Math.round((10800.0 - (float) adj2.intValue()) / 10800.0 * 100000.0) : 50000));
                shape.a((short) 328, Integer.valueOf(val1));
                break;
            }
            // The start angle goes to 327 and its mirror, 10800000 minus it, wrapped into the
            // non-negative range, to 328: 5400000 stays 5400000, and 16200000 gives -5400000,
            // wrapped to 16200000.
            case 95: {
                Integer adj1 = (Integer) shape.a((short) 327);
                Integer adj2 = (Integer) shape.a((short) 328);
                if (adj1 != null) {
                    int startAngle = LengthParser.convertAngle(adj1);
                    if (startAngle < 0) {
                        startAngle += 21600000;
                    }
                    int opposite = 10800000 - startAngle;
                    int endAngle = opposite < 0 ? opposite + 21600000 : opposite;
                    shape.a((short) 327, Integer.valueOf(startAngle));
                    shape.a((short) 328, Integer.valueOf(endAngle));
                }
                if (adj2 != null) {
                    shape.a((short) 329, Integer.valueOf((int) Math.round((10800.0F
                            - adj2.intValue()) / 10800.0 * 50000.0)));
                }
                break;
            }
            // Shifted and scaled: 15510 becomes -4653 and 17510 becomes 4653.
            case 96: {
                Integer adj1 = (Integer) shape.a((short) 327);
                if (adj1 != null) {
                    shape.a((short) 327, Integer.valueOf((int) (Math.round(((float) adj1.intValue()
                            - 15510.0) / 2000.0 * 9306.0) - 4653.0)));
                }
                break;
            }
            // Scaled by 25000/5400: 5400 becomes 25000.
            case 97:
            case 98: {
                Integer adj1 = (Integer) shape.a((short) 327);
                if (adj1 != null) {
                    shape.a((short) 327, Integer.valueOf((int) Math.round((float) adj1.intValue() / 5400.0 * 25000.0)));
                }
                break;
            }
            // adj1 and adj2 become angles in 330 and 329 (329 is 0 when missing), adj3 feeds 327,
            // and 328 and 331 are fixed at 1140000 and 12500.
            case 99: {
                Integer adj1 = (Integer) shape.a((short) 327);
                Integer adj2 = (Integer) shape.a((short) 328);
                Integer adj3 = (Integer) shape.a((short) 329);
                if (adj1 != null) {
                    int rotation = LengthParser.convertAngle(adj1);
                    shape.a((short) 330, Integer.valueOf(rotation < 0 ? rotation + 21600000 : rotation));
                }
                if (adj2 != null) {
                    int rotation = LengthParser.convertAngle(adj2);
                    shape.a((short) 329, Integer.valueOf(rotation < 0 ? rotation + 21600000 : rotation));
                } else {
                    shape.a((short) 329, Integer.valueOf(0));
                }
                shape.a((short) 327, Integer.valueOf(adj3 != null
                        ? (int) Math.round((10800.0F - adj3.intValue()) / 10800.0 * 50000.0) : 12500));
                shape.a((short) 328, Integer.valueOf(1140000));
                shape.a((short) 331, Integer.valueOf(12500));
                break;
            }
            // Only slot 331 is set, to 50000.
            case 101:
                shape.a((short) 331, Integer.valueOf(50000));
                break;
            // val1 uses the height ratio for 102 and 103 and the width ratio for 104 and 105; a
            // missing adj1 is taken as 0 so val2 can still use it. val2 is scaled by 50000 for 103
            // and 100000 otherwise, and adj3 is complemented for 102 and 105.
            case 102:
            case 103:
            case 104:
            case 105: {
                Integer adj1 = (Integer) shape.a((short) 327);
                Integer adj2 = (Integer) shape.a((short) 328);
                Integer adj3 = (Integer) shape.a((short) 329);
                int val1;
                if (adj1 != null) {
                    RectF bounds = shape.getAnchorInMasterUnits();
                    int width = LengthParser.convertLength((int) bounds.width());
                    int height = LengthParser.convertLength((int) bounds.height());
                    float minSide = Math.min(width, height);
                    val1 = (int) Math.round((shape.getShapeType() != 105 && shape.getShapeType() != 104 ? height / minSide * 50000.0F
                            : width / minSide * 50000.0F) * ((21600.0 - (float) adj1.intValue()) / 10800.0));
                } else {
                    adj1 = 0;
                    val1 = 50000;
                }
                int val2 = adj2 != null
                        ? shape.getShapeType() == 103
                        ? (int) Math.round((21600.0 - (float) adj1.intValue() - (21600.0
                        - (float) adj2.intValue()) * 2.0) / 10800.0 * 50000.0)
                        : (int) Math.round((21600.0 - (float) adj1.intValue() - (21600.0
                        - (float) adj2.intValue()) * 2.0) / 10800.0 * 100000.0) : 25000;
                int val3 = adj3 != null
                        ? shape.getShapeType() != 105 && shape.getShapeType() != 102
                        ? (int) Math.round((float) adj3.intValue() / 21600.0 * 100000.0)
                        : (int) Math.round((21600.0 - (float) adj3.intValue()) / 21600.0 * 100000.0) : 33333;
                shape.a((short) 327, Integer.valueOf(val2));
                shape.a((short) 328, Integer.valueOf(val1));
                shape.a((short) 329, Integer.valueOf(val3));
                break;
            }
            case 107: {
                Integer adj1 = (Integer) shape.a((short) 327);
                Integer adj2 = (Integer) shape.a((short) 328);
                Integer adj3 = (Integer) shape.a((short) 329);
                int val1;
                if (adj1 != null) {
                    val1 = (int) (Math.round(50000.0 * ((8096.0 - (float) adj1.intValue()) / 5396.0)) + 25000.0);
                } else {
                    val1 = 50000;
                }
                // 327 is set before adj3 is converted because the adj3 formula reads it back,
                // clamped to 0..100000; the shift is max(p - (100000 - p)/2, 0), so p 25000 gives
                // shift 0 and 329 = 25000 * (21600 - adj3)/5400.
                shape.a((short) 327, Integer.valueOf(adj2 != null
                        ? (int) Math.round((float) adj2.intValue() / 21600.0 * 100000.0) : 25000));
                shape.a((short) 328, Integer.valueOf(val1));
                if (adj3 != null) {
                    float position = ((Integer) shape.a((short) 327)).intValue();
                    double positionValue = position;
                    if (positionValue < 0.0) {
                        position = 0.0F;
                    } else if (positionValue > 100000.0) {
                        position = 100000.0F;
                    }
                    double clamped = position;
                    float shift = (float) Math.max(clamped - (100000.0 - clamped) / 2.0, 0.0);
                    shape.a((short) 329, Integer.valueOf((int) (Math.round((position - shift)
                            * ((21600.0F - adj3.intValue()) / 5400.0)) + shift)));
                }
                break;
            }
            // Same scheme with divisor 8096, adj2 complemented against 21600 and adj3 used
            // directly.
            case 108: {
                Integer adj1 = (Integer) shape.a((short) 327);
                Integer adj2 = (Integer) shape.a((short) 328);
                Integer adj3 = (Integer) shape.a((short) 329);
                int val1;
                if (adj1 != null) {
                    val1 = (int) (Math.round(50000.0 * ((8096.0 - (float) adj1.intValue()) / 8096.0)) + 25000.0);
                } else {
                    val1 = 50000;
                }
                shape.a((short) 327, Integer.valueOf(adj2 != null
                        ? (int) Math.round((21600.0 - (float) adj2.intValue()) / 21600.0 * 100000.0) : 25000));
                shape.a((short) 328, Integer.valueOf(val1));
                if (adj3 != null) {
                    float position = ((Integer) shape.a((short) 327)).intValue();
                    if (position < 0.0F) {
                        position = 0.0F;
                    } else if (position > 100000.0F) {
                        position = 100000.0F;
                    }
                    double clamped = position;
                    float shift = (float) Math.max(clamped - (100000.0 - clamped) / 2.0, 0.0);
                    shape.a((short) 329, Integer.valueOf((int) (Math.round((position - shift)
                            * ((float) adj3.intValue() / 5400.0)) + shift)));
                }
                break;
            }
            // These types get the same four fixed values whatever adjust values were read.
            case 178:
            case 179:
            case 180:
            case 181:
                shape.a((short) 327, Integer.valueOf(12500));
                shape.a((short) 328, Integer.valueOf(-8333));
                shape.a((short) 329, Integer.valueOf(106250));
                shape.a((short) 330, Integer.valueOf(-8333));
                break;
            // Shifted and scaled: 2700 becomes 12500 and 10125 becomes 46875.
            case 183: {
                Integer adj1 = (Integer) shape.a((short) 327);
                if (adj1 != null) {
                    shape.a((short) 327, Integer.valueOf((int) (Math.round(((float) adj1.intValue()
                            - 2700.0) / 7425.0 * 34375.0) + 12500.0)));
                }
                break;
            }
            // Scaled by 87500/18900: 18900 becomes 87500.
            case 184: {
                Integer adj1 = (Integer) shape.a((short) 327);
                if (adj1 != null) {
                    shape.a((short) 327, Integer.valueOf((int) Math.round((float) adj1.intValue() / 18900.0 * 87500.0)));
                }
                break;
            }
            // Scaled by 50000/10800: 5400 becomes 25000.
            case 185: {
                Integer adj1 = (Integer) shape.a((short) 327);
                if (adj1 != null) {
                    shape.a((short) 327, Integer.valueOf((int) Math.round((float) adj1.intValue() / 10800.0 * 50000.0)));
                }
                break;
            }
            // Scaled by 25000/5400: 5400 becomes 25000.
            case 186: {
                Integer adj1 = (Integer) shape.a((short) 327);
                if (adj1 != null) {
                    shape.a((short) 327, Integer.valueOf((int) Math.round((float) adj1.intValue() / 5400.0 * 25000.0)));
                }
                break;
            }
            // 327 is scaled by 12500/2700, default 6500; 328 is converted as in case 64.
            case 188: {
                Integer adj1 = (Integer) shape.a((short) 327);
                if (adj1 != null) {
                    shape.a((short) 327, Integer.valueOf((int) Math.round((float) adj1.intValue() / 2700.0 * 12500.0)));
                } else {
                    shape.a((short) 327, Integer.valueOf(6500));
                }
                Integer adj2 = (Integer) shape.a((short) 328);
                if (adj2 != null) {
                    shape.a((short) 328, Integer.valueOf((int) (Math.round(((float) adj2.intValue()
                            - 8640.0) / 4320.0 * 20000.0) - 10000.0)));
                }
                break;
            }
            case 189:
            case 190:
            case 191:
            case 192:
            case 193:
            case 194:
            case 195:
            case 196:
            case 197:
            case 198:
            case 199:
            case 200: {
                // The value read for id 508, with default true, decides: when it is false or null,
                // the line color becomes Color.NONE and g(true) is called on the shape.
                Boolean visible = (Boolean) shape.b((short) 508, Boolean.valueOf(true));
                if (visible == null || !visible) {
                    ((SimpleShape) shape).c(new PPTRGBColor(Color.NONE));
                    shape.g(true);
                }
                break;
            }
            default:
                break;
        }
    }
}
