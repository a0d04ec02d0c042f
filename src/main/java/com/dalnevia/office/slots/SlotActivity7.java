package com.dalnevia.office.slots;

public class SlotActivity7 extends SlotActivity {

}
