package com.dalnevia.office.slots;

public class WordSlotActivity0 extends SlotActivity {

}
