/*
 * Lists each record type this package knows as an enum constant that pairs a numeric type id with
 * the class that reads records of that type, or null. recordHandlingClass turns the table into an
 * id-to-class map on its first call and answers later lookups from that map, so a reader can pick
 * a class for each id it meets. A null answer covers both unknown ids and types kept as raw bytes.
 * Containers such as Slide and SheetContainer also use the typeID fields to find their children by
 * type.
 */
package org.apache.poi.hslf.record;

import java.util.HashMap;
import java.util.Map;

/**
 * The record types of a binary presentation: each name, its type id, and the class that reads
 * records of it (null: kept as bytes).
 */
public enum RecordTypes {
    /**
     * Constants are not in id order (CryptSession10Container, 12052, comes before 11003); the map
     * built from them does not depend on that order unless an id repeats.
     */
    Document(1000, Document.class),
    DocumentAtom(1001, DocumentAtom.class),
    /**
     * A null class keeps the type out of the map, so recordHandlingClass(1002) answers null, just
     * as it does for an id missing from the table, such as 1003.
     */
    EndDocument(1002, null),
    Slide(1006, Slide.class),
    SlideAtom(1007, SlideAtom.class),
    Notes(1008, Notes.class),
    NotesAtom(1009, NotesAtom.class),
    Environment(1010, Environment.class),
    SlidePersistAtom(1011, SlidePersistAtom.class),
    MainMaster(1016, MainMaster.class),
    SSSlideInfoAtom(1017, SSSlideInfoAtom.class),
    ExObjList(1033, ExObjList.class),
    ExObjListAtom(1034, ExObjListAtom.class),
    PPDrawingGroup(1035, PPDrawingGroup.class),
    PPDrawing(1036, PPDrawing.class),
    RoundTripTheme12Atom(1038, null),
    RoundTripColorMapping12Atom(1039, null),
    /**
     * The constant name and the reading class differ here, as they do for HeadersFooters, ProgTags
     * and others; lookups go by id, never by name.
     */
    List(2000, ListContainer.class),
    FontCollection(2005, FontCollection.class),
    SoundCollection(2020, SoundCollection.class),
    SoundCollectionAtom(2021, SoundCollectionAtom.class),
    Sound(2022, Sound.class),
    SoundData(2023, SoundData.class),
    ColorSchemeAtom(2032, ColorSchemeAtom.class),
    OEShapeAtom(3009, OEShapeAtom.class),
    OEPlaceholderAtom(3011, OEPlaceholderAtom.class),
    OutlineTextRefAtom(3998, OutlineTextRefAtom.class),
    TextHeaderAtom(3999, TextHeaderAtom.class),
    TextCharsAtom(4000, TextCharsAtom.class),
    StyleTextPropAtom(4001, StyleTextPropAtom.class),
    BaseTextPropAtom(4002, BaseTextPropAtom.class),
    TxMasterStyleAtom(4003, TxMasterStyleAtom.class),
    TextRulerAtom(4006, TextRulerAtom.class),
    TextBytesAtom(4008, TextBytesAtom.class),
    ExtraParagraphStyleAtom(4012, ExtraParagraphStyleAtom.class),
    ExtendedPresRuleContainer(4014, ExtendedPresRuleContainer.class),
    ExtendedParagraphHeaderAtom(4015, ExtendedParagraphHeaderAtom.class),
    ExtraMasterParagraphStyleAtom(4018, ExtraMasterParagraphStyleAtom.class),
    FontEntityAtom(4023, FontEntityAtom.class),
    CString(4026, CString.class),
    ExOleObjAtom(4035, ExOleObjAtom.class),
    ExEmbed(4044, ExEmbed.class),
    ExHyperlinkAtom(4051, ExHyperlinkAtom.class),
    ExHyperlink(4055, ExHyperlink.class),
    /**
     * Several ids share MetaCharAtom (4056, 4087 to 4090 and 4117), so the class alone does not
     * show which of these types was read.
     */
    SlideNumberMCAtom(4056, MetaCharAtom.class),
    HeadersFooters(4057, HeadersFootersContainer.class),
    HeadersFootersAtom(4058, HeadersFootersAtom.class),
    TxInteractiveInfoAtom(4063, TxInteractiveInfoAtom.class),
    SlideListWithText(4080, SlideListWithText.class),
    AnimationInfoAtom(4081, AnimationInfoAtom.class),
    InteractiveInfo(4082, InteractiveInfo.class),
    InteractiveInfoAtom(4083, InteractiveInfoAtom.class),
    UserEditAtom(4085, UserEditAtom.class),
    CurrentUserAtom(4086, null),
    DateTimeMCAtom(4087, MetaCharAtom.class),
    GenericDateMCAtom(4088, MetaCharAtom.class),
    HeaderMCAtom(4089, MetaCharAtom.class),
    FooterMCAtom(4090, MetaCharAtom.class),
    ExMediaAtom(4100, ExMediaAtom.class),
    ExVideoContainer(4101, ExVideoContainer.class),
    ExMCIMovie(4103, ExMCIMovie.class),
    ExWAVAudioEmbedded(4111, ExWAVAudioEmbedded.class),
    ExWAVAudioLink(4112, ExWAVAudioLink.class),
    ExOleObjStg(4113, ExOleObjStg.class),
    ExWAVAudioEmbeddedAtom(4115, ExWAVAudioEmbeddedAtom.class),
    AnimationInfo(4116, AnimationInfo.class),
    RTFDateTimeMCAtom(4117, MetaCharAtom.class),
    ProgTags(5000, ShapeProgBinaryTagContainer.class),
    ProgStringTag(5001, null),
    ProgBinaryTag(5002, ShapeProgBinaryTagSubContainer.class),
    BinaryTagData(5003, BinaryTagDataBlob.class),
    /**
     * Both persist pointer block ids are read with PersistPtrHolder.
     */
    PersistPtrFullBlock(6001, PersistPtrHolder.class),
    PersistPtrIncrementalBlock(6002, PersistPtrHolder.class),
    CryptSession10Container(12052, CryptSession10Container.class),
    VisualShapeOrSoundAtom(11003, VisualShapeOrSoundAtom.class),
    VisualPageAtom(11009, VisualPageAtom.class),
    TimeConditionContainer(61733, TimeConditionContainer.class),
    TimeNodeAtom(61735, TimeNodeAtom.class),
    TimeConditionAtom(61736, TimeConditionAtom.class),
    TimeModifierAtom(61737, TimeModifierAtom.class),
    TimeBehaviorContainer(61738, TimeBehaviorContainer.class),
    TimeAnimateBehaviorContainer(61739, TimeAnimateBehaviorContainer.class),
    TimeColorBehaviorContainer(61740, TimeColorBehaviorContainer.class),
    TimeEffectBehaviorContainer(61741, TimeEffectBehaviorContainer.class),
    TimeMotionBehaviorContainer(61742, TimeMotionBehaviorContainer.class),
    TimeRotationBehaviorContainer(61743, TimeRotationBehaviorContainer.class),
    TimeScaleBehaviorContainer(61744, TimeScaleBehaviorContainer.class),
    TimeSetBehaviorContainer(61745, TimeSetBehaviorContainer.class),
    TimeCommandBehaviorContainer(61746, TimeCommandBehaviorContainer.class),
    TimeBehaviorAtom(61747, TimeBehaviorAtom.class),
    TimeAnimateBehaviorAtom(61748, TimeAnimateBehaviorAtom.class),
    TimeColorBehaviorAtom(61749, TimeColorBehaviorAtom.class),
    TimeEffectBehaviorAtom(61750, TimeEffectBehaviorAtom.class),
    TimeMotionBehaviorAtom(61751, TimeMotionBehaviorAtom.class),
    TimeRotationBehaviorAtom(61752, TimeRotationBehaviorAtom.class),
    TimeScaleBehaviorAtom(61753, TimeScaleBehaviorAtom.class),
    TimeSetBehaviorAtom(61754, TimeSetBehaviorAtom.class),
    TimeCommandBehaviorAtom(61755, TimeCommandBehaviorAtom.class),
    TimeClientVisualElement(61756, TimeClientVisualElement.class),
    TimePropertyList(61757, TimePropertyList.class),
    TimeVariantList(61758, TimeVariantList.class),
    TimeAnimationValueList(61759, TimeAnimationValueList.class),
    TimeIterateDataAtom(61760, TimeIterateDataAtom.class),
    TimeSequenceDataAtom(61761, TimeSequenceDataAtom.class),
    TimeVariantAtom(61762, TimeVariantAtom.class),
    TimeAnimationValueAtom(61763, TimeAnimationValueAtom.class),
    /**
     * Both time node container ids share TimeNodeContainer; Slide looks up its animation root by
     * ExtTimeNodeContainer's id.
     */
    ExtTimeNodeContainer(61764, TimeNodeContainer.class),
    SubEffectContainer(61765, TimeNodeContainer.class);

    /**
     * The id as stored in a record header; findFirstOfType compares it with each child's
     * getRecordType.
     */
    public final int typeID;
    public final Class<? extends Record> handlingClass;
    /**
     * Built lazily and touched only inside the synchronized recordHandlingClass, so concurrent
     * first calls build it only once.
     */
    private static Map<Integer, Class<? extends Record>> classes;

    RecordTypes(int typeID, Class<? extends Record> handlingClass) {
        this.typeID = typeID;
        this.handlingClass = handlingClass;
    }

    /** The class that reads records of a type, or null. */
    public static synchronized Class<? extends Record> recordHandlingClass(int typeID) {
        // The map is filled on the first call only; every later call just looks up.
        if (classes == null) {
            classes = new HashMap<Integer, Class<? extends Record>>();
            for (RecordTypes t : values()) {
                // Each non-null class is keyed by its id; if two constants shared an id, the later
                // one in declaration order would replace the earlier.
                if (t.handlingClass != null) classes.put(t.typeID, t.handlingClass);
            }
        }
        // For example, 4023 gives FontEntityAtom.class, while an id not in the map gives null.
        return classes.get(typeID);
    }
}
