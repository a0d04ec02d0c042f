package com.dalnevia.office.slots;

public class WordSlotActivity7 extends SlotActivity {

}
