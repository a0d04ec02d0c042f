package com.dalnevia.office.slots;

public class SlotActivity5 extends SlotActivity {

}
