package com.dalnevia.office.slots;

public class WordSlotActivity2 extends SlotActivity {

}
