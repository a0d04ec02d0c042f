/*
 * Each test gets the controller through getInstance after the @Before step has reset its static
 * state by reflection, adds messages built by the message helper, and reads them back by id. One
 * test checks that the notification-shown flag set after adding is kept in the stored copy; the
 * other that two messages of one group leave only the later one.
 */
package com.dalnevia.office.fragment.msgcenter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.fenlerel.apps.MsAppsClient;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Server messages kept in the message center: stored as JSON, found again by id with their state. */
@RunWith(RobolectricTestRunner.class)
public class MessageCenterControllerTest
{
    /**
     * Builds a server message with one English item and both display flags in its payload as the
     * string true; a group entry is added only when the group is not null.
     */
    private static CustomMessage message(String id, String group)
    {
        MsAppsClient.CustomMsgItem text = new MsAppsClient.CustomMsgItem();
        text.setTitle("Title " + id);
        text.setContent("Text " + id);
        MsAppsClient.CustomMsg msg = new MsAppsClient.CustomMsg();
        msg.setId(id);
        msg.getItems().put("en", text);
        msg.getPayload().put("displayAsNotification", "true");
        msg.getPayload().put("displayAsMessage", "true");
        if (group != null)
            msg.getPayload().put("group", group);
        return new CustomMessage(msg);
    }

    /** The controller and its store are static: made afresh on this test's app, not an earlier one's. */
    @Before
    public void freshController() throws Exception
    {
        java.lang.reflect.Field store = MessageCenterController.class.getDeclaredField("sPreferencesManager");
        store.setAccessible(true);
        // A new PreferenceStore under the same name replaces the static store before the instance
        // field is cleared.
        store.set(null, new com.dalnevia.office.monetization.PreferenceStore("message_center_preferences"));
        java.lang.reflect.Field controller = MessageCenterController.class.getDeclaredField("mMessageCenterController");
        controller.setAccessible(true);
        // With the static instance cleared, no controller from an earlier test is left in the
        // field.
        controller.set(null, null);
    }

    @Test
    public void storedMessageKeepsItsIdTextAndShownFlag()
    {
        MessageCenterController center = MessageCenterController.getInstance();
        CustomMessage added = message("m1", null);
        center.addCustomMessage(added);
        center.setMessageAsNotificationShown(added);

        CustomMessage stored = center.getCustomMessageByID("m1");
        assertEquals("m1", stored.getId());
        assertEquals("Title m1", stored.getTitle());
        assertTrue(stored.showAsNotification());
        assertTrue(stored.isNotificationShown());
        // Nothing in the test marks the message read, so the flag keeps its unset state.
        assertFalse(stored.isRead());
    }

    @Test
    public void aNewMessageOfAGroupReplacesTheOlderOne()
    {
        MessageCenterController center = MessageCenterController.getInstance();
        center.addCustomMessage(message("a", "promo"));
        center.addCustomMessage(message("b", "promo"));
        assertNull(center.getCustomMessageByID("a"));
        assertEquals("b", center.getCustomMessageByID("b").getId());
    }
}
