package org.apache.poi.hssf.usermodel;

import com.dalnevia.office.excel.drawing.DrawingManager;

import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.ArrayList;
import java.util.List;
import java.util.TreeMap;

import org.apache.poi.hssf.b.CellRangeAddress;
import org.apache.poi.hssf.record.DrawingRecord;
import org.apache.poi.hssf.record.MSODrawingRecord;
import org.apache.poi.hssf.record.Record;

/**
 * A chart, as read from a sheet: bounds (B top, C bottom, D left, E right, in points), type, groups,
 * series (name, value and category ranges, cached values, colours), titles, legend, axes, and where its
 * records were copied aside so that they are written back.
 */
public class HSSFChart {

    /** A data series. */
    public static final class Series {
        public String name;
        public CellRangeAddress nameRange;
        public CellRangeAddress valuesRange;
        public CellRangeAddress categoriesRange;
        public int group;
        public int lineColor;
        public int fillColor;
        public short fillColorIndex;
        public boolean markers;
        public final TreeMap<Integer, Double> values = new TreeMap<>();
        public final TreeMap<Integer, Integer> pointColors = new TreeMap<>();
        /** Whether the series is shown picked out (in previews). */
        public boolean picked;

        /** The sheet of the series' values, or -1. */
        public int q() {
            return valuesRange != null ? valuesRange.e : -1;
        }

        /** Sets whether the series is shown picked out. */
        public void a(boolean picked) {
            this.picked = picked;
        }

        Series copy() {
            Series copy = new Series();
            copy.name = name;
            copy.nameRange = nameRange != null ? new CellRangeAddress(nameRange) : null;
            copy.valuesRange = valuesRange != null ? new CellRangeAddress(valuesRange) : null;
            copy.categoriesRange = categoriesRange != null ? new CellRangeAddress(categoriesRange) : null;
            copy.group = group;
            copy.lineColor = lineColor;
            copy.fillColor = fillColor;
            copy.fillColorIndex = fillColorIndex;
            copy.markers = markers;
            copy.picked = picked;
            copy.values.putAll(values);
            copy.pointColors.putAll(pointColors);
            return copy;
        }
    }

    /** A chart group: type (0 line, 1 drop bars, 3 pie, 4 bar, 5 area, 6 column, 7 combined), stacking, axis. */
    public static final class Group {
        public int type = 6;
        public boolean stacked;
        public boolean percent;
        public int axis;
    }

    public float B;
    public float C;
    public float D;
    public float E;
    /** The drawing objects inside the chart. */
    public DrawingManager t;

    private short type = 6;
    private boolean stacked;
    private boolean percent;
    private boolean threeD;
    private boolean legend;
    private String title;
    private String valueAxisTitle;
    private String categoryAxisTitle;
    private int titlePosition;
    private int textPosition;
    private int titleColor;
    private int areaColor;
    private int plotColor;
    private int axisLineColor;
    private short categoryFormat = -1;
    private short valueFormat = -1;
    private int currentGroup;
    private int currentAxis;
    private short textKind;
    private final List<Series> series = new ArrayList<>();
    private final TreeMap<Integer, Group> groups = new TreeMap<>();
    private final TreeMap<Integer, String> labels = new TreeMap<>();
    private final TreeMap<Integer, Integer> labelIndexes = new TreeMap<>();
    private final TreeMap<Integer, TreeMap<Integer, Double>> columnValues = new TreeMap<>();
    private final List<Record> textRecords = new ArrayList<>();
    private final List<Record> frameRecords = new ArrayList<>();
    private final List<Record> axisRecords = new ArrayList<>();
    private final List<MSODrawingRecord> shapes = new ArrayList<>();
    /** The drawing record in front of the chart, by which the sheet finds its drawing (none for a new chart). */
    public DrawingRecord A;
    private Record pendingRecord;
    private Record properties;
    private Record position;
    private MSODrawingRecord drawing;
    private RandomAccessFile file;
    private int start = -1;
    private int end = -1;
    private int count;
    private boolean streamMode;

    private Series current() {
        if (series.isEmpty())
            h();
        return series.get(series.size() - 1);
    }

    /** The chart group of the index (made when missing). */
    public Group group(int index) {
        return groups.computeIfAbsent(index, k -> new Group());
    }

    /** Starts a series. */
    public void h() {
        Series s = new Series();
        s.group = currentGroup;
        series.add(s);
    }

    public List<Series> series() {
        return series;
    }

    /** The chart's name, or null. */
    public String t() {
        return title;
    }

    public void a(short chartType) {
        type = chartType;
    }

    public short chartType() {
        return type;
    }

    public void a(boolean stacked) {
        this.stacked = stacked;
    }

    public void b(boolean percent) {
        this.percent = percent;
    }

    /** Whether a line series shows markers. */
    public void c(boolean markers) {
        current().markers = markers;
    }

    public void d(boolean threeD) {
        this.threeD = threeD;
    }

    public void e(boolean legend) {
        this.legend = legend;
    }

    public boolean legend() {
        return legend;
    }

    public boolean stacked() {
        return stacked;
    }

    public boolean percent() {
        return percent;
    }

    public String categoryAxisTitle() {
        return categoryAxisTitle;
    }

    public String valueAxisTitle() {
        return valueAxisTitle;
    }

    public int titleColor() {
        return titleColor;
    }

    public int areaColor() {
        return areaColor;
    }

    public int plotColor() {
        return plotColor;
    }

    public int axisLineColor() {
        return axisLineColor;
    }

    /** The category label of the row, or null. */
    public String label(int row) {
        return labels.get(row);
    }

    public void a(String name) {
        current().name = name;
    }

    public void b(String title) {
        this.title = title;
    }

    public void c(String text) {
        categoryAxisTitle = text;
    }

    public void d(String text) {
        valueAxisTitle = text;
    }

    public void a(CellRangeAddress range) {
        current().nameRange = range;
    }

    public void b(CellRangeAddress range) {
        current().valuesRange = range;
    }

    public void c(CellRangeAddress range) {
        current().categoriesRange = range;
    }

    /** A series value by row. */
    public void a(int row, double value) {
        current().values.put(row, value);
    }

    /** A value of the series of the index (series are started by h()) at the point. */
    public void a(int seriesIndex, int point, double value) {
        series.get(seriesIndex).values.put(point, value);
    }

    /** The number of series. */
    public int w() {
        return series.size();
    }

    /** The series of the index. */
    public Series m(int index) {
        return series.get(index);
    }

    /** Whether the chart is drawn in 3-D. */
    public boolean r() {
        return threeD;
    }

    /** Becomes a copy of the other chart (its series, groups, texts, colors, bounds and kept records). */
    public void a(HSSFChart other) {
        B = other.B;
        C = other.C;
        D = other.D;
        E = other.E;
        t = other.t;
        type = other.type;
        stacked = other.stacked;
        percent = other.percent;
        threeD = other.threeD;
        legend = other.legend;
        title = other.title;
        valueAxisTitle = other.valueAxisTitle;
        categoryAxisTitle = other.categoryAxisTitle;
        titlePosition = other.titlePosition;
        textPosition = other.textPosition;
        titleColor = other.titleColor;
        areaColor = other.areaColor;
        plotColor = other.plotColor;
        axisLineColor = other.axisLineColor;
        categoryFormat = other.categoryFormat;
        valueFormat = other.valueFormat;
        currentGroup = other.currentGroup;
        currentAxis = other.currentAxis;
        series.clear();
        for (Series s : other.series)
            series.add(s.copy());
        groups.clear();
        for (java.util.Map.Entry<Integer, Group> entry : other.groups.entrySet()) {
            Group g = new Group();
            g.type = entry.getValue().type;
            g.stacked = entry.getValue().stacked;
            g.percent = entry.getValue().percent;
            g.axis = entry.getValue().axis;
            groups.put(entry.getKey(), g);
        }
        labels.clear();
        labels.putAll(other.labels);
        labelIndexes.clear();
        labelIndexes.putAll(other.labelIndexes);
        columnValues.clear();
        for (java.util.Map.Entry<Integer, TreeMap<Integer, Double>> entry : other.columnValues.entrySet())
            columnValues.put(entry.getKey(), new TreeMap<>(entry.getValue()));
        textRecords.clear();
        textRecords.addAll(other.textRecords);
        frameRecords.clear();
        frameRecords.addAll(other.frameRecords);
        axisRecords.clear();
        axisRecords.addAll(other.axisRecords);
        shapes.clear();
        shapes.addAll(other.shapes);
        A = other.A;
        pendingRecord = other.pendingRecord;
        properties = other.properties;
        position = other.position;
        drawing = other.drawing;
        file = other.file;
        start = other.start;
        end = other.end;
        count = other.count;
        streamMode = other.streamMode;
    }

    /** A value by column and row. */
    public void a(short col, int row, double value) {
        columnValues.computeIfAbsent((int) col, k -> new TreeMap<>()).put(row, value);
    }

    /** A category label by row. */
    public void a(int row, String label) {
        labels.put(row, label);
    }

    /** A category label by row, as an index of the shared strings. */
    public void a(int row, int sstIndex) {
        labelIndexes.put(row, sstIndex);
    }

    public void a(int color, boolean auto) {
        current().lineColor = color;
    }

    public void b(int color, boolean auto) {
        current().fillColor = color;
    }

    public void d(short colorIndex) {
        current().fillColorIndex = colorIndex;
    }

    public void b(short point, int color) {
        current().pointColors.put((int) point, color);
    }

    public void h(int color) {
        areaColor = color;
    }

    public void g(int color) {
        plotColor = color;
    }

    public void i(int color) {
        axisLineColor = color;
    }

    public void k(int color) {
        titleColor = color;
    }

    public void j(int position) {
        titlePosition = position;
    }

    public void l(int position) {
        textPosition = position;
    }

    public void e(short format) {
        categoryFormat = format;
    }

    public void f(short format) {
        valueFormat = format;
    }

    /** The current chart group. */
    public void w(int group) {
        currentGroup = group;
    }

    public void w(short group) {
        currentGroup = group;
    }

    public void f(short group, int seriesIndex) {
        if (seriesIndex >= 0 && seriesIndex < series.size())
            series.get(seriesIndex).group = group;
    }

    public void d(int group, int chartType) {
        group(group).type = chartType;
    }

    public void a(int group, boolean stacked, boolean percent) {
        group(group).stacked = stacked;
        group(group).percent = percent;
    }

    public void e(int group, int axis) {
        group(group).axis = axis;
    }

    public void x(int axis) {
        currentAxis = axis;
    }

    /** A trend line or error bars of the series. */
    public void i() {
        current();
    }

    /** Starts a text block. */
    public void B() {
        textKind = 0;
    }

    /** The kind of the text block (1 title, 2 value axis, 3 category axis). */
    public void o(short kind) {
        textKind = kind;
    }

    public void h(Record record) {
        textRecords.add(record);
    }

    public void g(Record record) {
        frameRecords.add(record);
    }

    public void a(Record sheetProperties) {
        properties = sheetProperties;
    }

    public void b(Record position) {
        this.position = position;
    }

    public void c(Record categoryRange) {
        axisRecords.add(categoryRange);
    }

    public void d(Record valueRange) {
        axisRecords.add(valueRange);
    }

    /** The drawing record in front of the chart, by which the sheet finds its drawing. */
    public void e(Record drawing) {
        A = drawing instanceof DrawingRecord ? (DrawingRecord) drawing : null;
    }

    public DrawingRecord A() {
        return A;
    }

    public void f(Record record) {
        pendingRecord = record;
    }

    /** The chart's own drawing. */
    public void a(MSODrawingRecord drawing) {
        this.drawing = drawing;
    }

    public MSODrawingRecord z() {
        return drawing;
    }

    /** A drawing inside the chart. */
    public void b(MSODrawingRecord shape) {
        shapes.add(shape);
    }

    /** Where the chart's records start in the file they were copied to. */
    public void a(RandomAccessFile file, int start) {
        this.file = file;
        this.start = start;
    }

    public void p(int end) {
        this.end = end;
    }

    /** The end offset read so far. */
    public int g() {
        return end;
    }

    public void c(int end) {
        if (end >= 0)
            this.end = end;
    }

    /** Marks the chart complete: its number among the sheet's charts and whether it is a chart sheet. */
    public void c(int count, boolean streamMode) {
        this.count = count;
        this.streamMode = streamMode;
    }

    /** The chart's records as copied aside, or null when they were not kept. */
    public byte[] records() {
        if (file == null || start < 0 || end <= start)
            return null;
        try {
            byte[] data = new byte[end - start];
            long position = file.getFilePointer();
            file.seek(start);
            file.readFully(data);
            file.seek(position);
            return data;
        } catch (IOException e) {
            return null;
        }
    }
}
