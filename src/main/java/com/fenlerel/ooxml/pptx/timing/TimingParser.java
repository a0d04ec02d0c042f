/*
 * Translates a slide's PresentationML timing XML into the binary time record tree of the HSLF
 * model. parseRoot resets a shared TimingState and walks the time node list; each parse method
 * matches one element tag, opens a node on that state with beginNode, fills the records the state
 * exposes (timeNode, behavior, condition or visualElement), then closes it with endNode. Nested
 * time node lists recurse through parseTimeNode back into parseTimeNodes, so the XML nesting
 * becomes the record nesting. The casts of state.behavior assume beginNode, given the local tag
 * name, has set up a behavior container of the matching type. Attribute text becomes record values
 * through TimingState lookup tables, fixed string comparisons and unit scaling such as 60000ths of
 * a degree and 100000ths of a unit.
 */
package com.fenlerel.ooxml.pptx.timing;

import com.fenlerel.awt.Color;
import com.fenlerel.drawml.parse.DrawMLStyleParser;
import com.fenlerel.drawml.parse.XmlHelper;
import com.fenlerel.util.Pair;

import org.apache.poi.hslf.model.Shape;
import org.apache.poi.hslf.model.Sheet;
import org.apache.poi.hslf.model.Slide;
import org.apache.poi.hslf.model.TextShape;
import org.apache.poi.hslf.model.color.PPTXColor;
import org.apache.poi.hslf.record.TimeAnimateBehaviorAtom;
import org.apache.poi.hslf.record.TimeAnimateBehaviorContainer;
import org.apache.poi.hslf.record.TimeAnimateColor;
import org.apache.poi.hslf.record.TimeAnimationValueAtom;
import org.apache.poi.hslf.record.TimeAnimationValueList;
import org.apache.poi.hslf.record.TimeBehaviorAtom;
import org.apache.poi.hslf.record.TimeBehaviorContainer;
import org.apache.poi.hslf.record.TimeClientVisualElement;
import org.apache.poi.hslf.record.TimeColorBehaviorAtom;
import org.apache.poi.hslf.record.TimeColorBehaviorContainer;
import org.apache.poi.hslf.record.TimeCommandBehaviorAtom;
import org.apache.poi.hslf.record.TimeCommandBehaviorContainer;
import org.apache.poi.hslf.record.TimeConditionAtom;
import org.apache.poi.hslf.record.TimeConditionContainer;
import org.apache.poi.hslf.record.TimeEffectBehaviorAtom;
import org.apache.poi.hslf.record.TimeEffectBehaviorContainer;
import org.apache.poi.hslf.record.TimeIterateDataAtom;
import org.apache.poi.hslf.record.TimeModifierAtom;
import org.apache.poi.hslf.record.TimeMotionBehaviorAtom;
import org.apache.poi.hslf.record.TimeMotionBehaviorContainer;
import org.apache.poi.hslf.record.TimeNodeAtom;
import org.apache.poi.hslf.record.TimeNodeContainer;
import org.apache.poi.hslf.record.TimePropertyList;
import org.apache.poi.hslf.record.TimeRotationBehaviorAtom;
import org.apache.poi.hslf.record.TimeScaleBehaviorAtom;
import org.apache.poi.hslf.record.TimeSequenceDataAtom;
import org.apache.poi.hslf.record.TimeSetBehaviorContainer;
import org.apache.poi.hslf.record.TimeVariantAtom;
import org.apache.poi.hslf.record.TimeVariantList;
import org.apache.poi.hslf.record.VisualPageAtom;
import org.apache.poi.hslf.record.VisualShapeOrSoundAtom;
import org.apache.poi.util.LittleEndian;
import org.w3c.dom.Element;

/**
 * Builds the binary time node tree from a slide's timing XML.
 */
public final class TimingParser

{
    /**
     * Working state for one parse. Every parseRoot call replaces it, and all the parse methods
     * read and write it, so one parser instance cannot build two trees at the same time.
     */
    protected TimingState state;

    /**
     * Sheet the timing belongs to. It is passed along with each parsed PPTXColor to obtain a
     * Color, and when it is a Slide it is used to find target shapes by id.
     */
    private Sheet sheet;

    /**
     * The sheet is kept for the parser's lifetime and shared by every parseRoot call.
     */
    public TimingParser(Sheet sheet)
    {
        this.sheet = sheet;
    }

    /**
     * Starts a fresh TimingState, so the results of any earlier call are dropped. It returns that
     * state's root after the optional child list has been walked; without such a child, the root
     * is returned exactly as the new state created it.
     */
    public final TimeNodeContainer parseRoot(Element node)
    {
        state = new TimingState();

        Element nTnLst = XmlHelper.findChild(node, new String[] { "" });
        if (nTnLst != null)
        {
            parseTimeNodes(nTnLst);
        }

        return state.root;
    }

    /**
     * Walks each child of a time node list and dispatches on its tag. The checks are independent
     * ifs rather than else-ifs, and the helper calls test the tag themselves, so a child that
     * matches nothing is skipped silently. Nested lists come back here through parseTimeNode,
     * which gives a depth-first recursion.
     */
    private void parseTimeNodes(Element nTnLst)
    {
        for (Element xTn : XmlHelper.childElements(nTnLst))
        {
            if (xTn != null && "".equals(xTn.getTagName()))
            {
                // The local tag name tells TimingState which kind of node to open, and the endNode
                // below must pair with it.
                state.beginNode(XmlHelper.localName(xTn.getTagName()));
                parseTimeNode(XmlHelper.findChild(xTn, new String[] { "" }));
                state.endNode();
            }

            // p:seq
            if (xTn != null && "p:seq".equals(xTn.getTagName()))
            {
                state.beginNode(XmlHelper.localName(xTn.getTagName()));
                // Each recognised sequence attribute sets the object field and also writes it,
                // with its flag bit, into the raw _data buffer, so the field and the serialized
                // bytes stay in step.
                TimeSequenceDataAtom sda = new TimeSequenceDataAtom();
                // concurrent="0" prevAc="skipTimed" nextAc="seek"

                String concurrency = XmlHelper.getAttribute(xTn, "concurrent");
                // concurrent is parsed as an integer. A non-numeric value throws
                // NumberFormatException, which nothing here catches, so the whole parse stops.
                if (concurrency != null)
                {
                    sda._concurrency = Integer.parseInt(concurrency);
                    sda._fConcurrencyPropertyUsed = true;
                    LittleEndian.c(sda._data, 0, sda._concurrency);
                    TimeSequenceDataAtom.a(sda._data, 16, 0, sda._fConcurrencyPropertyUsed);
                }

                String prevAc = XmlHelper.getAttribute(xTn, "prevAc");
                // Only skipTimed is recognised for prevAc; any other value leaves the atom's
                // previous action as constructed.
                if (prevAc != null && "skipTimed".equals(prevAc))
                {
                    sda._previousAction = 1;
                    sda._fNextActionPropertyUsed = true;
                    LittleEndian.c(sda._data, 8, sda._previousAction);
                    TimeSequenceDataAtom.a(sda._data, 16, 2, sda._fNextActionPropertyUsed);
                }

                String nextAc = XmlHelper.getAttribute(xTn, "nextAc");
                // Only seek is recognised for nextAc; other values leave the next action as
                // constructed.
                if (nextAc != null && "seek".equals(nextAc))
                {
                    sda._nextAction = 1;
                    sda._fNextActionPropertyUsed = true;
                    LittleEndian.c(sda._data, 4, sda._nextAction);
                    TimeSequenceDataAtom.a(sda._data, 16, 1, sda._fNextActionPropertyUsed);
                }

                // Attached to the node opened above. parseTimeNode then adds the shared timing
                // attributes to the same state.timeNode.
                state.timeNode._sequenceDataAtom = sda;

                parseTimeNode(XmlHelper.findChild(xTn, new String[] { "" }));

                // p:nextCondLst
                Element nNextCondLst = XmlHelper.findChild(xTn, new String[] { "p:nextCondLst" });
                // Each child returned for the next condition list becomes a Next condition, and
                // parseCondition files those among the begin conditions of the current time node.
                if (nNextCondLst != null 
                		&& "p:nextCondLst".equals(nNextCondLst.getTagName()))
                {
                    for (Element xCond : XmlHelper.findChildren(nNextCondLst, new String[] {}))
                    {
                        parseCondition(TimeConditionContainer.ConditionType.TL_CT_Next, xCond);
                    }
                }

                // p:prevCondLst
                Element nPrevCondLst = XmlHelper.findChild(xTn, new String[] { "p:prevCondLst" });
                // Previous conditions are filed by parseCondition among the end conditions.
                if (nPrevCondLst != null 
                		&& "p:prevCondLst".equals(nPrevCondLst.getTagName()))
                {
                    for (Element xCond : XmlHelper.findChildren(nPrevCondLst, new String[] {}))
                    {
                        parseCondition(TimeConditionContainer.ConditionType.TL_CT_Previous, xCond);
                    }
                }

                state.endNode();
            }

            // p:anim
            if (xTn != null && "p:anim".equals(xTn.getTagName()))
            {
                state.beginNode(XmlHelper.localName(xTn.getTagName()));

                // The cast expects beginNode to have opened an animate behavior for this tag; any
                // other behavior type would raise ClassCastException.
                TimeAnimateBehaviorContainer btc = (TimeAnimateBehaviorContainer) state.behavior;

                String by = XmlHelper.getAttribute(xTn, "");
                if (by != null)
                {
                    // The three value atoms use ids 1, 2 and 3 with value kind 3, so by, from and
                    // to are stored as strings exactly as written.
                    btc.a(new TimeVariantAtom(1, 3, by));
                }

                String from = XmlHelper.getAttribute(xTn, "from");
                if (from != null)
                {
                    btc.b(new TimeVariantAtom(2, 3, from));
                }

                String to = XmlHelper.getAttribute(xTn, "");
                if (to != null)
                {
                    btc.c(new TimeVariantAtom(3, 3, to));
                }
                String calcmode = XmlHelper.getAttribute(xTn, "calcmode");
                if (calcmode != null)
                {
                    // A calcmode that matches none of the three comparisons leaves the atom
                    // untouched.
                    if ("discrete".equals(calcmode))
                    {
                        ((TimeAnimateBehaviorAtom) btc.h())
                                .d(0);
                    }
                    else if ("".equals(calcmode))
                    {
                        ((TimeAnimateBehaviorAtom) btc.h())
                                .d(1);
                    }
                    else if ("".equals(calcmode))
                    {
                        ((TimeAnimateBehaviorAtom) btc.h())
                                .d(2);
                    }
                }
                String valueType = XmlHelper.getAttribute(xTn, "valueType");
                if (valueType != null)
                {
                    // str maps to 0 and num to 1; an unmatched valueType changes nothing.
                    if ("str".equals(valueType))
                    {
                        ((TimeAnimateBehaviorAtom) btc.h())
                                .e(0);
                    }
                    else if ("num".equals(valueType))
                    {
                        ((TimeAnimateBehaviorAtom) btc.h())
                                .e(1);
                    }
                    else if ("".equals(valueType))
                    {
                        ((TimeAnimateBehaviorAtom) btc.h())
                                .e(2);
                    }
                }

                // Each child is first offered to parseBehaviorProps, which ignores elements
                // carrying none of its tags, and is then checked as the keyframe list.
                for (Element xChild : XmlHelper.childElements(xTn))
                {
                    parseBehaviorProps(xChild);
                    
                    if (xChild != null && "".equals(xChild.getTagName()))
                    {
                        for (Element xTav : XmlHelper.childElements(xChild))
                        {
                            if (xTav != null && "".equals(xTav.getTagName()))
                            {
                                // One keyframe entry is made per matching child. It is appended to
                                // the behavior only after its time, formula and value have been
                                // filled in.
                                TimeAnimationValueList.TAVEntry tav = new TimeAnimationValueList.TAVEntry();
                                
                                String tm = XmlHelper.getAttribute(xTav, "");
                                if (tm != null)
                                {
                                	// indefinite leaves the entry without an animation value atom.
                                	if (!"indefinite".equals(tm))
                                	{
                                		// The cast binds before the division, so the long is
                                		// truncated to int first and then integer-divided by 100:
                                		// 50000 becomes 500, and 99 becomes 0.
                                		int time = (int) Long.parseLong(tm) / 100;
                                		tav._animationValue = new TimeAnimationValueAtom(time);
                                	}
                                }
                                
                                String formula =  XmlHelper.getAttribute(xTav, "");
                                // A missing formula is stored as an empty string rather than null,
                                // so every entry carries a formula atom.
                                if (formula == null)
                                	formula = "";
                                tav._formula = new TimeVariantAtom(1, 3, formula);
                                
                                
                                // Stays null when the val element or its first child is missing,
                                // and the entry is then stored without a value.
                                TimeVariantAtom value = null;
                                Element nVal = XmlHelper.findChild(xTav, new String[] { "p:val" });
                                if (nVal != null && "p:val".equals(nVal.getTagName()))
                                {
                                	Element valChildElement = XmlHelper.firstChildElement(nVal);
                                	
                                	if (valChildElement != null)
                                	{
	                                    String tagName = XmlHelper.localName(valChildElement.getTagName());
	                                    
	                                    // The value kind passed first matches the Java type that
	                                    // follows: 0 with Boolean, 1 with Integer, 2 with a float
	                                    // and 3 with a String.
	                                    if ("boolVal".equals(tagName))
	                                    {
	                                    	value = new TimeVariantAtom(
	                                    			0, Boolean.valueOf(XmlHelper.getBooleanAttribute(valChildElement, 
	                                                        "val")));
	                                    }
	                                    else if ("intVal".equals(tagName))
	                                    {
	                                        value = new TimeVariantAtom(
	                                        		1,
	                                        		Integer.valueOf(XmlHelper.getIntAttribute(valChildElement, 
		                                                        "val")));
	                                    }
	                                    else if ("".equals(tagName))
	                                    {
	                                    	value = new TimeVariantAtom(
	                                    			2,
	                                    			XmlHelper.getFloatAttribute(valChildElement, 
		                                                        "val"));
	                                    }
	                                    else if ("strVal".equals(tagName))
	                                    {
	                                    	value = new TimeVariantAtom(
	                                    			3, 
	                                    			XmlHelper.getAttribute(valChildElement, 
		                                                        "val"));
	                                    }
	                                    else if ("".equals(tagName))
	                                    {
	                                        PPTXColor pptxColor = DrawMLStyleParser.parseColor(valChildElement);
	                                        // A color that cannot be parsed falls back to
	                                        // Color.DEFAULT, so the keyframe still gets a value.
	                                        // The color is then stored as a string built from #
	                                        // and Color's string form.
	                                        Color color = pptxColor == null ? Color.DEFAULT : pptxColor.a(sheet);
	                                         
	                                        value = new TimeVariantAtom(
	                                        		3, 
	                                        		"#" + color + "");
	                                    }
                                	}
                                }
                                tav._value = value;
                                
                                ((TimeAnimateBehaviorContainer) state.behavior).a(tav);
                            }
                        }

                    }
                    
                }
                state.endNode();
            }
            // These helpers test the tag themselves and act only on their own elements, so calling
            // them for every child has no effect on other tags.
            parseAnimColor(xTn);
            parseAnimEffect(xTn);
            parseAnimMotion(xTn);

            if (xTn != null && "p:animRot".equals(xTn.getTagName()))
            {
                state.beginNode(XmlHelper.localName(xTn.getTagName()));

                // The rotation atom is taken from the behavior opened by beginNode and cast;
                // parseRotation converts each angle to degrees.
                TimeRotationBehaviorAtom rba = (TimeRotationBehaviorAtom) state.behavior
                        .h();

                String by = XmlHelper.getAttribute(xTn, "");
                if (by != null)
                {
                    rba.setOffsetAngle(parseRotation(by));
                }

                String from = XmlHelper.getAttribute(xTn, "from");
                if (from != null)
                {
                    rba.setFromAngle(parseRotation(from));
                }

                String to = XmlHelper.getAttribute(xTn, "");
                if (to != null)
                {
                    rba.setToAngle(parseRotation(to));
                }

                // Here a single child found by findChild is handed to parseBehaviorProps, whereas
                // the other behaviors offer every child.
                parseBehaviorProps(XmlHelper.findChild(xTn, new String[] { "" }));

                state.endNode();
            }
            parseAnimScale(xTn);
            parseSet(xTn);
            parseCommand(xTn);

            // Audio and video share one branch. Without a media node child, no node is begun or
            // ended and the element is ignored.
            if (xTn != null && ("p:audio".equals(xTn.getTagName()) || "p:video".equals(xTn.getTagName())))
            {
                Element node = XmlHelper.findChild(xTn, new String[] { "p:cMediaNode" });
                if (node != null)
                {
                    state.beginNode(XmlHelper.localName(xTn.getTagName()));

                    TimingState ts = state;

                    String mute = XmlHelper.getAttribute(node, "mute");
                    if (mute != null)
                    {
                        boolean mute_val = XmlHelper.parseBoolean(mute);

                        TimeVariantAtom timeVariantAtom = new TimeVariantAtom(
                                TimePropertyList.TimePropertyID4TimeNode.TL_TPID_MediaMute
                                        .getId(), 0,
                                Boolean.valueOf(mute_val));
                        // Media attributes become time node properties: booleans with kind 0,
                        // integers with kind 1 and floats with kind 2.
                        ts.timeNode.addProperty(timeVariantAtom);
                    }

                    String numSlides = XmlHelper.getAttribute(node, "");
                    if (numSlides != null)
                    {
                        // numSlides must be an integer; otherwise NumberFormatException ends the
                        // parse.
                        int numSlides_val = Integer.parseInt(numSlides);

                        TimeVariantAtom timeVariantAtom = new TimeVariantAtom(
                                TimePropertyList.TimePropertyID4TimeNode.TL_TPID_SlideCount
                                        .getId(), 1,
                                Integer.valueOf(numSlides_val));
                        ts.timeNode.addProperty(timeVariantAtom);
                    }

                    String showWhenStopped = XmlHelper.getAttribute(node,
                            "showWhenStopped");
                    if (showWhenStopped != null)
                    {
                        boolean showWhenStopped_val = XmlHelper
                                .parseBoolean(showWhenStopped);

                        TimeVariantAtom timeVariantAtom = new TimeVariantAtom(
                                TimePropertyList.TimePropertyID4TimeNode.TL_TPID_HideWhenStopped
                                        .getId(), 0,
                                Boolean.valueOf(!showWhenStopped_val));
                        // The value is inverted because the property records hiding: a true
                        // showWhenStopped stores HideWhenStopped as false.
                        ts.timeNode.addProperty(timeVariantAtom);
                    }

                    String volume = XmlHelper.getAttribute(node, "");
                    if (volume != null)
                    {
                        int volume_val = Integer.parseInt(volume);

                        // Volume is read in 100000ths: 80000 becomes 0.8f and 100000 becomes 1.0f.
                        TimeVariantAtom timeVariantAtom = new TimeVariantAtom(
                                TimePropertyList.TimePropertyID4TimeNode.TL_TPID_MediaVolume
                                        .getId(), 2,
                                Float.valueOf(volume_val / 100000f));
                        ts.timeNode.addProperty(timeVariantAtom);
                    }

                    // The media node's own time node and target are parsed inside the begin/end
                    // bracket. Target kind 2 makes parseVisualElement attach the target to this
                    // time node and add a modifier.
                    parseTimeNode(XmlHelper.findChild(node, new String[] { "" }));
                    parseVisualElement(XmlHelper.findChild(node, new String[] { "" }), 2);

                    state.endNode();
                }
            }
        }
    }

    /**
     * Command behavior: stores the command text as a string atom, maps the type attribute to a
     * number and offers every child to parseBehaviorProps, all between beginNode and endNode.
     */
    private void parseCommand(Element node)
    {
        if (node != null && "p:cmd".equals(node.getTagName()))
        {
            state.beginNode(XmlHelper.localName(node.getTagName()));

            TimeCommandBehaviorContainer tcbc = (TimeCommandBehaviorContainer) state.behavior;

            String cmd = XmlHelper.getAttribute(node, "cmd");
            if (cmd != null)
            {
                tcbc.a(new TimeVariantAtom(1, 3, cmd));
            }

            String type = XmlHelper.getAttribute(node, "type");
            if (type != null)
            {
                // call maps to 1 and verb to 2; a type that matches no comparison leaves the atom
                // unchanged.
                if ("call".equals(type))
                {
                    ((TimeCommandBehaviorAtom) tcbc.h())
                            .d(1);
                }
                else if ("".equals(type))
                {
                    ((TimeCommandBehaviorAtom) tcbc.h())
                            .d(0);
                }
                else if ("verb".equals(type))
                {
                    ((TimeCommandBehaviorAtom) tcbc.h())
                            .d(2);
                }
            }

            for (Element xChild : XmlHelper.childElements(node))
            {
                parseBehaviorProps(xChild);
            }

            state.endNode();
        }
    }

    /**
     * Set behavior: reads the value elements under the matching child and stores each one as a
     * string through addSetValue, whatever its original kind.
     */
    private void parseSet(Element node)
    {
        if (node != null && "p:set".equals(node.getTagName()))
        {
            state.beginNode(XmlHelper.localName(node.getTagName()));

            for (Element xChild : XmlHelper.childElements(node))
            {
                parseBehaviorProps(xChild);
                
                if (xChild != null && "".equals(xChild.getTagName()))
                {
                    for (Element xValue : XmlHelper.childElements(xChild))
                    {
                        // boolVal
                        if (xValue != null && "p:boolVal".equals(xValue.getTagName()))
                        {
                            String val = XmlHelper.getAttribute(xValue, "val");
                            // Booleans are normalised to the text true or false before storing.
                            addSetValue(String.valueOf(XmlHelper.parseBoolean(val)));
                        }

                        // The other listed value tags keep the raw val text, which is null when
                        // the attribute is missing.
                        if (xValue != null)
                        {
                            String xValueTag = xValue.getTagName();
                            if ("p:intVal".equals(xValueTag) 
                                || "".equals(xValueTag)
                                || "p:strVal".equals(xValueTag))
                            {
                                String val = XmlHelper.getAttribute(xValue, "val");
                                addSetValue(val);
                            }
                        }
                    }
                }
            }

            state.endNode();
        }
    }

    /**
     * Every set value is stored with id 1 and kind 3, a string, so integers and floats reach the
     * record as text.
     */
    private void addSetValue(String value)
    {
		TimeVariantAtom timeVariantAtom = new TimeVariantAtom(1,
				3, value);
		TimeSetBehaviorContainer tsbc = ((TimeSetBehaviorContainer) state.behavior);
		tsbc.a(timeVariantAtom);
		tsbc.l();
    }

    /**
     * Scale behavior: sets zoomContents and turns up to three pair children into float pairs by
     * dividing each component by 1000, so 150000 and 50000 give 150.0 and 50.0.
     */
    private void parseAnimScale(Element node)
    {
        if (node != null && "p:animScale".equals(node.getTagName()))
        {
            state.beginNode(XmlHelper.localName(node.getTagName()));

            String zoomContents = XmlHelper.getAttribute(node, "zoomContents");
            if (zoomContents != null)
            {
                // Boolean.parseBoolean accepts only true, ignoring case, so a value of 1 yields
                // false here.
                boolean zoomContents_val = Boolean
                        .parseBoolean(zoomContents);
                ((TimeScaleBehaviorAtom) state.behavior.h()).a(zoomContents_val);
            }

            for (Element xChild : XmlHelper.childElements(node))
            {
                parseBehaviorProps(xChild);
                
                if (xChild != null && "".equals(xChild.getTagName()))
                {
                    // parsePair yields 0,0 when either coordinate is missing, so a half-specified
                    // pair sets both components to 0.
                    int[] pair = parsePair(xChild);
                    ((TimeScaleBehaviorAtom) state.behavior.h())
                            .a(new Pair<Float, Float>(pair[0] / 1000f,
                                    pair[1] / 1000f));
                }

                if (xChild != null && "p:from".equals(xChild.getTagName()))
                {
                    int[] pair = parsePair(xChild);
                    ((TimeScaleBehaviorAtom) state.behavior.h())
                            .b(new Pair<Float, Float>(pair[0] / 1000f,
                                    pair[1] / 1000f));
                }

                if (xChild != null && "".equals(xChild.getTagName()))
                {
                    int[] pair = parsePair(xChild);
                    ((TimeScaleBehaviorAtom) state.behavior.h())
                            .c(new Pair<Float, Float>(pair[0] / 1000f,
                                    pair[1] / 1000f));
                }
            }

            state.endNode();
        }
    }

    // Angles are given in 60000ths of a degree.
    private static float parseRotation(String rot)
    {
        // Float division by 60000: 5400000 gives 90.0 and -2700000 gives -45.0. A non-integer
        // string throws NumberFormatException.
        return Long.parseLong(rot) / 60000f;
    }

    /**
     * Motion behavior: stores the path text, the origin and the path edit mode, then reads offset,
     * from and to pairs without any unit scaling.
     */
    private void parseAnimMotion(Element node)
    {
        if (node != null && "p:animMotion".equals(node.getTagName()))
        {
            state.beginNode(XmlHelper.localName(node.getTagName()));

            TimeMotionBehaviorContainer tmbc = (TimeMotionBehaviorContainer) state.behavior;

            String path = XmlHelper.getAttribute(node, "path");
            if (path != null)
            {
                tmbc.setPath(new TimeVariantAtom(1, 3, path));
            }

            String origin = XmlHelper.getAttribute(node, "origin");
            if (origin != null)
            {
                // layout maps to origin 2; every other value, unknown ones included, maps to 0.
                if ("layout".equals(origin))
                {
                    ((TimeMotionBehaviorAtom) tmbc.h()).setBehaviorOrigin(2);
                }
                else
                {
                    ((TimeMotionBehaviorAtom) tmbc.h()).setBehaviorOrigin(0);
                }
            }

            String pathEditMode = XmlHelper.getAttribute(node,
                    "pathEditMode");
            if (pathEditMode != null)
            {
                boolean pathEditMode_val;
                // Only fixed yields true; relative and unrecognised values both yield false.
                if ("fixed".equals(pathEditMode))
                {
                    pathEditMode_val = true;
                }
                else if ("relative"
                        .equals(pathEditMode))
                {
                    pathEditMode_val = false;
                }
                else
                {
                    pathEditMode_val = false;
                }

                TimeVariantAtom timeVariantAtom = new TimeVariantAtom(
                        TimePropertyList.TimePropertyID4TimeBehavior.TL_TBPID_MotionPathEditRelative
                                .getId(), 0,
                        Boolean.valueOf(pathEditMode_val));
                tmbc.f().a(timeVariantAtom);
            }

            for (Element xChild : XmlHelper.childElements(node))
            {
                parseBehaviorProps(xChild);

                if (xChild != null && "".equals(xChild.getTagName()))
                {
                    // Motion pairs keep their raw integer values, unlike the scale pairs, which
                    // are divided by 1000.
                    int[] pair = parsePair(xChild);
                    ((TimeMotionBehaviorAtom) state.behavior.h())
                            .setOffset(new Pair<Float, Float>(Float
                                    .valueOf(pair[0]), Float.valueOf(pair[1])));
                }

                if (xChild != null && "p:from".equals(xChild.getTagName()))
                {
                    int[] pair = parsePair(xChild);
                    ((TimeMotionBehaviorAtom) state.behavior.h())
                            .setFrom(new Pair<Float, Float>(Float
                                    .valueOf(pair[0]), Float.valueOf(pair[1])));
                }

                if (xChild != null && "".equals(xChild.getTagName()))
                {
                    int[] pair = parsePair(xChild);
                    ((TimeMotionBehaviorAtom) state.behavior.h())
                            .setTo(new Pair<Float, Float>(Float
                                    .valueOf(pair[0]), Float.valueOf(pair[1])));
                }
            }

            state.endNode();
        }
    }

    /**
     * Reads two coordinate attributes and returns them as a two-element array. Both must be
     * present or 0,0 is returned, and a non-integer value throws NumberFormatException.
     */
    private static int[] parsePair(Element node)
    {
        String x = XmlHelper.getAttribute(node, "");
        String y = XmlHelper.getAttribute(node, "");

        if (x != null && y != null)
        {
            return new int[] { Integer.parseInt(x), Integer.parseInt(y) };
        }
        else
        {
            return new int[] { 0, 0 };
        }
    }

    /**
     * Effect behavior: maps the transition, keeps the first segment of the filter and turns each
     * progress child's value into a float atom.
     */
    private void parseAnimEffect(Element node)
    {
        if (node != null && "p:animEffect".equals(node.getTagName()))
        {
            state.beginNode(XmlHelper.localName(node.getTagName()));

            TimeEffectBehaviorContainer tebc = (TimeEffectBehaviorContainer) state.behavior;

            String transition = XmlHelper.getAttribute(node, "transition");
            if (transition != null)
            {
                // out maps to 1; any other transition value maps to 0.
                if ("out".equals(transition))
                {
                    ((TimeEffectBehaviorAtom) tebc.h())
                            .d(1);
                }
                else
                {
                    ((TimeEffectBehaviorAtom) tebc.h())
                            .d(0);
                }
            }

            String filter = XmlHelper.getAttribute(node, "filter");
            if (filter != null)
            {
                // Only the text before the first semicolon is stored, so a;b stores a. Without a
                // semicolon the whole value is kept.
                String[] arr = filter.split(";");

                tebc.b(new TimeVariantAtom(1, 3,
                        arr[0]));
            }

            for (Element xChild : XmlHelper.childElements(node))
            {
                parseBehaviorProps(xChild);
                
                if (xChild != null && "p:progress".equals(xChild.getTagName()))
                {
                    Element nVal = XmlHelper.findChild(xChild,
                            new String[] { "" });

                    if (nVal != null)
                    {
                        // The two-argument form gives only the kind, 2, so the progress value is
                        // stored as a float.
                        TimeVariantAtom timeVariantAtom = new TimeVariantAtom(2,
                                XmlHelper.getFloatAttribute(nVal, "val"));
                        ((TimeEffectBehaviorContainer) state.behavior)
                                .a(timeVariantAtom);
                    }
                }
            }

            state.endNode();
        }
    }

    /**
     * Color behavior: sets the color model and direction properties, then turns by, from and to
     * children into TimeAnimateColor values on the color atom.
     */
    private void parseAnimColor(Element node)
    {
        if (node != null && "".equals(node.getTagName()))
        {

            state.beginNode(XmlHelper.localName(node.getTagName()));

            TimeColorBehaviorContainer clrBehavior = (TimeColorBehaviorContainer) state.behavior;

            String clrSpace = XmlHelper.getAttribute(node, "");
            if (clrSpace != null)
            {
                if ("".equals(clrSpace))
                {
                    // Each recognised color space adds a ColorColorModel property (1 here, 0 for
                    // rgb) and also makes a call on the color atom. An unmatched space does
                    // neither.
                    TimeVariantAtom timeVariantAtom = new TimeVariantAtom(
                            TimePropertyList.TimePropertyID4TimeBehavior.TL_TBPID_ColorColorModel
                                    .getId(), 1,
                            Integer.valueOf(1));
                    clrBehavior.f().a(timeVariantAtom);
                    ((TimeColorBehaviorAtom) clrBehavior.h()).h();
                }
                else if ("rgb".equals(clrSpace))
                {
                    TimeVariantAtom timeVariantAtom = new TimeVariantAtom(
                            TimePropertyList.TimePropertyID4TimeBehavior.TL_TBPID_ColorColorModel
                                    .getId(), 1,
                            Integer.valueOf(0));
                    clrBehavior.f().a(timeVariantAtom);
                    ((TimeColorBehaviorAtom) clrBehavior.h()).h();
                }
            }

            String rotationDirection = XmlHelper.getAttribute(node, "dir");
            if (rotationDirection != null)
            {
                // Direction is handled the same way, with values 1 and 0; an unmatched value adds
                // nothing.
                if ("".equals(rotationDirection))
                {
                    TimeVariantAtom timeVariantAtom = new TimeVariantAtom(
                            TimePropertyList.TimePropertyID4TimeBehavior.TL_TBPID_ColorDirection
                                    .getId(), 1,
                            Integer.valueOf(1));
                    clrBehavior.f().a(timeVariantAtom);
                    ((TimeColorBehaviorAtom) clrBehavior.h()).i();
                }
                else if ("".equals(rotationDirection))
                {
                    TimeVariantAtom timeVariantAtom = new TimeVariantAtom(
                            TimePropertyList.TimePropertyID4TimeBehavior.TL_TBPID_ColorDirection
                                    .getId(), 1,
                            Integer.valueOf(0));
                    clrBehavior.f().a(timeVariantAtom);
                    ((TimeColorBehaviorAtom) clrBehavior.h()).i();
                }
            }

            for (Element xChild : XmlHelper.childElements(node))
            {
                parseBehaviorProps(xChild);
                if (xChild != null && "".equals(xChild.getTagName()))
                {
                    for (Element xByValue : XmlHelper.childElements(xChild))
                    {
                        if (xByValue != null
                                && "".equals(xByValue.getTagName()))
                        {
                            // Hue is read in 60000ths of a degree and rescaled to 0..255. For
                            // example, 10800000 is 180 degrees, which gives round(127.5) = 128. A
                            // missing component becomes 0.
                            String h = XmlHelper.getAttribute(xByValue,
                                    "");
                            int h_val = h != null ? Math.round(Float
                                    .parseFloat(h) / 60000f
                                    * 255f / 360f) : 0;

                            String s = XmlHelper.getAttribute(xByValue,
                                    "");
                            // Saturation and lightness are read in 100000ths and rescaled to
                            // 0..255, so 50000 gives round(127.5) = 128.
                            int s_val = s != null ? Math.round(Float
                                    .parseFloat(s) / 100000f * 255f) : 0;

                            String l = XmlHelper.getAttribute(xByValue,
                                    "");
                            int l_val = l != null ? Math.round(Float
                                    .parseFloat(l) / 100000f * 255f) : 0;

                            // Model 1 is used for these components, and they are passed in hue,
                            // lightness, saturation order.
                            TimeAnimateColor tac = new TimeAnimateColor(
                                    1,
                                    h_val, l_val, s_val);
                            ((TimeColorBehaviorAtom) ((TimeColorBehaviorContainer) state.behavior)
                                    .h()).a(tac);

                        }

                        if (xByValue != null
                                && "p:rgb".equals(xByValue.getTagName()))
                        {
                            String r = XmlHelper.getAttribute(xByValue,
                                    "");
                            // RGB components use the same 100000ths scale, so 100000 gives 255 and
                            // a missing component gives 0.
                            int r_val = r != null ? Math.round(Float
                                    .parseFloat(r) / 100000f * 255f) : 0;

                            String g = XmlHelper.getAttribute(xByValue,
                                    "");
                            int g_val = g != null ? Math.round(Float
                                    .parseFloat(g) / 100000f * 255f) : 0;

                            String b = XmlHelper.getAttribute(xByValue,
                                    "");
                            int b_val = b != null ? Math.round(Float
                                    .parseFloat(b) / 100000f * 255f) : 0;

                            // Model 0 pairs with RGB, matching the rgb color model property set
                            // above.
                            TimeAnimateColor tac = new TimeAnimateColor(
                                    0,
                                    r_val, g_val, b_val);
                            ((TimeColorBehaviorAtom) ((TimeColorBehaviorContainer) state.behavior)
                                    .h()).a(tac);

                        }
                    }
                }

                if ((xChild != null) && "p:from".equals(xChild.getTagName()))
                {
                    // From and to colors go through the DrawML color parser and are resolved
                    // against the sheet. An unparseable color is skipped, which leaves that slot
                    // of the atom unchanged.
                    PPTXColor fromOpc = DrawMLStyleParser.parseColor(xChild);
                    
                    if (fromOpc != null)
                    {
                        Color fromColor = fromOpc.a(sheet);

                        // Resolved colors are stored in model 0 with red, green and blue, whatever
                        // form they had in the XML.
                        TimeAnimateColor from_tac = new TimeAnimateColor(
                		0, fromColor
                                .getRed(), fromColor.getGreen(),
                        fromColor.getBlue());
                        ((TimeColorBehaviorAtom) ((TimeColorBehaviorContainer) state.behavior)
                                .h()).b(from_tac);
                    }

                }

                if (xChild != null && "".equals(xChild.getTagName()))
                {
                    PPTXColor toOpc = 
                            DrawMLStyleParser.parseColor(xChild);

                    if (toOpc != null)
                    {
                        Color toColor = toOpc.a(sheet);

                        TimeAnimateColor to_tac = new TimeAnimateColor(
                                0, toColor.getRed(), toColor.getGreen(),
                                toColor.getBlue());
                        ((TimeColorBehaviorAtom) ((TimeColorBehaviorContainer) state.behavior)
                                .h()).c(to_tac);
                    }
                }

            }

            state.endNode();
        }
    }

    /**
     * Applies the override attribute when the element has the matching tag, then scans the
     * element's children for time nodes, targets and attribute names. The child loop sits outside
     * the tag check, so the children of any element passed in are scanned, and the time node and
     * target parsers act only on their own tags.
     */
    private void parseBehaviorProps(Element node)
    {
        if (node != null && "".equals(node.getTagName()))
        {
        	String override = XmlHelper.getAttribute(node, "override");
        	// Only childStyle is recognised, and it is stored as Override with integer 1.
        	if (override != null && "childStyle".equals(override))
        	{
        		TimeVariantAtom timeVariantAtom = 
        				new TimeVariantAtom(
        		TimePropertyList.TimePropertyID4TimeBehavior.TL_TBPID_Override
        				.getId(), 1, Integer.valueOf(1));
        		
        		state.behavior.f().a(timeVariantAtom);
        	}
        }

        for (Element xChild : XmlHelper.childElements(node))
        {
            parseTimeNode(xChild);
            // Kind 1 attaches a parsed target to the current behavior.
            parseVisualElement(xChild, 1);

            if (xChild != null && "p:attrNameLst".equals(xChild.getTagName()))
            {
        		for (Element nAttrName : XmlHelper.childElements(xChild))
        		{
        			if (nAttrName != null && "p:attrName".equals(nAttrName.getTagName()))
        			{
        				// Each attribute name is stored as a string atom holding the element's
        				// text content.
        				TimeVariantAtom timeVariantAtom = 
        						new TimeVariantAtom(
        						3, 
        						nAttrName.getTextContent());
        				
        				TimeBehaviorContainer tbc = state.behavior.f();
        				// The string list is created on first use, so several attribute names
        				// accumulate in one list. The attribute-names flag is set and rewritten
        				// into _data for each name.
        				if (tbc._stringList == null)
        				{
        					tbc._stringList = new TimeVariantList();
        				}
        				tbc._stringList._variants.add(timeVariantAtom);
        				TimeBehaviorAtom tba = tbc._behaviorAtom;
        				tba._fAttributeNamesPropertyUsed = true;
        				TimeBehaviorAtom.a(tba._data, 0, 2,
        		                tba._fAttributeNamesPropertyUsed);
        			}
        		}
            }
        }
    }

    /**
     * Handles the common time node attributes. Each one present either sets a field of the time
     * node atom together with its raw bytes, or adds a property or modifier. After that, the
     * children holding conditions, iteration and nested time nodes are parsed in document order.
     */
    private void parseTimeNode(Element node)
    {
        if (node != null && "".equals(node.getTagName()))
        {
            TimingState ts = state;

            String duration = XmlHelper.getAttribute(node, "");
            if (duration != null)
            {
                long duration_val;

                // indefinite is stored as -1. Other values are parsed as long and then truncated
                // to int, so values beyond the int range wrap.
                if ("indefinite".equals(duration))
                {
                    duration_val = -1; // indefinite
                }
                else
                {
                    duration_val = Long.parseLong(duration);
                }
                TimeNodeAtom tna = ts.timeNode._timeNodeAtom;
                tna._durationMillis = (int) duration_val;
                tna._fDurationProperty = true;
                LittleEndian.c(tna._data, 24, tna._durationMillis);
                // Each atom field written here is mirrored into _data along with its flag bit, so
                // the object view and the raw record agree.
                TimeNodeAtom.a(tna._data, 28, 4,
                        tna._fDurationProperty);
            }

            String fill = XmlHelper.getAttribute(node, "fill");
            if (fill != null)
            {
                // Fill, node type, preset class, restart, iterate type and trigger event names are
                // all turned into numbers through TimingState's tables.
                int fill_val = TimingState.lookup(TimingState.FILL_TYPES, fill);

                TimeNodeAtom tna = ts.timeNode._timeNodeAtom;
                tna._fill = fill_val;
                tna._fFillProperty = true;
                LittleEndian.c(tna._data, 12, tna._fill);
                TimeNodeAtom.a(tna._data, 28, 0,
                        tna._fFillProperty);
            }

            String nodeType = XmlHelper.getAttribute(node, "nodeType");
            if (nodeType != null)
            {
                int nodeType_val = TimingState.lookup(TimingState.NODE_TYPES, nodeType);

                TimeVariantAtom timeVariantAtom = new TimeVariantAtom(
                        TimePropertyList.TimePropertyID4TimeNode.TL_TPID_EffectNodeType
                                .getId(), 1,
                        Integer.valueOf(nodeType_val));
                ts.timeNode.addProperty(timeVariantAtom);
            }

            String presetClass = XmlHelper.getAttribute(node, "presetClass");
            if (presetClass != null)
            {
                int presetClass_val = TimingState.lookup(TimingState.PRESET_CLASSES, presetClass);

                TimeVariantAtom timeVariantAtom = new TimeVariantAtom(
                        TimePropertyList.TimePropertyID4TimeNode.TL_TPID_EffectType
                                .getId(), 1,
                        Integer.valueOf(presetClass_val));
                ts.timeNode.addProperty(timeVariantAtom);
            }

            String presetID = XmlHelper.getAttribute(node, "presetID");
            if (presetID != null)
            {
                // Preset id and subtype must be integers; any other text ends the parse with
                // NumberFormatException.
                int presetID_val = Integer.parseInt(presetID);

                TimeVariantAtom timeVariantAtom = new TimeVariantAtom(
                        TimePropertyList.TimePropertyID4TimeNode.TL_TPID_EffectID
                                .getId(), 1,
                        Integer.valueOf(presetID_val));
                ts.timeNode.addProperty(timeVariantAtom);
            }

            String presetSubtype = XmlHelper.getAttribute(node, "presetSubtype");
            if (presetSubtype != null)
            {
                int presetSubtype_val = Integer.parseInt(presetSubtype);

                TimeVariantAtom timeVariantAtom = new TimeVariantAtom(
                        TimePropertyList.TimePropertyID4TimeNode.TL_TPID_EffectDir
                                .getId(), 1,
                        Integer.valueOf(presetSubtype_val));
                ts.timeNode.addProperty(timeVariantAtom);
            }

            String accel = XmlHelper.getAttribute(node, "accel");
            if (accel != null)
            {
                // Acceleration and deceleration are read in 100000ths, so 50000 becomes 0.5f; they
                // are stored as modifiers 3 and 4.
                float accel_val = Float.parseFloat(accel) / 100000f;
                
                TimeModifierAtom tma = new TimeModifierAtom(3, accel_val);
                ts.timeNode.addModifierAtom(tma);
            }

            String decel = XmlHelper.getAttribute(node, "decel");
            if (decel != null)
            {
                float decel_val = Float.parseFloat(decel) / 100000f;
                
                TimeModifierAtom tma = 
                		new TimeModifierAtom(4, decel_val);
                ts.timeNode.addModifierAtom(tma);
            }

            String autoRev = XmlHelper.getAttribute(node, "");
            // autoRev is added as modifier 5 with value 1 only for true (in any case) or 1; false
            // or 0 adds nothing.
            if (autoRev != null && (Boolean.parseBoolean(autoRev) || "1".equals(autoRev)))
            {
                float autoRev_val = 1f;
                
                TimeModifierAtom tma = 
                		new TimeModifierAtom(5, autoRev_val);
                ts.timeNode.addModifierAtom(tma);
            }

            String grpid = XmlHelper.getAttribute(node, "");
            if (grpid != null)
            {
                int grpid_val = Integer.parseInt(grpid);

                TimeVariantAtom timeVariantAtom = new TimeVariantAtom(
                        TimePropertyList.TimePropertyID4TimeNode.TL_TPID_GroupID
                                .getId(), 1,
                        Integer.valueOf(grpid_val));
                ts.timeNode.addProperty(timeVariantAtom);
            }

            String restart = XmlHelper.getAttribute(node, "restart");
            if (restart != null)
            {
                int restart_val = TimingState.lookup(TimingState.RESTART_TYPES, restart);

                TimeNodeAtom tna = ts.timeNode._timeNodeAtom;
                tna._restart = restart_val;
                tna._fRestartProperty = true;
                LittleEndian.c(tna._data, 4, tna._restart);
                TimeNodeAtom.a(tna._data, 28, 1,
                        tna._fRestartProperty);
            }

            String filter = XmlHelper.getAttribute(node, "tmFilter");
            if (filter != null)
            {
                TimeVariantAtom timeVariantAtom = new TimeVariantAtom(
                        TimePropertyList.TimePropertyID4TimeNode.TL_TPID_TimeFilter
                                .getId(), 3,
                        filter);
                ts.timeNode.addProperty(timeVariantAtom);
            }

            // Children are handled in document order. A nested child list recurses through
            // parseTimeNodes, so deep nesting uses Java stack depth.
            for (Element xChild : XmlHelper.childElements(node))
            {
                if (xChild != null && "".equals(xChild.getTagName()))
                {
                    // Condition lists go through parseConditions, which keeps only cond children,
                    // while endSync is itself parsed as a single condition.
                    parseConditions(TimeConditionContainer.ConditionType.TL_CT_Begin, xChild);
                }
                
                if (xChild != null && "p:endCondLst".equals(xChild.getTagName()))
                {
                    parseConditions(TimeConditionContainer.ConditionType.TL_CT_End, xChild);
                }

                if (xChild != null && "p:endSync".equals(xChild.getTagName()))
                {
                    parseCondition(TimeConditionContainer.ConditionType.TL_CT_EndSync, xChild);
                }

                if (xChild != null && "p:iterate".equals(xChild.getTagName()))
                {
                	
                    // Iteration defaults to type 0 and direction 1. backwards switches the
                    // direction to 0, but only when Boolean.parseBoolean accepts it, so 1 does not
                    // count.
                    int type_val = 0;
                    String type = XmlHelper.getAttribute(xChild, "type");
                    if (type != null)
                    {
                        type_val = TimingState.lookup(TimingState.ITERATE_TYPES, type);
                    }
                    
                    int direction = 1;
                    String backwards = XmlHelper.getAttribute(xChild, "backwards");
                    if (backwards != null && Boolean.parseBoolean(backwards))
                    {
                    	direction = 0;
                    }
                    
                    TimeIterateDataAtom tida_val = new TimeIterateDataAtom(type_val, direction);
                    state.timeNode._iterateDataAtom = tida_val;
                    
                    Element nTm = XmlHelper.findChild(
                    		xChild, 
                    		new String[] {""});
                    if (nTm != null)
                    {
                    	// An absolute interval is kept as given in _interval and written into
                    	// _data divided by 1000, so 500 is written as 0.5f.
                    	int ms = XmlHelper.getIntAttribute(nTm, "val");
                    	tida_val.c(0);
                    	tida_val._interval = ms;
                    	tida_val._fIterateIntervalPropertyUsed = true;
                        LittleEndian.a(tida_val._data, 0, (float) tida_val._interval / 1000f);
                        TimeIterateDataAtom.a(tida_val._data, 16, 2, tida_val._fIterateIntervalPropertyUsed);
                    }

                    Element nPct = XmlHelper.findChild(
                    		xChild, 
                    		new String[] {""});
                    if (nPct != null)
                    {
                    	// A percentage is read in 100000ths and written scaled by 100, so 10000 is
                    	// kept as 0.1f and written as 10.0f. When both children exist, this write
                    	// comes last at the same offset and wins.
                    	int pct = XmlHelper.getIntAttribute(nPct, "val");
                    	tida_val.c(1);
                    	tida_val._intervalPercentage = (float) pct / 100000f;
                    	tida_val._fIterateIntervalPropertyUsed = true;
                        LittleEndian.a(tida_val._data, 0, tida_val._intervalPercentage * 100f);
                        TimeIterateDataAtom.a(tida_val._data, 16, 2, tida_val._fIterateIntervalPropertyUsed);
                    }
                }

                if (xChild != null && "".equals(xChild.getTagName()))
                {
                    parseTimeNodes(xChild);
                }

            }
        }
    }

    /**
     * Passes each cond child of a condition list to parseCondition with the list's type; other
     * children are ignored.
     */
    private void parseConditions(
            TimeConditionContainer.ConditionType type, Element node)
    {
        for (Element xCond : XmlHelper.childElements(node))
        {
            if (xCond != null && "p:cond".equals(xCond.getTagName()))
            {
                parseCondition(type, xCond);
            }
        }
    }
    
    /**
     * Builds one condition. A fresh container and atom are placed in state.condition, the event
     * and delay are written, the container is filed on the current time node by type, and then the
     * children may set its trigger object.
     */
    private void parseCondition(
            TimeConditionContainer.ConditionType type, Element node)
    {
        TimingState ts = state;

        TimeConditionAtom condition = new TimeConditionAtom();
        // Kept on the shared state so that parseVisualElement, called with kind 0 for each child,
        // attaches its target to this condition.
        ts.condition = new TimeConditionContainer(type);
        ts.condition._timeConditionAtom = condition;

        String de = XmlHelper.getAttribute(node, "");
        if (de != null)
        {
            // The event name is mapped through the trigger-event table and then
            // TriggerEvent.getById, and the resulting _id is written into the raw data.
            condition._triggerEvent = TimeConditionAtom.TriggerEvent.getById(TimingState.lookup(TimingState.TRIGGER_EVENTS, de));
            LittleEndian.c(condition._data, 4, condition._triggerEvent._id);
        }

        String delay = XmlHelper.getAttribute(node, "delay");
        if (delay != null)
        {
            // indefinite becomes -1; otherwise the delay must be an integer or
            // NumberFormatException is thrown.
            condition._delayTimeMillis = "indefinite".equals(delay) ? -1 : Integer.parseInt(delay);
            LittleEndian.c(condition._data, 12, condition._delayTimeMillis);
        }
        
        // Next conditions share the begin list and Previous conditions share the end list. EndSync
        // replaces any earlier end sync condition instead of appending to a list.
        switch (type)
        {
            case TL_CT_None:
                ts.timeNode._timeConditions.add(ts.condition);
                break;
            case TL_CT_Begin:
            case TL_CT_Next:
                ts.timeNode._beginTimeConditions.add(ts.condition);
                break;
            case TL_CT_End:
            case TL_CT_Previous:
                ts.timeNode._endTimeConditions.add(ts.condition);
                break;
            case TL_CT_EndSync:
                ts.timeNode._endSyncTimeCondition = ts.condition;
                break;
            default:
                break;
        }

        // Each branch rewrites the trigger object of the same atom, so a later child overrides
        // what an earlier one set.
        for (Element xChild : XmlHelper.childElements(node))
        {
            parseVisualElement(xChild, 0);

            if (xChild != null && "".equals(xChild.getTagName()))
            {
                condition = state.condition._timeConditionAtom;
                condition
                        .a(TimeConditionAtom.TriggerObject.TL_TOT_RuntimeNodeRef);
                condition.d(2);
            }

            if (xChild != null && "".equals(xChild.getTagName()))
            {
                int id_val = XmlHelper.getIntAttribute(xChild, "val");

                condition = state.condition._timeConditionAtom;
                condition.a(TimeConditionAtom.TriggerObject.TL_TOT_TimeNode);
                condition.d(id_val);
            }
        }
    }

    /**
     * Builds a target and attaches it according to cvetype. Kind 0 goes to the current condition,
     * which is also marked as triggered by a visual element. Kind 1 goes to the current behavior,
     * and kind 2 goes to the time node together with modifier 0 of value 1. Any other kind builds
     * the element but attaches it nowhere.
     */
    private void parseVisualElement(Element node, int cvetype)
    {
        if (node != null && "".equals(node.getTagName()))
        {
            // A new element replaces the previous one on the state, so only the most recent target
            // is attached.
            state.visualElement = new TimeClientVisualElement();

            for (Element xChild : XmlHelper.childElements(node))
            {
                if (xChild != null && "".equals(xChild.getTagName()))
                {
                    VisualPageAtom va = new VisualPageAtom(1);
                    state.visualElement._visualElementAtom = va;
                }

                if (xChild != null && "".equals(xChild.getTagName()))
                {
                    VisualShapeOrSoundAtom va = null;

                    // Without spid the shape id stays 0 and no shape is looked up.
                    int spid_val = 0;
                    Shape shape = null;
                    String spid = XmlHelper.getAttribute(xChild, "spid");
                    if (spid != null)
                    {
                        spid_val = Integer.parseInt(spid);
                        // Shapes are resolved only on a Slide. On other sheets the atom gets a
                        // null shape, which also skips the line-based range resolution below.
                        if (sheet instanceof Slide)
                        {
                        	shape = sheet.a(spid_val);
                        }
                    }

                    va = new VisualShapeOrSoundAtom(shape);

                    va.d(spid_val);
                    state.visualElement._visualElementAtom = va;

                    Element nText = XmlHelper.findChild(xChild, new String[] { "" });

                    if (nText != null
                    		&& "".equals(nText.getTagName()))
                    {
                        for (Element xChild1 : XmlHelper.childElements(nText))
                        {
                        	
                            if (xChild1 != null && "".equals(xChild1.getTagName()))
                            {
                                int from = 0, to = 0;
                                String charStartVal = XmlHelper.getAttribute(xChild1, "");
                                if (charStartVal != null)
                                {
                                    // First range form: the start and end attributes are parsed as
                                    // long and truncated to int, and a missing bound stays 0.
                                    from = (int) Long.parseLong(charStartVal);
                                }
                                String charEndVal = XmlHelper.getAttribute(xChild1, "end");
                                if (charEndVal != null)
                                {
                                    to = (int) Long.parseLong(charEndVal);
                                }

                                VisualShapeOrSoundAtom vsa = (VisualShapeOrSoundAtom) state.visualElement._visualElementAtom;
                                vsa.k();
                                vsa.e(from);
                                vsa.f(to);
                            }
                            
                            if (xChild1 != null && "".equals(xChild1.getTagName()))
                            {
                                // Second range form: the indexes are line numbers, converted to
                                // character offsets only when a shape is known. Without a shape,
                                // no offsets are written here.
                                int from = 0, to = 0;
                                String charStartVal = XmlHelper.getAttribute(xChild1, "");
                                if (charStartVal != null)
                                {
                                    from = Integer.parseInt(charStartVal);
                                }
                                String charEndVal = XmlHelper.getAttribute(xChild1, "end");
                                if (charEndVal != null)
                                {
                                    to = Integer.parseInt(charEndVal);
                                }

                                VisualShapeOrSoundAtom vsa = (VisualShapeOrSoundAtom) state.visualElement._visualElementAtom;
                                vsa.k();
                                
                                Shape sh = vsa._shape;
                                if (sh != null)
                                {
                                	// resolve by line
                                    String txt = ((TextShape) sh).f();

                                    String[] lns = txt.split("\r");
                                    int fromCountLn = -1;
                                    int toCountLn = -1;

                                    int line, total_len = 0;
                                    for (line = 0; line < lns.length; line++)
                                    {
                                        String str = lns[line];
                                        if (line == from)
                                        	fromCountLn = total_len;
                                        total_len += str.length() + 1;
                                        if (line == to)
                                        	toCountLn = total_len;
                                    }

                                    vsa.e(fromCountLn);
                                    vsa.f(toCountLn);
                                    
                                }
                            }
                        }
                    }
                }
            }

            // The target just built is attached according to the caller's kind.
            TimeClientVisualElement cve = state.visualElement;
            switch (cvetype)
            {
                case 0 /*Condition*/:
                    state.condition._timeClientVisualElement = cve;

                    state.condition._timeConditionAtom
                            .a(TimeConditionAtom.TriggerObject.TL_TOT_VisualElement);
                    break;
                case 1 /*Behavior*/:
                    state.behavior.f()._clientVisualElement = cve;
                    break;
                case 2 /*Media*/:
                    state.timeNode._clientVisualElement = cve;

                    // Media targets also get modifier 0 with value 1 added to their time node.
                    state.timeNode
                            .addModifierAtom(new TimeModifierAtom(0, 1f));
                    break;
            }
        }
    }
}
