package com.dalnevia.office.slots;

public class WordSlotActivity1 extends SlotActivity {

}
