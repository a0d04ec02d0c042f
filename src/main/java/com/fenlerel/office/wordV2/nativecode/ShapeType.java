/*
 * Named integer codes for drawing shape kinds, held as public static final int fields of a final
 * class instead of an enum. Each value from -1 through 254 is used exactly once, in declaration
 * order, so -1 sits outside the range every other code shares. These fields are compile-time
 * constants, so Java copies their numbers into any code that reads them, and changing a number
 * also needs that code rebuilt. Related names are spread over separate ranges, as the comments
 * below show.
 */
package com.fenlerel.office.wordV2.nativecode;

/**
 * No constructor is declared, so Java supplies a public no-argument one, but an instance holds no
 * state and all use goes through the static fields.
 */
public final class ShapeType {
	/**
	 * The only negative code; a test of value >= 0 excludes it and admits every other constant.
	 */
	public final static int UnknownShapeType = -1; 
	/**
	 * Zero is a named code of its own, so an int field left at Java's default of 0 reads as
	 * NotPrimitive, not as UnknownShapeType.
	 */
	public final static int NotPrimitive = 0; 
	/**
	 * Rectangle through Donut fill 1 to 23 before any text or connector code; Rectangle (1) has no
	 * numeric tie to Round1Rect (240) or Snip1Rect (243).
	 */
	public final static int Rectangle = 1; 
	public final static int RoundRectangle = 2; 
	public final static int Ellipse = 3; 
	public final static int Diamond = 4; 
	public final static int Triangle = 5; 
	public final static int RightTriangle = 6; 
	public final static int Parallelogram = 7; 
	public final static int Trapezoid = 8; 
	public final static int Hexagon = 9; 
	public final static int Octagon = 10; 
	public final static int Plus = 11; 
	/**
	 * Star codes are not contiguous: Star is 12, Star8 to Star32 are 58 to 60, Star24 is 92, Star4
	 * is 187 and Star10, Star12, Star6, Star7 are 248 to 251, so no single range test finds them
	 * all and the number in a name is not its code.
	 */
	public final static int Star = 12; 
	/**
	 * Arrow (13) and RightArrow (239) are different codes, and the other arrow names sit at
	 * scattered values between 66 and 252, so arrows cannot be matched by one range.
	 */
	public final static int Arrow = 13; 
	public final static int ThickArrow = 14; 
	public final static int HomePlate = 15; 
	public final static int Cube = 16; 
	public final static int Balloon = 17; 
	public final static int Seal = 18; 
	public final static int Arc = 19; 
	public final static int Line = 20; 
	public final static int Plaque = 21; 
	public final static int Can = 22; 
	public final static int Donut = 23; 
	/**
	 * First text run, 24 to 31; more text codes follow at 136 to 175, 202 to 208 and 254, and
	 * similar names differ, e.g. TextWave is 28 while TextWave1 is 156.
	 */
	public final static int TextSimple = 24; 
	public final static int TextOctagon = 25; 
	public final static int TextHexagon = 26; 
	public final static int TextCurve = 27; 
	public final static int TextWave = 28; 
	public final static int TextRing = 29; 
	public final static int TextOnCurve = 30; 
	public final static int TextOnRing = 31; 
	/**
	 * Connectors occupy 32 to 40: each Bent one is 31 plus its trailing digit (BentConnector3 =
	 * 34) and each Curved one is 35 plus it (CurvedConnector4 = 39).
	 */
	public final static int StraightConnector1 = 32; 
	public final static int BentConnector2 = 33; 
	public final static int BentConnector3 = 34; 
	public final static int BentConnector4 = 35; 
	public final static int BentConnector5 = 36; 
	public final static int CurvedConnector2 = 37; 
	public final static int CurvedConnector3 = 38; 
	public final static int CurvedConnector4 = 39; 
	public final static int CurvedConnector5 = 40; 
	/**
	 * Callouts 41 to 52 form four families of three in the order plain, Accent, Border,
	 * AccentBorder, so a code is 41 + 3 * family + (digit - 1); for BorderCallout2, family 2 and
	 * digit 2 give 41 + 6 + 1 = 48.
	 */
	public final static int Callout1 = 41; 
	public final static int Callout2 = 42; 
	public final static int Callout3 = 43; 
	public final static int AccentCallout1 = 44; 
	public final static int AccentCallout2 = 45; 
	public final static int AccentCallout3 = 46; 
	public final static int BorderCallout1 = 47; 
	public final static int BorderCallout2 = 48; 
	public final static int BorderCallout3 = 49; 
	public final static int AccentBorderCallout1 = 50; 
	public final static int AccentBorderCallout2 = 51; 
	public final static int AccentBorderCallout3 = 52; 
	public final static int Ribbon = 53; 
	public final static int Ribbon2 = 54; 
	public final static int Chevron = 55; 
	public final static int Pentagon = 56; 
	public final static int NoSmoking = 57; 
	public final static int Star8 = 58; 
	public final static int Star16 = 59; 
	public final static int Star32 = 60; 
	/**
	 * A callout group at 61 to 63, apart from the 41 to 52 block; further callout codes are at 77
	 * to 83, 106 and 178 to 181.
	 */
	public final static int WedgeRectCallout = 61; 
	public final static int WedgeRRectCallout = 62; 
	public final static int WedgeEllipseCallout = 63; 
	public final static int Wave = 64; 
	public final static int FoldedCorner = 65; 
	public final static int LeftArrow = 66; 
	public final static int DownArrow = 67; 
	public final static int UpArrow = 68; 
	public final static int LeftRightArrow = 69; 
	public final static int UpDownArrow = 70; 
	public final static int IrregularSeal1 = 71; 
	public final static int IrregularSeal2 = 72; 
	public final static int LightningBolt = 73; 
	public final static int Heart = 74; 
	public final static int PictureFrame = 75; 
	public final static int QuadArrow = 76; 
	public final static int LeftArrowCallout = 77; 
	public final static int RightArrowCallout = 78; 
	public final static int UpArrowCallout = 79; 
	public final static int DownArrowCallout = 80; 
	public final static int LeftRightArrowCallout = 81; 
	public final static int UpDownArrowCallout = 82; 
	public final static int QuadArrowCallout = 83; 
	public final static int Bevel = 84; 
	public final static int LeftBracket = 85; 
	public final static int RightBracket = 86; 
	public final static int LeftBrace = 87; 
	public final static int RightBrace = 88; 
	public final static int LeftUpArrow = 89; 
	public final static int BentUpArrow = 90; 
	public final static int BentArrow = 91; 
	public final static int Star24 = 92; 
	public final static int StripedRightArrow = 93; 
	public final static int NotchedRightArrow = 94; 
	public final static int BlockArc = 95; 
	public final static int SmileyFace = 96; 
	public final static int VerticalScroll = 97; 
	public final static int HorizontalScroll = 98; 
	public final static int CircularArrow = 99; 
	public final static int NotchedCircularArrow = 100; 
	public final static int UturnArrow = 101; 
	public final static int CurvedRightArrow = 102; 
	public final static int CurvedLeftArrow = 103; 
	public final static int CurvedUpArrow = 104; 
	public final static int CurvedDownArrow = 105; 
	public final static int CloudCallout = 106; 
	public final static int EllipseRibbon = 107; 
	public final static int EllipseRibbon2 = 108; 
	/**
	 * Flowchart shapes run without gaps from 109 to 135, 27 codes, and resume only at 176 and 177,
	 * so a flowchart check needs both ranges.
	 */
	public final static int FlowChartProcess = 109; 
	public final static int FlowChartDecision = 110; 
	public final static int FlowChartInputOutput = 111; 
	public final static int FlowChartPredefinedProcess = 112; 
	public final static int FlowChartInternalStorage = 113; 
	public final static int FlowChartDocument = 114; 
	public final static int FlowChartMultidocument = 115; 
	public final static int FlowChartTerminator = 116; 
	public final static int FlowChartPreparation = 117; 
	public final static int FlowChartManualInput = 118; 
	public final static int FlowChartManualOperation = 119; 
	public final static int FlowChartConnector = 120; 
	public final static int FlowChartPunchedCard = 121; 
	public final static int FlowChartPunchedTape = 122; 
	public final static int FlowChartSummingJunction = 123; 
	public final static int FlowChartOr = 124; 
	public final static int FlowChartCollate = 125; 
	public final static int FlowChartSort = 126; 
	public final static int FlowChartExtract = 127; 
	public final static int FlowChartMerge = 128; 
	public final static int FlowChartOfflineStorage = 129; 
	public final static int FlowChartOnlineStorage = 130; 
	public final static int FlowChartMagneticTape = 131; 
	public final static int FlowChartMagneticDisk = 132; 
	public final static int FlowChartMagneticDrum = 133; 
	public final static int FlowChartDisplay = 134; 
	public final static int FlowChartDelay = 135; 
	/**
	 * Forty contiguous text codes, 136 to 175; TextPlainText here (136) is a different code from
	 * TextPlain (208).
	 */
	public final static int TextPlainText = 136; 
	public final static int TextStop = 137; 
	public final static int TextTriangle = 138; 
	public final static int TextTriangleInverted = 139; 
	public final static int TextChevron = 140; 
	public final static int TextChevronInverted = 141; 
	public final static int TextRingInside = 142; 
	public final static int TextRingOutside = 143; 
	public final static int TextArchUpCurve = 144; 
	public final static int TextArchDownCurve = 145; 
	public final static int TextCircleCurve = 146; 
	public final static int TextButtonCurve = 147; 
	public final static int TextArchUpPour = 148; 
	public final static int TextArchDownPour = 149; 
	public final static int TextCirclePour = 150; 
	public final static int TextButtonPour = 151; 
	public final static int TextCurveUp = 152; 
	public final static int TextCurveDown = 153; 
	public final static int TextCascadeUp = 154; 
	public final static int TextCascadeDown = 155; 
	public final static int TextWave1 = 156; 
	public final static int TextWave2 = 157; 
	public final static int TextWave3 = 158; 
	public final static int TextWave4 = 159; 
	public final static int TextInflate = 160; 
	public final static int TextDeflate = 161; 
	public final static int TextInflateBottom = 162; 
	public final static int TextDeflateBottom = 163; 
	public final static int TextInflateTop = 164; 
	public final static int TextDeflateTop = 165; 
	public final static int TextDeflateInflate = 166; 
	public final static int TextDeflateInflateDeflate = 167; 
	public final static int TextFadeRight = 168; 
	public final static int TextFadeLeft = 169; 
	public final static int TextFadeUp = 170; 
	public final static int TextFadeDown = 171; 
	public final static int TextSlantUp = 172; 
	public final static int TextSlantDown = 173; 
	public final static int TextCanUp = 174; 
	public final static int TextCanDown = 175; 
	/**
	 * These two rejoin the flowchart run at 109 to 135.
	 */
	public final static int FlowChartAlternateProcess = 176; 
	public final static int FlowChartOffpageConnector = 177; 
	/**
	 * The four 90 variants keep the family order of 41 to 52, plain, Accent, Border, AccentBorder,
	 * at 178 to 181.
	 */
	public final static int Callout90 = 178; 
	public final static int AccentCallout90 = 179; 
	public final static int BorderCallout90 = 180; 
	public final static int AccentBorderCallout90 = 181; 
	public final static int LeftRightUpArrow = 182; 
	public final static int Sun = 183; 
	public final static int Moon = 184; 
	public final static int BracketPair = 185; 
	public final static int BracePair = 186; 
	public final static int Star4 = 187; 
	public final static int DoubleWave = 188; 
	/**
	 * Twelve action-button codes, 189 to 200, contiguous and starting with the blank one.
	 */
	public final static int ActionButtonBlank = 189; 
	public final static int ActionButtonHome = 190; 
	public final static int ActionButtonHelp = 191; 
	public final static int ActionButtonInformation = 192; 
	public final static int ActionButtonForwardNext = 193; 
	public final static int ActionButtonBackPrevious = 194; 
	public final static int ActionButtonEnd = 195; 
	public final static int ActionButtonBeginning = 196; 
	public final static int ActionButtonReturn = 197; 
	public final static int ActionButtonDocument = 198; 
	public final static int ActionButtonSound = 199; 
	public final static int ActionButtonMovie = 200; 
	public final static int HostControl = 201; 
	public final static int TextBox = 202; 
	/**
	 * From here names are in alphabetical order within two runs, 203 to 208 and 209 to 254;
	 * appending after 254 keeps every existing number, while inserting a name at its alphabetical
	 * place would shift each later value by one.
	 */
	public final static int TextArchDown = 203; 
	public final static int TextArchUp = 204; 
	public final static int TextButton = 205; 
	public final static int TextCircle = 206; 
	public final static int TextDoubleWave1 = 207; 
	public final static int TextPlain = 208; 
	public final static int ChartPlus = 209; 
	public final static int ChartStar = 210; 
	public final static int ChartX = 211; 
	public final static int Chord = 212; 
	public final static int Cloud = 213; 
	public final static int Corner = 214; 
	public final static int CornerTabs = 215; 
	public final static int Decagon = 216; 
	public final static int DiagStripe = 217; 
	public final static int Dodecagon = 218; 
	public final static int Frame = 219; 
	public final static int Funnel = 220; 
	public final static int Gear6 = 221; 
	public final static int Gear9 = 222; 
	/**
	 * MathDivide to MathPlus, 229 to 234, are contiguous only because their names are adjacent in
	 * the alphabetical run.
	 */
	public final static int HalfFrame = 223; 
	public final static int Heptagon = 224; 
	public final static int LeftCircularArrow = 225; 
	public final static int LeftRightCircularArrow = 226; 
	public final static int LeftRightRibbon = 227; 
	public final static int LineInv = 228; 
	public final static int MathDivide = 229; 
	public final static int MathEqual = 230; 
	public final static int MathMinus = 231; 
	public final static int MathMultiply = 232; 
	public final static int MathNotEqual = 233; 
	public final static int MathPlus = 234; 
	public final static int NonIsoscelesTrapezoid = 235; 
	public final static int Pie = 236; 
	public final static int PieWedge = 237; 
	public final static int PlaqueTabs = 238; 
	public final static int RightArrow = 239; 
	public final static int Round1Rect = 240; 
	public final static int Round2DiagRect = 241; 
	public final static int Round2SameRect = 242; 
	public final static int Snip1Rect = 243; 
	public final static int Snip2DiagRect = 244; 
	public final static int Snip2SameRect = 245; 
	public final static int SnipRoundRect = 246; 
	public final static int SquareTabs = 247; 
	public final static int Star10 = 248; 
	public final static int Star12 = 249; 
	public final static int Star6 = 250; 
	public final static int Star7 = 251; 
	public final static int SwooshArrow = 252; 
	public final static int Teardrop = 253; 
	/**
	 * Highest code; any value above 254 or below -1 matches no constant here.
	 */
	public final static int TextNoShape = 254; 
}
