package com.dalnevia.office.slots;

public class SlotActivity6 extends SlotActivity {

}
