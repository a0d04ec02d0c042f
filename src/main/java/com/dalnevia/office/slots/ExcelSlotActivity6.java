/*
 * Empty SlotActivity subclass; it inherits all of SlotActivity's behavior.
 */
package com.dalnevia.office.slots;

public class ExcelSlotActivity6 extends SlotActivity {

}
