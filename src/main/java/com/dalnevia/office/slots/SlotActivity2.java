package com.dalnevia.office.slots;

public class SlotActivity2 extends SlotActivity {

}
