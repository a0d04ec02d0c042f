package com.dalnevia.office.slots;

public class SlotActivity3 extends SlotActivity {

}
