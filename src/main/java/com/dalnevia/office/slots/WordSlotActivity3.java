package com.dalnevia.office.slots;

public class WordSlotActivity3 extends SlotActivity {

}
