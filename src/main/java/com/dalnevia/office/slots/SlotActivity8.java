package com.dalnevia.office.slots;

public class SlotActivity8 extends SlotActivity {

}
