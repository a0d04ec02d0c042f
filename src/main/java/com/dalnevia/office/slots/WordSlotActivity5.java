package com.dalnevia.office.slots;

public class WordSlotActivity5 extends SlotActivity {

}
