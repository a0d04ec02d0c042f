package com.dalnevia.office.powerpoint;

import com.dalnevia.office.powerpoint.save.ppt.PptRoundTripTest;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/**
 * Makes the presentation of the README's try (README "Presentations"): the tests' two slides (a
 * text box "Quarterly report", a red ellipse and a table, then a text box "Second slide") saved
 * as .ppt into the file {@code -Dtry.ppt=FILE} (default try.ppt). Not part of the test run
 * (excluded in the pom): {@code mvn -B -q test -Dtest=TryPresentation -Dtry.ppt=$PWD/try.ppt}.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class TryPresentation
{
    @Test
    public void make() throws Exception
    {
        File file = new File(System.getProperty("try.ppt", "try.ppt")).getAbsoluteFile();
        PptRoundTripTest.save(PptRoundTripTest.presentation(null), file);
        System.out.println("made " + file);
    }
}
