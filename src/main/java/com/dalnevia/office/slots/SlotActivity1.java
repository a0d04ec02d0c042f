package com.dalnevia.office.slots;

public class SlotActivity1 extends SlotActivity {

}
