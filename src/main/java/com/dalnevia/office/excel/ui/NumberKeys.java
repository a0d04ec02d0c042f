/*
 * Draws one row of on-screen number keys and turns touches on them into key events for the
 * spreadsheet cell editor. The constructors build the key table in initKeys. updateLayout and
 * createGradients size the keys and are rerun on every size change, and onDraw paints every key
 * from that shared state. onTouchEvent records each pressed finger as a TouchPointer, a Timer task
 * calls repeatHeldKey every 90 ms while a key is held, and releaseKeyAt sends the key when the
 * finger lifts on the same key. Keys reach the activity through KeyDispatchTask run via
 * ExcelViewer.runOnUi, so setExcelActivity must be called first or nothing is sent.
 */
package com.dalnevia.office.excel.ui;

import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Canvas;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Shader;
import android.media.AudioManager;
import android.os.Build;
import android.os.SystemClock;
import android.text.TextPaint;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;

import com.dalnevia.android.ui.VersionCompatibilityUtils;
import com.dalnevia.office.excel.ExcelViewer;
import com.dalnevia.office.excel.tableView.Selection;
import com.dalnevia.office.excel.tableView.TableView;
import org.apache.poi.hssf.usermodel.HSSFSheet;
import org.apache.poi.hssf.usermodel.SheetProtection;

import java.lang.ref.WeakReference;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Timer;
import java.util.TimerTask;

public class NumberKeys extends View {
    // 按键的高度，宽度
    protected int keyHeight = 0;
    protected int keyWidth = 0;

    // 按住多久后开始重复输入(毫秒)
    protected static long repeatDelay = 420;
    /**
     * Holds one entry per finger currently on a key. Both onTouchEvent and repeatHeldKey lock on
     * this list, because the repeat timer reads and removes entries from its own thread.
     */
    protected ArrayList<TouchPointer> touchPointers = new ArrayList<TouchPointer>();

    /**
     * Reused for the background, shadow, face and border, so every drawing step sets its color,
     * shader and style before drawing.
     */
    protected Paint keyPaint = new Paint();
    protected TextPaint numberTextPaint = new TextPaint();
    protected TextPaint functionTextPaint = new TextPaint();
    protected TextPaint symbolTextPaint = new TextPaint();
    protected TextPaint accentTextPaint = new TextPaint();

    /**
     * Vertical gradients spanning the key band, rebuilt by createGradients. pressedGradient is the
     * face shader for function keys (isFunction == 1); keys held down are drawn flat with no
     * shader.
     */
    protected LinearGradient normalGradient = null;         // 键的渐变绘制器
    protected LinearGradient pressedGradient = null;
    /**
     * Scratch rectangles shared by drawing and hit testing; drawingRect is refreshed with
     * getDrawingRect before each use.
     */
    protected Rect drawingRect = new Rect();
    protected Rect keyRect = new Rect();
    protected Rect textBounds = new Rect();
    protected RectF keyRectF = new RectF();

    /**
     * Keys in left-to-right order, 10 or 12 of them; null if initKeys threw, in which case onDraw
     * paints only the background.
     */
    protected KeyButton[] keys = null;
    /**
     * At most one live timer: every path that starts a timer calls cancelRepeatTimer first.
     */
    protected Timer repeatTimer = null;

    /* 构造器 */
    public NumberKeys(Context context) {
        super(context);
        initKeys(context);
    }

    public NumberKeys(Context context, AttributeSet attrs) {
        super(context, attrs);
        initKeys(context);
    }

    /**
     * A weak reference, so this view does not keep the viewer reachable; every use goes through
     * getExcelViewer and must handle null.
     */
    protected WeakReference<ExcelViewer> viewerRef = null;

    public void setExcelActivity(ExcelViewer excel) {
        viewerRef = new WeakReference<ExcelViewer>(excel);
    }

    /**
     * Returns null both before setExcelActivity is called and after the viewer has been
     * garbage-collected.
     */
    public final ExcelViewer getExcelViewer() {
        if (viewerRef == null) {
            return null;
        }

        return viewerRef.get();
    }

    /**
     * Chosen from the configuration in initKeys. When true there are 12 keys, with separate Delete
     * and Enter keys, and updateLayout uses different text-size ratios.
     */
    protected boolean compactLayout = false;

    /**
     * Each digit key also carries a secondary symbol and key code, which only auto-repeat sends.
     * In the ten-key layout the 9 and 0 keys carry Delete and Enter as their secondary; in the
     * compact layout those become apostrophe and @, and two function keys are appended. Any
     * exception leaves keys null.
     */
    private void initKeys(Context context) {
        try {
            // 根据配置决定按键布局
            Configuration config = context.getResources().getConfiguration();
            compactLayout = VersionCompatibilityUtils.getInstance().useCompactLayout(config);

            // 默认10个键
            int keyCount = 10;

            // 此布局下另有删除和回车两个功能键
            if (compactLayout) {
                keyCount = 12;
            }

            keys = new KeyButton[keyCount];

            // 按键从左到右放置，第二个字符为按键上的附加符号
            keys[0] = new KeyButton('1', KeyEvent.KEYCODE_1, '-', KeyEvent.KEYCODE_MINUS);
            keys[1] = new KeyButton('2', KeyEvent.KEYCODE_2, '+', KeyEvent.KEYCODE_PLUS);

            // 取小数点符号
            char decimalSeparator = '.';
            // The third key's symbol follows the default locale's decimal separator: ',' gives a
            // comma key and anything else a period key. If the format is not a DecimalFormat, or
            // the lookup throws, '.' is kept.
            try {
                NumberFormat num = NumberFormat.getInstance();
                if (num instanceof DecimalFormat) {
                    DecimalFormatSymbols decimal = ((DecimalFormat)num).getDecimalFormatSymbols();
                    decimalSeparator = decimal.getDecimalSeparator();
                }
            }
            catch (Throwable ex) {
                decimalSeparator = '.';
            }

            if (decimalSeparator == ',') {
                keys[2] = new KeyButton('3', KeyEvent.KEYCODE_3, ',', KeyEvent.KEYCODE_COMMA);
            }
            else {
                keys[2] = new KeyButton('3', KeyEvent.KEYCODE_3, '.', KeyEvent.KEYCODE_PERIOD);
            }

            keys[3] = new KeyButton('4', KeyEvent.KEYCODE_4, '=', KeyEvent.KEYCODE_EQUALS);

            // 小括号的按键码，Android API 11开始才有定义
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                keys[4] = new KeyButton('5', KeyEvent.KEYCODE_5, '(', KeyEvent.KEYCODE_NUMPAD_LEFT_PAREN);
                keys[5] = new KeyButton('6', KeyEvent.KEYCODE_6, ')', KeyEvent.KEYCODE_NUMPAD_RIGHT_PAREN);
            }
            else {
                keys[4] = new KeyButton('5', KeyEvent.KEYCODE_5, '\'', KeyEvent.KEYCODE_APOSTROPHE);
                keys[5] = new KeyButton('6', KeyEvent.KEYCODE_6, '@', KeyEvent.KEYCODE_AT);
            }

            keys[6] = new KeyButton('7', KeyEvent.KEYCODE_7, '*', KeyEvent.KEYCODE_STAR);
            keys[7] = new KeyButton('8', KeyEvent.KEYCODE_8, '/', KeyEvent.KEYCODE_SLASH);

            if (!compactLayout) {
                // (char)8 is the backspace character. onDraw labels it "Del", and repeatHeldKey
                // keeps repeating any key whose secondary label is this value.
                keys[8] = new KeyButton('9', KeyEvent.KEYCODE_9, (char)8, KeyEvent.KEYCODE_DEL);
                keys[9] = new KeyButton('0', KeyEvent.KEYCODE_0, '\n', KeyEvent.KEYCODE_ENTER);
            }
            else {
                keys[8] = new KeyButton('9', KeyEvent.KEYCODE_9, '\'', KeyEvent.KEYCODE_APOSTROPHE);
                keys[9] = new KeyButton('0', KeyEvent.KEYCODE_0, '@', KeyEvent.KEYCODE_AT);

                // 输入法的删除键
                keys[10] = new KeyButton((char)8, KeyEvent.KEYCODE_DEL, (char)0, 0);
                keys[10].isFunction = 1;

                // 输入法的回车键
                keys[11] = new KeyButton('\n', KeyEvent.KEYCODE_ENTER, (char)0, 0);
                keys[11].isFunction = 1;
            }

            // Before the view is laid out the drawing rect is normally empty, so text sizes clamp
            // to 1 until onSizeChanged reruns these with the real size.
            this.updateLayout();
            this.createGradients();

            keyPaint.setFlags(Paint.ANTI_ALIAS_FLAG);
            numberTextPaint.setFlags(Paint.ANTI_ALIAS_FLAG);
            numberTextPaint.setColor(0xFFFEFEFE);

            functionTextPaint.setFlags(Paint.ANTI_ALIAS_FLAG);
            functionTextPaint.setColor(0xFFFEFEFE);

            symbolTextPaint.setFlags(Paint.ANTI_ALIAS_FLAG);
            symbolTextPaint.setColor(0xFFD5D5D5);

            accentTextPaint.setFlags(Paint.ANTI_ALIAS_FLAG);
            accentTextPaint.setColor(0xFFD5D5D5);
        }
        catch (Throwable ex) {
            keys = null;
        }
    }

    /* 根据大小，自动设定按键的高度，和数字绘制空间 */
    private void updateLayout() {
        if (this.keys == null) {
            return;
        }

        int keyCount = this.keys.length;
        if (keyCount <= 0) {
            return;
        }

        // 获取绘制的区域
        this.getDrawingRect(drawingRect);

        // 设置字体的高度
        float textSize = 0;
        if (this.compactLayout) {
            // The right side is integer arithmetic, so the size is truncated to whole pixels
            // before it is stored as a float.
            textSize = (drawingRect.height() << 1) / 5;
        }
        else {
            textSize = (drawingRect.height()) * 9 / 20;
        }

        // A zero-height view would give size 0; clamping to 1 keeps the paints usable.
        if (textSize < 1) {
            textSize = 1;
        }

        this.numberTextPaint.setTextSize(textSize);
        this.functionTextPaint.setTextSize(textSize * 3 / 4);

        float textSize2;
        if (this.compactLayout) {
            textSize2 = drawingRect.height() / 5;
        }
        else {
            textSize2 = (drawingRect.height()) * 10 / 45;
        }

        if (textSize2 < 1) {
            textSize2 = 1;
        }

        this.symbolTextPaint.setTextSize(textSize2);

        // The accent paint draws the symbols listed in onDraw's switch; unlike the other sizes, it
        // uses height*10/36 in both layouts.
        textSize2 = (drawingRect.height()) * 10 / 36;
        if (textSize2 < 1) {
            textSize2 = 1;
        }

        this.accentTextPaint.setTextSize(textSize2);

        // 设置按键的高度，和宽度
        this.keyHeight = drawingRect.height() << 3;
        this.keyHeight /= 10;

        // Pixels left over from the integer division stay at the right edge; a touch there gives
        // an index equal to keys.length.
        this.keyWidth = drawingRect.width() / keyCount;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        final int saveCount = canvas.save();

        try {
            this.getDrawingRect(this.drawingRect);
            Rect drawRect = this.drawingRect;

            // 画背景区域
            keyPaint.setColor(0xFF2E2E2E);
            keyPaint.setShader(null);
            keyPaint.setStyle(Paint.Style.FILL_AND_STROKE);
            canvas.drawRect(drawRect, keyPaint);

            drawRect = this.drawingRect;
            if (this.keys == null) {
                return;
            }

            // 计算按键的高度，设定位置
            int top = drawRect.top + ((drawRect.height() - this.keyHeight) / 2);
            int bottom = top + this.keyHeight;
            int left = drawRect.left;
            int right = left + this.keyWidth;
            int keyCount = this.keys.length;
            KeyButton key;
            int offset = 0;

            // 循环画按键
            for (int i = 0; i < keyCount; i++) {
                key = this.keys[i];

                this.keyRect.set(left, top, right, bottom);
                // A null slot still advances the position, so later keys keep their cells.
                if (key == null) {
                    // 定位下一个按键的矩形
                    left += this.keyWidth;
                    right = left + this.keyWidth;
                    continue;
                }

                // 计算按钮的绘制位置的矩形
                Rect keyRect = this.keyRect;
                int width = keyRect.width();
                int height = keyRect.height();
                // Each side is inset by width/12. The corner radius is (height+5)/11 and the
                // border is height/50 but at least 2 px: an 80 px key gets radius 7 and border 2.
                offset = width / 12;
                keyRect.left += offset;
                keyRect.right -= offset;
                offset = (height + 5) / 11;     // 按钮圆角值
                int borderWidth = height / 50;
                if (borderWidth < 2) {
                    borderWidth = 2;
                }

                // An unpressed key is drawn as the full rect in the shadow color, then the face is
                // drawn borderWidth lower, so the shadow color shows as a strip along the top
                // edge.
                if (key.pressed == 0) {
                    // 画按键的底边阴影
                    if (key.isFunction == 1) {
                        keyPaint.setColor(0xFF4D4D4D);
                    }
                    else {
                        keyPaint.setColor(0xFF828282);
                    }

                    keyPaint.setShader(null);
                    keyPaint.setStyle(Paint.Style.FILL_AND_STROKE);
                    this.keyRectF.set(keyRect);
                    canvas.drawRoundRect(keyRectF, offset, offset, keyPaint);

                    // 画按键的主表面，渐变
                    keyRect.top += borderWidth;
                    keyPaint.setColor(0xFF5F5F5F);
                    if (key.isFunction == 1) {
                        keyPaint.setShader(this.pressedGradient);
                    }
                    else {
                        keyPaint.setShader(this.normalGradient);
                    }

                    this.keyRectF.set(keyRect);
                    canvas.drawRoundRect(keyRectF, offset, offset, keyPaint);

                    // Restored so that the border drawn next outlines the whole key rect, not just
                    // the face.
                    keyRect.top -= borderWidth;
                }
                else {
                    // 画按下状态的按键表面
                    keyPaint.setColor(0xFF111111);
                    keyPaint.setShader(null);
                    keyPaint.setStyle(Paint.Style.FILL_AND_STROKE);
                    this.keyRectF.set(keyRect);
                    canvas.drawRoundRect(keyRectF, offset, offset, keyPaint);
                }

                // 画按键的边框，
                keyPaint.setColor(0xFF202020);
                keyPaint.setShader(null);
                keyPaint.setStyle(Paint.Style.STROKE);
                // keyPaint is shared, and later FILL_AND_STROKE draws also use its stroke width,
                // so the width is put back after the border.
                float strokeWidth = keyPaint.getStrokeWidth();
                keyPaint.setStrokeWidth(borderWidth);

                this.keyRectF.set(keyRect);
                canvas.drawRoundRect(keyRectF, offset, offset, keyPaint);
                keyPaint.setStrokeWidth(strokeWidth);

                String txt;
                if (key.isFunction == 1) {
                    // 绘制功能键的内容
                    if (key.label == '\n') {
                        // Centering uses the bounds of the measured string, not of the drawn text.
                        txt = "Next";

                        // 回车键
                        functionTextPaint.getTextBounds("Nexx", 0, "Nexx".length(), this.textBounds);
                    }
                    else if (key.label == 8) {
                        txt = "Del";

                        // 删除键
                        functionTextPaint.getTextBounds("Dew", 0, "Dew".length(), this.textBounds);
                    }
                    else {
                        txt = "" + key.label;
                        functionTextPaint.getTextBounds(txt, 0, 1, this.textBounds);
                    }
                }
                else {
                    // 获得数字内容的尺寸，使之在按钮底边中间
                    txt = "" + key.label;
                    numberTextPaint.getTextBounds(txt, 0, 1, this.textBounds);
                }

                // 取得文本的标准宽度和高度
                width = this.textBounds.width();
                height = this.textBounds.height();

                // 取得小字符的高度，加上一个数值，是间空值
                int symbolTextHeight = (int)this.symbolTextPaint.getFontSpacing() + 2;
                int symbolSpacing;
                boolean wasReduce = false;

                // 计算数字绘制的位置，距按钮底边的间隔
                symbolSpacing = (keyRect.height() - height) / 2;
                if (symbolTextHeight > symbolSpacing) {
                    wasReduce = true;
                    symbolSpacing -= symbolTextHeight - symbolSpacing;
                }

                // 计算画字符的坐标位置
                int textLeft = keyRect.left + ((keyRect.width() - width) / 2);
                int textTop = keyRect.bottom - symbolSpacing;

                // 绘制shift对应的字符
                if (key.shiftLabel != 0) {
                    String shiftTxt;
                    if (key.shiftLabel == '\n') {
                        symbolTextPaint.getTextBounds("Nexx", 0, "Nexx".length(), this.textBounds);
                        shiftTxt = "Next";
                    }
                    else if (key.shiftLabel == 8) {
                        symbolTextPaint.getTextBounds("Dew", 0, "Dew".length(), this.textBounds);
                        shiftTxt = "Del";
                    }
                    else {
                        shiftTxt = "" + key.shiftLabel;
                        // Other symbols are right-aligned using the width of "W", so every such
                        // symbol starts at the same x whatever its own width.
                        symbolTextPaint.getTextBounds("W", 0, 1, this.textBounds);
                    }

                    int shiftWidth = this.textBounds.width();

                    // 使右边与按钮右边对齐
                    int shiftLeft = keyRect.right - (shiftWidth + 1);
                    // The symbol's baseline is one symbol row below the key top; in the reduced
                    // case it is lifted by the paint's descent.
                    int shiftTop = keyRect.top + symbolTextHeight;

                    if (wasReduce) {
                        // 如果按键过小，就向上移动描画的位置
                        shiftTop -= (int)this.symbolTextPaint.descent();
                    }

                    // These thin symbols use accentTextPaint, which is sized larger than
                    // symbolTextPaint in both layouts.
                    boolean isAccentChar;
                    switch (key.shiftLabel) {
                        case '\'':
                        case '*':
                        case '=':
                        case '-':
                        case '.':
                            isAccentChar = true;
                            break;

                        default:
                            isAccentChar = false;
                            break;
                    }

                    if (isAccentChar) {
                        canvas.drawText(shiftTxt, shiftLeft, shiftTop, this.accentTextPaint);
                    }
                    else {
                        canvas.drawText(shiftTxt, shiftLeft, shiftTop, this.symbolTextPaint);
                    }
                }

                // 画数字
                if (key.isFunction == 1) {
                    canvas.drawText(txt, textLeft, textTop, this.functionTextPaint);
                }
                else {
                    canvas.drawText(txt, textLeft, textTop, this.numberTextPaint);
                }

                // 定位下一个按键的矩形
                left += this.keyWidth;
                right = left + this.keyWidth;
            }
        }
        catch (Throwable ex) {
            // NA
        }
        finally {
            canvas.restoreToCount(saveCount);
        }
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        try {
            super.onSizeChanged(w, h, oldw, oldh);

            this.updateLayout();
            this.createGradients();
        }
        catch (Throwable ex) {
            // NA
        }
    }

    /* 创建渐变 */
    private void createGradients() {
        this.getDrawingRect(drawingRect);

        int left = drawingRect.left;
        int top = drawingRect.top;

        int offset = (drawingRect.height() - keyHeight) / 2;
        top += offset;

        int bottom = drawingRect.bottom - offset;

        // 渐变按键的普通状态
        this.normalGradient = new LinearGradient(left, top, left, bottom, 0xFF636363, 0xFF454545, Shader.TileMode.CLAMP);

        // 渐变功能按键的普通状态
        this.pressedGradient = new LinearGradient(left, top, left, bottom, 0xFF333333, 0xFF212121, Shader.TileMode.CLAMP);
    }

    /* 处理按键的触摸事件 */
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (event == null) {
            return false;
        }

        try {
            // 取得事件类型，按下，抬起，移动，中止等
            int action = event.getAction();
            action = action & MotionEvent.ACTION_MASK;

            int Y = 0;
            int X = 0;
            Y = (int)event.getY();
            X = (int)event.getX();

            boolean handled = false;
            synchronized (this.touchPointers) {
            switch (action) {
                case MotionEvent.ACTION_DOWN:
                    // 处理首次按下
                    this.resetKeyStates();

                    int pointerCount = event.getPointerCount();
                    for (int i = 0; i < pointerCount; i++) {
                        int pointerId = event.getPointerId(i);
                        Y = (int) event.getY(i);
                        X = (int) event.getX(i);

                        // Each successful press restarts the single repeat timer, which polls
                        // every 90 ms; repeatHeldKey decides from downTime whether a repeat is
                        // due.
                        if (this.pressKeyAt(X, Y, pointerId)) {
                            handled= true;

                            // 刷新自动重复按键的计时器
                            try {
                                this.cancelRepeatTimer();
                                this.repeatTimer = new Timer();
                                RepeatTimerTask task = new RepeatTimerTask();

                                // 定时检查是否需要重复输入
                                this.repeatTimer.schedule(task, 90L, 90L);
                            }
                            catch (Throwable ex) {
                                this.repeatTimer = null;
                            }
                        }
                    }
                    break;

                case MotionEvent.ACTION_POINTER_DOWN:
                    // A second finger cancels auto-repeat, and only a fresh ACTION_DOWN starts the
                    // timer again.
                    this.cancelRepeatTimer();

                    // The pointer index sits in the action's upper bits: shifting by
                    // ACTION_POINTER_ID_SHIFT and masking with 0xff extracts it.
                    int index = event.getAction() >> MotionEvent.ACTION_POINTER_ID_SHIFT;
                    index &= 0xff;

                    int pointerId = event.getPointerId(index);
                    Y = (int) event.getY(index);
                    X = (int) event.getX(index);

                    if (this.pressKeyAt(X, Y, pointerId)) {
                        handled = true;
                    }
                    break;

                case MotionEvent.ACTION_POINTER_UP:
                    // 中止重复按键输入的计时器
                    this.cancelRepeatTimer();

                    index = event.getAction() >> MotionEvent.ACTION_POINTER_ID_SHIFT;
                    index &= 0xff;
                    pointerId = event.getPointerId(index);
                    Y = (int) event.getY(index);
                    X = (int) event.getX(index);

                    this.releaseKeyAt(X, Y, pointerId);
                    handled = true;
                    break;

                // A finger that leaves its key's column, or goes above or below the view, is
                // dropped without sending and its key is un-highlighted; sliding onto another key
                // does not press it.
                case MotionEvent.ACTION_MOVE:
                    pointerCount = event.getPointerCount();
                    for (int i = 0; i < pointerCount; i++) {
                        pointerId = event.getPointerId(i);
                        Y = (int) event.getY(i);
                        X = (int) event.getX(i);

                        this.getDrawingRect(this.drawingRect);

                        // 计算当前所在的按键位置
                        int keyIndex = X / this.keyWidth;

                        int fountPointerIndex = this.findPointerIndex(pointerId);

                        if (fountPointerIndex >= 0) {
                            TouchPointer tp = this.touchPointers.get(fountPointerIndex);

                            if ((keyIndex != tp.keyIndex) || (Y < this.drawingRect.top) || (Y > this.drawingRect.bottom)) {
                                KeyButton button = this.keys[tp.keyIndex];
                                if (button != null) {
                                    button.pressed = 0;
                                    this.postInvalidate();
                                }

                                // 释放此触摸点
                                this.touchPointers.remove(fountPointerIndex);
                            }
                        }

                        // 设定当前已处理
                        handled = true;
                    }

                    break;

                case MotionEvent.ACTION_CANCEL:
                    this.resetKeyStates();
                    this.postInvalidate();

                    // 取消按键
                    this.cancelRepeatTimer();

                    handled = true;
                    break;

                // On the last finger up, each remaining pointer is released (which may send its
                // key), then all state is cleared.
                case MotionEvent.ACTION_UP:
                    this.cancelRepeatTimer();

                    pointerCount = event.getPointerCount();

                    // 中止所有的touchPointers
                    for (int i = 0; i < pointerCount; i++) {
                        pointerId = event.getPointerId(i);
                        Y = (int) event.getY(i);
                        X = (int) event.getX(i);

                        this.releaseKeyAt(X, Y, pointerId);
                        handled = true;
                    }

                    // 中止所有按键
                    this.resetKeyStates();

                    // 刷新界面
                    this.postInvalidate();
                    break;
            }
            }

            if (handled) {
                return true;
            }
            else {
                // 其它事件
                return super.onTouchEvent(event);
            }
        }
        catch (Throwable ex) {
            return super.onTouchEvent(event);
        }
    }

    /* 重置所有按键状态 */
    private void resetKeyStates() {
        this.touchPointers.clear();

        if (this.keys == null) {
            return;
        }

        int arrayCount = this.keys.length;
        if (arrayCount <= 0) {
            return;
        }

        KeyButton key;
        for (int i = 0; i < arrayCount; i++) {
            key = this.keys[i];
            if (key == null) {
                continue;
            }

            key.pressed = 0;
        }
    }

    /* 设置按键为按下，有效的范围内 */
    private boolean pressKeyAt(int x, int y, int pointerID) {
        this.getDrawingRect(this.drawingRect);

        // 取消无效的判断
        if (y > this.drawingRect.bottom) {
            return false;
        }
        else if (y < this.drawingRect.top) {
            return false;
        }

        // 计算是哪一个按钮按下
        int pressIndex = x / this.keyWidth;
        if (pressIndex >= this.keys.length) {
            return true;
        }

        // 记录触摸点
        TouchPointer tp = new TouchPointer();
        tp.downTime = SystemClock.uptimeMillis();       // 键按下时间
        tp.pointerId = pointerID;
        tp.keyIndex = pressIndex;

        // 放入到集合中
        this.touchPointers.add(tp);

        // 更新界面
        KeyButton button = this.keys[pressIndex];
        if (button != null) {
            button.pressed = 1;
            this.postInvalidate();
        }

        // 发出声音
        this.playClickSound();

        return true;
    }

    /* 查找触摸点位置 */
    private int findPointerIndex(int pointerID) {
        int arrayCount = this.touchPointers.size();

        // 循环查找
        TouchPointer tp;
        for (int i = 0; i < arrayCount; i++) {
            tp = this.touchPointers.get(i);
            if (tp == null) {
                continue;
            }

            if (tp.pointerId == pointerID) {
                return i;
            }
        }

        return -1;
    }

    /* 松开对应的键，松开位置有效时发送按键事件 */
    private boolean releaseKeyAt(int x, int y, int touchPointer) {
        this.getDrawingRect(this.drawingRect);

        // 计算是哪一个按钮松开了
        int releaseIndex = x / this.keyWidth;

        int fountPointerIndex = this.findPointerIndex(touchPointer);

        if (fountPointerIndex < 0) {
            // 判断是否存在对应的touchPointer按下，如果没有直接返回
            return true;
        }

        TouchPointer tp = this.touchPointers.get(fountPointerIndex);

        // 判断是否处于有效的地方，且未被重复输入处理过
        boolean isValid = (releaseIndex == tp.keyIndex) && (y >= this.drawingRect.top) && (y <= this.drawingRect.bottom) && !tp.released;

        // 更新界面
        KeyButton button = this.keys[tp.keyIndex];
        if (button != null) {
            button.pressed = 0;
            this.postInvalidate();

            if (isValid) {
                // 用按键类型向激活的编辑框发送对应的按键事件
                final ExcelViewer excel = this.getExcelViewer();
                if (excel != null) {
                    boolean isWorkbookView = false;
                    HSSFSheet sheet2 = excel.getActiveSheet();
                    Selection selection = null;
                    // If the active sheet's B() is non-null and its a(...) returns true for the
                    // current selection, the selection action is posted to the viewer in place of
                    // the key, and the method returns.
                    SheetProtection range = (sheet2 != null) ? sheet2.B() : null;

                    if (range != null)
                    {
                        TableView view = excel.getTableView();
                        if (view != null) {
                            selection = view.getSelection();
                        }

                        isWorkbookView = range.a(sheet2, selection);

                        if (isWorkbookView) {
                            excel.postSheetSelectionAction(sheet2, selection);
                            this.touchPointers.remove(fountPointerIndex);
                            return true;
                        }
                    }

                    // A tap always sends the primary code (the digit or function key); the
                    // secondary symbol is only sent by holding.
                    int keyCode = button.keyCode;

                    // Read before dispatching, so the check below uses the mode as it was before
                    // this key.
                    boolean lastInFormulaMode = excel.inFormulaMode;
                    excel.runOnUi(new KeyDispatchTask(keyCode));

                    if (!lastInFormulaMode) {
                        try {
                            // 编辑框内没有内容时，先让编辑框取得焦点，再发一次
                            int inlineTextLength = excel.getInlineTextLength();
                            // Outside formula mode with empty inline text, the cell editor gets
                            // focus and the same key is dispatched a second time.
                            if (inlineTextLength <= 0) {
                                excel.getCellText().requestFocus();
                                excel.runOnUi(new KeyDispatchTask(keyCode));
                            }
                        }
                        catch (Throwable ex) {
                            // NA
                        }
                    }
                }
            }
        }

        this.touchPointers.remove(fountPointerIndex);

        return true;
    }

    /* 按照配置的按键，向活动发送重复输入的事件 */
    protected final void repeatHeldKey() {
        try {
            long currentTime = SystemClock.uptimeMillis();

            synchronized (this.touchPointers) {
            int arraySize = this.touchPointers.size();
            KeyButton button;
            int findPointerIndex = -1;

            for (int i = 0; i < arraySize; i++) {
                TouchPointer tp = this.touchPointers.get(i);
                if (tp == null) {
                    continue;
                }

                // 按住时间达到重复间隔，则可以发送了
                if ((currentTime - tp.downTime) >= repeatDelay) {
                    // 取得对应的按键
                    button = this.keys[tp.keyIndex];
                    if (button != null) {
                        // 取可以发送键的keycode
                        int keyCode = 0;

                        // 用按键类型向激活的编辑框发送对应的按键事件
                        final ExcelViewer excel = this.getExcelViewer();
                        if (excel != null) {
                            boolean isWorkbookView = false;
                            HSSFSheet sheet2 = excel.getActiveSheet();
                            SheetProtection range = (sheet2 != null) ? sheet2.B() : null;

                            if (range != null)
                            {
                                Selection selection = null;
                                TableView view = excel.getTableView();
                                if (view != null) {
                                    selection = view.getSelection();
                                }

                                isWorkbookView = range.a(sheet2, selection);

                                if (isWorkbookView) {
                                    excel.postSheetSelectionAction(sheet2, selection);
                                }
                            }

                            if (!isWorkbookView) {
                                keyCode = button.shiftKeyCode;
                                if (button.shiftLabel == 0) {
                                    keyCode = button.keyCode;
                                }

                                // 发送按键到编辑框中
                                excel.runOnUi(new KeyDispatchTask(keyCode));

                                // 播放按下的声音
                                excel.runOnUi(new Runnable() {
                                    @Override
                                    public final void run() {
                                        playClickSound();
                                    }
                                });
                            }
                        }

                        // 如果是功能键或删除键，则标记为已处理，使松开时不再输出
                        if ((button.isFunction == 1) || (button.shiftLabel == (char)8)) {
                            tp.released = true;
                        }

                        findPointerIndex = i;
                        if (button.shiftLabel == (char)8) {
                            // 缩短下一次重复的等待时间
                            tp.downTime = SystemClock.uptimeMillis() - (repeatDelay / 3);
                        }
                        else {
                            // 缩短下一次重复的等待时间
                            tp.downTime = SystemClock.uptimeMillis() - ((repeatDelay << 1) / 3);
                        }
                    }

                    // 普通键只重复处理一次
                    if ((button.isFunction == 0) && (button.shiftLabel != (char)8)) {
                        this.touchPointers.remove(findPointerIndex);
                    }

                    break;
                }
            }
            }

        } catch (Throwable ex) {
            // NA
        }
    }

    /* 发出按键声音 */
    protected final void playClickSound() {
        try {
            final ExcelViewer excel = this.getExcelViewer();
            if (excel == null) {
                return;
            }

            // 播放
            AudioManager mgr = (AudioManager) excel.activity.getSystemService(Context.AUDIO_SERVICE);
            mgr.playSoundEffect(AudioManager.FX_KEY_CLICK, 0.4F);
        }
        catch (Throwable ex) {
            // NA
        }
    }

    /* 取消重复输入的计时器 */
    private void cancelRepeatTimer() {
        if (this.repeatTimer == null) {
            return;
        }

        try {
            this.repeatTimer.cancel();
            this.repeatTimer.purge();
            this.repeatTimer = null;
        }
        catch (Throwable ex) {
            // NA
        }
    }

    /* 按钮相关属性描述类 */
    protected static final class KeyButton {
        protected char label = 0;
        protected int keyCode = 0;
        protected int pressed = 0;

        protected char shiftLabel = 0;
        protected int shiftKeyCode = 0;

        protected int isFunction = 0;

        protected KeyButton(char label, int keyCode, char shiftLabel, int shiftKeyCode) {
            this.label = label;
            this.keyCode = keyCode;

            this.shiftLabel = shiftLabel;
            this.shiftKeyCode = shiftKeyCode;

            this.isFunction = 0;
        }
    }

    /**
     * 触摸点记录
     */
    static final class TouchPointer {
        protected int pointerId = 0;
        protected int keyIndex = -1;
        protected long downTime = 0;
        protected boolean released = false;

        protected TouchPointer() {
        }
    }

    /* 重复按键的时间任务 */
    protected final class RepeatTimerTask extends TimerTask {
        protected RepeatTimerTask() {
        }

        @Override
        public final void run() {
            repeatHeldKey();
        }
    }

    /* 向对应的编辑框发按键事件 */
    final class KeyDispatchTask implements Runnable {
        protected int keyCode = 0;

        protected KeyDispatchTask(int keyCode) {
            this.keyCode = keyCode;
        }

        @Override
        public final void run() {
            try {
                // 用按键类型向激活的编辑框发送对应的按键事件
                final ExcelViewer excel = getExcelViewer();
                if (excel == null) {
                    return;
                }

                // 判断是否为运算符等特殊按键
                boolean isSpecicalKey = false;
                switch (this.keyCode) {
                    case KeyEvent.KEYCODE_STAR:
                    case KeyEvent.KEYCODE_PLUS:
                    case KeyEvent.KEYCODE_MINUS:
                    case KeyEvent.KEYCODE_SLASH:
                    case KeyEvent.KEYCODE_PERIOD:
                    case KeyEvent.KEYCODE_COMMA:
                    case KeyEvent.KEYCODE_EQUALS:
                    case KeyEvent.KEYCODE_NUMPAD_LEFT_PAREN:
                    case KeyEvent.KEYCODE_NUMPAD_RIGHT_PAREN:
                    case KeyEvent.KEYCODE_ENTER:
                        isSpecicalKey = true;
                        break;
                }

                // 如果已经有选中状态，将光标移到选中内容的末尾
                if (excel.isInlineEditing() && isSpecicalKey) {
                    CellEditText cellEdit = excel.getCellText();
                    if (cellEdit != null && cellEdit.selectionPending) {
                        cellEdit.setSelection(cellEdit.getSelectionEnd());
                    }
                }

                // 发送按键事件
                KeyEvent keyEvent = new KeyEvent(KeyEvent.ACTION_DOWN, this.keyCode);
                excel.activity.dispatchKeyEvent(keyEvent);

                keyEvent = new KeyEvent(KeyEvent.ACTION_UP, this.keyCode);
                excel.activity.dispatchKeyEvent(keyEvent);
            }
            catch (Throwable ex) {
                // NA
            }
        }
    }
}
