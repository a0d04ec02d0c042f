package com.dalnevia.office.slots;

public class SlotActivity0 extends SlotActivity {

}
