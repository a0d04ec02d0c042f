/*
 * Represents one drawing-path step as an instruction byte plus an optional list of ReferenceValue
 * parameters, and the nested factory builds these steps for an IPathBuilder caller. The factory
 * fixes the encoding: 0 moves, 1 draws a line, 2 draws a curve through three point pairs and 4
 * ends the path, with coordinates stored in x, y order. Equality and hashing cover both the byte
 * and the list, so two commands match only when their parameters match element by element.
 * toString turns the byte back into a keyword followed by the parameter values.
 */
package com.dalnevia.office.word.documentModel.properties.graphics;

import com.fenlerel.util.HashCodeUtil;
import com.dalnevia.office.ui.drawing.IPathBuilder;
import com.dalnevia.office.ui.drawing.IPathElement;
import com.dalnevia.office.word.documentModel.properties.IArrayPropertyElement;

import java.util.ArrayList;

public class PathCommand implements IPathElement, IArrayPropertyElement {

    private static final long serialVersionUID = 2126354876630670683L;

    /**
     * Instruction code; toString maps 0 through 18 to keywords and prints ERROR for any other
     * value.
     */
    protected byte _instruction;
    /**
     * May be null, as for the end command; equals, hashCode and toString each handle that case.
     */
    protected ArrayList<ReferenceValue> _parameters;

    public PathCommand(byte instruction, ArrayList<ReferenceValue> parameters) {
        _instruction = instruction;
        _parameters = parameters;
    }

    public final byte getInstruction() {
        return _instruction;
    }

    public final ArrayList<ReferenceValue> getParameters() {
        return _parameters;
    }

    @Override
    public boolean equals(Object o) {
        // instanceof also rejects null, so no separate null check is needed.
        if (!(o instanceof PathCommand))
            return false;
        // A null list equals only another null list; an empty list on either side does not count
        // as null.
        if (_parameters == null) {
            if (((PathCommand)o)._parameters != null)
                return false;
            return (_instruction == ((PathCommand)o)._instruction);
        } else {
            return (_instruction == ((PathCommand)o)._instruction &&
                    _parameters.equals(((PathCommand)o)._parameters));
        }
    }

    @Override
    public int hashCode() {
        // 851 = 23 * 37: the seed combined with the instruction
        return HashCodeUtil.hash(_instruction + 851, _parameters);
    }

    @Override
    public Object clone() {
        // The clone gets the same parameter list reference, so changing one command's list also
        // changes the other's.
        return new PathCommand(_instruction, _parameters);
    }

    @Override
    public String toString() {
        String strRet = new String();
        switch (_instruction) {
        case (byte)0:
            strRet += "moveto";
            break;
        case (byte)1:
            strRet += "lineto";
            break;
        case (byte)2:
            strRet += "curveto";
            break;
        case (byte)3:
            strRet += "close";
            break;
        case (byte)4:
            strRet += "end";
            break;
        case (byte)5:
            strRet += "rmoveto";
            break;
        case (byte)6:
            strRet += "rlineto";
            break;
        case (byte)7:
            strRet += "rcurvto";
            break;
        case (byte)8:
            strRet += "nofill";
            break;
        case (byte)9:
            strRet += "nostroke";
            break;
        case (byte)10:
            strRet += "anngleelliseto";
            break;
        case (byte)11:
            strRet += "anngleellise";
            break;
        case (byte)12:
            strRet += "arcto";
            break;
        case (byte)13:
            strRet += "arc";
            break;
        case (byte)14:
            strRet += "clockwisearcto";
            break;
        case (byte)15:
            strRet += "clockwisearc";
            break;
        case (byte)16:
            strRet += "ellipticalquadrantX";
            break;
        case (byte)17:
            strRet += "ellipticalquadrantY";
            break;
        case (byte)18:
            strRet += "quadrantbeziet";
            break;
        default:
            strRet += "ERROR";
        }
        // Each parameter is followed by a comma, including the last: moveTo(10, 20) prints "moveto
        // 10,20," while end, with null parameters, prints just "end" with no space.
        if (_parameters != null) {
            strRet += " ";
            for (int i = 0; i < _parameters.size(); i++)
                strRet += _parameters.get(i).toString() + ",";
        }
        return strRet;
    }

    /**
     * Each call returns a new command with a fresh parameter list, wrapping every coordinate as a
     * ReferenceValue with the formula flag clear.
     */
    public static final class PathCommandFactory implements IPathBuilder {

        @Override
        public final IPathElement moveTo(int x, int y) {

            ArrayList<ReferenceValue> params = new ArrayList<ReferenceValue>();
            ReferenceValue refVal;
            refVal = new ReferenceValue(x);
            params.add(refVal);
            refVal = new ReferenceValue(y);
            params.add(refVal);
            return new PathCommand((byte)0x00, params);

        }

        @Override
        public final IPathElement lineTo(int x, int y) {

            ArrayList<ReferenceValue> params = new ArrayList<ReferenceValue>();
            ReferenceValue refVal;
            refVal = new ReferenceValue(x);
            params.add(refVal);
            refVal = new ReferenceValue(y);
            params.add(refVal);
            return new PathCommand((byte)0x01, params);

        }

        @Override
        public final IPathElement curveTo(int x1, int y1, int x2, int y2, int x3, int y3) {

            // Parameters are stored in the order x1, y1, x2, y2, x3, y3, six values in all.
            ArrayList<ReferenceValue> params = new ArrayList<ReferenceValue>();
            ReferenceValue refVal;
            refVal = new ReferenceValue(x1);
            params.add(refVal);
            refVal = new ReferenceValue(y1);
            params.add(refVal);
            refVal = new ReferenceValue(x2);
            params.add(refVal);
            refVal = new ReferenceValue(y2);
            params.add(refVal);
            refVal = new ReferenceValue(x3);
            params.add(refVal);
            refVal = new ReferenceValue(y3);
            params.add(refVal);
            return new PathCommand((byte)0x02, params);

        }

        @Override
        public final IPathElement end() {
            // The end command carries no parameters, so its list is null rather than empty.
            return new PathCommand((byte)0x04, null);
        }
    }
}
