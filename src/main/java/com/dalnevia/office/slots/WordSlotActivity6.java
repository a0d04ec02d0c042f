package com.dalnevia.office.slots;

public class WordSlotActivity6 extends SlotActivity {

}
