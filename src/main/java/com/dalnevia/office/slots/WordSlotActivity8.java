package com.dalnevia.office.slots;

public class WordSlotActivity8 extends SlotActivity {

}
