package com.dalnevia.office.excel.drawing;

import static org.junit.Assert.assertNull;

import com.dalnevia.office.EditorLauncherTest;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** A sheet's drawings: one taken away while selected (its insert undone) leaves no selection behind. */
@RunWith(RobolectricTestRunner.class)
@Config(application = EditorLauncherTest.App.class)
public class DrawingManagerTest {

    @Test
    public void removingTheSelectedLastShapeClearsTheSelection() {
        DrawingManager drawings = new DrawingManager();
        DrawingObject picture = new DrawingObject();
        drawings.addShape(new DrawingObject());
        drawings.addShape(picture);
        drawings.selectShape(1);
        drawings.removeShape(picture);
        assertNull(drawings.getSelectedObject());
    }
}
